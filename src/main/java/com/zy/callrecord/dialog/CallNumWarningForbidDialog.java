/*
 * Non-cancelable warning dialog with a tips text, an exit button and a continue button that is
 * hidden when type is 1. addEvent wires the buttons: continue runs its runnable and leaves the
 * dialog open, while exit runs its runnable and then closes the dialog. show() turns off
 * back-press and outside-touch cancelling, so within this class exit is the only way to close it.
 */
package com.zy.callrecord.dialog;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zy.callrecord.R;

public class CallNumWarningForbidDialog extends QMUIDialog {
    private TextView tv_exit;
    private TextView tv_goOn;
    private View rootView;

    public CallNumWarningForbidDialog(Context context,int type) {
        super(context);
        init(context,type);
    }

    public static boolean hasWarningTipsed = false;
    private void init(Context context,int type) {
        rootView= LayoutInflater.from(context).inflate(R.layout.dialog_callnum_warning_forbid_tips,null);
        setContentView(rootView);
        tv_exit = rootView.findViewById(R.id.tv_exit);
        tv_goOn = rootView.findViewById(R.id.tv_goOn);
        if(type == 1){
            tv_goOn.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty string keeps the layout's default text; returns this for chaining.
     */
    public CallNumWarningForbidDialog setContent(@Nullable String content){
        if(content != null && !content.isEmpty()){
            TextView textView = rootView.findViewById(R.id.tv_tips_content);
            textView.setText(content);
        }
        return this;
    }
    private Runnable goOn;
    private void closeDialog(){
        super.dismiss();
    }


    public CallNumWarningForbidDialog addEvent(Runnable goEvent, Runnable exitEvent){
        this.goOn = goEvent;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id== tv_goOn.getId()){
                    if(goEvent != null){
                        goEvent.run();
                    }
                }else if(id == tv_exit.getId()){
                    if(exitEvent != null){
                        exitEvent.run();
                    }
                    closeDialog();
                }
            }
        };
        // A button whose runnable is null gets no listener, so tapping it does nothing; with a
        // null exitEvent the exit button does not close the dialog.
        if(goEvent != null){
            tv_goOn.setOnClickListener(onClickListener);
        }
        if(exitEvent != null){
            tv_exit.setOnClickListener(onClickListener);
        }
        return this;
    }
    @Override
    public void show() {
        super.show();
        // Applied after super.show(), so once the dialog is shown, back presses and outside taps
        // do not close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
