// Stand-in for AndroidPicker's SinglePicker (cn.qqtheme.framework.picker): a dialog listing the items; a tap reports
// the item's index and the item.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

public class SinglePicker<T> {
    public interface OnItemPickListener<T> {
        void onItemPicked(int index, T item);
    }

    private final Activity activity;
    private final List<T> items;
    private OnItemPickListener<T> listener;

    public SinglePicker(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    public void show() {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(items.get(i));
        new AlertDialog.Builder(activity)
                .setItems(labels, (dialog, which) -> {
                    if (listener != null) listener.onItemPicked(which, items.get(which));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
