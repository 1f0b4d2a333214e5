// Stand-in for QMUI 1.x's QMUIBottomSheet: a Dialog at the bottom of the screen listing items; a tap reports the item's position.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class QMUIBottomSheet extends Dialog {
    public QMUIBottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class BottomListSheetBuilder {
        public interface OnSheetItemClickListener {
            void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag);
        }

        private final Context context;
        private final boolean needRightMark;
        private final List<String> items = new ArrayList<>();
        private String title;
        private int checkedIndex = -1;
        private OnSheetItemClickListener listener;

        public BottomListSheetBuilder(Context context) {
            this(context, false);
        }

        /** needRightMark: the checked item carries a mark. */
        public BottomListSheetBuilder(Context context, boolean needRightMark) {
            this.context = context;
            this.needRightMark = needRightMark;
        }

        public BottomListSheetBuilder addItem(String text) {
            items.add(text);
            return this;
        }

        public BottomListSheetBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BottomListSheetBuilder setCheckedIndex(int index) {
            checkedIndex = index;
            return this;
        }

        public BottomListSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** A new sheet from the items so far; the builder may build again. */
        public QMUIBottomSheet build() {
            QMUIBottomSheet sheet = new QMUIBottomSheet(context);
            int pad = QMUIDisplayHelper.dp2px(context, 14);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Color.WHITE);
            if (title != null) list.addView(row(title, 0xFF999999, pad));
            for (int i = 0; i < items.size(); i++) {
                final int position = i;
                final String item = items.get(i);
                // The mark is text appended to the label here; QMUI shows a check image at the
                // row's end.
                TextView row = row(needRightMark && i == checkedIndex ? item + "  ✓" : item, 0xFF333333, pad);
                row.setOnClickListener(v -> listener.onClick(sheet, v, position, item));
                list.addView(row);
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(list);
            sheet.setContentView(scroll);
            Window window = sheet.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Shown without QMUI's slide-up animation.
            return sheet;
        }

        private TextView row(String text, int color, int pad) {
            TextView row = new TextView(context);
            row.setText(text);
            row.setTextColor(color);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER);
            row.setPadding(pad, pad, pad, pad);
            return row;
        }
    }
}
