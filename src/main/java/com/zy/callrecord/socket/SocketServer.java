/*
 * Runs one process-wide TCP server whose blocking accept loop lives on a single-thread executor,
 * pairing each accepted socket with a started send thread and receive thread inside a SocketInfo
 * entry. clientSocketList keeps at most one entry per remote host address, because a reconnect
 * from the same address replaces the older entry. Broadcasts are queued on every entry's send
 * thread, while targeted sends write directly on a new thread. Receive threads store each client's
 * reported SIM cards on its entry, and apiTakeOneMachineToCall chooses a client and slot from that
 * data. toClose tears everything down and clears the singleton so a new server can be created.
 */
package com.zy.callrecord.socket;

import com.zy.callrecord.fragment.mine.CallNumTipsSettingFragment;
import com.zy.callrecord.socket.pojo.SimCardInfo;
import com.zy.callrecord.socket.pojo.SocketInfo;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.SPTool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {
    /**
     * Set by the constructor and cleared by toClose, so getInstance returns null before creation
     * or after closing; SocketServerApi and the receive threads dereference it without a check.
     */
    private static SocketServer instance;
    private final String TAG = this.getClass().toString();
    private ServerSocket serverSocket = null;
    /**
     * Read when the executor task runs init, so a change made after the server is listening takes
     * effect only for a new instance.
     */
    public static int port = 12306;
    /**
     * Volatile because exceptionRun swaps in a new list from a receive thread. The accept thread,
     * the receive threads and callers all share this same plain ArrayList.
     */
    private volatile List<SocketInfo> clientSocketList = new ArrayList<>();
    /**
     * Hosts the endless accept loop so the constructor returns at once.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Both notify lists are static, so registrations outlive toClose and carry over to the next
     * instance.
     */
    private static List<Runnable> connectedNotifyList = new ArrayList<Runnable>();
    private static List<Runnable> exceptionNotifyList = new ArrayList<Runnable>();
    private SocketServerApi socketServerApi = new SocketServerApi();

    /**
     * The init task is queued before instance is assigned; init never reads instance, so this
     * order is harmless.
     */
    private SocketServer() {
        if (serverSocket == null && SocketServer.instance == null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (serverSocket == null) {
                        init(port);
                    }
                }
            });
            instance = this;
        }
    }

    public static SocketServer getInstance() {
        return instance;
    }

    public static SocketServer getInstanceNullToCreate() {
        if (instance == null) {
            synchronized (SocketServer.class) {
                if (instance == null) {
                    instance = new SocketServer();
                }
            }
        }
        return instance;
    }

    /**
     * Returns only when the ServerSocket constructor or accept throws IOException, for example
     * when the port is taken or after toClose closes serverSocket; the exception is only printed.
     */
    private void init(int port) {
        try {
            serverSocket = new ServerSocket(port);
            while (true) {
                Socket socket = serverSocket.accept();
                LogUtils.d(TAG, "接收到一个socket链接了");
                SocketMsgSendThread sendThread = new SocketMsgSendThread(socket);
                sendThread.start();
                SocketServerMsgReceiveThread receiveThread = new SocketServerMsgReceiveThread(socket);
                receiveThread.start();

                SocketInfo socketInfo = new SocketInfo();
                socketInfo.setSocket(socket);
                socketInfo.setSendThread(sendThread);
                socketInfo.setReceiveThread(receiveThread);

                boolean isExitClient = false;
                //循环服务器，看这次链接有没有，有的就更新
                for (int i = 0; i < clientSocketList.size(); i++) {
                    LogUtils.d(TAG, "HOSTADDRESS:" + socketInfo.getSocket().getInetAddress().getHostAddress());
                    SocketInfo originSocket = clientSocketList.get(i);
                    if (socketInfo.getSocket().getInetAddress().getHostAddress().equals(originSocket.getSocket().getInetAddress().getHostAddress())) {
                        //关闭原来的链接
                        originSocket.getSocket().close();
                        originSocket.getReceiveThread().interrupt();
                        originSocket.getSendThread().interrupt();
                        clientSocketList.set(i, socketInfo);
                        isExitClient = true;
                    }
                }
                if (!isExitClient) {
                    clientSocketList.add(socketInfo);
                }

                // The runnables run on the accept thread itself: a slow one delays the next
                // accept, and a runtime exception from one escapes the IOException catch and ends
                // the loop.
                for (int i = 0; i < connectedNotifyList.size(); i++) {
                    connectedNotifyList.get(i).run();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 服务器发布一条广播，给所有链线到服务器的socket
     */
    public void publishMessage(final String message) {
        for (int i = 0; i < clientSocketList.size(); i++) {
            //群发
            clientSocketList.get(i).getSendThread().getSendMessageQueue().offer(message);
            LogUtils.d(TAG, "socket数量：" + i);
        }
    }

    /**
     * 服务器发送给指定的socket
     */
    public void publishMessage(final Socket socket, final String message) {

        new Thread(() -> {
            try {
                MessagePacketUtil.socketWriteMsg(socket, message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns the live list, not a copy; receive threads update entries through it.
     */
    public List<SocketInfo> getClientSocketList() {
        return clientSocketList;
    }

    public void setClientSocketList(List<SocketInfo> clientSocketList) {
        this.clientSocketList = clientSocketList;
    }

    /**
     * Closing serverSocket makes the pending accept throw, which ends init so the executor thread
     * can finish after shutdown. Client sockets are not closed here: their threads are interrupted
     * and their entries are dropped from the list.
     */
    public void toClose() {
        if ((serverSocket != null && !serverSocket.isClosed()) || instance != null) {
            try {
                serverSocket.close();
                executorService.shutdown();
                Iterator<SocketInfo> iterator = clientSocketList.iterator();
                while (iterator.hasNext()) {
                    SocketInfo tempSocket = iterator.next();
                    tempSocket.getSendThread().interrupt();
                    tempSocket.getReceiveThread().interrupt();
                    iterator.remove();
                }
                serverSocket = null;
                instance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SocketServerApi getSocketServerApi() {
        return socketServerApi;
    }

    /**
     * Replies arrive asynchronously and are stored on the entries by each client's receive thread.
     */
    public void apiGetSimCardInfo() {
        socketServerApi.apiGetSimCardInfo();
    }

    public void apiTakeOneMachineToCall(String phone) {
        LogUtils.d(TAG, "最少数量的卡开始打电话：" + phone);
//        1.看那张卡的num小于连续呼叫数
//        2.选择时间使用少的进行拨打

        //操作一份副本的内容
        List<SocketInfo> mClientSocketList = new ArrayList<>(clientSocketList.subList(0, clientSocketList.size()));

        ArrayList<Long> lastDateList = new ArrayList<>();
        // Keyed by lastDate, so cards sharing a lastDate collapse to the last one scanned, while
        // lastDateList holds that key once per card.
        Map<Long, SimCardInfo> lastDateSimcardInfoMap = new HashMap<>();
        Map<Long, Integer> lastDateSocketIndexMap = new HashMap<>();
        //筛选到最小的号码数
        Integer minNum = 10000;
        for (int i = 0; i < mClientSocketList.size(); i++) {
            List<SimCardInfo> simCardInfoList = mClientSocketList.get(i).getSimCardInfoList();
            if (simCardInfoList == null) continue; // not reported yet
            for (int j = 0; j < simCardInfoList.size(); j++) {
                SimCardInfo simCardInfo = simCardInfoList.get(j);
                // The threshold is read from SPTool on every card, with the fragment's default
                // used when nothing is stored.
                if (simCardInfo.getNum() < SPTool.INSTANCE.get("call_call_num_forbid_tips", CallNumTipsSettingFragment.Companion.getDefaultCallNumForbid()).intValue()) {
                    lastDateList.add(simCardInfo.getLastDate());
                    lastDateSimcardInfoMap.put(simCardInfo.getLastDate(), simCardInfo);
                    lastDateSocketIndexMap.put(simCardInfo.getLastDate(), i);

                    if (simCardInfo.getNum() < minNum) {
                        minNum = (int) simCardInfo.getNum();
                    }
                }
            }
            // Sorting after every client gives the same final order as one sort after the loop:
            // ascending lastDate.
            Collections.sort(lastDateList);
        }
        int socketIndex = -1;
        int simCardSlotIndex = 0;
        // Takes the earliest-used eligible card, unless its num is 8 or more above minNum; such a
        // card is taken only when Math.random()*100 exceeds 70, about 30%. Example: minNum 3,
        // A(num 12) then B(num 4): A has a gap of 9 and wins 30% of the time, otherwise B (gap 1)
        // is picked.
        for (int i = 0; i < lastDateList.size(); i++) {
            Long num = lastDateList.get(i);
            LogUtils.d(TAG, "大小排序结果：" + num);
            SimCardInfo simCardInfo = lastDateSimcardInfoMap.get(num);
            //按时间从早到晚选用sim卡进行拨打电话
            boolean isPick1 = (simCardInfo.getNum() - minNum >= 8) && Math.random() * 100 > 70;//30%的可能性拨打这张卡
            boolean isPick2 = simCardInfo.getNum() - minNum < 8;
            if (isPick1 || isPick2) {
                socketIndex = lastDateSocketIndexMap.get(num);
                simCardSlotIndex = simCardInfo.getSimSlotIndex();
                break;
            }
        }
        // Slot 0 is sent only together with a valid socketIndex, so the default is never used on
        // its own.
        String simCardSlotIndex_str = String.valueOf(simCardSlotIndex);
        //发动消息给可选客户端 (none when there is no member, or no reported card under the forbid line)
        if (socketIndex >= 0) socketServerApi.apiOneMachineToCall(clientSocketList.get(socketIndex).getSocket(), simCardSlotIndex_str, phone);
        //调用电话后，更新数据
        apiGetSimCardInfo();
    }

    /**
     * Unlike the call selection, applies no forbid threshold and reads the live list; returns
     * 10000 when no client has reported cards.
     */
    public long apiGetMinCallNum() {
        long minNum = 10000;
        //筛选到最小的号码数
        for (int i = 0; i < clientSocketList.size(); i++) {
            List<SimCardInfo> simCardInfoList = clientSocketList.get(i).getSimCardInfoList();
            if (simCardInfoList == null) continue; // not reported yet
            for (int j = 0; j < simCardInfoList.size(); j++) {
                SimCardInfo simCardInfo = simCardInfoList.get(j);
                if (simCardInfo.getNum() < minNum) {
                    minNum = simCardInfo.getNum();
                }
            }
        }
        return minNum;
    }

    public void apiGetHeartBeatTime() {
        socketServerApi.apiGetHeartBeatTime();
    }

    /**
     * Sends nothing to the client; SocketServerApi.apiCloseSocketClient sends the close notice. If
     * socket.close throws, the interrupts and the removal are skipped.
     */
    public void apiCloseSocketClient(SocketInfo socketInfo) {
        Socket socket = socketInfo.getSocket();
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
            //删除对象中的其他引用
            socketInfo.getSendThread().interrupt();
            socketInfo.getReceiveThread().interrupt();
            //移除socketlist
            clientSocketList.remove(socketInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicate registrations are kept and run twice; unregistering removes only the first
     * matching occurrence.
     */
    public static void registerConnectedEventNotify(Runnable runnable) {
        connectedNotifyList.add(runnable);
    }

    public static void unRegisterConnectedEventNotify(Runnable runnable) {
        connectedNotifyList.remove(runnable);
    }

    public static void registerExceptionEventNotify(Runnable runnable) {
        exceptionNotifyList.add(runnable);
    }

    public static void unRegisterExceptionEventNotify(Runnable runnable) {
        exceptionNotifyList.remove(runnable);
    }

    public List<Runnable> getExceptionNotifyList() {
        return exceptionNotifyList;
    }
}
