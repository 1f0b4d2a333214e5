/*
 * An empty lambda taking an error text and a code, and discarding both.
 */
package com.zy.callrecord.utils

internal val PostMachineConfigFail = { error: String, erroeCode: Int ->
}
