/*
 * Carries one row of the call list: a number, its customer and tag, and the type, date and
 * duration of its last call. Only getCallType computes anything: it feeds lastType and
 * lastDuration to CallStateEnum.of. The primitive fields read 0 until set, and getCallType treats
 * a lastType of 0 as no call.
 */
package com.zy.callrecord.model.vo;

import com.zy.callrecord.model.CallStateEnum;

/**
 * A row of the call list: a number with its customer, tag and last call, as ZdyDao reads it.
 */
public class CustomerVo {
    private long lastDate;
    private String customerId;
    private String name;
    private String userId;
    /**
     * An int, so it reads 0 until set.
     */
    private int deleted;
    private String tagId;
    private String tagName;
    private String checkTip;
    private String phone;
    /**
     * A CallLog type. As an int it is never null, so the null case of CallStateEnum.of is reached
     * here only through 0.
     */
    private int lastType;
    private String area;
    private long id;
    /**
     * Above 0 means the call was answered, and 0 or less means it was not.
     */
    private long lastDuration;
    private long lastModified;

    public long getLastDate() {
        return lastDate;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getLastType() {
        return lastType;
    }

    public void setLastType(int lastType) {
        this.lastType = lastType;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastDuration() {
        return lastDuration;
    }

    public void setLastDuration(long lastDuration) {
        this.lastDuration = lastDuration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** The last call's kind, or null for a customer who was never called. */
    public CallStateEnum getCallType() {
        // Computed on each call and never stored. For example, lastType 2 with lastDuration 35
        // gives OutPick, and lastType 1 with lastDuration 0 gives InUnpick.
        return CallStateEnum.of(lastType, lastDuration);
    }
}
