// Stand-in for BaseRecyclerViewAdapterHelper 2.x's AbstractExpandableItem: a row holding sub-rows that
// BaseMultiItemQuickAdapter.expand/collapse insert below it or take away.
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpandableItem<T> {

    private boolean mExpanded;
    /**
     * Empty from the start; the library's item keeps null here until a sub-row is set.
     */
    private final List<T> mSubItems = new ArrayList<>();

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public List<T> getSubItems() {
        return mSubItems;
    }

    public boolean hasSubItem() {
        return !mSubItems.isEmpty();
    }

    public void addSubItem(T subItem) {
        mSubItems.add(subItem);
    }
}
