/*
 * Runnable that only dismisses the given dialog, for use as the dialog's exit action.
 */
package com.zy.callrecord.fragment.task

import com.zy.callrecord.dialog.CallNumWarningForbidDialog

/**
 * Exit of the forbid dialog of the auto-dial chain: the chain has already stopped, the dialog closes.
 */
class ForbidDialogEventRunnable(private val dialog: CallNumWarningForbidDialog) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
