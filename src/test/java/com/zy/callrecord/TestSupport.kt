/*
 * Provides helpers shared by the Robolectric tests: waiting for work done on other threads,
 * logging in, drawing a window to a file, a call-log provider fed by the test, and walks over the
 * view tree. waitFor is the common wait: network replies arrive on OkHttp threads and their
 * results are posted to the main looper, which it keeps idling.
 */
package com.zy.callrecord

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.UserManager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (replies come on OkHttp's threads), or fails after 10 s. */
fun waitFor(condition: () -> Boolean) {
    // Wall-clock time, not Robolectric's clock: ten seconds of real waiting at most.
    val end = System.currentTimeMillis() + 10000
    // The condition is checked before any sleep, so one that already holds returns at once.
    // Otherwise each round gives other threads 10 ms, then runs what they posted to the main
    // looper.
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Logs in through the app's silent login and loads the user info, as LoginActivity does (default: the seed user). */
fun logIn(account: String = "13800000000", password: String = "demo1234") {
    // Fails the test if the silent login reports false; otherwise it waits for the user-info
    // callback.
    assertTrue(RequestApiManager.shared.requestForSilentLogin(account, password))
    var done = false
    UserManager.shared.getUserInfo { done = true }
    waitFor { done }
}

/** Draws the activity's window (Robolectric NATIVE graphics) into target/<name>. */
fun screenshot(activity: Activity, name: String) {
    val decor = activity.window.decorView
    // Measured and laid out at an exact 720 × 1280, because the window has no real display to size
    // it.
    decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    decor.layout(0, 0, 720, 1280)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // The path is relative to the working directory; an existing file with that name is
    // overwritten.
    File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The system call log, as a provider of the calls a test sets. */
class FakeCallLog : ContentProvider() {
    companion object {
        /**
         * Each row follows the cursor's column order: number, date, type, duration, account id. It
         * lives in the companion object, so it keeps its value across tests until a test sets it.
         */
        var calls = listOf<Array<Any>>()
    }

    /**
     * Ignores the uri, projection, selection and sort: every query returns all the calls in list
     * order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION,
                    CallLog.Calls.PHONE_ACCOUNT_ID)).apply { calls.forEach { addRow(it) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are accepted and ignored, so the set calls never change.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The texts of the visible TextViews under a view. */
fun View.texts(): List<String> = when {
    // A GONE or INVISIBLE view hides its whole subtree; only the views from the receiver down are
    // checked, not its parents.
    visibility != View.VISIBLE -> listOf()
    this is TextView -> listOf(text.toString())
    // Depth-first in child order, so the texts come out in layout order.
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> listOf()
}

/** Pulls a refresh layout down far enough to refresh, as a finger would. */
fun View.pull() = listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f,
    MotionEvent.ACTION_UP to 600f).forEach { (action, y) -> dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0)) }
