package com.zy.callrecord.utils

import android.content.Context
import android.support.v4.app.Fragment
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

/**
 * A loading dialog, shown at once; the caller dismisses it.
 */
fun Context.showLoading(message: String = "加载中"): QMUITipDialog {
    val dialog = QMUITipDialog.Builder(this)
        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
        .setTipWord(message)
        .create()
    dialog.show()
    return dialog
}

fun showLoading(context: Context): QMUITipDialog = context.showLoading()

@JvmName("showLoadingIn")
fun showLoading(fragment: Fragment): QMUITipDialog = fragment.showLoading()

fun Fragment.showLoading(): QMUITipDialog = requireContext().showLoading()
