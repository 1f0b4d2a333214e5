// Stand-in for QMUI 1.x's QMUIDialog: a title-less Dialog, and builders that fill it with a title, a message, a checkbox or a list, and action buttons.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QMUIDialog extends Dialog {
    public QMUIDialog(Context context) {
        // Theme 0 gives the platform's default dialog theme here, not QMUI's own dialog style.
        this(context, 0);
    }

    public QMUIDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class MessageDialogBuilder extends QMUIDialogBuilder<MessageDialogBuilder> {
        private CharSequence message;

        public MessageDialogBuilder(Context context) {
            super(context);
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, LinearLayout parent) {
            if (message != null) parent.addView(text(message, 16));
        }
    }

    /** A message beside a checkbox; isChecked() follows the box while the dialog shows. */
    public static class CheckBoxMessageDialogBuilder extends QMUIDialogBuilder<CheckBoxMessageDialogBuilder> {
        private CharSequence message;
        private boolean checked;

        public CheckBoxMessageDialogBuilder(Context context) {
            super(context);
        }

        public CheckBoxMessageDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public CheckBoxMessageDialogBuilder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, LinearLayout parent) {
            CheckBox box = new CheckBox(context);
            box.setText(message);
            box.setTextColor(TEXT_COLOR);
            box.setChecked(checked);
            box.setOnCheckedChangeListener((view, isChecked) -> checked = isChecked);
            parent.addView(box);
        }
    }

    /** One row per item; a tap reports the dialog and the item's index. */
    public abstract static class MenuBaseDialogBuilder<T extends QMUIDialogBuilder<T>> extends QMUIDialogBuilder<T> {
        private CharSequence[] items = new CharSequence[0];
        private DialogInterface.OnClickListener listener;
        int checkedIndex = -1;

        MenuBaseDialogBuilder(Context context) {
            super(context);
        }

        @SuppressWarnings("unchecked")
        public T addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
            return (T) this;
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, LinearLayout parent) {
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                TextView row = text(i == checkedIndex ? "✓ " + items[i] : items[i], 16);
                row.setPadding(0, dp(12), 0, dp(12));
                row.setOnClickListener(v -> listener.onClick(dialog, index));
                parent.addView(row);
            }
        }
    }

    public static class MenuDialogBuilder extends MenuBaseDialogBuilder<MenuDialogBuilder> {
        public MenuDialogBuilder(Context context) {
            super(context);
        }
    }

    /** A menu whose checked item carries a mark. */
    public static class CheckableDialogBuilder extends MenuBaseDialogBuilder<CheckableDialogBuilder> {
        public CheckableDialogBuilder(Context context) {
            super(context);
        }

        public CheckableDialogBuilder setCheckedIndex(int index) {
            checkedIndex = index;
            return this;
        }
    }
}
