// Stand-in for QMUI 1.x's QMUITabSegment: a row of tab views (one child per tab), an indicator under the selected one, and selection listeners.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that never scrolls here, while QMUI's QMUITabSegment is a HorizontalScrollView,
 * so in MODE_SCROLLABLE tabs wider than the bar are cut off rather than scrolled.
 */
public class QMUITabSegment extends LinearLayout {
    public static final int ICON_POSITION_LEFT = 0;
    public static final int ICON_POSITION_RIGHT = 2;
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(int index);

        void onTabUnselected(int index);

        void onTabReselected(int index);

        void onDoubleTap(int index);
    }

    public static class Tab {
        private final Drawable normalIcon;
        private final Drawable selectedIcon;
        private CharSequence text;
        private int textSize;
        private int iconPosition = ICON_POSITION_LEFT;
        private int normalColor = 0xFF666666;
        private int selectedColor = 0xFF2B7DE0;

        /** dynamicChangeIconColor is not kept: the two icons are shown as given. */
        public Tab(Drawable normalIcon, Drawable selectedIcon, CharSequence text, boolean dynamicChangeIconColor) {
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
            this.text = text;
        }

        public CharSequence getText() {
            return text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        /** In pixels; 0 keeps the view's default size. */
        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public int getIconPosition() {
            return iconPosition;
        }

        public void setIconPosition(int iconPosition) {
            this.iconPosition = iconPosition;
        }

        public void setTextColor(int normalColor, int selectedColor) {
            this.normalColor = normalColor;
            this.selectedColor = selectedColor;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private int selected = -1;
    private boolean hasIndicator = true;
    private boolean indicatorWidthAdjustContent = true;
    private int mode = MODE_FIXED;
    private int itemSpace;
    private long lastClickTime;

    public QMUITabSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void addTab(Tab tab) {
        tabs.add(tab);
    }

    public Tab getTab(int index) {
        return tabs.get(index);
    }

    public void setHasIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        invalidate();
    }

    public void setIndicatorWidthAdjustContent(boolean adjust) {
        this.indicatorWidthAdjustContent = adjust;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setItemSpaceInScrollMode(int space) {
        this.itemSpace = space;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /** Rebuilds the tab views from the tabs. */
    public void notifyDataChanged() {
        removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablePadding(QMUIDisplayHelper.dp2px(getContext(), 4));
            view.setOnClickListener(v -> onTabClick(index));
            LayoutParams lp = mode == MODE_FIXED
                    ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (mode == MODE_SCROLLABLE && i > 0) lp.leftMargin = itemSpace;
            addView(view, lp);
            bind(i);
        }
    }

    public void selectTab(int index) {
        if (index == selected) {
            for (OnTabSelectedListener l : listeners) l.onTabReselected(index);
            return;
        }
        int old = selected;
        selected = index;
        if (old >= 0) {
            bind(old);
            for (OnTabSelectedListener l : listeners) l.onTabUnselected(old);
        }
        bind(index);
        invalidate();
        for (OnTabSelectedListener l : listeners) l.onTabSelected(index);
    }

    private void onTabClick(int index) {
        long now = System.currentTimeMillis();
        boolean doubleTap = index == selected && now - lastClickTime < ViewConfiguration.getDoubleTapTimeout();
        lastClickTime = now;
        selectTab(index);
        if (doubleTap) {
            for (OnTabSelectedListener l : listeners) l.onDoubleTap(index);
        }
    }

    private void bind(int index) {
        if (index >= getChildCount()) return;
        Tab tab = tabs.get(index);
        TextView view = (TextView) getChildAt(index);
        boolean isSelected = index == selected;
        view.setText(tab.text);
        if (tab.textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, tab.textSize);
        view.setTextColor(isSelected ? tab.selectedColor : tab.normalColor);
        Drawable icon = isSelected ? tab.selectedIcon : tab.normalIcon;
        if (icon != null) icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // Only left and right positions show an icon here; QMUI also has top (1) and bottom (3)
        // positions, which in this stub show no icon at all.
        view.setCompoundDrawables(tab.iconPosition == ICON_POSITION_LEFT ? icon : null, null,
                tab.iconPosition == ICON_POSITION_RIGHT ? icon : null, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!hasIndicator || selected < 0 || selected >= getChildCount()) return;
        TextView view = (TextView) getChildAt(selected);
        Tab tab = tabs.get(selected);
        float left = view.getLeft();
        float right = view.getRight();
        if (indicatorWidthAdjustContent) {
            float textWidth = view.getPaint().measureText(String.valueOf(tab.text));
            left = (left + right - textWidth) / 2;
            right = left + textWidth;
        }
        indicatorPaint.setColor(tab.selectedColor);
        canvas.drawRect(left, getHeight() - QMUIDisplayHelper.dp2px(getContext(), 2), right, getHeight(), indicatorPaint);
    }
}
