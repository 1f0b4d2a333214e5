/*
 * Shows a full-screen overlay panel for the number held in CallListener.phoneNumber, where the
 * user can name the caller, pick a tag, save both to the local greenDAO customer table and open
 * the SMS app with the tag's template. Each start command starts a foreground notification on a
 * new thread, takes down any earlier panel and builds a new one through showFloatingWindow.
 * showFloatingWindow calls showContent to fill the panel from the database. The tag radio listener
 * writes selTagId and selTagMsg, which saveInfo and the send button then read. saveInfo inserts or
 * updates the customer row and copies the name into the phone's contacts, and removeView detaches
 * the panel and stops the service.
 */
package com.zy.callrecord.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.FlowRadioGroup
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.google.gson.Gson
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.TagDB
import com.zy.callrecord.model.ContactM
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.utils.ContactUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import org.jetbrains.anko.doAsync

class FloatingCallMarkPanelService : Service() {

    /**
     * Used as the log tag for every LogUtils call in this service.
     */
    var TAG = "FloatingCallMarkPanelService"
    //tv_1   号码
    private var tv1: TextView? = null
    //tv_2   地区
    private var tv2: TextView? = null
    //tv_3   检测提示
    private var tv3: TextView? = null
    //tv_name_tip
    private var tvName: EditText? = null
    //标签选择组
    private var rg_tags: FlowRadioGroup? = null

    //标签列表
    var tagList: List<TagDB>? = null

    /**
     * The tagId of the chosen tag. The radio listener or the preselection in showContent sets it,
     * and saveInfo stores it, with null becoming "".
     */
    var selTagId: String? = ""

    /**
     * The chosen tag's message template. It starts as "" rather than null, so the send button's
     * `?:` only falls back to UserManager.smsContentTemplate after a tag has set it to null.
     */
    var selTagMsg: String? = ""

    /**
     * Root of the panel, inflated in showFloatingWindow. showContent and the click handlers use it
     * to find child views, and removeView uses it to detach the panel.
     */
    var inflate: View? = null

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * The notification is built on a separate thread, while the panel is rebuilt on the thread
     * that delivers the start command; the return value is left to Service's default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val runnable = Runnable { foreGroundNotificationInit() }
        val thread = Thread(runnable)
        thread.start()
        //显示挂机弹窗 (the previous call's panel, if still open, is taken away first)
        if (inflate != null) windowManager?.removeViewImmediate(inflate)
        // The panel shows whatever CallListener.phoneNumber holds at this moment.
        showFloatingWindow()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Tapping the notification opens MainActivity. The channel is applied to the builder by
     * CallForeGroundService before the other settings, and the notification id is 999.
     */
    private fun foreGroundNotificationInit() {
        val builder: Notification.Builder = Notification.Builder(this.applicationContext)
        val notificationIntent = Intent(this, MainActivity::class.java)
        CallForeGroundService.chanelBySDKVersion(builder)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        builder.setContentIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setContentTitle(App.context!!.getResources().getString(R.string.app_name))
            .setContentText("欢迎使用")
            .setPriority(Notification.PRIORITY_MAX)     //让通知显示在前面
            .setWhen(System.currentTimeMillis())

        val notification = builder.build()
        // This assignment comes after build(), so it replaces the built notification's defaults
        // with sound only.
        notification.defaults = Notification.DEFAULT_SOUND
        startForeground(999, notification)
    }


