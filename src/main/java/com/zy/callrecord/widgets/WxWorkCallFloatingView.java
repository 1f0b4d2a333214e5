/*
 * Draggable floating control window with a start/stop button, a progress counter and a close
 * button. It drives a repeating flow: start runs a countdown thread that registers a one-shot
 * call-end listener and broadcasts a start action, and each call end bumps the counter and starts
 * again while playStatus is 1. Stop interrupts the thread and broadcasts a stop action. The
 * inflated layoutRoot, not this View, is what goes into the window manager; dragging moves it and
 * releasing snaps it to the nearer side.
 */
package com.zy.callrecord.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zy.callrecord.App;
import com.zy.callrecord.R;
import com.zy.callrecord.activity.MainActivity;
import com.zy.callrecord.greenDao.NumberCluesDBDao;
import com.zy.callrecord.intface.PhoneCallListenerCallBack;
import com.zy.callrecord.receiver.AccessibilityHelperReceiver;
import com.zy.callrecord.receiver.CallListener;
import com.zy.callrecord.service.WxWorkCallFloatingService;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.UserManager;

import org.jetbrains.annotations.Nullable;

public class WxWorkCallFloatingView extends View {

    private WindowManager mWindowManager;
    private boolean mIsShow;
    private WindowManager.LayoutParams mLayoutParams;
    private int mWidth;
    private int mHeight;
    private int mDefaultWidth;
    private int mDefaultHeight;
    /**
     * Holds the side the window is snapped to, or move while it is being dragged; it starts as
     * right, so the first show places the window at the right edge.
     */
    private Direction mDirection = Direction.right;
    private int mWidthPixels;
    private int mOrientation;
    final String TAG = WxWorkCallFloatingView.class.getSimpleName();


    public WxWorkCallFloatingView(Context context) {
        super(context);
        init();
        layoutInit();
    }
    View layoutRoot;
    private View layoutInit(){
        // Inflated with no parent; this root, not the WxWorkCallFloatingView itself, is the view
        // that show adds to the window and that the drag listener moves.
        layoutRoot=LayoutInflater.from(getContext()).inflate(R.layout.window_work_call_floating_view,null);
        TextView tv_10 = layoutRoot.findViewById(R.id.tv_10);
        layoutRoot.setOnTouchListener(onTouchListener);

        final ImageView playstatus  = layoutRoot.findViewById(R.id.iv_play_status);
        playstatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // playStatus is 1 while running (counting down or waiting for the call's end), so
                // the click stops; otherwise it starts. It is -1 after a stop.
                if(playStatus==1){
                    playstatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_start_play));
                    tv_10.setText("点击开始");

                    playStatus=-1;

