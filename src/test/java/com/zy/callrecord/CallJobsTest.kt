/*
 * Runs the app's main screens and call panels end to end under Robolectric, against an in-memory
 * phone book, a fake call log and an API server started for each test. FakeContacts keeps
 * raw-contact rows in a static list that the app reads and writes through the contacts provider,
 * and the tests read it back with names(). Each test resets static state in phoneBook(), then
 * calls startMain(), which registers the providers, logs in and waits until the first sync has
 * filled the local database. After that the test drives views with press, tap, tab and settle, and
 * checks the toasts, dialogs, started intents, local DAO rows, server tables and contact names.
 */
package com.zy.callrecord

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.dialog.CallAutoTipsDialog
import com.zy.callrecord.dialog.CallNumWarningForbidDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.call.CallRootFragment
import com.zy.callrecord.fragment.call.RecordDetailFragment
import com.zy.callrecord.fragment.customer.CreateFragment
import com.zy.callrecord.fragment.customer.CustomerRootFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.fragment.study.ScrollView
import com.zy.callrecord.fragment.study.StudySkillsRootFragment
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.service.CallForeGroundService
import com.zy.callrecord.service.FloatingCallMarkPanelService
import com.zy.callrecord.service.FloatingCallTipsService
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.bottomBar.BottomBar
import com.zy.callrecord.utils.network.KYNetwork
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import me.yokeyword.fragmentation.SupportFragment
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/** The phone's contacts: name and phone data rows of raw contacts; a contact's id is not its raw contact's (raw + 100). */
class FakeContacts : ContentProvider() {
    /**
     * Shared by every provider instance and by the tests, so phoneBook() clears rows before each
     * test; nextId is never reset, so ids keep growing across tests.
     */
    companion object {
        /**
         * Each row is a column map; values keep their Kotlin types, and matching compares them as
         * strings.
         */
        val rows = mutableListOf<MutableMap<String, Any?>>()
        private var nextId = 1L

        /**
         * Uses three ids from one counter. On a fresh counter, add("张先生", …) takes raw 1, gives
         * the name row _id 2 and the phone row _id 3, and sets contact_id to 101 on both rows.
         */
        fun add(name: String, phone: String) {
            val raw = nextId++
            rows += mutableMapOf("_id" to nextId++, "raw_contact_id" to raw, "contact_id" to raw + 100, "mimetype" to StructuredName.CONTENT_ITEM_TYPE, "data2" to name)
            rows += mutableMapOf("_id" to nextId++, "raw_contact_id" to raw, "contact_id" to raw + 100, "mimetype" to Phone.CONTENT_ITEM_TYPE, "data1" to phone)
        }

        /**
         * Compares ids as strings, so a Long 1 and a String "1" both match.
         */
        private fun nameOf(raw: Any?) = rows.firstOrNull { "${it["raw_contact_id"]}" == "$raw" && it["mimetype"] == StructuredName.CONTENT_ITEM_TYPE }?.get("data2")

        /** The names of the contacts that hold a number. */
        fun names(phone: String) = rows.filter { it["data1"] == phone && it["mimetype"] == Phone.CONTENT_ITEM_TYPE }.map { nameOf(it["raw_contact_id"]) }
    }

    /** Rows whose columns equal the arguments, for selections such as "mimetype=? and raw_contact_id=?". */
    private fun matching(selection: String?, args: Array<String>?) = rows.filter { row ->
        selection == null || selection.split(" and ").withIndex().all { (i, c) -> "${row[c.substringBefore("=").trim()]}" == args!![i] }
    }

    /**
     * Serves both the raw data table and Phone.CONTENT_URI from the same rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Narrows by the selection first. For Phone.CONTENT_URI it then keeps only the phone rows
        // and adds a display_name taken from the same raw contact's name row.
        var found: List<Map<String, Any?>> = matching(selection, args)
        if (uri == Phone.CONTENT_URI) found = found.filter { it["mimetype"] == Phone.CONTENT_ITEM_TYPE }
            .map { it + mapOf("display_name" to nameOf(it["raw_contact_id"])) }
        // Builds one cursor row per match, with columns in projection order. A column that the row
        // lacks comes out as null.
        return MatrixCursor(projection).apply { found.forEach { row -> addRow(projection!!.map { row[it] }) } }
    }

    /**
     * Takes an id even for a raw-contact insert that stores nothing. The returned URI ends in that
     * id, so the caller can use it as raw_contact_id on the data rows it inserts next.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        if (uri != ContactsContract.RawContacts.CONTENT_URI) rows += values!!.keySet().associateWith { values.get(it) }.toMutableMap().apply { put("_id", id); put("contact_id", values.getAsLong("raw_contact_id") + 100) }
        // For example, a RawContacts insert with nextId at 7 returns the URI ending in 7 and
        // stores no row.
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Writes every given column into each matching row in place and returns how many rows changed.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        matching(selection, args).onEach { row -> values!!.keySet().forEach { row[it] = values.get(it) } }.size

    /**
     * A raw-contact delete removes nothing and reports 0. Other URIs drop the matching data rows
     * and return their count.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (uri == ContactsContract.RawContacts.CONTENT_URI) 0 else matching(selection, args).also { rows.removeAll(it) }.size

    /**
     * Reports the provider as ready, because its data lives in the companion object.
     */
    override fun onCreate() = true
    /**
     * Declares no MIME type for any URI.
     */
    override fun getType(uri: Uri): String? = null
}

