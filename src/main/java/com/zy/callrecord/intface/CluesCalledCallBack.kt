/*
 * Callback interface delivering a nullable tag id string to implementers.
 */
package com.zy.callrecord.intface

interface CluesCalledCallBack {
    fun excuteCallBack(tagId :String?)
}
