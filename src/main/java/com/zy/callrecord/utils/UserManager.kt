/*
 * Keeps the signed-in user's profile and login values in SPTool key-value storage, plus one
 * in-memory profile held on the shared instance. getUserInfo fetches the profile from
 * KYApi.userAuth only when that in-memory copy is missing or has a blank id, then copies each
 * field into the companion properties. autoSetVoicePathInit picks the call-recording folder once:
 * a stored path wins, then the server's answer for this brand and model, then a per-brand default,
 * and whichever is found is saved. clearLocalAccountInfo resets every user key except account, so
 * the account name survives a sign-out.
 */
package com.zy.callrecord.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zy.callrecord.model.UserInfoM
import com.zy.callrecord.model.mine.VoicePathM
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.get
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UserManager {

    /**
     * Only the copy on shared is used: getUserInfo and clearLocalAccountInfo always read and write
     * it through shared, so calls made on any instance act on one profile.
     */
    var currentUserInfo: UserInfoM? = UserInfoM()

    companion object {
        val TAG = "UserManager"
        // Built once, on first access, under a lock, so concurrent first callers get the same
        // instance.
        val shared: UserManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UserManager()
        }

        // The profile is stored as Gson JSON under one key. Setting null writes an empty string,
        // and the getter treats a blank string as no profile and returns null, so null survives
        // the round trip.
        var userInfo: UserInfoM?
            set(value) {
                if (value != null) {
                    SPTool.set("call_current_user", Gson().toJson(value))
                } else {
                    SPTool.set("call_current_user", "")
                }

            }
            get() {
                val str =  SPTool.get("call_current_user", "")
                if (!str.isNullOrBlank()) {
                    return Gson().fromJson<UserInfoM>(str, object : TypeToken<UserInfoM>() {}.type)
                }
                return null
            }

        // Each property from here on maps to exactly one SPTool key. Getters return an empty
        // string when the key is unset, or 0 for checkCallNumberStatus.
        var account: String
            get() {
                return SPTool.get("call_record_account", "")
            }
            set(value) {
                SPTool.set("call_record_account", value)
            }

        var password: String
            get() {
                return SPTool.get("call_record_password", "")
            }
            set(value) {
                SPTool.set("call_record_password", value)
            }

        var userId: String?
            get() {
                return SPTool.get("call_current_user_id", "")
            }
            set(value) {
                SPTool.set("call_current_user_id", value)
            }
        var userName: String?
            get() {
                return SPTool.get("call_current_user_name", "")
            }
            set(value) {
                SPTool.set("call_current_user_name", value)
            }
        var userPhone: String?
            get() {
                return SPTool.get("call_current_user_phone", "")
            }
            set(value) {
                SPTool.set("call_current_user_phone", value)
            }

        var smsContentTemplate: String?
            get() {
                return SPTool.get("call_sms_content_template", "")
            }
            set(value) {
                SPTool.set("call_sms_content_template", value)
            }
        var checkCallNumberStatus: Int?
            get() {
                return SPTool.get("call_check_call_number_status", 0)
            }
            set(value) {
                SPTool.set("call_check_call_number_status", value)
            }
        var userRoleCode: String?
            get() {
                return SPTool.get("call_user_role_code", "")
            }
            set(value) {
                SPTool.set("call_user_role_code", value)
            }
    }

    /**
     * The callback runs on success or when a profile with a non-blank id is already held. On a
     * failed request only a log line is written, and complete is not called.
     */
    fun getUserInfo(complete: (() -> Unit)? = null) {
        LogUtils.e(TAG, "getUserInfo start")
        if (shared.currentUserInfo == null
            || shared.currentUserInfo?.id.isNullOrBlank()
            ) {
            KYNetwork.get(KYApi.userAuth, null, UserInfoM::class.java) {
                it.onAfter {
                }
                it.onSuccess { result, tag, code->
                    shared.currentUserInfo = result ?: UserInfoM()// 空占位， 避免一直到时候判空
                    LogUtils.e(TAG, "getUserInfo result:${Gson().toJson(shared.currentUserInfo)}")
                    // Every field is written to storage before complete runs, so the callback can
                    // read the companion properties and get fresh values.
                    Companion.userInfo = shared.currentUserInfo
                    userId = shared.currentUserInfo?.id
                    userName = shared.currentUserInfo?.name
                    userPhone = shared.currentUserInfo?.phone
                    smsContentTemplate = shared.currentUserInfo?.smsTemplate
                    checkCallNumberStatus = shared.currentUserInfo?.numberCheckType
                    userRoleCode = shared.currentUserInfo?.roleCode
                    complete?.invoke()
                }
                it.onFail { message, code ->
                    LogUtils.e(TAG, "getUserInfo error: $message")
                }
            }
        } else {
            LogUtils.e(TAG, "getUserInfo 已经有currentUserInfo了 返回")
            complete?.invoke()
        }
    }

    fun autoSetVoicePathInit() {
        val brand = android.os.Build.BRAND // 手机品牌
        val model = android.os.Build.MODEL; // 手机型号

        var voicePath: String? = null // 通话录音的path
        // 优先访问服务端数据
        val isExistPath = SPTool.get("call_record_voice_path", "")
        LogUtils.e(TAG, "autoSetVoicePathInit isExistPath $isExistPath")
        if (!isExistPath.isNullOrBlank()) {
            return
        } else {
            val map: Map<String, String> = mapOf(
                Pair("brand", brand),
                Pair("machineType", model)
            )
            // Brand and model are sent as query values. onComplete handles both success and
            // failure, so the brand defaults below also apply when the request fails.
            KYNetwork.get(KYApi.getPath, map, VoicePathM::class.java) {
                it.onComplete { result, msg, code ->
                    LogUtils.e(TAG, "autoSetVoicePathInit 服务器返回 result ${Gson().toJson(result)}")

                    // The server's path is used only with code 0 and a non-null result. A null
                    // filePath skips saving. A blank filePath is saved, but it still leads to the
                    // brand defaults, which overwrite it when a brand matches.
                    if (code == 0 && result != null) {
                        result.filePath?.let {
                            SPTool.set("call_record_voice_path", it)
                            voicePath = it
                            LogUtils.e(TAG, "autoSetVoicePathInit 采用服务器返回的path $voicePath")
                        }
                    }
                    if(voicePath.isNullOrBlank()) {
                        // The brand is upper-cased in the default locale, so "Xiaomi" matches
                        // XIAOMI. An unlisted brand leaves voicePath null, nothing is saved, and
                        // the next call asks the server again.
                        when(brand.uppercase(Locale.getDefault())) {
                            "XIAOMI" -> {
                                // 小米
                                voicePath = "/storage/emulated/0/MIUI/sound_recorder/call_rec"
                            }
                            "HUAWEI" -> {
                                // 华为
                                voicePath = "/storage/emulated/0/Sounds/CallRecord"
                                // This model overrides the HUAWEI default just set above; other
                                // HUAWEI models keep that default.
                                when(model.uppercase(Locale.getDefault())) {
                                    "NCE-AL10" -> {

                                        voicePath = "/storage/emulated/0/record"

                                    }
                                }
                            }
                            "OPPO" -> {
                                // OPPO
                                voicePath = "/storage/emulated/0/Recordings/Call Recordings"
                            }
                            "VIVO" -> {
                                // VIVO
                                voicePath = "/storage/emulated/0/Record/Call"
                            }

                            "MEIZU" -> {
                                // 魅族
                                voicePath = "/storage/emulated/0/Recorder/call"
                            }

                            "360" -> {
                                voicePath = "/storage/emulated/0/360OS/My Records/Call Records"
                            }
                            "NUBIA" -> {
                                // 红魔
                                voicePath = "/storage/emulated/0/Adhoc"
                            }

                            "HONOR" -> {

                                voicePath = "/storage/emulated/0/Sounds/CallRecord"
                            }

                            "SAMSUNG" -> {

                                // 三星
                                voicePath = "/storage/emulated/0/Call"
                            }

                        }
                        LogUtils.e(TAG, "autoSetVoicePathInit 本地默认的 voicePath $voicePath")
                        // 本地默认的路径直接保存到本地
                        if (!voicePath.isNullOrBlank()) {
                            SPTool.set("call_record_voice_path", voicePath)
                        }

                    }

                }

            }
        }
    }

    /**
     * Returns up to the first five entry names, in listFiles order, joined by ";". For example, a
     * folder holding a.amr and b.amr gives "a.amr;b.amr". A missing path, a plain file, or a null
     * listing gives "".
     */
    fun setPathAndNames(path: String): String {
        val file = File(path)
        var resultM = ""

        val listStrings = mutableListOf<String>()
        if (file.exists()) {
            if (file.isDirectory) {
                file.listFiles()?.let { files ->
                    val iMax = minOf(files.size, 5)
                    for (i in 0..iMax - 1) {  // 限定前五个
                        val file = files[i]
                        listStrings.add(file.name)
                    }
                }

            }
        }
        resultM = listStrings.joinToString(";")
        return resultM
    }

    /**
     * The session and package-shown keys are blanked along with the profile. The account is left
     * in place, while the password is cleared.
     */
    fun clearLocalAccountInfo() {
        SPTool.set("call_record_session_id", "")
        SPTool.set("call_record_package_is_show", "")
        shared.currentUserInfo = null
        userInfo = null
        password = ""
        userId = ""
        userName = ""
        userPhone = ""
        smsContentTemplate = ""
        checkCallNumberStatus = 0
        userRoleCode = ""
    }

    /**
     * A null argument leaves the stored value unchanged, so either value can be updated alone.
     */
    fun setLocalAccountInfo(account: String?, password: String?) {
        account?.let {
            UserManager.account = it
        }
        password?.let {
            UserManager.password = it
        }
    }

    /**
     * Created on first use. Its single thread runs tasks one at a time, in the order they are
     * submitted.
     */
    val recordTaskSingleThreadExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * At most three tasks run at once; further tasks wait in the pool's queue.
     */
    val fixedThreadExecutor: ExecutorService by lazy {
        Executors.newFixedThreadPool(3)
    }
}
