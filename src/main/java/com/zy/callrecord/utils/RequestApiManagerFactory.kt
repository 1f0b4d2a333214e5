/*
 * Supplies a new RequestApiManager instance on every invocation.
 */
package com.zy.callrecord.utils

object RequestApiManagerFactory : () -> RequestApiManager {
    override fun invoke(): RequestApiManager {
        return RequestApiManager()
    }
}
