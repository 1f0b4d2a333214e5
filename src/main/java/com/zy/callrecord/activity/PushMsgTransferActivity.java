package com.zy.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.zy.callrecord.utils.LogUtils;

import java.util.Map;

/**
 * 小米厂商通道到达消息中转类。
 */
public class PushMsgTransferActivity extends AndroidPopupActivity {
    private Context myContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;
    }

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        // Opening the notification always starts the app's launch activity, whatever the payload
        // holds.
        Intent mainActivity = myContext.getPackageManager().getLaunchIntentForPackage(myContext.getPackageName());
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(mainActivity);
        LogUtils.d("test", "Receive XiaoMi notification, title: " + title + ", content: " + summary + ", extraMap: " + extMap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu, even though nothing is added to it.
        return true;
    }
}
