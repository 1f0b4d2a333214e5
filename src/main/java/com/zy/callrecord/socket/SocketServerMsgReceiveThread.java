/*
 * Per-connection thread that blocks reading framed messages from one client socket through
 * MessagePacketUtil and dispatches each at once on the same thread through notifyRunable. SIM-info
 * replies and heartbeats update the SocketInfo in SocketServer's list that holds this exact Socket
 * object. Call-end and call-in-progress reports run CallListener callbacks with the phone number,
 * and a call-end also requests fresh SIM info from all clients. A read failure closes the socket
 * and runs exceptionRun, which prunes dead entries from the server list and fires the server's
 * exception notifications.
 */
package com.zy.callrecord.socket;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zy.callrecord.intface.PhoneCallListenerCallBack;
import com.zy.callrecord.receiver.CallListener;
import com.zy.callrecord.socket.pojo.Message;
import com.zy.callrecord.socket.pojo.SimCardInfo;
import com.zy.callrecord.socket.pojo.SocketInfo;
import com.zy.callrecord.utils.LogUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketServerMsgReceiveThread extends Thread {

    /**
     * Each offer in run is followed right away by one poll in notifyRunable on this thread, so the
     * queue normally holds at most one message.
     */
    public volatile Queue<String> receiveMessageQueue = new LinkedBlockingQueue<>();
    private Socket socket;
    private final String TAG = "SocketServerMsgReceiveThread";

    /**
     * Public and mutable; run checks both runnables for null before calling them.
     */
    public Runnable notifyRunable = null;
    public Runnable exceptionRun = null;

    public SocketServerMsgReceiveThread(Socket socket) {
        this.socket = socket;
        init();
    }

    private void init() {
        notifyRunable = new Runnable() {
            @Override
            public void run() {
                String msg = receiveMessageQueue.poll();
                if (StringUtil.isBlank(msg)) {
                    return;
                }
                Message message = new Gson().fromJson(msg, Message.class);
                // Action types not matched below are dropped silently.
                if (Message.Type.s_GET_SIM_INFO.name().equals(message.getActionType())) {
                    LogUtils.d(TAG, "服务端收到报告SIM卡信息:" + msg);
                    List<SimCardInfo> simCardInfoList = new Gson().fromJson(message.getJson(), new TypeToken<List<SimCardInfo>>() {
                    }.getType());
                    for (int i = 0; i < SocketServer.getInstance().getClientSocketList().size(); i++) {
                        // Compared by reference: after a reconnect the entry holds the new socket,
                        // so replies read by the old thread match no entry and are discarded.
                        if (SocketServer.getInstance().getClientSocketList().get(i).getSocket() == getSocket()) {
                            LogUtils.d(TAG, "找到更新simcardinfo信息：" + simCardInfoList.size());
                            SocketServer.getInstance().getClientSocketList().get(i).setSimCardInfoList(simCardInfoList);
                        }
                    }
                } else if (Message.Type.s_GET_HEARTBEAT_TIME.name().equals(message.getActionType())) {
                    for (int i = 0; i < SocketServer.getInstance().getClientSocketList().size(); i++) {
                        if (SocketServer.getInstance().getClientSocketList().get(i).getSocket() == getSocket()) {
                            LogUtils.d(TAG, "服务端接收到更新心跳时间");
                            // Records when the server received the heartbeat, in epoch
                            // milliseconds, not a time sent by the client.
                            SocketServer.getInstance().getClientSocketList().get(i).setLastHeartbeatTime(new Date().getTime());
                        }
                    }
                }else if (Message.Type.s_START_AUTO_CALL_END.name().equals(message.getActionType())) {
                    String json = message.getJson();
                    String phone = new Gson().fromJson(json, Map.class).get("phone").toString();
                    List<PhoneCallListenerCallBack> callBackList_callend = CallListener.Companion.getPhoneCallListenerCallBackList_callend();
                    if(callBackList_callend!=null&&!callBackList_callend.isEmpty()){
                        CallListener.Companion.getSimpleInstance().excuteCallBack(callBackList_callend,0, phone);
                    }
                    // Refreshes counts and dates so the next call selection sees the finished
                    // call.
                    SocketServer.getInstance().apiGetSimCardInfo();//重新获取sim卡信息
                }else if (Message.Type.s_START_AUTO_CALL_ING.name().equals(message.getActionType())) {
                    String json = message.getJson();
                    String phone = new Gson().fromJson(json, Map.class).get("phone").toString();
                    List<PhoneCallListenerCallBack> callBackList_calling = CallListener.Companion.getPhoneCallListenerCallBackList_calling();
                    if(callBackList_calling!=null&&!callBackList_calling.isEmpty()){
                        CallListener.Companion.getSimpleInstance().excuteCallBack(callBackList_calling,0, phone);
                    }
                }
            }
        };
        // Scans every entry, not only this one. This socket is already closed by then, so it is
        // dropped along with any socket that MessagePacketUtil.isOffLine reports. Survivors are
        // copied into a new list that replaces the shared one.
        exceptionRun = new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "server执行异常异常功能移除………………");
                //移除该socket
                try {
                    Iterator<SocketInfo> iterator = SocketServer.getInstance().getClientSocketList().iterator();
                    List<SocketInfo> mSocketList = new ArrayList<>();
                    while (iterator.hasNext()) {
                        SocketInfo socketInfo = iterator.next();
                        if (socketInfo.getSocket().isClosed()
                        || MessagePacketUtil.isOffLine(socketInfo.getSocket())) {
                            LogUtils.d(TAG, "找到了异常的socket，准备移除掉");
                            iterator.remove();
                        } else {
                            mSocketList.add(socketInfo);
                        }
                    }
                    SocketServer.getInstance().setClientSocketList(mSocketList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The exception notifications run on this receive thread, once per failed
                // connection.
                for (int i = 0; i < SocketServer.getInstance().getExceptionNotifyList().size(); i++) {
                    //群发
                    SocketServer.getInstance().getExceptionNotifyList().get(i).run();
                }
            }
        };
    }

    public void run() {
        // The interrupt flag is checked only between reads; a blocked read ends when its socket is
        // closed.
        while (!isInterrupted()) {
            String msg = null;
            try {
                msg = MessagePacketUtil.socketReadMsg(socket);
                //文件流结束
                if (StringUtil.isBlank(msg)) {
                    return;
                }
                if (!StringUtil.isBlank(msg)) {
                    receiveMessageQueue.offer(msg);
                    if (notifyRunable != null) {
                        // Keeps dispatch errors such as bad JSON from being treated as a
                        // connection failure.
                        try {
                            notifyRunable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Closing first lets the isClosed check in exceptionRun remove this
                    // connection's entry.
                    socket.close();
                    if (exceptionRun != null) {
                        exceptionRun.run();
                    }
                    return;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                } finally {
                    // The return in finally also swallows any exception thrown by exceptionRun, so
                    // the thread always ends here.
                    return;
                }
            }
            LogUtils.d(TAG, Thread.currentThread().getId() + "==" + msg);

        }
    }

    public Socket getSocket() {
        return socket;
    }


}
