/*
 * Drives a first run through three activities in one test, handing each activity the intent the
 * previous one asked Robolectric to start, since Robolectric starts none itself. The test grants
 * the permissions and registers FakeCallLog, then launches LaunchActivity from the launcher intent
 * and accepts the dialog it shows. It logs in with the seed account on LoginActivity and builds
 * MainActivity from the intent the login produced. Each test instance starts its own ApiStandIn
 * and stops it after the test, so no server state carries over.
 */
package com.zy.callrecord

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zy.callrecord.activity.LoginActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.bottomBar.BottomBar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** First start -> agreement -> login as the seed user -> MainActivity's five tabs, each filled. */
@RunWith(RobolectricTestRunner::class)
class MainPathTest {
    private val api = ApiStandIn.start()

    @After
    fun stop() = api.stop()

    @Test
    fun firstStartAgreementLoginAndTheFiveTabs() {
        // The user allows the permissions; the phone has a call log.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Every call-log query the app makes during this test is answered by FakeCallLog with
        // whatever FakeCallLog.calls holds at that moment.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Advances the main looper's clock by two seconds so the delayed work LaunchActivity posts
        // at start has run, and its dialog exists for the next line to find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Clicks but_2 on the most recent dialog; the two asserts below check the effect: the
        // stored flag becomes 1 and the bottom layout is fully opaque.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.but_2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, SPTool.get("call_record_is_agreement_content", 0) as Int)
        assertEquals(1f, launch.findViewById<View>(R.id.ll_bottom).alpha)

        launch.findViewById<View>(R.id.btn_login).performClick()
        // nextStartedActivity hands over the intent LaunchActivity asked to start, so
        // LoginActivity is built exactly as the app requested it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.et_username).setText("13800000000")
        login.findViewById<EditText>(R.id.et_password).setText("demo1234")
        login.findViewById<View>(R.id.btn_login).performClick()
        var toMain: Intent? = null
        // The login reply arrives on a network thread, so this polls until LoginActivity has
        // started something; nextStartedActivity consumes the intent, which is why it is kept in
        // toMain.
        waitFor { toMain = shadowOf(login).nextStartedActivity; toMain != null }
        assertEquals(MainActivity::class.java.name, toMain!!.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val bar = main.findViewById<BottomBar>(R.id.bottomBar)
        // shows[i] is a text expected to be visible once tab i has loaded its data; for example,
        // tab 1 must show "张先生".
        val shows = listOf("拨打", "张先生", "待拨打(3)", "如何确认对方是决策人", "演示科技有限公司")
        // Clicks the tabs from the last to the first, so index 0 is checked last; each click waits
        // up to 10 s for that tab's text anywhere in the window.
        for (i in 4 downTo 0) {
            bar.getChildAt(i).performClick()
            waitFor { shows[i] in main.window.decorView.texts() }
        }
    }
}
