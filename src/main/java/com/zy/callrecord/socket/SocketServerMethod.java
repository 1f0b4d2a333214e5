/*
 * Declares the four commands the server sends to clients, implemented by SocketServerApi.
 */
package com.zy.callrecord.socket;

import java.net.Socket;

public interface SocketServerMethod {
    //获取客户端sim卡信息
    void apiGetSimCardInfo();

    //一机拨打
    void apiOneMachineToCall(Socket socket, String simCardSlotIndex_str, String phone);

    //获取心跳时间
    void apiGetHeartBeatTime();

    void apiCloseSocketClient(Socket socket);
}
