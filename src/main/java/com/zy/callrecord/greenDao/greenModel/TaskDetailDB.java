/*
 * Holds one entry of a task in the local greenDAO database: a customer and number with a status,
 * times and notes. It links to its task only through the taskId string and keeps several string
 * ids next to the local auto key. It stores its creation time twice, as text and as a number. The
 * class carries values only.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class TaskDetailDB {
    @Id(autoincrement = true)
    private Long id;
    /**
     * A string id apart from the local key, with no unique index declared for it.
     */
    private String onLineId;
    /**
     * A plain string column with no relation annotation tying it to TaskDB, so finding the task is
     * a query on matching strings.
     */
    private String taskId;
    private String userId;
    private String name;
    private String customerId;
    private String phone;
    /**
     * Text here, unlike the Integer status of NumberCluesDB.
     */
    private String status;
    /**
     * createTime and createTimeStamp are set separately, and nothing here keeps them in step. A
     * query should read the one it sorts or filters on.
     */
    private String createTime;
    private String taskDetailId;
    private String appUserId;
    /**
     * remark and remake are two separate columns, so setting one leaves the other as it was.
     */
    private String remark;
    private String remake;
    /**
     * A Long, so it sorts numerically, unlike the text createTime.
     */
    private Long createTimeStamp;

    /**
     * Arguments follow the field order, fourteen in all, with remark before remake.
     */
    public TaskDetailDB(Long id, String onLineId, String taskId, String userId, String name, String customerId, String phone, String status, String createTime, String taskDetailId, String appUserId, String remark, String remake, Long createTimeStamp) {
        this.id = id;
        this.onLineId = onLineId;
        this.taskId = taskId;
        this.userId = userId;
        this.name = name;
        this.customerId = customerId;
        this.phone = phone;
        this.status = status;
        this.createTime = createTime;
        this.taskDetailId = taskDetailId;
        this.appUserId = appUserId;
        this.remark = remark;
        this.remake = remake;
        this.createTimeStamp = createTimeStamp;
    }

    public TaskDetailDB() {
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

    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTaskDetailId() {
        return this.taskDetailId;
    }

    public void setTaskDetailId(String taskDetailId) {
        this.taskDetailId = taskDetailId;
    }

    public String getAppUserId() {
        return this.appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemake() {
        return this.remake;
    }

    public void setRemake(String remake) {
        this.remake = remake;
    }

    public Long getCreateTimeStamp() {
        return this.createTimeStamp;
    }

    public void setCreateTimeStamp(Long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }
}
