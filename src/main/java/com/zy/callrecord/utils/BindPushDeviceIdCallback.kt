/*
 * Wires the three BindPushDeviceId handler objects onto a KYNetwork callback as its after, success
 * and fail handlers.
 */
package com.zy.callrecord.utils

import com.zy.callrecord.utils.network.KYNetwork

object BindPushDeviceIdCallback : (KYNetwork.Callback<Map<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.Callback<Map<*, *>>) {
        callback.onAfter(BindPushDeviceIdAfter)
        callback.onSuccess(BindPushDeviceIdSuccess)
        callback.onFail(BindPushDeviceIdFail)
    }
}
