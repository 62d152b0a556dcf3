/*
 * Plain document record with getters and setters over public fields. The id and categoryId stay
 * null until set, and the date range is the object's creation time.
 */
package de.elbetec.gg.model;

import java.util.Date;

/**
 * Document of a category; the id is the server's. The texts default to "" and the dates to now,
 * since their columns are NOT NULL.
 */
public class Document {

    public Long id;
    public String text = "";
    public String title = "";
    public String description = "";
    public String notes = "";
    /**
     * from and to each take the construction instant, so a new document's range starts and ends at
     * the same moment.
     */
    public Date from = new Date();
    public Date to = new Date();
    public Long categoryId;
    public String fileName = "";
    public String fileLink = "";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The stored Date object itself is returned, so changing it changes this document.
     */
    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Setters store what they are given, so passing null replaces the empty-string default.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }
}
