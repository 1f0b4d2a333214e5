// Stand-in for QMUI 1.x's QMUIPopup: a PopupWindow shown above or below an anchor, or centred on the screen.
package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class QMUIPopup {
    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;
    public static final int DIRECTION_NONE = 2;

    protected final Context mContext;
    protected PopupWindow mWindow;
    private int direction;

    public QMUIPopup(Context context) {
        this(context, DIRECTION_NONE);
    }

    public QMUIPopup(Context context, int preferredDirection) {
        mContext = context;
        direction = preferredDirection;
        mWindow = new PopupWindow(context);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void setContentView(View view) {
        mWindow.setContentView(view);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void setPreferredDirection(int direction) {
        this.direction = direction;
    }

    /** Every style grows the popup in the same way. */
    public void setAnimStyle(int style) {
        // QMUI picks a grow-from-left, grow-from-right or grow-from-centre animation from the
        // style, but here the argument is dropped in favour of the platform dialog animation.
        mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    /** A negative margin lets the popup pass the screen's edges. */
    public void setPopupLeftRightMinMargin(int margin) {
        // QMUI keeps the popup at least this many pixels from the left and right screen edges, but
        // here the value only switches clipping on or off.
        mWindow.setClippingEnabled(margin >= 0);
    }

    protected void onShowConfig() {
    }

    /** Above the anchor when asked and there is room, else below it; DIRECTION_NONE centres it. */
    public final void show(View anchor) {
        onShowConfig();
        if (direction == DIRECTION_NONE) {
            mWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            return;
        }
        int height = mWindow.getHeight();
        if (height < 0) {
            mWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = mWindow.getContentView().getMeasuredHeight();
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if (direction == DIRECTION_TOP && location[1] >= height) {
            mWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + height));
        } else {
            mWindow.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }
}
