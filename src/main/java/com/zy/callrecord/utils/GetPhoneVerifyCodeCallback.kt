/*
 * Registers handlers on a request's callback that pass a success payload, with its message and
 * code, to complete and pass failures to failComplete; the after handler only writes a debug log.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

import java.util.HashMap

internal class GetPhoneVerifyCodeCallback(
    private val complete: ((data: Any, msg: String, code: Int) -> Unit)?,
    private val failComplete: ((error: String, erroeCode: Int) -> Unit)?
) :
    (KYNetwork.Callback<HashMap<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<HashMap<*, *>>) {
        callback.onAfter {
            LogUtils.d("RequestApiManager", "请求了")
        }
        // A null map makes the cast to Any throw.
        callback.onSuccess { t: HashMap<*, *>?, msg: String, code: Int ->
            complete?.invoke(t as Any, msg, code)
        }
        callback.onFail { error: String, erroeCode: Int ->
            LogUtils.d("RequestApiManager", "请求失败")
            failComplete?.invoke(error, erroeCode)
        }
    }
}
