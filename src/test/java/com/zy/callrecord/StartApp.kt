/*
 * Launches the app as the launcher would, waits, and saves a picture of its first screen. The API
 * is started first so the requests made at start get answers. The main looper then runs two
 * simulated seconds, so delayed start-up work has run before screenshot draws the window.
 */
package com.zy.callrecord

import android.content.Intent
import android.os.Looper
import com.zy.callrecord.apistub.ApiStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the API stand-in in-process, App.onCreate (Robolectric), then LaunchActivity from
 * the launcher intent; the screen goes to target/start.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ApiStandIn.start()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Two seconds of simulated time, so whatever the launch posts with a delay has run before
        // the picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screenshot(activity, "start.png")
        println("start: ${activity.javaClass.simpleName} shown, its screen in target/start.png")
    }
}
