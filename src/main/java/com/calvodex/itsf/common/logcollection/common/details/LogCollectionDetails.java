/*
 * Tracks the running state of one log collection pass: line counts, scan start and end times, time
 * taken, the earliest and latest log timestamps seen, audit and marker types, and a persistence
 * DataObject. The log time setters widen a range across calls instead of overwriting it. reset()
 * returns most fields to their starting values, so one instance can be reused for the next pass.
 */
package com.calvodex.itsf.common.logcollection.common.details;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.util.PersistenceHandler;

public class LogCollectionDetails {

    private Long lineCount = Long.valueOf(0L);
    private Long scanStartTime = 0L;
    private Long scanEndTime = null;
    private Long currentLineCount = Long.valueOf(0L);
    private long timeTaken = 0L;
    /**
     * Null until the first setLogStartsTime call; logEndsTime is filled the same way by
     * setLogEndsTime.
     */
    private Long logStartsTime = null;
    private Long logEndsTime = null;
    private DataObject collectionDetailsDo = null;
    private Constants.AuditType auditType = null;
    private Constants.MarkerType markerType = null;
    private Long logCollectionId = null;

    /**
     * Brings the fields back to their initial values for a new pass, except currentLineCount and
     * collectionDetailsDo, which keep their values across a reset.
     */
    public void reset() {
        this.logCollectionId = null;
        this.lineCount = Long.valueOf(0);
        this.scanStartTime = Long.valueOf(0);
        this.scanEndTime = null;
        this.timeTaken = 0;
        this.logStartsTime = null;
        this.logEndsTime = null;
        this.auditType = null;
        this.markerType = null;
    }

    public Long getScanStartTime() {
        return scanStartTime;
    }

    public void setScanStartTime(Long scanStartTime) {
        this.scanStartTime = scanStartTime;
    }

    public Long getLogCollectionDetailId() {
        return this.logCollectionId;
    }

    public void setLogCollectionDetailId(Long logCollectionId) {
        this.logCollectionId = logCollectionId;
    }

    public Long getScanEndTime() {
        return scanEndTime;
    }

    public void setScanEndTime(Long scanEndTime) {
        this.scanEndTime = scanEndTime;
    }

    public Long getLineCount() {
        return lineCount;
    }

    public void setLineCount(Long lineCount) {
        this.lineCount = lineCount;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    /**
     * Keeps the earliest start seen. The first call stores any value, even 0 or a negative one;
     * after that, only a positive value smaller than the current one replaces it. For example, 500
     * then 300 then 0 leaves 300.
     */
    public void setLogStartsTime(long starts_time) {
        if(logStartsTime == null) {
            logStartsTime = starts_time;
        } else if(starts_time > 0 && logStartsTime > starts_time) {
            logStartsTime = starts_time;
        }
    }

    /**
     * Keeps the latest end in the same way. For example, 100 then 250 then 0 leaves 250, and a
     * first value of 0 is replaced by any later positive value because 0 is smaller than it.
     */
    public void setLogEndsTime(long ends_time) {
        if(logEndsTime == null) {
            logEndsTime = ends_time;
        } else if(ends_time > 0 && logEndsTime < ends_time) {
            logEndsTime = ends_time;
        }
    }
    public Long getLogStartsTime() {
        return logStartsTime;
    }

    public Long getLogEndsTime() {
        return logEndsTime;
    }

    public Long getCurrentLineCount() {
        return this.currentLineCount;
    }

    public void setCurrentLineCount(Long currentLineCount) {
        this.currentLineCount = currentLineCount;
    }

    public Constants.AuditType getAuditType() {
        return auditType;
    }

    public void setAuditType(Constants.AuditType auditType) {
        this.auditType = auditType;
    }

    public Constants.MarkerType getMarkerType() {
        return markerType;
    }

    public void setMarkerType(Constants.MarkerType markerType) {
        this.markerType = markerType;
    }

    public void setCollectionDetailsDo(DataObject dataObject) {
        this.collectionDetailsDo = dataObject;
    }
    /**
     * Returns the stored DataObject. When none has been set, it returns a new empty one from the
     * persistence layer without keeping it, so each such call gets a different object and changes
     * to it are lost unless it is passed to setCollectionDetailsDo.
     */
    public DataObject getCollectionDetailsDo() throws DataAccessException {
        if(collectionDetailsDo == null) {
            return PersistenceHandler.getPersistence().constructDataObject();
        }
        return collectionDetailsDo;
    }
}
