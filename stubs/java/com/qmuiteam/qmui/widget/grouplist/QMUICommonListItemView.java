// Stand-in for QMUI 1.x's QMUICommonListItemView: a list row with a title, a detail text (beside or below it) and a chevron or switch accessory.
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUICommonListItemView extends RelativeLayout {
    public static final int ACCESSORY_TYPE_NONE = 0;
    public static final int ACCESSORY_TYPE_CHEVRON = 1;
    public static final int ACCESSORY_TYPE_SWITCH = 2;
    /** Detail text below the title. */
    public static final int VERTICAL = 0;
    /** Detail text on the right of the title. */
    public static final int HORIZONTAL = 1;

    private final LinearLayout textBox;
    private final TextView textView;
    private final TextView detailView;
    private final TextView chevron;
    private final CheckBox switchView;
    private int itemOrientation;
    private int accessoryType = ACCESSORY_TYPE_NONE;

    public QMUICommonListItemView(Context context) {
        super(context);
        int pad = QMUIDisplayHelper.dp2px(context, 16);
        setPadding(pad, pad / 2, pad, pad / 2);
        setBackgroundColor(Color.WHITE);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(QMUIDisplayHelper.dp2px(context, 40));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textBox = new LinearLayout(context);
        textView = new TextView(context);
        textView.setTextColor(0xFF333333);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        detailView = new TextView(context);
        detailView.setTextColor(0xFF999999);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textBox.addView(textView);
        textBox.addView(detailView);
        row.addView(textBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        chevron = new TextView(context);
        // A text chevron here, where QMUI shows a chevron image.
        chevron.setText(" >");
        chevron.setTextColor(0xFF999999);
        row.addView(chevron);
        // As in a grouped list, the row takes the taps and toggles the switch (QMUIGroupListView.Section).
        switchView = new CheckBox(context);
        switchView.setClickable(false);
        switchView.setFocusable(false);
        row.addView(switchView);
        setOrientation(HORIZONTAL);
        setAccessoryType(ACCESSORY_TYPE_NONE);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getDetailText() {
        return detailView.getText();
    }

    public void setDetailText(CharSequence text) {
        detailView.setText(text);
    }

    public int getOrientation() {
        return itemOrientation;
    }

    /** VERTICAL: detail below the title; HORIZONTAL: detail at the right. */
    public void setOrientation(int orientation) {
        itemOrientation = orientation;
        boolean vertical = orientation == VERTICAL;
        textBox.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        textView.setLayoutParams(new LinearLayout.LayoutParams(vertical ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, vertical ? 0f : 1f));
        detailView.setGravity(vertical ? Gravity.START : Gravity.END);
    }

    public int getAccessoryType() {
        return accessoryType;
    }

    public void setAccessoryType(int type) {
        accessoryType = type;
        // Any other type, such as QMUI's ACCESSORY_TYPE_CUSTOM (3), hides both accessories here,
        // since there is no custom view slot.
        chevron.setVisibility(type == ACCESSORY_TYPE_CHEVRON ? VISIBLE : GONE);
        switchView.setVisibility(type == ACCESSORY_TYPE_SWITCH ? VISIBLE : GONE);
    }

    public CheckBox getSwitch() {
        return switchView;
    }
}
