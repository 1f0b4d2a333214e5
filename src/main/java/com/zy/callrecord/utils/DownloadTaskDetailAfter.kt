package com.zy.callrecord.utils

/**
 * The after-hook of a task-detail download; nothing waits for it.
 */
internal val DownloadTaskDetailAfter = {
}
