package com.zy.callrecord.utils

/**
 * Passed to onAfter by DownloadTaskDetailListCallback; runs no code.
 */
object DownloadTaskDetailAfter : () -> Unit {
    override fun invoke() {
    }
}
