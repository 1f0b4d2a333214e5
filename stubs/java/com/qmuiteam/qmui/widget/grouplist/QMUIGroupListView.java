// Stand-in for QMUI 1.x's QMUIGroupListView: a vertical list of sections, each an optional title and its rows.
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class QMUIGroupListView extends LinearLayout {
    public QMUIGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public QMUICommonListItemView createItemView(CharSequence text) {
        QMUICommonListItemView item = new QMUICommonListItemView(getContext());
        item.setText(text);
        return item;
    }

    public static Section newSection(Context context) {
        return new Section(context);
    }

    public static class Section {
        private final Context context;
        private CharSequence title;
        private TextView titleView;
        private final List<QMUICommonListItemView> items = new ArrayList<>();

        Section(Context context) {
            this.context = context;
        }

        public Section setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** A row with no listener toggles its switch when tapped. */
        public Section addItemView(QMUICommonListItemView item, View.OnClickListener listener) {
            item.setOnClickListener(listener != null ? listener : v -> {
                if (item.getAccessoryType() == QMUICommonListItemView.ACCESSORY_TYPE_SWITCH) item.getSwitch().toggle();
            });
            items.add(item);
            return this;
        }

        public void addTo(QMUIGroupListView group) {
            int pad = QMUIDisplayHelper.dp2px(context, 16);
            titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(0xFF999999);
            titleView.setPadding(pad, pad, pad, pad / 2);
            group.addView(titleView);
            for (QMUICommonListItemView item : items) {
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = 1;
                group.addView(item, lp);
            }
        }

        public void removeFrom(QMUIGroupListView group) {
            group.removeView(titleView);
            for (QMUICommonListItemView item : items) group.removeView(item);
        }
    }
}
