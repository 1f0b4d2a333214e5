// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter: a line of text telling the state of a pull up to load more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

/**
 * This footer shows only text, whereas the library's classic footer also shows an arrow and a
 * progress image.
 */
public class ClassicsFooter extends TextView implements RefreshFooter {

    private static final String[] TEXTS = {"上拉加载更多", "释放立即加载", "正在加载...", "没有更多数据了"};

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        onStateChanged(STATE_PULLING);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(int state) {
        setText(TEXTS[state]);
    }
}
