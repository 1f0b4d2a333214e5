/*
 * Builds OkHttp request parts and decodes server replies. getHeader puts together per-request
 * headers from the stored session and device data. The mapTo* and objectToJsonBody helpers turn a
 * parameter map or object into a query string, form body or JSON body, dropping null values. The
 * parseResponse* functions read a JSON reply into BaseModel, BaseListModel or PageListModel with
 * data typed by the caller's class. If that typed read fails, they read the reply again untyped
 * and keep only its status fields; the callback overloads pass the result, possibly null, straight
 * on.
 */
package com.zy.callrecord.utils.network

import android.os.Build
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zy.callrecord.App
import com.zy.callrecord.utils.SPTool
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody

object KYNetworkHelper {

    /**
     * Builds the request headers: session cookie, app version code, device brand and model
     */
    fun getHeader(): Headers {
        val headerMap = mutableMapOf<String, String>()
        // The stored session id is sent exactly as stored as the whole Cookie value; an empty
        // stored value means no Cookie header at all.
        val sessionKey = SPTool.get("call_record_session_id", "")
        if (sessionKey.isNotEmpty()) {
            headerMap["Cookie"] = sessionKey
        }
        // Without App.context the appVersion header is still sent, as an empty string; otherwise
        // it is the integer versionCode as text, e.g. 12 becomes "12".
        val version = App.context?.let { context ->
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            info.versionCode.toString()
        } ?: ""
        headerMap["appVersion"] = version
        headerMap["brand"] = Build.BRAND
        headerMap["machineType"] = Build.MODEL
        // A brand or model with non-ASCII characters is sent as is, where Headers.of would throw.
        return Headers.Builder().apply { headerMap.forEach { addUnsafeNonAscii(it.key, it.value) } }.build()
    }

    /**
     * 将一个[Map]拼成字符串放到url里面
     */
    fun mapToUrlString(url: String, params: Map<String, Any?>?): String {
        // Example: url "/list" with p=1 and q=null gives "/list?p=1"; "/list?" with the same map
        // gives "/list?p=1"; a null or empty map, or one with only null values, returns the url
        // unchanged.
        val sb = StringBuilder(url)
        val res = params?.let {
            // Null entries are dropped, and the rest are joined in map iteration order using each
            // value's toString, with no URL encoding applied here.
            it.filter { f -> f.value != null }.map { map -> "${map.key}=${map.value}" }.joinToString(
                "&"
            )
        } ?: ""
        if (url.endsWith("/")) {
            url.removeSuffix("/")
        }
        return if (res.isNotEmpty()) {
            if (url.endsWith("?")) {
                "$sb$res"
            } else {
                "$sb?$res"
            }
        } else {
            "$sb"
        }
    }

    /**
     * Null values are skipped and every other value goes in through toString, so 3 becomes "3"; a
     * null map yields an empty form body.
     */
    fun mapToFormBody(params: Map<String, Any?>?): FormBody {
        val builder = FormBody.Builder()
        params?.let {
            it.forEach {
                if (it.value != null) {
                    if (it.value is String) {
                        builder.add(it.key, it.value as String)
                    } else {
                        builder.add(it.key, it.value.toString())
                    }
                }
            }
        }
        return builder.build()
    }

    fun mapToJsonBody(params: Map<String, Any?>?): RequestBody {
        // Only non-null entries are copied, so those keys never appear in the JSON; a null map
        // serializes as {}.
        val paramsMap = mutableMapOf<String, Any?>()
        params?.let {
            it.forEach {
                if (it.value != null) {
                    paramsMap.put(it.key, it.value)
                }
            }
        }
        val json: String = Gson().toJson(paramsMap)
        // FormBody.create is the factory inherited from RequestBody, so the body is the raw JSON
        // text with a JSON content type, not form-encoded fields.
        return FormBody.create(MediaType.parse("application/json; charset=utf-8"), json)
    }

    fun objectToJsonBody(params: Any): RequestBody {
        val json: String = Gson().toJson(params)
        return FormBody.create(MediaType.parse("application/json; charset=utf-8"), json)
    }

    inline fun <T> parseResponse(
        clazz: Class<T>,
        response: String?,
        complete: (BaseModel<T>?) -> Unit
    ) {
        complete(parseResponse<T>(clazz, response))
    }

