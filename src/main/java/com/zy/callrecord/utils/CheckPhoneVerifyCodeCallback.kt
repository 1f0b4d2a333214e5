/*
 * Adapts a request's callback into three optional hooks, and registers all three handlers each
 * time it is invoked with a callback.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

import java.util.HashMap

internal class CheckPhoneVerifyCodeCallback(
    private val afterComplete: (() -> Unit)?,
    private val successComplete: (() -> Unit)?,
    private val failComplete: ((error: String, erroeCode: Int) -> Unit)?
) :
    (KYNetwork.Callback<HashMap<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<HashMap<*, *>>) {
        callback.onAfter {
            afterComplete?.invoke()
        }
        // The map payload and the code are ignored, so success only logs the message and fires the
        // hook that takes no arguments.
        callback.onSuccess { t: HashMap<*, *>?, msg: String, code: Int ->
            LogUtils.e(msg)
            successComplete?.invoke()
        }
        callback.onFail { error: String, erroeCode: Int ->
            LogUtils.e("RequestApiManager", "请求异常")
            failComplete?.invoke(error, erroeCode)
        }
    }
}
