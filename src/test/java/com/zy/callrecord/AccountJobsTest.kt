/*
 * Robolectric tests that drive the account screens through their real views against the server
 * that ApiStandIn starts for each test. Each test checks the toasts, dialogs, started activities,
 * stored settings and server tables that result. Verify codes are read from the server's log
 * through a java.util.logging handler. Checks that depend on a server reply wait with waitFor on a
 * condition. Idling the main looper runs whatever the screens post. setUp registers FakeCallLog
 * and clears the current user before each test.
 */
package com.zy.callrecord

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.activity.FindPasswordActivity
import com.zy.callrecord.activity.LoginActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.activity.ModifyPasswordActivity
import com.zy.callrecord.activity.RegisterActivity
import com.zy.callrecord.apistub.ApiStandIn
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.bottomBar.BottomBar
import java.time.Duration
import java.util.logging.LogRecord
import java.util.logging.Logger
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/** The account jobs: launch, login, register, find password, change password and log out, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Each test gets its own server from ApiStandIn.start, and stop shuts it down. Its state holds
     * tables such as users, which tests edit before acting and read back afterwards.
     */
    private val api = ApiStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    /** The stand-in's log lines that carry a verify code (it logs them instead of texting). */
    private val sent = mutableListOf<String>()
    /**
     * The handler keeps only messages that start with "verify code". It runs on whatever thread
     * logs, so it adds to sent under sent's own lock, and codes reads under the same lock.
     */
    private val codeReader = object : java.util.logging.Handler() {
        override fun publish(record: LogRecord) {
            synchronized(sent) { if (record.message.startsWith("verify code")) sent.add(record.message) }
        }
        override fun flush() {}
        override fun close() {}
    }

    @Before
    fun setUp() {
        // The handler is attached before any activity starts, so no code logged during the test is
        // missed. It is removed in stop because the named logger is shared beyond one test.
        Logger.getLogger("api-stand-in").addHandler(codeReader)
        // AndPermission re-checks a request's answer in an AsyncTask: run it in place, so that idling settles it.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Registers FakeCallLog under the call log authority, so queries of CallLog made by the
        // screens go to it.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        // Clears the user held by UserManager.shared, so a user left behind by another test is not
        // seen.
        UserManager.shared.currentUserInfo = null
    }

    @After
    fun stop() {
        Logger.getLogger("api-stand-in").removeHandler(codeReader)
        api.stop()
    }

    /**
     * Three launches. The first declines the agreement. The second checks the agreement's two
     * links and then agrees. The third must show no agreement dialog and must stay open.
     */
    @Test
    fun firstStartAgreementItsPagesDisagreeAndAgree() {
        grantAll()
        val first = launch()
        val declined = agreement()
        // but_1 declines. The launch screen finishes, and the flag reads 0 rather than the -1
        // default, so declining is stored and not left unset.
        declined.findViewById<View>(R.id.but_1).performClick()
        assertTrue(first.isFinishing)
        assertEquals(0, SPTool.get<Int>("call_record_is_agreement_content", -1))

        val second = launch()
        val tv = agreement().findViewById<TextView>(R.id.tv_seccond)
        val text = tv.text as Spanned
        // Each clickable span is clicked in turn and must start BrowserActivity. Its visible text
        // is paired with the intent, so both links are checked in order.
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).map { span ->
            span.onClick(tv)
            val intent = shadowOf(second).nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
            text.substring(text.getSpanStart(span), text.getSpanEnd(span)) to intent
        }
        assertEquals(listOf("《用户协议》" to "http://agreements.example/static/pages/useragreement.html",
                "《隐私协议》" to "http://agreements.example/static/pages/privacypolicy.html"), pages.map { it.first to it.second.dataString })
        // The second link's intent is replayed into a real BrowserActivity, whose WebView must
        // have loaded the same URL.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, pages[1].second).setup().get()
        assertEquals(pages[1].second.dataString, shadowOf(browser.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // but_2 agrees. idle runs what the click posted before the dialog and the flag are
        // checked.
        agreement().findViewById<View>(R.id.but_2).performClick()
        idle()
        assertFalse(agreement().isShowing)
        assertEquals(1, SPTool.get<Int>("call_record_is_agreement_content", 0))
        // Counts the dialogs shown so far. An unchanged count after the third launch proves that
        // no new agreement dialog opened.
        val shown = ShadowDialog.getShownDialogs().size
        val third = launch()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertFalse(third.isFinishing)
        // Once the agreement is stored, the launch screen neither finishes nor starts another
        // activity by itself.
        assertNull(shadowOf(third).nextStartedActivity)
    }

    /**
     * The same stored session leads to login while the simple-password flag is "1", and to main
     * once it is "0". The launch screen finishes either way.
     */
    @Test
    fun aStoredSessionGoesToMainOrToLoginWhileThePasswordIsSimple() {
        grantAll()
        // The session is stored in the same JSESSIONID= form that a real login writes.
        SPTool["call_record_session_id"] = "JSESSIONID=s1"
        for ((simple, next) in listOf("1" to LoginActivity::class.java, "0" to MainActivity::class.java)) {
            SPTool["call_record_password_is_simple"] = simple
            val launch = launch()
            assertEquals(next.name, shadowOf(launch).nextStartedActivity.component!!.className)
            assertTrue(launch.isFinishing)
        }
    }

    @Test
    fun aRefusedPermissionShowsTheReminderAndThenGoesOn() {
        // Grants only one of the three permissions that grantAll grants, so the launch screen has
        // to ask for the other two.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        launch()
        // The user refuses in AndPermission's request screen, which then reports back by broadcast.
        waitFor {
            // The broadcast is sent from inside the condition, so every check of the wait sends it
            // again until the reminder appears. The two missing permissions are still denied, so
            // the request ends as refused.
            app.sendBroadcast(Intent("com.yanzhenjie.permission.bridge"))
            dialogWith("授权提醒") != null
        }
        val reminder = dialogWith("授权提醒")!!
        assertTrue("拒绝权限后，将导致部分功能不可使用" in reminder.window!!.decorView.texts())
        // Confirming the reminder lets the launch screen go on to the agreement dialog, so a
        // refusal does not block start-up.
        reminder.tap("确定")
        assertFalse(reminder.isShowing)
        assertTrue(agreement().isShowing)
    }

    /**
     * The login button is enabled only while both account and password are non-empty. The test
     * checks password alone, then both fields, then an emptied password.
     */
    @Test
    fun loginStoresTheAccountAndSessionLoadsTheUserAndOpensMain() {
        val login = start(LoginActivity::class.java)
        val button = login.findViewById<View>(R.id.btn_login)
        assertFalse(button.isEnabled)
        login.type(R.id.et_password, "demo1234")
        assertFalse(button.isEnabled)
        login.type(R.id.et_username, "13800000000")
        assertTrue(button.isEnabled)
        login.type(R.id.et_password, "")
        assertFalse(button.isEnabled)
        login.type(R.id.et_password, "demo1234")
        // With the right password, login opens main, shows a success toast, stores the account, a
        // JSESSIONID session and the user loaded from the server, and finishes.
        button.performClick()
        assertEquals(MainActivity::class.java.name, next(login).component!!.className)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13800000000", UserManager.account)
        assertTrue(SPTool["call_record_session_id", ""].startsWith("JSESSIONID="))
        assertEquals("王经理", UserManager.userInfo?.name)
        assertTrue(login.isFinishing)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.et_username, "13800000000")
        login.type(R.id.et_password, "wrong123")
        login.findViewById<View>(R.id.btn_login).performClick()
        // The server's error text is shown as a toast. No activity starts and no session is
        // stored.
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", SPTool["call_record_session_id", ""])
    }

    @Test
    fun anEasyPasswordIsChangedBeforeMain() {
        // Sets the first user's password on the server to a digits-only one that login treats as
        // simple.
        api.state.table("users")[0]["password"] = "123456"
        val login = start(LoginActivity::class.java)
        login.type(R.id.et_username, "13800000000")
        login.type(R.id.et_password, "123456")
        login.findViewById<View>(R.id.btn_login).performClick()
        // Instead of opening main, login stores the simple-password flag as "1" and shows a safety
        // reminder. Confirming the reminder opens the change-password screen.
        waitFor { dialogWith("安全提醒") != null }
        assertEquals("1", SPTool["call_record_password_is_simple", ""])
        dialogWith("安全提醒")!!.tap("确定")
        val toModify = shadowOf(login).nextStartedActivity
        assertEquals(ModifyPasswordActivity::class.java.name, toModify.component!!.className)

        // The change screen is built from the intent login sent, so a successful save goes on to
        // main. The next test starts the screen without that intent, and there a successful save
        // only finishes the screen.
        val modify = start(ModifyPasswordActivity::class.java, toModify)
        modify.type(R.id.et_fg_password_old, "123456")
        modify.type(R.id.et_fg_password_new, "abc12345")
        // A successful save changes the password on the server and in UserManager, and sets the
        // flag back to "0".
        modify.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(MainActivity::class.java.name, next(modify).component!!.className)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("0", SPTool["call_record_password_is_simple", ""])
        assertEquals("abc12345", UserManager.password)
        assertEquals("abc12345", api.state.table("users")[0]["password"])
        assertTrue(modify.isFinishing)
    }

    /**
     * Three inputs are refused with a toast before the old password is checked on the server. The
     * wrong-old-password case keeps the screen open. Only the right old password finishes it.
     */
    @Test
    fun changePasswordChecksItsFieldsAndTheOldPasswordThenGoesBack() {
        logIn()
        val modify = start(ModifyPasswordActivity::class.java) // from 我的信息: no successLinkTo
        val save = modify.findViewById<View>(R.id.btn_save)
        // Each toast is read straight after the click, without waiting. The cases are an empty old
        // password, a new password of one space (treated as empty), and seven letters with no
        // digit.
        for ((old, new, says) in listOf(Triple("", "abc12345", "原密码不能为空"), Triple("demo1234", " ", "新密码不能为空"),
                Triple("demo1234", "abcdefg", "新密码须大于等于6位包含数字和字母"))) {
            modify.type(R.id.et_fg_password_old, old)
            modify.type(R.id.et_fg_password_new, new)
            save.performClick()
            assertEquals(says, ShadowToast.getTextOfLatestToast())
        }
        // A wrong old password passes the local checks. Only the server's reply refuses it, so the
        // test waits for the toast.
        modify.type(R.id.et_fg_password_old, "wrong123")
        modify.type(R.id.et_fg_password_new, "abc12345")
        save.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        assertFalse(modify.isFinishing)
        modify.type(R.id.et_fg_password_old, "demo1234")
        // Same new password, now with the right old one. Without a follow-up destination, success
        // only finishes the screen.
        save.performClick()
        waitFor { modify.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Registers through the launch screen's register button in three steps: phone, code and
     * details. The code countdown and resend are checked along the way. The new user must end up
     * logged in.
     */
    @Test
    fun registerInThreeStepsAndTheNewUserIsLoggedIn() {
        grantAll()
        // Marks the agreement accepted before launching, so the launch screen can be used
        // directly.
        SPTool["call_record_is_agreement_content"] = 1
        val launch = launch()
        launch.findViewById<View>(R.id.btn_register).performClick()
        // The register screen is built from the intent that the launch screen's button started.
        val register = start(RegisterActivity::class.java, shadowOf(launch).nextStartedActivity)
        register.type(R.id.step1_phone, "13700000009")
        register.findViewById<View>(R.id.step1_btn).performClick()
        // Step 1 asks the server for a BIND_PHONE code. Waiting for exactly one logged code shows
        // that the request was sent once.
        waitFor { codes("13700000009", "BIND_PHONE").size == 1 }
        // Idling runs the posted UI update: the number split 3-4-4 as "137 0000 0009", and a
        // countdown starting at 59s on a disabled button.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("137 0000 0009", register.findViewById<TextView>(R.id.tv_subTitle2_phone).text.toString())
        val getCode = register.findViewById<TextView>(R.id.step2_getCode)
        assertEquals("59s", getCode.text.toString())
        assertFalse(getCode.isEnabled)
        // Moving the looper clock 60 seconds ends the countdown and re-enables the button with its
        // retry text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新获取", getCode.text.toString())
        assertTrue(getCode.isEnabled)
        // A resend logs a second code and restarts the countdown at 59s.
        getCode.performClick()
        waitFor { codes("13700000009", "BIND_PHONE").size == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("59s", getCode.text.toString())

        // The newest logged code is the one entered.
        register.type(R.id.step2_verifyCode, codes("13700000009", "BIND_PHONE").last())
        register.findViewById<View>(R.id.step2_btn).performClick()
        waitFor { register.findViewById<View>(R.id.step3).visibility == View.VISIBLE }
        // The step 3 fields, in order, are company name, the user's name and the login password.
        register.type(R.id.step3_et0, "新开公司")
        register.type(R.id.step3_et1, "陈老板")
        register.type(R.id.step3_et2, "abc12345")
        register.findViewById<View>(R.id.step3_btn).performClick()
        // Finishing the registration logs the new user in. Account, user name, company name and a
        // session are all in place.
        assertEquals(MainActivity::class.java.name, next(register).component!!.className)
        assertEquals("13700000009", UserManager.account)
        assertEquals("陈老板", UserManager.userInfo?.name)
        assertEquals("新开公司", UserManager.shared.currentUserInfo?.entName)
        assertTrue(SPTool["call_record_session_id", ""].startsWith("JSESSIONID="))
    }

    /**
     * Register refuses, in turn, a short phone number, an empty code, a wrong code and each empty
     * detail field. A second screen then tries an already registered number and is closed by the
     * server's error dialog.
     */
    @Test
    fun registerChecksThePhoneTheCodeAndEachField() {
        val register = start(RegisterActivity::class.java)
        // Seven digits are refused by the screen itself, so the toast is read without waiting.
        register.type(R.id.step1_phone, "1370000")
        register.findViewById<View>(R.id.step1_btn).performClick()
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast())
        val code = reachStep2(register, "13700000008", "BIND_PHONE")
        // An empty code is refused at once. refuseWrongCode then checks that a wrong code keeps
        // step 3 hidden.
        register.findViewById<View>(R.id.step2_btn).performClick()
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast())
        refuseWrongCode(register, code)
        register.type(R.id.step2_verifyCode, code)
        register.findViewById<View>(R.id.step2_btn).performClick()
        waitFor { register.findViewById<View>(R.id.step3).visibility == View.VISIBLE }
        // Each pass taps save while the next field is still empty, checks that field's toast, and
        // then fills the field, so the three messages come in field order.
        for ((field, says) in listOf(R.id.step3_et0 to "请填写企业(团队)名称", R.id.step3_et1 to "请填写您的姓名", R.id.step3_et2 to "请设置登录密码")) {
            register.findViewById<View>(R.id.step3_btn).performClick()
            assertEquals(says, ShadowToast.getTextOfLatestToast())
            register.type(field, "x")
        }
        // a number already registered gets no code
        val again = start(RegisterActivity::class.java)
        again.type(R.id.step1_phone, "13800000000")
        again.findViewById<View>(R.id.step1_btn).performClick()
        // The server's refusal arrives as an error dialog, and confirming it closes the register
        // screen.
        waitFor { dialogWith("注册出错") != null }
        assertTrue("该手机号已注册" in dialogWith("注册出错")!!.window!!.decorView.texts())
        dialogWith("注册出错")!!.tap("确定")
        assertTrue(again.isFinishing)
    }

    /**
     * Resets a password through the three steps reached from login's link. It then checks that the
     * new password logs in and the old one no longer does.
     */
    @Test
    fun findPasswordInThreeStepsThenOnlyTheNewPasswordLogsIn() {
        val login = start(LoginActivity::class.java)
        // The find-password screen is built from the intent of login's link. Its success leads
        // back to login.
        login.findViewById<View>(R.id.tv_find_password).performClick()
        val find = start(FindPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
        val code = reachStep2(find, "13800000001", "FIND_PASSWORD")
        assertEquals("138 0000 0001", find.findViewById<TextView>(R.id.tv_subTitle2_phone).text.toString())
        find.type(R.id.step2_verifyCode, code)
        find.findViewById<View>(R.id.step2_btn).performClick()
        waitFor { find.findViewById<View>(R.id.step3).visibility == View.VISIBLE }
        // The new password is typed into both fields, since they must match.
        find.type(R.id.step3_et0, "new12345")
        find.type(R.id.step3_et1, "new12345")
        find.findViewById<View>(R.id.step3_btn).performClick()
        val toLogin = next(find)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())

        val again = start(LoginActivity::class.java, toLogin)
        again.type(R.id.et_username, "13800000001")
        again.type(R.id.et_password, "new12345")
        again.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(MainActivity::class.java.name, next(again).component!!.className)
        // A silent login with the old password must now fail.
        assertFalse(RequestApiManager.shared.requestForSilentLogin("13800000001", "demo1234"))
    }

    /**
     * Find-password refuses, in turn, an invalid number, a short code, a wrong code, an empty new
     * or confirm password, and a mismatch. It then refuses an unregistered number through the
     * server's error dialog.
     */
    @Test
    fun findPasswordChecksThePhoneTheCodeAndBothPasswords() {
        val find = start(FindPasswordActivity::class.java)
        // Eleven digits, but still refused on the screen as not a valid mobile number.
        find.type(R.id.step1_phone, "12345678901")
        find.findViewById<View>(R.id.step1_btn).performClick()
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast())
        val code = reachStep2(find, "13800000001", "FIND_PASSWORD")
        // A five-digit code is refused on the screen, before the server check that refuseWrongCode
        // exercises.
        find.type(R.id.step2_verifyCode, "12345")
        find.findViewById<View>(R.id.step2_btn).performClick()
        assertEquals("请填写有效验证码", ShadowToast.getTextOfLatestToast())
        refuseWrongCode(find, code)
        find.type(R.id.step2_verifyCode, code)
        find.findViewById<View>(R.id.step2_btn).performClick()
        waitFor { find.findViewById<View>(R.id.step3).visibility == View.VISIBLE }
        find.findViewById<View>(R.id.step3_btn).performClick()
        assertEquals("请填写新密码", ShadowToast.getTextOfLatestToast())
        find.type(R.id.step3_et0, "new12345")
        find.findViewById<View>(R.id.step3_btn).performClick()
        assertEquals("请填写确认密码", ShadowToast.getTextOfLatestToast())
        // Mismatched passwords. After the toast, the old password must still log in, which shows
        // that nothing was changed on the server.
        find.type(R.id.step3_et1, "new54321")
        find.findViewById<View>(R.id.step3_btn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "两次输入的密码不一致" }
        assertTrue(RequestApiManager.shared.requestForSilentLogin("13800000001", "demo1234"))
        // a number that is not registered gets no code
        val other = start(FindPasswordActivity::class.java)
        other.type(R.id.step1_phone, "13700000007")
        other.findViewById<View>(R.id.step1_btn).performClick()
        waitFor { dialogWith("操作出错") != null }
        assertTrue("该手机号未注册" in dialogWith("操作出错")!!.window!!.decorView.texts())
        dialogWith("操作出错")!!.tap("确定")
        assertTrue(other.isFinishing)
    }

    /**
     * Logs out from the fifth tab of main and checks what is cleared and what is kept.
     */
    @Test
    fun logOutFromMineClearsTheSessionKeepsTheAccountAndShowsLaunch() {
        logIn()
        // Stores account and password locally, so the test can see that logout clears only the
        // password.
        UserManager.shared.setLocalAccountInfo("13800000000", "demo1234")
        val main = start(MainActivity::class.java)
        // Child 4 is the fifth tab. The wait ends once its page shows the user's company.
        main.findViewById<BottomBar>(R.id.bottomBar).getChildAt(4).performClick()
        waitFor { "演示科技有限公司" in main.window.decorView.texts() }
        main.findViewById<View>(R.id.tv_logout).performClick()
        dialogWith("操作提醒")!!.tap("确定")
        val toLaunch = shadowOf(main).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, toLaunch.component!!.className)
        // Launch is started with CLEAR_TASK and NEW_TASK together, so back cannot return to main.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, toLaunch.flags)
        assertTrue(main.isFinishing)
        // Session, user info and password are gone, while the account stays for the next login.
        assertEquals("", SPTool["call_record_session_id", ""])
        assertNull(UserManager.userInfo)
        assertEquals("", UserManager.password)
        assertEquals("13800000000", UserManager.account)
    }

    // ---- helpers

    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Runs everything queued on the main looper that is due now, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts LaunchActivity as the home screen would, then idles so the checks and dialogs it
     * posts have run.
     */
    private fun launch(): LaunchActivity = start(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).also { idle() }

    /**
     * setup drives the activity through create, start, resume and visible, so its views are laid
     * out and clickable.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /** The next activity that the given one starts, once it does. */
    private fun next(activity: Activity): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the wait keeps the first one that
        // appears, and that intent cannot be read again later.
        waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * setText fires the field's text watchers as typing would, which is what enables or disables
     * the login button.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The latest agreement dialog. */
    private fun agreement(): Dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.tv_seccond) != null }

    /**
     * Only a dialog that is still showing, and whose decor view's texts include the title, counts.
     * The most recently shown one wins.
     */
    private fun dialogWith(title: String): Dialog? =
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && title in it.window!!.decorView.texts() }

    private fun Dialog.tap(text: String) {
        // Depth-first search of the dialog's views for the first TextView whose text equals the
        // label.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        find(window!!.decorView)!!.performClick()
        // Idles so that whatever the click posted has run before the caller checks.
        idle()
    }

    private fun codes(phone: String, type: String) = synchronized(sent) {
        // The six-digit codes logged for this phone and code type, oldest first. The type appears
        // in parentheses in the log line, so BIND_PHONE and FIND_PASSWORD codes are kept apart.
        sent.mapNotNull { Regex("verify code for $phone \\($type\\): (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    /** Step 1 with a good number: step 2 shows and asks for a code, which the stand-in logs. */
    private fun reachStep2(activity: Activity, phone: String, type: String): String {
        activity.type(R.id.step1_phone, phone)
        activity.findViewById<View>(R.id.step1_btn).performClick()
        // Step 2 must be visible straight after the click, before any code has been logged.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.step2).visibility)
        waitFor { codes(phone, type).isNotEmpty() }
        // The newest code for the number, in case an earlier one was logged too.
        return codes(phone, type).last()
    }

    private fun refuseWrongCode(activity: Activity, code: String) {
        // Types a six-digit code that differs from the real one: 000000, or 111111 when the real
        // code is 000000.
        activity.type(R.id.step2_verifyCode, if (code == "000000") "111111" else "000000")
        activity.findViewById<View>(R.id.step2_btn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误或已失效" }
        // The server refused the code, so step 3 stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.step3).visibility)
    }
}