    /**
     * T is not reified, so clazz supplies the type argument: ParameterizedTypeImpl makes Gson
     * build BaseModel<clazz>. A null response returns null without parsing.
     */
    inline fun <T> parseResponse(clazz: Class<T>, response: String?): BaseModel<T>? {
        XLog.i("KYNetworkHelper parseResponse: $response")
        var baseModel: BaseModel<T>? = null
        response?.let {
            try {
                // If the data field does not fit clazz, e.g. an error object where a clazz object
                // was expected, Gson throws and the fallback below runs.
                baseModel = Gson().fromJson(it, ParameterizedTypeImpl(BaseModel::class.java, arrayOf(clazz)))
            } catch (e: Exception) {
                XLog.i("KYNetworkHelper parseResponse Exception: ${e.message}")
                // The fallback reads the reply as BaseModel<Any> and copies success, code and both
                // descriptions with data left null, so callers still see the server's error code.
                baseModel = BaseModel()
                // A body that is no JSON at all (an HTML error page) yields null.
                val baseModelMid =
                    runCatching { Gson().fromJson<BaseModel<Any>>(it, object : TypeToken<BaseModel<Any>>() {}.type) }.getOrNull() ?: return null
                baseModel?.run {
                    isSuccess = baseModelMid.isSuccess
                    code = baseModelMid.code
                    data = null
                    successDescription = baseModelMid.successDescription
                    errorDescription = baseModelMid.errorDescription
                }
            }
        }
        return baseModel
    }

    inline fun <T> parseResponseBaseList(
        clazz: Class<T>,
        response: String?,
        complete: (BaseListModel<T>?) -> Unit
    ) {
        complete(parseResponseBaseList<T>(clazz, response))
    }

    inline fun <T> parseResponseBaseList(clazz: Class<T>, response: String?): BaseListModel<T>? {
        XLog.i("KYNetworkHelper parseResponseBaseList: $response")
        var baseModel: BaseListModel<T>? = null
        response?.let {
            try {
                baseModel =
                    Gson().fromJson(it, ParameterizedTypeImpl(BaseListModel::class.java, arrayOf(clazz)))
                XLog.e(Gson().toJson(baseModel))
                // On success the typed model is logged and returned at once, skipping the
                // fallback.
                return baseModel
            } catch (e: Exception) {
                e.printStackTrace()
                baseModel = BaseListModel()
                val baseModelMid =
                    runCatching { Gson().fromJson<BaseModel<Any>>(it, object : TypeToken<BaseModel<Any>>() {}.type) }.getOrNull() ?: return null
                baseModel?.run {
                    isSuccess = baseModelMid.isSuccess
                    code = baseModelMid.code
                    data = null
                    this.successDescription = baseModelMid.successDescription
                    this.errorDescription = baseModelMid.errorDescription
                }
            }
        }
        return baseModel
    }

    inline fun <T> parseResponsePageList(
        clazz: Class<T>,
        response: String?,
        complete: (PageListModel<T>?) -> Unit
    ) {
        complete(parseResponsePageList<T>(clazz, response))
    }

    inline fun <T> parseResponsePageList(clazz: Class<T>, response: String?): PageListModel<T>? {
        XLog.i("KYNetworkHelper parseResponsePageList: $response")
        var baseModel: PageListModel<T>? = null

        response?.let {
            // Only the exact text "success":false with no space after the colon takes this
            // shortcut to a status-only model; a reply spaced as "success": false goes through the
            // typed parse below.
            if (it.contains("\"success\":false")) {
                baseModel = PageListModel()
                val baseModelMid =
                    Gson().fromJson<BaseModel<Any>>(it, object : TypeToken<BaseModel<Any>>() {}.type)
                baseModel?.run {
                    isSuccess = baseModelMid.isSuccess
                    code = baseModelMid.code
                    data = null
                    this.successDescription = baseModelMid.successDescription
                    this.errorDescription = baseModelMid.errorDescription
                }
                // return@let leaves only the let block, so the method ends by returning the
                // status-only model built above.
                return@let
            }
            try {
                baseModel =
                    Gson().fromJson(it, ParameterizedTypeImpl(PageListModel::class.java, arrayOf(clazz)))
                XLog.e(Gson().toJson(baseModel))
                return baseModel
            } catch (e: Exception) {
                e.printStackTrace()
                baseModel = PageListModel()
                val baseModelMid =
                    runCatching { Gson().fromJson<BaseModel<Any>>(it, object : TypeToken<BaseModel<Any>>() {}.type) }.getOrNull() ?: return null
                baseModel?.run {
                    isSuccess = baseModelMid.isSuccess
                    code = baseModelMid.code
                    data = null
                    this.successDescription = baseModelMid.successDescription
                    this.errorDescription = baseModelMid.errorDescription
                }
            }
        }
        return baseModel
    }

}
