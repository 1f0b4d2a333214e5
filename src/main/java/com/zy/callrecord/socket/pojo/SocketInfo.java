/*
 * Groups everything kept for one connected Socket: its list of SimCardInfo entries, the time of
 * its last heartbeat, and its send and receive thread objects. It only stores references; nothing
 * here opens, closes, starts or stops any of them.
 */
package com.zy.callrecord.socket.pojo;

import com.zy.callrecord.socket.SocketMsgSendThread;
import com.zy.callrecord.socket.SocketServerMsgReceiveThread;

import java.net.Socket;
import java.util.List;

public class SocketInfo {

    private Socket socket;
    /**
     * Kept by reference: the setter stores the caller's list and the getter returns that same
     * instance, so changes made through either side are shared.
     */
    private List<SimCardInfo> simCardInfoList;
    /**
     * Zero means no heartbeat has been recorded, since only setLastHeartbeatTime ever changes it.
     */
    private long lastHeartbeatTime = 0;
    /**
     * Null until setSendThread is called; this class never starts or stops the thread.
     */
    private SocketMsgSendThread sendThread;
    /**
     * Null until setReceiveThread is called, the same as the send thread.
     */
    private SocketServerMsgReceiveThread receiveThread;

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public List<SimCardInfo> getSimCardInfoList() {
        return simCardInfoList;
    }

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(long lastHeartbeatTime) {
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    public void setSimCardInfoList(List<SimCardInfo> simCardInfoList) {
        this.simCardInfoList = simCardInfoList;
    }

    public SocketMsgSendThread getSendThread() {
        return sendThread;
    }

    public void setSendThread(SocketMsgSendThread _thread) {
        this.sendThread= _thread;
    }


    public SocketServerMsgReceiveThread getReceiveThread() {
        return receiveThread;
    }

    public void setReceiveThread(SocketServerMsgReceiveThread _serMsgReceiveThread) {
        this.receiveThread= _serMsgReceiveThread;
    }




}
