package com.zy.callrecord.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.zy.callrecord.intface.PhoneCallListenerCallBack
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.LogUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 通话状态监听：CallForeGroundService 注册。通话开始时弹出来去电提醒，挂机后弹出挂机备注，
 * 并执行一次该状态下登记的回调。
 */
class CallListener : BroadcastReceiver() {

    enum class CallBackType { CALLING, CALLEND }

    companion object {
        const val TAG = "CallListener"
        private val instance = CallListener()

        fun getSimpleInstance(): CallListener = instance

        //当前通话号码
        var phoneNumber: String? = null
        //通话开始/挂机时执行一次的回调
        val phoneCallListenerCallBackList_calling: MutableList<PhoneCallListenerCallBack> = CopyOnWriteArrayList()
        val phoneCallListenerCallBackList_callend: MutableList<PhoneCallListenerCallBack> = CopyOnWriteArrayList()
    }

    private var isCalling = false

    fun addOnceCallListner(type: CallBackType, callBack: PhoneCallListenerCallBack) {
        when (type) {
            CallBackType.CALLING -> phoneCallListenerCallBackList_calling.add(callBack)
            CallBackType.CALLEND -> phoneCallListenerCallBackList_callend.add(callBack)
        }
    }

    //执行并移除列表中的回调
    fun excuteCallBack(list: MutableList<PhoneCallListenerCallBack>, state: Int, phone: String?) {
        val once = list.toList()
        list.removeAll(once)
        once.forEach { it.excuteCallBack(state, phone) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (!number.isNullOrBlank()) phoneNumber = number
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        LogUtils.d(TAG, "通话状态 $state $phoneNumber")
        if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            if (!isCalling) return
            isCalling = false
            CallPhoneUtils().called(context)
            excuteCallBack(phoneCallListenerCallBackList_callend, TelephonyManager.CALL_STATE_IDLE, phoneNumber)
        } else if (state != null && !isCalling) {
            isCalling = true
            CallPhoneUtils().calling(context)
            excuteCallBack(phoneCallListenerCallBackList_calling, TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber)
        }
    }
}
