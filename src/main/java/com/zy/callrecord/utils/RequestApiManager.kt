package com.zy.callrecord.utils

import android.content.Context
import android.os.Build
import android.provider.CallLog
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.greenDao.greenModel.CallRecordDB
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.TagDB
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.model.UserInfoM
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.get
import com.zy.callrecord.utils.network.getPageList
import com.zy.callrecord.utils.network.post
import com.zy.callrecord.utils.network.postFileSync
import com.zy.callrecord.utils.network.postJsonList
import com.zy.callrecord.utils.network.postSync
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.runOnUiThread

/**
 * The app's requests to the server that are not a single screen's own. Replies are handed to the
 * callback classes beside this file; every log line uses the tag "RequestApiManager".
 */
class RequestApiManager {

    companion object {
        private const val TAG = "RequestApiManager"
        val shared: RequestApiManager by lazy(RequestApiManagerFactory)
    }

    /** Logs in with the given account and waits for the reply, so never on the main thread. */
    fun requestForSilentLogin(account: String, password: String): Boolean {
        return try {
            KYNetwork.postSync(KYApi.login, mapOf("username" to account, "password" to password), Any::class.java)?.isSuccess == true
        } catch (e: IOException) {
            LogUtils.e(TAG, "requestForSilentLogin " + e.message)
            false
        }
    }

    fun getPhoneVerifyCode(phone: String, type: String, finished: ((Any, String, Int) -> Unit)?, fail: ((String, Int) -> Unit)?) {
        KYNetwork.post(KYApi.getPhoneVerifiCode, mapOf("phone" to phone, "type" to type), HashMap::class.java) {
            GetPhoneVerifyCodeCallback(finished, fail)(it)
        }
    }

    fun checkPhoneVerifyCode(phone: String, code: String, type: String, finished: (() -> Unit)?, success: (() -> Unit)?, fail: ((String, Int) -> Unit)?) {
        KYNetwork.post(KYApi.checkPhoneVerifiCode, mapOf("phone" to phone, "code" to code, "type" to type), HashMap::class.java) {
            CheckPhoneVerifyCodeCallback(finished, success, fail)(it)
        }
    }

    fun entRegister(phone: String, code: String, password: String, enterpriseName: String, userName: String,
                    finished: (() -> Unit)?, success: ((Any, String, Int) -> Unit)?, fail: ((String, Int) -> Unit)?) {
        val params = mapOf("phone" to phone, "code" to code, "password" to password, "enterpriseName" to enterpriseName, "userName" to userName)
        KYNetwork.post(KYApi.entRegister, params, HashMap::class.java) {
            EntRegisterCallback(finished, success, fail)(it)
        }
    }

    fun findPassword(phone: String, code: String, password: String, password2: String,
                     finished: (() -> Unit)?, success: (() -> Unit)?, fail: ((String, Int) -> Unit)?) {
        val params = mapOf("phone" to phone, "code" to code, "password" to password, "password2" to password2)
        KYNetwork.post(KYApi.findPassword, params, HashMap::class.java) {
            FindPasswordCallback(finished, success, fail)(it)
        }
    }

    /** Binds this device's push id to the logged-in user. */
    fun bindPushDeviceId() {
        val deviceId = PushServiceFactory.getCloudPushService().deviceId
        KYNetwork.post(KYApi.bindPushDeviceId, mapOf("deviceId" to deviceId), Map::class.java) {
            BindPushDeviceIdCallback(it)
        }
    }

    /** Offers the update named in the user info when its version code is above this app's. */
    fun checkAppUpdateNow(context: Context, isAuto: Boolean) {
        val info = UserManager.shared.currentUserInfo ?: return
        val serverVersionCode = info.appVersionCode?.toIntOrNull() ?: return
        val localVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        LogUtils.d(TAG, "checkAppUpdateNow isAuto $isAuto server $serverVersionCode local $localVersionCode")
        if (serverVersionCode > localVersionCode) {
            KYNetwork.handler.post {
                AppUpdateManager(context, info.appDownloadUrl ?: "", "call$serverVersionCode").showUpdateDialog(info.appUpdateAction ?: 0)
            }
        }
    }

    fun checkAppUpdateManual(context: Context) {
        val dialog = showLoading(context)
        KYNetwork.get(KYApi.checkAppUpdate, null, UserInfoM::class.java) {
            CheckAppUpdateManualCallback(this@RequestApiManager, context, dialog)(it)
        }
    }

