package com.adventnet.sym.adsm.common.server.scheduler;

/**
 * Report ids of the scheduled enrollment reports.
 */
public class ScheduleReportsHandler {

    public static final Long ENROLLED_USER_REP = Long.valueOf(6001L);
    public static final Long NON_ENROLL_REP = Long.valueOf(6002L);
}
