/*
 * Handles a request's callback with an empty after handler and a success handler that only logs
 * the message.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

/* ===========================================================================
        更新上传心跳回调
 =========================================================================== */
internal class PostHeartbeetCallback :
    (KYNetwork.Callback<Map<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<Map<*, *>>) {
        callback.onAfter {
        }
        // The payload and code are ignored, and the fail handler registered inside has an empty
        // body, so failures produce nothing.
        callback.onSuccess { jsonObj: Map<*, *>?, msg: String, code: Int ->
            LogUtils.e(msg)
            // the fail handler is only registered once a success has arrived
            callback.onFail { error: String, erroeCode: Int ->
            }
        }
    }
}
