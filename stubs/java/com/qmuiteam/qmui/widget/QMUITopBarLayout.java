// Stand-in for QMUI 1.x's QMUITopBarLayout: a bar with a centred title, left and right button rows and a bottom divider.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUITopBarLayout extends FrameLayout {
    private final TextView title;
    private final LinearLayout left;
    private final LinearLayout right;
    private final View divider;

    public QMUITopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed colour and a 56dp height here, where QMUI reads the bar's colour and height from
        // theme attributes.
        if (getBackground() == null) setBackgroundColor(0xFF2B7DE0);
        setMinimumHeight(QMUIDisplayHelper.dp2px(context, 56));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setSingleLine();
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        left = new LinearLayout(context);
        addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        right = new LinearLayout(context);
        addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        divider = new View(context);
        divider.setBackgroundColor(0x33000000);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    public TextView setTitle(String text) {
        title.setText(text);
        return title;
    }

    public View addLeftBackImageButton() {
        // A "<" text button here; QMUI's version adds an image button that shows its back icon.
        Button back = textButton("<", NO_ID);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        left.addView(back);
        return back;
    }

    public Button addLeftTextButton(String text, int id) {
        Button button = textButton(text, id);
        left.addView(button);
        return button;
    }

    public Button addRightTextButton(String text, int id) {
        Button button = textButton(text, id);
        right.addView(button);
        return button;
    }

    public View addRightImageButton(int drawableRes, int id) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(drawableRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        right.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    public void removeAllRightViews() {
        right.removeAllViews();
    }

    public void setBackgroundDividerEnabled(boolean enabled) {
        divider.setVisibility(enabled ? VISIBLE : GONE);
    }

    private Button textButton(String text, int id) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }
}
