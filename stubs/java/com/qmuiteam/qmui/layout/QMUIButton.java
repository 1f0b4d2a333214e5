// Stand-in for QMUI 1.x's QMUIButton: a plain Button for layouts.
package com.qmuiteam.qmui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button here, without QMUI's press alpha or corner and border attributes.
 */
public class QMUIButton extends Button {
    public QMUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
