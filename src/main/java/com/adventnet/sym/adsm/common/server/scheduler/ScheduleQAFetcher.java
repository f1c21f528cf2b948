package com.adventnet.sym.adsm.common.server.scheduler;

import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentSchedulerHandler;

/**
 * The schedule that fetches security answers from a data source for auto enrollment.
 */
public class ScheduleQAFetcher {

    /** ADMIN_STATUS of the data source's schedule; 4 (disabled) when it has none. */
    public static Integer getAdminStatus(Long dataSourceVerificationId) {
        return DataProviderEnrollmentSchedulerHandler.getAdminStatus(dataSourceVerificationId);
    }
}
