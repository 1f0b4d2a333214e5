// Stand-in for Anko's view helpers (org.jetbrains.anko): startActivity, dip, layout sizes, view property setters, find.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

const val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

private fun noGetter(): Nothing = throw UnsupportedOperationException("write-only property")

/**
 * Anko's getter throws; this stub's returns the left padding.
 */
var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

/**
 * Anko's getter throws; this stub's gives a ColorDrawable's color, else 0.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    get() = noGetter()
    set(v) = setTextColor(ContextCompat.getColor(context, v))

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)
