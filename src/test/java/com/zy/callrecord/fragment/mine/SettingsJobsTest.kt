package com.zy.callrecord.fragment.mine

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zy.callrecord.R
import com.zy.callrecord.activity.CaptureActivity
import com.zy.callrecord.activity.CleanFileActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.dialog.CallNumWarningForbidDialog
import com.zy.callrecord.socket.SocketClient
import com.zy.callrecord.socket.SocketServer
import com.zy.callrecord.socket.pojo.SocketInfo
import com.zy.callrecord.texts
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.ZdyUtil
import com.zy.callrecord.utils.network.KYNetwork
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

/** 设置 and the screens it opens: switches, choices, the recording folder, clean-up, ban lines and the LAN dialling group. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsJobsTest {
    private val api = ApiStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        SocketClient.getInstance()?.toClose()
        SocketServer.getInstance()?.toClose()
        api.stop()
    }

    /** Two SIM cards: 移动 in slot 0 and 联通 in slot 1. */
    private fun twoSims() = shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("89860001").setSimSlotIndex(0).setCarrierName("移动").setNumber("").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("89860002").setSimSlotIndex(1).setCarrierName("联通").setNumber("").buildSubscriptionInfo())

    private fun openSettings(calls: List<Array<Any>> = listOf()): MainActivity {
        val main = openMine(calls = calls) { api.state.table("records").size == calls.size }
        main.findViewById<View>(R.id.ll_fg_mine_settings).performClick()
        later { main.top is SettingsFragment }
        return main
    }

    @Test
    fun eachSwitchStoresItsSettingAndAsksBeforeTurningOff() {
        val settings = openSettings().screen
        for ((row, key, ask) in listOf(Triple("启用号码预判", "call_check_call_number_status_self", "停用拨号预判，将容易出现空号、停机或被投诉导致封号，是否继续？"),
                Triple("启用来电提醒", "call_calling_tip_status", "停用来去电弹窗提醒，是否继续？"),
                Triple("启用挂机备注", "call_called_remark_status", "停用挂机备注，是否继续？"),
                Triple("上传通话记录", "call_record_auto_get_system_call_records", "停止自动上传通话记录，是否继续？"))) {
            val switch = generateSequence(settings.find(row)) { it.parent as? View }.filterIsInstance<QMUICommonListItemView>().first().switch
            fun state() = listOf(switch.isChecked, SPTool.get<Int>(key, -1))
            assertEquals(row, listOf(true, 1), state())
            settings.tap(row)
            assertTrue(row, ask in dialog().texts())
            ShadowDialog.getLatestDialog().onBackPressed() // only 取消 or 确定 closes it
            dialog().tap("取消")
            assertEquals(row, listOf(true, 1), state())
            settings.tap(row)
            dialog().tap("确定")
            assertEquals(row, listOf(false, 0), state())
            settings.tap(row)
            assertEquals(row, listOf(true, 1), state())
        }
    }

    @Test
    fun theReminderModeAndTheUploadRangeArePickedStoredAndTheSyncUploadsTheChosenCardOnly() {
        ShadowBuild.setBrand("Xiaomi")
        twoSims()
        val main = openSettings()
        val settings = main.screen
        settings.tap("预判结果提醒")
        dialog().tap("仅提醒异常号码")
        assertEquals(1, SPTool.get<Int>("call_check_call_number_tip_away", 0))
        assertTrue("仅提醒异常号码" in settings.texts())

        settings.tap("选择上传范围")
        assertEquals(listOf("请选择", "所有SIM卡(双卡)", "仅卡1-移动", "仅卡2-联通"), dialog().texts())
        dialog().tap("仅卡2-联通")
        assertEquals("89860002", SPTool.get("call_sim_card_phone_account_id", ""))
        assertTrue("仅卡2-联通" in settings.texts())

        val at = today() + 3600000
        com.zy.callrecord.FakeCallLog.calls = listOf(arrayOf("13900000001", at, 2, 30, "89860001"), arrayOf("13900000002", at + 1, 2, 40, "89860002"))
        var synced = false
        RequestApiManager.shared.refreshRecord(main) { synced = true }
        later { synced }
        assertEquals(listOf("13900000002"), api.state.table("records").map { it["phone"] })
    }

    @Test
    fun theRecordingFolderIsReadFromTheServerPickedAndUploaded() {
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setModel("MI 8")
        val main = openSettings()
        main.screen.tap("录音路径设置")
        later { main.top is VoicePathSetFragment && main.screen.findViewById<EditText>(R.id.et_path).text.isNotEmpty() }
        val form = main.screen
        assertEquals("/storage/emulated/0/MIUI/sound_recorder/call_rec", form.findViewById<EditText>(R.id.et_path).text.toString())
        assertEquals(listOf("Xiaomi", "MI 8"), listOf(R.id.et_brand, R.id.et_model).map { form.findViewById<EditText>(it).text.toString() })

        val folder = File(Environment.getExternalStorageDirectory(), "Sounds").apply { mkdirs() }
        File(folder, "13900000001_20240101.mp3").writeText("voice")
        form.tap("选择录音路径")
        later { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { clickOnItem(items.indexOf("Sounds")) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        later { form.findViewById<EditText>(R.id.et_path).text.endsWith("Sounds") }
        assertEquals(folder.path, form.findViewById<EditText>(R.id.et_path).text.toString())
        assertEquals("13900000001_20240101.mp3", form.findViewById<TextView>(R.id.et_names).text.toString())
        assertEquals(folder.path, SPTool.get("call_record_voice_path", ""))
        form.tap("上传录音路径")
        later { ShadowToast.getTextOfLatestToast() == "录音路径上传成功" }
        assertEquals(listOf(folder.path, "13900000001_20240101.mp3"), listOf("filePath", "fileNames").map { api.state.table("machineConfigs")[0][it] })

        form.findViewById<EditText>(R.id.et_path).setText(" ")
        form.tap("上传录音路径")
        assertEquals("请先选择录音路径", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cleanFileListsTheOldRecordingsSelectsThemAndDeletesTheSelected() {
        val folder = File(Environment.getExternalStorageDirectory(), "rec").apply { mkdirs() }
        val old = System.currentTimeMillis() - 4 * 24 * 3600000L
        val (a, b) = listOf("a.mp3", "b.amr").map { File(folder, it).apply { writeBytes(ByteArray(1000)); setLastModified(old) } }
        File(folder, "today.mp3").writeText("new") // too new to clean
        SPTool.set("call_record_voice_path", folder.path)
        val settings = openSettings().screen
        later { settings.texts().any { it.startsWith("占用") } }
        settings.tap("清理录音文件")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CleanFileActivity::class.java.name, intent.component!!.className)
        val clean = Robolectric.buildActivity(CleanFileActivity::class.java, intent).setup().get()
        val list = clean.findViewById<ListView>(R.id.list_view)
        fun checked() = clean.findViewById<TextView>(R.id.tv_checkednum).text.toString()
        later { list.childCount == 2 }
        assertEquals(listOf("a.mp3", "b.amr"), (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }.sorted())
        assertEquals("已选2项", checked())
        fun box(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text == name }
            .findViewById<CheckBox>(R.id.checkbox)
        box("a.mp3").performClick() // one unchecked by hand, then all by the box
        clean.findViewById<CheckBox>(R.id.allcheckebox).performClick()
        later { checked() == "已选0项" && !box("b.amr").isChecked }
        box("b.amr").performClick()
        assertEquals("已选1项", checked())
        clean.findViewById<View>(R.id.surebut).performClick()
        dialog().tap("确定")
        later { clean.findViewById<TextView>(R.id.tv_deleteItemTips).text == "删除完成" }
        assertEquals(listOf(true, false), listOf(a.exists(), b.exists()))
        later { list.childCount == 1 }
        assertEquals("已选1项", checked()) // the box shows checked again, and so is what is left
    }

    @Test
    fun banLinesAreSetCheckedAndTheDiallerWarnsAtTheWarningLine() {
        val at = today() + 3600000
        val main = openSettings(listOf(arrayOf("13900000001", at, 2, 30, ""), arrayOf("13900000002", at + 1, 2, 40, "")))
        main.screen.tap("封号提醒")
        later { main.top is CallNumTipsSettingFragment }
        val form = main.screen
        val (warning, forbid) = listOf(R.id.et_1, R.id.et_2).map { form.findViewById<EditText>(it) }
        assertEquals(listOf("30", "80"), listOf(warning.text.toString(), forbid.text.toString()))
        warning.setText("")
        form.tap("保存")
        assertEquals("警告值不能为空", ShadowToast.getTextOfLatestToast())
        warning.setText("99999999999") // more than an Int holds
        form.tap("保存")
        assertEquals(listOf("请输入有效的数值", 30), listOf(ShadowToast.getTextOfLatestToast(), SPTool.get<Int>("call_call_num_warning_tips", 30)))
        warning.setText("2")
        forbid.setText("")
        form.tap("保存")
        assertEquals("禁止值不能为空", ShadowToast.getTextOfLatestToast())
        forbid.setText("3")
        form.tap("保存")
        assertEquals(listOf(2, 3, "操作成功"), listOf(SPTool.get<Int>("call_call_num_warning_tips", 0), SPTool.get<Int>("call_call_num_forbid_tips", 0), ShadowToast.getTextOfLatestToast()))
        later { main.top is SettingsFragment }

        CallNumWarningForbidDialog.hasWarningTipsed = false // a flag of the app's run, kept from other tests
        CallPhoneUtils().toCall(main, "13900000003")
        later { "今日呼出量过多已超2个,为避免封号,请勿继续拨打" in dialog().texts() }
    }

    @Test
    fun theLanGroupServesItsQrCodeTakesAPhoneByScanListsItsSimsDialsByTheLeastUsedSimAndRemovesIt() {
        SocketServer.port = ServerSocket(0).use { it.localPort } // a free port of this machine
        twoSims()
        val at = today() + 3600000
        val main = openSettings(listOf(arrayOf("13900000001", at, 2, 30, "89860001"), arrayOf("13900000002", at + 1, 2, 30, "89860001"),
            arrayOf("13900000003", at + 2, 2, 30, "89860001"), arrayOf("13900000004", at + 3, 2, 30, "89860002")))
        SPTool.set("call_call_num_forbid_tips", 3) // the 封号提醒 forbid line: card 1 has reached it
        val settings = main.screen
        settings.tap("轮拨设置")
        dialog().tap("多卡轮拨(作为主控机建群)")
        later { main.top is SimCardLisSocketFragment }
        val group = main.screen
        group.tap("轮拨临时组群开启")
        later { SocketServer.getInstance() != null && "是否加入本机组群" in group.texts() }
        val qr = ((group.findViewById<ImageView>(R.id.qrImgImageView).drawable as BitmapDrawable).bitmap)
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val scanned = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals(mapOf("ip" to ZdyUtil.getInstance().localIPAddress, "port" to "${SocketServer.port}", "account" to "13800000000"),
            Gson().fromJson(scanned, Map::class.java))

        // Another phone of the account scans it (here this phone itself, from 设置 > 轮拨设置 > 扫码入临时群)
        main.onBackPressed()
        later { main.top is SettingsFragment }
        main.screen.tap("轮拨设置")
        dialog().tap("扫码入临时群(作为被控机入群)")
        val scan = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("qr_scan_result", scanned))
        later { ShadowToast.getTextOfLatestToast() == "组群成功" }

        main.screen.tap("轮拨设置")
        dialog().tap("多卡轮拨(作为主控机建群)")
        later { main.top is SimCardLisSocketFragment && "当前数量：1" in main.screen.texts() }
        val members = main.screen.findViewById<RecyclerView>(R.id.comon_list_rcv_contacts)
        later { "拨打数:1" in members.texts() }
        assertEquals(listOf("卡1", "拨打数:3", "卡2", "拨打数:1"), listOf(R.id.tv_right_tip1, R.id.tv_right_tip11, R.id.tv_right_tip2,
            R.id.tv_right_tip22).map { members.getChildAt(0).findViewById<TextView>(it).text.toString() })

        // A call sent to the group goes to the card with fewest calls under the forbid line
        Thread { SocketServer.getInstance().apiTakeOneMachineToCall("13900000055") }.start()
        var call: Intent? = null
        later { call = shadowOf(app).nextStartedActivity; call?.action == Intent.ACTION_CALL }
        assertEquals(listOf("tel:13900000055", 1), listOf(call!!.dataString, call!!.getIntExtra("com.android.phone.extra.slot", -1)))

        main.screen.tap("移出")
        later { "当前数量：0" in main.screen.texts() }
        assertFalse(SocketServer.getInstance().clientSocketList.any())
        SocketServer.getInstance().apiTakeOneMachineToCall("13900000056") // no member: no call
        SocketServer.getInstance().clientSocketList.add(SocketInfo()) // one that has not reported its SIMs yet
        assertEquals(10000L, SocketServer.getInstance().apiGetMinCallNum())
        SocketServer.getInstance().clientSocketList.clear()

        val rows = main.screen.findViewById<ViewGroup>(R.id.groupListView).childCount
        main.screen.tap("轮拨临时组群开启")
        dialog().tap("取消")
        assertEquals(rows, main.screen.findViewById<ViewGroup>(R.id.groupListView).childCount)
        main.screen.tap("轮拨临时组群开启")
        dialog().tap("确定")
        assertEquals(listOf(null, View.GONE, false), listOf(SocketServer.getInstance(), main.screen.findViewById<View>(R.id.ll_able).visibility,
            "是否加入本机组群" in main.screen.texts()))
    }

    @Test
    fun aScanJoinsOnlyTheSameAccountOnTheSameNetworkWithASimCard() {
        val main = openSettings()
        val ip = ZdyUtil.getInstance().localIPAddress
        for ((scan, says) in listOf(mapOf("ip" to ip, "port" to "12306", "account" to "13800000001") to "组群失败:非同一账号，此二维码不可用",
                mapOf("ip" to "198.51.100.7", "port" to "12306", "account" to "13800000000") to "组群失败:可能不在同一个网段",
                mapOf("ip" to ip, "port" to "12306", "account" to "13800000000") to "组群失败:未检测到有手机卡")) {
            main.screen.tap("轮拨设置")
            dialog().tap("扫码入临时群(作为被控机入群)")
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("qr_scan_result", Gson().toJson(scan)))
            later { ShadowToast.getTextOfLatestToast() == says }
        }
        assertEquals(null, SocketClient.getInstance())
    }

    @Test
    fun thePathScreenLeftBeforeItsReplyAndTheGroupLeftBeforeItsRefreshDoNotFail() {
        val main = openSettings()
        ShadowBuild.setBrand("Xiaomi") // a phone the server knows the folder of, not stored yet
        ShadowBuild.setModel("MI 8")
        SPTool.set("call_record_voice_path", "")
        synchronized(api.state) { // the stand-in answers once this block is left
            main.screen.tap("录音路径设置")
            main.onBackPressed()
        }
        later { KYNetwork.client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()

        SocketServer.port = ServerSocket(0).use { it.localPort }
        SocketServer.getInstanceNullToCreate()
        main.screen.tap("轮拨设置")
        dialog().tap("多卡轮拨(作为主控机建群)") // its list refreshes 500 ms on
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(main.top is SettingsFragment)
    }
}
