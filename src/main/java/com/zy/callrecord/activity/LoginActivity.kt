/*
 * Runs the login screen. On creation it clears the stored account info and stops the main service.
 * It then fills both fields from UserManager and wires the buttons, links and text watchers. Every
 * edit to either field re-runs editViewCheck, so the login button is enabled only while both
 * fields hold text. Tapping login posts the credentials through KYNetwork. On success the
 * credentials are saved locally and the flow goes either to a forced password-change dialog or to
 * fetching user info and opening MainActivity; on failure the returned message is toasted. Every
 * path that leaves the screen finishes this activity.
 */
package com.zy.callrecord.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.R
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ValidUtils
import com.zy.callrecord.utils.helper.ServiceHelper
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.post
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The density is set before setContentView so the layout is inflated with the custom
        // scaling.
        AutoLayoutUtils.setCustomDensity(this, this.application)
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        this.setContentView(R.layout.activity_login)

        // 清除本地账号信息
        UserManager.shared.clearLocalAccountInfo()
        // 关闭服务
        ServiceHelper.stopMainService(this)

        // 标题
        val topBar = findViewById<QMUITopBarLayout>(R.id.top_bar)
        topBar.setTitle("易Call").textSize = 20f

        // 账号和密码
        findViewById<EditText>(R.id.et_username).setText(UserManager.account)
        // The watchers are only added later in eventInit, so setting text here fires none of them;
        // that is why onCreate calls editViewCheck itself to set the first button state.
        findViewById<EditText>(R.id.et_password).setText(UserManager.password)

        // 事件初始化
        eventInit()
        // 编辑框检查
        editViewCheck()
    }

    private fun eventInit() {
        // 登录
        findViewById<QMUIButton>(R.id.btn_login).setOnClickListener { toLogin() }
        // 跳转到忘记密码
        findViewById<TextView>(R.id.tv_find_password).setOnClickListener {
            startActivity<FindPasswordActivity>()
            // finish takes the login screen off the back stack, so pressing back on the target
            // screen does not return here.
            finish()
        }
        // 跳转到注册
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity<RegisterActivity>()
            finish()
        }
        // 账号输入框
        findViewById<EditText>(R.id.et_username).addTextChangedListener(object : TextWatcher{

            // Only the final text matters, so the check runs after each change and the other two
            // callbacks stay empty.
            override fun afterTextChanged(s: Editable?) {
                editViewCheck()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // 密码输入框
        findViewById<EditText>(R.id.et_password).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(s: Editable?) {
                editViewCheck()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // 协议
        findViewById<TextView>(R.id.applink1).onClick {
            val intent = Intent(baseContext, BrowserActivity::class.java)
            intent.data = Uri.parse("http://m.crm.example/static/pages/useragreement.html")
            startActivity(intent)
        }
        // 隐私
        findViewById<TextView>(R.id.applink2).onClick {
            val intent = Intent(baseContext, BrowserActivity::class.java)
            intent.data = Uri.parse("http://m.crm.example/static/pages/privacypolicy.html")
            startActivity(intent)
        }
    }

    // 编辑框检查
    private fun editViewCheck() {
        val btnLogin = findViewById<QMUIButton>(R.id.btn_login)
        // The username is checked untrimmed here, so whitespace alone enables the button; toLogin
        // trims it and then rejects it with a toast.
        btnLogin.isEnabled = findViewById<EditText>(R.id.et_password).text.isNotEmpty() &&
                findViewById<EditText>(R.id.et_username).text.isNotEmpty()
    }

    // 密码简单，跳转修改密码页面
    private fun toModifyPassword() {
        // The flag is written as soon as the dialog is built, before the user taps anything.
        SPTool.set("call_record_password_is_simple", "1")
        // Touching outside cannot dismiss the dialog, so the confirm action, which opens
        // ModifyPasswordActivity, is the only way on.
        QMUIDialog.MessageDialogBuilder(this)
                .setTitle("安全提醒")
                .setMessage("您的密码过于简单，需要重新设置")
                .setCanceledOnTouchOutside(false)
                .addAction("确定") { _, _ ->
                    val intent = Intent(baseContext, ModifyPasswordActivity::class.java)
                    // The value MainActivity is passed under successLinkTo for
                    // ModifyPasswordActivity to read.
                    intent.putExtra("successLinkTo", "MainActivity")
                    startActivity(intent)
                    finish()
                }
                .show()
    }

    private fun toGetUserInfo() {
        // MainActivity opens only inside the callback, after getUserInfo invokes it.
        UserManager.shared.getUserInfo {
            startActivity<MainActivity>()
            finish()
        }
    }

    // 登录
    private fun toLogin() {
        // The account is trimmed but the password is not, so any spaces in the password are sent
        // as typed.
        val account = findViewById<EditText>(R.id.et_username).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        if (account.isEmpty()) { showToast(this, "账号不能为空"); return }
        if (password.isEmpty()) { showToast(this, "密码不能为空"); return }
        // Both onSuccess and onFail dismiss this loading dialog.
        val dialog = showLoading(this)

        // The response type is Any and onSuccess ignores all its arguments, so only the fact of
        // success decides the next step.
        KYNetwork.post(KYApi.login,
                mapOf("username" to account, "password" to password),
                Any::class.java) {
            onSuccess { _, _, _ ->
                dialog.dismiss()
                Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                // The credentials are saved before the branch, so both paths keep them.
                UserManager.shared.setLocalAccountInfo(account, password)
                // When isEasyPasswordValid returns true, the user must change the password, and
                // user info is not fetched from here.
                if (ValidUtils.isEasyPasswordValid(password)) {
                    toModifyPassword()
                } else {
                    toGetUserInfo()
                }
            }
            onFail { msg, _ ->
                dialog.dismiss()
                showToast(this@LoginActivity, msg)
            }
        }
    }
}
