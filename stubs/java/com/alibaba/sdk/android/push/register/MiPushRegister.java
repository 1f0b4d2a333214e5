// Stand-in for Alibaba push's Xiaomi channel (com.alibaba.sdk.android.push.register): no vendor channel here, so nothing to register.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
