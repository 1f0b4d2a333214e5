// Stand-in for Anko's async helpers (org.jetbrains.anko): doAsync on a worker pool, runOnUiThread on the main looper.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val workers = Executors.newCachedThreadPool()

/**
 * The task runs with T itself as receiver rather than Anko's AsyncContext, so uiThread cannot be
 * used inside it.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = workers.submit<Unit> { task() }

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
