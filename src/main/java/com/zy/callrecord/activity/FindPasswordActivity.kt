/*
 * Runs a three-step password recovery screen: enter a phone number, check an SMS code, then submit
 * a new password. showStep shows one of three panels and recolors the step markers. Entering step
 * 2 always calls getCode, which requests a code and starts a one-second countdown on the shared
 * handler. The number saved at step 1 in formSendPhoneNumber is used by every request, and step 3
 * reuses the code still typed in the hidden step-2 field. A successful change opens LoginActivity
 * and closes this screen.
 */
package com.zy.callrecord.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.R
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.ValidUtils
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity

class FindPasswordActivity : SupportActivity() {
    /**
     * Shared by every instance: onCreate stores the latest activity in mainContext, and getCode's
     * countdown posts its ticks to uIHandler.
     */
    companion object {
        const val TAG = "ForgetPasswordActivity"
        var mainContext: Context? = null
        var uIHandler: Handler = Handler()
    }
    var formSendPhoneNumber = ""
    /**
     * Countdown length in seconds; starts at 60 and is replaced by the server's nextLimitTimeNum
     * after a successful code request.
     */
    var nextLimitTimeNum = 60
    /**
     * Seconds left in the countdown; it equals nextLimitTimeNum only when no countdown is running,
     * which is the test getCode uses before starting one.
     */
    var timeNum = 60
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainContext = this
        AutoLayoutUtils.setCustomDensity(this@FindPasswordActivity, application)
        QMUIStatusBarHelper.setStatusBarDarkMode(this@FindPasswordActivity)
        setContentView(R.layout.activity_findpassword)
        this.findViewById<QMUITopBarLayout>(R.id.top_bar)!!
                .setTitle("找回密码").setTextSize(20f)
        // The back button goes back one step, judged by which panel is visible, and closes the
        // screen only from step 1. Going back from step 3 calls showStep(2), which calls getCode
        // again.
        this.findViewById<QMUITopBarLayout>(R.id.top_bar)!!
                .addLeftBackImageButton().setOnClickListener {
                    if (this.findViewById<RelativeLayout>(R.id.step1)!!.visibility == View.VISIBLE) {
                        this.finish()
                    } else if (this.findViewById<RelativeLayout>(R.id.step2)!!.visibility == View.VISIBLE) {
                        showStep(1)
                    } else if (this.findViewById<RelativeLayout>(R.id.step3)!!.visibility == View.VISIBLE) {
                        showStep(2)
                    }
                }
        showStep(1)
        // The phone number is stored only after ValidUtils accepts it, because showStep(2) and
        // getCode read it right away.
        this.findViewById<QMUIButton>(R.id.step1_btn).setOnClickListener {
            if (!ValidUtils.isMobileNumber(this.findViewById<EditText>(R.id.step1_phone).text.toString())) {
                showToast(this@FindPasswordActivity, "请输入有效的手机号码")
            } else {
                this@FindPasswordActivity.formSendPhoneNumber = this.findViewById<EditText>(R.id.step1_phone).text.toString()
                showStep(2)
            }
        }
        this.findViewById<Button>(R.id.step2_getCode).setOnClickListener {
            getCode()
        }
        this.findViewById<QMUIButton>(R.id.step2_btn).setOnClickListener {
            // The blank check rejects input made only of spaces, which would pass the length test.
            // Codes of six or more characters go through.
            if (this.findViewById<EditText>(R.id.step2_verifyCode).text.isNullOrBlank() || this.findViewById<EditText>(R.id.step2_verifyCode).text.toString().length<6) {
                showToast(this@FindPasswordActivity, "请填写有效验证码")
            } else {
                val verifyCode = this.findViewById<EditText>(R.id.step2_verifyCode).text.toString()
                val dialog = showLoading(this@FindPasswordActivity)
                // On success the user moves to step 3. On failure the server message is shown and
                // step 2 stays open.
                RequestApiManager.shared.checkPhoneVerifyCode(this@FindPasswordActivity.formSendPhoneNumber, verifyCode, "FIND_PASSWORD",
                        finished = {
                            dialog.dismiss()
                        }, success = {
                    showStep(3)
                }, fail = { errorMessage: Any, statusCode: Int ->
                    showToast(this@FindPasswordActivity, errorMessage.toString())
                }
                )
            }
        }
        // 修改按钮
        this.findViewById<QMUIButton>(R.id.step3_btn).setOnClickListener {
            // The number is blank only if step 1 never passed. The code is read again from the
            // step-2 field, so an edit there after checking changes what is sent.
            if (this@FindPasswordActivity.formSendPhoneNumber.isNullOrBlank()) {
                showToast(this@FindPasswordActivity, "请先用手机获取验证码")
            } else {
                if (this.findViewById<EditText>(R.id.step2_verifyCode).text.isNullOrBlank()) {
                    showToast(this@FindPasswordActivity, "请填写验证码")
                } else {
                    if (this.findViewById<EditText>(R.id.step3_et0).text.isNullOrBlank()) {
                        showToast(this@FindPasswordActivity, "请填写新密码")
                    } else {
                        if (this.findViewById<EditText>(R.id.step3_et1).text.isNullOrBlank()) {
                            showToast(this@FindPasswordActivity, "请填写确认密码")
                        } else {
                            val verifyCode = this.findViewById<EditText>(R.id.step2_verifyCode).text.toString()
                            val pwd = this.findViewById<EditText>(R.id.step3_et0).text.toString()
                            val pwd2 = this.findViewById<EditText>(R.id.step3_et1).text.toString()
                            val dialog = showLoading(this@FindPasswordActivity)
                            // Both password entries are sent to findPassword as typed; this method
                            // does not compare them.
                            RequestApiManager.shared.findPassword(this@FindPasswordActivity.formSendPhoneNumber, verifyCode, pwd, pwd2,
                                    finished = {
                                        dialog.dismiss()
                                    }, success = {
                                Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                                startActivity<LoginActivity>()
                                finish()
                            }, fail = { errorMessage: Any, statusCode: Int ->
                                showToast(this@FindPasswordActivity, errorMessage.toString())
                            }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Any value other than 1, 2 or 3 changes no panel and only refreshes the layout.
     */
    fun showStep(step: Int) {
        if (step == 1) {
            this.findViewById<RelativeLayout>(R.id.step1)!!.visibility = View.VISIBLE
            this.findViewById<RelativeLayout>(R.id.step2)!!.visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.step3)!!.visibility = View.GONE
            // Going back to step 1 returns markers 2 and 3 and their connector to the unselected
            // look.
            this.findViewById<TextView>(R.id.tv_tip2)!!.setBackgroundResource(R.drawable.bg_tip)
            this.findViewById<TextView>(R.id.tv_tip_g_2)!!.setBackgroundResource(R.color.gray1)
            this.findViewById<TextView>(R.id.tv_tip3)!!.setBackgroundResource(R.drawable.bg_tip)
        } else if (step == 2) {
            this.findViewById<RelativeLayout>(R.id.step1)!!.visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.step2)!!.visibility = View.VISIBLE
            this.findViewById<RelativeLayout>(R.id.step3)!!.visibility = View.GONE
            val phoneNumber = this.formSendPhoneNumber
            // A number like "12345678901" is shown as "123 4567 8901". Numbers of seven or fewer
            // characters leave the text unchanged.
            if (phoneNumber.length > 7) {
                this.findViewById<TextView>(R.id.tv_subTitle2_phone).text =
                        "${phoneNumber.substring(0, 3)} ${phoneNumber.substring(3, 7)} ${phoneNumber.substring(7, phoneNumber.length)}"
            }
            this.findViewById<TextView>(R.id.tv_tip2)!!.setBackgroundResource(R.drawable.bg_tip_sel)
            this.findViewById<TextView>(R.id.tv_tip_g_2)!!.setBackgroundResource(R.color.colorPrimary)
            getCode()
        } else if (step == 3) {
            this.findViewById<RelativeLayout>(R.id.step1)!!.visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.step2)!!.visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.step3)!!.visibility = View.VISIBLE
            // Only marker 3 is changed here. Marker 2 and the connector keep the selected look set
            // by step 2.
            this.findViewById<TextView>(R.id.tv_tip3)!!.setBackgroundResource(R.drawable.bg_tip_sel)
        }
        // The panel is invalidated and its layout redone after the visibility changes, so it
        // redraws with the new sizes.
        this@FindPasswordActivity.findViewById<LinearLayout>(R.id.ll_panel)!!.invalidate()
        this@FindPasswordActivity.findViewById<LinearLayout>(R.id.ll_panel)!!.requestLayout()
    }

    private fun getCode() {
        // A new countdown starts only when none is running. A call during a countdown still sends
        // the request below.
        if (this.timeNum == this.nextLimitTimeNum) {
            uIHandler.postDelayed(object : Runnable {
                override fun run() {
                    // Each tick keeps the button disabled and shows the seconds left. Starting
                    // from 60, the first tick shows "59s" right away, and the button comes back
                    // about 59 seconds later, one tick after "1s".
                    if (this@FindPasswordActivity.timeNum > 1) {
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).isEnabled = false
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).backgroundColor = resources.getColor(R.color.gray1)
                        this@FindPasswordActivity.timeNum -= 1
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).text = this@FindPasswordActivity.timeNum.toString() + "s"
                        // 倒计时，每秒刷新一次按钮
                        uIHandler.postDelayed(this, 1000)
                    } else {
                        // Resetting timeNum to nextLimitTimeNum lets the next getCode call start a
                        // countdown. Removing all callbacks and messages with a null token clears
                        // everything still queued on the shared handler.
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).isEnabled = true
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).text = "重新获取"
                        this@FindPasswordActivity.findViewById<Button>(R.id.step2_getCode).backgroundColor = resources.getColor(R.color.colorPrimary)
                        this@FindPasswordActivity.timeNum = this@FindPasswordActivity.nextLimitTimeNum
                        uIHandler?.removeCallbacks(null)
                        uIHandler?.removeCallbacksAndMessages(null)
                    }
                }
            }, 0)
        }
        val dialog = showLoading(this@FindPasswordActivity)
        RequestApiManager.shared.getPhoneVerifyCode(this@FindPasswordActivity.formSendPhoneNumber, "FIND_PASSWORD", finished = { mapResult: Any, message: String, status: Int ->
            when (status) {
                // Only status 0 is handled. The result must be a map of strings holding
                // nextLimitTimeNum and message.
                0 -> {
                    try {
                        val resultMap = mapResult as HashMap<String, String>
                        val nextLimitTimeNum = resultMap["nextLimitTimeNum"]  as String
                        val responseMessage = resultMap["message"]  as String
                        // A value such as "90" does not change the countdown already running. It
                        // becomes the reset value when that countdown ends. If the cast or the
                        // parse fails, the error is logged and the old limit is kept.
                        this@FindPasswordActivity.nextLimitTimeNum = Integer.parseInt(nextLimitTimeNum)
                        LogUtils.i(FindPasswordActivity.TAG, mapResult.toString())
                    } catch (e: Exception) {
                        LogUtils.e(FindPasswordActivity.TAG, e)
                    }
                    dialog.dismiss()
                }
                else -> {
                }
            }
        }, fail = { errorMessage: Any, statusCode: Int ->
            QMUIDialog.MessageDialogBuilder(this@FindPasswordActivity).setTitle("操作出错")
                    .setMessage(errorMessage.toString()).setCanceledOnTouchOutside(false)
                    .addAction("确定") { dialog, _ -> finish() }
                    .show()
            dialog.dismiss()
        })
    }
}
