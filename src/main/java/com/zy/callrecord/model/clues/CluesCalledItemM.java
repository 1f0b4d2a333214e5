/*
 * Carries one called clue as a child row under a CluesCalledHeaderM. It has the fields of
 * CluesCallM without status and checkTime, and names the customer field customerName.
 */
package com.zy.callrecord.model.clues;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A called clue shown under its day in the called list.
 */
public class CluesCalledItemM implements MultiItemEntity {
    /**
     * A long, so it reads 0 until set and can't be null.
     */
    private long id;
    private String phone;
    private String name;
    private long date;
    private String tagName;
    private String checkTip;
    private String area;
    private String createTime;
    /**
     * Named customerName here but cusomerName in CluesCallM, so copying between the two classes
     * goes field by field.
     */
    private String customerName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getCheckTip() {
        return checkTip;
    }

    public void setCheckTip(String checkTip) {
        this.checkTip = checkTip;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * 1 marks a child row. It must stay different from the header's 0, because the multi-type
     * adapter chooses each row's layout from this number.
     */
    @Override
    public int getItemType() {
        return 1;
    }
}
