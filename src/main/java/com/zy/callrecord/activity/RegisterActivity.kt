/*
 * A three-step registration screen: step 1 takes a phone number, step 2 requests an SMS code and
 * checks it with the server, and step 3 collects the enterprise name, user name and password and
 * calls entRegister. formSendPhoneNumber is set in step 1 and read by every later request, and the
 * step 2 code field is read again in step 3. After a successful registration the credentials are
 * saved, a silent login runs on a background thread, user info is fetched, and MainActivity opens.
 * The resend countdown is driven by timeNum and nextLimitTimeNum and runs on the shared companion
 * handler.
 */
package com.zy.callrecord.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.R
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ValidUtils
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import kotlinx.android.synthetic.main.activity_register.*
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.HashMap

/**
 * 免费注册功能
 */
class RegisterActivity : SupportActivity() {
    /**
     * Lives in the companion, so every instance shares these values; mainContext points at the
     * most recently created instance.
     */
    companion object {
        const val TAG = "RegisterActivity"
        var mainContext: Context? = null
        var uIHandler: Handler = Handler()
    }

    /**
     * Captured in step 1, then used for the step 2 display, both code requests, registration, and
     * the fallback account when the result cannot be read.
     */
    var formSendPhoneNumber = ""
    /**
     * Countdown length in seconds; after a successful code request it is replaced by the server's
     * nextLimitTimeNum.
     */
    var nextLimitTimeNum = 60
    /**
     * Seconds left in the current countdown. It equals nextLimitTimeNum only when no countdown is
     * running, and getCode relies on that to avoid starting a second one.
     */
    var timeNum = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainContext = this

        //适配设备
        AutoLayoutUtils.setCustomDensity(this, application)

        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        setContentView(R.layout.activity_register)

        top_bar.setTitle("免费注册").setTextSize(20f)

        // Back steps through the flow instead of leaving it. Going from step 3 back to step 2
        // calls showStep(2) again, which sends another code request.
        top_bar.addLeftBackImageButton().setOnClickListener {
            if(step1.visibility==View.VISIBLE){
                finish()
            }else if(step2.visibility==View.VISIBLE){
                showStep(1)
            }else if(step3.visibility==View.VISIBLE){
                showStep(2)
            }
        }

        showStep(1)

        step1_btn.setOnClickListener {
            val phoneNum = step1_phone.text.toString()

            if (!ValidUtils.isMobileNumber(phoneNum)) {
                this@RegisterActivity.showToast("请输入有效的手机号码")
                return@setOnClickListener
            }

            // Stored only after validation, so later steps see a number that passed
            // ValidUtils.isMobileNumber.
            formSendPhoneNumber = step1_phone.text.toString()

            showStep(2)
        }
        step2_getCode.setOnClickListener {
            getCode()
        }
        step2_btn.setOnClickListener {
            if (step2_verifyCode.text.isNullOrBlank()) {
                this@RegisterActivity.showToast("请填写验证码")
                return@setOnClickListener
            }

            val code = step2_verifyCode.text.toString()

            //检测验证码
            val dialog = this@RegisterActivity.showLoading()
            // "BIND_PHONE" is the same purpose string getCode sends. The first callback dismisses
            // the loading dialog, the second advances to step 3, and the third shows the error as
            // a toast.
            RequestApiManager.shared.checkPhoneVerifyCode(formSendPhoneNumber, code, "BIND_PHONE", {
                dialog.dismiss()
            }, {
                showStep(3)
            }, { error, _ ->
                this.showToast(error.toString())
            })
        }
        step3_btn.setOnClickListener {
            // Step 3 checks the phone and code again because the code is still read from the step
            // 2 field, which the user may have cleared after going back.
            if (formSendPhoneNumber.isNullOrBlank()) {
                this@RegisterActivity.showToast("请先用手机获取验证码")
                return@setOnClickListener
            }
            if (step2_verifyCode.text.isNullOrBlank()) {
                this@RegisterActivity.showToast("请填写验证码")
                return@setOnClickListener
            }
            val code = step2_verifyCode.text.toString()

            if (step3_et0.text.isNullOrBlank()) {
                this@RegisterActivity.showToast("请填写企业(团队)名称")
                return@setOnClickListener
            }
            val enterpriseName = step3_et0.text.toString()

            if (step3_et1.text.isNullOrBlank()) {
                this@RegisterActivity.showToast("请填写您的姓名")
                return@setOnClickListener
            }
            val userName = step3_et1.text.toString()

            if (step3_et2.text.isNullOrBlank()) {
                this@RegisterActivity.showToast("请设置登录密码")
                return@setOnClickListener
            }
            val password = step3_et2.text.toString()

            //注册
            val dialog = this@RegisterActivity.showLoading()
            // The result lambda's code parameter shadows the local verify code. A value of 0 means
            // success, and any other value shows msg.
            RequestApiManager.shared.entRegister(formSendPhoneNumber, code, password, enterpriseName, userName, {
                dialog.dismiss()
            }, { result: Any, msg: String, code: Int ->
                if (code === 0) {

                    UserManager.password = password
                    try {
                        // The server result is expected to be a HashMap with userAccount, userId
                        // and userName. If the cast fails, control jumps to the catch block. A
                        // missing account key becomes the string "null" through toString.
                        val resultMap = result as HashMap<String, Any>
                        val account = resultMap["userAccount"].toString()
                        val userId = resultMap["userId"].toString()
                        val userName = if (resultMap["userName"] != null) resultMap["userName"]!!.toString() else ""

                        //保存账号密码
                        UserManager.shared.setLocalAccountInfo(account, password)

                        //重试一下登录
                        Thread {
                            // The silent login is called on this worker thread and returns a
                            // Boolean. If it returns false, nothing happens and the user stays on
                            // step 3.
                            if (RequestApiManager.shared.requestForSilentLogin(account, password)) {

                                //重新获取用户信息
                                UserManager.shared.getUserInfo {
                                    //跳递到HOME
                                    startActivity<MainActivity>()

                                    finish()
                                }
                            }
                        }.start()
                    } catch (e: Exception) {

                        // Inside catch, userName refers to the value typed in step3_et1, not the
                        // one from the result map, and the account falls back to the phone number
                        // from step 1.
                        SPTool.set("call_current_user_name", userName)
                        UserManager.account = this.formSendPhoneNumber

                        e.printStackTrace()
                    }

                } else {
                    this.showToast(msg)
                }
            }, { error, _ ->
                this.showToast(error.toString())
            })
        }

