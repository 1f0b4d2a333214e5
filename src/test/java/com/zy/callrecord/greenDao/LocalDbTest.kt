/*
 * Seeds rows straight into App.mDaoSession through small insert helpers, then checks what the
 * ZdyCluesDao, ZdyDao and ZdySimCardDao queries return or what a clearing job leaves behind. Rows
 * are inserted with a null id, so the database numbers them 1, 2, 3 in insertion order, and some
 * assertions compare those ids. Times come from now, the start of today and a point half a day
 * before it, so the per-day queries have rows on both sides of the day boundary.
 */
package com.zy.callrecord.greenDao

import android.content.Context
import android.telephony.SubscriptionManager
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.greenModel.CallRecordDB
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.TagDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.model.CallStateEnum
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.date.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.util.Date

/** The local database jobs, through ZdyCluesDao, ZdyDao and ZdySimCardDao on App's "call-db". */
@RunWith(RobolectricTestRunner::class)
class LocalDbTest {
    /**
     * A getter, so each use reads App.mDaoSession as it is at that moment, not when the test
     * object was built.
     */
    private val session get() = App.mDaoSession
    private val clues = ZdyCluesDao.getInstance()
    /**
     * Taken once per test object, and JUnit builds a new object for each test, so rows dated with
     * it can be compared exactly.
     */
    private val now = System.currentTimeMillis()
    private val dayStart = DateUtils.getDateWithOutTime(Date()).timeInMillis
    /**
     * Twelve hours before the start of today, so always on the previous day: with dayStart at
     * 1,000,000,000 ms this gives 956,800,000.
     */
    private val yesterday = dayStart - 12 * 3600 * 1000L

    /**
     * Status 0 is the pending state that pendingPhones looks for.
     */
    private fun clue(phone: String, status: Int = 0, user: String = "u1", date: Long? = null, name: String? = null) =
        session.numberCluesDBDao.insert(NumberCluesDB(null, phone, name, status, date, user, "2024-01-01 10:00:00"))

    /**
     * Filters every row in memory rather than through a query, so the outcome is checked without
     * the code under test.
     */
    private fun pendingPhones(user: String = "u1") = session.numberCluesDBDao.loadAll()
        .filter { it.userId == user && it.status == 0 }.map { it.phone }

    private fun customer(phone: String, name: String, deleted: Int = 0, tagId: String? = null, user: String = "u1") =
        session.serviceCustomerDBDao.insert(ServiceCustomerDB(null, "c$phone", user, name, phone, tagId, "广东深圳", null, null, null, null, 1, deleted, null))

    private fun call(phone: String, date: Long, type: Int = 2, sim: String? = null) =
        session.callRecordDBDao.insert(CallRecordDB(null, phone, "u1", date, type, 30L, date, 1, null, null, sim))

    @Test
    fun clearAllPendingNumbersKeepsCalledOnesAndOtherUsers() {
        // Two pending u1 numbers, one already called (status 1) and one pending for u2: only the
        // first two may go.
        clue("13800000001"); clue("13800000002"); clue("13800000003", status = 1); clue("13800000004", user = "u2")
        var done = false
        // The flag is asserted right after the call, so the callback must have run before
        // clearAllCluesCallNumber returns.
        clues.clearAllCluesCallNumber("u1") { done = true }
        assertEquals(true, done)
        assertEquals(listOf<String>(), pendingPhones())
        assertEquals(listOf("13800000003", "13800000004"), session.numberCluesDBDao.loadAll().map { it.phone })
    }

    @Test
    fun clearRepeatedNumbersKeepsTheNewestOfEach() {
        // Ids 1 to 6 in order: 001 pending at ids 1, 3 and 4, 002 at id 2, a called 001 at id 5
        // and u2's 001 at id 6.
        clue("13800000001"); clue("13800000002"); clue("13800000001"); clue("13800000001")
        clue("13800000001", status = 1); clue("13800000001", user = "u2")
        clues.clearRepeatCluesNumber("u1") {}
        val left = session.numberCluesDBDao.loadAll()
        // Ids 1 and 3 go because id 4 is the newest pending copy of 001; the called row and the
        // other user's row do not count as repeats.
        assertEquals(listOf(2L, 4L, 5L, 6L), left.map { it.id })
    }

