/*
 * Shows the loading dialog and stores it in the shared Ref for later dismissal, or stores null
 * when context is null.
 */
package com.zy.callrecord.utils

import android.content.Context
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import kotlin.jvm.internal.Ref

internal class CheckNumberStatusShowLoading(private val loading: Ref.ObjectRef<QMUITipDialog?>, private val context: Context?) : (android.content.Context) -> Unit {
    override fun invoke(uiContext: Context) {
        loading.element = if (context!= null) context.showLoading("号码预测中…") else null
    }
}
