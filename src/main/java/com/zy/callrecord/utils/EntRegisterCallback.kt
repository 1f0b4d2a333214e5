/*
 * Adapts a request's callback into optional after, success and fail hooks, registering one handler
 * of each kind. Unlike the hooks that take no arguments, this success hook receives the payload,
 * the message and the result code.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

import java.util.HashMap

/* ===========================================================================
        请求企业注册回调
 =========================================================================== */
internal class EntRegisterCallback(
    private val afterComplete: (() -> Unit)?,
    private val successComplete: ((data: Any, loginMsg: String, resultCode: Int) -> Unit)?,
    private val failComplete: ((error: String, erroeCode: Int) -> Unit)?
) :
    (KYNetwork.Callback<HashMap<*, *>>) -> Unit {

    override fun invoke(callback: KYNetwork.Callback<HashMap<*, *>>) {
        callback.onAfter {
            afterComplete?.invoke()
        }
        callback.onSuccess { jsonObj: HashMap<*, *>?, msg: String, code: Int ->
            LogUtils.e(msg)
            // Casting to non-null Any needs a non-null map, so a null payload throws before
            // successComplete runs.
            successComplete?.invoke(jsonObj as Any, msg, code)
        }
        callback.onFail { error: String, erroeCode: Int ->
            LogUtils.e("RequestApiManager", "请求异常")
            failComplete?.invoke(error, erroeCode)
        }
    }
}
