/*
 * Shows a full-screen popup: a translucent dark frame that dismisses on tap, holding a white
 * target view that slides in from one screen edge. The caller creates it from a layout id or a
 * view, picks the edge with setMode and the edge distances with setContentMargin, then calls
 * build. build creates the frame, sizes the target from the screen size read at construction, adds
 * it, and starts a 300 ms margin animation at once. Both setters only store values, so they take
 * effect only if called before build. Showing the window is left to PopupWindow's own show
 * methods.
 */
package com.zy.callrecord.utils.popwindow

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow

import com.elvishew.xlog.XLog

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent

class GPPopWindow : PopupWindow {
    private var mContext: Context
    /**
     * Screen size in pixels, read once in the constructor; both layout and animation measure
     * against it.
     */
    private var mScreenWidth: Int = 0
    private var mScreenHeight: Int = 0

    // 弹出框的背景View控价
    private lateinit var mContentView: FrameLayout
    /**
     * Pixel margins from each screen edge; they stay all zero unless setContentMargin is called
     * before build.
     */
    private var mRect = Rect(0, 0, 0, 0) // 相对于四周的距离
    private var mMode = Mode.Left // 弹出位置

    enum class Mode {
        Left,
        Right,
        Bottom,
        Top
    }

    constructor(context: Context, layoutId: Int) : super(context) {
        this.mContext = context
        // Inflated without a parent, so the root's own layout params are not kept;
        // setupContentView supplies new ones.
        this.targetView = LayoutInflater.from(this.mContext).inflate(layoutId, null)

        val dm = this.mContext.resources.displayMetrics
        mScreenWidth = dm.widthPixels
        mScreenHeight = dm.heightPixels
    }

    constructor(context: Context, targetView: View) : super(context) {
        mContext = context
        this.targetView = targetView

        val dm = this.mContext.resources.displayMetrics
        mScreenWidth = dm.widthPixels
        mScreenHeight = dm.heightPixels
    }

    // 显示在哪一边
    fun setMode(mode: Mode): GPPopWindow {
        mMode = mode
        return this
    }

    /**
     * The rect is stored as given; setupContentView and openAnimation read its values as pixels.
     */
    fun setContentMargin(rect: Rect): GPPopWindow {
        mRect = rect
        return this
    }

    /**
     * Call it once, after the setters. A view can have only one parent, so a second call would try
     * to add the same target view to a new frame.
     */
    fun build(): GPPopWindow {
        setupContentView()
        return this
    }

    private var targetView: View

    private fun setupContentView() {
        val ankoContext = createAnkoContext()
        mContentView = ankoContext.view as FrameLayout
        setContentView(mContentView)
        // The window fills the screen so the dim frame covers everything around the target.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        // Fully transparent window background; the visible dimming comes from the frame's
        // #33000000 color.
        setBackgroundDrawable(ColorDrawable(0x00000000))

        // Closes the popup when the background is tapped
        mContentView.setOnClickListener {
            dismiss()
        }
        // Add views to the content view
        this.targetView.backgroundColor = 0xFFFFFFFF.toInt()

        val params = FrameLayout.LayoutParams(matchParent, matchParent)
        when (mMode) {
            // Left and Right keep the full height less the top and bottom margins, with width
            // equal to the screen width less both side margins; e.g. a 1080 px screen with left 0
            // and right 200 gives a width of 880.
            Mode.Left -> {
                params.leftMargin = mRect.left
                params.topMargin = mRect.top
                params.bottomMargin = mRect.bottom
                params.width = mScreenWidth - mRect.right - mRect.left
            }
            Mode.Right -> {
                params.leftMargin = mRect.left
                params.topMargin = mRect.top
                params.bottomMargin = mRect.bottom
                params.width =
                    mScreenWidth - mRect.right - mRect.left
            }
            // Bottom and Top fill between the side margins, with height equal to the screen height
            // less top, bottom and 25 dp; e.g. 1920 px, top 100, bottom 0, and 25 dp = 75 px at
            // density 3 gives 1745.
            Mode.Bottom -> {
                params.topMargin = mRect.top
                params.leftMargin = mRect.left
                params.rightMargin = mRect.right
                params.height =
                    mScreenHeight - mRect.top - mRect.bottom - mContext.dip(25)
            }
            Mode.Top -> {
                params.topMargin = mRect.top
                params.leftMargin = mRect.left
                params.rightMargin = mRect.right
                params.height =
                    mScreenHeight - mRect.top - mRect.bottom - mContext.dip(25)
            }
        }

        // The target must be added with its params before openAnimation, whose listeners cast
        // targetView.layoutParams to FrameLayout.LayoutParams.
        mContentView.addView(this.targetView, params)
        openAnimation()
    }

    /**
     * Moves one margin of the target from off-screen to its final value over 300 ms, writing the
     * params back on each frame so the view lays out again.
     */
    private fun openAnimation() {
        when (mMode) {
            Mode.Left -> {
                // Starts one full screen width to the left and ends at mRect.left, e.g. -1080 to
                // 0.
                val anim = ValueAnimator.ofInt(-mScreenWidth, mRect.left)
                anim.duration = 300
                anim.addUpdateListener { animation ->
                    val layoutParams =
                        targetView.layoutParams as FrameLayout.LayoutParams
                    layoutParams.leftMargin = animation.animatedValue as Int
                    targetView.layoutParams = layoutParams
                    XLog.e(animation.animatedValue)
                }
                anim.start()
            }
            Mode.Right -> {
                // Starts one screen width to the right and ends at the same leftMargin as Left.
                val anim = ValueAnimator.ofInt(mScreenWidth, mRect.left)
                anim.duration = 300
                anim.addUpdateListener { animation ->
                    val layoutParams =
                        targetView.layoutParams as FrameLayout.LayoutParams
                    layoutParams.leftMargin = animation.animatedValue as Int
                    targetView.layoutParams = layoutParams
                    XLog.e(animation.animatedValue)
                }
                anim.start()
            }
            Mode.Top -> {
                // Animates topMargin from one screen height above down to mRect.top.
                val anim = ValueAnimator.ofInt(-mScreenHeight, mRect.top)
                anim.duration = 300
                anim.addUpdateListener { animation ->
                    val layoutParams =
                        targetView.layoutParams as FrameLayout.LayoutParams
                    layoutParams.topMargin = animation.animatedValue as Int
                    targetView.layoutParams = layoutParams
                    XLog.e(animation.animatedValue)
                }
                anim.start()
            }
            Mode.Bottom -> {
                // Animates topMargin upward, e.g. from 1920 to 100 when top is 100.
                val anim = ValueAnimator.ofInt(mScreenHeight, mRect.top)
                anim.duration = 300
                anim.addUpdateListener { animation ->
                    val layoutParams =
                        targetView.layoutParams as FrameLayout.LayoutParams
                    layoutParams.topMargin = animation.animatedValue as Int
                    targetView.layoutParams = layoutParams
                    XLog.e(animation.animatedValue)
                }
                anim.start()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * Builds the backdrop frame through Anko. clipChildren is false so the target can still draw
     * while its margin places it partly outside the frame.
     */
    private fun createAnkoContext(): AnkoContext<Context> {
        return mContext.UI {
            frameLayout {
                backgroundColor = Color.parseColor("#33000000")
                clipChildren = false
            }
        }
    }
}
