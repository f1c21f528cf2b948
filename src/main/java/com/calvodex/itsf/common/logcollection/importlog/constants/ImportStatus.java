/*
 * Maps each import state to a fixed numeric status code and back; codes are not in declaration
 * order, so ordinal() does not follow them.
 */
package com.calvodex.itsf.common.logcollection.importlog.constants;

public enum ImportStatus {
    DISABLED(1200007L),
    NOT_STARTED(1200001L),
    IN_PROGRESS(1200003L),
    SUCCESS(1200004L),
    FAILED(1200005L),
    PAUSED(1200006L),
    INITIAL_PROCESSING(1200002L),
    FORMAT_MISMATCH(1200013L),
    IMPORT_NOT_SUPPORTED(1200010L),
    IMPORT_CANCELLED(1200008L),
    CONTINUOUS_SCANNING(1200009L);

    Long statusCode;

    ImportStatus(Long predefinedStatusCode) {
        statusCode = predefinedStatusCode;
    }

    public Long getStatusCode(){
        return statusCode;
    }

    /**
     * Null or unknown codes fall back to FAILED instead of throwing, e.g. 1200099 yields FAILED.
     */
    public static ImportStatus getImportStatus(Long status) {
        for(ImportStatus importStatus : ImportStatus.values()) {
            if(importStatus.getStatusCode().equals(status)) {
                return importStatus;
            }
        }
        return FAILED;
    }

    /**
     * Only the five listed states count as stopped; NOT_STARTED, FORMAT_MISMATCH and every other
     * state report running.
     */
    public boolean isImportRunning(){
        switch (this){
            case DISABLED:
            case SUCCESS:
            case IMPORT_CANCELLED:
            case PAUSED:
            case FAILED: return false;
            default: return true;
        }
    }

}
