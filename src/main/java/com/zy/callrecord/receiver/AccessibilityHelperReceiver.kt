package com.zy.callrecord.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zy.callrecord.utils.LogUtils

/**
 * 企微助手（无障碍服务）自动拨号的开始/停止广播，广播的 action 为 ReceiveType 的名字。
 */
class AccessibilityHelperReceiver : BroadcastReceiver() {

    enum class ReceiveType { com_zy_iclues_start, com_zy_iclues_stop }

    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d("AccessibilityHelperReceiver", "收到广播 ${intent.action}")
    }
}
