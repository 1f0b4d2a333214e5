/*
 * Holds one clue row of the local greenDAO database: a phone number with its name, status, time
 * and owner. greenDAO maps each field to a column and builds rows through the constructors. The
 * class itself has no logic.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class NumberCluesDB {
    /**
     * A null id on insert lets SQLite assign the next key, which greenDAO then writes back into
     * this field.
     */
    @Id(autoincrement = true)
    private Long id;
    private String phone;
    private String name;
    /**
     * Boxed, so a NULL column reads back as null, and unboxing it without a check throws.
     */
    private Integer status;
    /**
     * A Long, unlike the String createTime, so SQL compares and sorts it as a number.
     */
    private Long date;
    private String userId;
    private String createTime;

    /**
     * Arguments follow the field order, so a new field must be added here at the same place.
     */
    public NumberCluesDB(Long id, String phone, String name, Integer status, Long date, String userId, String createTime) {
        this.id = id;
        this.phone = phone;
        this.name = name;
        this.status = status;
        this.date = date;
        this.userId = userId;
        this.createTime = createTime;
    }

    public NumberCluesDB() {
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

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getDate() {
        return this.date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
