// Stand-in for SmartRefreshLayout 1.x's RefreshHeader: shown above the content while pulling down to refresh.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
