// Stand-in for SmartRefreshLayout 1.x's RefreshFooter: shown below the content while pulling up to load more.
package com.scwang.smartrefresh.layout.api;

/**
 * There is no setNoMoreData here; the no-more state arrives as STATE_NO_MORE instead.
 */
public interface RefreshFooter extends RefreshInternal {
}
