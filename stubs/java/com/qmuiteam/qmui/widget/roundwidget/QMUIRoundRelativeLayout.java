// Stand-in for QMUI 1.x's QMUIRoundRelativeLayout: a RelativeLayout whose solid background is drawn fully rounded.
package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class QMUIRoundRelativeLayout extends RelativeLayout {
    public QMUIRoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The qmui_ round attributes are ignored; only a plain colour background is rounded.
        QMUIRoundButton.round(this);
    }
}