        applink1.onClick {
            var intent = Intent(baseContext, BrowserActivity::class.java)
            // Both links open BrowserActivity with the page URL passed as the intent data.
            intent.data = Uri.parse("http://crm.app.example/static/pages/useragreement.html")
            startActivity(intent)
        }
        applink2.onClick {
            var intent = Intent(baseContext, BrowserActivity::class.java)
            intent.data = Uri.parse("http://crm.app.example/static/pages/privacypolicy.html")
            startActivity(intent)
        }
    }


    /**
     * Shows exactly one of the three panels and updates the progress markers. Step 1 resets both
     * markers and the connector to unselected, step 2 highlights marker 2 and the connector, and
     * step 3 highlights marker 3.
     */
    fun showStep(step: Int) {
        if (step == 1) {
            step1.visibility = View.VISIBLE;
            step2.visibility = View.GONE;
            step3.visibility = View.GONE;

            tv_tip2.setBackgroundResource(R.drawable.bg_tip)
            tv_tip_g_2.setBackgroundResource(R.color.gray1)
            tv_tip3.setBackgroundResource(R.drawable.bg_tip)

        } else if (step == 2) {
            step1.visibility = View.GONE;
            step2.visibility = View.VISIBLE;
            step3.visibility = View.GONE;


            //设置手机号
            if (formSendPhoneNumber.length > 7) {
                // Groups the number as 3-4-rest, so 13812345678 becomes "138 1234 5678". Numbers
                // of 7 characters or fewer leave the subtitle unchanged.
                tv_subTitle2_phone.text = formSendPhoneNumber.substring(0, 3) + " " + formSendPhoneNumber.substring(3, 7) + " " + formSendPhoneNumber.substring(7, formSendPhoneNumber.length)
            }

            tv_tip2.setBackgroundResource(R.drawable.bg_tip_sel)
            tv_tip_g_2.setBackgroundResource(R.color.colorPrimary)

            //默认发验证码
            getCode();

        } else if (step == 3) {
            step1.visibility = View.GONE;
            step2.visibility = View.GONE;
            step3.visibility = View.VISIBLE;

            tv_tip3.setBackgroundResource(R.drawable.bg_tip_sel)
        }
        // Refreshes the panel so it re-measures after the visibility changes.
        ll_panel.invalidate()
        ll_panel.requestLayout()
    }

    private fun getCode() {
        // Only the countdown start is gated here; the code request below is sent on every call.
        // With timeNum at 60, the ticks show "59s" down to "1s". The next tick sees timeNum at 1,
        // re-enables the button, and resets timeNum.
        if (timeNum == nextLimitTimeNum) {
            uIHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (timeNum > 1) {
                        step2_getCode.isEnabled = false
                        step2_getCode.backgroundColor = resources.getColor(R.color.gray1)
                        step2_getCode.text = (--timeNum).toString() + "s"
                        uIHandler.postDelayed(this, 1000)
                    } else {
                        step2_getCode.isEnabled = true
                        step2_getCode.text = "重新获取"
                        step2_getCode.backgroundColor = resources.getColor(R.color.colorPrimary)
                        timeNum = nextLimitTimeNum
                        // removeCallbacksAndMessages(null) clears every pending post on the shared
                        // handler, so no tick is left running.
                        uIHandler.removeCallbacks(null)
                        uIHandler.removeCallbacksAndMessages(null)
                    }
                }
            }, 0)
        }
        val dialog = this.showLoading()
        RequestApiManager.shared.getPhoneVerifyCode(formSendPhoneNumber, "BIND_PHONE", { mapResult: Any, msg: String, code: Int ->
            if (code !== 0) {
                dialog.dismiss()
                this.showToast(msg)
                return@getPhoneVerifyCode
            }
            try {
                val map = mapResult as HashMap<String, Any>
                // The limit is expected as a String. If the first countdown began at 60 and the
                // server returns "90", the current run still ends at 1, and only then is timeNum
                // reset to 90. A missing or mistyped key is logged and the old limit is kept.
                val limit = map["nextLimitTimeNum"] as String
                val message = map["message"] as String
                nextLimitTimeNum = limit.toInt()
                LogUtils.i(TAG, mapResult.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            }
            dialog.dismiss()
        }, { error, code ->
            QMUIDialog
                    .MessageDialogBuilder(this)
                    .setTitle("注册出错")
                    .setMessage(error.toString())
                    .setCanceledOnTouchOutside(false)
                    .addAction("确定") { dialog1, _ ->
                        finish()
                    }
                    .show()
            // The error dialog cannot be closed by touching outside it, and its confirm button
            // finishes the activity. The loading dialog is dismissed either way.
            dialog.dismiss()
        })

    }
}
