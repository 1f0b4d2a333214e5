/*
 * Sends each request through the OkHttp chain and, on a 401, may run a silent login with the
 * stored account before retrying the request once. A class-wide lock and the shared
 * lastAutoAuthTime stamp serialize these logins across threads. When the device is offline or any
 * exception is thrown, a fixed JSON error body is returned instead of throwing. A session cookie
 * from the final response is saved to preferences.
 */
package com.zy.callrecord.utils.interceptor

import com.zy.callrecord.App
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.network.NetTool

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class OkHttpNetServerInterceptor : Interceptor {

    private val TAG = "OkHttpNetServerInterceptor"

    companion object {
        /**
         * Time in milliseconds of the last successful silent login, shared by all instances and
         * guarded by the class lock.
         */
        @Volatile var lastAutoAuthTime : Long = 0
    }

    // 从缓存取一个响应，并用给定内容替换其响应体
    private fun makeMyResponse(chain: Interceptor.Chain, responseContent: String) : Response {
        // FORCE_CACHE makes OkHttp answer only from cache (a 504 if nothing is cached), but the
        // body is always replaced, so the caller sees only the given JSON.
        val cacheRequest = chain.request().newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
        val response = chain.proceed(cacheRequest)
        var responseBuilder = response.newBuilder()
        responseBuilder.body(ResponseBody.create(response.body()?.contentType(), responseContent))
        return responseBuilder.request(cacheRequest).build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (!NetTool.isNetworkConnected(App.context)) {
            return makeMyResponse(chain, "{\"data\":\"1\",\"errorCode\":6000,\"success\":false,\"errorMsg\":\"检查网络连接\",\"serverTime\":1555663528205}")
        }

        val builder = request.newBuilder()
        try {
            var response     = chain.proceed(builder.build())

            // 如果是token失效，尝试自动登录后重试一次原始请求
            // 这里需要加锁
            synchronized(OkHttpNetServerInterceptor::class.java){
                if (response.code() == 401) {
                    // 判断一下距离上次自动授权的时间间隔是否大于7秒
                    if (System.currentTimeMillis() - lastAutoAuthTime > 7000) {
                        // 重新尝试做登录
                        val mobileNumber = UserManager.account
                        val passWord     = UserManager.password
                        // With blank credentials there is no login and no retry, so the 401 is
                        // returned as is.
                        if (mobileNumber.isNotBlank() && passWord.isNotBlank()) {
                                LogUtils.d(TAG, "调用自动授权登录")
                                val result = RequestApiManager.shared.requestForSilentLogin(mobileNumber, passWord)
                                // 授权成功时更新上次授权的时间
                                if (result) {
                                    lastAutoAuthTime = System.currentTimeMillis()
                                }
                                // 重试一次原先的请求
                                response = chain.proceed(request)
                        }
                    } else {
                        // 直接重试一次请求
                        response = chain.proceed(request)
                    }
                }
            }


            // 设置一下session Id
            val sessionId = response?.headers()?.toMultimap()?.get("set-cookie")?.firstOrNull()?.split(";")?.firstOrNull()
            // toMultimap lowercases header names; a cookie "SID=abc; Path=/" is stored as
            // "SID=abc".
            if (sessionId != null) {
                SPTool.set("call_record_session_id",sessionId)
            }

            return response
        } catch (e: Exception) {
            // Any exception from the chain or the login call ends up here.
            e.message?.let { LogUtils.e(TAG, it) } ?: LogUtils.e(TAG,"未知错误")
            return makeMyResponse(chain, "{\"data\":\"1\",\"errorCode\":6000,\"success\":false,\"errorMsg\":\"网络出问题了~\",\"serverTime\":1555663528205}")
        }
    }
}
