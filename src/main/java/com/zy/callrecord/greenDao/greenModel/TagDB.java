/*
 * Holds one tag row of the local greenDAO database: the tag's string id and name, its owner, and a
 * message template text. It carries values only.
 */
package com.zy.callrecord.greenDao.greenModel;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class TagDB {
    @Id(autoincrement = true)
    private Long id;
    /**
     * Separate from the auto key id. No unique index is declared, so the same tagId may appear in
     * more than one row.
     */
    private String tagId;
    private String tagName;
    private String userId;
    /**
     * Stored whole as text, and nothing here limits its length.
     */
    private String msgTplContent;

    /**
     * Arguments follow the field order.
     */
    public TagDB(Long id, String tagId, String tagName, String userId, String msgTplContent) {
        this.id = id;
        this.tagId = tagId;
        this.tagName = tagName;
        this.userId = userId;
        this.msgTplContent = msgTplContent;
    }

    public TagDB() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTagId() {
        return this.tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return this.tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMsgTplContent() {
        return this.msgTplContent;
    }

    public void setMsgTplContent(String msgTplContent) {
        this.msgTplContent = msgTplContent;
    }
}
