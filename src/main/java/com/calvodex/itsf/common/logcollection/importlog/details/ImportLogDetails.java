/*
 * Extends the shared collection details with state specific to importing logs: a record marker,
 * the size already read, the total size parsed, a header row and parameters for continuous import,
 * each with a plain getter and setter.
 */
package com.calvodex.itsf.common.logcollection.importlog.details;

import com.calvodex.itsf.common.logcollection.common.details.LogCollectionDetails;

import org.json.JSONObject;

public class ImportLogDetails extends LogCollectionDetails {
    private String recordMarker= null;
    private Long alreadyReadSize = null;
    private JSONObject continuousImportParams = null;
    private String headerRow = null;
    private Double totalParsedSize = null;

    /**
     * Clears read progress after the base reset: the parsed total becomes 0.0 rather than null,
     * marker and read size become null, and the header row and continuous import parameters are
     * kept.
     */
    @Override
    public void reset() {
        super.reset();
        totalParsedSize = 0.0;
        recordMarker = null;
        alreadyReadSize = null;
    }

    public String getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(String headerRow) {
        this.headerRow = headerRow;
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

    public Double getTotalParsedSize() {
        return totalParsedSize;
    }

    public void setTotalParsedSize(Double totalParsedSize) {
        this.totalParsedSize = totalParsedSize;
    }

    public void setContinuousImportDetails(JSONObject params) {
        this.continuousImportParams = params;
    }

    public JSONObject getContinuousImportDetails() {
        return this.continuousImportParams;
    }
}
