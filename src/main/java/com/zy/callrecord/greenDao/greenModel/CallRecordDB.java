/*
 * A greenDAO entity for one call record of a user: number, start time, type, duration and
 * recording path, with fields for syncing. Every column is a boxed type, so any of them can be
 * stored as null.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Mapped to its own table by greenDAO. The full constructor lets rows be read into objects, and
 * the empty one lets code fill an instance through its setters.
 */
@Entity
public class CallRecordDB {
    /**
     * With autoincrement, a null id on insert lets SQLite assign the next key, which is then set
     * back on the object.
     */
    @Id(autoincrement = true)
    private Long id;
    private String phone;
    private String userId;
    private Long date;
    private Integer type;
    private Long duration;
    private Long lastModified;
    private Integer operateType;
    /**
     * recordId is a separate text id, apart from the local id key.
     */
    private String recordId;
    private String voicePath;
    private String phoneAccountId;

    /**
     * Arguments are taken in column order, id first. Passing a null id makes the object a new row.
     */
    public CallRecordDB(Long id, String phone, String userId, Long date, Integer type, Long duration, Long lastModified, Integer operateType, String recordId, String voicePath, String phoneAccountId) {
        this.id = id;
        this.phone = phone;
        this.userId = userId;
        this.date = date;
        this.type = type;
        this.duration = duration;
        this.lastModified = lastModified;
        this.operateType = operateType;
        this.recordId = recordId;
        this.voicePath = voicePath;
        this.phoneAccountId = phoneAccountId;
    }

    /**
     * Used to build a record field by field before it is inserted.
     */
    public CallRecordDB() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getDate() {
        return this.date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Integer getOperateType() {
        return this.operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getVoicePath() {
        return this.voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getPhoneAccountId() {
        return this.phoneAccountId;
    }

    public void setPhoneAccountId(String phoneAccountId) {
        this.phoneAccountId = phoneAccountId;
    }
}
