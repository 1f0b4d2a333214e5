package com.zy.callrecord.socket;

import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;

import com.google.gson.Gson;
import com.zy.callrecord.App;
import com.zy.callrecord.greenDao.ZdySimCardDao;
import com.zy.callrecord.receiver.CallListener;
import com.zy.callrecord.socket.pojo.Message;
import com.zy.callrecord.socket.pojo.SimCardInfo;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.ZdyUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A member phone of the LAN dialling group: connected to the master's SocketServer, it reports this phone's
 * SIM cards and today's calls on each, dials the numbers the master sends through the SIM slot it names, and
 * reports each of those calls' start and end.
 */
public class SocketClient implements SocketClientApi {
    private static volatile SocketClient instance;
    private final String TAG = "SocketClient";
    private Socket socket;
    private SocketMsgSendThread sendThread;

    /**
     * Connects at once, so callers run it off the main thread; it becomes the instance only once connected.
     */
    public SocketClient(String ip, int port) {
        try {
            socket = new Socket(ip, port);
        } catch (IOException e) {
            LogUtils.e(TAG, "连接组群失败:" + ip + ":" + port, e);
            return;
        }
        sendThread = new SocketMsgSendThread(socket);
        sendThread.start();
        new Thread(this::receive).start();
        instance = this;
    }

    public static SocketClient getInstance() {
        return instance;
    }

    public void toClose() {
        if (instance == this) {
            instance = null;
        }
        sendThread.interrupt();
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void publishMessage(String message) {
        sendThread.getSendMessageQueue().offer(message);
    }

    @Override
    public void pushLocalSimCardInfo() {
        List<SubscriptionInfo> sims = ZdyUtil.getInstance().initLocalSimCardInfo();
        String[] iccIds = new String[sims.size()];
        for (int i = 0; i < iccIds.length; i++) {
            iccIds[i] = String.valueOf(sims.get(i).getIccId());
        }
        List<SimCardInfo> simCardInfoList = sims.isEmpty() ? new ArrayList<>()
                : ZdySimCardDao.getInstance().getSimCardRecordInfoInToday(iccIds);
        send(Message.Type.s_GET_SIM_INFO, new Gson().toJson(simCardInfoList));
    }

    private void send(Message.Type type, String json) {
        Message msg = new Message();
        msg.setActionType(type.name());
        msg.setJson(json);
        publishMessage(new Gson().toJson(msg));
    }

    private void receive() {
        try {
            String msg;
            while ((msg = MessagePacketUtil.socketReadMsg(socket)) != null) {
                LogUtils.d(TAG, "客户端收到:" + msg);
                try {
                    onMessage(new Gson().fromJson(msg, Message.class));
                } catch (Exception e) {
                    LogUtils.e(TAG, "无法处理的消息:" + msg, e);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "组群连接中断", e);
        }
        toClose();
    }

    private void onMessage(Message message) {
        String type = message.getActionType();
        if (Message.Type.c_GET_SIM_INFO.name().equals(type)) {
            pushLocalSimCardInfo();
        } else if (Message.Type.c_GET_HEARTBEAT_TIME.name().equals(type)) {
            send(Message.Type.s_GET_HEARTBEAT_TIME, null);
        } else if (Message.Type.c_CLOSE_SOCKET_CLIENT.name().equals(type)) {
            toClose();
        } else if (Message.Type.c_CALL.name().equals(type)) {
            Map<?, ?> call = new Gson().fromJson(message.getJson(), Map.class);
            String phone = String.valueOf(call.get("phone"));
            int simSlotIndex = Integer.parseInt(String.valueOf(call.get("simSlotIndex")));
            String report = new Gson().toJson(Collections.singletonMap("phone", phone));
            CallListener.Companion.getSimpleInstance().addOnceCallListner(CallListener.CallBackType.CALLING,
                    (state, phoneNumber) -> send(Message.Type.s_START_AUTO_CALL_ING, report));
            CallListener.Companion.getSimpleInstance().addOnceCallListner(CallListener.CallBackType.CALLEND,
                    (state, phoneNumber) -> send(Message.Type.s_START_AUTO_CALL_END, report));
            new Handler(Looper.getMainLooper()).post(() ->
                    ZdyUtil.getInstance().callPhoneBySimCard(phone, App.Companion.getContext(), simSlotIndex));
        }
    }
}
