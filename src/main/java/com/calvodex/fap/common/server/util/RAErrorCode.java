/*
 * Holds one native error code together with its response i18n key and its technician-log i18n key,
 * as stored in the maps of NativeErrorCodeToResponse.
 */
package com.calvodex.fap.common.server.util;

class RAErrorCode {
    private String errorCode;
    private String i18nKey;
    private String i18nKeyTechnicianLog;

    public String getErrorCode() {
        return errorCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getI18nKeyTechnicianLog() {
        return i18nKeyTechnicianLog;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public void setI18nKeyTechnicianLog(String i18nKeyTechnicianLog) {
        this.i18nKeyTechnicianLog = i18nKeyTechnicianLog;
    }

    /**
     * Takes the code first, then the response key, then the technician-log key; swapping the two
     * key arguments would swap what the two getters return.
     */
    public RAErrorCode(String errorCode, String i18nKey, String i18nKeyTechnicianLog) {
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        this.i18nKeyTechnicianLog = i18nKeyTechnicianLog;
    }
}