/** The dialler, call history, customer detail, customer add/edit/delete, customers, study and the call panels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CallJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server and its own
     * api.state tables.
     */
    private val api = ApiStandIn.start()
    /**
     * The application that the providers, permissions, services and toasts are registered on.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One clock reading per test, so call times such as now - 600000 and the dates expected in
     * rows come from the same base.
     */
    private val now = System.currentTimeMillis()

    /**
     * Runs before each test and resets static state that could otherwise carry over from an
     * earlier test.
     */
    @Before
    fun phoneBook() {
        // A new process: no user loaded yet, no warning confirmed.
        UserManager.shared.currentUserInfo = null
        // Cleared so the first over-limit call in a test shows its dialog again.
        CallNumWarningForbidDialog.hasWarningTipsed = false
        // Leaves exactly one contact, 张先生 on 13900000001, unless a test clears or adds rows before
        // startMain.
        FakeContacts.rows.clear()
        // This is the same number the server's customer table knows as 张先生.
        FakeContacts.add("张先生", "13900000001")
    }

    /**
     * Shuts down the server that api started for this test.
     */
    @After
    fun stop() = api.stop()

    // ---- the app as the user has it

    /** Logged in as the seed user, every permission allowed, the phone's call log holding [calls]; MainActivity synced. */
    private fun startMain(vararg calls: Array<Any>): MainActivity {
        // Grants every permission the app asks for, so no permission prompt interrupts the flows
        // under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS)
        // Allows overlay windows. The dialler test turns this off later to reach its permission
        // reminder.
        ShadowSettings.setCanDrawOverlays(true)
        // Must be set before MainActivity starts, because the first sync reads the call log.
        FakeCallLog.calls = calls.toList()
        // Providers are registered under the real authorities, so the app's CallLog and
        // ContactsContract queries reach the fakes.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        // Gives the activity a stored login, so it starts straight into the main screens.
        logIn()
        // setup() runs the activity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dao = App.mDaoSession
        // Waits until the sync is done: three tags, at least one customer, and one call record
        // with OperateType 1 per call handed in. startMain() with no calls therefore waits for
        // zero such records.
        settle {
            dao.tagDBDao.count() == 3L && dao.serviceCustomerDBDao.count() > 0 &&
                dao.callRecordDBDao.queryBuilder().where(CallRecordDBDao.Properties.OperateType.eq(1)).count() == calls.size.toLong()
        }
        return main
    }

    /** Lets the app's clock run (delayed posts, frames) until the condition holds. */
    private fun settle(condition: () -> Boolean) = waitFor { idle(50); condition() }

    /**
     * The main looper is paused under Robolectric, so the clock only moves here. idleFor runs
     * every task due within ms; idle(0) runs only the tasks already due.
     */
    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Indices in use are 0 for calls, 1 for customers, 3 for study and 4 for mine.
     */
    private fun tab(main: MainActivity, index: Int) {
        // The click is followed by idle(), so the fragment switch has happened when tab returns.
        main.findViewById<BottomBar>(R.id.bottomBar).getChildAt(index).performClick()
        idle()
    }

    /**
     * Finds a tab's root fragment through the MainFragment.instance reference; the tab does not
     * need to be the one showing.
     */
    private fun <T : SupportFragment> child(cls: Class<T>) = MainFragment.instance!!.findChildFragment(cls)

    /** The screen on top (MainFragment when no screen is pushed). */
    private fun top(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<SupportFragment>().last()

    /**
     * Searches depth first and returns the first visible TextView whose text equals the argument.
     * A view that is not VISIBLE hides itself and all of its children.
     */
    private fun View.find(text: String): View? = when {
        visibility != View.VISIBLE -> null
        // Button, EditText and RadioButton are TextViews, so buttons and fields match by their
        // label or content.
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }

    /**
     * On a miss, the error message lists the view's texts, which shows what was on screen. After
     * the click it idles 200 ms, so click handlers and fragment moves have run.
     */
    private fun View.tap(text: String) = requireNotNull(find(text)) { "no $text in ${texts()}" }.performClick().also { idle() }

    /**
     * The content of whichever dialog showed most recently, including one already dismissed.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The row (in a list of item_call_root_record rows) that shows a text. */
    private fun View.row(list: Int, text: String) = findViewById<RecyclerView>(list).let { rcv ->
        (0 until rcv.childCount).map { rcv.getChildAt(it) }.first { text in it.texts() }
    }

    /**
     * The keypad's adapter positions follow the string "123456789+0←". For example, '+' is
     * position 9, '0' is 10 and '←' is 11. Each key click is followed by idle(0), so its handler
     * runs before the next key.
     */
    private fun CallRootFragment.press(keys: String) = keys.forEach {
        requireView().findViewById<RecyclerView>(R.id.rcv_keys).findViewHolderForAdapterPosition("123456789+0←".indexOf(it))!!.itemView.performClick()
        idle(0)
    }

    /**
     * Pulls started activities from the queue until one matches. Intents passed over are consumed,
     * so a later search cannot find them.
     */
    private fun started(match: (Intent) -> Boolean) = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)

    /**
     * Returns null when no call was started since the last read, which is how tests show that no
     * call happened.
     */
    private fun calls(): Intent? = started { it.action == Intent.ACTION_CALL }

    /**
     * Keeps reading the activity queue until an ACTION_CALL turns up, because some calls start
     * only after a check or dialog finishes.
     */
    private fun waitCall(): Intent {
        var intent: Intent? = null
        settle { intent = calls(); intent != null }
        return intent!!
    }

    /**
     * Clearing the session empties greenDAO's entity cache, so the query reads the row as it is
     * now in the database. Returns null if no row has the number.
     */
    private fun customer(phone: String): ServiceCustomerDB? {
        App.mDaoSession.clear()
        return App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(ServiceCustomerDBDao.Properties.Phone.eq(phone)).list().firstOrNull()
    }

    /**
     * Reads the server's customer table directly. It throws if the number is absent.
     */
    private fun serverCustomer(phone: String) = api.state.table("customers").first { it["phone"] == phone }

    /**
     * Robolectric only records startService, so this takes the recorded intent for the class,
     * creating the service and delivering that intent with startId 1. Intents for other services
     * that come before it are consumed.
     */
    private fun <T : Service> service(cls: Class<T>): T {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == cls.name }
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /**
     * Sends the broadcast that the system sends on a call-state change, with the number in
     * EXTRA_INCOMING_NUMBER, then idles so receivers and the services they start run.
     */
    private fun phoneState(state: String, phone: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phone))
        idle()
    }

    /**
     * Lists the views added through the application's WindowManager, such as the in-call overlay,
     * in the order they were added.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    // ---- 1. dialler

    @Test
    fun dialerShowsTheNumberFiltersTheCustomersAndCalls() {
        // One call from a minute ago, so the records list has a number that the 139 filter must
        // hide.
        val main = startMain(arrayOf("13700000002", now - 60000, 2, 30, ""))
        SPTool.set("call_check_call_number_tip_away", 1) // 设置: 仅提醒异常号码
        // The calls tab's fragment is fetched first; switching to tab 1 and back to tab 0 makes it
        // show and lay out its lists.
        val call = child(CallRootFragment::class.java)
        tab(main, 1); tab(main, 0)
        val view = call.requireView()
        val keys = view.findViewById<View>(R.id.rcv_keys).texts()
        // Each key shows its digit followed by a letter line, which is empty for 1.
        assertEquals(listOf("1", "", "2", "ABC", "3", "DEF"), keys.take(6))
        assertEquals(listOf("+", "新增", "0", "", "←", "删除"), keys.takeLast(6))
        // Rebinding must give the same labels, so a key bound twice keeps its texts.
        view.findViewById<RecyclerView>(R.id.rcv_keys).adapter!!.notifyDataSetChanged() // bound again, e.g. on a re-layout
        idle()
        assertEquals(keys, view.findViewById<View>(R.id.rcv_keys).texts())
        settle { "13700000002" in view.findViewById<View>(R.id.rcv_records).texts() }

        // The filter is a prefix match: 13900000001 starts with 139 and shows as 张先生, while
        // 13700000002 drops out.
        call.press("139")
        assertTrue("139" in view.findViewById<View>(R.id.top_bar).texts())
        val found = view.findViewById<View>(R.id.rcv_records).texts()
        assertTrue("张先生" in found && "13700000002" !in found)
        // Typing 00000002 gives 13900000002. ← removes the last digit, and 1 completes
        // 13900000001, which the top bar shows in groups as "139 0000 0001".
        call.press("00000002←1")
        assertTrue(view.findViewById<View>(R.id.top_bar).texts().containsAll(listOf("139 0000 0001", "清空")))
        view.tap("拨打")
        // Returns once the number check has passed and the call intent has started.
        assertEquals("tel:13900000001", waitCall().data.toString())
        // Once the call starts, the top bar shows its 拨号盘 state again.
        assertTrue("拨号盘" in view.findViewById<View>(R.id.top_bar).texts())
        // The number was checked: its customer row keeps the check.
        assertEquals("未知区域", customer("13900000001")!!.area)
    }

    @Test
    fun dialerStopsAtTheDaysLinesWithoutANumberAndWithoutTheOverlay() {
        // Two calls at now - 2 and now - 1, so both fall on today.
        startMain(arrayOf("13700000002", now - 2, 2, 30, ""), arrayOf("13700000003", now - 1, 2, 0, ""))
        // Number checks are off, so the day-count lines and the overlay check are the only things
        // that can stop a call.
        SPTool.set("call_check_call_number_status_self", 0) // 设置: no number check
        // With a warning line of 2 and two calls logged, the next call shows the warning. The
        // forbid line of 3 is not reached yet.
        SPTool.set("call_call_num_warning_tips", 2)
        SPTool.set("call_call_num_forbid_tips", 3)
        val call = child(CallRootFragment::class.java)
        val view = call.requireView()
        // With no digits entered, the app shows the empty-number toast and starts no call.
        view.tap("拨打")
        assertEquals("拨打号码不能为空", ShadowToast.getTextOfLatestToast())

        // Two outgoing calls today: the warning line; the user goes on.
        call.press("13700000004")
        view.tap("拨打")
        assertTrue("今日呼出量过多已超2个,为避免封号,请勿继续拨打" in dialog().texts())
        dialog().tap("继续拨打")
        assertEquals("tel:13700000004", waitCall().data.toString())

        // The forbid line: only 关闭.
        SPTool.set("call_call_num_forbid_tips", 2)
        call.press("13700000004")
        view.tap("拨打")
        assertTrue("今日呼出量已超2个达到禁止线,为避免封号,已禁止继续拨打" in dialog().texts() && "继续拨打" !in dialog().texts())
        dialog().tap("关闭")
        assertNull(calls())

        // No overlay permission: the reminder, no call.
        SPTool.set("call_call_num_forbid_tips", 80)
        ShadowSettings.setCanDrawOverlays(false)
        call.press("13700000004")
        view.tap("拨打")
        assertTrue("权限提醒" in dialog().texts())
        assertNull(calls())
    }

    @Test
    fun numberCheckTipLetsTheUserCallAnywayOrNotAndAsksForChecksWhenNoneAreLeft() {
        // Starts with an empty call log, so the dialler's day-count lines do not come into play.
        val main = startMain()
        SPTool.set("call_check_call_number_tip_away", 1)
        val call = child(CallRootFragment::class.java)
        val view = call.requireView()
        // The first round is cancelled and the second goes ahead, so exactly one call must come
        // out for the same number.
        for (choice in listOf("取消", "拨打")) {
            call.press("13900000010")
            view.tap("拨打")
            // The check runs against the server and the dialog opens later, so the test waits for
            // it to show with the check's text.
            settle { ShadowDialog.getLatestDialog()?.isShowing == true && "未知区域-可能是空号，是否继续拨打?" in dialog().texts() }
            dialog().tap(choice)
        }
        // Only the round answered with 拨打 starts a call; the following assertNull shows the
        // cancelled round did not.
        assertEquals("tel:13900000010", waitCall().data.toString())
        assertNull(calls())
        // The check's result is stored on the customer row even though the number had no customer
        // before.
        assertEquals("可能是空号", customer("13900000010")!!.checkTip)

        // Sets the enterprise's numCheck count to 0, which brings up the 充值提醒 dialog for the next
        // check.
        api.state.table("enterprises")[0]["numCheck"] = 0L
        call.press("13900000011")
        view.tap("拨打")
        settle { "充值提醒" in dialog().texts() }
        dialog().tap("确定")
        // 确定 takes the user to the account screen.
        assertTrue(top(main) is AccountFirstFragment)
        assertNull(calls())
    }

    // ---- 2. call history

    @Test
    fun callHistoryShowsNumbersNewestFirstAndOpensTheCustomer() {
        // 13900000001 has two calls and 13700000002 has one. The list shows one row per number,
        // ordered by each number's newest call.
        val main = startMain(arrayOf("13900000001", now - 3600000, 1, 40, ""), arrayOf("13700000002", now - 1800000, 2, 0, ""),
            arrayOf("13900000001", now - 600000, 2, 65, ""))
        val view = child(CallRootFragment::class.java).requireView()
        tab(main, 1); tab(main, 0)
        val date = SimpleDateFormat("MM-dd HH:mm")
        // Seven texts per row, so 14 means exactly two rows.
        settle { view.findViewById<View>(R.id.rcv_records).texts().size == 14 }
        // 13900000001 shows 张先生 and its newest time, now - 600000. 13700000002 has no name, so its
        // name and tag texts are empty.
        assertEquals(listOf("张先生", "", "13900000001", "未知区域", "有意向",
                date.format(Date(now - 600000)), "详情", "13700000002", "", "未知区域", "", "", date.format(Date(now - 1800000)), "详情"), view.findViewById<View>(R.id.rcv_records).texts())
        val row = view.row(R.id.rcv_records, "张先生")
        // The newest call of 13900000001 has type 2 and lasted 65 s, and its row shows
        // icon_call_outpick.
        assertEquals(R.drawable.icon_call_outpick, shadowOf(row.findViewById<ImageView>(R.id.iv_type).drawable).createdFromResId)
        // The right part of a row opens the customer's detail screen.
        row.findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        assertTrue(top(main).requireView().texts().containsAll(listOf("客户信息", "张先生", "13900000001")))
    }

    // ---- 3. customer detail

    @Test
    fun customerDetailShowsTheCustomerAndCallsAndPlaysARecording() {
        // The file name holds the number, and the file sits in the folder that
        // call_record_voice_path points to.
        val recording = File(app.filesDir, "rec/13900000001_out.mp3").apply { parentFile!!.mkdirs(); writeText("voice") }
        // The 65 s call that starts at now - 600000 ends at now - 535000. The file is modified 5 s
        // later, at now - 530000.
        recording.setLastModified(now - 600000 + 70000)
        SPTool.set("call_record_voice_path", recording.parent)
        // Gives the player a 65000 ms length with no preparation delay, so the player shows 01:05
        // right away.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.path), ShadowMediaPlayer.MediaInfo(65000, 0))
        val main = startMain(arrayOf("13900000001", now - 3600000, 1, 40, ""), arrayOf("13900000001", now - 600000, 2, 65, ""))
        SPTool.set("call_check_call_number_tip_away", 1)
        val view = child(CallRootFragment::class.java).requireView()
        tab(main, 1); tab(main, 0)
        settle { "张先生" in view.findViewById<View>(R.id.rcv_records).texts() }
        view.row(R.id.rcv_records, "张先生").findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        val detail = top(main) as RecordDetailFragment
        // Page 1 of the detail's pager holds the call list.
        detail.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        val texts = detail.requireView().texts()
        assertTrue(texts.containsAll(listOf("张", "张先生", "13900000001", "状态：正常", "标签：有意向")))
        assertTrue(texts.any { it.startsWith("联系：20") })
        val records = detail.requireView().findViewById<RecyclerView>(com.zy.callrecord_release.R.id.rcv_records)
        // Dates (texts starting with "20") are dropped. The newest call comes first and is the
        // only one with 录音. Its 65 s shows as 01:05 and the 40 s call as 00:40.
        assertEquals(listOf("时长：01:05", "呼出已接", "录音", "时长：00:40", "呼入已接"), records.texts().filter { !it.startsWith("20") })

        // The recording plays in the player: progress, pause, close.
        records.getChildAt(0).findViewById<View>(R.id.iv_voice).performClick()
        idle(0)
        assertEquals("播放录音：${recording.path}", ShadowToast.getTextOfLatestToast())
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        val player = popup.contentView
        assertEquals(listOf("00:00", "01:05"), player.texts())
        // After 2 s the player shows 00:02 played and 01:03 left, since 65 − 2 = 63.
        idle(2000)
        waitFor { player.texts() == listOf("00:02", "01:03") }
        player.findViewById<View>(R.id.iv_play_status).performClick()
        // While paused, 3 s pass with no progress.
        idle(3000)
        player.findViewById<View>(R.id.iv_play_status).performClick()
        idle(1000)
        // One more second after resuming gives 00:03 and 01:02.
        waitFor { player.texts() == listOf("00:03", "01:02") }
        player.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(popup.isShowing)

        // 编辑 opens the edit screen; 拨打 calls.
        detail.requireView().tap("编辑")
        assertTrue("编辑客户" in top(main).requireView().texts())
        // Back leaves the edit screen and returns to the detail.
        main.onBackPressed()
        idle()
        detail.requireView().findViewById<View>(R.id.rl_call).performClick()
        assertEquals("tel:13900000001", waitCall().data.toString())

        // Leaving by the back key stops the recording too.
        records.getChildAt(0).findViewById<View>(R.id.iv_voice).performClick()
        idle(0)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
        // Back on the detail closes the player's popup as well as the screen.
        main.onBackPressed()
        idle()
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
    }

    // ---- 4. add, edit, delete a customer

    @Test
    fun addEditAndDeleteACustomer() {
        // Adds a second contact, so the create screen can fill a name from the phone book.
        FakeContacts.add("赵六", "13600000006")
        val main = startMain()
        val call = child(CallRootFragment::class.java)
        call.press("+")
        var create = top(main).requireView()
        assertTrue("新增客户" in create.texts())
        val mobile = create.findViewById<EditText>(R.id.et_mobile)
        // Moving focus from the mobile field to the name field starts the lookup by number, which
        // fills 赵六 and shows a toast.
        mobile.setText("13600000006")
        mobile.requestFocus()
        create.findViewById<EditText>(R.id.et_name).requestFocus()
        settle { create.findViewById<EditText>(R.id.et_name).text.toString() == "赵六" }
        assertEquals("获取到手机通讯录里名称", ShadowToast.getTextOfLatestToast())
        create.findViewById<EditText>(R.id.et_name).setText("赵总")
        // 再联系 picks the tag that is stored as t2.
        create.tap("再联系")
        create.tap("保存")
        settle { top(main) is MainFragment }
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast())
        // The saved row carries tag t2, operateType 1 and deleted 0.
        customer("13600000006")!!.run { assertEquals(listOf("赵总", "t2", 1, 0), listOf(name, tagId, operateType, deleted)) }
        assertEquals("赵总", serverCustomer("13600000006")["name"])
        // The phone's contact 赵六 is renamed rather than duplicated, so names() returns one entry.
        settle { FakeContacts.names("13600000006") == listOf("赵总") }

        // Edit it from its detail (found by typing its number).
        call.press("136")
        call.requireView().row(R.id.rcv_records, "赵总").findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        val detail = top(main) as RecordDetailFragment
        assertTrue("标签：再联系" in detail.requireView().texts())
        detail.requireView().tap("编辑")
        create = top(main).requireView()
        // When editing, the number cannot be changed.
        assertFalse(create.findViewById<EditText>(R.id.et_mobile).isFocusable)
        create.findViewById<EditText>(R.id.et_name).setText("赵总监")
        // 有意向 changes the tag to t1, which the server row shows after saving.
        create.tap("有意向")
        create.tap("保存")
        // Saving an edit returns to the detail screen it was opened from, which shows the new
        // values.
        settle { top(main) === detail }
        assertTrue(detail.requireView().texts().containsAll(listOf("赵总监", "标签：有意向")))
        assertEquals(listOf("赵总监", "t1"), serverCustomer("13600000006").let { listOf(it["name"], it["tagId"]) })
        settle { FakeContacts.names("13600000006") == listOf("赵总监") }

        // Delete asks first.
        detail.requireView().tap("编辑")
        // 删除 on the edit screen asks for confirmation before deleting.
        top(main).requireView().tap("删除")
        assertTrue("确认删除该客户？" in dialog().texts())
        dialog().tap("确定")
        settle { top(main) === detail }
        assertTrue("状态：已删除" in detail.requireView().texts())
        // The delete only marks the customer: the local row and the server row both stay, with
        // deleted = 1.
        assertEquals(1, customer("13600000006")!!.deleted)
        assertEquals(1L, serverCustomer("13600000006")["deleted"])
    }

    @Test
    fun createChecksPhoneNameDuplicatesAndServerRefusalsAndDeleteCanBeCancelled() {
        // This number appears in the call history and in the phone book, but is no customer on the
        // server.
        FakeContacts.add("钱七", "13700000002")
        val main = startMain(arrayOf("13700000002", now - 1000, 2, 0, ""))
        val call = child(CallRootFragment::class.java)
        call.press("+")
        val create = top(main).requireView()
        // Validation checks the number first and the name second.
        create.tap("保存")
        assertEquals("请输入客户的手机号码", ShadowToast.getTextOfLatestToast())
        val mobile = create.findViewById<EditText>(R.id.et_mobile)
        mobile.setText("13900000001")
        create.tap("保存")
        assertEquals("请输入客户的姓名", ShadowToast.getTextOfLatestToast())
        // Moving focus off a number that already belongs to a customer shows the exists toast,
        // fills the stored name and turns the number red.
        mobile.requestFocus()
        create.findViewById<EditText>(R.id.et_name).requestFocus()
        idle()
        assertEquals("该号码的客户已经存在", ShadowToast.getTextOfLatestToast())
        assertEquals("张先生", create.findViewById<EditText>(R.id.et_name).text.toString())
        assertEquals(app.getColor(R.color.red), mobile.currentTextColor)
        main.onBackPressed()
        idle()

        // A number of the history that is no customer: the server refuses its edit, the screen stays.
        tab(main, 1); tab(main, 0)
        settle { "13700000002" in call.requireView().findViewById<View>(R.id.rcv_records).texts() }
        // Opens the detail of the number that has no customer.
        call.requireView().row(R.id.rcv_records, "13700000002").findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        top(main).requireView().tap("编辑")
        val edit = top(main)
        edit.requireView().findViewById<EditText>(R.id.et_name).setText("钱七")
        edit.requireView().tap("保存")
        // The server refuses the edit with 客户不存在, and the screen stays open.
        settle { ShadowToast.getTextOfLatestToast() == "客户不存在" }
        assertTrue(top(main) === edit)
        // The first back leaves the edit screen and the second leaves the detail.
        main.onBackPressed(); main.onBackPressed()
        idle()

        // Delete cancelled: the customer stays.
        tab(main, 1)
        child(CustomerRootFragment::class.java).requireView().row(R.id.rcv_customers, "张先生")
            .findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        top(main).requireView().tap("编辑")
        top(main).requireView().tap("删除")
        // Cancelling the dialog keeps the user on the edit screen and leaves the customer
        // undeleted in both places.
        dialog().tap("取消")
        assertTrue(top(main) is CreateFragment)
        assertEquals(0, customer("13900000001")!!.deleted)
        assertEquals(0L, serverCustomer("13900000001")["deleted"])
    }

    @Test
    fun createKeepsNoContactOfANumberTypedBeforeTheNumberOfAStoredCustomer() {
        // Replaces the seeded phone book, so 13900000001 appears under a name other than the
        // stored customer's.
        FakeContacts.rows.clear()
        FakeContacts.add("老张", "13900000001") // 张先生's number, under another name in the phone
        FakeContacts.add("赵六", "13600000006")
        val main = startMain()
        child(CallRootFragment::class.java).press("+")
        val create = top(main).requireView()
        val (mobile, name) = listOf(R.id.et_mobile, R.id.et_name).map { create.findViewById<EditText>(it) }
        // The first number fills in the phone book's 赵六. The second belongs to a stored customer,
        // whose name 张先生 replaces the phone book's 老张.
        for ((number, shown) in listOf("13600000006" to "赵六", "13900000001" to "张先生")) {
            mobile.setText(number)
            mobile.requestFocus()
            name.requestFocus()
            settle { name.text.toString() == shown }
        }
        idle()
        // Saving writes only the number that is in the field now: 13900000001 is renamed to 张先生,
        // and 赵六, typed earlier, is left as it was.
        create.tap("保存")
        settle { FakeContacts.names("13900000001") == listOf("张先生") }
        assertEquals(listOf("赵六"), FakeContacts.names("13600000006"))
    }

    // ---- 5. customers

    @Test
    fun customersListOpensAndAddsInTheTabAndFromMine() {
        val main = startMain()
        // Tab 1 is the customers list.
        tab(main, 1)
        val customers = child(CustomerRootFragment::class.java).requireView()
        assertTrue(customers.texts().containsAll(listOf("客户", "新增", "张先生", "13900000001", "有意向")))
        customers.row(R.id.rcv_customers, "张先生").findViewById<View>(R.id.ll_call_root_record_right).performClick()
        idle()
        assertTrue(top(main) is RecordDetailFragment && "张先生" in top(main).requireView().texts())
        main.onBackPressed()
        idle()

        // Adding from the customers tab updates that list and the phone book.
        customers.tap("新增")
        val create = top(main).requireView()
        create.findViewById<EditText>(R.id.et_mobile).setText("13600000008")
        create.findViewById<EditText>(R.id.et_name).setText("孙八")
        create.tap("保存")
        settle { "孙八" in customers.texts() }
        settle { FakeContacts.names("13600000008") == listOf("孙八") }

        tab(main, 4)
        // The mine tab opens the same customers list as a pushed screen, and back returns to
        // MainFragment.
        child(com.zy.callrecord.fragment.mine.MineRootFragment::class.java).requireView().findViewById<View>(R.id.ll_fg_mine_customer).performClick()
        idle()
        assertTrue(top(main) is CustomerRootFragment && top(main).requireView().texts().containsAll(listOf("张先生", "孙八")))
        main.onBackPressed()
        idle()
        assertTrue(top(main) is MainFragment)
    }

    // ---- 6. study

    @Test
    fun studyShowsTypesAndArticlesPagesOnScrollingAndOpensThem() {
        // Adds 25 articles of type a1 to the server, on top of its seeded ones.
        for (i in 1..25) api.state.table("articles") += mutableMapOf<String, Any>("id" to "n$i", "typeId" to "a1", "title" to "第${i}篇", "headImgUrl" to "")
        val main = startMain()
        tab(main, 3)
        val view = child(StudySkillsRootFragment::class.java).requireView()
        settle { view.texts().containsAll(listOf("开场话术", "异议处理", "三十秒开场白", "如何确认对方是决策人")) }
        val list = view.findViewById<RecyclerView>(R.id.list_item)
        // 19 items are listed before any scrolling.
        assertEquals(19, list.adapter!!.itemCount)
        val scroll = view.findViewById<ScrollView>(R.id.sv_panel)
        // Scrolls to the bottom, which asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // Scrolling on at the bottom while that page is on its way asks for it once.
        scroll.scrollBy(0, -1)
        scroll.scrollBy(0, 1)
        // 26 items means one more page arrived.
        settle { list.adapter!!.itemCount == 26 }
        // Once no request is running and the looper has idled, the count is still 26, so the page
        // came in once.
        waitFor { KYNetwork.client.dispatcher().runningCallsCount() == 0 }
        idle()
        assertEquals(26, list.adapter!!.itemCount)

        // Opens the first listed article in BrowserActivity at its static URL.
        list.getChildAt(0).performClick()
        val article = started { it.component?.className == BrowserActivity::class.java.name }!!
        assertTrue(article.data.toString().endsWith("/static/article/p2"))

        // Choosing the second type changes the panel's title, and tapping the title opens that
        // article.
        view.findViewById<RecyclerView>(R.id.list_type_item).getChildAt(1).performClick()
        settle { view.findViewById<TextView>(R.id.tv_paneltitle).text.toString() == "客户说太贵了" }
        view.findViewById<View>(R.id.tv_paneltitle).performClick()
        assertTrue(started { it.component?.className == BrowserActivity::class.java.name }!!.data.toString().endsWith("/static/article/p3"))
    }

    // ---- 7. in-call panel and after-call remark panel

    @Test
    fun inCallPanelShowsTheCustomerAndTheRemarkPanelSavesAndSendsTheTagsSms() {
        // Starts with an empty call log and the seeded customer 张先生.
        startMain()
        service(CallForeGroundService::class.java)
        // An off-hook state for a known number makes the foreground service start
        // FloatingCallTipsService.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "13900000001")
        service(FloatingCallTipsService::class.java)
        // The tips overlay is the last window added.
        val tips = overlays().last()
        assertTrue(tips.texts().containsAll(listOf("张先生", "有意向")))

        // When the call goes idle, the tips are removed and the after-call panel service starts.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "13900000001")
        assertFalse(tips.isAttachedToWindow)
        val panel = service(FloatingCallMarkPanelService::class.java).inflate!!
        assertTrue(panel.isAttachedToWindow)
        assertTrue("13900000001" in panel.texts())
        val name = panel.findViewById<EditText>(R.id.tv_name_tip)
        assertEquals("张先生", name.text.toString())
        // The panel starts with the customer's current name and tag.
        assertTrue((panel.find("有意向") as RadioButton).isChecked)
        name.setText("张总")
        // 发送短信 saves the panel, opens the SMS app with the text for this tag, and closes the
        // panel.
        panel.tap("发送短信")
        var sms: Intent? = null
        settle { sms = started { it.action == Intent.ACTION_SENDTO }; sms != null }
        assertEquals("smsto:13900000001", sms!!.data.toString())
        assertEquals("您好，我是王经理，资料已发送，有事请拨13800000000。", sms!!.getStringExtra("sms_body"))
        assertFalse(panel.isAttachedToWindow)
        // The change is saved locally with operateType 0, which marks it as not uploaded yet.
        assertEquals(listOf("张总", 0), customer("13900000001")!!.let { listOf(it.name, it.operateType) })
        settle { FakeContacts.names("13900000001") == listOf("张总") }

        // Uploaded on the next sync.
        RequestApiManager.shared.requestForUploadCustoemrList()
        settle { customer("13900000001")!!.operateType == 1 }
        assertEquals("张总", serverCustomer("13900000001")["name"])
    }

    @Test
    fun remarkPanelSavesANewNumberWithoutSms() {
        startMain()
        service(CallForeGroundService::class.java)
        // 13700000002 belongs to no customer.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "13700000002")
        service(FloatingCallTipsService::class.java)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "13700000002")
        val service = service(FloatingCallMarkPanelService::class.java)
        val first = service.inflate!!
        // A second start while the first panel is still open removes it and shows a new one.
        service.onStartCommand(null, 0, 2) // the next call ends with this panel still open: it is replaced
        assertFalse(first.isAttachedToWindow)
        val panel = service.inflate!!
        panel.findViewById<EditText>(R.id.tv_name_tip).setText("钱七")
        panel.tap("再联系")
        // 保存 with no SMS request starts no SENDTO activity.
        panel.tap("保存")
        assertFalse(panel.isAttachedToWindow)
        assertNull(started { it.action == Intent.ACTION_SENDTO })
        // The new number is stored locally with tag t2 and operateType 0, and a contact 钱七 is
        // added to the phone book.
        customer("13700000002")!!.run { assertEquals(listOf("钱七", "t2", 0), listOf(name, tagId, operateType)) }
        settle { FakeContacts.names("13700000002") == listOf("钱七") }
    }

    @Test
    fun afterCallTipsStayForANameTypedInTheirLastSecond() {
        var goneOn = false
        // The first callback records that the tips went on; the second is not used here.
        CallAutoTipsDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), "13900000001").show({ goneOn = true }, {})
        val tips = ShadowDialog.getLatestDialog()
        val close = tips.findViewById<TextView>(R.id.btn_close)
        // Waits for the countdown to reach its last second.
        settle { close.text == "关闭(1)" }
        // Typing a name in that last second stops the countdown, so the dialog stays and the first
        // callback is never called.
        tips.findViewById<EditText>(R.id.tv_name_tip).requestFocus()
        settle { close.text == "关闭" }
        assertEquals(listOf(true, false), listOf(tips.isShowing, goneOn))
    }
}
