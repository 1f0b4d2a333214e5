// Stand-in for Tencent X5's QbSdk (com.tencent.smtt.sdk): no X5 core here, so the app keeps Android's own WebView.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5);
    }

    /** The (absent) core is done at once; the X5 view is never used. */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Both callbacks run at once on the calling thread, and isX5 is always false.
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
