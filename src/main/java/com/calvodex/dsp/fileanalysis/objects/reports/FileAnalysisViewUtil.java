/*
 * Builds the numbers, ID lists and lookups behind file analysis dashboards and reports, mostly by
 * running hand-built SQL against crunch and report tables over a JDBC connection taken from
 * RelationalAPI. Most query methods share one shape: start from a base query, append SERVER_ID or
 * SOURCE_ID filters when given, run it through QueryUtil, fold the rows into a result, then close
 * the result set, statement and connection one by one in finally. Failures are caught and printed,
 * so callers get a default (null, zero, an empty map or partial JSON) rather than an exception.
 * getInconsistentPermissionsData combines the permission summary and total file and folder counts
 * into percentages. The metadata lookup and sublevel count go through the data engine search and a
 * report view instead of SQL.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.framework.constants.ReportInputConstants;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; no instance state is kept beyond the shared logger.
 */
public class FileAnalysisViewUtil {
    /**
     * Shared by every method here; several methods log the SQL text before running it.
     */
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Looks up the collector mapped to a report in the collector-report mapping table and reads
     * COLLECTOR_ID from the first matching row. If any step throws, the exception is printed and
     * null is returned, so callers must handle a null ID.
     */
    public static Long getMappedCollectorIdForReportId(Object reportID) {
        Long collectorId = null;
        try {
            Criteria c = new Criteria(new Column("DSPFileAnalysisCollectorReportsMapping", "REPORT_ID"), reportID, 0);
            DataObject d = CommonUtil.getPersistence().get("DSPFileAnalysisCollectorReportsMapping", c);
            Row row = d.getFirstRow("DSPFileAnalysisCollectorReportsMapping");
            collectorId = (Long) row.get("COLLECTOR_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectorId;
    }

    /**
     * Sums countColumn over securitypermissioncrunch once per flag (inheritance blocked,
     * excessive, stale, expired, flagged, disabled) in a single aggregate query. The boolean
     * arguments do not change the query; they only decide which of the last four sums are put in
     * the result. inheritance_blocked and excessive are always included when the query succeeds.
     * Each entry is an object holding the raw "value" and a formatted "display_value". On any
     * failure the returned object may be empty or partly filled.
     */
    public static JSONObject getPermissionsSummaryCount(JSONObject jsonObject, Long serverId, String countColumn, boolean isInactive, boolean isExpired, boolean isDisabled, boolean isFlagged) {
        JSONObject jObj = new JSONObject();
        // countColumn is spliced into the SQL as a column name, so it must be a real column of
        // securitypermissioncrunch such as FILE_COUNT, FOLDER_COUNT or FILE_SIZE.
        String query = "select "
                + "sum(case when is_inheritance_blocked=true then " + countColumn + " else 0 end) as inheritance_blocked, "
                + "sum(case when excessive_sd=true then " + countColumn + " else 0 end) as excessive, "
                + "sum(case when is_stale=true then " + countColumn + " else 0 end) as stale, "
                + "sum(case when is_expired=true then " + countColumn + " else 0 end) as expired, "
                + "sum(case when is_flagged=true then " + countColumn + " else 0 end) as flagged, "
                + "sum(case when is_disabled=true then " + countColumn + " else 0 end) as disabled "
                + "from securitypermissioncrunch where 1=1";
        int count = 0;
        java.sql.ResultSet resultSet = null;
        java.sql.Connection connection = null;
        java.sql.Statement statement = null;

        try {
            // "where 1=1" in the base query lets every optional filter be appended with a leading
            // AND.
            if (serverId != null) {
                query = query + " AND SERVER_ID=" + serverId;
            }
            if (jsonObject.has("SOURCE_ID") && jsonObject.get("SOURCE_ID") != null) {
                query = query + " AND SOURCE_ID=" + jsonObject.getLong("SOURCE_ID");
            }
            String expMessage = null;
            connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getInactiveUsersCount", statement, query);

            // An aggregate without GROUP BY gives one row; a SQL SUM over no matching rows is
            // NULL, and JDBC getLong returns 0 for NULL, so the totals stay 0 in that case.
            Long inheritance_blocked = 0L, excessive = 0L, stale = 0L, flagged = 0L, expired = 0L, disabled = 0l;
            while (resultSet.next()) {
                inheritance_blocked = inheritance_blocked + resultSet.getLong("inheritance_blocked");
                excessive = excessive + resultSet.getLong("excessive");
                stale = stale + resultSet.getLong("stale");
                flagged = flagged + resultSet.getLong("flagged");
                expired = expired + resultSet.getLong("expired");
                disabled = disabled + resultSet.getLong("disabled");

            }
            // Sizes and counts share this method; only FILE_SIZE is formatted as a size, every
            // other column as a count.
            String formatType = "COUNT";
            if (countColumn.equals("FILE_SIZE")) {
                formatType = "SIZE";
            }

            JSONObject newJobj = new JSONObject();
            newJobj.put("value", inheritance_blocked);
            newJobj.put("display_value", FileAnalysisDashboardUtil.format(inheritance_blocked, formatType));
            jObj.put("inheritance_blocked", newJobj);

            newJobj = new JSONObject();
            newJobj.put("value", excessive);
            newJobj.put("display_value", FileAnalysisDashboardUtil.format(excessive, formatType));
            jObj.put("excessive", newJobj);

            if (isInactive) {
                newJobj = new JSONObject();
                newJobj.put("value", stale);
                newJobj.put("display_value", FileAnalysisDashboardUtil.format(stale, formatType));
                jObj.put("stale", newJobj);
            }

            if (isFlagged) {
                newJobj = new JSONObject();
                newJobj.put("value", flagged);
                newJobj.put("display_value", FileAnalysisDashboardUtil.format(flagged, formatType));
                jObj.put("flagged", newJobj);
            }

            if (isExpired) {
                newJobj = new JSONObject();
                newJobj.put("value", expired);
                newJobj.put("display_value", FileAnalysisDashboardUtil.format(expired, formatType));
                jObj.put("expired", newJobj);
            }

            if (isDisabled) {
                newJobj = new JSONObject();
                newJobj.put("value", disabled);
                newJobj.put("display_value", FileAnalysisDashboardUtil.format(disabled, formatType));
                jObj.put("disabled", newJobj);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each resource is closed in its own try so one failing close does not skip the
            // others.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jObj;
    }

    /**
     * Total file count from junkfiles, filtered the same way as the permission summary.
     */
    public static Long getTotalFileCount(JSONObject jsonObject, Long serverId) {
        return getTotalFileFolderCount(jsonObject, serverId, "TOTAL_FILE_COUNT");
    }

    public static Long getTotalFolderCount(JSONObject jsonObject, Long serverId) {
        return getTotalFileFolderCount(jsonObject, serverId, "TOTAL_FOLDER_COUNT");
    }

    /**
     * Sums the given column of junkfiles with optional SERVER_ID and SOURCE_ID filters. Returns 0
     * when nothing matches (NULL sum read through getLong) or when the query fails.
     */
    private static Long getTotalFileFolderCount(JSONObject jsonObject, Long serverId, String countColumn) {
        String query = "select sum(" + countColumn + ") as COUNT from junkfiles where 1=1";

        Long count = 0L;
        java.sql.ResultSet resultSet = null;
        java.sql.Connection connection = null;
        java.sql.Statement statement = null;

        try {
            if (serverId != null) {
                query = query + " AND SERVER_ID=" + serverId;
            }
            if (jsonObject.has("SOURCE_ID") && jsonObject.get("SOURCE_ID") != null) {
                query = query + " AND SOURCE_ID=" + jsonObject.getLong("SOURCE_ID");
            }
            String expMessage = null;
            connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getTotalFileFolderCount", statement, query);

            while (resultSet.next()) {
                count = count + resultSet.getLong("COUNT");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Fills dashBoardData["fileCreationByYear"] with per-year totals, stale, duplicate and
     * non-business file counts for years after 2005, one list per measure. Years with no rows are
     * filled with zeros so the lists form a continuous series. The method returns true even when
     * the query fails; failure only shows as a missing key in dashBoardData.
     */
    public static Boolean getFileCreationByYear(JSONObject jsonObject, JSONObject dashBoardData) {
        Boolean status = true;
        try {
            String query = "select YEAR_CREATED,sum(total_file_count)as total,sum(stale_count) as stale, sum(duplicate_count) as duplicate, sum(non_business_count) as nonbusiness from filecreationdistribution WHERE YEAR_CREATED>2005";
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            Long serverId = null;
            Long sourceId = null;
            // This method reads the server from the JSON as "serverId", while SOURCE_ID uses the
            // same key as the other methods.
            if (jsonObject.has("serverId")) {
                serverId = jsonObject.getLong("serverId");
            }
            if (jsonObject.has("SOURCE_ID")) {
                sourceId = jsonObject.getLong("SOURCE_ID");
            }
            try {
                if (serverId != null) {
                    query += " AND SERVER_ID=" + serverId;
                }
                if (sourceId != null) {
                    query += " AND SOURCE_ID=" + sourceId;
                }
                // The filters must be appended before GROUP BY and ORDER BY, because both clauses
                // end the statement.
                query += " group by YEAR_CREATED ORDER BY YEAR_CREATED";

                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getFileCreationByYear", statement, query);

                JSONObject fileCreation = new JSONObject();
                ArrayList total = new ArrayList();
                ArrayList stale = new ArrayList();
                ArrayList duplicate = new ArrayList();
                ArrayList nonbusiness = new ArrayList();
                ArrayList yearCreated = new ArrayList();

                // previousYear starts at 2005 to match the YEAR_CREATED>2005 filter, so the first
                // gap fill starts at 2006.
                Long firstYear = 2005L;
                Long previousYear = firstYear;
                Long tempYear = firstYear;
                int thisYear = new GregorianCalendar().get(Calendar.YEAR);
                // next() runs before the year check, so the row that reaches or passes the current
                // year is still added and the loop stops at the next row. Example with this year
                // 2024: rows 2023 and 2024 are added, and any later rows are not read.
                while (resultSet.next() && tempYear < thisYear) {
                    tempYear = resultSet.getLong("YEAR_CREATED");
                    // Zero-fills the years between the previous row and this one. Example: rows
                    // 2007 then 2010 give 2006 and 2008, 2009 as zero entries, so yearCreated is
                    // 2006, 2007, 2008, 2009, 2010.
                    for (long i = previousYear + 1; i < tempYear; i++) {
                        yearCreated.add(i);
                        total.add(0L);
                        stale.add(0L);
                        duplicate.add(0L);
                        nonbusiness.add(0L);
                    }
                    yearCreated.add(resultSet.getLong("YEAR_CREATED"));
                    total.add(resultSet.getLong("total"));
                    stale.add(resultSet.getLong("stale"));
                    duplicate.add(resultSet.getLong("duplicate"));
                    nonbusiness.add(resultSet.getLong("nonbusiness"));
                    previousYear = tempYear;
                }

                // yearCreated is stored as a list, while the four measures are stored as their
                // toString() text, such as "[12, 0, 7]".
                fileCreation.put("yearCreated", yearCreated);
                fileCreation.put("total", total.toString());
                fileCreation.put("stale", stale.toString());
                fileCreation.put("duplicate", duplicate.toString());
                fileCreation.put("nonbusiness", nonbusiness.toString());

                dashBoardData.put("fileCreationByYear", fileCreation);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Puts two blocks into dashBoardData: "inconsistentPermissions" from inheritance-blocked
     * counts and "openAccess" from excessive counts, each with file and folder counts and their
     * percentages of the junkfiles totals. It makes four separate queries through the helpers,
     * each with its own connection. Returns false only if something in this method throws; the
     * helpers catch their own failures and return zeros or empty JSON.
     */
    public static Boolean getInconsistentPermissionsData(JSONObject jsonObject, Long serverId, JSONObject dashBoardData) {

        Boolean status = true;
        try {
            JSONObject filejObj = getPermissionsSummaryCount(jsonObject, serverId, "FILE_COUNT", false, false, false, false);
            JSONObject folderjObj = getPermissionsSummaryCount(jsonObject, serverId, "FOLDER_COUNT", false, false, false, false);
            Long totalFileCount = getTotalFileCount(jsonObject, serverId);
            Long totalFolderCount = getTotalFolderCount(jsonObject, serverId);

            Long inheritanceBlockedFileCount = 0L;
            Long inheritanceBlockedFolderCount = 0L;
            Long excessiveSdFileCount = 0L;
            Long excessiveSdFolderCount = 0L;
            if (filejObj.has("inheritance_blocked")) {
                JSONObject tempObj = filejObj.getJSONObject("inheritance_blocked");
                inheritanceBlockedFileCount = tempObj.getLong("value");
            }
            if (folderjObj.has("inheritance_blocked")) {
                JSONObject tempObj = folderjObj.getJSONObject("inheritance_blocked");
                inheritanceBlockedFolderCount = tempObj.getLong("value");
            }
            if (filejObj.has("excessive")) {
                JSONObject tempObj = filejObj.getJSONObject("excessive");
                excessiveSdFileCount = tempObj.getLong("value");
            }
            if (folderjObj.has("excessive")) {
                JSONObject tempObj = folderjObj.getJSONObject("excessive");
                excessiveSdFolderCount = tempObj.getLong("value");
            }
            JSONObject inconsistentPermissions = new JSONObject();
            Long inheritanceBlockedFileCountPercent = 0L;
            Long inheritanceBlockedFolderCountPercent = 0L;
            Long excessiveSdFileCountPercent = 0L;
            Long excessiveSdFolderCountPercent = 0L;

            // Percentages are truncated to whole numbers, and left at 0 when the total is 0 to
            // avoid dividing by zero. Example: 37 blocked files out of 200 gives 18.5, stored as
            // 18.
            if (totalFileCount > 0) {
                inheritanceBlockedFileCountPercent = (long) ((inheritanceBlockedFileCount * 100D) / (totalFileCount * 1D));
                excessiveSdFileCountPercent = (long) ((excessiveSdFileCount * 100D) / (totalFileCount * 1D));
            }

            if (totalFolderCount > 0) {
                inheritanceBlockedFolderCountPercent = (long) ((inheritanceBlockedFolderCount * 100D) / (totalFolderCount * 1D));
                excessiveSdFolderCountPercent = (long) ((excessiveSdFolderCount * 100D) / (totalFolderCount * 1D));
            }

            inconsistentPermissions.put("filePercent", inheritanceBlockedFileCountPercent);
            inconsistentPermissions.put("folderPercent", inheritanceBlockedFolderCountPercent);
            inconsistentPermissions.put("fileCount", inheritanceBlockedFileCount);
            inconsistentPermissions.put("folderCount", inheritanceBlockedFolderCount);
            dashBoardData.put("inconsistentPermissions", inconsistentPermissions);

            JSONObject openAccess = new JSONObject();
            openAccess.put("filePercent", excessiveSdFileCountPercent);
            openAccess.put("folderPercent", excessiveSdFolderCountPercent);
            openAccess.put("fileCount", excessiveSdFileCount);
            openAccess.put("folderCount", excessiveSdFolderCount);
            dashBoardData.put("openAccess", openAccess);
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Puts "ActiveFilesForInactiveUsers" into jObj with the total and active file counts of stale
     * entries and the active share as a whole percentage. The return value is always true; a
     * failed query only leaves the key unset.
     */
    public static boolean getActiveFilesForInactiveUsers(JSONObject jsonObject, Long serverId, JSONObject jObj) {
        Boolean status = true;
        try {
            String query = "select sum(file_count) as total ,sum(active_count) as active from SecurityPermissionCrunch where is_stale=true";
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                if (serverId != null) {
                    query += " and SERVER_ID=" + serverId;
                }
                if (jsonObject.has("SOURCE_ID") && jsonObject.get("SOURCE_ID") != null) {
                    query = query + " and SOURCE_ID=" + jsonObject.getLong("SOURCE_ID");
                }
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getActiveFilesForInactiveUsers", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();
                Long count = 0L;
                Long active = 0l;
                while (resultSet.next()) {
                    count = count + resultSet.getLong("total");
                    active = active + resultSet.getLong("active");
                }
                securityPermissionCrunch.put("TotalCount", count);
                securityPermissionCrunch.put("ActiveCount", active);
                // Integer division truncates: 3 active out of 7 gives 300 / 7 = 42.
                if (count != 0) {
                    securityPermissionCrunch.put("Percentage", (active * 100) / count);
                } else {
                    securityPermissionCrunch.put("Percentage", 0L);
                }
                jObj.put("ActiveFilesForInactiveUsers", securityPermissionCrunch);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Maps the given user SID to a comma-joined list of security keys on which that SID holds the
     * access mask shown in the query. The inner query takes at most 900 matching entries with
     * file_count > 0, largest file_count first, and the outer query groups them by USER_SID.
     * Because the inner query is filtered to one SID, the map has at most one entry, and it is
     * empty if nothing matches or the query fails.
     */
    public static HashMap<String, String> getFullControlSecurityIdList(String userSid, Long serverId, Long accessMask) throws Exception {
        HashMap<String, String> securityIdListMap = new HashMap<String, String>();
        try {
            // quotes in the SID are doubled so it stays a single SQL string literal
            String query = "select USER_SID,array_to_string(array_agg(SECURITY_UNIQUE_KEY),',') as ar from "
                    + "(select a.SECURITY_UNIQUE_KEY,a.USER_SID from AccessControlCrunch as a inner join SECURITYPERMISSIONCRUNCH as b on a.security_unique_key = b.security_unique_key where a.ACCESS_MASK=2032127 and a.USER_SID='" + (userSid == null ? null : userSid.replace("'", "''")) + "'";
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                if (serverId != null) {
                    query += " and b.SERVER_ID=" + serverId;
                }
                // The closing parenthesis and the "AC" alias end the inner query, so the optional
                // server filter has to be appended before this line.
                query += " and b.file_count > 0 order by b.file_count desc limit 900) as AC group by USER_SID";
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getFullControlSecurityIdList", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();

                while (resultSet.next()) {
                    securityIdListMap.put(resultSet.getString("USER_SID"), resultSet.getString("ar"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return securityIdListMap;
    }

    /**
     * Returns the owner SIDs of the up to 990 owners with the most files matching searchCriteria,
     * joined with commas by PostgreSQL's array_agg and array_to_string. searchCriteria is inserted
     * as raw SQL right after WHERE, so it must be a complete condition. Returns null when no row
     * comes back or the query fails.
     */
    public static String getStaleUsersSidList(Long serverId, String searchCriteria) throws Exception {
        String userSidList = null;
        try {
            String query = "select array_to_string(array_agg(OWNER_SID),',') AS ar from (select owner_sid, sum(file_count) as total_file_count from securitypermissioncrunch where " + searchCriteria;
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                if (serverId != null) {
                    query += " and SERVER_ID=" + serverId;
                }
                query += " group by owner_sid order by total_file_count desc limit 990) as ac";
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getStaleUsersSidList", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();

                // Only one aggregate row is expected; if more came back, the last one would win.
                while (resultSet.next()) {
                    userSidList = resultSet.getString("ar");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return userSidList;
    }

    /**
     * Returns a comma-joined list of the security keys whose inheritance is blocked and that cover
     * at least one file or folder, ordered by FILE_COUNT descending. Grouping by the flag, which
     * the filter already fixes to true, gives at most one row. Returns null when none match or on
     * failure.
     */
    public static String getInconsistentSecurityIdList(Long serverId) throws com.adventnet.persistence.DataAccessException {
        String returnString = null;
        try {
            String query = "select array_to_string(array_agg(SECURITY_UNIQUE_KEY order by FILE_COUNT DESC),',') as ar from SECURITYPERMISSIONCRUNCH where IS_INHERITANCE_BLOCKED=true and (FILE_COUNT>0 or FOLDER_COUNT>0)";
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                if (serverId != null) {
                    query += " and SERVER_ID=" + serverId;
                }
                query += " GROUP BY IS_INHERITANCE_BLOCKED";
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getInconsistentSecurityIdList", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();

                while (resultSet.next()) {
                    returnString = resultSet.getString("ar");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString;
    }

    /**
     * Same shape as getInconsistentSecurityIdList but selects excessive entries with at least one
     * file; folder-only entries are not included here.
     */
    public static String getOpenAccessSecurityIdList(Long serverId) throws com.adventnet.persistence.DataAccessException {
        String returnString = null;
        try {
            String query = "select array_to_string(array_agg(SECURITY_UNIQUE_KEY order by FILE_COUNT DESC),',') as ar from SECURITYPERMISSIONCRUNCH where EXCESSIVE_SD=true and FILE_COUNT>0";
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                if (serverId != null) {
                    query += " and SERVER_ID=" + serverId;
                }
                query += " GROUP BY EXCESSIVE_SD";
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                logger.info("Executing query " + query);
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getOpenAccessSecurityIdList", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();

                while (resultSet.next()) {
                    returnString = resultSet.getString("ar");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString;
    }

    /**
     * Returns "TREND" and "CURRENT" lists for the disk usage report. For each drive, TREND holds
     * the drive details with bracketed, comma-joined dates and used space since the given day, and
     * CURRENT holds its current used and total space. The two lists are filled together, so index
     * i in both refers to the same drive. Both lists are empty when nothing matches or the query
     * fails.
     */
    public static HashMap<String, Object> getDiskUsage(Long serverId, Long generationId, Long day) {
        ArrayList<HashMap<String, Object>> diskUsage = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> currentUsage = new ArrayList<HashMap<String, Object>>();
        try {
            //per-drive dates and used space since the given day, ordered by day
            String subQuery = "select drive, array_to_string(array_agg(date order by day), ',') as date, array_to_string(array_agg(used_space_gb order by day), ',') as used_space from dspfandiskusagereport where day >= " + day + " and SERVER_ID = " + serverId + " group by drive";

            //current usage of each drive joined with its usage trend
            String query = "select a.drive, a.drive_name, a.file_system, a.used_space_gb as current_used_space, a.total_space, b.date, b.used_space from dspfandiskusagereport as a left outer join (" + subQuery + ") as b on a.drive = b.drive";

            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                // Tracks whether WHERE was already written, so the generation filter is joined
                // with "where" or "and" as needed.
                Boolean whereAdded = Boolean.FALSE;
                if (serverId != null) {
                    query += " where SERVER_ID=" + serverId;
                    whereAdded = Boolean.TRUE;
                }
                if (generationId != null) {
                    if (whereAdded == Boolean.FALSE) {
                        query += " where";
                    } else {
                        query += " and";
                    }
                    query += " REPORT_GENERATION_ID =" + generationId;
                }
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                logger.info("Executing query " + query);
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getDuplicateSummary", statement, query);
                while (resultSet.next()) {
                    String dateString = resultSet.getString("date");
                    String usedSpace = resultSet.getString("used_space");

                    // The left outer join leaves date and used_space null for drives without trend
                    // rows since the given day; those drives are left out of both lists.
                    if (dateString != null && usedSpace != null) {
                        HashMap<String, Object> diskUsageMap = new HashMap<String, Object>();
                        diskUsageMap.put("DRIVE", resultSet.getString("drive"));
                        diskUsageMap.put("DRIVE_NAME", resultSet.getString("drive_name"));
                        diskUsageMap.put("FILE_SYSTEM", resultSet.getString("file_system"));
                        // Wrapping the comma-joined values in brackets makes text such as
                        // "[d1,d2]" that reads as an array.
                        diskUsageMap.put("DATE", "[" + dateString + "]");
                        diskUsageMap.put("USED_SPACE", "[" + usedSpace + "]");
                        diskUsage.add(diskUsageMap);

                        HashMap<String, Object> currentUsageMap = new HashMap<String, Object>();
                        currentUsageMap.put("USED_SPACE", resultSet.getString("current_used_space"));
                        currentUsageMap.put("TOTAL_SPACE", resultSet.getString("total_space"));
                        currentUsage.add(currentUsageMap);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("TREND", diskUsage);
        returnMap.put("CURRENT", currentUsage);
        return returnMap;
    }

    /**
     * Shortens names of maxLength characters or more by keeping (maxLength - 3) / 2 characters
     * from each end around "...". Example: a 30-character name with maxLength 20 keeps 8 + 3 + 8 =
     * 19 characters; with an odd maxLength such as 21 the result is exactly 21. A maxLength below
     * 3 gives a negative tailSize, and substring then throws. A null fileName throws as well.
     */
    public static String getLengthReducedFileName(String fileName, int maxLength) {
        if (fileName.length() >= maxLength) {
            int tailSize = (maxLength - 3) / 2;
            String reducedFileName = fileName.substring(0, tailSize) + "..." + fileName.substring(fileName.length() - tailSize);
            return reducedFileName;
        }
        return fileName;

    }

    /**
     * Returns the cut-off, in epoch seconds, for stale data: now minus the configured number of
     * days times 86400. Example: a configured "90" gives now minus 7,776,000 seconds. A config
     * value that is not numeric text makes the parse throw, and the exception is passed to the
     * caller.
     */
    public static long getConfiguredStaleThreshold() throws com.adventnet.persistence.DataAccessException {
        long staleThreshHold = System.currentTimeMillis() / 1000;
        long staleThresholdConfigValue = Long.parseLong((String) FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.STALE_CONFIG.reportNameId));
        staleThreshHold -= staleThresholdConfigValue * 24 * 60 * 60;
        return staleThreshHold;
    }

    /**
     * Reads the configured day count for the disk usage report; the value must be numeric text, or
     * the cast or parse throws to the caller.
     */
    public static Long getDayLimitForDiskUsageReport() {
		return Long.parseLong((String)FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.DISK_USAGE_DAYS_CONFIG.reportNameId));
	}
    
    /**
     * Fetches the metadata record for one path from the per-server table "DspFANMetadataReport_" +
     * serverID, limited to the latest report generation, through the data engine search. Every
     * column is selected, and values from the first hit are stored under the lowercased column
     * names. The result is an empty map when nothing matches.
     */
    public static HashMap GetSingleMetadataRecord(Long serverID, String filePath) throws Exception {
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        JSONArray jSelectFields = new JSONArray();
        String tableName = "DspFANMetadataReport_" + serverID;
        com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
        List columnList = td.getColumnNames();
        jSelectFields = ServerUtil.getInstance().listToJSONArray(columnList);
        Long lastGenId = com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager.getLastGenerationID(serverID, "DspFANMetadataReport");
        DEParams deParams = new DEParams();
        
        deParams.viw.query.search_text = DRQuery.buildSingleQueryClauseStr("LOCAL_PATH", filePath, 1, Boolean.FALSE, Boolean.TRUE);
        // Restricting to the last generation ID keeps records from older collection runs out of
        // the match.
        deParams.viw.query.search_text += " AND REPORT_GENERATION_ID:" + lastGenId;
        String searchQuery = deParams.viw.query.search_text;
        DRQuery drQuery = DRQuery.build(searchQuery, null, tableName);
        deParams.viw.query.obj = drQuery;
        deParams.viw.rtable.page_size = 10;
        deParams.viw.rtable.row_from = 1;
        deParams.viw.rtable.select_cols = jSelectFields;
        // The full Long range is used so that the range bounds do not filter anything out.
        deParams.viw.range_from = Long.MIN_VALUE;
        deParams.viw.range_to = Long.MAX_VALUE;
        HashMap<String, Object> tempMap = DE.DR().nodeActions().executeSearchQuery(deParams);
        Integer totalHits = ((Integer) tempMap.get("totalHits")).intValue();
        JSONArray hitsArr = (JSONArray) tempMap.get("hitsArr");
        if (totalHits != null && hitsArr != null) {//only the first hit is used
            int resultSize = hitsArr.length();
            logger.info("File Path - " + filePath + " count " + resultSize);
            if (resultSize > 0) {
                for (int i = 0; i < 1; i++) {
                    JSONArray recArr = (JSONArray) hitsArr.getJSONArray(i);
                    // Values are matched to names by position, which relies on each hit listing
                    // its values in the same order as columnList, the list passed as select_cols.
                    for (int j = 0; j < recArr.length(); j++) {
                        returnMap.put(columnList.get(j).toString().toLowerCase(), recArr.get(j));
                    }
                }
            }
        }
        logger.info("resultMap :" + returnMap);
        return returnMap;
    }

    /**
     * Counts entries under folderPath through the report view looked up by its UVH key, optionally
     * at one absolute sublevel. FILES_ONLY and FOLDERS_ONLY add an IS_DIRECTORY filter, and any
     * other monitor type counts both files and folders. The count is read from the view's
     * "TotalCount".
     */
    private static Long getFileFolderCountForSublevel(Long serverID, String folderPath, Integer sublevel, ReportInputConstants.MonitorType monitorType) throws Exception {

        Long count = 0L;
        Long reportViewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_78");
        ReportView reportView = AnalysisReportViewManager.getInstance().getReportView(reportViewId, serverID);
        JSONObject jsonData = new JSONObject();
        if (sublevel != null) {
            jsonData.put("SUBLEVEL_CRITERIA", sublevel);
        }
        jsonData.put("LOCAL_PATH", folderPath);

        switch (monitorType) {
            case FILES_ONLY:
                jsonData.put("IS_DIRECTORY", false);
                break;
            case FOLDERS_ONLY:
                jsonData.put("IS_DIRECTORY", true);
            default: break;

        }

        JSONObject result = reportView.getViewDataAsRawFormat(jsonData);
        count = result.getLong("TotalCount");
        return count;
    }

    /**
     * Turns a sublevel relative to the folder into the absolute sublevel the report view expects,
     * by adding it to the folder's own SUBLEVEL from its metadata record. Example: a folder at
     * sublevel 3 with sublevel 1 counts entries at sublevel 4. If the folder has no metadata
     * record, the SUBLEVEL lookup yields null and toString throws to the caller.
     */
    public static long getFileFolderCount(Long serverID, String folder, int sublevel, ReportInputConstants.MonitorType monitorType) throws Exception {
        long expectedCount = 0L;
        int folderSublevel = 0;
        folderSublevel = Integer.parseInt(GetSingleMetadataRecord(serverID, folder).get("SUBLEVEL".toLowerCase()).toString());

        if (sublevel != -1) {
            expectedCount = getFileFolderCountForSublevel(serverID, folder, folderSublevel + sublevel, monitorType);
        } else {
            //-1 selects all sublevels
            logger.info("all sublevel selected");
            expectedCount = getFileFolderCountForSublevel(serverID, folder, null, monitorType);
        }
        logger.info(folder + " " + expectedCount);
        return expectedCount;
    }
    
    /**
     * Returns the used space of one report generation in GB, found by summing used_space, dividing
     * by 1024^3 and rounding up with ceil. Example: 5,000,000,000 bytes / 1,073,741,824 is about
     * 4.66, giving 5. When no row matches, the sum is NULL, parseInt throws, and the method logs
     * it and returns 0. Errors are logged here rather than thrown.
     */
    public static int getUsedSpaceFromDiskUsageReport(Long reportGenerationId) throws com.adventnet.persistence.DataAccessException {
        int returnString = 0;
        try {
            String query = "select ceil(sum(used_space)/(1024*1024*1024)) as used_space from  dspfandiskusagereport where report_generation_id = "+reportGenerationId;
            java.sql.ResultSet resultSet = null;
            java.sql.Connection connection = null;
            java.sql.Statement statement = null;
            try {
                String expMessage = null;
                connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                logger.info("Executing query " + query);
                resultSet = com.calvodex.dsp.framework.utils.query.QueryUtil.executeQuery("getUsedSpaceFromDiskUsageReport", statement, query);
                JSONObject securityPermissionCrunch = new JSONObject();
                while (resultSet.next()) {
                    returnString = Integer.parseInt(resultSet.getString("used_space"));
                }
            } catch (Exception ex) {
            	logger.severe("Exception while querying used space from disk usage report : " +ex);
                ex.printStackTrace();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                	logger.severe("Exception while closing resultset of getUsedSpaceFromDiskUsageReport : " + e);
                }
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                	logger.severe("Exception while closing statement of getUsedSpaceFromDiskUsageReport : " + e);
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                	logger.severe("Exception while closing connection of getUsedSpaceFromDiskUsageReport : " + e);
                }
            }
        } catch (Exception e) {
        	logger.severe("Exception in getUsedSpaceFromDiskUsageReport : " + e);
        }
        return returnString;
    }
    
    /**
     * Label for the junk mini graph: shows "&lt;1%", the HTML-escaped form of "<1%", when junk
     * exists but its percentage rounds down to 0, and the plain percentage otherwise, including
     * "0%" when there is no junk.
     */
    public static String getJunkMiniGraphText(Long junkCount, Long junkPercent)
    {
        if(junkPercent == 0 && junkCount > 0)
        {
            return "&lt;1%" ;
        }
        else
        {
            return junkPercent + "%";
        }
    }
    
}