    @Test
    fun clearNotMobileNumbersKeepsElevenDigitMobiles() {
        // Only the first is eleven digits starting with 1; the pending landline, ten-digit and
        // twelve-digit numbers go, while the called landline stays, leaving two rows.
        clue("13812345678"); clue("02012345678"); clue("1381234567"); clue("138123456789"); clue("02012345678", status = 1)
        clues.clearNotMobileNumber("u1") {}
        assertEquals(listOf("13812345678"), pendingPhones())
        assertEquals(2L, session.numberCluesDBDao.count())
    }

    @Test
    fun saveAsHistoryTaskCopiesPendingNumbersAndClearsThemOnlyWhenAsked() {
        clue("13800000001", name = "张三"); clue("13800000002"); clue("13800000003", status = 1); clue("13800000004", user = "u2")
        // With false the pending u1 numbers are copied into a new task but kept; the called row
        // and u2's row are not copied, hence a total of 2.
        clues.saveAsAllCluesCallNumber("u1", false) {}
        val task = session.taskDBDao.loadAll().single()
        assertEquals("SaveAs" to 2, task.source to task.detailSumNum)
        val details = session.taskDetailDBDao.queryBuilder().where(TaskDetailDBDao.Properties.TaskId.eq(task.onLineId)).list()
        assertEquals(listOf("13800000001" to "张三", "13800000002" to null), details.map { it.phone to it.name })
        assertEquals(listOf("13800000001", "13800000002"), pendingPhones())

        clues.saveAsAllCluesCallNumber("u1", true) {}
        assertEquals(2L, session.taskDBDao.count())
        assertEquals(listOf<String>(), pendingPhones())
        assertEquals(listOf("13800000004"), pendingPhones("u2"))
    }

    @Test
    fun calledTodayCountAndPerDayCalledLists() {
        customer("13800000001", "张三", tagId = "t1")
        session.tagDBDao.insert(TagDB(null, "t1", "有意向", "u1", null))
        // Of these, only 001 and 002 are u1's called numbers dated today, so the count is 2; with
        // tag t1 only 001 counts, as its customer carries that tag.
        clue("13800000001", status = 1, date = now)
        clue("13800000002", status = 1, date = now - 1000)
        clue("13800000003", status = 1, date = yesterday)
        clue("13800000004")
        clue("13800000005", status = 1, date = now, user = "u2")
        assertEquals(2L, clues.queryCluesCalledInTodayFromNativedDB("u1", null))
        assertEquals(1L, clues.queryCluesCalledInTodayFromNativedDB("u1", "t1"))

        val today = DateStringUtils.dateCovertToString(Date(now))
        val headers = clues.queryCluesCalledHeaderListFromLocalDB("u1", null)
        assertEquals(listOf(today to 2L, DateStringUtils.dateCovertToString(Date(yesterday)) to 1L), headers.map { it.zdyDate to it.zdyNum })
        val items = clues.queryCluesCalledItemListFromLocalDB("u1", today, null)
        assertEquals(listOf("13800000001", "13800000002"), items.map { it.phone })
        // A day's items come newest first, 001 at now before 002 a second earlier; 002 has no
        // customer, so its customer and tag names are null.
        assertEquals(listOf("张三" to "有意向", null to null), items.map { it.customerName to it.tagName })
    }

    @Test
    fun callHistorySearchByPhonePrefixLeavesOutDeletedCustomers() {
        session.tagDBDao.insert(TagDB(null, "t1", "有意向", "u1", null))
        customer("13800000001", "张三", tagId = "t1")
        customer("13800000002", "李四", deleted = 1)
        customer("13800000003", "王五")
        customer("13900000004", "赵六")
        customer("13800000005", "钱七", user = "u2")
        call("13800000001", now)
        call("13800000002", now)

        // 138% is a LIKE prefix: 13900000004 falls out by prefix, 13800000002 because its customer
        // is deleted even though it has a call, and 13800000005 because it belongs to u2.
        val found = ZdyDao.queryHistoryFromNativedDB("u1", "138%")
        assertEquals(listOf("张三", "王五"), found.map { it.name })
        assertEquals("有意向", found[0].tagName)
        // A customer is listed even without a call: 13800000003 has none, so its callType stays
        // null.
        assertEquals(CallStateEnum.OutPick, found[0].callType)
        assertEquals(null, found[1].callType)
    }

