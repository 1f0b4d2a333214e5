/*
 * Shows a QMUI dialog with a progress bar and a percentage label. doSetProgress starts a
 * background thread that posts 10-point steps to the main thread until the bar reaches a target,
 * then runs an optional callback on that background thread. setDoAllTimeOut starts a
 * second-by-second countdown thread that sets the shared volatile isTimeOut flag. That flag stops
 * any progress loop and skips its callback, and the timeout action runs only if the dialog is
 * still showing. dismiss interrupts the progress thread, so a dismissed dialog never reaches its
 * completion callback.
 */
package com.zy.callrecord.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zy.callrecord.R;
import com.zy.callrecord.utils.LogUtils;

public class ProgressShowDialog extends QMUIDialog {

    private final String TAG = "ProgressShowDialog";

    private QMUIProgressBar progress_bar = null;
    private TextView tv;

    //进度条显示线程
    private Thread runThead;

    //是否超时
    private volatile boolean isTimeOut = false;
    //超时执行线程
    private Thread runTimeOutThread;


    /**
     * @param context  上下文
     * @param progress 当前进度
     */
    public ProgressShowDialog(Context context, int progress) {
        super(context);
        init(context, progress);
    }


    /**
     * Inflates with a null parent because the dialog supplies its own window, then applies the
     * starting progress before any animation runs.
     */
    private void init(Context context, int progress) {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress_show, null);
        tv = view.findViewById(R.id.tv_1);
        progress_bar = view.findViewById(R.id.progress_bar);
        setContentView(view);
        progress_bar.setProgress(progress);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        // An interrupted progress thread breaks out of its loop and skips its callback, which
        // checks the interrupt flag.
        if (runThead != null && runThead.isAlive() && !runThead.isInterrupted()) {
            runThead.interrupt();
        }
        if (!isTimeOut && runTimeOutThread != null && runTimeOutThread.isAlive() && !runTimeOutThread.isInterrupted()) {
            runTimeOutThread.isInterrupted();
        }
        super.dismiss();
    }

    /**
     * Counts timeOut seconds in 1-second sleeps, so 30 waits about 30 s, and zero or a negative
     * value fires at once. An interrupt during sleep ends the count early but still falls through
     * to set the flag; the action runs on this thread, not the main thread.
     */
    public void setDoAllTimeOut(final int timeOut, final Runnable runnable) {
        runTimeOutThread = new Thread(() -> {
            long count = timeOut;
            try {
                while (count > 0 && !Thread.currentThread().isInterrupted()) {
                    --count;
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Never reset, so after a timeout every later doSetProgress loop exits on its first
            // check and skips its callback.
            ProgressShowDialog.this.isTimeOut = true;
            if (runThead != null && runThead.isAlive() && !runThead.isInterrupted()) {
                runThead.isInterrupted();
            }
            if (isShowing()) {
                runnable.run();
            }
        });
        runTimeOutThread.start();
    }

    /**
     * Returns early when the bar is already at or past the target, so the value never goes
     * backwards. A still-running earlier animation is interrupted so only one thread steps the
     * bar.
     */
    public synchronized void doSetProgress(final int progress, final Runnable runnable) {
        if (progress_bar.getProgress() >= progress) {
            return;
        }
        if (runThead != null && runThead.isAlive()) {
            runThead.interrupt();
        }
        runThead = new Thread(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            int max = progress_bar.getMaxValue();
            int count = 0;
            while (progress_bar.getProgress() < progress) {
                if (Thread.currentThread().isInterrupted() || isTimeOut) {
                    break;
                }
                // Caps the number of posts because the posted steps lag behind this check. For a
                // target of 50 at most 10 posts go out, since 11 * 5 = 55 > 50.
                if (++count * 5 > progress) {
                    break;
                }
                // Each step adds 10 to the bar's value at the time it runs, clamped to max, so the
                // bar can overshoot: a target of 55 from 0 ends at 60.
                handler.post(() -> {
                    int p = progress_bar.getProgress();
                    p += 10;
                    if (p > max) {
                        p = max;
                    }
                    LogUtils.d(TAG, (p + ""));
                    progress_bar.setProgress(p);
                    tv.setText(p + "%");
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the flag cleared by the exception so the loop breaks and the
                    // callback is skipped.
                    Thread.currentThread().interrupt();
                }
            }
            // Runs on the background thread, not the main thread; not for a dismissed or superseded target.
            if (runnable != null && !isTimeOut && !Thread.currentThread().isInterrupted()) {
                runnable.run();
            }
        });
        runThead.start();
    }
}
