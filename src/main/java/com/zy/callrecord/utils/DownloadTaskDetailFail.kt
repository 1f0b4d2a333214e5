package com.zy.callrecord.utils

/**
 * A failed task-detail download is only logged; the details are asked for again on the next run.
 */
internal val DownloadTaskDetailFail = { error: String, erroeCode: Int ->
    LogUtils.d("RequestApiManager", "requestForDownloadTaskDetailList 获取线索明细失败 $erroeCode $error")
}
