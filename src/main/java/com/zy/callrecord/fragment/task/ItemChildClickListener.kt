/*
 * Handles taps on a row's ll_list area of the not-called list with a three-choice menu. Choice 0
 * dials at once and marks the clue as dialled from the call callback. Choices 1 and 2 load the
 * rows from the tapped one to the end into needCallDataList and start the chain on tryCallThread.
 */
package com.zy.callrecord.fragment.task

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.utils.CallPhoneUtils
import java.util.Date

/**
 * A tap on a 待拨打 row: call that number now, or auto-dial the list from that row on, on this
 * phone or through the group.
 */
class ItemChildClickListener(private val fragment: CluesNotCalledFragment) :
    BaseQuickAdapter.OnItemChildClickListener {

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (view?.id != R.id.ll_list) return
        val item = fragment.dataList[position]
        val context = fragment.requireContext()
        QMUIDialog.MenuDialogBuilder(context)
            .addItems(arrayOf("立即拨打", "从此号码开始连拨", "从此号码开始组群连拨")) { dialog, which ->
                dialog.dismiss()
                if (which == 0) {
                    // The clue is updated and the tab count refreshed only inside the callback
                    // passed to toCall.
                    CallPhoneUtils().toCall(context, item.phone) {
                        App.mDaoSession.numberCluesDBDao.load(item.id)?.let {
                            it.status = 1
                            it.date = Date().time
                            App.mDaoSession.numberCluesDBDao.update(it)
                        }
                        fragment.parentFragment?.get()?.updateTabNum()
                    }
                } else {
                    // 1 dials on this phone (autoCallType 0), 2 through the group (autoCallType 1).
                    CluesNotCalledFragment.autoCallType = which - 1
                    fragment.needCallDataList.clear()
                    // For example, tapping row 3 of 10 queues rows 3 to 9, seven numbers. The list
                    // is cleared first, so what was left of an earlier chain is dropped.
                    fragment.needCallDataList.addAll(fragment.dataList.subList(position, fragment.dataList.size))
                    fragment.tryCallThread.execute { fragment.toTryCall() }
                }
            }
            .create().show()
    }
}
