/*
 * Drives the app's 线索 tab end to end under Robolectric. Each test logs in, builds MainActivity,
 * opens the tab and acts through taps on texts, popup menus, picker dialogs and list rows, while
 * ApiStandIn answers network calls from its state tables. Helpers find views by their exact
 * visible text, pump the main looper between steps, and poll the screen until the expected texts
 * appear, since downloads, checks and imports finish on other threads. Results are checked both on
 * screen and in the greenDao tables reached through App.mDaoSession.
 */
package com.zy.callrecord

import android.Manifest
import android.app.AlertDialog
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.CallLog
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zy.callrecord.activity.MainActivity
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.dialog.CallNumWarningForbidDialog
import com.zy.callrecord.dialog.ProgressShowDialog
import com.zy.callrecord.dialog.SingleCallCheckTipsDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.fragment.task.CluesNotCalledFragment
import com.zy.callrecord.fragment.task.CluesRootFragment
import com.zy.callrecord.fragment.task.TaskDetailListFragment
import com.zy.callrecord.fragment.task.TaskRootFragment
import com.zy.callrecord.greenDao.greenModel.CallRecordDB
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.service.CallForeGroundService
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.bottomBar.BottomBar
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.date.DateUtils
import com.zy.callrecord.utils.network.KYNetwork
import java.io.File
import java.util.Date
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The 线索 tab's jobs as a user runs them: MainActivity's 线索 tab (the seed task's three numbers download into
 * 待拨打 when it opens), its + menu, the tab menus and the screens they push, against the API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CluesJobsTest {
    /**
     * Started anew for each test, since JUnit builds one instance per test; stop() shuts it down
     * afterwards, and tests edit api.state tables before the screens ask for them.
     */
    private val api = ApiStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The seed task's numbers in ascending order, so assertions compare them against sorted lists
     * rather than display order.
     */
    private val taskPhones = listOf("13900000011", "13900000021", "13900000031")
    private lateinit var main: MainActivity

    @Before
    fun logInAsAFreshStart() {
        // Granted before the activity is built so its permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE)
        // Registers FakeCallLog under the call-log authority, so the app's CallLog queries are
        // answered by FakeCallLog.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        // What a new process starts with (these live in statics, and the tests share one JVM).
        CluesNotCalledFragment.isActivited = true
        CluesRootFragment.isActivited = true
        CallNumWarningForbidDialog.hasWarningTipsed = false
        // Clearing the saved account before logIn() makes every test start from the same login,
        // not one a previous test left behind.
        UserManager.shared.clearLocalAccountInfo()
        logIn()
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist for findViewById.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = api.stop()

    /**
     * The BottomBar's third child opens this tab; the default count 3 is the seed task's three
     * numbers, and a test that adds two clues calls openClues(5).
     */
    private fun openClues(count: Int = 3) {
        main.findViewById<BottomBar>(R.id.bottomBar).getChildAt(2).performClick()
        waitShows("待拨打($count)")
    }

    /** Like waitFor, for texts on the screen; a pre-check of 1000 numbers takes longer than 10 s on a busy machine. */
    private fun waitShows(vararg shown: String, seconds: Int = 10) {
        // Deadline in milliseconds: the default 10 s gives now + 10000, the province import passes
        // 60 for now + 60000.
        val end = System.currentTimeMillis() + seconds * 1000
        // Each round sleeps 10 ms to let background work progress, then idles the main looper so
        // results posted there reach the views; past the deadline it fails listing the texts
        // actually on screen.
        while (!texts().containsAll(shown.asList())) {
            if (System.currentTimeMillis() > end) throw AssertionError("${shown.asList()} not in ${texts()}")
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Runs every task already queued on the main looper; tests call it after clicks because the
     * app posts its screen updates there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun texts() = main.window.decorView.texts()
    /** The last dialog shown that still shows (not the app-update AlertDialog that MainActivity may put up). */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !is AlertDialog }?.window?.decorView
    /**
     * An empty list when no matching dialog shows, so "in dialogTexts()" checks are simply false
     * inside waitFor instead of throwing.
     */
    private fun dialogTexts() = dialog()?.texts() ?: listOf()

    /**
     * Depth-first search returning the first visible TextView whose whole text equals the target;
     * a view that is not VISIBLE cuts off its entire subtree, so texts under a hidden container
     * are never matched.
     */
    private fun View.find(text: String): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }

    /**
     * Matching is exact, so the + button is found as "+ " with its trailing space; a missing text
     * fails with everything root shows.
     */
    private fun tap(text: String, root: View = main.window.decorView) {
        (root.find(text) ?: throw AssertionError("no $text in ${root.texts()}")).performClick()
        idle()
    }

    /**
     * Compares each adapter item's toString() with the label and gives null when none matches,
     * which menu and pick turn into a failure through !!.
     */
    private fun ListView.index(item: String) = (0 until count).firstOrNull { adapter.getItem(it).toString() == item }

    private fun ListView.tap(index: Int) {
        // Builds a fresh row view from the adapter and passes the same index as position and id,
        // so the list's item-click listener sees the choice as a user tap would.
        performItemClick(adapter.getView(index, null, this), index, index.toLong())
        idle()
    }

    /** An item of the popup menu that shows (the + menu, a tab's menu). */
    private fun menu(item: String) = (shadowOf(app).latestPopupWindow.contentView as ListView).let { it.tap(it.index(item)!!) }

    /** An item of the picker dialog (the file, province and city pickers) once it shows. */
    private fun pick(item: String) {
        // Held outside the lambda so the list found by the last poll can be tapped after waitFor
        // returns.
        var list: ListView? = null
        waitFor {
            // Only a showing AlertDialog that owns a ListView counts, and polling goes on until
            // that list also holds the item, since picker contents can arrive after the dialog
            // opens.
            list = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing && it.listView != null }?.let { (it as AlertDialog).listView }
            list?.index(item) != null
        }
        list!!.tap(list!!.index(item)!!)
    }

    /** Taps a tab of the 线索 tab (again on the selected one: its menu). */
    private fun tab(index: Int) {
        // Children of tabSegment are the tabs in order: in these tests 0 is 待拨打 and 1 is 已拨打.
        main.findViewById<ViewGroup>(R.id.tabSegment).getChildAt(index).performClick()
        idle()
    }

    /** The list row that shows text. */
    private fun row(text: String): View {
        // Climbs from the matching text to the view whose parent is the RecyclerView, the whole
        // row, so clicks reach the row's own listener; the !! fails when the text is not shown.
        var view = main.window.decorView.find(text)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** The numbers of the 待拨打 rows, top down. */
    private fun notCalledPhones() = main.findViewById<View>(R.id.fl_layout).texts().filter { it.matches(Regex("\\d{11}")) }

    /**
     * nextStartedActivity removes each intent it returns, so every call drains the queue: a second
     * call returns only calls started since the first, and the sequence ends at the first null.
     */
    private fun dialled() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_CALL }.map { it.data!!.schemeSpecificPart }.toList()

    /**
     * Inserts straight into the clue table with a null id for the DAO to assign; status 0 puts the
     * number in 待拨打, as openClues(5) shows, while status 1 with a date puts it under 已拨打 in the
     * called-list test.
     */
    private fun clue(phone: String, status: Int = 0, date: Long? = null) = App.mDaoSession.numberCluesDBDao.insert(
        NumberCluesDB(null, phone, null, status, date, UserManager.userId, DateStringUtils.getSytemNowTime()))

    /**
     * Writes one sheet of rows: Double values become numeric cells and anything else a string
     * cell, so 13700000001.0 is stored as a number and "137-0000-0002" as text.
     */
    private fun excel(file: File, book: Workbook, vararg rows: List<Any>) {
        val sheet = book.createSheet()
        rows.forEachIndexed { r, cells ->
            val row = sheet.createRow(r)
            cells.forEachIndexed { c, v -> if (v is Double) row.createCell(c).setCellValue(v) else row.createCell(c).setCellValue(v.toString()) }
        }
        // Creates folders such as tencent/MicroMsg/Download first, because the stream cannot open
        // a file in a missing folder.
        file.parentFile!!.mkdirs()
        file.outputStream().use { book.write(it) }
    }

    @Test
    fun serverTasksInTheirTimeWindowDownloadIntoNotCalledWhenTheTabOpens() {
        // Task k2's time window lies wholly in 2023, so its one detail kd9 must not become a clue.
        api.state.table("tasks").add(mutableMapOf<String, Any>("id" to "k2", "userId" to "u1", "title" to "去年的任务", "content" to "",
            "startTime" to "2023-01-01 00:00:00", "endTime" to "2023-12-31 23:59:59", "ruleId" to "", "createTime" to "2023-01-01 09:00:00"))
        api.state.table("taskDetails").add(mutableMapOf<String, Any>("id" to "kd9", "taskId" to "k2", "phone" to "13900000091",
            "name" to "孙先生", "status" to "NORMAL", "createTime" to "2023-01-01 09:00:00"))
        openClues()
        // Only the seed task's three numbers reach 待拨打.
        assertEquals(taskPhones, notCalledPhones().sorted())
        // Four details means kd9 was stored alongside the seed task's three, even though the clue
        // table checked next still holds only the seed numbers.
        waitFor { App.mDaoSession.taskDetailDBDao.count() == 4L }
        assertEquals(taskPhones, App.mDaoSession.numberCluesDBDao.loadAll().map { it.phone }.sorted())
    }

    @Test
    fun excelImportFromEachFolderOfThePlusMenu() {
        openClues()
        val root = Environment.getExternalStorageDirectory()
        // A header row with 姓名 and 电话, then one numeric phone and one dashed text phone; both
        // import with their names and the dashes dropped, since the final check expects
        // 13700000002.
        excel(File(root, "名单.xls"), HSSFWorkbook(), listOf("姓名", "电话"), listOf("李雷", 13700000001.0), listOf("韩梅梅", "137-0000-0002"))
        // One header and one number: one clue, with an empty name.
        excel(File(root, "tencent/MicroMsg/Download/微信名单.xlsx"), XSSFWorkbook(), listOf("电话"), listOf(13700000003.0))
        // No header row, just two numbers.
        excel(File(root, "tencent/QQfile_recv/QQ名单.xls"), HSSFWorkbook(), listOf(13700000004.0), listOf(13700000005.0))
        val files = listOf("手机目录导入" to "名单.xls", "微信文件导入" to "微信名单.xlsx", "QQ文件导入" to "QQ名单.xls")
        var count = 3
        for ((item, file) in files) {
            tap("+ ")
            menu(item)
            pick(file)
            // The files add 2, 1 and 2 numbers, so for indexes 0, 1, 2 the step 2 - index % 2
            // takes 3 to 5, then 6, then 8.
            count += 2 - files.indexOf(item to file) % 2
            waitShows("待拨打($count)")
        }
        // The last import was the QQ file with its two numbers.
        assertEquals("导入2条", ShadowToast.getTextOfLatestToast())
        // drop(3) skips the seed task's clues, relying on loadAll returning rows in insertion
        // order.
        val imported = App.mDaoSession.numberCluesDBDao.loadAll().drop(3).map { it.phone to it.name }
        assertEquals(listOf("13700000001" to "李雷", "13700000002" to "韩梅梅", "13700000003" to "", "13700000004" to "",
            "13700000005" to ""), imported)
        // Each imported file is saved as its own task with source EXCEL.
        assertEquals(3, App.mDaoSession.taskDBDao.loadAll().count { it.source == "EXCEL" })
    }

    @Test
    fun excelFileWithNoNumbersSaysSo() {
        openClues()
        // Only a 姓名 column, so no cell holds a number.
        excel(File(Environment.getExternalStorageDirectory(), "空名单.xlsx"), XSSFWorkbook(), listOf("姓名"), listOf("李雷"))
        tap("+ ")
        menu("手机目录导入")
        pick("空名单.xlsx")
        waitFor { ShadowToast.getTextOfLatestToast() == "文件中没有号码" }
        // The seed task's three clues stay and nothing is added.
        assertEquals(3L, App.mDaoSession.numberCluesDBDao.count())
    }

    @Test
    fun excelWithBlankRowsImportsEveryNumber() {
        openClues()
        // Only rows 1 and 3 are created, so rows 0 and 2 are absent from the sheet, and both
        // numbers must still import: 3 + 2 = 5.
        XSSFWorkbook().run { // rows 0 and 2 left blank
            createSheet().run { createRow(1).createCell(0).setCellValue(13700000011.0); createRow(3).createCell(0).setCellValue(13700000012.0) }
            File(Environment.getExternalStorageDirectory(), "空行名单.xlsx").outputStream().use { write(it) }
        }
        tap("+ ")
        menu("手机目录导入")
        pick("空行名单.xlsx")
        waitShows("待拨打(5)")
    }

    /**
     * Walks the province and city import, pressing 下一步 before each choice to check the prompts
     * come in order: province, then city, then count; it ends on the generated list page showing
     * count numbers.
     */
    private fun generate(province: String, city: String, count: String) {
        tap("+ ")
        menu("省市地区导入")
        tap("下一步")
        assertEquals("请先点选省份", ShadowToast.getTextOfLatestToast())
        // Waits until the QMUITipDialog loading indicator is gone before opening the province
        // picker.
        waitFor { !loadingShows() }
        tap("省份")
        pick(province)
        tap("下一步")
        assertEquals("请先点选城市", ShadowToast.getTextOfLatestToast())
        tap("城市")
        pick(city)
        tap("下一步")
        assertEquals("请先点选数量", ShadowToast.getTextOfLatestToast())
        // The count is an option whose text is the number itself, such as "1000".
        tap(count)
        tap("下一步")
        waitShows("号码列表($count)")
    }

    @Test
    fun provinceAndCityImportPreChecksItsNumbersAndNextPutsThemIntoNotCalled() {
        // Raises numCheck on the first enterprise to 5000 so the 1000-number pre-check can go
        // through; the next test runs the same import without this and gets the shortage message.
        api.state.table("enterprises")[0]["numCheck"] = 5000L
        openClues()
        generate("广东", "深圳", "1000")
        // 下一步 on the generated list starts the pre-check and then the import.
        tap("下一步")
        // 1003 is the seed 3 plus the 1000 generated; 60 s because 1000 checks run first.
        waitShows("待拨打(1003)", seconds = 60)
        // Position 1002 is the last of 1003 rows; RecyclerView binds only rows on screen, so
        // scrolling there makes a generated row's area text appear.
        main.findViewById<RecyclerView>(R.id.rv_content).scrollToPosition(1002)
        waitShows("广东-深圳")
        val checked = App.mDaoSession.serviceCustomerDBDao.loadAll()
        // Every generated number got a check time and the chosen area.
        assertEquals(1000, checked.count { it.checkTime != null && it.area == "广东-深圳" })
        // The import's task title names the province, the city and the count.
        assertEquals("省市地区【广东深圳】导入1000条", App.mDaoSession.taskDBDao.loadAll().single { it.source == "MAGIC" }.title)
    }

    @Test
    fun preCheckWithoutChecksLeftStopsWithTheServersMessage() {
        openClues()
        // Without a raised numCheck the server refuses the 1000 checks.
        generate("广东", "广州", "1000")
        tap("下一步")
        // The message shows, and no progress dialog stays over it.
        waitFor { "号码预测次数不足，请联系管理员充值" in dialogTexts() && ShadowDialog.getShownDialogs().none { it is ProgressShowDialog && it.isShowing } }
        // No generated number was saved.
        assertEquals(3L, App.mDaoSession.numberCluesDBDao.count())
    }

    @Test
    fun leavingTheProvinceImportBeforeItsNumbersArriveSavesNothing() {
        openClues()
        // Opens the import, picks 广东 and taps 城市, which asks for that province's city list.
        val toTheCities = {
            tap("+ ")
            menu("省市地区导入")
            waitFor { !loadingShows() }
            tap("省份")
            pick("广东")
            tap("城市")
        }
        toTheCities()
        pick("深圳")
        // Picks the count, so the 下一步 click that follows starts fetching the numbers.
        tap("1000")
        // Back closes the progress dialog, back again leaves, before the numbers arrive.
        main.window.decorView.find("下一步")!!.performClick()
        ShadowDialog.getLatestDialog().onBackPressed()
        main.onBackPressed()
        // OkHttp's dispatcher counting no running calls means every reply has come back; idle()
        // then runs what those replies posted to the main thread, so the check below sees their
        // effects.
        waitFor { KYNetwork.client.dispatcher().runningCallsCount() == 0 }
        idle()
        // A reply that came after leaving must not have created the import's task.
        assertTrue(App.mDaoSession.taskDBDao.loadAll().none { it.source == "MAGIC" })
        // Leaving before the city list arrives drops that reply too.
        toTheCities()
        // Back right after 城市, before the city list reply; the test passes when that reply's
        // handling throws nothing.
        main.onBackPressed()
        waitFor { KYNetwork.client.dispatcher().runningCallsCount() == 0 }
        idle()
    }

    @Test
    fun importHistoryReimportsASavedListAndDeletesAnEntryOnLongPress() {
        openClues()
        // Tapping the already selected 待拨打 tab opens its menu.
        tab(0)
        menu("另存号码")
        // Confirmed without touching 同时并清空当前待拨打号码, and the save also empties 待拨打, while the tools
        // test taps that option and keeps its three numbers.
        tap("确定", dialog()!!)
        waitShows("待拨打(0)")
        tap("+ ")
        menu("历史导入记录")
        // 老客户回访 is an entry the history lists before this test adds its own.
        waitShows("老客户回访")
        // The saved list's title is generated, so it is read back from the task table.
        val saved = App.mDaoSession.taskDBDao.loadAll().single { it.source == "SaveAs" }.title
        assertTrue(texts().containsAll(listOf(saved, "数量: 3")))
        // Opening a saved entry shows its three numbers, and 下一步 imports them and returns to the
        // history.
        row(saved).performClick()
        idle()
        waitShows("号码列表(3)")
        tap("下一步")
        waitFor { "导入历史" in texts() && "号码列表(3)" !in texts() }
        // A long press on a row opens a confirmation naming that entry.
        row("老客户回访").performLongClick()
        idle()
        tap("确认删除：老客户回访", dialog()!!)
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertTrue("老客户回访" !in texts())
        main.onBackPressed()
        // Back on the 线索 tab the reimported three numbers fill 待拨打 again.
        waitShows("待拨打(3)")
    }

    @Test
    fun importHistoryShowsNoCountForAListWithoutOne() {
        openClues()
        // An EXCEL list 空名单 written directly to the task table, with no numbers behind it.
        App.mDaoSession.taskDBDao.insert(TaskDB(null, "e1", UserManager.userId, "", "空名单", "", "", "", "", 0, 0, 1L, 0, "EXCEL"))
        tap("+ ")
        menu("历史导入记录")
        waitShows("老客户回访", "空名单")
        row("老客户回访").performLongClick()
        idle()
        tap("确认删除：老客户回访", dialog()!!)
        // 空名单 now takes the row that showed the deleted list's count.
        assertTrue(texts().toString(), "数量: 3" !in texts())
    }

    @Test
    fun notCalledToolsAskThenDoWhatTheySay() {
        // Same number as a seed clue, so 清除重号 has one duplicate to remove.
        clue("13900000011")
        // A landline number, the one 清除非手机号 removes.
        clue("02088886666")
        openClues(5)
        val tools = listOf("清除重号" to "确认清除重号吗？", "清除非手机号" to "确认清除非手机号吗？")
        // Each tool asks its question first, then removes one number: 5 becomes 4, then 3,
        // matching 4 - i.
        for ((i, tool) in tools.withIndex()) {
            tab(0)
            menu(tool.first)
            assertTrue(tool.second in dialogTexts())
            tap("确定", dialog()!!)
            waitShows("待拨打(${4 - i})")
        }
        tab(0)
        menu("另存号码")
        // Tapping this option before 确定 keeps the three numbers in 待拨打, as checked just after.
        tap("同时并清空当前待拨打号码", dialog()!!)
        tap("确定", dialog()!!)
        // The save copies the three numbers as details of a task whose id starts with SaveAs.
        assertEquals(3, App.mDaoSession.taskDetailDBDao.loadAll().count { it.taskId.startsWith("SaveAs") })
        assertTrue("待拨打(3)" in texts())
        tab(0)
        menu("清空号码")
        // 取消 leaves the list as it was.
        tap("取消", dialog()!!)
        assertTrue("待拨打(3)" in texts())
        tab(0)
        menu("清空号码")
        assertTrue("确认清空待拨打列表吗？" in dialogTexts())
        tap("确定", dialog()!!)
        waitShows("待拨打(0)")
    }

    @Test
    fun emptyNotCalledListOpensTheImportHistoryFromItsTips() {
        openClues()
        tab(0)
        menu("清空号码")
        tap("确定", dialog()!!)
        waitShows("待拨打(0)")
        // The emptied list shows a 历史导入记录 link of its own, tapped here without the + menu.
        tap("历史导入记录")
        waitShows("导入历史")
    }

    private fun appInFrontWithCallListener() {
        // Lists MainActivity as the top activity of a running task; without this, as the no-task
        // test shows, auto-dial stops with 已中断连拨操作.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(app, MainActivity::class.java)
        }))
        // Creates CallForeGroundService before the tab opens; the callers of this helper then end
        // calls through phone-state broadcasts.
        Robolectric.buildService(CallForeGroundService::class.java).create()
    }

    /** The phone rings out and is hung up: CallListener hears the phone-state broadcasts. */
    private fun callEnds() {
        // Off-hook then idle, in that order, with the looper idled after each so one state is
        // handled before the next is sent.
        for (state in listOf(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            idle()
        }
    }

    @Test
    fun tapCallsTheNumberAfterItsCheckAndMovesItToCalled() {
        openClues()
        // A tap on a row opens the choices for that number.
        row("13900000011").performClick()
        tap("立即拨打", dialog()!!)
        // The number check runs before dialling and asks for confirmation with its result.
        waitFor { "未知区域-正常号码，是否继续拨打?" in dialogTexts() }
        tap("拨打", dialog()!!)
        waitShows("已拨打(+1)")
        // Exactly one call intent, for the tapped number.
        assertEquals(listOf("13900000011"), dialled())
        // The dialled number left 待拨打: 3 becomes 2.
        assertTrue("待拨打(2)" in texts())
    }

    @Test
    fun autoDialCallsDownTheListOneAfterAnotherAndEachMovesToCalled() {
        appInFrontWithCallListener()
        openClues()
        // Captured top-down before dialling, since the dial order must follow it.
        val phones = notCalledPhones()
        row(phones[0]).performClick()
        tap("从此号码开始连拨", dialog()!!)
        val calls = mutableListOf<String>()
        for (i in 1..3) {
            // dialled() drains the queue each time, so results accumulate in calls; round i waits
            // for the i-th call and then ends it, which makes the next number dial.
            waitFor { calls.addAll(dialled()); calls.size == i }
            callEnds()
        }
        assertEquals(phones, calls)
        // All three moved from 待拨打 to 已拨打.
        waitShows("待拨打(0)", "已拨打(+3)")
    }

    @Test
    fun autoDialTakesTheNumberOffTheListOnTheScreensThread() {
        appInFrontWithCallListener()
        SPTool.set("call_check_call_number_status_self", 0)
        openClues()
        // Reaches the live 待拨打 fragment through MainFragment and CluesRootFragment to inspect its
        // list directly.
        val notCalled = MainFragment.instance!!.findChildFragment(CluesRootFragment::class.java).findChildFragment(CluesNotCalledFragment::class.java)
        val first = notCalledPhones()[0]
        row(first).performClick()
        // Clicked without idle(), so nothing the dial step posts to the main looper has run yet.
        dialog()!!.find("从此号码开始连拨")!!.performClick()
        // The dial step has run on its worker; the shown list changes only on the screen's thread.
        notCalled.tryCallThread.submit {}.get()
        // The number is still listed, because its removal waits on the main looper.
        assertTrue(first in notCalled.dataList.map { it.phone })
        idle()
        // After idle() the posted removal has run.
        assertTrue(first !in notCalled.dataList.map { it.phone })
    }

    @Test
    fun autoDialStopsWhenTheUserLeavesTheList() {
        appInFrontWithCallListener()
        openClues()
        row(notCalledPhones()[0]).performClick()
        tap("从此号码开始连拨", dialog()!!)
        // The first call has started, and this poll took it off the queue.
        waitFor { dialled().size == 1 }
        // Switching to 已拨打 leaves the list the run started from.
        tab(1)
        callEnds()
        waitFor { ShadowToast.getTextOfLatestToast() == "已中断连拨操作" }
        // Ending the first call dialled nothing else.
        assertEquals(listOf<String>(), dialled())
    }

    @Test
    fun autoDialStopsOnTheNumberChecksRefusals() {
        appInFrontWithCallListener()
        // A landline clue, which the number check refuses as not a valid mobile number.
        clue("02088886666")
        openClues(4)
        row("02088886666").performClick()
        tap("从此号码开始连拨", dialog()!!)
        // The refusal shows in a dialog titled 提醒 and stops the run before any call.
        waitFor { "号码02088886666不是有效的手机号码，无法预测" in dialogTexts() }
        assertTrue("提醒" in dialogTexts())
        tap("确定", dialog()!!)
        // With numCheck at 0 the next run is refused for lack of checks instead.
        api.state.table("enterprises")[0]["numCheck"] = 0L
        row("13900000011").performClick()
        tap("从此号码开始连拨", dialog()!!)
        waitFor { "号码预测次数不足，请联系管理员充值" in dialogTexts() }
        assertEquals(listOf<String>(), dialled())
        // Nothing left 待拨打: it still holds 4.
        assertTrue("待拨打(4)" in texts())
        tap("确定", dialog()!!)
        // Confirming the shortage message opens AccountFirstFragment.
        waitFor { main.supportFragmentManager.fragments.any { it is AccountFirstFragment } }
    }

    @Test
    fun autoDialStopsWhenNoTaskOfTheAppIsListed() {
        // No appInFrontWithCallListener here, so no running task lists the app.
        openClues()
        row(notCalledPhones()[0]).performClick()
        tap("从此号码开始连拨", dialog()!!)
        waitFor { ShadowToast.getTextOfLatestToast() == "已中断连拨操作" }
        assertEquals(listOf<String>(), dialled())
    }

    /**
     * Inserts one outgoing call of 30 s dated now, counting toward today's call total.
     */
    private fun outgoingCallToday() = App.mDaoSession.callRecordDBDao.insert(
        CallRecordDB(null, "13700000009", UserManager.userId, Date().time, CallLog.Calls.OUTGOING_TYPE, 30L, Date().time, 0, null, null, null))

    @Test
    fun autoDialStopsAtTheDaysWarningLineUntilGoneOnAndAtTheForbidLine() {
        appInFrontWithCallListener()
        SPTool.set("call_call_num_warning_tips", 1)
        SPTool.set("call_call_num_forbid_tips", 2)
        outgoingCallToday()
        openClues()
        row(notCalledPhones()[0]).performClick()
        tap("从此号码开始连拨", dialog()!!)
        // One call today already meets the warning line of 1, so the run halts before dialling.
        waitFor { "今日呼出量过多已超1个,为避免封号,请勿继续拨打" in dialogTexts() }
        assertEquals(listOf<String>(), dialled())
        // 继续拨打 lets the run go past the warning.
        tap("继续拨打", dialog()!!)
        waitFor { dialled().size == 1 }
        // A second outgoing record makes today's total 2, the forbid line, by the time this call
        // ends.
        outgoingCallToday()
        callEnds()
        waitFor { "今日呼出量已超2个达到禁止线,为避免封号,已禁止继续拨打" in dialogTexts() }
        // At the forbid line no 继续拨打 is offered.
        assertTrue("继续拨打" !in dialogTexts())
        assertEquals(listOf<String>(), dialled())
        // Only the one dialled number moved: 3 becomes 2.
        assertTrue("待拨打(2)" in texts())
    }

    @Test
    fun calledListGroupsByDayFiltersByTagAndClears() {
        // Waits for the three tags and one service customer the app loads at startup before adding
        // called clues.
        waitFor { App.mDaoSession.tagDBDao.count() == 3L && App.mDaoSession.serviceCustomerDBDao.count() == 1L }
        val today = Date().time
        // Midnight today minus 12 hours is noon yesterday, a time inside the previous day whatever
        // the current hour.
        val yesterday = DateUtils.getDateWithOutTime(Date()).timeInMillis - 12 * 3600 * 1000L
        // Status 1 with a date puts these among the called numbers, two today and one yesterday.
        clue("13900000001", 1, today)
        clue("13700000008", 1, today)
        clue("13700000007", 1, yesterday)
        openClues()
        tab(1)
        // The tab counts two here, matching today's two clues.
        waitShows("已拨打(+2)")
        val day = { t: Long -> DateStringUtils.dateTimeCoverToString(DateStringUtils.DATE_FORMAT, Date(t)) }
        // Each day heading shows its date and how many numbers it holds.
        assertTrue(texts().containsAll(listOf(day(today), "2条", day(yesterday), "1条")))
        // Tapping a day heading opens that day's numbers.
        row(day(today)).performClick()
        idle()
        assertTrue(texts().toString(), texts().containsAll(listOf("张先生", "13700000008")))
        tab(1)
        // Filtering by 有意向 leaves one number and drops yesterday's group.
        menu("标签-有意向")
        waitShows("有意向(+1)")
        assertTrue(day(yesterday) !in texts())
        tab(1)
        menu("清空记录")
        assertTrue("确认清空已拨打列表吗？" in dialogTexts())
        tap("确定", dialog()!!)
        // Clearing empties the called list, counted as +0.
        waitShows("已拨打(+0)")
        assertTrue(day(today) !in texts())
    }

    /**
     * Tests wait for this loading indicator to close after leaving screens, so a reply that
     * arrives late leaves none shown.
     */
    private fun loadingShows() = ShadowDialog.getShownDialogs().any { it is QMUITipDialog && it.isShowing }

    @Test
    fun taskListSyncsEveryPageOnEachRefreshAndDropsRepliesAfterLeaving() {
        // 100 tasks plus the seed task k1 give the 101 rows expected, more than one page.
        for (i in 1..100) api.state.table("tasks").add(mutableMapOf<String, Any>("id" to "t$i", "userId" to "u1", "title" to "任务$i",
            "content" to "", "startTime" to "2024-01-01 00:00:00", "endTime" to "2099-12-31 23:59:59", "ruleId" to ""))
        // Left while its first page is on its way.
        MainFragment.instance!!.start(TaskRootFragment())
        // Makes the start take effect so the first page request goes out before the immediate pop.
        main.supportFragmentManager.executePendingTransactions()
        main.supportFragmentManager.popBackStackImmediate()
        waitFor { !loadingShows() }
        val tasks = TaskRootFragment()
        MainFragment.instance!!.start(tasks)
        val list = { tasks.view?.findViewById<RecyclerView>(R.id.comon_list_rcv_contacts)?.adapter?.itemCount }
        // All 101 tasks listed means every page was fetched and joined.
        waitFor { list() == 101 }
        tasks.requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).pull()
        waitFor { !loadingShows() }
        // A second refresh still shows 101, so pages are replaced rather than added twice.
        assertEquals(101, list())
        // Left while its last page is on its way.
        api.state.table("tasks").retainAll { it["id"] == "k1" }
        tasks.requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).pull()
        // Popped right after the pull, while its reply is on the way; the wait below checks the
        // loading indicator still closes.
        main.supportFragmentManager.popBackStackImmediate()
        waitFor { !loadingShows() }
    }

    @Test
    fun taskDetailsCloseEachPagesLoadingAndDropRepliesAfterLeaving() {
        // k1 is the seed task, whose three details are already in the taskDetails table.
        val task = TaskDB().apply { onLineId = "k1"; startTime = "2024-01-01 00:00:00" }
        // Starts the detail list and backs out at once, then waits for its loading indicator to
        // close.
        val leaveBeforeTheReply = {
            MainFragment.instance!!.start(TaskDetailListFragment().apply { dataModel = task })
            main.supportFragmentManager.executePendingTransactions()
            main.onBackPressed()
            waitFor { !loadingShows() }
        }
        leaveBeforeTheReply()
        // 200 more details for k1, e.g. i = 7 gives phone 13700000007; with the seed three the
        // list must reach 203.
        for (i in 1..200) api.state.table("taskDetails").add(mutableMapOf<String, Any>("id" to "kx$i", "taskId" to "k1",
            "phone" to "1370000%04d".format(i), "name" to "", "status" to "NORMAL", "createTime" to "2024-01-01 09:00:00"))
        val details = TaskDetailListFragment().apply { dataModel = task }
        MainFragment.instance!!.start(details)
        waitFor { details.view?.findViewById<RecyclerView>(R.id.list_rcv_contacts)?.adapter?.itemCount == 203 }
        // After the last page no loading indicator remains open.
        assertTrue(!loadingShows())
        main.onBackPressed()
        leaveBeforeTheReply()
    }

    @Test
    fun progressAndCheckTipsDialogsEndTheirCountsCleanly() {
        var timedOut = false
        // A timeout of 0 with no target progress set must still call its callback.
        ProgressShowDialog(main, 0).apply { show() }.setDoAllTimeOut(0) { timedOut = true } // no target asked yet
        waitFor { timedOut }
        var completed = false
        val progress = ProgressShowDialog(main, 0).apply { show() }
        // Steps toward 50 on the dialog's own thread and would call the callback on reaching it.
        progress.doSetProgress(50) { completed = true }
        progress.dismiss() // while it steps: no completion
        (ProgressShowDialog::class.java.getDeclaredField("runThead").apply { isAccessible = true }.get(progress) as Thread).join(5000)
        // Dismissing mid-way stopped the steps before completion; the thread was joined first so
        // the check is not early.
        assertEquals(false, completed)
        val tips = SingleCallCheckTipsDialog(main).addEvent({}, null, null).apply { show() }
        // Closing through iv_close must leave the instance reusable, so the next show() displays
        // it again.
        tips.findViewById<View>(R.id.iv_close).performClick()
        tips.show() // the same dialog again
        assertTrue(tips.isShowing)
        tips.dismiss()
    }
}
