/*
 * Registers after, success and fail handlers on a request's callback, each forwarding to an
 * optional hook; a null hook leaves that handler doing nothing beyond logging.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

import java.util.HashMap

internal class FindPasswordCallback(
    private val afterComplete: (() -> Unit)?,
    private val successComplete: (() -> Unit)?,
    private val failComplete: ((error: String, erroeCode: Int) -> Unit)?
) :
    (KYNetwork.Callback<HashMap<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<HashMap<*, *>>) {
        callback.onAfter {
            afterComplete?.invoke()
        }
        // Only the message is logged, and neither the map nor the code reaches successComplete.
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
