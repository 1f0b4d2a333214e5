/*
 * Callback interface passing an integer state and nullable phone number.
 */
package com.zy.callrecord.intface

interface PhoneCallListenerCallBack {
    fun excuteCallBack(state: Int, phoneNumber: String?)
}
