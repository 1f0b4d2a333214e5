/*
 * Carries one call from the history, flattened from the record and its customer, with only getters
 * and setters. The primitive fields read 0 until set, and the call kind is kept raw in type and
 * duration.
 */
package com.zy.callrecord.model.vo;

/**
 * A call record joined with its customer, as ZdyDao's paged history reads it.
 */
public class CallRecordVo {
    /**
     * A long, so a missing value shows as 0.
     */
    private long date;
    private String customerId;
    private String name;
    private String userId;
    private String phone;
    /**
     * A raw CallLog type. CallStateEnum.of turns it and duration into a kind, and a type of 0
     * gives null.
     */
    private int type;
    private String area;
    /**
     * A numeric row id, separate from the string recordId.
     */
    private long id;
    /**
     * Together with type, decides whether the call was answered: CallStateEnum.of counts any value
     * above 0 as answered.
     */
    private long duration;
    private long lastModified;
    private String recordId;
    private int operateType;
    /**
     * Null when unset. Nothing here checks that a file exists at this path.
     */
    private String voicePath;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }
}
