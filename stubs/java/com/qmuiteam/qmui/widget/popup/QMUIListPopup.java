// Stand-in for QMUI 1.x's QMUIListPopup: a QMUIPopup holding a ListView of the adapter's items; a tap reports the position.
package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class QMUIListPopup extends QMUIPopup {
    private final BaseAdapter adapter;

    public QMUIListPopup(Context context, int direction, BaseAdapter adapter) {
        super(context, direction);
        this.adapter = adapter;
    }

    /** The list is width wide and as tall as its items, up to maxHeight. */
    public void create(int width, int maxHeight, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(mContext);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        mWindow.setWidth(width);
        mWindow.setHeight(list.getMeasuredHeight());
        setContentView(list);
    }
}
