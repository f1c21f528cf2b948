package com.calvodex.ela.server.importlog.datasource;

import com.calvodex.itsf.common.constants.ITSFConstants;

import java.util.List;

/**
 * Names of the syslog facilities and severities, indexed by their codes.
 */
public final class Constants {

    public static final List<String> SYS_LOG_FACILITY_LIST = ITSFConstants.SYS_LOG_FACILITY_LIST;

    public static final List<String> UNIX_SEVERITY_LIST = ITSFConstants.UNIX_SEVERITY_LIST;

    private Constants() {
    }
}
