/*
 * Permission-denied callback for the call request: it shows a toast and does nothing else.
 */
package com.zy.callrecord.fragment.task

import android.content.Context
import com.yanzhenjie.permission.Action
import com.zy.callrecord.utils.showToast

/**
 * CALL_PHONE was refused: nothing is dialled.
 */
class CallDeniedAction(private val context: Context) : Action<List<String>> {
    override fun onAction(data: List<String>) {
        context.showToast("拨打权限已被拒绝")
    }
}
