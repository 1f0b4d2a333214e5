/*
 * Wraps OkHttp for calls that return a server envelope which a helper parses into BaseModel,
 * BaseListModel or PageListModel. Every request goes through one shared lazily built client and
 * carries the helper's headers. The async extensions build the request and let the caller register
 * listeners on a fresh callback object before enqueueing it. That callback reads the body on
 * OkHttp's thread, then posts parsing and listener dispatch to the main thread. The Sync variants
 * block, parse the body directly and return the model, or throw IOException on transport failure.
 */
package com.zy.callrecord.utils.network

import android.os.Handler
import android.os.Looper
import com.elvishew.xlog.XLog
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.interceptor.OkHttpNetServerInterceptor
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

// 网络请求封装
object KYNetwork {
    /**
     * Built on first access and then shared by every extension below. The server interceptor is
     * added as an application interceptor, so it sees each call once, even when OkHttp follows
     * redirects.
     */
    val client: OkHttpClient by lazy {
        // Cookies are kept in memory only, keyed by host alone. a.example and b.example stay
        // apart, but all paths on one host share a list, and the list is lost when the process
        // dies.
        val cookieStore: LinkedHashMap<String, List<Cookie>> = LinkedHashMap()
        val serverInterceptor: OkHttpNetServerInterceptor = OkHttpNetServerInterceptor()
        val builder = OkHttpClient.Builder().addInterceptor(serverInterceptor)
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        builder.cookieJar(object : CookieJar{
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // A host that has never set cookies gets an empty list, so the request goes out
                // without a Cookie header.
                return cookieStore[url.host()] ?: listOf()
            }

            override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
                // The list from this response replaces whatever was stored for the host rather
                // than being merged with it.
                cookieStore[url.host()] = cookies
            }

        })
        builder.build()
    }

    /**
     * Every listener call is posted through this main-looper handler, so listeners may touch views
     * directly.
     */
    val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Callback for endpoints whose data field is a single object of clazz. Listeners are set
     * through the setters before enqueue. OkHttp then calls exactly one of onFailure or onResponse
     * on its worker thread, and both hop to the main thread, where onAfter always runs before
     * onSuccess or onFail.
     */
    class Callback<T>(private var clazz: Class<T>) : okhttp3.Callback {
        private var _onSuccess: ((data: T?, msg: String, code: Int) -> Unit)? = null
        private var _onFail: ((error: String, code: Int) -> Unit)? = null
        private var _onAfter: (() -> Unit)? = null

        //收到服务器响应后回调（无论解析结果成功失败）
        private var _onComplete: ((data: T?, msg: String, code: Int) -> Unit)? = null

        /**
         * Each setter replaces the previous listener, so only the last one registered fires;
         * passing null silences that event.
         */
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
         * Transport errors such as a timeout, refused connection or cancel end up here with code
         * -1. onComplete is not called on this path, only on parsed responses.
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
            // null string to the parser. A read that fails (the connection drops) goes to onFailure.
            val resultString = try { response?.body()?.string() } catch (e: IOException) { return onFailure(call, e) }
            handler.post {
                _onAfter?.invoke() // 请求处理完成

                // A parsed envelope with isSuccess goes to onSuccess; codes 6000 and 500 each get
                // their own fallback message when errorDescription is null. Everything else goes
                // to the last branch, including a body that could not be parsed (data null): for
                // example a null body gives onFail with the fallback text and code -1.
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

                    // Runs after whichever of onSuccess or onFail fired, for every parsed result,
                    // null included. The message prefers successDescription, then
                    // errorDescription, then an empty string.
                    _onComplete?.invoke(
                        data?.data,
                        data?.successDescription ?: data?.errorDescription ?:"",
                        data?.code ?: -1
                    )
                }
            }
        }

    }

    /**
     * Same flow as Callback, but parses a list envelope and hands the list to onSuccess. It has no
     * onComplete hook.
     */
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
            // The body is read on the worker thread for the same reason as in Callback; a read
            // IOException is routed to onFailure.
            val resultString = try { response?.body()?.string() } catch (e: IOException) { return onFailure(call, e) }
            handler.post {
                _onAfter?.invoke() // 请求处理完成

                // Routing matches Callback: success, code 6000, code 500, and a catch-all that
                // also covers an unparseable body with code -1.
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

    /**
     * Callback for paged endpoints. onSuccess receives only the items of the page, not the page
     * wrapper.
     */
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
            // The body is read off the main thread; a failed read goes to onFailure like a
            // transport error.
            val resultString = try { response?.body()?.string() } catch (e: IOException) { return onFailure(call, e) }
            handler.post {
                _onAfter?.invoke() // 请求处理完成

                KYNetworkHelper.parseResponsePageList(clazz, resultString) { data: PageListModel<T>? ->
                    if (data != null && data.isSuccess) {
                        // Items are null when the success envelope carries no page object, so
                        // listeners must allow a null list.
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

/**
 * Params are appended to the URL by the helper. Every request is tagged with the KYNetwork object
 * itself, so all requests share one tag.
 */
fun <T> KYNetwork.get(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.Callback<T>.(response: KYNetwork.Callback<T>) -> Unit)?) {
    val request = Request.Builder().url(KYNetworkHelper.mapToUrlString(url, params)).get()
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.Callback(clazz)
    // The listener block runs with the callback as both receiver and argument, and it runs before
    // enqueue, so handlers are in place before any response can arrive.
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}

/**
 * GET variant whose listener gets a PageListCallback, delivering the page items.
 */
fun <T> KYNetwork.getPageList(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.PageListCallback<T>.(response: KYNetwork.PageListCallback<T>) -> Unit)?) {
    val request = Request.Builder().url(KYNetworkHelper.mapToUrlString(url, params)).get()
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.PageListCallback(clazz)
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}


/**
 * Blocks the calling thread until the response is read, so on Android it must not run on the main
 * thread. An IOException from execute or the body read reaches the caller.
 */
@Throws(IOException::class)
fun <T> KYNetwork.getSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): BaseModel<T>? {
    val request = Request.Builder().url(KYNetworkHelper.mapToUrlString(url, params)).get()
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    // This overload takes no lambda and returns the parsed model, or whatever the helper yields
    // for a null or unparseable body.
    return KYNetworkHelper.parseResponse(clazz, response?.body()?.string())
}

@Throws(IOException::class)
fun <T> KYNetwork.getPageListSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): PageListModel<T>? {
    val request = Request.Builder().url(KYNetworkHelper.mapToUrlString(url, params)).get()
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponsePageList(clazz, response?.body()?.string())
}