    /** Replaces the user's tags in TagDB with the server's. */
    fun requestForDownloadTagList() {
        KYNetwork.postJsonList(KYApi.getTagList, null, HashMap::class.java) {
            onSuccess { list, _, _ ->
                val dao = App.mDaoSession.tagDBDao
                dao.deleteInTx(dao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId)).list())
                list?.forEach {
                    dao.insert(TagDB().apply {
                        tagId = it["tagId"]?.toString()
                        tagName = it["tagName"]?.toString()
                        msgTplContent = it["msgTplContent"]?.toString()
                        userId = UserManager.userId
                    })
                }
                LogUtils.d(TAG, "requestForDownloadTagList ${list?.size}")
            }
            onFail { msg, _ -> LogUtils.e(TAG, "requestForDownloadTagList $msg") }
        }
    }

    fun postHeartbeet() {
        KYNetwork.post(KYApi.postHeartbeet, null, Map::class.java) {
            PostHeartbeetCallback()(it)
        }
    }

    /**
     * Off the main thread: copies the system call log since the last upload time into CallRecordDB,
     * then uploads each record not yet uploaded (with its recording when the recording folder has
     * one) and marks it uploaded; then runs complete.
     */
    fun refreshRecord(context: Context, complete: (() -> Unit)?) {
        UserManager.shared.recordTaskSingleThreadExecutor.execute {
            try {
                if (SPTool.get("call_record_auto_get_system_call_records", 1) > 0) {
                    readCallLog(context)
                }
                uploadRecords()
            } catch (e: Exception) {
                LogUtils.e(TAG, "refreshRecord", e)
            }
            complete?.invoke()
        }
    }

    // Calls on the SIM card chosen in the settings ("" = every card) become rows of the current user.
    private fun readCallLog(context: Context) {
        var lastTime = SPTool.get("call_record_last_upload_time", 0L)
        val simCard = SPTool.get("call_sim_card_phone_account_id", "")
        context.contentResolver.query(CallLog.Calls.CONTENT_URI, null, "${CallLog.Calls.DATE} > ?",
                arrayOf(lastTime.toString()), CallLog.Calls.DATE)?.use { c ->
            while (c.moveToNext()) {
                val date = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE))
                val account = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)) ?: ""
                lastTime = maxOf(lastTime, date)
                if (simCard.isNotBlank() && simCard != account) continue
                App.mDaoSession.callRecordDBDao.insert(CallRecordDB().apply {
                    phone = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER))
                    userId = UserManager.userId
                    this.date = date
                    type = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                    duration = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION))
                    lastModified = System.currentTimeMillis()
                    phoneAccountId = account
                    operateType = 0
                })
            }
        }
        SPTool.set("call_record_last_upload_time", lastTime)
    }

    private fun uploadRecords() {
        App.mDaoSession.clear()
        val recordings = File(SPTool.get("call_record_voice_path", "")).listFiles() ?: arrayOf()
        val dao = App.mDaoSession.callRecordDBDao
        dao.queryBuilder().where(CallRecordDBDao.Properties.UserId.eq(UserManager.userId))
                .where(CallRecordDBDao.Properties.OperateType.eq(0)).list().forEach { record ->
            val params = mapOf("phone" to record.phone, "type" to record.type, "date" to record.date, "duration" to record.duration)
            // A call's recording is named with its number and written between its start and a minute after its end.
            val voice = recordings.firstOrNull {
                !record.phone.isNullOrBlank() && it.name.contains(record.phone)
                        && it.lastModified() in record.date..record.date + record.duration * 1000 + 60000
            }
            val result = if (voice != null) KYNetwork.postFileSync(KYApi.addRecordAndVoice, voice, params, HashMap::class.java)
                         else KYNetwork.postSync(KYApi.addRecord, params, HashMap::class.java)
            LogUtils.d(TAG, "refreshRecord ${record.phone} ${voice?.name} ${result?.isSuccess}")
            if (result?.isSuccess == true) {
                record.recordId = result.data?.get("id")?.toString()
                record.voicePath = voice?.path
                record.operateType = 1
                dao.update(record)
            }
        }
    }

    fun requestForUploadCustoemrList() {
        UserManager.shared.recordTaskSingleThreadExecutor.execute(UploadCustomerListTask)
    }

    /**
     * Brings the server's customer changes since localUpdateTime into ServiceCustomerDB (a row
     * changed here and not yet uploaded keeps its change), then stores this sync's time, which
     * MainActivity hands back next time. A failure is retried up to three times.
     */
    fun requestForDownloadCustomerList(retryTimes: Int, localUpdateTime: String) {
        val syncTime = DateStringUtils.getSytemNowTime()
        KYNetwork.postJsonList(KYApi.getCustomerList, mapOf("updateTime" to localUpdateTime), CustomerM::class.java) {
            onSuccess { list, _, _ ->
                App.mDaoSession.clear()
                val dao = App.mDaoSession.serviceCustomerDBDao
                list?.forEach { customer ->
                    val row = dao.queryBuilder().where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId))
                            .where(ServiceCustomerDBDao.Properties.Phone.eq(customer.phone)).limit(1).list().firstOrNull()
                            ?: ServiceCustomerDB()
                    if (row.id != null && row.operateType == 0) return@forEach
                    row.customerId = customer.id
                    row.userId = UserManager.userId
                    row.name = customer.name
                    row.phone = customer.phone
                    row.tagId = customer.tagId
                    row.lastContactTime = customer.lastContactTime
                    row.deleted = customer.deleted
                    row.operateType = 1
                    dao.insertOrReplace(row)
                }
                SPTool.set("call_record_last_update_customer_time", syncTime)
                LogUtils.d(TAG, "requestForDownloadCustomerList ${list?.size} since $localUpdateTime")
            }
            onFail { msg, _ ->
                LogUtils.e(TAG, "requestForDownloadCustomerList $msg")
                if (retryTimes < 3) requestForDownloadCustomerList(retryTimes + 1, localUpdateTime)
            }
        }
    }

    fun ignoreTaskDetail(context: Context, detailOnLineId: String?, complete: (() -> Unit)?) {
        val dialog = showLoading(context)
        KYNetwork.post(KYApi.ignoreTaskDetail, mapOf("id" to detailOnLineId), Map::class.java) {
            IgnoreTaskDetailCallback(dialog, context, complete)(it)
        }
    }

    /** Asks the server about a number; the local customer row of that number takes the answer. */
    fun checkNumberStatus(context: Context?, phoneNumber: String, complete: ((code: Int, textInfo: String, textArea: String) -> Unit)?) {
        val loading = Ref.ObjectRef<QMUITipDialog?>()
        val customer = Ref.ObjectRef<ServiceCustomerDB?>()
        customer.element = App.mDaoSession.serviceCustomerDBDao.queryBuilder()
                .where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber))
                .where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId)).limit(1).list().firstOrNull()
        context?.runOnUiThread(CheckNumberStatusShowLoading(loading, context))
        KYNetwork.post(KYApi.checkNumberStatus, mapOf("phone" to phoneNumber), HashMap::class.java) {
            CheckNumberStatusCallback(context, loading, customer, phoneNumber, complete)(it)
        }
    }

    fun requestForDownloadTaskList() {
        KYNetwork.getPageList(KYApi.getTaskList, mapOf("page" to 0, "rows" to 100), HashMap::class.java) {
            DownloadTaskListCallback(this@RequestApiManager)(it)
        }
    }

    fun requestForDownloadTaskDetailList(task: TaskDB) {
        KYNetwork.getPageList(KYApi.getTaskDetailList, mapOf("taskId" to task.onLineId, "page" to 0, "rows" to 1000), HashMap::class.java) {
            DownloadTaskDetailListCallback(task)(it)
        }
    }

    /** Shares this phone model's recording folder (and some file names in it) with the server. */
    fun postMachineConfig(path: String, filenames: String, finished: (() -> Unit)? = PostMachineConfigAfter,
                          success: (() -> Unit)?, fail: ((String, Int) -> Unit)? = PostMachineConfigFail) {
        val params = mapOf("brand" to Build.BRAND, "machineType" to Build.MODEL, "filePath" to path, "fileNames" to filenames)
        KYNetwork.post(KYApi.uploadPath, params, Map::class.java) {
            onAfter(finished)
            onSuccess { _, _, _ -> success?.invoke() }
            onFail(fail)
        }
    }
}
