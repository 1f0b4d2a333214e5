/*
 * Success handler that logs the response text only when code is 0.
 */
package com.zy.callrecord.utils

object BindPushDeviceIdSuccess : (Map<*, *>?, String, Int) -> Unit {
    override fun invoke(dataMap: Map<*, *>?, text: String, code: Int) {
        if (code == 0) {
            LogUtils.e(text)
        }
    }
}
