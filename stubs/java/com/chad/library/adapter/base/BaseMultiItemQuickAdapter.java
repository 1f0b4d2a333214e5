// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseMultiItemQuickAdapter: each row's item type picks its layout,
// and expandable rows open and close their sub-rows in the adapter's list.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getItemType();
    }

    @Override
    int getLayoutId(int viewType) {
        return layouts.get(viewType);
    }

    /** Inserts the sub-rows of the expandable row at position below it; returns how many. */
    @SuppressWarnings("unchecked")
    public int expand(int position) {
        AbstractExpandableItem<T> item = (AbstractExpandableItem<T>) mData.get(position);
        if (item.isExpanded()) {
            return 0;
        }
        item.setExpanded(true);
        List<T> subItems = item.getSubItems();
        mData.addAll(position + 1, subItems);
        notifyItemRangeInserted(position + 1, subItems.size());
        return subItems.size();
    }

    /** Takes the sub-rows of the expanded row at position out of the list; returns how many. */
    public int collapse(int position) {
        AbstractExpandableItem<?> item = (AbstractExpandableItem<?>) mData.get(position);
        if (!item.isExpanded()) {
            return 0;
        }
        item.setExpanded(false);
        int count = item.getSubItems().size();
        // Only the direct sub-rows are removed here; the library's collapse also closes any
        // expanded sub-rows beneath them, so nested rows left open would stay in this list.
        mData.subList(position + 1, position + 1 + count).clear();
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }
}
