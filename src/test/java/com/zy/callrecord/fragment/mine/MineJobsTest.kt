package com.zy.callrecord.fragment.mine

import android.view.View
import android.widget.TextView
import com.zy.callrecord.R
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The 我的 tab and the screens it opens, against the API stand-in and the local database. */
@RunWith(RobolectricTestRunner::class)
class MineJobsTest {
    private val api = ApiStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = api.stop()

    @Test
    fun mineShowsTheUserTodaysWorkAgainstYesterdayTheRedDotAndTheStatisticsPage() {
        val day = today()
        val main = openMine(calls = listOf(
            arrayOf("13900000001", day + 3600000, 2, 90, ""), arrayOf("13900000002", day + 7200000, 2, 60, ""),
            arrayOf("13900000003", day + 9000000, 1, 30, ""),
            arrayOf("", day + 9500000, 1, 10, ""), // a hidden number: the server refuses it, so it waits for upload
            arrayOf("13900000001", day - 3600000, 2, 60, ""))) { api.state.table("records").size == 4 }
        val mine = main.screen
        later { mine.findViewById<TextView>(R.id.tv_all_call_count).text == "3" }
        fun shows(id: Int) = mine.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("王经理", "13800000000", "演示科技有限公司"), listOf(shows(R.id.tv_userName), shows(R.id.tv_userPhone), shows(R.id.tv_entName)))
        assertEquals(listOf("2分钟", "昨日+1分钟", "昨日+2", "2", "昨日+1", "2", "昨日+1", "2", "昨日+1"), listOf(R.id.tv_call_out_time_length,
            R.id.tv_call_out_time_length_pre, R.id.tv_all_call_count_pre, R.id.tv_call_out_count, R.id.tv_call_out_count_pre,
            R.id.tv_all_clue_count, R.id.tv_all_clue_count_pre, R.id.tv_call_clue_count, R.id.tv_call_clue_count_pre).map(::shows))
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.tv_record_tips).visibility)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.ll_fg_mine_manage).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.ll_ent_lock_tip).visibility)

        mine.findViewById<View>(R.id.ll_fg_mine_statistics).performClick()
        later { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, page.component!!.className)
        assertEquals("/static/statistics/u1", page.data!!.path)
    }

    @Test
    fun aLockedEnterpriseShowsTheTipAndANonAdminNeitherTheAdminRowsNorTheAccount() {
        api.state.table("enterprises")[0]["status"] = "LOCK"
        val main = openMine("13800000001")
        val mine = main.screen
        later { mine.findViewById<TextView>(R.id.tv_all_call_count_pre).text == "昨日+0" }
        assertTrue(mine.texts().containsAll(listOf("李销售", "试用", "企业账户试用中，开通后可正常使用")))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_record_tips).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.ll_fg_mine_manage).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_admin).visibility)
        mine.findViewById<View>(R.id.ll_ent_lock_tip).performClick()
        later { main.top is AccountFirstFragment }
        assertEquals("无权限", ShadowToast.getTextOfLatestToast())
    }
}
