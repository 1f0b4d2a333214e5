// Stand-in for Alibaba push's PushServiceFactory (com.alibaba.sdk.android.push.noonesdk).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        if (service == null) service = new CloudPushService(context);
    }

    /** The service made by {@link #init}; null before it. */
    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }
}
