/*
 * Registers handlers on a request's callback: the after handler dismisses the tip dialog, a zero
 * result code shows a toast and fires complete, and a failure toasts the error text.
 */
package com.zy.callrecord.utils

import android.content.Context

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.utils.network.KYNetwork

internal class IgnoreTaskDetailCallback(
    private val dialog: QMUITipDialog?,
    private val context: Context?,
    private val complete: (() -> Unit)?
) :
    (KYNetwork.Callback<Map<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<Map<*, *>>) {
        callback.onAfter {
            dialog?.dismiss()
        }
        callback.onSuccess { jsonObj: Map<*, *>?, msg: String, code: Int ->
            if (code == 0) {
                try {
                    context?.let {
                        showToast(context, msg)
                    }
                    LogUtils.d("RequestApiManager", "ignoreTaskDetail succ $msg")
                    complete?.invoke()
                } catch (e: Exception) {
                    LogUtils.e("RequestApiManager", "ignoreTaskDetail" + e.message)
                }
            }
        }
        callback.onFail { error: String, erroeCode: Int ->
            context?.let {
                showToast(context, error)
            }
        }
    }
}
