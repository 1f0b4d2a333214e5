/*
 * Handles the number-prediction response. On code 0 it reads checkTime, checkTip and area from the
 * map and writes them into the cached ServiceCustomerDB, or into a new row for phoneNumber,
 * through the DAO session. It then reports the code, tip and area to complete. Other codes and
 * failures report a tip from CallPhoneUtils.getPhoneState, or the error text, together with a
 * fixed area string. The loading dialog created by CheckNumberStatusShowLoading is shared through
 * a Ref holder and dismissed on the UI thread when the request ends.
 */
package com.zy.callrecord.utils

import android.content.Context
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.utils.network.KYNetwork
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.runOnUiThread

/**
 * loading and customer are Ref holders, so the dialog set by CheckNumberStatusShowLoading and the
 * looked-up customer are read when the callbacks fire, not when this object is built.
 */
internal class CheckNumberStatusCallback(private val context: Context?, private val loading: Ref.ObjectRef<QMUITipDialog?>, private val customer: Ref.ObjectRef<ServiceCustomerDB?>, private val phoneNumber: String, private val complete: ((code: Int, textInfo: String, textArea: String) -> Unit)?) : (KYNetwork.Callback<HashMap<*, *>>) -> Unit
{

    override fun invoke(callback: KYNetwork.Callback<HashMap<*, *>>) {
        callback.onAfter {
            context?.runOnUiThread {
                loading?.element?.dismiss()
            }
        }
        callback.onSuccess { data, text, code ->
            LogUtils.i("RequestApiManager", "checkNumberStatus 拨号预测 onSuccess:" +
                    "code $code msg $text result $data")
            if (code == 0) {
                // Calling toString on an absent key or a null map gives the text "null", so these
                // strings are never null.
                val status = data?.get("checkStatus").toString()
                val commitTime = data?.get("checkTime").toString()
                val commitTextInfo = data?.get("checkTip").toString()
                val commitTextArea = data?.get("area").toString()

                // An existing row is updated in place; otherwise a new row is inserted with
                // phoneNumber and the current UserManager.userId.
                val serviceCustomerDB = customer.element
                if (serviceCustomerDB != null) {
                    serviceCustomerDB.checkTip = commitTextInfo
                    serviceCustomerDB.checkTime = commitTime
                    serviceCustomerDB.area = commitTextArea
                    serviceCustomerDB.updateTime = commitTime
                    // Both branches reset operateType and deleted to 0 and copy checkTime into
                    // updateTime.
                    serviceCustomerDB.operateType = 0
                    serviceCustomerDB.deleted = 0
                    LogUtils.d("号码预测 更新customer数据")
                    LogUtils.d(Gson().toJson(serviceCustomerDB))
                    App.mDaoSession.serviceCustomerDBDao.update(serviceCustomerDB)
                } else {
                    val newServiceCustomerDB = ServiceCustomerDB()
                    newServiceCustomerDB.phone = phoneNumber
                    newServiceCustomerDB.userId = UserManager.userId
                    newServiceCustomerDB.checkTip = commitTextInfo
                    newServiceCustomerDB.checkTime = commitTime
                    newServiceCustomerDB.area = commitTextArea
                    newServiceCustomerDB.updateTime = commitTime
                    newServiceCustomerDB.operateType = 0
                    newServiceCustomerDB.deleted = 0
                    LogUtils.d("号码预测 新增customer数据")
                    LogUtils.d(Gson().toJson(newServiceCustomerDB))
                    App.mDaoSession.serviceCustomerDBDao.insert(newServiceCustomerDB)
                }
                complete?.invoke(code, commitTextInfo, commitTextArea)
            } else {
                complete?.invoke(code, CallPhoneUtils().getPhoneState("41"), "未知区域")
            }
        }
        callback.onFail { error, code ->
            LogUtils.e("RequestApiManager", "checkNumberStatus 拨号预测 onFail" +
                    "code $code error $error")
            // Codes 6000 and 500 get fixed tip texts from getPhoneState; any other code passes the
            // server error text through.
            when {
                6000 == code -> {
                    complete?.invoke(code, CallPhoneUtils().getPhoneState("40"), "未知区域")
                }
                500 == code -> {
                    complete?.invoke(code, CallPhoneUtils().getPhoneState("42"), "未知区域")
                }
                else -> {
                    complete?.invoke(code, error, "未知区域")
                }
            }

        }
    }
}
