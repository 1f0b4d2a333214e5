/*
 * Short toasts from a Context or a Fragment. The Java-facing showToastIn overloads and the
 * Fragment extension all end in Context.showToast.
 */
package com.zy.callrecord.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.Toast

/**
 * Short toasts, from a context or a fragment. complete runs right after the toast is shown.
 */
fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastIn")
fun showToast(context: Context, message: String) = context.showToast(message)

@JvmName("showToastIn")
fun showToast(fragment: Fragment, message: String, complete: (() -> Unit)? = null) = fragment.showToast(message, complete)

fun Fragment.showToast(message: String, complete: (() -> Unit)? = null) {
    // A fragment that has no context shows nothing, but complete still runs.
    context?.showToast(message)
    complete?.invoke()
}
