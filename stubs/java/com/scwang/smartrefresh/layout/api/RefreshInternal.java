// Stand-in for SmartRefreshLayout 1.x's RefreshInternal: the view a header or footer shows, told the pull's state.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshInternal {
    int STATE_PULLING = 0;
    int STATE_RELEASE = 1;
    int STATE_WORKING = 2;
    int STATE_NO_MORE = 3;

    View getView();

    /**
     * The library passes the layout and an old and new RefreshState, not these ints.
     */
    void onStateChanged(int state);
}
