/*
 * Manual test screen for calling a fixed number through a chosen SIM slot and for exercising the
 * socket layer between devices. One button starts a SocketServer on port 12306 on a worker thread.
 * Another connects a SocketClient on the same port to the address typed in the field, or to this
 * device's own address. The remaining buttons push test payloads, a client count or a call request
 * through whichever side exists. socketServer and clientSocket stay null until those start-up
 * buttons succeed, and every sending handler checks for null first, so pressing them early does
 * nothing.
 */
package com.zy.callrecord.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.google.gson.Gson;
import com.zy.callrecord.R;
import com.zy.callrecord.socket.SocketClient;
import com.zy.callrecord.socket.SocketServer;
import com.zy.callrecord.socket.pojo.Message;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.ZdyUtil;

import java.util.HashMap;
import java.util.Map;

public class TestActivity extends Activity {
    private final String TAG = this.getClass().getName();
    /**
     * Assigned by bulidSeverSocket on a worker thread and read by the send, count and call
     * handlers; null means no server was started.
     */
    SocketServer socketServer = null;
    /**
     * Assigned only by onMyClick; while it is non-null, later presses of but_3 do not open another
     * client.
     */
    SocketClient clientSocket = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        findViewById(R.id.call0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"开始尝试打卡1电话了",Toast.LENGTH_SHORT).show();
                // Same call as call1 except for the final slot argument, which is 0 here.
                ZdyUtil.getInstance().callPhoneBySimCard("10086",getApplicationContext(),0);
            }
        });
        findViewById(R.id.call1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"开始尝试打卡2电话了",Toast.LENGTH_SHORT).show();
                ZdyUtil.getInstance().callPhoneBySimCard("10086",getApplicationContext(),1);
            }
        });
        findViewById(R.id.but_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from start-up is only printed, so a failed start leaves
                // socketServer as it was and the address label untouched.
                new Thread(() -> {
                    try {
                        bulidSeverSocket(12306);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        });
        findViewById(R.id.but_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyClick(v);
            }
        });
        findViewById(R.id.but_22).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(() -> {
                    if(socketServer != null){
                        // Sends a fixed test string through the server.
                        socketServer.publishMessage("66666666666");
                    }
                }).start();
            }
        });
        findViewById(R.id.but_33).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(() -> {
                    // Builds a "call" request: the Message carries the action type, and its json
                    // field holds a nested JSON string of the phone number and two sim values, so
                    // the payload is JSON-encoded twice.
                    Message message = new Message();
                    message.setActionType("call");
                    Map<String,String> data = new HashMap<>();
                    data.put("phoneNumber","10086");
                    data.put("sim0","12");
                    data.put("sim1","10");
                    message.setJson(new Gson().toJson(data));
                    // Nothing is sent until a client has connected.
                    if(clientSocket != null){
                        clientSocket.publishMessage(new Gson().toJson(message));
                    }
                }).start();
            }
        });
        findViewById(R.id.but_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports 0 when no server exists, rather than dereferencing null.
                Toast.makeText(getApplicationContext(),"当前有"+(socketServer == null ? 0 : socketServer.getClientSocketList().size())+"个socket链接进来了",Toast.LENGTH_SHORT).show();

            }
        });
        findViewById(R.id.but_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(() -> {
                    if(socketServer != null){
                        // Passes the fixed number to the server's apiTakeOneMachineToCall; skipped
                        // when no server was started.
                        socketServer.apiTakeOneMachineToCall("10086");
                    }
                }).start();

            }
        });
    }
    public void onMyClick(View view){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // A blank field falls back to this device's own address, which points the
                    // client at a server on this same device.
                    String ip = ((EditText)findViewById(R.id.but_333)).getText().toString();
                    if(StringUtil.isBlank(ip)){
                        ip = ZdyUtil.getInstance().getLocalIPAddress();
                    }
                    LogUtils.d(TAG,"当前ip:"+ip);
                    if(clientSocket == null){
                        // The port matches the one but_2 passes to bulidSeverSocket.
                        SocketClient client = new SocketClient(ip,12306);
                        // The new client is kept only when it is the object
                        // SocketClient.getInstance() returns; otherwise clientSocket stays null
                        // and the next press tries again.
                        if(client == SocketClient.getInstance()){
                            clientSocket = client;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Logged in finally, so it appears even when the connection attempt threw.
                    LogUtils.d(TAG,"socket初始化完毕");
                }

            }
        }.start();
    }
    /**
     * Starts the group's SocketServer and shows "ip:port" in but_222. The view is changed on the UI thread because callers run
     * this on a worker.
     */
    final void bulidSeverSocket(int port) throws Exception {
        String ip = ZdyUtil.getInstance().getLocalIPAddress();
        // The static port is assigned before the instance is fetched, so it is already in place if
        // that call creates the server.
        SocketServer.port = port;
        socketServer = SocketServer.getInstanceNullToCreate();
        runOnUiThread(() -> ((TextView)findViewById(R.id.but_222)).setText(ip+":"+port));
    }
}
