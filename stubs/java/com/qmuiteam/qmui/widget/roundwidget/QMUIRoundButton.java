// Stand-in for QMUI 1.x's QMUIRoundButton: a Button whose solid background is drawn fully rounded.
package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class QMUIRoundButton extends Button {
    public QMUIRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        round(this);
    }

    /** A solid colour background becomes a shape with half-height corners. */
    static void round(View view) {
        // Only a plain ColorDrawable background is rounded here, and the qmui_ radius, border and
        // colour attributes are ignored, whereas QMUI builds the rounded background from those
        // attributes.
        if (view.getBackground() instanceof ColorDrawable) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(((ColorDrawable) view.getBackground()).getColor());
            shape.setCornerRadius(10000f);
            view.setBackground(shape);
        }
    }
}
