/*
 * Launch screen that asks for runtime permissions every time it becomes visible and then decides
 * where the user goes. The phone-state request only logs its result. The call-log and storage
 * request drives navigation through onGrantedNext, which onDeniedNext also reaches once its
 * reminder is confirmed. With a saved session, onGrantedNext opens login or main based on a stored
 * flag and closes this screen. Without one, it shows an agreement dialog whose linked titles open
 * BrowserActivity.
 */
package com.zy.callrecord

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.activity.LoginActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.activity.RegisterActivity
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.SPTool

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class LaunchActivity : AppCompatActivity() {

    /**
     * Built on the first denial and then reused, so denials on later starts show the same dialog
     * instead of creating new ones.
     */
    var dialog: QMUIDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so anything it changes is in place when the layout is
        // inflated.
        AutoLayoutUtils.setCustomDensity(this, application)
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.activity_launch)
        setupView()
    }

    /**
     * onStart runs again after returning from another activity, so the permission requests and the
     * routing below repeat each time.
     */
    override fun onStart() {
        super.onStart()

        LogUtils.i(this.javaClass.toString(), "获取手机信息权限开始")
        AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.READ_PHONE_STATE)
            .onDenied(
                object : Action<List<String>> {
                    override fun onAction(list: List<String>) {
                        LogUtils.i(this@LaunchActivity.javaClass.toString(), "拒绝获取手机信息权限")
                    }
                }
            )
            .onGranted(
                object : Action<List<String>> {
                    override fun onAction(list: List<String>) {
                        LogUtils.i(this@LaunchActivity.javaClass.toString(), "成功获取手机信息权限")
                    }
                }
            )
            .start()

        // Only this request's outcome decides navigation; denial still ends in onGrantedNext once
        // the reminder is confirmed.
        AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onDenied(
                object : Action<List<String>> {
                    override fun onAction(list: List<String>) {
                        onDeniedNext()
                    }
                }
            )
            .onGranted(object : Action<List<String>> {
                override fun onAction(list: List<String>) {
                    onGrantedNext()
                }
            }).start()
        LogUtils.i(this.javaClass.toString(), "获取手机信息权限结束")
    }

    private fun setupView() {
        val ll_bottom = findViewById<LinearLayout>(R.id.ll_bottom)
        // Fades the bottom bar in over 1500 ms until it is fully opaque.
        ll_bottom.animate().setDuration(1500).alpha(1f)
        findViewById<QMUIButton>(R.id.btn_login).setOnClickListener {
            startActivity<LoginActivity>()
        }
        findViewById<QMUIButton>(R.id.btn_register).setOnClickListener {
            startActivity<RegisterActivity>()
        }
    }

    /**
     * 权限同意后处理
     */
    private fun onGrantedNext() {
        // The empty default means no saved session, which is the only case that shows the
        // agreement.
        val sessionId = SPTool["call_record_session_id", ""]

        if (sessionId.length == 0) {
            showAgreementDialog()
        } else {
            // Stored as a string; only exactly "1" leads to LoginActivity, and any other value,
            // including the default "0", leads to MainActivity.
            val isSimplePW = SPTool["call_record_password_is_simple", "0"]
            if (isSimplePW.equals("1")) {
                startActivity<LoginActivity>()
            } else {
                startActivity<MainActivity>()
            }
            // Finishes only in this branch; without a session the launch screen stays open behind
            // the agreement with its login and register buttons.
            finish()
        }
    }

    /**
     * 拒绝权限后处理
     */
    private fun onDeniedNext() {
        // The reminder cannot be dismissed by back or outside taps, so its button is the only way
        // on, and it proceeds as if permissions were granted.
        if (dialog == null) {
            dialog = QMUIDialog.MessageDialogBuilder(this)
                    .setTitle("授权提醒")
                    .setMessage("拒绝权限后，将导致部分功能不可使用")
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .addAction("确定", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog?, index: Int) {
                            // This parameter shadows the field and is the dialog that was clicked.
                            dialog!!.dismiss()
                            onGrantedNext()
                        }
                    }).create()
        }
        dialog?.show()
    }

    /**
     * 展示用户协议和隐私协议弹窗
     */
    private fun showAgreementDialog() {
        // Stored as an int; 1 means already accepted, so the dialog is skipped.
        val IsagreementFlag = SPTool["call_record_is_agreement_content", 0]
        if (IsagreementFlag == 1)
            return
        // 创建对话框
        val builder = AlertDialog.Builder(this)
        val dialogAgreement = LayoutInflater.from(this).inflate(R.layout.dialog_agreement_content, null)
        builder.setView(dialogAgreement)
        // 创建对话框显示的内容

        val tv_seccond = dialogAgreement.findViewById<TextView>(R.id.tv_seccond)
        val agreementContent =
            StringBuilder(resources.getString(R.string.agreement_content_part2)).toString()
        // Without this movement method the ClickableSpans in the text never receive taps.
        tv_seccond.movementMethod = LinkMovementMethod.getInstance()
        tv_seccond.setText(addClickablePart(agreementContent), TextView.BufferType.SPANNABLE)
        // 显示对话框
        var agreementDialog = builder.create()
        // Not cancelable, so the user must pick one of the two buttons.
        agreementDialog.setCancelable(false)
        agreementDialog?.show()

        dialogAgreement.apply {
            findViewById<TextView>(R.id.but_2).apply {
                onClick {
                    // Records acceptance so later calls return early; only the dialog closes and
                    // this screen stays.
                    SPTool["call_record_is_agreement_content"] = 1
                    agreementDialog?.dismiss()
                }
            }
            findViewById<TextView>(R.id.but_1).apply {
                onClick {
                    // Stores 0 and closes the launch screen, so the dialog shows again on the next
                    // session-less launch.
                    SPTool["call_record_is_agreement_content"] = 0
                    finish()
                }
            }
        }
    }

    /**
     * Returns a spannable copy of str in which each title in textList links to the URL at the same
     * index in linkUrl.
     */
    private fun addClickablePart(str: String): SpannableStringBuilder {
        val ssb = SpannableStringBuilder("")
        ssb.append(str)
        //设置部分文字点击事件
        val textList = arrayOf("《用户协议》", "《隐私协议》")
        val linkUrl = arrayOf(
            "http://agreements.example/static/pages/useragreement.html",
            "http://agreements.example/static/pages/privacypolicy.html"
        )
        for (i in linkUrl.indices) {
            val text = textList[i]
            // Only the first occurrence of each title is linked.
            val start = str.indexOf(text)
            // End is exclusive; each title is 6 characters, so one found at index 10 spans 10 to
            // 16.
            val end = start + text.length
            val clickable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    //添加点击事件后需要调用  textView.setMovementMethod(LinkMovementMethod.getInstance());
                    val intent = Intent(baseContext, BrowserActivity::class.java)
                    // linkUrl[i] is captured per loop pass, so each span opens its own URL.
                    intent.data = Uri.parse(linkUrl[i]);
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the link color set by super but removes the underline.
                    ds.isUnderlineText = false
                    //去掉下划线
                }
            }
            ssb.setSpan(clickable, start, end, 0);
        }
        return ssb
    }
}