/**
 * Params are sent as a form body rather than in the URL; the listener and enqueue order match get.
 */
fun <T> KYNetwork.post(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.Callback<T>.(response: KYNetwork.Callback<T>) -> Unit)?) {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToFormBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e("KYNetworkHelper post:" + request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.Callback(clazz)
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}

/**
 * Blocking form POST; like getSync, it must run off the main thread.
 */
fun <T> KYNetwork.postSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): BaseModel<T>? {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToFormBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponse(clazz, response?.body()?.string())
}

/**
 * Params are serialized into a JSON body by the helper; the callback flow matches post.
 */
fun <T> KYNetwork.postJson(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.Callback<T>.(response: KYNetwork.Callback<T>) -> Unit)?) {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToJsonBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e("KYNetworkHelper postJson:" + request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.Callback(clazz)
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}

// The class comes from the type argument: postJson<EnterpriseResorcesVo>(url, params) { ... }
inline fun <reified T> KYNetwork.postJson(url: String, params: Map<String, Any?>?, noinline listener: (KYNetwork.Callback<T>.(response: KYNetwork.Callback<T>) -> Unit)?) =
    postJson(url, params, T::class.java, listener)

/**
 * Blocking JSON POST that returns the single-object envelope.
 */
fun <T> KYNetwork.postJsonSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): BaseModel<T>? {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToJsonBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e("KYNetwork.postJsonSync:" + request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponse(clazz, response?.body()?.string())
}

//--------------------------列表----------------

fun <T> KYNetwork.postList(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.BaseListCallback<T>.(response: KYNetwork.BaseListCallback<T>) -> Unit)?) {
    // Form POST whose response data is a list of clazz, delivered through BaseListCallback.
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToFormBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.BaseListCallback(clazz)
            listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}



/**
 * Form POST for paged results; onSuccess gets the page items only.
 */
fun <T> KYNetwork.postPageList(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.PageListCallback<T>.(response: KYNetwork.PageListCallback<T>) -> Unit)?) {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToFormBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.PageListCallback(clazz)
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}

/**
 * Blocking form POST that returns the whole PageListModel, page wrapper included, not just the
 * items.
 */
