/*
 * Permission-granted callback that starts an ACTION_CALL intent for the tel: number.
 */
package com.zy.callrecord.fragment.task

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.yanzhenjie.permission.Action

/**
 * CALL_PHONE is granted: dials phoneNumber.
 */
class CallGrantedAction(private val phoneNumber: String, private val context: Context) : Action<List<String>> {
    override fun onAction(data: List<String>) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
        // NEW_TASK lets the start work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
