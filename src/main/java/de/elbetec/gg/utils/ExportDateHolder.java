/*
 * Keeps one process-wide pair of export start and end dates that callers set, read and reset
 * through the single shared instance; both dates stay null until set and return to null after
 * clearDates.
 */
package de.elbetec.gg.utils;

import java.util.Date;

/**
 * Singleton holding the export date range
 */
public class ExportDateHolder {
    private static ExportDateHolder instance;
    private Date exportFromDate;
    private Date exportToDate;

    private ExportDateHolder() {

    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance.
     */
    public static synchronized ExportDateHolder getInstance() {
        if (instance == null) {
            instance = new ExportDateHolder();
        }
        return instance;
    }

    public Date getExportFromDate() {
        return exportFromDate;
    }

    public void setExportFromDate(Date exportFromDate) {
        this.exportFromDate = exportFromDate;
    }

    public Date getExportToDate() {
        return exportToDate;
    }

    public void setExportToDate(Date exportToDate) {
        this.exportToDate = exportToDate;
    }

    public void clearDates() {
        this.exportFromDate = null;
        this.exportToDate = null;
    }
}
