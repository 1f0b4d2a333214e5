/*
 * Handles the manual update-check response by storing the returned user info and comparing its
 * appVersionCode with the installed versionCode. It then either toasts that the app is current or
 * calls checkAppUpdateNow on the manager. A failure toasts the error, and the dialog is dismissed
 * afterwards.
 */
package com.zy.callrecord.utils

import android.content.Context
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.model.UserInfoM
import com.zy.callrecord.utils.network.KYNetwork

internal class CheckAppUpdateManualCallback(private val manager: RequestApiManager, private val context: Context, private val dialog: QMUITipDialog) : (KYNetwork.Callback<UserInfoM>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<UserInfoM>) {
        callback.onSuccess { data, msg, code ->
            UserManager.shared.currentUserInfo = data ?: UserInfoM()
            LogUtils.e("RequestApiManager", "checkAppUpdateInfo ${Gson().toJson(UserManager.shared.currentUserInfo)}")
            val appVersionCode = UserManager.shared.currentUserInfo?.appVersionCode
            val localAppVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

            // Equal codes count as up to date: local 12 and server 12 shows the toast, while
            // server 13 triggers the update.
            if (localAppVersionCode >= appVersionCode!!.toInt()) {
                context.showToast("当前已是最新版本")
            } else {
                manager.checkAppUpdateNow(context, false)
            }
        }
        callback.onFail { error, code ->
            context.showToast(error)
        }
        callback.onAfter {
            dialog.dismiss()
        }
    }
}
