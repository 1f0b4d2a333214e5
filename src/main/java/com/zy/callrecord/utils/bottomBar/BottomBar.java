/*
 * A horizontal bar of equally weighted tabs that keeps one selected position and reports changes
 * to a single listener. Each added tab gets a click handler that compares its position with
 * mCurrentPosition. Clicking the same tab reports a reselect. Clicking another tab moves the
 * selection and then reports both the new and the old position. The default position has to be set
 * before tabs are added, because each tab is handed mCurrentPosition when it is added.
 */
package com.zy.callrecord.utils.bottomBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部导航栏：横向排列的 BottomBarTab，点击切换选中项
 */
public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private int mCurrentPosition = 0;
    private OnTabSelectedListener mListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar addItem(final BottomBarTab tab) {
        tab.setOnClickListener(v -> {
            int position = tab.getTabPosition();
            if (position == mCurrentPosition) {
                if (mListener != null) mListener.onTabReselected(position);
                return;
            }
            int prePosition = mCurrentPosition;
            mCurrentPosition = position;
            mTabs.get(prePosition).setSelected(false);
            tab.setSelected(true);
            if (mListener != null) {
                // onTabSelected runs before onTabUnselected, and both run after the tabs' selected
                // states have already changed.
                mListener.onTabSelected(position, prePosition);
                mListener.onTabUnselected(prePosition);
            }
        });
        // A tab's position is the tab count before it is added, so tabs are numbered 0, 1, 2 in
        // the order they are added. The current position is passed along with it.
        tab.setTabPosition(mTabs.size(), mCurrentPosition);
        // Width 0 with weight 1 splits the bar's width evenly among the tabs.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        mTabs.add(tab);
        return this;
    }

    /**
     * 设置默认选中位置，须在 addItem 之前调用
     */
    public void setCurrentItemPosition(int position) {
        mCurrentPosition = position;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, int prePosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }
}
