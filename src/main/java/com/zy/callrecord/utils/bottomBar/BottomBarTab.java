package com.zy.callrecord.utils.bottomBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zy.callrecord.R;

/**
 * 底部导航栏中的单个Tab按钮
 */
public class BottomBarTab extends FrameLayout {

    private Context mContext;

    //icon ImageView
    private ImageView mIcon;
    //title TextView;
    private TextView mTvTitle;
    //未读消息数
    private TextView mTvUnreadCount;

    private int mIcon_on;
    private int mIcon_off;

    private int mTabPosition = -1;

    public BottomBarTab(Context context) {
        super(context);
    }

    public BottomBarTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomBarTab(Context context, @DrawableRes int icon_on, @DrawableRes int icon_off, CharSequence title) {
        this(context, null, icon_on, icon_off, title);
    }

    public BottomBarTab(Context context, AttributeSet attrs, @DrawableRes int icon_on, @DrawableRes int icon_off, CharSequence title) {
        this(context, attrs, 0, icon_on, icon_off, title);
    }

    public BottomBarTab(Context context, AttributeSet attrs, int defStyleAttr, @DrawableRes int icon_on, @DrawableRes int icon_off, CharSequence title) {
        super(context, attrs, defStyleAttr);
        mIcon_on = icon_on;
        mIcon_off = icon_off;
        init(context, title);
    }

    private void init(Context context, CharSequence title) {
        mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
        Drawable drawable = typedArray.getDrawable(0);
        setBackgroundDrawable(drawable);
        typedArray.recycle();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setClipChildren(false);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);


        int defaultIconDp = 27;
        int iconDp = defaultIconDp;
        //无标题时使用大图标，并允许其向上超出Tab范围
        if ("".equals(title)) {
            iconDp = 57;
            setClipChildren(false);
        }
        int iconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconDp, getResources().getDisplayMetrics());
        //icon
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        iconParams.topMargin = defaultIconDp - iconDp;
        mIcon = new ImageView(context);
        mIcon.setImageResource(mIcon_off);
        mIcon.setLayoutParams(iconParams);
        layout.addView(mIcon);

        //title
        mTvTitle = new TextView(context);
        mTvTitle.setText(title);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mTvTitle.setTextSize(10f);
        mTvTitle.setTextColor(ContextCompat.getColor(context, R.color.tab_unselect));
        mTvTitle.setLayoutParams(textParams);
        layout.addView(mTvTitle);


        addView(layout);


        int minSize = dip2px(context, 20f);
        int padding = dip2px(context, 5f);

        mTvUnreadCount = new TextView(context);
        mTvUnreadCount.setBackgroundResource(R.drawable.bg_msg_bubble);
        mTvUnreadCount.setMinWidth(minSize);
        mTvUnreadCount.setTextColor(0xffffffff);
        mTvUnreadCount.setPadding(padding, 0, padding, 0);
        mTvUnreadCount.setGravity(Gravity.CENTER);

        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, minSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = dip2px(context, 17f);
        layoutParams.bottomMargin = dip2px(context, 14f);
        mTvUnreadCount.setLayoutParams(layoutParams);

        mTvUnreadCount.setVisibility(GONE);
        addView(mTvUnreadCount);
    }


    /**
     * 切换选中状态时更新图标和标题颜色
     *
     * @param selected 是否选中
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            mIcon.setImageResource(mIcon_on);
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else {
            mIcon.setImageResource(mIcon_off);
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.tab_unselect));
        }
    }

    public void setTabPosition(int position, int currentSelectedPosition) {
        this.mTabPosition = position;
        if (position == currentSelectedPosition) {
            setSelected(true);
        }
    }

    public int getTabPosition() {
        return mTabPosition;
    }

    public void setUnreadCount(int unReadCount) {
        if (unReadCount <= 0) {
            mTvUnreadCount.setText(String.valueOf(0));
            mTvUnreadCount.setVisibility(View.GONE);
        } else {
            mTvUnreadCount.setVisibility(View.VISIBLE);
            if (unReadCount > 99) {
                mTvUnreadCount.setText("99+");
            } else {
                mTvUnreadCount.setText(String.valueOf(unReadCount));
            }
        }
    }

    public int getUnreadCount() {
        if (TextUtils.isEmpty(mTvUnreadCount.getText())) return 0;

        if (mTvUnreadCount.getText().toString().equals("99+")) {
            return 99;
        }
        try{
            return Integer.valueOf(mTvUnreadCount.getText().toString());
        }catch (Exception e){
            return 0;
        }
    }

    private int dip2px(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

}
