/*
 * Builds a Message with an action type name and an optional payload, serializes it with Gson and
 * hands the text to the SocketServer singleton. SIM-info and heartbeat requests are broadcast to
 * every client, while call and close commands go to one given socket. Every method needs
 * SocketServer.getInstance() to be non-null.
 */
package com.zy.callrecord.socket;

import com.google.gson.Gson;
import com.zy.callrecord.socket.pojo.Message;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SocketServerApi implements SocketServerMethod {

    @Override
    public void apiGetSimCardInfo() {
        Message msg = new Message();
        msg.setActionType(Message.Type.c_GET_SIM_INFO.name());
        SocketServer.getInstance().publishMessage(new Gson().toJson(msg));
    }

    @Override
    public void apiOneMachineToCall(Socket socket, String simCardSlotIndex_str, String phone) {
        Message msg = new Message();
        msg.setActionType(Message.Type.c_CALL.name());

        // The payload map is serialized separately into the json field, so the receiver parses it
        // a second time; the slot index travels as a string.
        Map map = new HashMap();
        map.put("phone", phone);
        map.put("simSlotIndex", simCardSlotIndex_str);

        msg.setJson(new Gson().toJson(map));
        SocketServer.getInstance().publishMessage(socket, new Gson().toJson(msg));
    }

    @Override
    public void apiGetHeartBeatTime() {
        Message msg = new Message();
        msg.setActionType(Message.Type.c_GET_HEARTBEAT_TIME.name());
        SocketServer.getInstance().publishMessage(new Gson().toJson(msg));
    }

    @Override
    public void apiCloseSocketClient(Socket socket) {
        Message msg = new Message();
        msg.setActionType(Message.Type.c_CLOSE_SOCKET_CLIENT.name());
        Map map = new HashMap();
        // Only notifies the client; SocketServer.apiCloseSocketClient closes and unlists the
        // socket itself.
        map.put("tips", "服务器拒绝连接");
        msg.setJson(new Gson().toJson(map));
        SocketServer.getInstance().publishMessage(socket, new Gson().toJson(msg));
    }
}
