package com.zy.callrecord.utils

import com.zy.callrecord.greenDao.greenModel.CallRecordDB
import com.zy.callrecord.greenDao.greenModel.WorkTaskDB
import com.zy.callrecord.model.CallStateEnum
import com.zy.callrecord.utils.date.DateStringUtils
import java.util.Date

/** Epoch milliseconds as text to "yyyy-MM-dd HH:mm:ss"; "" for no value. */
fun String?.toDateAndTime(): String =
    this?.toLongOrNull()?.let { DateStringUtils.dateTimeCovertToString(Date(it)) } ?: ""

/** A duration in seconds as text to "mm:ss", or "h:mm:ss" from an hour on; "" for no value. */
fun String?.toTime(): String {
    val seconds = this?.toLongOrNull() ?: return ""
    val clock = "%02d:%02d".format(seconds / 60 % 60, seconds % 60)
    return if (seconds >= 3600) "${seconds / 3600}:$clock" else clock
}

/** Epoch milliseconds to "yyyy-MM-dd"; "" for no value. */
fun toShortDateString(time: Long?): String = time?.let { DateStringUtils.dateCovertToString(Date(it)) } ?: ""

/** The call's kind from its type and duration. */
fun CallRecordDB.getCallType(): CallStateEnum? = CallStateEnum.of(type, duration)

/** The work task's business type as the server names it. */
fun WorkTaskDB.getBizTypeByString(taskType: String): String = taskType

/** A Gson object (a map) as a map with text keys; anything else as an empty map. */
fun gp_toMap(obj: Any?): Map<String, Any?> =
    (obj as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