    /**
     * 显示挂机弹窗
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showFloatingWindow() {
        LogUtils.d(TAG, "showFloatingWindow")
        // Below Android M the overlay permission comes with the install, so only M and later check
        // canDrawOverlays. Without the permission nothing is shown and the service is not stopped
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            windowManager = this.getSystemService(WINDOW_SERVICE) as WindowManager
            val context = applicationContext
            val inflater = LayoutInflater.from(context)
            //  添加。整个布局
            inflate = inflater.inflate(R.layout.window_floating_call_mark, null)
            // The close icon and the l_panel background both go through removeView, so closing the
            // panel also stops this service.
            var v: View = inflate!!.findViewById<ImageView>(R.id.iv_close)
            v.setOnClickListener {
                LogUtils.d(TAG, "挂机弹窗 点击销毁挂机弹窗")
                removeView(this)
            }
            v = inflate!!.findViewById(R.id.l_panel)
            v.setOnClickListener {
                LogUtils.d(TAG, "挂机弹窗 点击关闭")
                removeView(this)
            }
            // Save writes the customer row, then closes the panel and stops the service.
            v = inflate!!.findViewById(R.id.btn_save)
            v.setOnClickListener {
                LogUtils.d(TAG, "挂机弹窗 保存")
                saveInfo(CallListener.phoneNumber)
                removeView(this)
            }
            // Send saves before asking for the SMS permission, so the row is written even when the
            // permission is refused.
            v = inflate!!.findViewById(R.id.btn_send)
            v.setOnClickListener {
                saveInfo(CallListener.phoneNumber)
                LogUtils.d(TAG, "挂机弹窗 点击发送短信")
                AndPermission.with(inflate?.context)
                    .runtime()
                    .permission("android.permission.SEND_SMS")
                    .onDenied {
                        LogUtils.d(TAG, "挂机弹窗 短信权限已被拒绝")
                    }.onGranted {
                        LogUtils.d(TAG, "挂机弹窗 短信权限已允许")

                        val phoneNumber = CallListener.phoneNumber
                        // Placeholders are replaced only in a non-blank template. For example, "Hi
                        // {userName}, call {userPhone}" with userName "Li" and userPhone "138"
                        // becomes "Hi Li, call 138".
                        var msg: String? = selTagMsg ?: UserManager.smsContentTemplate
                        //对短信进行占位符替换
                        if (!msg.isNullOrBlank()) {
                            msg = msg!!.replace("{userName}", UserManager.userName.toString())
                            msg = msg!!.replace("{userPhone}", UserManager.userPhone.toString())
                        }

                        // ACTION_SENDTO with an smsto: URI opens a messaging app with the body
                        // prefilled and does not send on its own. FLAG_ACTIVITY_NEW_TASK is
                        // required because the activity is started from a service context.
                        val intent = Intent()
                        intent.action = Intent.ACTION_SENDTO
                        intent.data = Uri.parse("smsto:$phoneNumber")
                        intent.putExtra("sms_body", msg)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext?.startActivity(intent)
                        LogUtils.d(TAG, "挂机弹窗 发送短信关闭")
                        // The panel closes only on grant; when the permission is refused it stays
                        // open.
                        removeView(this)
                    }.start()
            }

            rg_tags = inflate!!.findViewById(R.id.rg_tags)
            rg_tags?.setOnCheckedChangeListener { group, checkedId ->
                LogUtils.d(TAG, "挂机弹窗 showFloatingWindow setOnCheckedChangeListener checkedId：" + checkedId)
                // A negative id means the selection was cleared, and the current selTagId and
                // selTagMsg are kept.
                if (checkedId < 0) return@setOnCheckedChangeListener
                val radioButton: RadioButton? = group.findViewById(checkedId)
                val text = radioButton?.text
                LogUtils.d(TAG, "挂机弹窗 showFloatingWindow setOnCheckedChangeListener text：" + text)
                // Tags are matched by the button's text, so if two tags share a name, the first
                // one in the name-ordered tagList wins.
                if (text.isNullOrBlank() || tagList == null) return@setOnCheckedChangeListener

                //遍历标签列表
                val tag = tagList!!.find { s -> s.tagName == text }
                if (tag == null) return@setOnCheckedChangeListener
                selTagId = tag.tagId
                selTagMsg = tag.msgTplContent
            }

            // The content is filled in before addView, so the panel appears already populated.
            showContent(CallListener.phoneNumber)

            // Android O and later need TYPE_APPLICATION_OVERLAY for overlays drawn by an app;
            // earlier versions use TYPE_PHONE.
            val para = WindowManager.LayoutParams()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                para.type = WindowManager.LayoutParams.TYPE_PHONE
            }
            para.format = PixelFormat.TRANSLUCENT
            // The panel covers the whole screen, and tapping l_panel outside the content closes it.
            para.width = WindowManager.LayoutParams.MATCH_PARENT
            para.height = WindowManager.LayoutParams.MATCH_PARENT

            para.x = 0
            // With BOTTOM gravity, y is an offset up from the bottom edge.
            para.y = 10   //设置窗口初始停靠位置

            para.gravity = Gravity.BOTTOM
            // No window flags are set, so the window stays focusable and the name EditText can
            // take keyboard input.
            windowManager?.addView(inflate, para)    //将自定义View添加到window管理器中,即显示view

        } else {
            LogUtils.d(TAG, "悬浮框权限失败")
        }
    }

    /**
     * Assigned only when the overlay permission is held; while it is null, the `?.` removals do
     * nothing.
     */
    var windowManager: WindowManager? = null

    /**
     * 销毁挂机弹窗
     */
    fun removeView(context: Context) {
        // removeViewImmediate detaches the panel at once, rather than later on the UI thread.
        // Every caller shown passes the service itself as context, so this stops this service.
        if (inflate != null) windowManager?.removeViewImmediate(inflate)
        context.stopService(Intent(context, FloatingCallMarkPanelService::class.java))
    }

