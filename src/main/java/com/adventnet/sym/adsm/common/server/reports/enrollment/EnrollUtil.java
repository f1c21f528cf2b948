/*
 * Passes the older library's enrolled-user criteria and stale-user lookups through unchanged to
 * the self-service EnrolledUsersReportUtil.
 */
package com.adventnet.sym.adsm.common.server.reports.enrollment;

import com.adventnet.ds.query.Criteria;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;

/**
 * Enrollment report helpers; kept by the self-service part's EnrolledUsersReportUtil.
 */
public class EnrollUtil {

    public static Criteria getCriteriaForEnrolledUsers() {
        return EnrolledUsersReportUtil.getCriteriaForEnrolledUsers();
    }

    public static String[] getStaleUsers(String usersTable) {
        return EnrolledUsersReportUtil.getStaleUsers(usersTable);
    }
}
