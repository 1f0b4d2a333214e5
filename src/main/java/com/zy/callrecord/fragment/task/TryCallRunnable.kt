/*
 * Asks on the UI thread whether to dial a number the check flagged. The title joins result.data
 * and result.message.
 */
package com.zy.callrecord.fragment.task

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.model.base.ServiceResult
import com.zy.callrecord.model.clues.CluesCallM

/**
 * The number check gave a tip for item: the user dials it anyway, or skips it and the auto-dial
 * chain goes on with the next number.
 */
class TryCallRunnable(
    private val fragment: CluesNotCalledFragment,
    private val item: CluesCallM,
    private val result: ServiceResult<Any?>,
    private val needCallData: CluesCallM
) : Runnable {
    override fun run() {
        QMUIDialog.MessageDialogBuilder(fragment.context)
            .setTitle("${result.data}-${result.message}，是否继续拨打?")
            .setMessage(item.phone)
            .setCanceledOnTouchOutside(false)
            .addAction("跳过") { dialog, _ ->
                dialog.dismiss()
                // Skipping queues toTryCall on tryCallThread, so the next number is taken off the
                // UI thread.
                fragment.tryCallThread.execute { fragment.toTryCall() }
            }
            .addAction("拨打") { dialog, _ ->
                dialog.dismiss()
                // Dialing goes straight to autoCalling with needCallData, while the number shown
                // is item.phone.
                fragment.autoCalling(needCallData)
            }
            .show()
    }
}