    /**
     * 显示内容
     */
    @SuppressLint("ResourceType")
    private fun showContent(phoneNumber: String?) {
        LogUtils.d(TAG, "showContent $phoneNumber")
        if (phoneNumber.isNullOrEmpty()) return
        //tv_1   号码
        tv1 = inflate!!.findViewById(R.id.tv_1)
        //tv_2   地区
        tv2 = inflate!!.findViewById(R.id.tv_2)
        //tv_3   检测提示
        tv3 = inflate!!.findViewById(R.id.tv_3)
        //tv_name_tip
        tvName = inflate!!.findViewById(R.id.tv_name_tip)
        tv1!!.text = phoneNumber
        // The number is copied to the clipboard every time a panel is filled.
        copyPhone(phoneNumber)
        //查询标签列表
        App.mDaoSession.clear()
        // The current user's tags, sorted ascending by name; the buttons appear in this order.
        tagList = App.mDaoSession.tagDBDao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId)).orderAsc(TagDBDao.Properties.TagName).list()
        LogUtils.d(TAG, "挂机弹窗 showContent tagList " + Gson().toJson(tagList))

        // limit(1).unique() returns at most one customer for this user and phone, or null.
        val customer = App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId)).where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber)).limit(1).unique()

        if (customer != null) {
            LogUtils.d(TAG, "挂机弹窗 showContent customer " + Gson().toJson(customer))
            customer.name?.let {
                // The name is applied only when it is not blank, while area and checkTip are shown
                // whenever they are non-null.
                if (!it.isNullOrBlank()) tvName!!.text = SpannableStringBuilder(customer.name)
            }
            customer.area?.let {
                tv2!!.text = customer.area
            }

            customer.checkTip?.let {
                tv3!!.text = customer.checkTip
            }
        } else {
            LogUtils.d(TAG, "挂机弹窗 showContent 没有找到手机号码对应的客户信息")
        }

        if (tagList == null) return

        for (tag in tagList!!) {
            //创建标签按钮
            val rb = RadioButton(inflate?.context)
            // The button id is the tag's database id converted with toInt. The radio listener gets
            // it as checkedId to find the button, and then finds the tag by the button's text.
            rb.id = tag.id.toInt()
            rb.setPadding(0, 20, 20, 20)
            rb.setTextColor(Color.BLACK)
            rb.text = tag.tagName
            LogUtils.d(TAG, "挂机弹窗 showContent tagList " + tag.tagId + "|" + tag.tagName + "|" + customer?.tagId + "|" + (tag.tagId?.toString() == customer?.tagId))
            //初始化选中标识
            if (customer != null && tag.tagId?.toString() == customer?.tagId) {
                //选中
                rb.isChecked = true
                selTagId = tag.tagId
                selTagMsg = tag.msgTplContent
            } else {
                //不选中
                rb.isChecked = false
            }
            rg_tags?.addView(rb, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }


    /**
     * 复制号码
     */
    private fun copyPhone(msg: String) {
        // Clipboard failures are logged and not rethrown, so the panel still opens.
        try {
            //获取剪贴板管理器：
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 创建普通字符型ClipData
            val mClipData = ClipData.newPlainText("phoneNumber", msg)
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData)
        } catch (e: Exception) {
            LogUtils.e(TAG, "copyPhone Exception：" + e + ".message")
        }
    }

    /**
     * 保存备注信息
     */
    fun saveInfo(phoneNumber: String?) {
        // This is an upsert keyed on phone and userId. A matching row gets its name, tag, time,
        // operateType 0 and deleted 0 updated; otherwise a new row with the same fields is
        // inserted.
        try {
            LogUtils.d(TAG, "saveInfo：" + phoneNumber)
            // A blank entry is stored as an empty name, which replaces any name saved earlier.
            val name = tvName?.text.toString().trim()

            App.mDaoSession.clear()
            val list = App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber)).where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId)).list()
            // If several rows match, only the first one is updated.
            var item = list.firstOrNull()
            if (item != null) {
                item!!.name = name
                item!!.tagId = selTagId ?: ""
                item!!.updateTime = DateStringUtils.getSytemNowTime()
                item!!.operateType = 0
                item!!.deleted = 0
                LogUtils.d(TAG, "saveInfo 更新客户信息：" + Gson().toJson(item))
                App.mDaoSession.serviceCustomerDBDao.update(item!!)
            } else {
                item = ServiceCustomerDB()
                item!!.userId = UserManager.userId
                item!!.phone = phoneNumber
                item!!.name = name
                item!!.tagId = selTagId ?: ""

                item!!.updateTime = DateStringUtils.getSytemNowTime()
                item!!.operateType = 0
                item!!.deleted = 0
                LogUtils.d(TAG, "saveInfo 插入客户信息：" + Gson().toJson(item))
                App.mDaoSession.serviceCustomerDBDao.insert(item!!)
            }


            //备注时，将信息追加到通讯录中。
            // The lookup waits for its permission callback, which comes on the main thread: off it.
            doAsync {
                // The phone's contacts are looked up by number. Once WRITE_CONTACTS is granted, a
                // missing contact is inserted and an existing one is renamed only when its name
                // differs.
                val contact = ContactUtils.getContactsByPhone(applicationContext, item!!.phone)
                LogUtils.d(TAG, "saveInfo 写回手机通讯录，原联系人：" + Gson().toJson(contact))

                val permission = AndPermission.with(applicationContext).runtime().permission("android.permission.WRITE_CONTACTS")
                permission.onGranted {
                    if (contact == null) {
                        ContactUtils.insertContact(applicationContext, ContactM(item.phone, item.name))
                    } else {
                        if (contact.name != item.name) {
                            contact.name = item.name
                            ContactUtils.updateContact(applicationContext, contact)
                        }
                    }
                }.onDenied {

                }.start()
            }

        } catch (e: java.lang.Exception) {
            // Database errors end up here, and both callers still close the panel afterwards.
            LogUtils.e(TAG, "saveInfo Exception：" + e + ".message")
        }
    }
}