                    stopDo();
                    if(clickStopAfterRun!=null){
                        clickStopAfterRun.run();
                    }
                }else{
                    playstatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_play));
                    tv_10.setText("点击停止");

                    playStatus=1;
                    //执行启动前回调
                    if(clickStartBeforeRun!=null){
                        clickStartBeforeRun.run();
                    }
                    startDo();
                }
            }
        });

        ImageView imagView_exit = layoutRoot.findViewById(R.id.iv_close1);
        imagView_exit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {// 当手指按下的时候
                    // Two ACTION_DOWN events less than 500 ms apart count as a double tap, for
                    // example at 1000 and 1300 ms. A double tap opens MainActivity, removes this
                    // window, stops the floating service and dismisses the service's own view. A
                    // single tap only records the time.
                    if(System.currentTimeMillis()-exitTouchTime<500){
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        dismiss();
                        Intent intent2 =new Intent(getContext(), WxWorkCallFloatingService.class);
                        getContext().stopService(intent2);
                        if (WxWorkCallFloatingService.Companion.getMServiceInstance()!=null){
                            WxWorkCallFloatingService.Companion.getMServiceInstance().getWxWorkCallFloatingView().dismiss();
                        }

                    }
                    exitTouchTime=System.currentTimeMillis();
                }

                return false;
            }
        });

        //执行状态显示
         updateCluesProgressNum();

        return layoutRoot;

    }
    final void updateCluesProgressNum(){
        TextView tv_0 = layoutRoot.findViewById(R.id.tv_0);

        // The second number counts the current user's clue rows with status 0, re-queried on each
        // refresh. The first number is the in-memory count of call ends since this view was
        // created, so 3 ends with 12 matching rows shows 3/12.
        currentRemainderNum=App.mDaoSession.getNumberCluesDBDao().queryBuilder().where(NumberCluesDBDao.Properties.UserId.eq(UserManager.Companion.getUserId()))
                .where(NumberCluesDBDao.Properties.Status.eq(0))
                .count();
        tv_0.setText(currentFinishedNum+"/"+currentRemainderNum);
    }

    final void startDo(){
        //重置倒计时秒数
        duration =4;

        durationThread=new Thread(()->{
            try {
                // An interrupt during the sleep throws InterruptedException, which jumps to the
                // catch and skips both the listener and the start broadcast.
                while (duration > 0&&!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(1000);
                    if (duration > 0)
                        duration--;
                }

                // One listener is registered per run. On call end it raises the finished count,
                // refreshes the counter and, while playStatus is still 1, calls startDo again,
                // which is what makes the flow repeat.
                CallListener.Companion.getSimpleInstance().addOnceCallListner(CallListener.CallBackType.CALLEND,new PhoneCallListenerCallBack() {
                    @Override
                    public void excuteCallBack(int type,@Nullable String msg) {
                        LogUtils.i(TAG, "回调被执行");
                        currentFinishedNum++;
                        updateCluesProgressNum();

                        if (getPlayStatus() == 1) {
                            startDo();
                        }
                    }
                });

                Intent intent=new Intent();
                intent.setAction(AccessibilityHelperReceiver.ReceiveType.com_zy_iclues_start.name());
                getContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        durationThread.start();
    }
    Runnable clickStartBeforeRun;
    Runnable clickStopAfterRun;
    /**
     * starRun runs just before startDo on a start click, and sropRun just after stopDo on a stop
     * click; either may be null.
     */
    public void setClickListenerCallBack(Runnable starRun,Runnable sropRun){
        this.clickStartBeforeRun=starRun;
        this.clickStopAfterRun=sropRun;

    }

    /**
     * volatile because the countdown thread decrements it while startDo on another thread resets
     * it.
     */
    volatile Integer duration = 3;
    private Thread durationThread=null;
    public void stopDo(){

        // Only a live thread that is not yet interrupted is interrupted; the stop broadcast below
        // is sent in every case, even if nothing was ever started.
        if(durationThread!=null&&durationThread.isAlive()&&!durationThread.isInterrupted()){
            durationThread.interrupt();
        }

        Intent intent=new Intent();
        intent.setAction(AccessibilityHelperReceiver.ReceiveType.com_zy_iclues_stop.name());
        getContext().sendBroadcast(intent);
    }


    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        // The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O on,
        // and TYPE_SYSTEM_ALERT before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // The two flags are separate bits, so XOR sets both, just as OR would; the window takes no
        // key focus and lets outside touches pass through.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        ^ WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                ;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        recordScreenWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = measureSize(mDefaultWidth, heightMeasureSpec);
        mHeight = measureSize(mDefaultHeight, widthMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    private int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {//match_parent , accurate
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {//wrap_content
            result = Math.min(result, specSize);
        }
        return result;
    }

    OnTouchListener onTouchListener = new OnTouchListener() {

        private int x;
        private int y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            LogUtils.d(TAG,event.getAction()+"--");

            if (mWindowManager == null) {
                return false;
            }
            if (getResources().getConfiguration().orientation != mOrientation) {
                recordScreenWidth();
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:


                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // Example: DOWN at (100, 200), then MOVE to (130, 190), shifts the window by
                    // (+30, -10), and the MOVE point becomes the new reference.
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    mLayoutParams.x = mLayoutParams.x + movedX;
                    mLayoutParams.y = mLayoutParams.y + movedY;


                    // Only the left and top edges are clamped at 0; the window can still be
                    // dragged past the right and bottom edges.
                    if (mLayoutParams.x < 0) {
                        mLayoutParams.x = 0;
                    }
                    if (mLayoutParams.y < 0) {
                        mLayoutParams.y = 0;
                    }
                    if (mDirection != Direction.move) {
                        mDirection = Direction.move;
                        invalidate();
                    }
                    mWindowManager.updateViewLayout(v, mLayoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the window snaps sideways by the finger's raw x, while y stays
                    // where the drag left it.
                    handleDirection((int) event.getRawX(), (int) event.getRawY());
                    WxWorkCallFloatingView.this.invalidate();
                    mWindowManager.updateViewLayout(v, mLayoutParams);

                    break;
            }

            return false;
        }
    };

    long exitTouchTime=0l;

    private void recordScreenWidth() {
        mOrientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mWidthPixels = dm.widthPixels;
    }

    private void handleDirection(int x, int y) {
        // Integer half of the screen width decides the side. On a 1080-pixel screen a release at x
        // 700 picks right and sets x to 1080 minus this view's measured width; a release at 400
        // picks left and sets x to 0.
        if (x > mWidthPixels / 2) {
            mDirection = Direction.right;
            mLayoutParams.x = mWidthPixels - getMeasuredWidth();
        } else {
            mDirection = Direction.left;
            mLayoutParams.x = 0;
        }
    }


    public void show() {
        if (!mIsShow) {
            // On a first show the window is still at the origin with the default right direction,
            // so it is moved to the right edge at the top. After a drag it is snapped again from
            // its stored x.
            if (mLayoutParams.x == 0 && mLayoutParams.y == 0 && mDirection == Direction.right) {
                mLayoutParams.x = mWidthPixels - mDefaultWidth;
                mLayoutParams.y = 0;
            }
            if (mDirection == Direction.move) {
                handleDirection(mLayoutParams.x, mLayoutParams.y);
            }


            mWindowManager.addView(layoutRoot, mLayoutParams);

            mIsShow = true;
        }
    }

    public void updateViewLayout(int x, int y) {
        if (mIsShow) {
            handleDirection(x, y);
            invalidate();
            mLayoutParams.y = y;
            mWindowManager.updateViewLayout(layoutRoot, mLayoutParams);
        }
    }

    public void dismiss() {
        if (mIsShow) {

            // A running flow is stopped first by simulating a click on the play button, which runs
            // stopDo and the stop callback before the window is removed.
            if(layoutRoot!=null&&mWindowManager!=null){
                ImageView iview = layoutRoot.findViewById(R.id.iv_play_status);
                if(iview!=null&&playStatus==1){
                    //执行点击事件-关闭执行状态
                    iview.performClick();
                }


                Toast.makeText(getContext(),"点击了退出",Toast.LENGTH_LONG).show();
                mWindowManager.removeViewImmediate(layoutRoot);
                mIsShow = false;
            }
        }
    }

    public enum Direction {
        left,
        right,
        move
    }

    /**
     * 1 while running, -1 after a user stop, and 0 before any click; the call-end listener reads
     * it to decide whether to start the next run.
     */
    private int playStatus;

    public int getPlayStatus() {
        return playStatus;
    }
    long currentFinishedNum=0;
    long currentRemainderNum=0;
}
