// Stand-in for QMUI 1.x's QMUIProgressBar: keeps max and progress and draws them as a filled bar.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class QMUIProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxValue = 100;
    private int progress;

    public QMUIProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFDDDDDD);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (maxValue <= 0) return;
        paint.setColor(0xFF2B7DE0);
        canvas.drawRect(0, 0, getWidth() * Math.min(progress, maxValue) / (float) maxValue, getHeight(), paint);
    }
}
