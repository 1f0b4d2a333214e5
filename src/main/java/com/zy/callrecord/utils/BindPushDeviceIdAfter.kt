/*
 * Does nothing; BindPushDeviceIdCallback registers it as the after-hook.
 */
package com.zy.callrecord.utils

object BindPushDeviceIdAfter : () -> Unit {
    override fun invoke() {

    }
}
