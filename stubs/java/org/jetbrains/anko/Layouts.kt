// Stand-in for Anko's layout DSL (org.jetbrains.anko): UI, AnkoContext, linearLayout, frameLayout, textView, imageView, lparams.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Holds the one root view that the DSL builds under [ctx]. */
class AnkoContext<T>(val ctx: Context) : ViewManager {
    private var root: View? = null
    val view: View get() = root ?: throw IllegalStateException("no view was built")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(root == null) { "AnkoContext holds one root view" }
        params?.let { view.layoutParams = it }
        root = view
    }

    /**
     * Anko's AnkoContext throws UnsupportedOperationException here; this stub sets the params
     * instead.
     */
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) { view.layoutParams = params }

    /**
     * Anko's AnkoContext throws UnsupportedOperationException here; this stub drops the root, so
     * another one may be added.
     */
    override fun removeView(view: View) { if (root == view) root = null }
}

fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> = AnkoContext<Context>(this).apply(init)

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int, height: Int, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** Builds [view], runs [init] on it, then adds it to this parent (or makes it the AnkoContext's root). */
inline fun <V : View> ViewManager.ankoView(make: (Context) -> V, init: V.() -> Unit): V {
    // Any other parent gives IllegalArgumentException here, where Anko throws AnkoException.
    val ctx = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("$this is not a view parent")
    }
    val view = make(ctx)
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = ankoView(::_LinearLayout, init)
inline fun ViewManager.frameLayout(init: FrameLayout.() -> Unit): FrameLayout = ankoView(::FrameLayout, init)
inline fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView(::TextView, init)
inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = ankoView(::ImageView, init)
