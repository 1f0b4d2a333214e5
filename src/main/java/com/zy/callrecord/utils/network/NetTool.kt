/*
 * Reports whether the phone has a connected active network. A null context, no ConnectivityManager
 * or no active network all give false.
 */
package com.zy.callrecord.utils.network

import android.content.Context
import android.net.ConnectivityManager

/**
 * The phone's network state.
 */
object NetTool {
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
