/*
 * Carries one phone-book contact and computes nothing. phone and phones are set apart from each
 * other.
 */
package com.zy.callrecord.model;

/**
 * A phone-book contact: its id, name and number(s).
 */
public class ContactM {
    /**
     * Boxed, so it stays null until setId is called.
     */
    private Integer id;
    private String name;
    private String phone;
    /**
     * Kept apart from phone, so setting one does not change the other. The array reference is
     * stored as given.
     */
    private String[] phones;

    public ContactM() {
    }

    /**
     * The order is phone first, then name.
     */
    public ContactM(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String[] getPhones() {
        return phones;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }
}
