package com.zy.callrecord.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * JSON through Gson.
 */
object GsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?, serializeNulls: Boolean): String =
        (if (serializeNulls) GsonBuilder().serializeNulls().create() else gson).toJson(src)

    fun <T> fromJson(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun <T> fromJson(json: String?, type: TypeToken<T>): T = gson.fromJson(json, type.type)

    fun <T> fromJsonDefault(json: String?, type: TypeToken<T>): T = fromJson(json, type)
}
