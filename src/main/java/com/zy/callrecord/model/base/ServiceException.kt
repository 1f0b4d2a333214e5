package com.zy.callrecord.model.base

/**
 * Thrown when a service answers with a code that ends the current job.
 */
class ServiceException(val code: Int, message: String?) : Exception(message)
