package com.zy.callrecord.model.base

/**
 * A service's answer: its code, message and data.
 */
data class ServiceResult<T>(var code: Int = 0, var message: String? = "", var data: T? = null)
