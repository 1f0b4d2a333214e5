/*
 * Settings kept in one private SharedPreferences file, which is fetched again through App.context
 * on every access, so App.context must be set before the first call. get picks the getter from the
 * default's runtime type and set picks the putter from the value's type, so a key has to be read
 * back with the type it was written with.
 */
package com.zy.callrecord.utils

import android.content.Context
import android.content.SharedPreferences
import com.zy.callrecord.App

/**
 * The app's settings in SharedPreferences. A value is read with the type of its default (String,
 * Int or Long) and written with the type it has; writing null removes the key.
 */
object SPTool {
    private val sp: SharedPreferences
        get() = App.context!!.getSharedPreferences("call_record", Context.MODE_PRIVATE)

    /**
     * A default that is not an Int, Long, String or null fails the String? cast. A null default
     * gives null for a missing key.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T = when (default) {
        is Int -> sp.getInt(key, default)
        is Long -> sp.getLong(key, default)
        else -> sp.getString(key, default as String?)
    } as T

    operator fun <T> set(key: String, value: T) {
        val editor = sp.edit()
        // null removes the key. Any type other than Int or Long, a Boolean for example, is stored
        // as its toString text and reads back only with a String default.
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // get that follows already sees the change.
        editor.apply()
    }
}
