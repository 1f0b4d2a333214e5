/*
 * Base class for swipe-back fragments; once the host activity is created it applies a parallax
 * offset of 0.5 to the swipe-back effect.
 */
package com.zy.callrecord.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

public class BaseBackFragment extends SwipeBackFragment {

    private static final String TAG = "Fragmentation";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //设置视差滑动
        setParallaxOffset(0.5f);
    }
}
