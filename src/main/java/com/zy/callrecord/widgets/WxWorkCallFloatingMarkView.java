/*
 * Full-screen translucent overlay that is added straight to the window manager as an overlay
 * window. show, updateViewLayout and dismiss all check mIsShow, so the view is added at most once
 * and is only updated or removed while it is attached.
 */
package com.zy.callrecord.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class WxWorkCallFloatingMarkView extends LinearLayout {
    private final String TAG = WxWorkCallFloatingMarkView.class.getSimpleName();
    private WindowManager mWindowManager;
    private boolean mIsShow;
    private WindowManager.LayoutParams mLayoutParams;
    private int mWidth;
    private int mHeight;
    private int mDefaultWidth;
    private int mDefaultHeight;


    public WxWorkCallFloatingMarkView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        }
        mLayoutParams.format = PixelFormat.TRANSPARENT;
        mLayoutParams.gravity = Gravity.CENTER;
        // The window never takes key focus, and touches outside its bounds go to the windows
        // behind it.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.x = 0;
        mLayoutParams.y = 0;
        // The color string has alpha 0x20, which is 32 of 255, so the overlay is only a faint
        // tint.
        setBackgroundColor( Color.parseColor("#20fff9f9"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }




    public void show() {
        if (!mIsShow) {

            mWindowManager.addView(this, mLayoutParams);
            mIsShow = true;

        }
    }

    /**
     * Only y is applied; the x argument is ignored.
     */
    public void updateViewLayout(int x, int y) {
        if (mIsShow) {
            invalidate();
            mLayoutParams.y = y;
            mWindowManager.updateViewLayout(this, mLayoutParams);
        }
    }

    public  void dismiss() {
        if (mIsShow) {
            mWindowManager.removeView(this);
            mIsShow = false;
        }
    }


}
