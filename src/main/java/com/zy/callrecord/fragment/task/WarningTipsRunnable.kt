/*
 * Builds a CallNumWarningForbidDialog with the warning line in its text and wires its two actions.
 */
package com.zy.callrecord.fragment.task

import com.zy.callrecord.dialog.CallNumWarningForbidDialog

/**
 * Shows today's warning line on the UI thread. Going on marks the warning as seen and resumes the
 * auto-dial chain; exit leaves it stopped.
 */
class WarningTipsRunnable(private val fragment: CluesNotCalledFragment, private val warningLine: Int) : Runnable {
    override fun run() {
        val dialog = CallNumWarningForbidDialog(fragment.context, 0)
            .setContent("今日呼出量过多已超${warningLine}个,为避免封号,请勿继续拨打")
        dialog.addEvent({
            // The flag is set before resuming, so it is already true when toTryCall runs again on
            // tryCallThread.
            CallNumWarningForbidDialog.hasWarningTipsed = true
            dialog.dismiss()
            fragment.tryCallThread.execute { fragment.toTryCall() }
        }, { dialog.dismiss() })
        dialog.show()
    }
}
