/*
 * Builds a ParameterizedType by hand from a raw class and its type arguments, so a generic type
 * can be passed wherever a java.lang.reflect.Type is needed.
 */
package com.zy.callrecord.utils.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val raw: Class<*>, args: Array<Type>?) : ParameterizedType {
    private val args: Array<Type>

    override fun getActualTypeArguments(): Array<Type> {
        return args
    }

    override fun getRawType(): Type {
        return raw
    }

    override fun getOwnerType(): Type? {
        return null
    }

    init {
        // A null array becomes an empty one, so getActualTypeArguments never returns null.
        this.args = args ?: arrayOf<Type>()
    }
}
