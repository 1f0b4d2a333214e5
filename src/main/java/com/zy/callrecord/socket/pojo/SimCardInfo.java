/*
 * Plain mutable holder for one SIM card's values: identifiers, slot, dialling number, a counter, a
 * timestamp and two tuning values with preset defaults. Every field is read and written only
 * through its getter and setter, with no validation, copying or synchronization.
 */
package com.zy.callrecord.socket.pojo;

public class SimCardInfo {

    private String iccId;
    private String title;
    private int simSlotIndex;//0卡1，1卡2，其它卡第几个
    private String callPhone;
    /**
     * Starts at 0 and changes only through setNum; this class never increments it.
     */
    private long num;
    /**
     * Starts at 0 until setLastDate is called; the class does not fix its unit or clock source.
     */
    private long lastDate;
    /**
     * Preset to 3, not 0, so a freshly built instance already carries a usable value; setAa stores
     * any long, zero or negative included.
     */
    private long aa=3; //打电话失败的重试时间间隔
    /**
     * Preset to 2; setBb stores any int unchanged, with no lower or upper bound.
     */
    private int bb=2; //重试次数

    public String getIccId() {
        return iccId;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSimSlotIndex() {
        return simSlotIndex;
    }

    public void setSimSlotIndex(int simSlotIndex) {
        this.simSlotIndex = simSlotIndex;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    public long getLastDate() {
        return lastDate;
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public long getAa() {
        return aa;
    }

    public void setAa(long _seconds) {
        this.aa=_seconds;
    }

    public int getBb() {
        return bb;
    }

    public void setBb(int _count) {
        this.bb=_count;
    }
}
