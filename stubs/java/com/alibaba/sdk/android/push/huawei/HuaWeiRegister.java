// Stand-in for Alibaba push's Huawei channel (com.alibaba.sdk.android.push.huawei): no vendor channel here, so nothing to register.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
