/*
 * Carries a source's import progress as stored in the audit table: lines read, parsed size, time
 * span of the logs, header row, record marker and read size. getLatestAuditDetails fills one from
 * the newest audit row, whose values FileRenameRotationImpl copies into LogProperties, and the
 * span setters widen the earliest and latest log times as values arrive.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.apache.commons.lang3.math.NumberUtils;

public class ImportLogAuditDetails {

    private Long lastImport = null;
    private Long lineCount = null;
    private Double totalParsedSize = null;
    private String recordMarker = null;
    private Long alreadyReadSize = null;

    public Long getCurrentLineCount() {
        return currentLineCount;
    }

    public void setCurrentLineCount(Long currentLineCount) {
        this.currentLineCount = currentLineCount;
    }

    private Long currentLineCount = null;
    private long timeTaken = 0;
    private Long logStartsTime = null;
    private Long logEndsTime = null;
    private String headerRow = null;

    /**
     * Clears per-import totals: lineCount and totalParsedSize become zero rather than null, the
     * other listed fields null or 0, while headerRow and currentLineCount keep their values.
     */
    public void reset() {
        lastImport = null;
        lineCount = (long) 0;
        totalParsedSize = 0.0;
        timeTaken = 0;
        logStartsTime = null;
        logEndsTime = null;
        recordMarker = null;
        alreadyReadSize = null;
    }

    public Long getLastImport() {
        return lastImport;
    }

    public void setLastImport(Long lastImport) {
        this.lastImport = lastImport;
    }

    public Long getLineCount() {
        return lineCount;
    }

    public void setLineCount(Long lineCount) {
        this.lineCount = lineCount;
    }

    public Double getTotalParsedSize() {
        return totalParsedSize;
    }

    public void setTotalParsedSize(Double totalParsedSize) {
        this.totalParsedSize = totalParsedSize;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    /**
     * Keeps the earliest positive start time: the first call stores any value, even 0 or negative,
     * and later values replace it only when positive and smaller, so 100 then 50 gives 50 and a
     * later 0 is ignored.
     */
    public void setLogStartsTime(long starts_time) {
        if (logStartsTime == null) {
            logStartsTime = starts_time;
        } else if (starts_time > 0 && logStartsTime > starts_time) {
            logStartsTime = starts_time;
        }
    }

    /**
     * Keeps the latest positive end time the same way: 100 then 150 gives 150, and a later 120 or
     * 0 leaves it.
     */
    public void setLogEndsTime(long ends_time) {
        if (logEndsTime == null) {
            logEndsTime = ends_time;
        } else if (ends_time > 0 && logEndsTime < ends_time) {
            logEndsTime = ends_time;
        }
    }

    public Long getLogStartsTime() {
        return logStartsTime;
    }

    public Long getLogEndsTime() {
        return logEndsTime;
    }

    public String getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(String headerRow) {
        this.headerRow = headerRow;
    }


    /**
     * Sorting AUDIT_ID descending makes the first row the newest audit entry for the source, and
     * only that row is read.
     */
    public static ImportLogAuditDetails getLatestAuditDetails(long sourceId) throws DataAccessException {
        ImportLogAuditDetails importLogAuditDetails = new ImportLogAuditDetails();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogAudit"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit", "AUDIT_ID"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"), sourceId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null) {
            Iterator importLogAuditIterator = dataObject.getRows("ELAImportLogAudit");
            if (importLogAuditIterator.hasNext()){
                Row row = (Row)importLogAuditIterator.next();
                // NO_OF_LINE_READ is parsed from its text form with default 0, so a null or
                // non-numeric column gives 0.
                Long readCount = NumberUtils.toLong(String.valueOf(row.get("NO_OF_LINE_READ")),0L);
                String headerRow = (String)row.get("HEADER_FIELDS");
                String recordMarker = (String)row.get("RECORD_MARKER");
                // ALREADY_READ_SIZE may be null, which FileRenameRotationImpl treats as nothing
                // read yet.
                Long alreadyReadSize = (Long)row.get("ALREADY_READ_SIZE");
                importLogAuditDetails.setLineCount(readCount);
                importLogAuditDetails.setHeaderRow(headerRow);
                importLogAuditDetails.setRecordMarker(recordMarker);
                importLogAuditDetails.setAlreadyReadSize(alreadyReadSize);
            }
        }
        // With no audit row every field stays null, lineCount included, unlike the 0 that reset
        // gives.
        return importLogAuditDetails;
    }

    public String getRecordMarker() {
        return recordMarker;
    }

    public void setRecordMarker(String recordMarker) {
        this.recordMarker = recordMarker;
    }

    public Long getAlreadyReadSize() {
        return alreadyReadSize;
    }

    public void setAlreadyReadSize(Long alreadyReadSize) {
        this.alreadyReadSize = alreadyReadSize;
    }
}
