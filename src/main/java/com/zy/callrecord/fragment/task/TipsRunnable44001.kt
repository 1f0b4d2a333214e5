/*
 * Shows the 44001 message in a dialog that touching outside cannot close. Its one button starts
 * AccountFirstFragment through MainFragment.instance only when the user has admin features, then
 * closes the dialog.
 */
package com.zy.callrecord.fragment.task

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.model.base.ServiceResult
import com.zy.callrecord.utils.helper.FeaturePermissionHelper

/**
 * Code 44001 of the number check (no checks left): the auto-dial chain has ended, and an admin is
 * taken to the account packages.
 */
class TipsRunnable44001(
    private val result: ServiceResult<Any?>,
    private val fragment: CluesNotCalledFragment,
    phone: String
) : Runnable {
    override fun run() {
        QMUIDialog.MessageDialogBuilder(fragment.context)
            .setTitle("充值提醒")
            .setMessage(result.message)
            .setCanceledOnTouchOutside(false)
            .addAction("确定") { dialog, _ ->
                if (FeaturePermissionHelper.hasAdminFeatures()) {
                    // If MainFragment.instance is null, nothing opens and the dialog still closes.
                    MainFragment.instance?.start(AccountFirstFragment())
                }
                dialog.dismiss()
            }
            .show()
    }
}
