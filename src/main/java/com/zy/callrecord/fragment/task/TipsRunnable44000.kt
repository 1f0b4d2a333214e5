/*
 * Shows the server message of a 44000 result in a modal dialog whose only button closes it.
 * Touching outside does not close it, and nothing else follows.
 */
package com.zy.callrecord.fragment.task

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.model.base.ServiceResult

/**
 * Code 44000 of the number check: its message is shown, and the auto-dial chain has ended.
 */
class TipsRunnable44000(
    private val result: ServiceResult<Any?>,
    private val fragment: CluesNotCalledFragment,
    phone: String
) : Runnable {
    override fun run() {
        QMUIDialog.MessageDialogBuilder(fragment.context)
            .setTitle("提醒")
            .setMessage(result.message)
            .setCanceledOnTouchOutside(false)
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
