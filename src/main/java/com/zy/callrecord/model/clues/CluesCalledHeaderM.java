/*
 * A day header of an expandable list. AbstractExpandableItem holds its child rows, and getItemType
 * tells the multi-type adapter that this row is a header.
 */
package com.zy.callrecord.model.clues;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A day of the called list: the day, how many clues were called on it, and its rows once
 * expanded.
 */
public class CluesCalledHeaderM extends AbstractExpandableItem<CluesCalledItemM> implements MultiItemEntity {
    private String zdyDate;
    private String tagId;
    /**
     * Boxed, so it stays null until set. It is set on its own, not counted from the children.
     */
    private Long zdyNum;

    public String getZdyDate() {
        return zdyDate;
    }

    public void setZdyDate(String zdyDate) {
        this.zdyDate = zdyDate;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public Long getZdyNum() {
        return zdyNum;
    }

    public void setZdyNum(Long zdyNum) {
        this.zdyNum = zdyNum;
    }

    /**
     * 0 marks a header. CluesCalledItemM returns 1, and the two values must differ for the adapter
     * to pick the right layout.
     */
    @Override
    public int getItemType() {
        return 0;
    }
}
