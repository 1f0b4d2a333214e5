/*
 * Listens for phone-state broadcasts. When the call state read from TelephonyManager is idle and
 * the broadcast carried a non-blank number, it runs every registered hang-up callback in
 * registration order. The callback list lives in the companion object, so registrations made
 * through any PhoneReceiver instance are shared by all of them.
 */
package com.zy.callrecord.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

import com.zy.callrecord.utils.LogUtils

//广播监听电话状态
class PhoneReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "PhoneReceiver 通话监听"

        val phoneCallListenerCallBackList_callend: MutableList<Runnable> = ArrayList()
    }

    //注册挂断时的通知事件
    fun registerCallEndNotifyEvent(runnable: Runnable) {
        // The contains check keeps each Runnable at most once, so registering it twice still runs
        // it only once per hang-up.
        if (phoneCallListenerCallBackList_callend.contains(runnable).not()) {
            phoneCallListenerCallBackList_callend.add(runnable)
        }
    }

    //注销挂断时的通知事件
    fun unRegisterCallEndNotifyEvent(runnable: Runnable) {
        if (phoneCallListenerCallBackList_callend.contains(runnable)) {
            phoneCallListenerCallBackList_callend.remove(runnable)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtils.e(
            TAG,
            "通话状态广播接收-》${intent?.action}"
        )
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED == intent?.action) {
            // The number extra can be null, and an idle state with no number triggers no
            // callbacks.
            val phoneNumber: String? = intent?.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            Log.i(TAG, "有电话号码$phoneNumber")

            val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            when (tm.getCallState()) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    Log.i(TAG, "挂断了_后")

                    //只有带号码的挂断广播才通知
                    if (phoneNumber != null && phoneNumber.isNullOrBlank().not()) {
                        // Callbacks run one after another on the thread that delivers onReceive.
                        phoneCallListenerCallBackList_callend.forEach {
                            it.run()
                        }
                    }
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Log.i(TAG, "通话中_中")
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.i(TAG, "来电话了_前")
                }
            }
        }
    }
}
