package com.zy.callrecord.fragment.mine

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.activity.ModifyPasswordActivity
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.customer.CustomerRootFragment
import com.zy.callrecord.utils.bottomBar.BottomBar
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.wxapi.WXPayEntryActivity
import java.io.File
import java.time.Duration
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.pull
import com.zy.callrecord.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The 我的 tab and the screens it opens, against the API stand-in and the local database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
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

    @Test
    fun myInfoShowsNameMobileAndAccountFromTheServerAndOpensThePasswordChange() {
        val main = openMine()
        api.state.table("users")[0]["name"] = "王总" // renamed on the server since the login
        main.findViewById<View>(R.id.ll_fg_mine_info).performClick()
        later { main.top is UserInfoFragment && "王总" in main.screen.texts() }
        assertEquals(listOf("我的信息", "详情", "姓名", "王总", "手机号", "13800000000", "账号", "13800000000", "修改密码"),
            main.screen.texts().filter { it.isNotBlank() && it != "<" && it != " >" })
        main.screen.tap("修改密码")
        assertEquals(ModifyPasswordActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun myAccountShowsTheResourcesAndPaysForAPackageByWeChat() {
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_account).performClick()
        later { main.top is AccountFirstFragment && "2030-12-31" in main.screen.texts() }
        val account = main.screen
        assertTrue(account.texts().containsAll(listOf("我的账户", "5", "200", "本周目标：每人每天呼出80个", "开启", "180")))
        account.findViewById<View>(R.id.btn_buy).performClick()
        later { account.findViewById<TextView>(R.id.tv_mine_account_6_title).text == "团队版" }
        account.findViewById<View>(R.id.tv_mine_account_2).performClick()
        later { "号码预测" in account.texts() }
        assertEquals("立即微信支付(¥3980.00)", account.findViewById<TextView>(R.id.btn_ok).text)

        // WeChat is not installed: the order is placed, and the app says the pay request did not go through
        account.findViewById<View>(R.id.btn_ok).performClick()
        later { ShadowToast.getTextOfLatestToast() == "提交微信支付失败,请重试" }
        assertEquals(listOf("pk2"), api.state.table("orders").map { it["packageId"] })

        // With WeChat on the phone, the request carries the order's pay fields
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI") }
            }
        })
        account.findViewById<View>(R.id.btn_ok).performClick()
        later { ShadowToast.getTextOfLatestToast() == "提交微信支付中..." }
        val order = api.state.table("orders")[1]
        val request = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.packageName == "com.tencent.mm" }.extras!!
        assertEquals(listOf("YOUR_WECHAT_APP_ID", "1900000109", "prepay" + order["id"], "Sign=WXPay", "¥3980.00"), listOf("appid",
            "partnerid", "prepayid", "packagevalue", "extdata").map { request.getString("_wxapi_payreq_$it") })
        assertEquals("UNPAID", order["status"])

        // WeChat hands WXPayEntryActivity the result
        val paid = payResult(0, request.getString("_wxapi_payreq_extdata"))
        assertEquals(listOf("恭喜您支付已成功完成", "¥3980.00"), listOf(R.id.tv_result, R.id.tv_pay_content).map { paid.findViewById<TextView>(it).text })
    }

    @Test
    fun aTrialAccountOpensOnThePackagesAndAPayResultNotPaidSaysSo() {
        api.state.table("enterprises")[0]["status"] = "LOCK"
        val main = openMine()
        main.screen.findViewById<View>(R.id.btn_account).performClick()
        later { main.top is AccountFirstFragment && main.screen.findViewById<TextView>(R.id.tv_mine_account_1_title).text == "基础版" }
        assertTrue("我的账户(试用)" in main.screen.texts())
        api.state.table("packages").removeAt(0) // withdrawn meanwhile
        main.screen.findViewById<View>(R.id.btn_ok).performClick()
        later { ShadowDialog.getLatestDialog()?.isShowing == true && "操作出错" in dialog().texts() }
        assertTrue(dialog().texts().toString(), "6001:套餐不存在" in dialog().texts())

        assertEquals("您已取消本次支付", payResult(-2, "¥980.00").findViewById<TextView>(R.id.tv_result).text)
        assertEquals("支付错误，请重选再次支付", payResult(-1, "¥980.00").findViewById<TextView>(R.id.tv_result).text)
    }

    /** WXPayEntryActivity started with a pay result, as WeChat sends one (this test's own call, never the stand-in). */
    private fun payResult(errCode: Int, extData: String?): WXPayEntryActivity {
        val resp = PayResp().apply { this.errCode = errCode; this.extData = extData }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://pay"
            bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun honoursRankTheTeamByTodaysCallsOrAfter切换ByTalkTime() {
        for ((user, seconds) in listOf("u1" to 60L, "u1" to 60L, "u2" to 600L)) {
            api.state.table("records").add(mutableMapOf<String, Any>("userId" to user, "phone" to "13900000009", "type" to 2L, "date" to today() + 1000, "duration" to seconds))
        }
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_honor).performClick()
        later { main.top is HonorsListFragment && "呼出2次" in main.screen.texts() }
        assertEquals(listOf(listOf("1", "王经理", "销售一部", "呼出2次", "通话2分钟"), listOf("2", "李销售", "销售二部", "呼出1次", "通话10分钟")), rows(main))
        main.screen.tap("切换")
        later { rows(main).firstOrNull()?.contains("李销售") == true }
        assertEquals(listOf(listOf("1", "李销售", "销售二部", "通话10分钟", "呼出1次"), listOf("2", "王经理", "销售一部", "通话2分钟", "呼出2次")), rows(main))
    }

    private fun rows(main: MainActivity): List<List<String>> =
        main.screen.findViewById<RecyclerView>(R.id.comon_list_rcv_contacts).let { list -> (0 until list.childCount).map { list.getChildAt(it).texts() } }

    @Test
    fun teamListsDepartmentsAndMembersAndAddsEditsAndRemovesThem() {
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_team).performClick()
        later { main.top is TeamListFragment && "李销售" in main.screen.texts() }
        val team = main.screen
        val list = team.findViewById<RecyclerView>(R.id.mine_teamlist_content)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun row(text: String) = rows().first { text in it.texts() }
        fun menu(position: Int) {
            team.tap("…")
            (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, position, 0)
            later { main.top !is TeamListFragment }
        }
        fun save(form: View, name: String) {
            form.findViewById<EditText>(R.id.et_name).setText(name)
            form.tap("保存")
            later { main.top is TeamListFragment && name in rows().flatMap { it.texts() } }
        }
        assertEquals(listOf(listOf("销售一部"), listOf("王", "王经理", "13800000000", "管理员"), listOf("销售二部"), listOf("李", "李销售", "13800000001", "业务员")),
            rows().map { it.texts() })

        menu(1) // 添加分组/部门
        main.screen.tap("保存")
        assertEquals("请输入部门", ShadowToast.getTextOfLatestToast())
        save(main.screen, "客服部")
        row("客服部").findViewById<View>(R.id.image_item_teamlist_dept_edit).performClick()
        later { "编辑部门" in main.screen.texts() }
        save(main.screen, "客户服务部")

        menu(0) // 添加成员
        val form = main.screen
        form.tap("保存")
        assertEquals("请输入的手机号码", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_mobile).setText("13800000009")
        form.tap("部门")
        dialog().tap("客户服务部")
        form.tap("角色")
        dialog().tap("业务员")
        save(form, "赵客服")
        assertEquals(listOf(listOf("客户服务部"), listOf("赵", "赵客服", "13800000009", "业务员")), rows().takeLast(2).map { it.texts() })

        row("赵客服").findViewById<View>(R.id.image_item_teamlist_edit).performClick()
        later { "编辑成员" in main.screen.texts() }
        assertEquals(false, main.screen.findViewById<View>(R.id.et_mobile).isFocusable)
        save(main.screen, "赵主管")
        row("赵主管").findViewById<View>(R.id.image_item_teamlist_edit).performClick()
        later { "编辑成员" in main.screen.texts() }
        main.screen.tap("删除")
        assertTrue("确认删除该成员？" in dialog().texts())
        dialog().tap("确定")
        later { main.top is TeamListFragment && rows().size == 5 }

        row("客户服务部").findViewById<View>(R.id.image_item_teamlist_dept_edit).performClick()
        later { "编辑部门" in main.screen.texts() }
        main.screen.tap("删除")
        dialog().tap("确定")
        later { main.top is TeamListFragment && rows().size == 4 }
        assertEquals(listOf("销售一部", "王经理", "销售二部", "李销售"), rows().map { it.texts()[if (it.texts().size > 1) 1 else 0] })
    }

    /** Opens 团队 from 我的, then 李销售's member form. */
    private fun openMemberForm(main: MainActivity) {
        main.findViewById<View>(R.id.ll_fg_mine_team).performClick()
        later { main.top is TeamListFragment && "李销售" in main.screen.texts() }
        val list = main.screen.findViewById<RecyclerView>(R.id.mine_teamlist_content)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "李销售" in it.texts() }.findViewById<View>(R.id.image_item_teamlist_edit).performClick()
        later { "编辑成员" in main.screen.texts() }
    }

    @Test
    fun aRemovalTheServerRefusesLeavesTheFormUsable() {
        val main = openMine()
        openMemberForm(main)
        api.state.table("users").removeAt(1) // removed meanwhile by another admin
        main.screen.tap("删除")
        dialog().tap("确定")
        later { ShadowToast.getTextOfLatestToast() == "同事不存在" }
        assertTrue(main.screen.findViewById<View>(R.id.btn_save).isEnabled)
    }

    @Test
    fun aboutShowsTheVersionChecksForAnUpdateAndDownloadsIt() {
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_about_info).performClick()
        later { main.top is AboutInfoFragment }
        val about = main.screen
        assertTrue(about.texts().containsAll(listOf("关于", "1.0", "13800000000")))
        about.tap("检查更新")
        later { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }

        api.state.table("app")[0]["appVersionCode"] = "2"
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        about.tap("检查更新")
        later { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue("有最新的软件包，请更新下载!" in dialog().texts())
        dialog().tap("更新")
        later { generateSequence { shadowOf(app).nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" } }
        assertEquals("app package, version 1", File(Environment.getExternalStorageDirectory(), "com.zy.callrecord/installfile/call2_release.apk").readText())

        about.findViewById<TextView>(R.id.applink1).performClick()
        later { shadowOf(app).peekNextStartedActivity()?.dataString?.endsWith("useragreement.html") == true }
    }

    @Test
    fun callRecordsAndCustomersOpenFromMine() {
        val main = openMine(calls = listOf(arrayOf("13900000001", today() + 3600000, 2, 90, ""))) {
            // the call uploaded and the customers downloaded
            api.state.table("records").size == 1 && App.mDaoSession.serviceCustomerDBDao.loadAll().any { it.name == "张先生" }
        }
        main.findViewById<View>(R.id.ll_fg_mine_callContact).performClick()
        later { main.top is CallReocrdListFragment && "13900000001" in main.screen.texts() }
        assertTrue(main.screen.texts().toString(), main.screen.texts().containsAll(listOf("通话记录", "张先生")))
        main.onBackPressed()
        main.findViewById<View>(R.id.ll_fg_mine_customer).performClick()
        later { main.top is CustomerRootFragment && "张先生" in main.screen.texts() }
    }

    /** Runs the main looper for ms (delayed posts too). */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the stand-in answer what was asked meanwhile, and the app take the answers. */
    private fun replies() {
        later { KYNetwork.client.dispatcher().runningCallsCount() == 0 }
        idleFor(0)
    }

    @Test
    fun mineRecreatedBeforeItsRefreshAndHonoursTheTeamAndTheAccountLeftBeforeTheirRepliesDoNotFail() {
        val first = openMine() // 我的's refresh runs 500 ms after the tab opens
        first.recreate() // e.g. turned: the old 我的 loses its view before its refresh
        idleFor(600)
        val again = MainActivity.mainContext as MainActivity
        again.findViewById<BottomBar>(R.id.bottomBar).getChildAt(4).performClick()
        synchronized(api.state) { // the stand-in answers once this block is left
            idleFor(500) // it asks for its statistics
            again.recreate()
            idleFor(0)
        }
        replies()
        val main = MainActivity.mainContext as MainActivity
        main.findViewById<BottomBar>(R.id.bottomBar).getChildAt(4).performClick()
        later { main.findViewById<TextView>(R.id.tv_all_call_count_pre)?.text == "昨日+0" }
        for ((row, wait) in listOf(R.id.ll_fg_mine_honor to 0L, R.id.ll_fg_mine_honor to 300L, R.id.ll_fg_mine_team to 0L,
            R.id.ll_fg_mine_account to 0L)) {
            synchronized(api.state) {
                main.findViewById<View>(row).performClick()
                idleFor(0) // it opens
                idleFor(wait) // the honours ask 300 ms after they open
                main.onBackPressed()
            }
            replies()
            idleFor(500)
            assertTrue(main.top is MainFragment)
        }
        // 我的账户 left after 购买, before its packages
        main.findViewById<View>(R.id.ll_fg_mine_account).performClick()
        later { main.top is AccountFirstFragment && "2030-12-31" in main.screen.texts() }
        synchronized(api.state) {
            main.screen.findViewById<View>(R.id.btn_buy).performClick()
            main.onBackPressed()
        }
        replies()
        idleFor(500)
        assertTrue(main.top is MainFragment)
        main.findViewById<View>(R.id.ll_fg_mine_account).performClick() // and again: it still fills in
        later { main.top is AccountFirstFragment && "2030-12-31" in main.screen.texts() }
        main.screen.findViewById<View>(R.id.btn_buy).performClick()
        later { main.screen.findViewById<TextView>(R.id.tv_mine_account_6_title).text == "团队版" }
    }

    @Test
    fun theMemberFormOutlivesARecreatedActivity() {
        val main = openMine()
        openMemberForm(main)
        main.recreate() // e.g. turned
        idleFor(0)
        val again = MainActivity.mainContext as MainActivity
        assertTrue(again.screen.texts().toString(), again.screen.texts().containsAll(listOf("编辑成员", "李销售", "13800000001", "销售二部", "业务员")))
    }

    @Test
    fun honoursShowThePlaceholderForAMemberWithoutAName() {
        api.state.table("users")[1].remove("name")
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_honor).performClick()
        later { main.top is HonorsListFragment && rows(main).size == 2 }
        assertEquals(listOf("2", "神秘人", "销售二部", "呼出0次", "通话0分钟"), rows(main)[1])
    }

    @Test
    fun aPullEmptiesTheTeamUntilTheReplyAFailedOneEndsTheRefreshAndAddingAMemberWaitsForTheLists() {
        val users = api.state.table("users")
        repeat(30) { users += HashMap(users[1]).apply { put("id", "x$it"); put("phone", "1390000${1000 + it}") } }
        val main = openMine()
        main.findViewById<View>(R.id.ll_fg_mine_team).performClick()
        later { main.top is TeamListFragment && "李销售" in main.screen.texts() }
        val list = main.screen.findViewById<RecyclerView>(R.id.mine_teamlist_content)
        val refresh = main.screen.findViewById<View>(R.id.mine_teamlist_refresh_layout)
        synchronized(api.state) {
            refresh.pull()
            list.scrollBy(0, 3000) // while it reloads
        }
        later { list.translationY == 0f && "李销售" in list.texts() }

        api.stop() // no network: the API host is not found
        refresh.pull()
        later { list.translationY == 0f }
        main.onBackPressed()
        main.findViewById<View>(R.id.ll_fg_mine_team).performClick()
        replies()
        main.screen.tap("…")
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        idleFor(0)
        assertTrue(main.top is TeamListFragment)
    }
}
