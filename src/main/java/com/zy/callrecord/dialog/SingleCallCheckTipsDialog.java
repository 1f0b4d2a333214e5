/*
 * Shows a tip dialog with continue, call and exit labels, a close icon, and a countdown that
 * auto-continues. setContent fills the texts and addEvent wires the actions, typically before
 * show(). The first show() starts the countdown thread, which updates the continue label once a
 * second through MainActivity's main-thread handler. When the count hits zero, the countdown
 * dismisses the dialog and runs the continue action. Any click interrupts the countdown so the
 * automatic continue cannot also fire.
 */
package com.zy.callrecord.dialog;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zy.callrecord.R;
import com.zy.callrecord.activity.MainActivity;

public class SingleCallCheckTipsDialog extends QMUIDialog {
    /**
     * The countdown's seconds are decremented by the worker thread and never reset, so one
     * instance counts down at most once.
     */
    private int second = 4;
    private View rootView;
    /**
     * Stored by addEvent so that countdown expiry runs the same action as the continue label.
     */
    private Runnable goOn;

    private TextView tv_exit;
    private TextView tv_goOn;
    private TextView tv_call;


    private Thread mThread;


    public SingleCallCheckTipsDialog(Context context) {
        super(context);
        init(context);
    }

    protected SingleCallCheckTipsDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_single_call_check_tips_content, null);
        setContentView(rootView);
        tv_exit = rootView.findViewById(R.id.tv_exit);
        tv_goOn = rootView.findViewById(R.id.tv_goOn);
        tv_call = rootView.findViewById(R.id.tv_call);
        // Created once here and started only by the first show().
        mThread = new Thread(() -> {
            try {
                // The label shows 4, 3, 2, 1. After the last decrement the dialog is dismissed and
                // goOn runs on this worker thread, not the main thread.
                while (second > 0 && !Thread.currentThread().isInterrupted()) {
                    updateTextViewText(tv_goOn, "继续预判(" + second + ")");
                    Thread.sleep(1000);
                    --second;
                    if (second < 1) {
                        dismiss();
                        if (null != goOn)
                            goOn.run();
                    }
                }
                // Resets the label to its text without a count when the loop ended because of an
                // interrupt.
                if (Thread.currentThread().isInterrupted()) {
                    updateTextViewText(tv_goOn, "继续预判");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * A null or empty phoneNumber leaves the tips text as the layout defines it. Returns this so
     * calls can be chained.
     */
    public SingleCallCheckTipsDialog setContent(String titleContent, String content, @Nullable String phoneNumber) {
        ((TextView) rootView.findViewById(R.id.tv_1)).setText(titleContent);
        ((TextView) rootView.findViewById(R.id.tv_2)).setText(content);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_tips_content)).setText("该号" + phoneNumber + ",建议跳过!!!");
        }
        return this;
    }

    /**
     * Bypasses this class for a plain dismissal. It is used only when the close icon is clicked
     * and no exit action was given.
     */
    private void closeDialog() {
        super.dismiss();
    }

    /**
     * A null action hides its label with INVISIBLE, which keeps its space, and attaches no
     * listener. Clicking an action does not dismiss the dialog here; that is left to the action
     * itself.
     */
    public SingleCallCheckTipsDialog addEvent(Runnable goOn, Runnable call, Runnable exit) {
        SingleCallCheckTipsDialog.this.goOn = goOn;
        View.OnClickListener simpleClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int vid = view.getId();
                if (vid == tv_goOn.getId() && goOn != null) {
                    goOn.run();
                } else if (vid == tv_call.getId() && call != null) {
                    call.run();
                } else if (vid == tv_exit.getId() && exit != null) {
                    exit.run();
                } else if (vid == R.id.iv_close) {
                    if (exit != null) {
                        exit.run();
                    } else {
                        closeDialog();
                    }
                }
                // Runs after every click, so the countdown cannot later dismiss the dialog or run
                // goOn a second time.
                if (mThread != null) {
                    mThread.interrupt();
                }
            }
        };

        if (goOn != null) {
            tv_goOn.setOnClickListener(simpleClick);
        } else {
            tv_goOn.setVisibility(View.INVISIBLE);
        }

        if (call != null) {
            tv_call.setOnClickListener(simpleClick);
        } else {
            tv_call.setVisibility(View.INVISIBLE);
        }

        if (exit != null) {
            tv_exit.setOnClickListener(simpleClick);
        } else {
            tv_exit.setVisibility(View.INVISIBLE);
        }

        rootView.findViewById(R.id.iv_close).setOnClickListener(simpleClick);
        return this;
    }

    private void updateTextViewText(TextView tv, String content) {
        // Posts because the countdown thread calls this, and views may only be changed on the main
        // thread.
        MainActivity.Companion.getMainUIHandler().post(() -> {
            tv.setText(content);
        });
    }

    /**
     * Cancel settings are applied after super.show(). The NEW check is needed because a Thread can
     * be started only once, so showing the dialog again does not restart the countdown.
     */
    @Override
    public void show() {
        super.show();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        if (mThread != null && mThread.getState() == Thread.State.NEW) {
            mThread.start();
        }
    }
}
