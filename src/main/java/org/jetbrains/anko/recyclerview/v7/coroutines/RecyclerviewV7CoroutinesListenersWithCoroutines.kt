/*
 * Extension functions that create an Anko coroutine listener bound to a coroutine context, which
 * defaults to the main dispatcher. Each one configures the listener through init and then
 * registers it on the RecyclerView.
 */
package org.jetbrains.anko.recyclerview.v7.coroutines

import android.support.v7.widget.RecyclerView

import kotlinx.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

inline fun RecyclerView.onChildAttachStateChangeListener(context: CoroutineContext = Dispatchers.Main, noinline init: __RecyclerView_OnChildAttachStateChangeListener.() -> Unit) {
    val listener = __RecyclerView_OnChildAttachStateChangeListener(context)
    // init runs before registration, so the handlers it sets are in place for the first callback.
    listener.init()
    this.addOnChildAttachStateChangeListener(listener)
}
inline fun RecyclerView.onItemTouchListener(context: CoroutineContext = Dispatchers.Main, noinline init: __RecyclerView_OnItemTouchListener.() -> Unit) {
    val listener = __RecyclerView_OnItemTouchListener(context)
    listener.init()
    this.addOnItemTouchListener(listener)
}
