/*
 * Covers MainActivity's background jobs, the services, receivers and activities Android starts on
 * its own, the in-app update flow and TestActivity's LAN group, each against a fresh API and a
 * logged-in seed user. setUp logs in through logIn, then drops the cached user so the activity
 * under test loads it again, the same way a new process would. State that outlives a test in
 * static holders (FakeCallLog.calls, UserManager.shared, CallListener's callback lists,
 * FileProvider's root cache) is reset there first. The helpers send phone-state broadcasts, read
 * the services, activities and broadcasts Robolectric recorded, and find and click texts in
 * dialogs and WindowManager windows.
 */
package com.zy.callrecord

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.zy.aidl.api.ICluesApi
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.activity.CleanFileActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.activity.PushMsgTransferActivity
import com.zy.callrecord.activity.TestActivity
import com.zy.callrecord.activity.WxWorkPermissionShowActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.greenDao.NumberCluesDBDao
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.WorkTaskDB
import com.zy.callrecord.greenDao.greenModel.WorkTaskDetailDB
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.service.BackGroundService
import com.zy.callrecord.service.CallForeGroundService
import com.zy.callrecord.service.FloatingCallMarkPanelService
import com.zy.callrecord.service.FloatingCallTipsService
import com.zy.callrecord.service.WxWorkCallFloatingService
import com.zy.callrecord.socket.SocketClient
import com.zy.callrecord.socket.SocketServer
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.file.FileUtils
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.widgets.CleanFileShowTips
import com.zy.callrecord.widgets.WxWorkCallFloatingMarkView
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Background work and the entry points Android starts (issue 17). */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    /**
     * A new instance per test method, so each test gets its own API state and tables.
     */
    private val api = ApiStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the current first row of the users table; writes through it,
     * such as setting usingWorkIpPhone, change what the server returns next.
     */
    private val u1 get() = api.state.table("users")[0]
    private val records get() = api.state.table("records")

    @Before
    fun setUp() {
        // One above the app's own version, so by default every MainActivity start offers an
        // update; littleFreeSpacePromptsAndNoNewerVersionIsNotOffered sets it back to "1" to
        // suppress that.
        api.state.table("app")[0]["appVersionCode"] = "2" // this app is version 1
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        // A companion-object list that would otherwise keep the calls an earlier test set.
        FakeCallLog.calls = listOf()
        UserManager.shared.currentUserInfo = null
        // Waits for the silent login and the user-info load, so the session exists before any
        // activity or service is built.
        logIn()
        UserManager.shared.currentUserInfo = null // a new process: MainActivity loads the user info again
        // FileProvider keeps each authority's roots for the process; each test has its own external storage.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // These static lists survive across tests; clearing them means only the services created
        // in this test receive the call start and end callbacks.
        CallListener.phoneCallListenerCallBackList_calling.clear()
        CallListener.phoneCallListenerCallBackList_callend.clear()
    }

    @After
    fun stop() = api.stop()

    /**
     * Submits an empty task twice and waits on each: the single thread runs tasks in order, so the
     * first get returns after everything queued earlier has run, and the second after anything
     * those tasks queued in turn.
     */
    private fun drainSync() = repeat(2) { UserManager.shared.recordTaskSingleThreadExecutor.submit {}.get() }

    /** The broadcast Android sends when the phone's call state changes. */
    private fun phoneState(state: String, number: String) {
        // The state goes in EXTRA_STATE and the number in EXTRA_INCOMING_NUMBER, even for outgoing
        // calls; idling the main looper delivers the broadcast before this returns.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The action of the most recent broadcast the app sent, or null if it sent none.
     */
    private fun lastBroadcast() = shadowOf(app).broadcastIntents.lastOrNull()?.action

    /**
     * nextStartedService consumes what it returns, so each call yields the next service started
     * since the previous call, or null when there is none.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    /**
     * Depth-first search that clicks the first TextView whose text equals the given text exactly
     * and returns performClick's result; it returns null when no view matches, and
     * firstNotNullOfOrNull stops at the first click, so at most one view is clicked.
     */
    private fun View.tap(text: String): Boolean? = (this as? TextView)?.takeIf { it.text == text }?.performClick()
        ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).tap(text) } }

    /**
     * The views currently added to the app's WindowManager, which is where the floating panels of
     * the services appear.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Only the most recent alert counts: if a later alert has another title, this returns null
     * even when an earlier one had the title asked for.
     */
    private fun latestAlert(title: String): AlertDialog? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title }

    /**
     * Creates one recording of the given size under the root dir's Recordings folder (setLength
     * sizes the file without writing bytes) and stores that folder as the chosen voice path.
     */
    private fun voiceFolder(size: Long): File {
        val dir = File(FileUtils.getRootDir(), "Recordings").apply { mkdirs() }
        RandomAccessFile(File(dir, "13900000001.mp3"), "rw").use { it.setLength(size) }
        SPTool.set("call_record_voice_path", dir.path)
        return dir
    }

    @Test
    fun mainActivityBackgroundWork() {
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setModel("MI 8")
        // One outgoing 30-second call that started a minute ago; the columns follow FakeCallLog's
        // cursor: number, date, type, duration, account id.
        FakeCallLog.calls = listOf(arrayOf("13900000002", System.currentTimeMillis() - 60000, CallLog.Calls.OUTGOING_TYPE, 30L, ""))
        // A local customer with operateType 0 that the server does not have; the sync below must
        // upload it.
        App.mDaoSession.serviceCustomerDBDao.insert(ServiceCustomerDB().apply {
            userId = "u1"; phone = "13900000003"; name = "赵女士"; operateType = 0; deleted = 0
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().lastOnResumeTime = System.currentTimeMillis() // as if it had just resumed
        main.pause().resume() // within a second of the last resume: no second sync

        // The server only gets pushDeviceId once MainActivity has the user and has registered for
        // push, so this also waits for the user load.
        waitFor { u1["pushDeviceId"] != null }
        assertEquals("u1", UserManager.shared.currentUserInfo?.id)
        assertEquals(PushServiceFactory.getCloudPushService().deviceId, u1["pushDeviceId"])
        // The update dialog, shown because setUp made the server's version code "2".
        assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // No folder was chosen yet, so the path set is the one for the brand and model set above.
        waitFor { SPTool.get("call_record_voice_path", "") == "/storage/emulated/0/MIUI/sound_recorder/call_rec" }
        // List equality, so the three tags must arrive in this order.
        waitFor { App.mDaoSession.tagDBDao.loadAll().map { it.tagName } == listOf("有意向", "再联系", "无意向") }

        // The resume's sync, once: the call log up, the offline customer up, the server's customers down.
        drainSync()
        // Only the call from the log was uploaded, exactly once.
        assertEquals(listOf("13900000002"), records.map { it["phone"] })
        assertTrue(api.state.table("customers").any { it["phone"] == "13900000003" && it["name"] == "赵女士" })
        waitFor { SPTool.get("call_record_last_update_customer_time", "") != "" }
        // Compared as a set: the local table now holds the server's customer 13900000001 and the
        // uploaded 13900000003, in any order.
        assertEquals(setOf("13900000001", "13900000003"), App.mDaoSession.serviceCustomerDBDao.loadAll().map { it.phone }.toSet())
        // The heartbeat: 3 s after the start, then every 5 minutes.
        waitFor { main.get().childrenHandler != null }
        assertNull(u1["lastHeartbeat"])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // remove both proves that the first heartbeat came at 3 s and clears the field, so the
        // check after the next five minutes can only pass on a second heartbeat.
        waitFor { u1.remove("lastHeartbeat") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { u1["lastHeartbeat"] != null }

        // The foreground service: its notification, and CallListener registered for the phone's state.
        val started = shadowOf(app).nextStartedService
        // Robolectric records the start but does not run the service; the next line builds it from
        // the same intent and calls onCreate.
        assertEquals(CallForeGroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CallForeGroundService::class.java, started).create().get()
        assertEquals("通话监听中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        // An identity check: the receiver registered is the singleton
        // CallListener.getSimpleInstance() itself.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === CallListener.getSimpleInstance() })
    }

    @Test
    fun mainActivityClosedBeforeItsHeartbeatIsSetUpEndsThatThread() {
        val main = Robolectric.buildActivity(MainActivity::class.java)
        // The test holds the OkHttp dispatcher's monitor while the activity is set up and
        // destroyed, so the heartbeat thread's first request blocks until after destroy.
        synchronized(KYNetwork.client.dispatcher()) { main.setup().destroy() } // its thread waits to send its first request
        // Polls for up to 1000 × 10 ms until childrenHandler is set, then takes the thread that
        // runs its looper.
        val heartbeat = (1..1000).firstNotNullOf { Thread.sleep(10); main.get().childrenHandler }.looper.thread
        // Waits at most 5 s for the heartbeat thread to end.
        heartbeat.join(5000)
        assertFalse(heartbeat.isAlive) // ended, not looping on
    }

    @Test
    fun aWorkTaskIsMarkedSentOnlyWhenTheServerTookEachOfItsResults() {
        val tasks = App.mDaoSession.workTaskDBDao
        // Task w1 with operateType 20; of its two detail rows, wd1 is known to the server and wd9
        // is not.
        tasks.insert(WorkTaskDB(null, "w1", "u1", "新品推荐", "", 0L, "CALL", "", 20))
        App.mDaoSession.workTaskDetailDBDao.insert(WorkTaskDetailDB(null, "wd1", "w1", "u1", 2))
        val unknown = WorkTaskDetailDB(null, "wd9", "w1", "u1", 2).also { App.mDaoSession.workTaskDetailDBDao.insert(it) }
        val service = Robolectric.buildService(BackGroundService::class.java).create().get()
        // syc is private, so it is called by reflection, synchronously on the test thread. On the
        // first run the server stores wd1's result 2 but reports wd9, and the task stays at 20.
        // Once wd9 is deleted, the second run sets the task to 100.
        val syc = BackGroundService::class.java.getDeclaredMethod("syc").apply { isAccessible = true }
        syc.invoke(service)
        assertEquals(2L, api.state.table("workTaskDetails")[0]["result"])
        assertEquals(20, tasks.loadAll().single().operateType) // wd9 is in the error list: sent again next time
        App.mDaoSession.workTaskDetailDBDao.delete(unknown)
        syc.invoke(service)
        assertEquals(100, tasks.loadAll().single().operateType)
    }

    @Test
    fun aCallGoesUpWithItsRecordingAndTheBrandsFolderIsTheFallback() {
        ShadowBuild.setBrand("Xiaomi") // the server knows this phone's folder, but one is chosen already
        ShadowBuild.setModel("MI 8")
        // A 1000-byte recording named after the number; it also sets this folder as the chosen
        // path, so the brand's folder is not used.
        val dir = voiceFolder(1000)
        val date = System.currentTimeMillis() - 60000
        // Modified 40 s after the call began, and the call lasted 30 s; with these times the
        // upload carries this file's name as voiceName.
        File(dir, "13900000001.mp3").setLastModified(date + 40000)
        FakeCallLog.calls = listOf(arrayOf("13900000001", date, CallLog.Calls.OUTGOING_TYPE, 30L, ""))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        drainSync()
        assertEquals("13900000001.mp3", records.single()["voiceName"])
        assertEquals(dir.path, SPTool.get("call_record_voice_path", ""))
        // No folder on the server for this phone: the brand's own.
        SPTool.set("call_record_voice_path", "")
        ShadowBuild.setBrand("HUAWEI")
        ShadowBuild.setModel("NCE-AL10")
        // Runs the folder choice again directly with the path cleared and the brand and model
        // changed; the result arrives asynchronously, so it is awaited.
        UserManager.shared.autoSetVoicePathInit()
        waitFor { SPTool.get("call_record_voice_path", "") == "/storage/emulated/0/record" }
    }

    @Test
    fun aCallsStartAndEndOpenThePanelsAsSettingsAllow() {
        // Creating the foreground service registers CallListener, so the phone-state broadcasts
        // below reach it.
        Robolectric.buildService(CallForeGroundService::class.java).create()
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "")
        // Drops the services started so far, so startedService only sees those started by the
        // broadcasts that follow.
        shadowOf(app).clearStartedServices()
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "13900000001")
        // Going off-hook starts the tips panel and records the number.
        assertEquals(FloatingCallTipsService::class.java.name, startedService())
        assertEquals("13900000001", CallListener.phoneNumber)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "")
        // The return to idle after a call opens the mark panel.
        assertEquals(FloatingCallMarkPanelService::class.java.name, startedService())
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "") // no call going on: nothing
        assertNull(startedService())
        // 设置 with both panels off.
        SPTool.set("call_calling_tip_status", 0)
        SPTool.set("call_called_remark_status", 0)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13900000005")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "13900000005")
        assertNull(startedService())
    }

    @Test
    fun tooLargeRecordingsOfferCleanFileActivity() {
        // A single recording of 2_000_000_001 bytes, sparse on disk.
        voiceFolder(2_000_000_001)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one shown dialog contains the prompt text.
        val prompt = ShadowDialog.getShownDialogs().single { "当前录音文件占用过多建议清理" in it.window!!.decorView.texts() }
        // tap clicks the dialog's 确定 text view, which must start CleanFileActivity.
        prompt.window!!.decorView.tap("确定")
        assertEquals(CleanFileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun littleFreeSpacePromptsAndNoNewerVersionIsNotOffered() {
        api.state.table("app")[0]["appVersionCode"] = "1" // the same version as this app's
        voiceFolder(1000)
        // ShadowStatFs uses 4096-byte blocks, so 100 available blocks is 409,600 bytes free; the
        // later 1,000,000 blocks is 4,096,000,000 bytes.
        ShadowStatFs.registerStats(FileUtils.getRootDir(), 1000, 100, 100)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("手机可用空间不足2GB,建议清理录音文件" in ShadowDialog.getLatestDialog().window!!.decorView.texts())
        // With 4 GB free and small recordings: no prompt.
        ShadowStatFs.registerStats(FileUtils.getRootDir(), 1_000_000, 1_000_000, 1_000_000)
        // Runs the check again directly against the new numbers.
        CleanFileShowTips(main, MainActivity.mainUIHandler).checkShow()
        waitFor { u1["pushDeviceId"] != null } // the user info came, and with it the update check
        shadowOf(Looper.getMainLooper()).idle()
        // getShownDialogs keeps every dialog shown so far, so 1 means only the first space prompt:
        // no second prompt and no update dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun weComAutoDialFeedsAnOutsideClientAndCountsTheCalls() {
        val clues = App.mDaoSession.numberCluesDBDao
        // Four clues for u1 with these dates. The asserts below show 13900000012 handed out first,
        // although 13900000011 and the ten-digit number have earlier dates; the u2 row is not
        // counted in "0/4".
        listOf("13900000011" to 100L, "1390000001" to 50L, "13900000012" to 200L, "13900000013" to 300L).forEach { (phone, date) ->
            clues.insert(NumberCluesDB(null, phone, null, 0, date, "u1", null))
        }
        clues.insert(NumberCluesDB(null, "13900000014", null, 0, 10L, "u2", null))
        App.mDaoSession.serviceCustomerDBDao.insert(ServiceCustomerDB().apply { userId = "u1"; phone = "13900000011"; checkTip = "空号" })
        // Registers CallListener, so the off-hook and idle broadcasts below reach the auto-dial
        // flow.
        Robolectric.buildService(CallForeGroundService::class.java).create()
        val service = Robolectric.buildService(WxWorkCallFloatingService::class.java).create().get()
        // The helper: both permissions on and WeCom installed.
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        val weCom = ComponentName("com.tencent.wework", "com.tencent.wework.Launch")
        shadowOf(app.packageManager).addActivityIfNotPresent(weCom)
        shadowOf(app.packageManager).addIntentFilterForActivity(weCom, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val helper = Robolectric.buildActivity(WxWorkPermissionShowActivity::class.java).setup().get()
        helper.findViewById<View>(R.id.step3_btn).performClick()
        assertEquals(weCom, shadowOf(app).nextStartedActivity.component)
        // The floating view is the single added window that holds tv_0.
        val floating = windows().single { it.findViewById<View>(R.id.tv_0) != null }
        val count = floating.findViewById<TextView>(R.id.tv_0)
        val state = floating.findViewById<TextView>(R.id.tv_10)
        assertEquals("0/4", count.text)
        service.wxWorkCallFloatingView!!.updateViewLayout(0, 40) // to the left edge, 40 down
        // The y of its window layout params follows the second argument.
        assertEquals(40, (floating.layoutParams as WindowManager.LayoutParams).y)
        val mark = WxWorkCallFloatingMarkView(app).apply { show() }
        // The mark view is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (mark.layoutParams as WindowManager.LayoutParams).type)
        mark.dismiss()

        // The outside client, bound to the service: its calls cross the binder as parcels.
        val binder = service.onBind(Intent())!!
        // Delegates to the service's binder but returns null from queryLocalInterface, so
        // asInterface builds the proxy instead of returning the local stub, and every call is
        // marshalled through transact with Parcels, as for a client in another process.
        val clueApi = ICluesApi.Stub.asInterface(object : IBinder by binder { override fun queryLocalInterface(d: String) = null })
        // Starts the auto-dial; the state text changes to the stop prompt.
        floating.findViewById<View>(R.id.iv_play_status).performClick()
        assertEquals("点击停止", state.text)
        waitFor { lastBroadcast() == "com_zy_iclues_start" } // the 4 s count-down ended
        val phone = clueApi.newPhone
        assertEquals("13900000012", phone)
        // The service answers 100 for the phone it just handed out.
        assertEquals(100, clueApi.readyDoCall(phone, null))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, phone)
        // Clears greenDAO's identity cache, so the query below reads the row from the database
        // instead of the cached entity.
        App.mDaoSession.clear()
        // Going off-hook marked the clue with status 1, and the next request skips it.
        assertEquals(1, clues.queryBuilder().where(NumberCluesDBDao.Properties.Phone.eq(phone)).unique().status)
        assertEquals("13900000013", clueApi.newPhone)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, phone)
        // After the call ends, the counter shows one done.
        assertEquals("1/3", count.text)
        // The next count-down; stopped while it waits for the call.
        waitFor { lastBroadcast() == "com_zy_iclues_start" }
        // Tapping during the next count-down stops it, and a stop broadcast is sent.
        floating.findViewById<View>(R.id.iv_play_status).performClick()
        assertEquals("点击开始", state.text)
        assertEquals("com_zy_iclues_stop", lastBroadcast())

        // A double tap on the close button opens the app and takes the floating view away.
        repeat(2) { floating.findViewById<View>(R.id.iv_close1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) }
        // Two ACTION_DOWN events on the close button are taken as a double tap: MainActivity is
        // started and the floating view is removed from the window manager.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(floating in windows())
    }

    @Test
    fun weComHelperAsksForThePermissionsWeComAndTheWorkPhone() {
        // The controller is kept so the activity can be paused and resumed after the permissions
        // change.
        val controller = Robolectric.buildActivity(WxWorkPermissionShowActivity::class.java).setup()
        val helper = controller.get()
        // With neither permission granted, step 3 only shows a toast.
        helper.findViewById<View>(R.id.step3_btn).performClick()
        assertEquals("请先开启所需权限", ShadowToast.getTextOfLatestToast())
        // Each switch opens the system settings page for its permission.
        helper.item1.switch.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        helper.item2.switch.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Pausing and resuming makes the activity pick up the permissions that are now granted.
        controller.pause().resume()
        helper.findViewById<View>(R.id.step3_btn).performClick()
        // No WeCom launcher activity is registered in this test, so step 3 reports that it cannot
        // open it.
        assertEquals("可能未安装企业微信", ShadowToast.getTextOfLatestToast())

        // A user without the work IP phone gets its introduction instead.
        u1["usingWorkIpPhone"] = 0L
        // Reloads the user info so the client sees the server's change to usingWorkIpPhone.
        var loaded = false
        UserManager.shared.getUserInfo { loaded = true }
        waitFor { loaded }
        val intro = Robolectric.buildActivity(WxWorkPermissionShowActivity::class.java).setup().get()
        // A new helper built for such a user shows a toast, opens BrowserActivity on the
        // introduction page and finishes itself.
        assertEquals("尚未开通企业微信公费电话", ShadowToast.getTextOfLatestToast())
        val page = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, page.component!!.className)
        assertEquals("http://crm.m.callapp.example/static/pages/workIpPhoneIntroduce.html", page.dataString)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun aPushNotificationShowsWhatItCarriesAndOpensTheApp() {
        // The push's title, summary and taskId come as intent extras.
        val push = Robolectric.buildActivity(PushMsgTransferActivity::class.java,
            Intent().putExtra("title", "新任务").putExtra("summary", "今日任务已下发").putExtra("taskId", "t1")).setup().get()
        val launch = shadowOf(push).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, launch.component!!.className)
        // The LaunchActivity intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // One log line under the tag "test" holds all three values.
        assertTrue(ShadowLog.getLogsForTag("test").any { "今日任务已下发" in it.msg && "新任务" in it.msg && "taskId=t1" in it.msg })
    }

    @Test
    fun anUncaughtExceptionIsWrittenToTheCrashLog() {
        val crashLog = File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}/crashLog")
        // join returns once the thread has died of the exception; the default uncaught handler in
        // place then writes the file, so the folder is polled until some file holds the
        // exception's class and message.
        Thread { throw IllegalStateException("崩溃测试") }.apply { start(); join() }
        waitFor { crashLog.listFiles()?.any { "IllegalStateException: 崩溃测试" in it.readText() } == true }
    }

    @Test
    fun testActivityButtonsRunTheLanGroup() {
        // CALL_PHONE is granted so the call buttons can start a dial intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        test.findViewById<View>(R.id.call1).performClick()
        var call: Intent? = null
        waitFor { call = shadowOf(app).nextStartedActivity; call != null }
        assertEquals("tel:10086", call!!.dataString)
        // The dial intent names phone account id "1".
        assertEquals("1", call!!.getParcelableExtra<PhoneAccountHandle>("android.telecom.extra.PHONE_ACCOUNT_HANDLE")!!.id)
        // Before the group is up: a refused connection, nothing to count, call or send, and no button's thread fails.
        val crashes = mutableListOf<Throwable>()
        // Swaps in a handler that collects exceptions from the buttons' threads; the old one is
        // restored before the list is checked.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // The address the member connects to.
        test.findViewById<EditText>(R.id.but_333).setText("127.0.0.1")
        test.findViewById<View>(R.id.but_3).performClick()
        // The first connect comes before any server exists, so it must fail and log.
        waitFor { ShadowLog.getLogsForTag("SocketClient").any { it.msg.startsWith("连接组群失败") } }
        // With no group, the count, call and send buttons must run without throwing.
        listOf(R.id.but_4, R.id.but_5, R.id.but_33).forEach { test.findViewById<View>(it).performClick() }
        assertEquals("当前有0个socket链接进来了", ShadowToast.getTextOfLatestToast())
        // but_2 starts the server, and but_222 then shows its address.
        test.findViewById<View>(R.id.but_2).performClick()
        waitFor { test.findViewById<TextView>(R.id.but_222).text.endsWith(":12306") }
        // serverSocket is private, so it is read by reflection; the test waits for it so the
        // server is listening before the member connects.
        val listening = SocketServer::class.java.getDeclaredField("serverSocket").apply { isAccessible = true }
        waitFor { listening.get(SocketServer.getInstance()) != null }
        test.findViewById<View>(R.id.but_3).performClick()
        // The member's connection is now in the server's client list.
        waitFor { SocketServer.getInstance().clientSocketList.size == 1 }
        test.findViewById<View>(R.id.but_4).performClick()
        assertEquals("当前有1个socket链接进来了", ShadowToast.getTextOfLatestToast())
        // The group sends the call to the member, which dials it, once the member has reported its SIM card.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("89860001").setSimSlotIndex(0).buildSubscriptionInfo())
        // The first but_5 only gets the member to report its one SIM; the second, after that
        // report, makes the member dial.
        test.findViewById<View>(R.id.but_5).performClick()
        waitFor { SocketServer.getInstance().clientSocketList[0].simCardInfoList?.size == 1 }
        test.findViewById<View>(R.id.but_5).performClick()
        var dial: Intent? = null
        waitFor { dial = shadowOf(app).nextStartedActivity; dial != null }
        assertEquals("tel:10086", dial!!.dataString)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
        // Both are singletons, closed at the end of the test.
        SocketClient.getInstance().toClose()
        SocketServer.getInstance().toClose()
    }

    @Test
    fun anUpdateIsDownloadedSavedAndHandedToTheInstaller() {
        // Install permission already held, so the download goes straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { latestAlert("软件版本更新") != null }
        // The positive button of the update dialog starts the download.
        latestAlert("软件版本更新")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        waitFor { install = shadowOf(app).nextStartedActivity; install != null }
        // The downloaded package is saved under the root dir with the body the API serves.
        val apk = File(FileUtils.getRootDir(), "com.zy.callrecord/installfile/call2_release.apk")
        assertEquals("app package, version 1", apk.readText())
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The installer gets a FileProvider content URI for the saved file under the release
        // authority; this relies on setUp clearing the root cache for this test's storage.
        assertEquals(FileProvider.getUriForFile(app, "com.zy.callrecord_release.fileprovider", apk), install!!.data)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // Afterwards the latest alert offers to open the download folder.
        assertEquals("打开下载目录", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun aFailedUpdateDownloadSaysSoAndClosesItsDialog() {
        api.state.table("app")[0]["appDownloadUrl"] = "http://www.appupdate.example/Download/Android/none" // not served
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { latestAlert("软件版本更新") != null }
        latestAlert("软件版本更新")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "下载失败，请稍后重试" }
        // The progress dialog shown during the download is closed after the failure.
        assertFalse(latestAlert("软件版本更新中(请勿离开)")!!.isShowing)
    }

    @Test
    fun aForcedUpdateWaitsForTheInstallPermission() {
        api.state.table("app")[0]["appUpdateAction"] = 2L // downloads at once
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { latestAlert("请允许安装未知应用的权限") != null }
        // Drains every recorded activity start until none is left, keeping only their actions.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES in started)
        assertFalse(Intent.ACTION_VIEW in started) // no installer before the permission
        // Once the permission is granted and the dialog confirmed, the installer starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        latestAlert("请允许安装未知应用的权限")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
