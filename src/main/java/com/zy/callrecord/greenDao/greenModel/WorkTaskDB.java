/*
 * Holds one work task row of the local greenDAO database: title, content, a numeric date, a
 * business type, pictures and an owner. It carries a local auto key and a string onLineId, and has
 * no logic.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class WorkTaskDB {
    @Id(autoincrement = true)
    private Long id;
    /**
     * A string id apart from the local key. WorkTaskDetailDB rows carry a taskOnLineId string, but
     * the database declares no link between the two.
     */
    private String onLineId;
    private String userId;
    private String title;
    private String content;
    /**
     * A Long, so it compares as a number.
     */
    private Long date;
    private String bizType;
    /**
     * A single text column, so any list of pictures has to be packed into this one string by the
     * code that writes it.
     */
    private String pics;
    /**
     * Boxed, so NULL reads back as null.
     */
    private Integer operateType;

    /**
     * Arguments follow the field order.
     */
    public WorkTaskDB(Long id, String onLineId, String userId, String title, String content, Long date, String bizType, String pics, Integer operateType) {
        this.id = id;
        this.onLineId = onLineId;
        this.userId = userId;
        this.title = title;
        this.content = content;
        this.date = date;
        this.bizType = bizType;
        this.pics = pics;
        this.operateType = operateType;
    }

    public WorkTaskDB() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOnLineId() {
        return this.onLineId;
    }

    public void setOnLineId(String onLineId) {
        this.onLineId = onLineId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getDate() {
        return this.date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getBizType() {
        return this.bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getPics() {
        return this.pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }

    public Integer getOperateType() {
        return this.operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }
}
