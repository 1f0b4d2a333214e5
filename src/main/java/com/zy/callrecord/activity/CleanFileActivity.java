package com.zy.callrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.zy.callrecord.R;
import com.zy.callrecord.adapter.CleanFileListViewAdapter;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.SPTool;
import com.zy.callrecord.utils.ValidUtils;
import com.zy.callrecord.utils.file.FileSizeUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanFileActivity extends Activity {
    public String TAG = "CleanFileActivity";
    private Context mycontext = this;
    private List<Map> fileMapList = null;
    private Map<Integer, Boolean> checkMap = null;
    private long allSize = 0;
    CleanFileListViewAdapter adapter = null;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_cleanfile_layout);
        requestPermission();
    }

    private void requestPermission() {
        CleanFileActivity myActivity = this;

        // The rationale step continues the request straight away, without showing an explanation.
        AndPermission.with(this).runtime().permission("android.permission.READ_EXTERNAL_STORAGE")
                .rationale((context, list, executor) -> executor.execute())
                .onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                refresh();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Once a permission is permanently denied, asking again has no effect, so the
                // system settings page is opened instead.
                if (AndPermission.hasAlwaysDeniedPermission(myActivity, permissions)) {
                    // 这些权限被用户总是拒绝。用户需要手动在系统设置中授权
                    AndPermission.with(myActivity)
                            .runtime()
                            .setting()
                            .start(0);
                } else {
                    LogUtils.i(TAG, "用户拒绝权限");
                }
            }
        }).start();
    }

    private void refresh() {
        // Fresh collections on every call, so each refresh rebuilds the list from disk, including
        // after a deletion.
        fileMapList = new ArrayList<>();
        checkMap = new HashMap<>();
        ((TextView) findViewById(R.id.tv_deleteItemTips)).setText("");

        initData();
        adapter = new CleanFileListViewAdapter(this,
                R.layout.item_activity_cleanfile_list,
                fileMapList, checkMap);
        // Held weakly so the adapter does not keep the activity reachable.
        adapter.delegate = new WeakReference<>(this);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);

        init0();
        caculteSize();

        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        Calendar myCal = Calendar.getInstance();
        // Only recordings last modified over three days ago are listed.
        myCal.add(Calendar.DAY_OF_MONTH, -3);
        long clearDateTime = myCal.getTimeInMillis();
        String mydir = (String) SPTool.INSTANCE.get("call_record_voice_path", "");
        if (mydir != null && !mydir.isEmpty()) {
            File file = new File(mydir);
            if (file.exists() && file.isDirectory()) {
                // Keeps only voice files older than the cutoff; newer recordings never appear and
                // can't be deleted here.
                File[] fileList = file.listFiles(file1 -> ValidUtils.isVoiceFile(file1.getName()) && file1.lastModified() < clearDateTime);
                for (int i = 0; fileList != null && i < fileList.length; i++) {
                    File f = fileList[i];
                    Map item = new HashMap<>();
                    item.put("name", f.getName());
                    item.put("time", f.lastModified());
                    item.put("size", f.length());
                    item.put("filePath", f.getAbsolutePath());
                    fileMapList.add(item);
                    // checkMap keys are the list indices 0..n-1, all preselected. caculteSize and
                    // deleteMethod index both collections by the same i, so they must stay in
                    // step.
                    checkMap.put(i, true);
                }
            }
        }
    }

    private void init0() {

        Button button = findViewById(R.id.surebut);
        CheckBox checkBox = findViewById(R.id.allcheckebox);
        // Starts checked to match the all-selected state that initData sets up.
        checkBox.setChecked(true);

        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (adapter == null) {
                return;
            }
            // Sets each item's selection to the box's state.
            for (int i = 0; i < checkMap.size(); i++) {
                checkMap.put(i, b);
            }
            adapter.notifyDataSetChanged();
            caculteSize();
        });

        CleanFileActivity myactivity = this;
        button.setOnClickListener(view -> new QMUIDialog.MessageDialogBuilder(this.mycontext).setTitle("清理提醒").setMessage("删除后不可恢复!确定要清理选中文件吗？").addAction("取消", (dialog, index) -> dialog.dismiss()).addAction("确定", (dialog, index) -> {
            dialog.dismiss();
            // File deletion runs off the UI thread; progress reaches the UI only through mHandler.
            Thread deleteTag = new Thread(() -> {
                try {
                    myactivity.deleteMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            deleteTag.start();
        }).create().show());
    }

    public void caculteSize() {
        allSize = 0;
        int cnt = 0;
        for (int i = 0; i < checkMap.size(); i++) {
            // Unboxing assumes every index from 0 to size-1 has an entry.
            if (checkMap.get(i)) {
                long size = (long) fileMapList.get(i).get("size");
                allSize += size;
                cnt++;
            }
        }
        // Totals above 1,000,000,000 bytes, for example 1.5e9, pass format argument 4 instead of
        // 3.
        String sizeStr = allSize > 1000000000 ? FileSizeUtil.getFormetFileSizeDescription(allSize, 4) :
                FileSizeUtil.getFormetFileSizeDescription(allSize, 3);
        ((TextView) findViewById(R.id.tv_SDCardkTips)).setText(sizeStr);
        ((TextView) findViewById(R.id.tv_checkednum)).setText("已选" + String.valueOf(cnt) + "项");
    }

    /**
     * Each selected file's name is posted before it is deleted. The 50 ms pause per selected file
     * keeps each tip visible; 20 files take at least one second.
     */
    final void deleteMethod() throws InterruptedException {
        for (int i = 0; i < checkMap.size(); i++) {
            if (checkMap.get(i)) {
                String filePath = fileMapList.get(i).get("filePath").toString();
                String fileName = fileMapList.get(i).get("name").toString();
                File file = new File(filePath);
                if (file.exists()) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("name", fileName);
                    msg.setData(b);
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                    file.delete();
                }
                Thread.sleep(50);
            }
        }
        // what = -1 marks completion; the handler then reloads the list from disk.
        mHandler.sendEmptyMessage(-1);
    }

    /**
     * A Handler built without a Looper binds to the constructing thread, the main thread here, so
     * handleMessage may touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    refresh();
                    TextView deleteTipView = findViewById(R.id.tv_deleteItemTips);
                    deleteTipView.setText("删除完成");
                    break;
                case 0: {
                    Bundle bundle = msg.getData();
                    String myname = bundle.getString("name");
                    TextView deleteTipView1 = findViewById(R.id.tv_deleteItemTips);
                    deleteTipView1.setText("正在删除" + myname);
                    break;
                }
                default:
                    break;
            }
        }
    };
}
