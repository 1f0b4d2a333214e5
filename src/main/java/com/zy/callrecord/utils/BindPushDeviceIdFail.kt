/*
 * Fail handler for BindPushDeviceIdCallback; it ignores the error text and code.
 */
package com.zy.callrecord.utils

object BindPushDeviceIdFail : (String, Int) -> Unit {
    override fun invoke(error: String, code: Int) {
    }
}
