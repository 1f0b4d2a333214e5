/*
 * Carries one clue for a list screen, flattened from the clue, its customer and its tag, with
 * plain getters and setters. id, status and date are primitives, so they read 0 until set and
 * can't hold null.
 */
package com.zy.callrecord.model.clues;

/**
 * A clue (a number to call) with its customer's name, tag and check result.
 */
public class CluesCallM {
    /**
     * A long, not a Long, so a null key must become a number before it is set here.
     */
    private long id;
    private String phone;
    /**
     * An int, so a NULL status from NumberCluesDB has no value here, and whoever fills this field
     * must pick one.
     */
    private int status;
    private String name;
    private long date;
    private String tagName;
    private String checkTip;
    private String area;
    private String createTime;
    /**
     * Kept here but absent from CluesCalledItemM.
     */
    private String checkTime;
    /**
     * Held apart from name. The property is spelled cusomerName here, so copying from
     * CluesCalledItemM's customerName has to map it by hand.
     */
    private String cusomerName;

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getCusomerName() {
        return cusomerName;
    }

    public void setCusomerName(String cusomerName) {
        this.cusomerName = cusomerName;
    }
}
