/*
 * Extends a nested scroll view with a pull-to-stretch effect and edge tracking. Scroll and
 * overscroll callbacks keep two flags for whether the content sits at its top or bottom, and pass
 * scroll changes on to an optional listener. Every touch goes through dispatchTouchEvent, which
 * marks a vertical slide; from then on each event is also fed to commOnTouchEvent, which drags the
 * first child down by half the finger travel and shows the tips text. On release the child snaps
 * back with a translate animation, and a long pull notifies the listener.
 */
package com.zy.callrecord.fragment.study

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView

import com.zy.callrecord.R

import kotlin.math.abs

class ScrollView:NestedScrollView {

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    private val TAG=javaClass.name
    private var scrollViewListener: ScrollViewListener? = null

    /**
     * 是否滚动到了顶部控制
     */
    private var isScrolledToTop: Boolean=false
    /**
     * 是否滚动到了底部控制
     */
    private var isScrolledToBottom:Boolean=false
    fun setScrollViewListener(scrollViewListener: ScrollViewListener) {
        this.scrollViewListener = scrollViewListener
    }

    interface ScrollViewListener {

        fun onScrollChanged(scrollView:ScrollView,  x:Int,  y:Int, oldx:Int, oldy:Int);

        /**
         * type = 0 顶部
         */
        fun pullDownRreshenNotify(type:Int);
    }

    override fun onScrollChanged(x: Int, y: Int, oldx: Int, oldy: Int) {
        super.onScrollChanged(x, y, oldx, oldy)
        // Bottom is reached when scrollY plus the height inside the padding equals the child
        // height: with a 2000 px child, an 800 px view and no padding, scrollY 1200 gives 1200 +
        // 800 = 2000.
        if (getScrollY() == 0) {
            isScrolledToTop = true
            isScrolledToBottom = false
        } else if (scrollY + height - paddingTop - paddingBottom == this.getChildAt(0).height) {
            isScrolledToBottom = true
            isScrolledToTop = false
        } else {
            isScrolledToTop = false
            isScrolledToBottom = false
        }
        if (scrollViewListener != null) {
            scrollViewListener?.onScrollChanged(this, x, y, oldx, oldy)
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Any clamped position other than 0 counts as the bottom; an unclamped one clears both
        // flags.
        if (scrollY == 0) {
            isScrolledToTop = clampedY
            isScrolledToBottom = false
        } else {
            isScrolledToTop = false
            isScrolledToBottom = clampedY
        }
    }

    fun getIsScrolledToTop(): Boolean {
        return isScrolledToTop
    }

    fun getIsScrolledToBottom(): Boolean {
        return isScrolledToBottom
    }


    /**
     * Captured in onFinishInflate; the drag, the animation and isNeedMove all move or measure it,
     * so the layout must give this view a child before any touch arrives.
     */
    private lateinit var inner:View;// 孩子View

    @SuppressLint("MissingSuperCall")
    override fun onFinishInflate() {
        if (childCount > 0) {
            inner = getChildAt(0);
        }
    }

    /**
     * Distances are per event: lastX and lastY are updated on every action, DOWN included, so each
     * MOVE is compared only with the event before it. A step counts as vertical when it is longer
     * in y than in x and over 12 px (dx 3, dy 15); upDownSlide then stays true until clear() runs
     * on ACTION_UP.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        currentX = ev.x
        currentY = ev.y
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
            }
            MotionEvent.ACTION_MOVE -> {
                distanceX = currentX - lastX
                distanceY = currentY - lastY
                if (abs(distanceX) < abs(distanceY) && abs(distanceY) > 12) {
                    upDownSlide = true
                }
            }
        }

        lastX = currentX
        lastY = currentY

        if(upDownSlide){
            if (inner != null) {
                commOnTouchEvent(ev)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super.onTouchEvent(ev)
    }


    private var lastX = 0f
    private var lastY = 0f
    private var currentX = 0f
    private var currentY = 0f
    private var distanceX = 0f
    private var distanceY = 0f
    private var upDownSlide = false

    private var touchY = 0f
    private var isCount = false
    /**
     * deltaY is the previous finger y minus the current one, so it is negative when the finger
     * moves down: 300 to 340 gives -40, and the child shifts down by 40 / 2 = 20 px.
     */
    fun commOnTouchEvent(ev: MotionEvent) {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {

            }
            MotionEvent.ACTION_MOVE -> {

                // The first MOVE while isCount is false uses 0 because touchY still holds an older
                // value; isCount is reset only when a release actually animates.
                var deltaY = (touchY - ev.y).toInt()
                // 第一次禁止下拉
                if (!isCount) {
                    deltaY = 0
                }
                touchY = ev.y

                // Stretches only at an edge and only for downward travel; normal keeps the child's
                // bounds from the first shifted move, so the snap-back target stays the pre-drag
                // position.
                if (isNeedMove() && deltaY < 0) {

                    // 初始化头部矩形
                    if (normal.isEmpty) {
                        // 保存正常的布局位置
                        normal.set(inner.left, inner.top, inner.right, inner.bottom)
                    }

                    // 移动布局
                    inner.layout(inner.left, inner.top - deltaY / 2, inner.right, inner.bottom - deltaY / 2)
                    findViewById<TextView>(R.id.tv_toptips).visibility=View.VISIBLE

                }

                isCount = true
            }
            MotionEvent.ACTION_UP -> {
                // 开启动画
                if (isNeedAnimation()) {
                    animation()
                    isCount = false
                }

                // Runs on every release, animated or not, and ends the slide mode set in
                // dispatchTouchEvent.
                clear()
            }
            else -> {
            }

        }
    }

    private val normal = Rect()
    /**
     * The dragged top in pixels is read before the layout is restored and also serves as the
     * duration in milliseconds, with a floor of 200: top 350 gives 350 ms plus
     * pullDownRreshenNotify(0), and top 150 gives 200 ms with no notification.
     */
    fun animation() {
        // 开启移动动画
        val time=inner.top.toLong()

        val ta = TranslateAnimation(0f, 0f, inner.top.toFloat(),normal.top.toFloat())
        ta.duration = 200

        if(time>200){
            ta.duration=time
        }

        ta.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<TextView>(R.id.tv_toptips).visibility=View.GONE
            }
            override fun onAnimationStart(p0: Animation?) {
            }

        })

        //执行位移动画
        inner.startAnimation(ta);
        // 设置回到正常的布局位置
        inner.layout(normal.left, normal.top, normal.right, normal.bottom)

        // Keeps isNeedAnimation false until the next drag saves new bounds.
        normal.setEmpty()

        if(time>200){
            scrollViewListener?.pullDownRreshenNotify(0)
        }
    }

    fun isNeedAnimation(): Boolean {
        return !normal.isEmpty
    }

    /**
     * True only at scrollY 0 or exactly at the bottom offset, which is the child's measured height
     * minus this view's height.
     */
    fun isNeedMove(): Boolean {
        val offset = inner.measuredHeight - height
        val scrollY = scrollY
        if (scrollY == 0 || scrollY == offset) {
            return true
        }
        return false
    }


    private fun clear() {

        lastX = 0f
        lastY = 0f
        distanceX = 0f
        distanceY = 0f

        upDownSlide = false
    }
}
