// Stand-in for Anko's RecyclerView coroutine listener classes (org.jetbrains.anko.recyclerview.v7.coroutines).
package org.jetbrains.anko.recyclerview.v7.coroutines

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

private fun CoroutineContext.handle(block: suspend CoroutineScope.() -> Unit) {
    // Anko launches these handlers dispatched in the context; UNDISPATCHED here runs each one at
    // once on the calling thread until its first suspension.
    CoroutineScope(this).launch(start = CoroutineStart.UNDISPATCHED, block = block)
}

class __RecyclerView_OnChildAttachStateChangeListener(private val context: CoroutineContext) : RecyclerView.OnChildAttachStateChangeListener {
    private var attached: (suspend CoroutineScope.(View) -> Unit)? = null
    private var detached: (suspend CoroutineScope.(View) -> Unit)? = null

    override fun onChildViewAttachedToWindow(view: View) { attached?.let { context.handle { it(view) } } }
    fun onChildViewAttachedToWindow(listener: suspend CoroutineScope.(View) -> Unit) { attached = listener }

    override fun onChildViewDetachedFromWindow(view: View) { detached?.let { context.handle { it(view) } } }
    fun onChildViewDetachedFromWindow(listener: suspend CoroutineScope.(View) -> Unit) { detached = listener }
}

class __RecyclerView_OnItemTouchListener(private val context: CoroutineContext) : RecyclerView.OnItemTouchListener {
    private var intercept: (suspend CoroutineScope.(RecyclerView, MotionEvent) -> Unit)? = null
    private var interceptResult = false
    private var touch: (suspend CoroutineScope.(RecyclerView, MotionEvent) -> Unit)? = null
    private var disallow: (suspend CoroutineScope.(Boolean) -> Unit)? = null

    /** The handler runs in [context]; the touch is intercepted when [returnValue] is true. */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // The handler has already run to its first suspension before the stored result is
        // returned, which Anko's dispatched launch does not promise.
        intercept?.let { context.handle { it(rv, e) } }
        return interceptResult
    }
    fun onInterceptTouchEvent(returnValue: Boolean = false, listener: suspend CoroutineScope.(RecyclerView, MotionEvent) -> Unit) {
        intercept = listener
        interceptResult = returnValue
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { touch?.let { context.handle { it(rv, e) } } }
    fun onTouchEvent(listener: suspend CoroutineScope.(RecyclerView, MotionEvent) -> Unit) { touch = listener }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { disallow?.let { context.handle { it(disallowIntercept) } } }
    fun onRequestDisallowInterceptTouchEvent(listener: suspend CoroutineScope.(Boolean) -> Unit) { disallow = listener }
}
