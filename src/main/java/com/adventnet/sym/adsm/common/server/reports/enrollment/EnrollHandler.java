/*
 * Passes the older library's non-enrolled-users query straight through to the self-service
 * NonEnrolledUsersReportUtil.
 */
package com.adventnet.sym.adsm.common.server.reports.enrollment;

import com.adventnet.ds.query.DataSet;
import com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Enrollment report queries; kept by the self-service part's NonEnrolledUsersReportUtil.
 */
public class EnrollHandler {

    /**
     * Every argument goes through unchanged, so the OU and group lists, the inherit flag and the
     * column names follow the callee's rules.
     */
    public static DataSet getDSForNonEnrolled(Connection connection, String domainName, ArrayList ouList, boolean inheritChildOUs, ArrayList groupList, String[] selectColumns) throws Exception {
        return NonEnrolledUsersReportUtil.getDSForNonEnrolled(connection, domainName, ouList, inheritChildOUs, groupList, selectColumns);
    }
}
