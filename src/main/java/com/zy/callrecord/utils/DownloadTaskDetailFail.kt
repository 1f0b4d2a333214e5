package com.zy.callrecord.utils

/**
 * Failure handler of a task's detail download: only logged, the task is asked again on the next sync.
 */
object DownloadTaskDetailFail : (String, Int) -> Unit {
    override fun invoke(error: String, code: Int) {
        LogUtils.d("RequestApiManager", "requestForDownloadTaskDetailList 获取线索明细失败 $error")
    }
}
