package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.persistence.Row;

/**
 * A log type of ADSLogTypes: its name, the value logs carry for it (SERVER_VALUE) and whether it is
 * predefined. Two log types are the same when their ids are.
 */
public class LogType {

    private final Long logTypeId;
    private final String name;
    private final String serverValue;
    private final boolean isPredefined;

    public LogType(Row logTypeRow) {
        this.logTypeId = (Long) logTypeRow.get("LOGTYPE_ID");
        this.name = (String) logTypeRow.get("NAME");
        this.serverValue = (String) logTypeRow.get("SERVER_VALUE");
        this.isPredefined = Boolean.TRUE.equals(logTypeRow.get("IS_PREDEFINED"));
    }

    public Long getLogTypeId() {
        return logTypeId;
    }

    public String getName() {
        return name;
    }

    public String getServerValue() {
        return serverValue;
    }

    public boolean getPredefined() {
        return isPredefined;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogType && String.valueOf(logTypeId).equals(String.valueOf(((LogType) obj).logTypeId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(logTypeId).hashCode();
    }
}
