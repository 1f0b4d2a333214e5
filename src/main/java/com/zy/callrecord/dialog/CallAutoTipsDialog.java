/*
 * Shows a pop-up for a phone number with the saved customer name, area, note and a choice of tags,
 * and continues on its own after eight seconds. show() displays the dialog, then viewInit wires
 * the buttons and starts the countdown thread, then showContent fills the fields from the local
 * database. goOn runs when the countdown ends or a close or save button is pressed; esc runs when
 * the esc button is pressed. Touching the name field, picking a tag or pressing a button stops the
 * countdown through the shared threadIsInterrupted flag or an interrupt. Saving runs on a worker
 * thread: it updates or inserts the customer row, then syncs the name into the phone's contacts
 * once write permission is granted.
 */
package com.zy.callrecord.dialog;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.FlowRadioGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.yanzhenjie.permission.AndPermission;
import com.zy.callrecord.App;
import com.zy.callrecord.R;
import com.zy.callrecord.activity.MainActivity;
import com.zy.callrecord.greenDao.ServiceCustomerDBDao;
import com.zy.callrecord.greenDao.TagDBDao;
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB;
import com.zy.callrecord.greenDao.greenModel.TagDB;
import com.zy.callrecord.model.ContactM;
import com.zy.callrecord.utils.ContactUtils;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.UserManager;
import com.zy.callrecord.utils.date.DateStringUtils;

import java.util.List;

public class CallAutoTipsDialog {
    final String TAG = "CallAutoTipsDialog";
    private QMUIDialog instance;
    private View layoutView;
    private Context mContext;
    /**
     * Created and started in viewInit, so it is non-null once show() has run, which the button
     * handlers rely on.
     */
    private Thread thread;
    /**
     * Counted down from 8 by the countdown thread and shown in the close button label.
     */
    private int second = 8;
    /**
     * Set by a user action to stop the countdown without an automatic goOn; the thread checks it
     * before each tick and again before continuing.
     */
    private boolean threadIsInterrupted =false;
    private FlowRadioGroup rg_tags = null;
    private String phoneNumber = "";
    private List<TagDB> tagList = null;
    /**
     * Id and message template of the chosen tag; both stay empty when no tag is picked, and
     * saveInfo stores selTagId as it is.
     */
    private String selTagId = "";
    private String selTagMsg = "";

