/*
 * Holds one detail row of a work task in the local greenDAO database: its own string id, the
 * string id of its work task, an owner and an operateType. It has no logic and declares no
 * relation.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class WorkTaskDetailDB {
    @Id(autoincrement = true)
    private Long id;
    private String onLineId;
    /**
     * Matched to a work task's onLineId only as a string. The database enforces no link, so a
     * detail can outlive its task.
     */
    private String taskOnLineId;
    private String userId;
    private Integer operateType;

    /**
     * Arguments follow the field order.
     */
    public WorkTaskDetailDB(Long id, String onLineId, String taskOnLineId, String userId, Integer operateType) {
        this.id = id;
        this.onLineId = onLineId;
        this.taskOnLineId = taskOnLineId;
        this.userId = userId;
        this.operateType = operateType;
    }

    public WorkTaskDetailDB() {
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

    public String getTaskOnLineId() {
        return this.taskOnLineId;
    }

    public void setTaskOnLineId(String taskOnLineId) {
        this.taskOnLineId = taskOnLineId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getOperateType() {
        return this.operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }
}