    @Test
    fun callHistoryGivesEachNumbersLastCall() {
        customer("13800000001", "张三")
        // Inserted out of order, so the result must be the largest date, not the last row; both
        // queries collapse the three calls into one entry.
        call("13800000001", now - 3000); call("13800000001", now - 1000); call("13800000001", now - 2000)
        assertEquals(listOf(now - 1000), ZdyDao.queryHistoryFromNativedDB("u1", null).map { it.lastDate })
        assertEquals(listOf(now - 1000), ZdyDao.queryHistoryFromNativedDB("u1", "138%").map { it.lastDate })
    }

    @Test
    fun taskDetailListByStatusAndItsCount() {
        // Inserted as d, a, c, b but expected back as a, b, c, d; names and phones sort the same
        // way here.
        listOf("d" to "NORMAL", "a" to "FINISHED", "c" to "IGNORE", "b" to "FINISHED").forEach { (name, status) ->
            session.taskDetailDBDao.insert(TaskDetailDB(null, "on$name", "task1", "u1", name, null, "1380000000$name", status, null, null, null, null, null, null))
        }
        // Another task for the same user, then the same task for another user: neither may show up
        // in u1's task1 results.
        session.taskDetailDBDao.insert(TaskDetailDB(null, null, "task2", "u1", "e", null, null, "FINISHED", null, null, null, null, null, null))
        session.taskDetailDBDao.insert(TaskDetailDB(null, null, "task1", "u2", "f", null, null, "FINISHED", null, null, null, null, null, null))

        assertEquals(listOf("a", "b", "c", "d"), ZdyDao.queryTaskDetailListFromNativedDB("u1", "task1", null, null, null, 0, 20).map { it.name })
        // Page index 1 with size 2 skips a and b, so pages count from 0.
        assertEquals(listOf("c", "d"), ZdyDao.queryTaskDetailListFromNativedDB("u1", "task1", null, null, null, 1, 2).map { it.name })
        assertEquals(listOf("a", "b"), ZdyDao.queryTaskDetailListFromNativedDB("u1", "task1", null, null, "FINISHED", 0, 20).map { it.name })
        assertEquals(2, ZdyDao.queryTaskDetailNumFromNativedDB("u1", "task1", "FINISHED"))
        assertEquals(0, ZdyDao.queryTaskDetailNumFromNativedDB("u1", "task3", "FINISHED"))
    }

    @Test
    fun taskDetailListTakesAStatusBuiltAtRuntime() {
        listOf("a" to "NORMAL", "b" to "IGNORE", "c" to "FINISHED").forEach { (name, status) ->
            session.taskDetailDBDao.insert(TaskDetailDB(null, null, "task1", "u1", name, null, null, status, null, null, null, null, null, null))
        }
        assertEquals(listOf("a", "b", "c"), listOf("normal", "ignore", "finished")
            .flatMap { ZdyDao.queryTaskDetailListFromNativedDB("u1", "task1", null, null, it.uppercase(), 0, 20).map { d -> d.name } })
    }

    @Test
    fun perSimCountOfTodaysOutgoingCalls() {
        val subscriptions = App.context!!.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(subscriptions).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("icc1").setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("icc2").setSimSlotIndex(1).buildSubscriptionInfo())
        // Only two calls count for icc1, at now-5000 and now: the incoming one (type 1) and
        // yesterday's are left out, and icc3 has a call but no active SIM.
        call("13800000001", now - 5000, sim = "icc1")
        call("13800000002", now, sim = "icc1")
        call("13800000003", now, type = 1, sim = "icc1")
        call("13800000004", yesterday, sim = "icc1")
        call("13800000005", now, sim = "icc3")

        val info = ZdySimCardDao.getInstance().getSimCardRecordInfoInToday(arrayOf("icc1", "icc2", "icc3"))
        // icc1's lastDate is its later call, now; icc2 gets 0 and 0, and icc3 no entry at all.
        assertEquals(listOf(Triple("icc1", 2L, now), Triple("icc2", 0L, 0L)), info.map { Triple(it.iccId, it.num, it.lastDate) })
    }
}
