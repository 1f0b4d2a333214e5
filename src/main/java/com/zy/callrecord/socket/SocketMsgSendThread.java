package com.zy.callrecord.socket;

import com.zy.callrecord.utils.LogUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the messages offered to its queue to one socket, in order, until interrupted or the socket fails.
 */
public class SocketMsgSendThread extends Thread {
    private final String TAG = "SocketMsgSendThread";
    private final Socket socket;
    private final LinkedBlockingQueue<String> sendMessageQueue = new LinkedBlockingQueue<>();

    public SocketMsgSendThread(Socket socket) {
        this.socket = socket;
    }

    public Queue<String> getSendMessageQueue() {
        return sendMessageQueue;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                MessagePacketUtil.socketWriteMsg(socket, sendMessageQueue.take());
            }
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "发送线程结束");
        } catch (IOException e) {
            LogUtils.e(TAG, "发送失败", e);
        }
    }
}