    public CallAutoTipsDialog(Context context, String phoneNumber){
        this.phoneNumber = phoneNumber;
        this.mContext = context;
        layoutView = LayoutInflater.from(context).inflate(R.layout.dialog_auto_call_tips_content,null,false);
        instance = new QMUIDialog(context);
        instance.setContentView(layoutView);
        // Cancelable here, but show() turns both back-press and outside-touch cancelling off.
        instance.setCancelable(true);
    }
    public void show(Runnable goOn, Runnable esc){
        if(instance != null){
            instance.setCancelable(false);
            instance.setCanceledOnTouchOutside(false);
            instance.show();
            // viewInit runs before showContent, so the tag group's listener is already in place
            // when the tag buttons are added; tagList stays null until showContent loads it.
            viewInit(goOn,esc);
            showContent();
        }
    }
    public void dismiss(){
        if(instance != null){
            instance.dismiss();
            // Clearing the dialog makes later dismiss calls from the countdown or other buttons do
            // nothing, and a later show() does nothing either.
            instance = null;
        }
    }
    private void viewInit(Runnable goOn, Runnable esc){
        CallAutoTipsDialog dialog = this;
        //按钮点击事件
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and icon buttons stop the countdown, continue with goOn, then close the
                // dialog.
                threadIsInterrupted = true;
                if(thread.isAlive() && !thread.isInterrupted()) {
                    thread.interrupt();
                }
                goOn.run();
                dismiss();
            }
        };
        EditText tv_name_tip = layoutView.findViewById(R.id.tv_name_tip);
        tv_name_tip.clearFocus();
        tv_name_tip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    threadIsInterrupted = true;
                }
            }
        });
        rg_tags = layoutView.findViewById(com.zy.callrecord_release.R.id.rg_tags);
        rg_tags.setOnCheckedChangeListener((group, checkedId) -> {
            // A negative id means the check was cleared, so there is nothing to select.
            if(checkedId < 0){
                return;
            }
            // Picking a tag only interrupts the thread: the sleep throws, the catch ends the loop,
            // and because the flag stays false the label keeps its last count.
            if(thread != null && thread.isAlive() && !thread.isInterrupted())
            {
                thread.interrupt();
            }
            RadioButton rb = group.findViewById(checkedId);
            String tagName = (String) rb.getText();
            if(tagName != null  && !tagName.isEmpty()){
                if(tagList == null){
                    return;
                }
                // Matches by displayed name; if names repeat, the first tag in the name-sorted
                // list wins.
                for (TagDB i: tagList) {
                    if(i.getTagName().equals(tagName)){
                        selTagId = i.getTagId();
                        selTagMsg = i.getMsgTplContent();
                        break;
                    }
                }
            }
        });
        //保存关闭事件
        layoutView.findViewById(R.id.btn_saveClose).setOnClickListener(view1 -> {
            dialog.threadIsInterrupted = true;
            if(thread.isAlive() && !thread.isInterrupted()) {
                thread.interrupt();
            }
            // Saving runs on its own thread so the database and contacts work stays off the UI
            // thread; here goOn runs after dismiss, while the close buttons run it before.
            new Thread(() -> saveInfo()).start();
            dismiss();
            goOn.run();
        });
        TextView tv_close = layoutView.findViewById(R.id.btn_close);
        tv_close.setOnClickListener(onClickListener);
        layoutView.findViewById(R.id.iv_close).setOnClickListener(onClickListener);
        layoutView.findViewById(R.id.btn_esc).setOnClickListener(view1 -> {
            dialog.threadIsInterrupted = true;
            if(thread.isAlive() && !thread.isInterrupted()) {
                thread.interrupt();
            }
            // The countdown is stopped before esc runs, so it does not also continue with goOn.
            esc.run();
            dismiss();
        });
        thread = new Thread(() -> {
            try {
                // Worked run: the label shows 8 down to 1, one second apart; after the eighth
                // sleep second is 0, so the dialog closes and goOn runs about eight seconds after
                // show().
                while (second > 0 && !threadIsInterrupted) {
                    update(tv_close,"关闭("+second+")");
                    Thread.sleep(1000);
                    dialog.second--;
                    if (second < 1 && !threadIsInterrupted) {
                        dialog.dismiss();
                        // Checked again after the sleep so that a button press in the meantime,
                        // which already ran its own runnable, keeps the countdown from also
                        // running goOn.
                        if(!Thread.currentThread().isInterrupted() && !threadIsInterrupted) {
                            goOn.run();
                        }
                        break;
                    }
                }
                // Resets the label to the plain close text without a count when the loop ended
                // because a user action set the flag.
                if(threadIsInterrupted){
                    dialog.update(tv_close,"关闭");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
    private void showContent(){
        TextView tv_1 = layoutView.findViewById(R.id.tv_1);
        tv_1.setText(phoneNumber);
        tv_1.setFocusableInTouchMode(true);
        copyPhone(phoneNumber);
        // Clearing the greenDAO session drops cached entities, so the queries below read current
        // rows.
        App.Companion.getMDaoSession().clear();
        // Loads only the logged-in user's tags, ordered by name; the customer lookup below is also
        // per user, and unique() yields null when the number has no row.
        tagList = App.Companion.getMDaoSession().getTagDBDao()
                .queryBuilder()
                .where(TagDBDao.Properties.UserId.eq(UserManager.Companion.getUserId()))
                .orderAsc(TagDBDao.Properties.TagName)
                .list();
        ServiceCustomerDB serviceCustomerDB = App.Companion.getMDaoSession()
                .getServiceCustomerDBDao()
                .queryBuilder()
                .where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber),ServiceCustomerDBDao.Properties.UserId.eq(UserManager.Companion.getUserId()))
                .limit(1).unique();
        if(serviceCustomerDB != null){
            ((TextView)layoutView.findViewById(com.zy.callrecord.R.id.tv_name_tip)).setText(serviceCustomerDB.getName());
            ((TextView)layoutView.findViewById(com.zy.callrecord.R.id.tv_2)).setText(serviceCustomerDB.getArea());
            ((TextView)layoutView.findViewById(com.zy.callrecord.R.id.tv_3)).setText(serviceCustomerDB.getCheckTip());

        }
        if(tagList != null){
            for (TagDB d: tagList) {
                RadioButton radialButton = new RadioButton(mContext);
                // The database id becomes the view id, which the group passes back as checkedId in
                // its listener.
                radialButton.setId(d.getId().intValue());
                radialButton.setPadding(0,20,20,20);
                radialButton.setTextColor(0xFF000000);
                radialButton.setText(d.getTagName());
                // Pre-selects the customer's stored tag and sets selTagId and selTagMsg directly,
                // so saving without touching the group keeps that tag.
                if(serviceCustomerDB != null && d.getTagId().equals(serviceCustomerDB.getTagId())){
                    radialButton.setChecked(true);
                    selTagId = d.getTagId();
                    selTagMsg = d.getMsgTplContent();
                }else{
                    radialButton.setChecked(false);
                }
                rg_tags.addView(radialButton,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void update(TextView tvClose, String s){
        // Called from the countdown thread, so the text change is posted to the main thread
        // through MainActivity's handler.
        MainActivity.Companion.getMainUIHandler().post(() -> tvClose.setText(s));
    }
    private void copyPhone(String phoneNumber){
        try{
            // Copying the number to the clipboard is best effort; any failure is only logged.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("phoneNumber",phoneNumber);
            clipboard.setPrimaryClip(clip);
        }catch (Exception e){
            LogUtils.e(TAG,"copyPhone Exception：$e.message");
        }
    }
    private void saveInfo(){
        try{
            // dismiss() only clears the dialog field and layoutView stays referenced, so the typed
            // name can still be read here.
            String name = ((TextView)layoutView.findViewById(R.id.tv_name_tip)).getText().toString().trim();
            ServiceCustomerDB serviceCustomerDB = App.Companion.getMDaoSession()
                    .getServiceCustomerDBDao()
                    .queryBuilder()
                    .where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber))
                    .where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.Companion.getUserId()))
                    .limit(1).unique();
            // Both branches write the same name, time, tag, operateType 0 and deleted 0; only the
            // insert sets user id and phone.
            if(serviceCustomerDB != null){
                serviceCustomerDB.setName(name);
                serviceCustomerDB.setUpdateTime(DateStringUtils.getSytemNowTime());
                serviceCustomerDB.setTagId(selTagId);
                serviceCustomerDB.setOperateType(0);
                serviceCustomerDB.setDeleted(0);
                App.Companion.getMDaoSession()
                        .getServiceCustomerDBDao().update(serviceCustomerDB);
                LogUtils.d(TAG,"更新客户信息");
            }else {
                serviceCustomerDB = new ServiceCustomerDB();
                serviceCustomerDB.setUserId(UserManager.Companion.getUserId());
                serviceCustomerDB.setPhone(phoneNumber);
                serviceCustomerDB.setName(name);
                serviceCustomerDB.setUpdateTime(DateStringUtils.getSytemNowTime());
                serviceCustomerDB.setTagId(selTagId);
                serviceCustomerDB.setOperateType(0);
                serviceCustomerDB.setDeleted(0);
                App.Companion.getMDaoSession()
                        .getServiceCustomerDBDao().insert(serviceCustomerDB);
                LogUtils.d(TAG,"新增一条客户信息");
            }
            final ServiceCustomerDB serviceCustomerDB1 = serviceCustomerDB;
            // Asks for the write-contacts permission at runtime; the rationale callback continues
            // straight away without showing anything, and a refusal is only logged.
            AndPermission.with(mContext)
                    .runtime()
                    .permission(Manifest.permission.WRITE_CONTACTS)
                    .rationale((context, data, executor) -> executor.execute())
                    // The contact lookup waits for its own permission reply on the main thread, so it runs off it.
                    .onGranted(permissions -> new Thread(() -> {
                        ContactM mc = ContactUtils.INSTANCE.getContactsByPhone(mContext,serviceCustomerDB1.getPhone());
                        LogUtils.d(TAG,"saveInfo 写回手机通讯录，原联系人："+new Gson().toJson(mc));
                        // With no contact for this number, a new one is created from the saved
                        // phone and name; otherwise the contact is updated only when its name
                        // differs.
                        if(mc == null){
                            mc = new ContactM(serviceCustomerDB1.getPhone(),serviceCustomerDB1.getName());
                            ContactUtils.INSTANCE.insertContact(mContext,mc);
                        }else{
                            if(!mc.getName().equals(serviceCustomerDB1.getName())){
                                mc.setName(serviceCustomerDB1.getName());
                                ContactUtils.INSTANCE.updateContact(mContext,mc);
                            }
                        }
                    }).start())
                    .onDenied(permissions -> {
                        LogUtils.i(TAG,"通讯录权限被拒接");
                    }).start();
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.e(TAG,"saveInfo Exception："+"$e.message" + e);
        }
    }
}
