/*
 * Callback interface with one parameterless method signalling that refresh is needed.
 */
package com.zy.callrecord.intface

interface NeedRefreshCallback {
    fun onNeedRefresh()
}
