/*
 * Wraps the Alibaba Cloud Push SDK: initCloudChannel initialises the push factory and registers
 * the device, then hands a non-empty device id on to the server binding. initThridChannel
 * registers the MiPushRegister and HuaWeiRegister channels, the former only when its two string
 * resources are set. pushTurnOff and pushTurnOn switch the push channel off or on; their outcome
 * is only logged. Every method initialises the factory before fetching the CloudPushService, so
 * none depends on the order of calls.
 */
package com.zy.callrecord.utils;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.zy.callrecord.R;

public class AliPushUtil {

    public static void initCloudChannel(Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous: the method returns at once, and the result arrives later
        // through the callback below.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // The id is read from the service inside the success callback, after registration
                // has finished, not from the response string.
                String deviceId =pushService.getDeviceId();
                LogUtils.d("MPS:MessageReceiver", "init cloudchannel success,deviceid:"+deviceId);
                // Only a non-empty id leads to the server binding; deviceId is used without a null
                // check.
                if(deviceId.isEmpty())return;
                // The binding runs on a new thread that is never joined, so the callback returns
                // at once; bindPushDeviceId takes no argument, so the id logged above is not
                // passed to it here.
                new Thread(() -> RequestApiManager.Companion.getShared().bindPushDeviceId()).start();
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // Failure is only logged; nothing retries the registration.
                LogUtils.d("MPS:MessageReceiver", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    public static void initThridChannel(Application application) {
        String xiao_mi_app_id = application.getString(R.string.xiaomi_push_app_id);
        String xiao_mi_app_key = application.getString(R.string.xiaomi_push_app_key);
        // Both the app id and the key must be non-empty before the MiPushRegister channel is
        // registered; otherwise it is skipped without a log entry.
        if (!xiao_mi_app_id.isEmpty() && !xiao_mi_app_key.isEmpty()) {
            MiPushRegister.register(application.getApplicationContext(), xiao_mi_app_id, xiao_mi_app_key);
        }
        // HuaWeiRegister is always registered, whatever the outcome above.
        HuaWeiRegister.register(application);
    }

    public static void pushTurnOff(Context context){
        // Initialises the factory with the given context first, the same step initCloudChannel
        // takes.
        PushServiceFactory.init(context);
        CloudPushService pushService=  PushServiceFactory.getCloudPushService();
        pushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.i("333",s);
            }

            @Override
            public void onFailed(String s, String s1) {
                // Only the second argument, the message text, is logged; the error code is
                // dropped.
                LogUtils.i("333",s1);

            }
        });

    }


    public static void pushTurnOn(Context context){
        PushServiceFactory.init(context);
        CloudPushService pushService=  PushServiceFactory.getCloudPushService();
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.i("333_on",s);
            }

            @Override
            public void onFailed(String s, String s1) {
                LogUtils.i("333_off",s1);

            }
        });
    }

}
