// Stand-in for Alibaba push's AndroidPopupActivity (com.alibaba.sdk.android.push): opened from a notification, it
// hands the intent's "title", "summary" and other extras to onSysNoticeOpened once the subclass's onCreate has run.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Map<String, String> extMap = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.equals("title") && !key.equals("summary")) extMap.put(key, String.valueOf(extras.get(key)));
            }
        }
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"), extMap);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
