/*
 * Holds one task row of the local greenDAO database: its title, content, time span, type and
 * source, with counts of detail entries and finished ones. The row has a local auto key and a
 * separate string onLineId. operateType and lastLocalSyncTime sit beside the task data. Only
 * values live here, so every rule about them is kept by the code that writes rows.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class TaskDB {
    /**
     * Local key. A null id on insert lets SQLite assign it.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * A string id apart from the local key. Nothing here ties it to id or makes it unique.
     */
    private String onLineId;
    private String userId;
    private String ruleId;
    private String title;
    /**
     * startTime and endTime are text, so nothing checks that start comes before end, and SQL
     * orders them by characters.
     */
    private String startTime;
    private String endTime;
    private String content;
    private String type;
    /**
     * A boxed count, and either it or finishedNum may be NULL. Nothing here keeps finishedNum at
     * or below it.
     */
    private Integer detailSumNum;
    private Integer finishedNum;
    /**
     * A Long, so it compares as a number, unlike the text times.
     */
    private Long lastLocalSyncTime;
    private Integer operateType;
    private String source;

    /**
     * Arguments follow the field order, so a new column goes in here at the same place.
     */
    public TaskDB(Long id, String onLineId, String userId, String ruleId, String title, String startTime, String endTime, String content, String type, Integer detailSumNum, Integer finishedNum, Long lastLocalSyncTime, Integer operateType, String source) {
        this.id = id;
        this.onLineId = onLineId;
        this.userId = userId;
        this.ruleId = ruleId;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.content = content;
        this.type = type;
        this.detailSumNum = detailSumNum;
        this.finishedNum = finishedNum;
        this.lastLocalSyncTime = lastLocalSyncTime;
        this.operateType = operateType;
        this.source = source;
    }

    public TaskDB() {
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

    public String getRuleId() {
        return this.ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getDetailSumNum() {
        return this.detailSumNum;
    }

    public void setDetailSumNum(Integer detailSumNum) {
        this.detailSumNum = detailSumNum;
    }

    public Integer getFinishedNum() {
        return this.finishedNum;
    }

    public void setFinishedNum(Integer finishedNum) {
        this.finishedNum = finishedNum;
    }

    public Long getLastLocalSyncTime() {
        return this.lastLocalSyncTime;
    }

    public void setLastLocalSyncTime(Long lastLocalSyncTime) {
        this.lastLocalSyncTime = lastLocalSyncTime;
    }

    public Integer getOperateType() {
        return this.operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
