/*
 * Runs on the auto-dial thread. It arms a one-shot call-end listener and marks the clue as dialled
 * with the current time. It then dials and refreshes the tab count on the UI thread.
 */
package com.zy.callrecord.fragment.task

import com.zy.callrecord.App
import com.zy.callrecord.intface.PhoneCallListenerCallBack
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.socket.SocketServer
import java.util.Date

/**
 * Dials one clue of the auto-dial chain: on this phone (autoCallType 0) or through the group's
 * member with the fewest calls (1). The clue moves to 已拨打, and when the call ends the chain
 * goes on with the next number.
 */
class AutoCallingRunnable(
    private val fragment: CluesNotCalledFragment,
    private val id: Long,
    private val phone: String
) : Runnable {
    override fun run() {
        // The listener is added before dialing, so it is already in place when this call ends. Its
        // callback queues toTryCall on tryCallThread, which continues the chain.
        CallListener.getSimpleInstance().addOnceCallListner(
            CallListener.CallBackType.CALLEND,
            object : PhoneCallListenerCallBack {
                override fun excuteCallBack(state: Int, phoneNumber: String?) {
                    fragment.tryCallThread.execute { fragment.toTryCall() }
                }
            })
        // A clue id that is no longer in the table is skipped, but the number is still dialled.
        App.mDaoSession.numberCluesDBDao.load(id)?.let {
            it.status = 1
            it.date = Date().time
            App.mDaoSession.numberCluesDBDao.update(it)
        }
        val activity = fragment.requireActivity()
        if (CluesNotCalledFragment.autoCallType == 1) {
            SocketServer.getInstance().apiTakeOneMachineToCall(phone)
        } else {
            activity.runOnUiThread { fragment.callNow(activity, phone) }
        }
        activity.runOnUiThread { fragment.parentFragment?.get()?.updateTabNum() }
    }
}
