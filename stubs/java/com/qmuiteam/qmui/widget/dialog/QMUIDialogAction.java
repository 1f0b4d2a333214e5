// Stand-in for QMUI 1.x's QMUIDialogAction: one dialog button whose listener gets the dialog and the button's index.
package com.qmuiteam.qmui.widget.dialog;

import android.graphics.Color;
import android.widget.Button;

public class QMUIDialogAction {
    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    private final CharSequence text;
    private final ActionListener listener;

    QMUIDialogAction(CharSequence text, ActionListener listener) {
        this.text = text;
        this.listener = listener;
    }

    Button build(QMUIDialog dialog, int index) {
        Button button = new Button(dialog.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFF2B7DE0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(v -> listener.onClick(dialog, index));
        return button;
    }
}
