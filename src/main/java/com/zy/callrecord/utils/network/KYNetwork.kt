package com.zy.callrecord.utils.network

import android.os.Handler
import android.os.Looper
import com.zy.callrecord.utils.interceptor.OkHttpNetServerInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response

// 网络请求封装
object KYNetwork {
    /**
     * This is one shared client for the whole app, built on first access. Kotlin's lazy
     * synchronizes that first build.
     */
    val client: OkHttpClient by lazy {
        val cookieStore: LinkedHashMap<String, List<Cookie>> = LinkedHashMap()
        val serverInterceptor: OkHttpNetServerInterceptor = OkHttpNetServerInterceptor()
        val builder = OkHttpClient.Builder().addInterceptor(serverInterceptor)
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        builder.cookieJar(object : CookieJar{
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // Cookies are keyed by host only. Path, expiry and domain attributes are not
                // checked, and an unknown host gets an empty list.
                return cookieStore[url.host()] ?: listOf()
            }

            override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
                // Each response replaces the whole cookie list for its host instead of merging it
                // with the stored one.
                cookieStore[url.host()] = cookies
            }

        })
        builder.build()
    }

    /**
     * Every listener runs through this main-looper handler, so listeners may touch views.
     */
    val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    class Callback<T>(private var clazz: Class<T>) : okhttp3.Callback {
        private var _onSuccess: ((data: T?, msg: String, code: Int) -> Unit)? = null
        private var _onFail: ((error: String, code: Int) -> Unit)? = null
        private var _onAfter: (() -> Unit)? = null

        //收到服务器响应后回调（无论解析结果成功失败）
        private var _onComplete: ((data: T?, msg: String, code: Int) -> Unit)? = null

        fun onSuccess(listener: ((data: T?, msg: String, code: Int) -> Unit)?) {
            _onSuccess = listener
        }

        fun onFail(listener: ((error: String, code: Int) -> Unit)?) {
            _onFail = listener
        }

        fun onAfter(listener: (() -> Unit)?) {
            _onAfter = listener
        }

        fun onComplete(listener: ((data: T?, msg: String, code: Int) -> Unit)?) {
            _onComplete = listener
        }

        /**
         * A transport failure reports code -1, the same code given to an unparsable body, so
         * callers cannot tell the two apart by code alone.
         */
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                _onAfter?.invoke() // 请求处理完成
                _onFail?.invoke(e.message?: "网络请求错误", -1)
            }
        }

        override fun onResponse(call: Call, response: Response?) {
            // The body is read here on OkHttp's worker thread, before posting to the main thread,
            // because the network read must not run on the main thread. A null response passes a
            // null string to the parser.
            val resultString = response?.body()?.string()
            handler.post {
                // onAfter always runs before onSuccess or onFail, on the main thread, so the
                // caller can finish its loading state before handling the result.
                _onAfter?.invoke() // 请求处理完成

                KYNetworkHelper.parseResponse(clazz, resultString) { data: BaseModel<T>? ->
                    if (data != null && data.isSuccess) {
                        _onSuccess?.invoke(data.data, data.successDescription?: "", data.code)
                    }else if (data != null && !data.isSuccess && data.code == 6000) {
                        _onFail?.invoke(data.errorDescription?: "请检查网络连接", data.code)
                    } else if (data != null && !data.isSuccess && data.code == 500) {
                        _onFail?.invoke(data.errorDescription?: "网络错误", data.code)
                    } else {
                        _onFail?.invoke(data?.errorDescription?: "异常情况", data?.code?: -1)
                    }

                    // onComplete runs after whichever branch above ran, for every response that
                    // reaches the parser. It does not run on a transport failure. Its message uses
                    // successDescription first, then errorDescription.
                    _onComplete?.invoke(
                        data?.data,
                        data?.successDescription ?: data?.errorDescription ?:"",
                        data?.code ?: -1
                    )
                }
            }
        }

    }

    class BaseListCallback<T>(private var clazz: Class<T>) : okhttp3.Callback {
        private var _onSuccess: ((data: List<T>?, msg: String, code: Int) -> Unit)? = null
        private var _onFail: ((error: String, code: Int) -> Unit)? = null
        private var _onAfter: (() -> Unit)? = null

        fun onSuccess(listener: ((data: List<T>?, msg: String, code: Int) -> Unit)?) {
            _onSuccess = listener
        }

        fun onFail(listener: ((error: String, code: Int) -> Unit)?) {
            _onFail = listener
        }

        fun onAfter(listener: (() -> Unit)?) {
            _onAfter = listener
        }

        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                _onAfter?.invoke() // 请求处理完成
                _onFail?.invoke(e.message?: "网络请求错误", -1)
            }
        }

        override fun onResponse(call: Call, response: Response?) {
            val resultString = response?.body()?.string()
            handler.post {
                _onAfter?.invoke() // 请求处理完成

                KYNetworkHelper.parseResponseBaseList(clazz, resultString) { data: BaseListModel<T>? ->
                    if (data != null && data.isSuccess) {
                        _onSuccess?.invoke(data.data, data.successDescription?: "", data.code)
                    }else if (data != null && !data.isSuccess && data.code == 6000) {
                        _onFail?.invoke(data.errorDescription?: "请检查网络连接", data.code)
                    } else if (data != null && !data.isSuccess && data.code == 500) {
                        _onFail?.invoke(data.errorDescription?: "网络错误", data.code)
                    } else {
                        _onFail?.invoke(data?.errorDescription?: "异常情况", data?.code?: -1)
                    }
                }
            }
        }

    }

    class PageListCallback<T>(private var clazz: Class<T>) : okhttp3.Callback {
        private var _onSuccess: ((data: List<T>?, msg: String, code: Int) -> Unit)? = null
        private var _onFail: ((error: String, code: Int) -> Unit)? = null
        private var _onAfter: (() -> Unit)? = null

        fun onSuccess(listener: ((data: List<T>?, msg: String, code: Int) -> Unit)?) {
            _onSuccess = listener
        }

        fun onFail(listener: ((error: String, code: Int) -> Unit)?) {
            _onFail = listener
        }

        fun onAfter(listener: (() -> Unit)?) {
            _onAfter = listener
        }

        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                _onAfter?.invoke() // 请求处理完成
                _onFail?.invoke(e.message?: "网络请求错误", -1)
            }
        }

        override fun onResponse(call: Call, response: Response?) {
            val resultString = response?.body()?.string()
            handler.post {
                _onAfter?.invoke() // 请求处理完成

                KYNetworkHelper.parseResponsePageList(clazz, resultString) { data: PageListModel<T>? ->
                    if (data != null && data.isSuccess) {
                        // Only the page's items are passed on. A null page gives a null list.
                        _onSuccess?.invoke(data.data?.items, data.successDescription?: "", data.code)
                    }else if (data != null && !data.isSuccess && data.code == 6000) {
                        _onFail?.invoke(data.errorDescription?: "请检查网络连接", data.code)
                    } else if (data != null && !data.isSuccess && data.code == 500) {
                        _onFail?.invoke(data.errorDescription?: "网络错误", data.code)
                    } else {
                        _onFail?.invoke(data?.errorDescription?: "异常情况", data?.code?: -1)
                    }
                }
            }
        }
    }
}
