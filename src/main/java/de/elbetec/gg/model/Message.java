/*
 * Plain data holder for a chat message tied to a child and a partner, with optional file
 * attachment fields, sync flags and an optional event id. The getters and setters only read and
 * write the public fields, which callers may also access directly.
 */
package de.elbetec.gg.model;

import java.util.Date;

public class Message {
    public Long id;
    public Long child;
    /**
     * partner and author are primitive longs, so "no value" is -1 rather than null, unlike child,
     * serverId, seckey and eventId, which start null.
     */
    public long partner = -1;
    public long author = -1;
    public boolean isMy = false;

    /**
     * Defaults to the time the object was built.
     */
    public Date date = new Date();

    /**
     * Text and file fields start as empty strings, not null.
     */
    public String text = "";
    public String fileName = "";
    public String fileLink = "";

    /**
     * Starts true, so a newly built message counts as dirty until setDirty(false) is called;
     * isRead also starts true.
     */
    public boolean dirty = true;
    public boolean deleted = false;
    public byte status = 0;
    public byte type = 0;

    public boolean isRead = true;

    public Long serverId;
    /**
     * Boxed Long here, whereas Event stores its seckey as an int.
     */
    public Long seckey;

    public Long eventId;

    public long getAuthor() {
        return author;
    }

    public Long getChild() {
        return child;
    }

    public Date getDate() {
        return date;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public boolean getDirty() {
        return dirty;
    }

    public String getFileLink() {
        return fileLink;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getId() {
        return id;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public long getPartner() {
        return partner;
    }

    public Long getSeckey() {
        return seckey;
    }

    public Long getServerId() {
        return serverId;
    }

    public byte getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public byte getType() {
        return type;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setAuthor(long author) {
        this.author = author;
    }

    public void setChild(Long child) {
        this.child = child;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setPartner(long partner) {
        this.partner = partner;
    }

    public void setSeckey(Long seckey) {
        this.seckey = seckey;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
