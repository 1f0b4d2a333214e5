// Stand-in for Alibaba push's CloudPushService (com.alibaba.sdk.android.push): the push server can't be had, so
// registering always succeeds and the device id is one made once per install and kept in SharedPreferences.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CloudPushService {
    private final Context context;

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void register(Context context, CommonCallback callback) {
        callback.onSuccess(getDeviceId());
    }

    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void turnOnPushChannel(CommonCallback callback) {
        callback.onSuccess("push channel on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        callback.onSuccess("push channel off");
    }
}
