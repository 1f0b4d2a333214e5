package com.zy.callrecord.socket.pojo;

/**
 * One message between the group's server and its clients, sent as Gson JSON: actionType is a Type name
 * (c_ from the server to a client, s_ from a client to the server), json the payload as JSON text.
 */
public class Message {

    public enum Type {
        c_GET_SIM_INFO, c_CALL, c_GET_HEARTBEAT_TIME, c_CLOSE_SOCKET_CLIENT,
        s_GET_SIM_INFO, s_GET_HEARTBEAT_TIME, s_START_AUTO_CALL_ING, s_START_AUTO_CALL_END
    }

    private String actionType;
    private String json;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
