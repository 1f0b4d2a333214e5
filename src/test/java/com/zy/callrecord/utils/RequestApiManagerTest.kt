package com.zy.callrecord.utils

import android.app.Activity
import android.net.ConnectivityManager
import android.provider.CallLog
import com.zy.callrecord.App
import com.zy.callrecord.FakeCallLog
import com.zy.callrecord.logIn
import com.zy.callrecord.waitFor
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.utils.interceptor.OkHttpNetServerInterceptor
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.get
import com.zy.callrecord.utils.network.getPageList
import java.io.File
import java.net.ServerSocket
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** The app's requests, as its screens and services make them, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestApiManagerTest {
    private lateinit var api: ApiStandIn
    private val manager = RequestApiManager.shared

    @Before
    fun startServer() {
        api = ApiStandIn.start()
        UserManager.shared.currentUserInfo = null
    }

    @After
    fun stopServer() = api.stop()

    @Test
    fun aRequestWithoutSessionIsRetriedAfterASilentLoginWithTheStoredAccount() {
        // Only a stored account and no session, so getUserInfo has to go through a silent login
        // before its request can succeed.
        UserManager.shared.setLocalAccountInfo("13800000000", "demo1234")
        OkHttpNetServerInterceptor.lastAutoAuthTime = 0
        var done = false
        UserManager.shared.getUserInfo { done = true }
        waitFor { done }
        // The session is kept in preferences as a cookie value.
        assertTrue(SPTool.get("call_record_session_id", "").startsWith("JSESSIONID="))
    }

    @Test
    fun theLoginAndTheRequestsAfterItGoOverTls() {
        System.clearProperty("http.proxyHost") // only the stand-in's https proxy is left
        logIn()
        assertEquals("王经理", UserManager.userInfo?.name)
    }

    @Test
    fun theUserInfoLandsInUserManagerAndPreferences() {
        ShadowBuild.setModel("红米 Note 8") // a model named in Chinese
        logIn()
        assertEquals("演示科技有限公司", UserManager.shared.currentUserInfo?.entName)
        assertEquals("u1", UserManager.userId)
        assertEquals("王经理", UserManager.userInfo?.name)
        assertEquals("common_admin", SPTool.get("call_user_role_code", ""))
        assertEquals(1, UserManager.checkCallNumberStatus)
    }

    @Test
    fun tagsDownloadIntoTagDB() {
        logIn()
        manager.requestForDownloadTagList()
        // The download reports no completion here, so the test polls the row count instead.
        waitFor { App.mDaoSession.tagDBDao.count() == 3L }
        assertEquals(listOf("有意向", "再联系", "无意向"), App.mDaoSession.tagDBDao.loadAll().map { it.tagName })
    }

    @Test
    fun customersMadeOfflineUploadAndTheServersChangesDownload() {
        logIn()
        val dao = App.mDaoSession.serviceCustomerDBDao
        // operateType 0 marks a row made on the phone and not yet sent; once it is uploaded, the
        // row is set to 1.
        dao.insert(ServiceCustomerDB().apply { phone = "13700000005"; name = "新客户"; userId = "u1"; operateType = 0 })
        manager.requestForUploadCustoemrList()
        // clear() empties greenDAO's identity cache, so each poll reads the row from the database
        // instead of returning the cached entity.
        waitFor { App.mDaoSession.clear(); dao.loadAll().single().operateType == 1 }
        assertEquals("新客户", api.state.table("customers").last()["name"])

        manager.requestForDownloadCustomerList(retryTimes = 0, localUpdateTime = "")
        // Two rows: the uploaded one and the one the server adds.
        waitFor { dao.count() == 2L }
        val fromServer = dao.queryBuilder().where(ServiceCustomerDBDao.Properties.Phone.eq("13900000001")).unique()
        assertEquals("张先生", fromServer.name)
        assertTrue(SPTool.get("call_record_last_update_customer_time", "").isNotEmpty())
    }

    @Test
    fun callLogRecordsUploadOneWithItsRecording() {
        val now = System.currentTimeMillis()
        // The outgoing call starts 120 s ago and lasts 65 s, ending 55 s ago; the incoming one has
        // zero duration.
        FakeCallLog.calls = listOf(arrayOf("13900000011", now - 120000, CallLog.Calls.OUTGOING_TYPE, 65L, ""),
                arrayOf("13900000001", now - 60000, CallLog.Calls.INCOMING_TYPE, 0L, ""))
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        val folder = File(App.context!!.filesDir, "rec").apply { mkdirs() }
        // Modified 90 s ago, inside the outgoing call's span, and named after its number, so the
        // file is taken as that call's recording; the incoming call gets none, hence the null
        // voiceName.
        File(folder, "13900000011_call.amr").apply { writeText("voice"); setLastModified(now - 90000) }
        SPTool.set("call_record_voice_path", folder.path)
        logIn()
        var done = false
        manager.refreshRecord(App.context!!) { done = true }
        waitFor { done }

        val records = App.mDaoSession.callRecordDBDao.loadAll()
        // Both calls are stored and marked as sent.
        assertEquals(listOf(1, 1), records.map { it.operateType })
        assertTrue(records[0].voicePath.endsWith("13900000011_call.amr"))
        assertEquals(listOf("13900000011_call.amr", null), api.state.table("records").map { it["voiceName"] })
    }

    @Test
    fun tasksAndTheirDetailsDownloadIntoTheDatabase() {
        logIn()
        manager.requestForDownloadTaskList()
        waitFor { App.mDaoSession.taskDetailDBDao.count() == 3L }
        val task = App.mDaoSession.taskDBDao.loadAll().single()
        assertEquals("老客户回访", task.title)
        assertEquals(3, task.detailSumNum)
        assertEquals(3L, App.mDaoSession.numberCluesDBDao.count())
    }

    @Test
    fun aVerifyCodeIsGotAndChecked() {
        val code = sentCode("13700000001", "BIND_PHONE")
        var checked = false
        var failure = ""
        manager.checkPhoneVerifyCode("13700000001", code, "BIND_PHONE", null, { checked = true }, null)
        // Choosing 111111 whenever 000000 is the real code guarantees a wrong one; both checks run
        // at once, and the wait ends only when both have answered.
        manager.checkPhoneVerifyCode("13700000001", "000000".takeIf { it != code } ?: "111111", "BIND_PHONE", null, null) { e, _ -> failure = e }
        waitFor { checked && failure.isNotEmpty() }
        assertEquals("验证码错误或已失效", failure)
    }

    @Test
    fun anEnterpriseRegistersAndItsUserLogsIn() {
        val code = sentCode("13700000002", "BIND_PHONE")
        var result: Map<*, *>? = null
        // The reply names the new account, which the login below then uses.
        manager.entRegister("13700000002", code, "abc12345", "新开公司", "陈老板", null, { data, _, _ -> result = data as Map<*, *> }, null)
        waitFor { result != null }
        assertEquals("13700000002", result!!["userAccount"])
        logIn("13700000002", "abc12345")
        assertEquals("新开公司", UserManager.shared.currentUserInfo?.entName)
        assertEquals("LOCK", UserManager.shared.currentUserInfo?.entStatus)
    }

    @Test
    fun aPasswordIsFoundAgainWithACodeThatIsThenUsedUp() {
        val code = sentCode("13800000001", "FIND_PASSWORD")
        var changed = false
        manager.findPassword("13800000001", code, "new12345", "new12345", null, { changed = true }, null)
        waitFor { changed }
        // requestForSilentLogin answers synchronously: the new password works and the old one no
        // longer does.
        assertTrue(manager.requestForSilentLogin("13800000001", "new12345"))
        assertFalse(manager.requestForSilentLogin("13800000001", "demo1234"))
        var again = 0
        // Reusing the code after it has been used fails with code 1007.
        manager.findPassword("13800000001", code, "other123", "other123", null, null) { _, c -> again = c }
        waitFor { again != 0 }
        assertEquals(1007, again)
    }

    @Test
    fun theNumberCheckAnswersNormalAbnormal44000And44001() {
        logIn()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableMapOf<String, Triple<Int, String, String>>()
        // One number at a time, each awaited before the next, so the answers can't interleave.
        for (phone in listOf("13800130001", "13900000014", "12345")) {
            manager.checkNumberStatus(activity, phone) { code, tip, area -> answers[phone] = Triple(code, tip, area) }
            waitFor { phone in answers }
        }
        assertEquals(Triple(0, "", "广东-深圳"), answers["13800130001"])
        assertEquals(Triple(0, "可能没人接", "未知区域"), answers["13900000014"])
        assertEquals(44000, answers["12345"]!!.first)
        // The tip is also written onto the matching customer row.
        assertEquals("可能没人接", App.mDaoSession.serviceCustomerDBDao.queryBuilder()
                .where(ServiceCustomerDBDao.Properties.Phone.eq("13900000014")).unique().checkTip)

        api.state.table("enterprises")[0]["numCheck"] = 0L
        manager.checkNumberStatus(null, "13800130001") { code, tip, _ -> answers["none left"] = Triple(code, tip, "") }
        waitFor { "none left" in answers }
        assertEquals(Triple(44001, "号码预测次数不足，请联系管理员充值", ""), answers["none left"])
    }

    @Test
    fun aMachineConfigIsUploadedAndReadBack() {
        logIn()
        var uploaded = false
        manager.postMachineConfig(path = "/storage/emulated/0/MyRecords", filenames = "a.amr", success = { uploaded = true })
        waitFor { uploaded }
        UserManager.shared.autoSetVoicePathInit()
        waitFor { SPTool.get("call_record_voice_path", "").isNotEmpty() }
        assertEquals("/storage/emulated/0/MyRecords", SPTool.get("call_record_voice_path", ""))
    }

    @Test
    fun failuresReachTheCallbacks() {
        logIn()
        // a failing page reply keeps the server's text
        var pageError = ""
        KYNetwork.getPageList(KYApi.getTaskDetailList, mapOf("taskId" to "none"), HashMap::class.java) {
            onFail { msg, _ -> pageError = msg }
        }
        waitFor { pageError.isNotEmpty() }
        assertEquals("任务不存在", pageError)
        // a failing reply is shown by the callback
        manager.ignoreTaskDetail(Robolectric.buildActivity(Activity::class.java).setup().get(), "none", null)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("线索不存在", ShadowToast.getTextOfLatestToast())
        // an HTML page instead of JSON fails as a reply that can't be read
        var html = ""
        KYNetwork.get(KYApi.userAgreementUrl, null, HashMap::class.java) { onFail { msg, code -> html = "$code $msg" } }
        waitFor { html.isNotEmpty() }
        assertEquals("-1 异常情况", html)
        // a reply cut off while its body is read still ends the request
        val cut = ServerSocket(0)
        thread {
            // Reads the request headers up to the blank line, then promises 100 bytes but sends
            // one before closing, so the client hits end of stream in the middle of the body.
            cut.use { cut.accept().use { c -> c.getInputStream().bufferedReader().run { while (!readLine().isNullOrEmpty()) continue }
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".toByteArray()) } }
        }
        var ended = ""
        KYNetwork.get("http://127.0.0.1:${cut.localPort}/", null, HashMap::class.java) { onAfter { ended += "after " }; onFail { _, code -> ended += code } }
        // onAfter has to come before onFail, or the string would not read "after -1".
        waitFor { ended == "after -1" }
        // with the network off the interceptor answers 6000 itself
        shadowOf(App.context!!.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        var offline: Triple<Int, String, String>? = null
        manager.checkNumberStatus(null, "13800130001") { code, tip, area -> offline = Triple(code, tip, area) }
        waitFor { offline != null }
        assertEquals(Triple(6000, "网络连接错误(未检测)", "未知区域"), offline)
    }


    /** Asks for a verify code and reads it from the stand-in's log, where it is written instead of texted. */
    private fun sentCode(phone: String, type: String): String {
        var code: String? = null
        val reader = object : java.util.logging.Handler() {
            override fun publish(record: LogRecord) {
                Regex("verify code for $phone \\($type\\): (\\d{6})").find(record.message)?.let { code = it.groupValues[1] }
            }
            override fun flush() {}
            override fun close() {}
        }
        // Added before the request so the line can't be missed, and removed once the reply has
        // arrived.
        Logger.getLogger("api-stand-in").addHandler(reader)
        var reply: Any? = null
        manager.getPhoneVerifyCode(phone, type, { data, _, _ -> reply = data }, null)
        waitFor { reply != null }
        Logger.getLogger("api-stand-in").removeHandler(reader)
        // Throws if no matching line had been logged by the time the reply came.
        return code!!
    }

    /** Runs the main looper, where the replies are handed on, until the condition holds. */

}
