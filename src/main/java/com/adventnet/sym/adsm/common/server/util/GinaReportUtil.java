package com.adventnet.sym.adsm.common.server.util;

/**
 * Values of the logon agent reports.
 */
public class GinaReportUtil {

    /** OS_TYPE of computers running Linux. */
    public static final String LINUX_OS_TYPE = "2";
}
