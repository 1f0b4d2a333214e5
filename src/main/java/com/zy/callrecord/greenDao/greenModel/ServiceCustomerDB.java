/*
 * Holds one customer row of the local greenDAO database: its owner, number and name, a tag, a
 * check result and several times. Besides the local auto key, it keeps customerId as a second,
 * string id. operateType, deleted and lastLocalSyncTime sit beside the customer data, and their
 * meaning is set by the code that writes them. The class only carries values, which greenDAO reads
 * and writes.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class ServiceCustomerDB {
    /**
     * Local row key only, not the same value as customerId. A null id on insert lets SQLite pick
     * it.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * A string id kept apart from the local key. No unique index is declared here, so two rows may
     * share it.
     */
    private String customerId;
    private String userId;
    private String name;
    private String phone;
    /**
     * A plain string column with no relation annotation linking it to TagDB, so any match with a
     * tag is made in a query.
     */
    private String tagId;
    private String area;
    private String checkTip;
    /**
     * checkTime, updateTime and lastContactTime are text. SQL orders them by characters, which
     * matches time order only when every value has the same format.
     */
    private String checkTime;
    private String updateTime;
    private String lastContactTime;
    private Integer operateType;
    /**
     * Boxed like operateType, so a NULL here reads back as null and unboxing it needs a check.
     */
    private Integer deleted;
    /**
     * A Long, so unlike the text times above it compares as a number.
     */
    private Long lastLocalSyncTime;

    /**
     * Arguments follow the field order, fourteen in all, so a new column must be added here at the
     * same place.
     */
    public ServiceCustomerDB(Long id, String customerId, String userId, String name, String phone, String tagId, String area, String checkTip, String checkTime, String updateTime, String lastContactTime, Integer operateType, Integer deleted, Long lastLocalSyncTime) {
        this.id = id;
        this.customerId = customerId;
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.tagId = tagId;
        this.area = area;
        this.checkTip = checkTip;
        this.checkTime = checkTime;
        this.updateTime = updateTime;
        this.lastContactTime = lastContactTime;
        this.operateType = operateType;
        this.deleted = deleted;
        this.lastLocalSyncTime = lastLocalSyncTime;
    }

    public ServiceCustomerDB() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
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

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTagId() {
        return this.tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getArea() {
        return this.area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCheckTip() {
        return this.checkTip;
    }

    public void setCheckTip(String checkTip) {
        this.checkTip = checkTip;
    }

    public String getCheckTime() {
        return this.checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getLastContactTime() {
        return this.lastContactTime;
    }

    public void setLastContactTime(String lastContactTime) {
        this.lastContactTime = lastContactTime;
    }

    public Integer getOperateType() {
        return this.operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }

    public Integer getDeleted() {
        return this.deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Long getLastLocalSyncTime() {
        return this.lastLocalSyncTime;
    }

    public void setLastLocalSyncTime(Long lastLocalSyncTime) {
        this.lastLocalSyncTime = lastLocalSyncTime;
    }
}
