// Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines): onClick.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Runs [handler] at once on the clicking (main) thread; after a suspension it goes on in [context]. */
fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    // Anko launches dispatched with CoroutineStart.DEFAULT, not UNDISPATCHED as here.
    setOnClickListener { v -> CoroutineScope(context).launch(start = CoroutineStart.UNDISPATCHED) { handler(v) } }
}
