// Stand-in for SmartRefreshLayout 1.x: wraps its content view (its first child); pulling the content down from its
// top past the header fires the refresh listener, pulling it up from its end past the footer fires the load-more
// listener, until finishRefresh / finishLoadMore put it back.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private final int mTouchSlop;
    /** Height of the header and footer, and how far a pull must go to fire. */
    private final int mExtent;
    private View mContent;
    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mNoMoreData;
    private int mWork = IDLE;
    private float mDownY;
    /** How far the content is pulled: down when positive, up when negative. */
    private float mOffset;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mExtent = Math.round(60 * getResources().getDisplayMetrics().density);
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * The content snaps back at once, with no finished state shown, whereas SmartRefreshLayout
     * shows the header's finished text and then animates back.
     */
    public void finishRefresh() {
        if (mWork == REFRESHING) {
            mWork = IDLE;
            setOffset(0);
        }
    }

    public void finishLoadMore() {
        if (mWork == LOADING) {
            mWork = IDLE;
            setOffset(0);
        }
    }

    public void finishLoadMoreWithNoMoreData() {
        finishLoadMore();
        setNoMoreData(true);
    }

    /** While there is no more data, pulling up loads nothing and the footer says so. */
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        mFooter.onStateChanged(noMoreData ? RefreshInternal.STATE_NO_MORE : RefreshInternal.STATE_PULLING);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child is always the content here, and the header and footer always come from
        // the creators or the classic defaults, whereas SmartRefreshLayout also picks up a
        // RefreshHeader or RefreshFooter placed among its XML children.
        mContent = getChildAt(0);
        mHeader = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(getContext(), this) : new ClassicsHeader(getContext());
        mFooter = sFooterCreator != null ? sFooterCreator.createRefreshFooter(getContext(), this) : new ClassicsFooter(getContext());
        addView(mHeader.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, mExtent, Gravity.TOP));
        addView(mFooter.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, mExtent, Gravity.BOTTOM));
        setOffset(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mWork == IDLE) {
            float dy = event.getY() - mDownY;
            return dy > mTouchSlop && canPullDown() || dy < -mTouchSlop && canPullUp();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return mWork == IDLE;
            case MotionEvent.ACTION_MOVE:
                float offset = (event.getY() - mDownY) / 2;
                setOffset(offset > 0 && canPullDown() || offset < 0 && canPullUp() ? offset : 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return false;
        }
    }

    private boolean canPullDown() {
        return mRefreshListener != null && !mContent.canScrollVertically(-1);
    }

    /**
     * Loading more starts only after a pull is released here, whereas SmartRefreshLayout by
     * default also starts it when a fling reaches the end of the content.
     */
    private boolean canPullUp() {
        return mLoadMoreListener != null && !mNoMoreData && !mContent.canScrollVertically(1);
    }

    private void release() {
        if (mOffset >= mExtent) {
            mWork = REFRESHING;
            setOffset(mExtent);
            mHeader.onStateChanged(RefreshInternal.STATE_WORKING);
            mRefreshListener.onRefresh(this);
        } else if (-mOffset >= mExtent) {
            mWork = LOADING;
            setOffset(-mExtent);
            mFooter.onStateChanged(RefreshInternal.STATE_WORKING);
            mLoadMoreListener.onLoadMore(this);
        } else {
            setOffset(0);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mContent.setTranslationY(offset);
        mHeader.getView().setTranslationY(offset - mExtent);
        mFooter.getView().setTranslationY(offset + mExtent);
        if (mWork == IDLE) {
            mHeader.onStateChanged(offset >= mExtent ? RefreshInternal.STATE_RELEASE : RefreshInternal.STATE_PULLING);
            if (!mNoMoreData) {
                mFooter.onStateChanged(-offset >= mExtent ? RefreshInternal.STATE_RELEASE : RefreshInternal.STATE_PULLING);
            }
        }
    }
}