@Throws(IOException::class)
fun <T> KYNetwork.postPageListSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): PageListModel<T>? {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToFormBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponsePageList(clazz, response?.body()?.string())
}

/**
 * JSON POST whose response data is a list, delivered through BaseListCallback.
 */
fun <T> KYNetwork.postJsonList(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.BaseListCallback<T>.(response: KYNetwork.BaseListCallback<T>) -> Unit)?) {
    val body = KYNetworkHelper.mapToJsonBody(params)
    val request = Request.Builder().url(url).post(body)
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e("KYNetwork.postJsonList:" + request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.BaseListCallback(clazz)
            listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}


/**
 * Reified overload that takes the element class from the type argument, as the single-object
 * postJson overload does.
 */
inline fun <reified T> KYNetwork.postJsonList(url: String, params: Map<String, Any?>?, noinline listener: (KYNetwork.BaseListCallback<T>.(response: KYNetwork.BaseListCallback<T>) -> Unit)?) =
    postJsonList(url, params, T::class.java, listener)


/**
 * JSON POST for paged results, delivered through PageListCallback.
 */
fun <T> KYNetwork.postJsonPageList(url: String, params: Map<String, Any?>?, clazz: Class<T>, listener: (KYNetwork.PageListCallback<T>.(response: KYNetwork.PageListCallback<T>) -> Unit)?) {
    val body = KYNetworkHelper.mapToJsonBody(params)
    val request = Request.Builder().url(url).post(body)
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e("KYNetwork.postJsonPageList:" + request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val callback=KYNetwork.PageListCallback(clazz)
    listener?.invoke(callback, callback)
    client.newCall(request).enqueue(callback)
}

/**
 * Blocking JSON POST that returns the full PageListModel.
 */
fun <T> KYNetwork.postJsonPageListSync(url: String, params: Map<String, Any?>?, clazz: Class<T>): PageListModel<T>? {
    val request = Request.Builder().url(url).post(KYNetworkHelper.mapToJsonBody(params))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponsePageList(clazz, response?.body()?.string())
}

//-------------------------附件上传-----------------------

fun <T> KYNetwork.postFileSync(url: String, file: File, params: Map<String, Any?>?, clazz: Class<T>):BaseModel<T>? {

    //接下来创建RequestBody，指定类型和文件
    val body = RequestBody.create( MediaType.parse("application/octet-stream"), file)

    // Logs the raw name before encoding, so the log shows the name as stored on disk.
    LogUtils.e("被上传的上传的录音文件名字:" + file.name)
    
    // The filename in the multipart header is URL-encoded as UTF-8, which keeps non-ASCII names in
    // ASCII form; for example "a b.mp3" is sent as "a+b.mp3".
    val fileName = URLEncoder.encode(file.name,"utf-8")
    
    // MultipartBody.Builder
    val builder =  MultipartBody.Builder()
            // 必须设置该属性
            .setType(MultipartBody.FORM)
            // 可以添加 参数，同传统表单提交
            .addFormDataPart("file", fileName, body)
    // 可以添加 参数，同传统表单提交
    if (null != params) {
        // Extra params become plain form fields next to the file part.
        for ((key, v) in params) {
            if (null != v) {
                // Null values are skipped; any other value is sent as its toString(), so numbers
                // and booleans go as their text.
                builder.addFormDataPart(key, v.toString())
            }
        }
    }
    // The multipart body is posted with the same shared headers and tag as every other call. This
    // function blocks, so it must run off the main thread.
    val request = Request.Builder().url(url).post(builder.build())
            .headers(KYNetworkHelper.getHeader()).tag(this).build()

    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + params)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponse(clazz, response?.body()?.string())
}


/**
 * Serializes the whole bean into a JSON body through the helper instead of taking a map. It blocks
 * like the other Sync calls and returns the single-object envelope.
 */
fun <P : Any, T> KYNetwork.postObjectSync(url: String, paramBean: P,  clazz: Class<T>):BaseModel<T>? {
    val request = Request.Builder().url(url).post(KYNetworkHelper.objectToJsonBody(paramBean))
            .headers(KYNetworkHelper.getHeader()).tag(this).build()
    XLog.e(request.url().toString() + "\n" + request.headers().toMultimap() + "\n" + paramBean)
    val response = client.newCall(request).execute()
    return KYNetworkHelper.parseResponse(clazz, response?.body()?.string())
}
