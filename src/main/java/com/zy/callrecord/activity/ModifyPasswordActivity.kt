/*
 * Lets the user change their password. A button click reads and trims the old and new passwords,
 * validates them, then posts them to KYApi.modifyMyPassword while a loading dialog is shown. On
 * success the stored password is updated, the simple-password flag is reset, and successToDo goes
 * back or opens MainActivity, depending on the "successLinkTo" extra.
 */
package com.zy.callrecord.activity

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.R
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ValidUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.post
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import org.jetbrains.anko.startActivity

class ModifyPasswordActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutoLayoutUtils.setCustomDensity(this, application)

        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        setContentView(R.layout.activity_modifypassword)

        setupView()
    }


    fun setupView() {
        // setTitle returns the title view, and the text size is set on it.
        this.findViewById<QMUITopBarLayout>(R.id.fg_password_top_bar).setTitle("\u4fee\u6539\u5bc6\u7801").textSize = 20f
        this.findViewById<QMUITopBarLayout>(R.id.fg_password_top_bar).addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }

        findViewById<QMUIButton>(R.id.btn_save).setOnClickListener { saveInfo() }
    }

    private fun saveInfo() {

        // Because of trimming, input made only of spaces counts as empty and is caught by the
        // checks below.
        val oldPassword = findViewById<EditText>(R.id.et_fg_password_old).text.toString().trim()
        val newPassword = findViewById<EditText>(R.id.et_fg_password_new).text.toString().trim()


        if (oldPassword.isEmpty()) {
            showToast("\u539f\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a")
            return
        }

        if (newPassword.isEmpty()) {
            showToast("\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a")
            return
        }

        // The checks run in order, so only the first failure's toast appears. Here the save stops
        // when isEasyPasswordValid returns true for the new password.
        if (ValidUtils.isEasyPasswordValid(newPassword)) {
            showToast("\u65b0\u5bc6\u7801\u987b\u5927\u4e8e\u7b49\u4e8e6\u4f4d\u5305\u542b\u6570\u5b57\u548c\u5b57\u6bcd")
            return
        }

        // The dialog is shown only after every check passes, and it is closed in the onAfter
        // block.
        val loading = showLoading()

        val url = KYApi.modifyMyPassword
        val params = mapOf("oldPassword" to oldPassword, "newPassword" to newPassword)
        KYNetwork.post(
            url,
            params,
            Any::class.java
        ) {
            onAfter {
                loading.dismiss()
            }

            onSuccess { _, _, _ ->
                // Keep the locally stored password in sync
                UserManager.shared.setLocalAccountInfo(null, newPassword)
                Toast.makeText(this@ModifyPasswordActivity, "\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show()
                successToDo()
            }

            // The server's error message is shown as it is, and the user stays on the form.
            onFail { errMsg, _ ->
                Toast.makeText(this@ModifyPasswordActivity, errMsg, Toast.LENGTH_SHORT).show()
            }

        }

    }

    fun successToDo() {

        // Resets the simple-password flag to "0" after a successful change.
        SPTool.set("call_record_password_is_simple", "0")


        val successLinkTo = intent.getStringExtra("successLinkTo")

        // This covers an extra that is missing (null), empty or only spaces, and in each case the
        // app just goes back.
        if (successLinkTo.isNullOrBlank()) {
            onBackPressed()
            return
        }

        // The activity finishes after opening MainActivity, so Back does not return here. Any
        // other non-blank value leaves this screen open.
        if ("MainActivity" == successLinkTo) {
            startActivity<MainActivity>()
            finish()
            return
        }

    }

}
