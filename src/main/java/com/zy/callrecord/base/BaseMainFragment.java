/*
 * Base for top-level fragments that turns back into a two-press exit. A press more than 2000 ms
 * after the last recorded one shows a toast and records the time; a second press inside that
 * window finishes the activity.
 */
package com.zy.callrecord.base;

import android.widget.Toast;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseMainFragment extends SupportFragment {
    private static final long WAIT_TIME = 2000L;

    /**
     * Starts at 0, so the first press is always far outside the window and only shows the toast.
     */
    private long TOUCH_TIME = 0;

    @Override
    public boolean onBackPressedSupport() {
        if (System.currentTimeMillis() - TOUCH_TIME < WAIT_TIME) {
            _mActivity.finish();
        } else {
            TOUCH_TIME = System.currentTimeMillis();
            Toast.makeText(_mActivity, "再按一次将退出程序", Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes every back press, so default handling never pops this fragment.
        return true;
    }
}
