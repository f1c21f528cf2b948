/*
 * Builds SQL text for the audit reports. Each report reads a live audit table plus the rotated
 * copies of it that SSPMETATABLE lists for the requested time range. A union method per report
 * type resolves those copies and builds one sub-query per table that exists, rotated tables first
 * and the live table last, joined with UNION ALL. Filter and quick-search fragments are appended
 * to each part and begin with AND, so every sub-query must end inside its WHERE clause. Group-by,
 * sort, paging and status-lookup methods wrap or follow those unions, and the count methods take a
 * Map instead of JSON. Most methods catch and log exceptions, returning an empty or partly built
 * string.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.api.QueryGenerator;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.audit.MFAAuditConstants;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no state besides the logger. Each method builds its result from its arguments, the
 * configured DBName and database lookups of meta rows and table existence. Calls depend on one
 * another only through the JSON objects that some methods change in place, such as filter arrays
 * and reportData.
 */
public class AuditQueryGenerator implements QueryGenerator {

    private static final Logger LOGGER = Logger.getLogger(AuditQueryGenerator.class.getName());

    /**
     * Picks the union builder by reportType, compared ignoring case; a null or unrecognised type
     * falls through to the self-service action union over SSPAudit. The text returned has no ORDER
     * BY or LIMIT, which addSortColumn and getNavigationQuery add. The union builders catch their
     * own errors, so an empty string here means nothing could be built, not that no rows match.
     */
    @Override
    public String generateQuery(String reportType, JSONObject inputParams) throws Exception{
        String sqlQuery = "";
        if ("USER_ATTEMPTS".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getUserAttemptsAuditUnionQuery(inputParams);
        } else if ("NOTIFICATION".equalsIgnoreCase(reportType))// No I18N
        {
            sqlQuery = getNotifyAuditUnionQuery(inputParams);
        } else if ("MFA_ENROLLMENT".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getMFAEnrollmentAuditUnionQuery(inputParams);
        } else if ("MFA_USAGE".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getMFAUsageAuditUnionQuery(inputParams);
        } else if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getBackupCodeUsageQuery(inputParams);
        } else if ("APPLICATION_ACCESS".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getApplicationAccessAuditUnionQuery(inputParams);
        } else if ("USER_PROVISIONING".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getUserProvisioningAuditUnionQuery(inputParams);
        } else {
            sqlQuery = getActionAuditUnionQuery(inputParams);
        }
        return sqlQuery;
    }

    /**
     * Paging is appended as LIMIT then offset, so the query should already carry its ORDER BY for
     * pages to stay stable; sortColumn is not applied here. Example: numOfObjects 25 and
     * startIndex 50 append " LIMIT 25 offset 50", the third page of 25 rows.
     */
    @Override
    public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn) {
        return query + " LIMIT " + numOfObjects + " offset " + startIndex;
    }

    @Override
    public String getPreviousAttemptQuery(String category) {
        return null;
    }

    /**
     * Both names are inserted as given, without quoting, and the statement ends with a semicolon.
     */
    @Override
    public String moveOrRenameQuery(String oldTableName, String newTableName) {
        return "ALTER TABLE " + oldTableName + " RENAME " + newTableName + ";";
    }

    /**
     * SHOW COLUMNS ... LIKE is MySQL syntax. The table name is backquoted and the column name is
     * used as a LIKE pattern, so an underscore or percent sign in it acts as a wildcard. The
     * result is meant for isColumnExist.
     */
    public String getColumnExistQuery(String tableName, String columnName) {
        return "SHOW COLUMNS FROM `" + tableName + "` LIKE '" + columnName + "'";
    }

    /**
     * Runs the given query on a new connection from RelationalAPI and returns true if it yields at
     * least one row. Any exception is printed and leaves the result false, so false covers both a
     * missing column and a check that failed.
     */
    public static boolean isColumnExist(String sql) {
        boolean isColumnExist = false;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            resultSet = QueryUtil.executeQuery("Getting row if column exist", statement, sql);
            if (resultSet.next()) {
                isColumnExist = true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            // Each resource is closed in its own try block, result set first, then statement, then
            // connection, so a failure closing one does not keep the others open.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        return isColumnExist;
    }

    public void getStatusMessage(String framedQuery, Map statusMap, String actionType, JSONObject inputHash) {
    }
    
    /**
     * Same dispatch as generateQuery, followed by an ORDER BY from addSortColumn. SORT_COLUMN is
     * read with getString and ASCENDING with get, and both throw when the key is absent. ASCENDING
     * must also hold a JSON boolean for the cast. Any such failure is logged and null is returned.
     * Example: SORT_COLUMN TIME with ASCENDING false ends the query with " order by TIME desc ".
     */
    public String exportAuditQuery(String reportType, JSONObject inputParams){
         try {
        String sqlQuery = "";
        if ("USER_ATTEMPTS".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getUserAttemptsAuditUnionQuery(inputParams);
        } else if ("NOTIFICATION".equalsIgnoreCase(reportType))// No I18N
        {
            sqlQuery = getNotifyAuditUnionQuery(inputParams);
        } else if ("MFA_ENROLLMENT".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getMFAEnrollmentAuditUnionQuery(inputParams);
        } else if ("MFA_USAGE".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getMFAUsageAuditUnionQuery(inputParams);
        } else if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getBackupCodeUsageQuery(inputParams);
        } else if ("APPLICATION_ACCESS".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getApplicationAccessAuditUnionQuery(inputParams);
        } else if ("USER_PROVISIONING".equalsIgnoreCase(reportType)) // No I18N
        {
            sqlQuery = getUserProvisioningAuditUnionQuery(inputParams);
        } else {
            sqlQuery = getActionAuditUnionQuery(inputParams);
        }
        Object ascending = inputParams.get("ASCENDING");
        return  addSortColumn(sqlQuery, inputParams.getString("SORT_COLUMN"), ascending != null ? ((Boolean) ascending).booleanValue() : false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in exportAuditQuery", e);
        }
        return null;
    }

    /**
     * Builds the user-attempts union over SSPUserAttemptsAudit and its rotated copies; a missing
     * FROM_TIME or TO_TIME reads as 0 through optLong. The filter fragment is built once with the
     * live table name and reused for every part, which works because USER_ATTEMPT_AUDIT filters
     * never qualify columns with a table name. UNION ALL is written only between parts, so the
     * text never starts with it.
     */
    public String getUserAttemptsAuditUnionQuery(JSONObject reportData) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = reportData.optLong("FROM_TIME");
            long toTime = reportData.optLong("TO_TIME");
            String filters = reportData.optString("FILTER_ARRAY");
            String searchString = reportData.optString("SEARCH_STRING", "");
            String baseTable = "SSPUserAttemptsAudit";
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");
            String filterAndSearchCrit = "";
            if (!filters.equalsIgnoreCase("")) {
                // FILTER_ARRAY arrives as JSON text. Parsing it here means a malformed value
                // throws before any part is built, and the method returns an empty string.
                JSONArray filterArray = new JSONArray(new JSONTokener(filters));
                filterAndSearchCrit = auditUserAttemptsFilter(filterArray, baseTable);
            }

            // Fetches the SSPMETATABLE rows that ReportUtil.metaDataQuery selects for this base
            // table and range; each row's LOOKUP_TABLENAME is the physical name of one rotated
            // table.
            DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable)); // No I18N

            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N

                    // Only tables confirmed by ReportUtil.isAuditTableExist are queried, so a meta
                    // row naming a table that is gone adds no failing sub-query.
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        // Each part is the sub-query, then the filter, then the quick search. Both
                        // trailing fragments begin with AND and attach to the WHERE TIME BETWEEN
                        // clause that getUserAttemptsSubQuery ends with.
                        unionQuery.append(getUserAttemptsSubQuery(reportData, lookUpTableName, fromTime, toTime)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList));
                    }
                }
            }

            // The live table is appended after every rotated table, so it is always the last union
            // member.
            if (ReportUtil.isAuditTableExist(baseTable)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                unionQuery.append(getUserAttemptsSubQuery(reportData, baseTable, fromTime, toTime)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, baseTable, columnList));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserAttemptsAuditUnionQuery", e);
        }
        return unionQuery.toString();
    }

    /**
     * Builds the application-access union, pairing each IDMFAppAccessAudit table with the
     * SSPAppAccessDetails table of the same rotation. FROM_TIME and TO_TIME are parsed from their
     * string form, so a missing bound makes Long.valueOf(null) throw and the method returns an
     * empty string. Filters and quick search are rebuilt per part because each pair has a
     * different details table name.
     */
    public String getApplicationAccessAuditUnionQuery(JSONObject reportData) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = Long.valueOf(reportData.optString("FROM_TIME", null));
            long toTime = Long.valueOf(reportData.optString("TO_TIME", null));
            String filters = reportData.optString("FILTER_ARRAY");
            String searchString = reportData.optString("SEARCH_STRING", null);
            String baseTable = "IDMFAppAccessAudit";
            String childTable = "SSPAppAccessDetails";
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");
            String domainName = reportData.optString("DOMAIN_NAME");

            JSONArray ouArray = reportData.optJSONArray("OULIST"); // No I18N
            ArrayList ouList = new ArrayList();
            boolean inheritChildOUs = reportData.optBoolean("INHERIT_CHILD_OUS", true); // No I18N
            // An absent or empty OULIST leaves ouList empty, which adds no OU clause. With
            // INHERIT_CHILD_OUS, true by default, the list goes through OUUtil.getParentOUs and
            // appendOUCriteria matches DN suffixes. Otherwise the names are copied unchanged and
            // matched by canonical name.
            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }

            // One filterArray instance is shared by every part. auditApplicationsReportFilter
            // rewrites ERROR_MESSAGE entries in place, so the first part converts them to
            // ACCESS_STATUS with value 1 or 0, and later parts find the converted entry and reuse
            // it as it is.
            JSONArray filterArray = new JSONArray();
            if (!StringUtil.isEmpty(filters)) {
                filterArray = new JSONArray(new JSONTokener(filters));
            }

            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                /**
                 * Get the corresponding table name from the meta table based on the filter time
                 */
                DataObject childTableDataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, childTable));
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        // The pair is found by suffix: everything from the last underscore of the
                        // access table name is appended to SSPAppAccessDetails. For example,
                        // IDMFAppAccessAudit_12 looks for SSPAppAccessDetails_12 among the details
                        // meta rows, so both tables must share the same rotation suffix.
                        Row chiildTableDataObjectRow = childTableDataObject.getRow("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), childTable + lookUpTableName.substring(lookUpTableName.lastIndexOf("_")), 0));
                        String childLookUpTableName = (String) chiildTableDataObjectRow.get("LOOKUP_TABLENAME");
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        String filterCrit = null;
                        String subQuery = null;
                        filterCrit = auditApplicationsReportFilter(filterArray, lookUpTableName);
                        subQuery = getApplicationAccessSubQuery(lookUpTableName, childLookUpTableName, reportData, domainName, ouList, fromTime, toTime, inheritChildOUs);
                        unionQuery.append(subQuery);
                        unionQuery.append(filterCrit);
                        // Passing the details table lets a POLICY_NAME quick search target the
                        // table that the sub-query reads POLICY_NAME from.
                        unionQuery.append(quickSearchQuery(searchString, lookUpTableName, columnList, "", childLookUpTableName));
                    }
                }
            }
            //Real time table query - Query for Present Day data
            if (ReportUtil.isAuditTableExist(baseTable)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                String filterCrit = "";
                String subQuery = "";
                filterCrit = auditApplicationsReportFilter(filterArray, baseTable);
                // The live access table pairs with the unsuffixed live details table.
                subQuery = getApplicationAccessSubQuery(baseTable, childTable, reportData, domainName, ouList, fromTime, toTime, inheritChildOUs);
                unionQuery.append(subQuery);
                unionQuery.append(filterCrit);
                unionQuery.append(quickSearchQuery(searchString, baseTable, columnList, "", childTable));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getApplicationAccessAuditUnionQuery" + e.getMessage(), e);
        }
        return unionQuery.toString();
    }

    /**
     * Wraps an application-access union so that rows with the same user, domain, policy,
     * application, module, host, IP and IdP-initiated flag collapse into one. Each group keeps the
     * latest TIME, the highest AUDIT_ID and COUNT(*) as NO_OF_ATTEMPT. Per-row status is not
     * carried into the groups; getApplicationAccessStatusQuery fetches it by AUDIT_ID. Sorting
     * defaults to TIME ascending when SORT_COLUMN or ASCENDING is absent.
     */
    public String getApplicationAccessAuditGroupByQuery(StringBuffer subQuery, JSONObject reportData) {
        String selectQuery = "";
        StringBuffer completeQuery = new StringBuffer();  // No I18N
        completeQuery.append("SELECT NAME, MAX(TIME) as TIME, MAX(AUDIT_ID) as AUDIT_ID, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, MODULE, HOST, IP, IS_IDP_INITIATED, COUNT(*) AS NO_OF_ATTEMPT FROM ("); // No I18N
        completeQuery.append(subQuery);
        completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.DOMAIN_NAME, groupQuery.POLICY_NAME, groupQuery.APPLICATION_NAME, groupQuery.MODULE, groupQuery.HOST, groupQuery.IP, groupQuery.IS_IDP_INITIATED"); // No I18N

        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /**
     * Builds the user-provisioning union over SSPAppUserProvisionDetails and its rotated copies;
     * times are parsed from strings, so a missing bound gives an empty result. The filter is built
     * once with the live table name. auditApplicationsReportFilter only checks whether that name
     * contains IDMFAppAccessAudit, which no provisioning table name does, so ERROR_MESSAGE becomes
     * IS_SUCCESS for every part and the same fragment fits all of them.
     */
    public String getUserProvisioningAuditUnionQuery(JSONObject reportData) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = Long.valueOf(reportData.optString("FROM_TIME", null));
            long toTime = Long.valueOf(reportData.optString("TO_TIME", null));
            String filters = reportData.optString("FILTER_ARRAY");
            String searchString = reportData.optString("SEARCH_STRING", null);
            String baseTable = "SSPAppUserProvisionDetails";
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");

            JSONArray ouArray = reportData.optJSONArray("OULIST"); // No I18N
            String domainName = reportData.optString("DOMAIN_NAME");

            ArrayList ouList = new ArrayList();
            boolean inheritChildOUs = reportData.optBoolean("INHERIT_CHILD_OUS", true); // No I18N
            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }

            String filterAndSearchCrit = "";
            if (!filters.equalsIgnoreCase("")) {
                JSONArray filterArray = new JSONArray(new JSONTokener(filters));
                filterAndSearchCrit = auditApplicationsReportFilter(filterArray, baseTable);
            }

            DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable)); // No I18N

            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        unionQuery.append(getUserProvisioningSubQuery(reportData, lookUpTableName, domainName, ouList, fromTime, toTime, inheritChildOUs)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList));
                    }
                }
            }

            if (ReportUtil.isAuditTableExist(baseTable)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                unionQuery.append(getUserProvisioningSubQuery(reportData, baseTable, domainName, ouList, fromTime, toTime, inheritChildOUs)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, baseTable, columnList));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserProvisioningAuditUnionQuery", e);
        }
        return unionQuery.toString();
    }

    /**
     * Groups provisioning rows by user, domain, application, policy, operation, host and IP,
     * keeping the latest TIME, the highest AUDIT_ID and COUNT(*) as NO_OF_ATTEMPT. Per-row status
     * can be fetched with getUserProvisioningStatusQuery. Sorting defaults to TIME ascending.
     */
    public String getUserProvisionAuditGroupByQuery(StringBuffer subQuery, JSONObject reportData) {
        String selectQuery = "";
        StringBuffer completeQuery = new StringBuffer();  // No I18N
        completeQuery.append("SELECT NAME, DOMAIN_NAME, MAX(TIME) as TIME, MAX(AUDIT_ID) as AUDIT_ID, APPLICATION_NAME, POLICY_NAME, PROVISION_OPERATION, HOST, IP, COUNT(*) AS NO_OF_ATTEMPT FROM ("); // No I18N
        completeQuery.append(subQuery);
        completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.DOMAIN_NAME, groupQuery.APPLICATION_NAME, groupQuery.POLICY_NAME, groupQuery.PROVISION_OPERATION, groupQuery.HOST, groupQuery.IP"); // No I18N

        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /**
     * Builds the notification-delivery union in one of two modes chosen by AUDIT_TYPE. The default
     * mode reads SSPNotificationAudit tables and excludes the six expiration notice names and
     * three restricted names. The expiration mode reads SSPSTEMailAudit tables, except for ADSSP
     * domains, and then SSPNotificationAudit rows limited to expiration names of the manager or
     * admin category. The mode is written back into reportData as isSSPSTEMAILAUDIT, so the
     * caller's object changes.
     */
    public String getNotifyAuditUnionQuery(JSONObject reportData) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = reportData.optLong("FROM_TIME");
            long toTime = reportData.optLong("TO_TIME");
            String filters = reportData.optString("FILTER_ARRAY");
            String searchString = reportData.optString("SEARCH_STRING");
            String domainName = reportData.optString("DOMAIN_NAME");
            JSONArray ouArray = reportData.optJSONArray("OULIST"); // No I18N
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");
            String auditType = reportData.optString("AUDIT_TYPE", null);
            boolean inheritChildOUs = reportData.optBoolean("INHERIT_CHILD_OUS", true); // No I18N
            ArrayList ouList = new ArrayList();
            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }
            String criteria = "";
            // The token is matched with its single quotes, so AUDIT_TYPE is expected as a quoted
            // SQL list such as 'X','PWD_ACC_EXP_NOTIFICATION'. An unquoted token, or a missing
            // AUDIT_TYPE, keeps the default mode.
            boolean isSSPSTEMAILAUDIT = (!StringUtil.isEmpty(auditType) && auditType.contains("'PWD_ACC_EXP_NOTIFICATION'")) ? true : false;

            // The six expiration notice names. The default mode keeps them out of its results, and
            // the expiration mode asks for them explicitly for non-ADSSP domains.
            List<String> managerNotificationNames = Arrays.asList("adssp.reports.audit_report.notification_delivery_report.password_expire_delivery_notificaiton", "adssp.reports.audit_report.notification_delivery_report.password_expired_delivery_notificaiton",
                    "adssp.reports.audit_report.notification_delivery_report.account_expire_delivery_notificaiton", "adssp.reports.audit_report.notification_delivery_report.account_expired_delivery_notificaiton",
                    "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_password_expire_notificaiton", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_account_expire_notificaiton");

            // Already quoted and comma-joined, so it can be spliced directly after the six names
            // in the default mode's NOT IN list.
            String uiRestrictedNotificationNames = "'adssp.reports.audit_report.notification_delivery_report.mail_to_admin_sendmail','adssp.reports.audit_report.notification_delivery_report.mail_to_admin_report','adssp.reports.audit_report.notification_delivery_report.mail_to_manager_account_expiration_schedule'";

            // The parenthesis is left open here. The default mode closes it after adding the
            // restricted names, and the expiration mode closes it with a bare parenthesis. Example
            // with two names a and b: ('a', 'b','r1','r2','r3') in the default mode and ('a', 'b')
            // in expiration mode.
            StringBuilder managerActionNameBuilder = new StringBuilder("(");

            for (int i = 0; i < managerNotificationNames.size(); i++) {
                managerActionNameBuilder.append("'").append(managerNotificationNames.get(i)).append("'");
                if (i < managerNotificationNames.size() - 1) {
                    managerActionNameBuilder.append(", ");
                }
            }

            // criteria is either empty or begins with AND, as built by auditNotifyFilter, and may
            // carry its free-tool push-notification exclusion. Both modes use it.
            if (!StringUtil.isEmpty(filters)) {
                JSONArray filterArray = new JSONArray(new JSONTokener(filters));
                criteria = auditNotifyFilter(filterArray, reportData.optString("DOMAIN_NAME"));
            }

            reportData.put("isSSPSTEMAILAUDIT", isSSPSTEMAILAUDIT);
            if (!isSSPSTEMAILAUDIT) {
                // fetching notification audit except pwd & acc expiration
                String stepCriteria = " AND ACTION_NAME NOT IN " + managerActionNameBuilder.toString() + "," + uiRestrictedNotificationNames + ")";
                if (!criteria.isEmpty()) {
                    stepCriteria = criteria + stepCriteria;
                }
                DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));

                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            if (unionQuery.length() > 0) {
                                unionQuery.append(" UNION ALL ");
                            }

                            unionQuery.append(getNotifySubQuery(reportData, lookUpTableName, domainName, ouList, fromTime, toTime, inheritChildOUs));
                            // For ADSSP domains the domain name is passed on, which makes
                            // quickSearchQuery search NAME on the audit table itself instead of
                            // USERS.SAM_ACCOUNT_NAME.
                            unionQuery.append(stepCriteria).append(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName) ? quickSearchQuery(searchString, lookUpTableName, columnList, domainName) : quickSearchQuery(searchString, lookUpTableName, columnList));
                        }
                    }
                }

                if (ReportUtil.isAuditTableExist("SSPNotificationAudit")) {
                    if (unionQuery.length() > 0) {
                        unionQuery.append(" UNION ALL ");
                    }

                    unionQuery.append(getNotifySubQuery(reportData, "SSPNotificationAudit", domainName, ouList, fromTime, toTime, inheritChildOUs));
                    unionQuery.append(stepCriteria).append(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName) ? quickSearchQuery(searchString, "SSPNotificationAudit", columnList, domainName) : quickSearchQuery(searchString, "SSPNotificationAudit", columnList));
                }
            }

            if (isSSPSTEMAILAUDIT) {
                // fetching notification audit for pwd or acc expiration
                String stepCriteria = "";
                //fetching backup table audit
                DataObject backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));

                // Mail-audit tables are skipped for ADSSP domains, which receive only the
                // admin-category notification rows added further down.
                if (!backUpObj.isEmpty() && !(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName))) {
                    Iterator Itr = backUpObj.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            if (unionQuery.length() > 0) {
                                unionQuery.append(" UNION ALL ");
                            }

                            unionQuery.append(getNotifySubQuery(reportData, lookUpTableName, domainName, ouList, fromTime, toTime, inheritChildOUs));
                            // Mail-audit parts carry only the user filter criteria, with no
                            // action-name or category condition.
                            unionQuery.append(criteria).append(quickSearchQuery(searchString, lookUpTableName, columnList));
                        }
                    }
                }

                if (!(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName)) && ReportUtil.isAuditTableExist("SSPSTEMailAudit")) {
                    if (unionQuery.length() > 0) {
                        unionQuery.append(" UNION ALL ");
                    }

                    unionQuery.append(getNotifySubQuery(reportData, "SSPSTEMailAudit", domainName, ouList, fromTime, toTime, inheritChildOUs));
                    unionQuery.append(criteria).append(quickSearchQuery(searchString, "SSPSTEMailAudit", columnList));
                }
                String actionNames;
                String notificationCategories;

                // Non-ADSSP domains get all six names with the manager category. ADSSP domains get
                // only the two admin expiration names with the admin category.
                if (!(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName))) {

                    actionNames = managerActionNameBuilder.toString() + ")";
                    notificationCategories = "'adssp.reports.audit_report.notification_delivery_report.category.manager'";
                } else {
                    actionNames = "('adssp.reports.audit_report.notification_delivery_report.mail_to_admin_password_expire_notificaiton','adssp.reports.audit_report.notification_delivery_report.mail_to_admin_account_expire_notificaiton')";
                    notificationCategories = "'adssp.reports.audit_report.notification_delivery_report.category.admin'";
                }

                // Example for an ADSSP domain: AND ACTION_NAME IN (the two admin names) AND
                // NOTIFICATION_CATEGORY = the admin category key, preceded by criteria when the
                // user set filters.
                stepCriteria = " AND ACTION_NAME IN " + actionNames + " AND NOTIFICATION_CATEGORY = " + notificationCategories;

                if (!criteria.isEmpty()) {
                    stepCriteria = criteria + stepCriteria;
                }
                //fetching notification audit table
                backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));

                if (!backUpObj.isEmpty()) {
                    Iterator Itr = backUpObj.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            if (unionQuery.length() > 0) {
                                unionQuery.append(" UNION ALL ");
                            }

                            unionQuery.append(getNotifySubQuery(reportData, lookUpTableName, domainName, ouList, fromTime, toTime, inheritChildOUs));
                            unionQuery.append(stepCriteria).append(quickSearchQuery(searchString, lookUpTableName, columnList));
                        }
                    }
                }

                if (ReportUtil.isAuditTableExist("SSPNotificationAudit")) {
                    if (unionQuery.length() > 0) {
                        unionQuery.append(" UNION ALL ");
                    }

                    unionQuery.append(getNotifySubQuery(reportData, "SSPNotificationAudit", domainName, ouList, fromTime, toTime, inheritChildOUs));
                    unionQuery.append(stepCriteria).append(quickSearchQuery(searchString, "SSPNotificationAudit", columnList));
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getNotifyAuditUnionQuery", e);
        }

        return unionQuery.toString();
    }

    /**
     * Turns one filter object into a SQL condition. COLUMN_NAME, the trimmed FILTER_VALUE and
     * QUERY_CONSTANT must all be non-empty, otherwise an empty string is returned. For every
     * filter after the first (j > 0) with FILTER_CONDITION set, the condition is preceded by AND
     * when that value is 0 and by OR for any other number. QUERY_CONSTANT picks the operator as
     * the case comments show. A non-numeric QUERY_CONSTANT or FILTER_CONDITION throws
     * NumberFormatException, which each calling filter method catches, dropping its whole filter
     * clause.
     */
    private String generateFilterQuery(JSONObject filter, String tableName, String dbServerName, int j, String auditType, String domainName) {
        String partialQuery = "";
        String filterColumnName = filter.optString("COLUMN_NAME"); // No I18N
        String filterCriteria = filter.optString("QUERY_CONSTANT"); // No I18N
        String filterValue = filter.optString("FILTER_VALUE").trim(); // No I18N
        String filterCondition = filter.optString("FILTER_CONDITION"); // No I18N
        String colate = " ";
        String appendN = " ";
        String authAuditTableName = "";

        // SQL Server name columns get a case-insensitive collation and an N prefix so the literal
        // is compared as Unicode. For example, NAME is x becomes roughly NAME COLLATE
        // SQL_Latin1_General_CP1_CI_AS = N'x'. On other databases both stay single spaces.
        if ((filterColumnName.equalsIgnoreCase("NAME") || filterColumnName.equalsIgnoreCase("LOGIN_NAME")) && dbServerName.equalsIgnoreCase("mssql")) {
            colate = " COLLATE SQL_Latin1_General_CP1_CI_AS ";
            appendN = " N";
        }
        // PostgreSQL uses ILIKE for case-insensitive matching; other databases use LIKE, with the
        // collation and N prefix when those apply.
        String LIKE = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : colate + " LIKE " + appendN;
        String NOT_LIKE = dbServerName.equalsIgnoreCase("postgres") ? " NOT ILIKE " : colate + " NOT LIKE " + appendN;

        if (!(filterColumnName.equals("") || filterValue.equals("") || filterCriteria.equals(""))) {
            // The first filter never gets a joiner, so the fragments built by the callers' loops
            // read c1 AND c2 OR c3 with no leading operator. The callers then wrap the whole chain
            // in AND ( ... ).
            if (!filterCondition.equals("") && j != 0) {
                partialQuery += Integer.parseInt(filterCondition) == 0 ? " AND " : " OR ";
            }

            // In AD domains the user name is matched against the domain users table
            if (filterColumnName.equalsIgnoreCase("NAME") && com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                filterColumnName = "USERS.SAM_ACCOUNT_NAME";
            }

            // The AD rename above runs first, so for AD domains the NAME case in this switch no
            // longer matches and the column stays USERS.SAM_ACCOUNT_NAME.
            if ("MFA_ENROLLMENT".equalsIgnoreCase(auditType) || "MFA_USAGE".equalsIgnoreCase(auditType) || "BACKUP_CODE_USAGE".equalsIgnoreCase(auditType)) {
                // Enrollment filters use the enrollment table itself. Usage and backup-code
                // filters use the authenticator table of the same rotation, found by suffix:
                // SSPMFAAudit_5 gives SSPAuthenticatorAudit_5, and a name without an underscore
                // gives plain SSPAuthenticatorAudit.
                authAuditTableName = (!"MFA_USAGE".equalsIgnoreCase(auditType) && !"BACKUP_CODE_USAGE".equalsIgnoreCase(auditType)) ? tableName : "SSPAuthenticatorAudit" + (tableName.contains("_") ? tableName.substring(tableName.lastIndexOf("_")) : ""); //NO I18N
                switch (filterColumnName) {
                    case "NAME": {
                        filterColumnName = tableName + ".NAME"; //NO I18N
                        break;
                    }

                    case "AUTHENTICATOR_CONFIG_NAME": {
                        filterColumnName = authAuditTableName + "." + "AUTHENTICATOR_CONFIG_NAME"; //NO I18N
                        // Two heading keys stand for authenticators identified by id rather than
                        // by configuration name. For those, the test moves to AUTHENTICATOR_ID
                        // with the matching MFAConfigurationHandler constant. The custom heading
                        // can be narrowed further at the end of this method.
                        if (filterValue.equalsIgnoreCase("adssp.domain.enrollment.custom_totp_auth.heading")) {
                            filterColumnName = authAuditTableName + "." + "AUTHENTICATOR_ID";
                            filterValue = String.valueOf(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                        } else if (filterValue.equalsIgnoreCase("adssp.enrollment.saml_idp_auth.heading")) {
                            filterColumnName = authAuditTableName + "." + "AUTHENTICATOR_ID";
                            filterValue = String.valueOf(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID);
                        }
                        break;
                    }

                    case "ACCESS_IP": {
                        filterColumnName = tableName + "." + "ACCESS_IP"; //NO I18N
                        break;
                    }

                    case "ACCESS_HOST_NAME": {
                        filterColumnName = tableName + "." + "ACCESS_HOST_NAME"; //NO I18N
                        break;
                    }

                    case "POLICY_NAME": {
                        filterColumnName = tableName + ".POLICY_NAME"; //NO I18N
                        break;
                    }

                    case "MODULE_DISPLAY_NAME": {
                        // Usage tables join SSPMFAEndpointModule and enrollment tables join
                        // SSPMFAEnrollmentAuditModule, matching the joins that the sub-query
                        // builders make.
                        filterColumnName = (tableName.contains("SSPMFAAudit") ? "SSPMFAEndpointModule" : "SSPMFAEnrollmentAuditModule") + ". " + "MODULE_DISPLAY_NAME" + ""; //NO I18N
                        break;
                    }

                    case "ACCESS_MODE_DISPLAY_NAME": {
                        filterColumnName = "SSPMFAAccessMode.ACCESS_MODE_DISPLAY_NAME"; //NO I18N
                        break;
                    }

                    case "AUDIT_TYPE_DISPLAY_NAME": {
                        filterColumnName = "SSPMFAAuditType.AUDIT_TYPE_DISPLAY_NAME"; //NO I18N
                        break;
                    }

                    case "STATUS_MESSAGE": {
                        // Only MFA usage qualifies STATUS_MESSAGE. For enrollment and backup-code
                        // filters the column stays bare and so enters the success/failure rewrite
                        // below.
                        if ("MFA_USAGE".equalsIgnoreCase(auditType)) {
                            filterColumnName = tableName + "." + "STATUS_MESSAGE"; //NO I18N
                        }
                        break;
                    }

                    case "TIME": {
                        filterColumnName = tableName + ".TIME"; //NO I18N
                        break;
                    }
                }
            }
            String criteriaString = "";
            int tempFilterCriteria = Integer.parseInt(filterCriteria);

            // Status columns hold message keys, so is / is not with success or failure becomes a
            // set test on the success keys. "is" with any value other than failure, and "is not
            // failure", become 8 (IN); "is failure", and "is not" with any other value, become 9
            // (NOT IN). Example: STATUS_MESSAGE is failure on a notification audit ends as
            // STATUS_MESSAGE NOT IN
            // ('adssp.common.text.success','ads.push_notification.pn_sent_success_txt').
            if (filterColumnName.equalsIgnoreCase("ERROR_MESSAGE") || (filterColumnName.equalsIgnoreCase("STATUS_MESSAGE") && !("MFA_USAGE".equalsIgnoreCase(auditType)))) // No I18N
            {
                if (tempFilterCriteria == 0) // is criteria
                {
                    tempFilterCriteria = filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 9 : 8;
                } else if (tempFilterCriteria == 1) // Not Is criteria
                {
                    tempFilterCriteria = filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 8 : 9;
                }
                filterValue = "adssp.common.text.success,ads.push_notification.pn_sent_success_txt";

                // Action audits return here with a test on both ERROR_MESSAGE and the numeric
                // STATUS, with STATUS 1 counted as success, instead of using the key list.
                if (auditType.equalsIgnoreCase("OTHER_AUDIT"))
                {
                    if (tempFilterCriteria == 8) {
                        partialQuery += " (ERROR_MESSAGE = 'adssp.common.text.success' OR STATUS= 1) ";
                    } else if (tempFilterCriteria == 9) {
                        partialQuery += " (ERROR_MESSAGE != 'adssp.common.text.success' AND ERROR_MESSAGE != 'NULL' AND STATUS != 1) ";
                    }
                    return partialQuery;
                }

                // Enrollment audits return a test on the table-qualified STATUS_MESSAGE and
                // STATUS_TYPE, with STATUS_TYPE 1 counted as success.
                if ("MFA_ENROLLMENT".equalsIgnoreCase(auditType)) {
                    if (tempFilterCriteria == 8) {
                        partialQuery += " (" + tableName + "." + "STATUS_MESSAGE" + " = 'adssp.common.text.success' OR " + tableName + "." + "STATUS_TYPE" + " = 1) ";
                    } else if (tempFilterCriteria == 9) {
                        partialQuery += " (" + tableName + "." + "STATUS_MESSAGE" + " != 'adssp.common.text.success' AND " + tableName + "." + "STATUS_MESSAGE" + " != 'NULL' AND " + tableName + "." + "STATUS_TYPE" + " != 1)";
                    }
                    return partialQuery;
                }

                if ("BACKUP_CODE_USAGE".equalsIgnoreCase(auditType)) {
                    // Usage tables, whose names contain SSPMFAAudit, take STATUS_TYPE from the
                    // paired authenticator table; enrollment tables read their own STATUS_TYPE.
                    authAuditTableName = tableName.contains("SSPMFAAudit") ? authAuditTableName : tableName;
                    String statusType = "STATUS_TYPE";
                    if (tempFilterCriteria == 8) {
                        partialQuery += " (" + authAuditTableName + "." + statusType + " = 1) ";
                    } else if (tempFilterCriteria == 9) {
                        partialQuery += " (" + authAuditTableName + "." + statusType + " != 1) ";
                    }
                    return partialQuery;
                }
            } else if (filter.optInt("COLUMN_TYPE") == 3) // date column
            {
                Long fromTime = AuditTimeUtil.convertUTCToLocal(filter.optString("START_DATE")); // No I18N
                Long toTime = AuditTimeUtil.convertUTCToLocal(filter.optString("END_DATE")); // No I18N
                if (tempFilterCriteria == 0 || tempFilterCriteria == 14) {
                    partialQuery += filterColumnName + " BETWEEN " + fromTime + " AND " + toTime; // No I18N
                } else if (tempFilterCriteria == 1 || tempFilterCriteria == 15) {
                    partialQuery += filterColumnName + " NOT BETWEEN " + fromTime + " AND " + toTime; // No I18N
                } else if (tempFilterCriteria == 5 || tempFilterCriteria == 7) {
                    partialQuery += filterColumnName + (tempFilterCriteria == 5 ? " > " : " < ") + fromTime;
                }
                return partialQuery;
            }
            boolean specialFilterFlag = false;
            switch (tempFilterCriteria) {
                case 0: //is
                {
                    criteriaString = " = "; // No I18N
                    break;
                }
                case 1: // is not
                {
                    criteriaString = " != "; // No I18N
                    break;
                }
                // For contains, the value passes through QueryUtil.criteriaEscape and is wrapped
                // in % on both sides. Code 12 behaves like 2, and code 13 behaves like 3 below.
                case 2:  //contains
                case 12:
                {
                    criteriaString += LIKE;
                    criteriaString += "'%" + QueryUtil.criteriaEscape(filterValue) + "%'"; // No I18N
                    specialFilterFlag = true;
                    break;
                }
                case 3: //does not contain
                case 13:
                {
                    criteriaString += NOT_LIKE;
                    criteriaString += "'%" + QueryUtil.criteriaEscape(filterValue) + "%'"; // No I18N
                    specialFilterFlag = true;
                    break;
                }
                case 4: // >=
                {
                    criteriaString = " >= "; // No I18N
                    break;
                }
                case 5: // >
                {
                    criteriaString = " > "; // No I18N
                    break;
                }
                case 6: // <=
                {
                    criteriaString = " <= "; // No I18N
                    break;
                }
                case 7: // <
                {
                    criteriaString = " < "; // No I18N
                    break;
                }
                case 8:  // MULTI_SELECT_IS
                case 9:  // MULTI_SELECT_IS_NOT
                {
                    // Values are split on commas and each is escaped and quoted. Example: a,b with
                    // code 8 gives IN ('a','b'), and with code 9 gives NOT IN ('a','b').
                    String[] values = filterValue.split(",");
                    if (tempFilterCriteria == 8) {
                        criteriaString = " IN ("; // No I18N
                    } else {
                        criteriaString = " NOT IN ("; // No I18N
                    }
                    for (int i = 0; i < values.length - 1; i++) {
                        criteriaString += "'" + StringUtil.queryEscape(values[i]) + "',";  // No I18N
                    }
                    if (values.length > 0) {
                        criteriaString += "'" + StringUtil.queryEscape(values[values.length - 1]) + "'"; // No I18N
                    }
                    criteriaString += ") "; // No I18N
                    specialFilterFlag = true;
                    break;
                }
                // Starts-with puts % only after the value; ends-with, below, puts it only before
                // the value.
                case 10: // starts with
                {
                    criteriaString += LIKE;
                    criteriaString += "'" + QueryUtil.criteriaEscape(filterValue) + "%'"; // No I18N
                    specialFilterFlag = true;
                    break;
                }
                case 11: // ends with
                {
                    criteriaString += LIKE;
                    criteriaString += "'%" + QueryUtil.criteriaEscape(filterValue) + "'"; // No I18N
                    specialFilterFlag = true;
                    break;
                }
                // Unknown codes leave criteriaString empty, so no column or value is written for
                // this filter.
                default: {
                    criteriaString = "";
                    break;
                }
            }

            // In the specialFilterFlag cases the value is already inside criteriaString, so only
            // the column goes in front. Plain comparisons get the collation, operator, N prefix
            // and quoted value here. Example on MySQL: HOST with code 4 and value 10 gives HOST
            // >=  '10'.
            if (!criteriaString.equals("")) {
                if (specialFilterFlag) {
                    partialQuery += StringUtil.queryEscape(filterColumnName) + criteriaString;
                } else {
                    partialQuery += StringUtil.queryEscape(filterColumnName) + colate + criteriaString + appendN + "'" + StringUtil.queryEscape(filterValue) + "'"; // No I18N
                }
            }

            // Reads the original filter fields because filterValue was replaced by an
            // authenticator id above. A CUSTOM_SEARCH_VALUE narrows the custom TOTP test to one
            // configuration name on the same authenticator table.
            if (filter.optString("COLUMN_NAME").equalsIgnoreCase("AUTHENTICATOR_CONFIG_NAME") && filter.optString("FILTER_VALUE").equalsIgnoreCase("adssp.domain.enrollment.custom_totp_auth.heading") && !StringUtil.isEmpty(filter.optString("CUSTOM_SEARCH_VALUE"))) {
                partialQuery += " AND " + authAuditTableName + ".AUTHENTICATOR_CONFIG_NAME = '" + StringUtil.queryEscape(filter.optString("CUSTOM_SEARCH_VALUE")) + "'";
            }
        }
        return partialQuery;
    }

    /**
     * Overload for callers without a domain; it passes an empty domain name to the full version.
     */
    private String generateFilterQuery(JSONObject filter, String tableName, String dbServerName, int j, String auditType) {
        return generateFilterQuery(filter, tableName, dbServerName, j, auditType, "");
    }

    /**
     * Builds the user-attempts filter, first moving status filters onto the numeric STATUS column.
     * ERROR_MESSAGE becomes STATUS with value 1, and for a failure value QUERY_CONSTANT 0 becomes
     * 1 while any other code becomes 0. Example: ERROR_MESSAGE is adssp.common.text.failure turns
     * into STATUS, code 1, value 1, rendered as STATUS != '1'. The filter objects in filterArray
     * are changed in place.
     */
    private String auditUserAttemptsFilter(JSONArray filterArray, String tableName) {
        String query = "";
        try {
            String userAttemptsQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N

            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject eachFilter = filterArray.getJSONObject(i);
                String filterColumnName = eachFilter.optString("COLUMN_NAME"); // No I18N
                String filterValue = eachFilter.optString("FILTER_VALUE"); // No I18N

                if (filterColumnName.equalsIgnoreCase("ERROR_MESSAGE")) {
                    eachFilter.put("COLUMN_NAME", "STATUS"); // No I18N

                    int filter = 1;
                    if (filterValue.equalsIgnoreCase("adssp.common.text.failure")) {
                        if (eachFilter.optIntegerObject("QUERY_CONSTANT") == 0) {
                            eachFilter.put("QUERY_CONSTANT", 1); // No I18N
                        } else {
                            eachFilter.put("QUERY_CONSTANT", 0); // No I18N
                        }
                    }
                    eachFilter.put("FILTER_VALUE", filter); // No I18N
                }

                userAttemptsQuery += generateFilterQuery(eachFilter, tableName, dbServerName, i, "USER_ATTEMPT_AUDIT");
            }

            // The conditions are wrapped in AND ( ... ) so their mixed AND/OR joiners stay one
            // group beneath the sub-query's WHERE. With no usable filter the result is empty.
            if (!userAttemptsQuery.equals("")) {
                query = " AND (" + userAttemptsQuery + ")";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in auditUserAttemptsFilter", e);
        }
        return query;
    }

    /**
     * Selects the COLUMN_LIST columns, qualifying SSPUserAttemptsAudit columns with the physical
     * table name, then adds STATUS and AUDIT_ID, limited to TIME between fromTime and toTime
     * inclusive. NO_OF_ATTEMPT is left out; getUserAttemptsGroupByQuery supplies it as COUNT(*).
     * Example: LOGIN_NAME and IP on SSPUserAttemptsAudit_3 give SELECT
     * SSPUserAttemptsAudit_3.LOGIN_NAME, SSPUserAttemptsAudit_3.IP, SSPUserAttemptsAudit_3.STATUS,
     * SSPUserAttemptsAudit_3.AUDIT_ID FROM SSPUserAttemptsAudit_3 WHERE TIME BETWEEN ...
     */
    private String getUserAttemptsSubQuery(JSONObject reportData, String baseTable, long fromTime, long toTime) {
        StringBuffer sql = null;
        try {
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");

            sql = new StringBuffer("SELECT "); // No I18N

            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                String columnTableName = (columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPUserAttemptsAudit")) ? baseTable : columnObject.optString("TABLE_NAME"); // No I18N
                if (!columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NO_OF_ATTEMPT")) // No I18N
                {
                    sql.append(columnTableName + "." + columnObject.optString("ATTRIB_COLUMN_NAME") + ", "); // No I18N
                }
            }
            sql.append(baseTable + ".STATUS, " + baseTable + ".AUDIT_ID FROM ").append(baseTable).append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" "); // No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserAttemptsSubQuery", e);
        }
        return sql.toString();
    }

    /**
     * Joins an access table to its details table on ACCESS_ID and renames columns to the report's
     * shared names: USER_NAME as NAME, TIMESTAMP as TIME, ACCESS_ID as AUDIT_ID and REMARKS as
     * ERROR_MESSAGE. The domain branch adds the USERS join, the WHERE on the details table's
     * DOMAIN_NAME and the OU test. Callers pass optString results, which are never null, so that
     * branch runs and the closing AND TIMESTAMP range has a WHERE to follow.
     */
    private String getApplicationAccessSubQuery(String baseTable, String childTable, JSONObject reportData, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOUs) {
        StringBuffer sql = null;
        try {
            sql = new StringBuffer("SELECT USER_NAME as NAME, "); // No I18N
            sql.append(baseTable).append(".TIMESTAMP as TIME, ");
            sql.append(baseTable).append(".ACCESS_ID as AUDIT_ID, ");
            sql.append(childTable).append(".DOMAIN_NAME, ");
            sql.append(childTable).append(".POLICY_NAME, ");
            sql.append("APPLICATION_NAME, MODULE, REMARKS as ERROR_MESSAGE, ACCESS_STATUS, HOST, IP, IS_IDP_INITIATED FROM ").append(baseTable);
            sql.append(" INNER JOIN ").append(childTable).append(" ON (").append(baseTable).append(".ACCESS_ID = ").append(childTable).append(".ACCESS_ID)");
            if (domainName != null) {
                String domainTableName = DomainUtil.getDomainUserTableName(domainName);
                sql = sql.append(" INNER JOIN ").append(domainTableName).append(" USERS ON ").append(baseTable).append(".USER_NAME = USERS.SAM_ACCOUNT_NAME"); // No I18N;
                sql = sql.append(" WHERE ").append(childTable).append(".DOMAIN_NAME = '").append(domainName).append("'"); // No I18N
                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    // OU entries are OR-ed inside one parenthesised group. Example with child OUs
                    // inherited and entries A and B: AND ( DN_STRING like '%A' OR  DN_STRING like
                    // '%B'), plus escape clauses on MySQL or SQL Server. The other sub-query
                    // builders repeat this loop shape.
                    for (int index = 0; index < size; index++) {
                        String ouName = (String) ouList.get(index);
                        if (ouName != null) {
                            if (index == 0) {
                                sql.append(" AND ("); // No I18N
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOUs);
                            if (index != (size - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
            }
            sql.append(" AND ").append(baseTable).append(".TIMESTAMP BETWEEN ").append(fromTime).append(" AND ").append(toTime); // NO I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getApplicationAccessSubQuery" + e.getMessage(), e);
        }
        return sql.toString();
    }

    /**
     * Selects provisioning columns under the shared report names: UNIQUE_ID as AUDIT_ID,
     * LOGIN_NAME as NAME, STATUS as ERROR_MESSAGE and TIMESTAMP as TIME. It joins the domain user
     * table as USERS on LOGIN_NAME and restricts domain, OUs and the TIMESTAMP range. The trailing
     * AND TIMESTAMP condition follows the WHERE opened in the domain branch.
     */
    private String getUserProvisioningSubQuery(JSONObject reportData, String baseTable, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOus) {
        StringBuffer sql = null;
        try {
            sql = new StringBuffer("SELECT UNIQUE_ID as AUDIT_ID, APPLICATION_NAME, DOMAIN_NAME, POLICY_NAME, LOGIN_NAME as NAME, PROVISION_OPERATION, STATUS as ERROR_MESSAGE, TIMESTAMP AS TIME, IS_SUCCESS, ACCESS_MODE, IP, HOST FROM "); // No I18N
            sql.append(baseTable);
            if (domainName != null) {
                String domainTableName = DomainUtil.getDomainUserTableName(domainName);
                sql.append(" INNER JOIN ").append(domainTableName).append(" USERS ON ").append(baseTable).append(".LOGIN_NAME = USERS.SAM_ACCOUNT_NAME");
                sql.append(" WHERE DOMAIN_NAME = '").append(domainName).append("'"); // No I18N
                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int index = 0; index < size; index++) {
                        String ouName = (String) ouList.get(index);
                        if (ouName != null) {
                            if (index == 0) {
                                sql.append(" AND ("); // No I18N
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOus);
                            if (index != (size - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
            }
            sql.append(" AND TIMESTAMP BETWEEN ").append(fromTime).append(" AND ").append(toTime); // NO I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserProvisioningSubQuery" + e.getMessage(), e);
        }
        return sql.toString();
    }

    /**
     * Builds one notification sub-query. Columns of either notification table are qualified with
     * the physical name, NOTIFICATION_SENT_TO is replaced by the expression from
     * QueryUtil.getDecryptSQL under its own name, and SENT_COUNT is skipped. The WHERE takes one
     * of three shapes: AD domains join USERS and add the domain and OU tests; other non-AD domains
     * test DOMAIN_NAME only; anything else has no domain test. Every shape leaves the text ready
     * for the TIME range, so appended AND fragments stay valid.
     */
    private String getNotifySubQuery(JSONObject reportData, String baseTable, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOus) {
        String notifSentToDecryptSQL = QueryUtil.getDecryptSQL(baseTable, "NOTIFICATION_SENT_TO", "SCHAR", true); // No I18N
        StringBuffer sql = null;
        try {
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");

            sql = new StringBuffer("SELECT "); // No I18N
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                String columnTableName = (columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPSTEMailAudit") || columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPNotificationAudit")) ? baseTable : columnObject.optString("TABLE_NAME");
                if (!columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("SENT_COUNT")) {
                    // NOTIFICATION_TYPE and ordinary columns produce the same qualified name; only
                    // the sent-to column differs.
                    if (columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NOTIFICATION_TYPE")) {
                        sql.append(columnTableName + "." + columnObject.optString("ATTRIB_COLUMN_NAME"));
                    } else if (columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NOTIFICATION_SENT_TO")) {
                        sql.append(notifSentToDecryptSQL + " AS NOTIFICATION_SENT_TO");
                    } else {
                        sql.append(columnTableName + "." + columnObject.optString("ATTRIB_COLUMN_NAME"));
                    }
                    sql.append(", ");
                }
            }
            sql = sql.append(baseTable).append(".AUDIT_ID FROM ").append(baseTable);
            if (domainName != null && com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                String domainTableName = DomainUtil.getDomainUserTableName(domainName);
                sql = sql.append(" INNER JOIN ").append(domainTableName).append(" USERS ON " + baseTable + ".NAME = USERS.SAM_ACCOUNT_NAME"); // No I18N;
                // Rows without a domain name are included for the selected domain as well
                sql = sql.append(" WHERE (" + baseTable + ".DOMAIN_NAME = '").append(domainName).append("'").append(" OR ").append(baseTable).append(".DOMAIN_NAME=''").append(")");
                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int i = 0; i < size; i++) {
                        String ouName = (String) ouList.get(i);
                        if (ouName != null) {
                            if (i == 0) {
                                sql.append(" AND ("); // No I18N
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOus);
                            if (i != (size - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
                // This trailing AND joins the TIME range onto the domain and OU conditions.
                sql = sql.append(" AND ");
            } else if (com.calvodex.adssp.server.util.CommonUtil.isNonADDomain(domainName)) {
                sql = sql.append(" WHERE (" + baseTable + ".DOMAIN_NAME = '").append(domainName).append("'").append(")").append(" AND ");
            } else {
                sql.append(" WHERE ");
            }
            sql = sql.append("TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime); // No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getNotifySubQuery", e);
        }
        return sql.toString();
    }

    /**
     * Passes empty domain and details-table names to the full version.
     */
    public String quickSearchQuery(String searchString, String baseTable, JSONArray columnList) {
        return quickSearchQuery(searchString, baseTable, columnList, "", ""); // No I18N
    }

    /**
     * Passes the domain so that an ADSSP domain keeps NAME searches on the audit table.
     */
    public String quickSearchQuery(String searchString, String baseTable, JSONArray columnList, String domainName) {
        return quickSearchQuery(searchString, baseTable, columnList, domainName, ""); // No I18N
    }

    /**
     * Turns SEARCH_STRING into AND ... LIKE conditions, one per field. Matching is
     * case-insensitive on PostgreSQL through ILIKE and on SQL Server through the collation. A null
     * or empty search string gives an empty result. Each value is URL-decoded and passed through
     * QueryUtil.criteriaEscape before being wrapped in % on both sides.
     */
    public String quickSearchQuery(String searchString, String baseTable, JSONArray columnList, String domainName, String childAuditTable) {
        String selectQuery = "";
        String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
        String LIKE = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : (dbServerName.equalsIgnoreCase("mssql") ? " COLLATE SQL_Latin1_General_CP1_CI_AS LIKE " : " LIKE "); // No I18N
        if (!StringUtil.isEmpty(searchString)) {
            // The format is SEARCH_<field>=<URL-encoded value> pairs joined by ||; Pattern.quote
            // is needed because | is a regex metacharacter. Example:
            // SEARCH_HOST=ab%20c||SEARCH_IP=10 yields a LIKE '%ab c%' condition and a LIKE '%10%'
            // condition, each field name first mapped through ReportHandler.getColumnName.
            String[] splittedStr = searchString.split(Pattern.quote("||")); // No I18N
            for (String param : splittedStr) {
                // The limit of 2 keeps any = inside the value. A part without = or shorter than
                // SEARCH_ throws; nothing here catches it, so the calling union method's handler
                // ends the build.
                String arr[] = param.split("=", 2); // No I18N
                arr[0] = ReportHandler.getColumnName(columnList, arr[0].substring("SEARCH_".length())); // No I18N
                String tableName = baseTable;
                // The single-argument URLDecoder.decode uses the platform default charset.
                arr[1] = URLDecoder.decode(arr[1]);
                // NAME searches go to the joined USERS table's SAM_ACCOUNT_NAME, except for ADSSP
                // domains and for base tables named exactly SSPMFAAudit or SSPMFAEnrollmentAudit.
                if (arr[0].equalsIgnoreCase("NAME") && (!(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName))) && !baseTable.equalsIgnoreCase("SSPMFAAudit") && !baseTable.equalsIgnoreCase("SSPMFAEnrollmentAudit")) // No I18N
                {
                    tableName = "USERS";
                    arr[0] = "SAM_ACCOUNT_NAME"; // No I18N
                }
                // Application-access policy names are read from the details table, so the search
                // moves there.
                if (arr[0].equalsIgnoreCase("POLICY_NAME") && baseTable.contains("IDMFAppAccessAudit")) // No I18N
                {
                    tableName = childAuditTable;
                }
                // The backup-code sub-query shows a usage table's NAME as ENROLLED_BY, so an
                // ENROLLED_BY search on usage tables matches NAME.
                if (baseTable.contains("SSPMFAAudit") && arr[0].equalsIgnoreCase("ENROLLED_BY")) // No I18N
                {
                    selectQuery += " AND " + tableName + ".NAME " + LIKE + "'%" + QueryUtil.criteriaEscape(arr[1]) + "%'";
                } else if (arr[0].equalsIgnoreCase("ENROLLED_BY") && baseTable.contains("SSPMFAEnrollmentAudit")) // No I18N
                {
                    String userName = arr[1].trim();
                    String enrolledByDomainName = arr[1].trim();
                    // A value made only of parentheses, or an empty value, is searched as typed in
                    // both fields. The two tests are joined by AND when the value contains ( and
                    // by OR otherwise.
                    if (userName.matches("^(\\(|\\))*$")) //No I18N
                    {
                        selectQuery += " AND (" + tableName + ".ENROLLED_BY " + LIKE + "'%" + QueryUtil.criteriaEscape(userName) + "%'" + (arr[1].contains("(") ? " AND " : " OR ") + tableName + ".ENROLLED_BY_DOMAIN_NAME" + LIKE + "'%" + QueryUtil.criteriaEscape(enrolledByDomainName) + "%')";//No I18N
                    } else {
                        // Search value of the form "user(domain)" is split into user and domain parts
                        if ((userName.contains("(")) && ((userName.lastIndexOf("(")) != (userName.length() - 1))) {
                            // Example: user1(dom1) has its last ( at index 5, so userName becomes
                            // user1 and the domain becomes dom1) with the final ) removed. The
                            // result is ENROLLED_BY LIKE '%user1%' AND ENROLLED_BY_DOMAIN_NAME
                            // LIKE '%dom1%'.
                            int openParenthesisIndex = userName.lastIndexOf("(");
                            userName = userName.substring(0, openParenthesisIndex == 0 ? 0 : openParenthesisIndex);
                            enrolledByDomainName = enrolledByDomainName.substring(openParenthesisIndex + 1, enrolledByDomainName.length()).replaceFirst("\\)$", "");
                        } else {
                            // With no usable domain part, a trailing ( and then a trailing ) are
                            // removed and the same text is tried on both fields. user1 alone gives
                            // user LIKE '%user1%' OR domain LIKE '%user1%', while user1( gives the
                            // same patterns joined by AND.
                            userName = userName.replaceFirst("\\($", "").replaceFirst("\\)$", "");
                            enrolledByDomainName = enrolledByDomainName.replaceFirst("\\($", "").replaceFirst("\\)$", "");
                        }
                        // The connector follows the raw value: AND when it contains (, so both
                        // parts must match, and OR otherwise, so either field may match.
                        selectQuery += " AND (" + tableName + ".ENROLLED_BY " + LIKE + "'%" + QueryUtil.criteriaEscape(userName.trim()) + "%'" + (arr[1].contains("(") ? " AND " : " OR ") + tableName + ".ENROLLED_BY_DOMAIN_NAME" + LIKE + "'%" + QueryUtil.criteriaEscape(enrolledByDomainName.trim()) + "%')";// No I18N
                    }
                } else {
                    // DOMAIN_DISPLAY_NAME is searched in the DOMAIN_NAME column; any other field
                    // uses its mapped name on tableName.
                    selectQuery += " AND " + tableName + "." + (arr[0].equalsIgnoreCase("DOMAIN_DISPLAY_NAME") ? "DOMAIN_NAME" : arr[0]) + " " + LIKE + " '%" + QueryUtil.criteriaEscape(arr[1]) + "%'";
                }
            }
        }
        return selectQuery;
    }

    /**
     * Appends order by sortColumn, with desc when ascending is false. A null sortColumn or an
     * empty query is returned unchanged, and the column text is inserted as given. Example:
     * ("SELECT ...", "TIME", false) ends with " order by TIME desc ".
     */
    public String addSortColumn(String query, String sortColumn, boolean ascending) {
        if (sortColumn != null && !StringUtil.isEmpty(query)) {
                if(!ascending){
                   query = query + " order by " + sortColumn + " desc "; // No I18N
                } else {
                   query = query + " order by " + sortColumn; // No I18N
                }
        }
        return query;
    }

    /**
     * Builds notification filters with no table name, so columns stay unqualified. It passes the
     * domain so that NAME in AD domains moves to USERS.SAM_ACCOUNT_NAME. Under the free-tool
     * license the iOS and Android push notification types are always excluded, so the result can
     * be only that exclusion even with no filters.
     */
    public String auditNotifyFilter(JSONArray filterArray, String domainName) {
        String criteria = "";
        try {
            String actionQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N

            for (int i = 0; i < filterArray.length(); i++) {
                actionQuery += generateFilterQuery(filterArray.getJSONObject(i), "", dbServerName, i, "NOTIFICATION_AUDIT", domainName);
            }
            if (!actionQuery.equals("")) {
                criteria += " AND (" + actionQuery + ")";
            }
            if (LicenseUtil.isFreeToolModule()) {
                criteria = criteria + " AND (NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.ios.push_notification' AND NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.android.push_notification')"; //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in auditNotifyFilter", e);
        }

        return criteria;
    }

    /**
     * Overload for callers without a domain.
     */
    public String auditNotifyFilter(JSONArray filterArray) {
        return auditNotifyFilter(filterArray, "");
    }

    /**
     * Builds count rows over SSPAudit and its rotated tables. The live table's part comes first,
     * and each existing rotated table is added after " union all ". The map needs Long startTime
     * and endTime and a String reportType already written as a quoted SQL list; a missing one
     * throws before anything is built, and an empty string is returned. The exact value
     * 'MFA_VERIFICATION_FAILURE', quotes included, is handed to getMFAUsageCountQuery.
     */
    public String getCountQuery(Map countQueryMap) {
        StringBuffer cntQuery = new StringBuffer();
        try {
            long startTime = (Long) countQueryMap.get("startTime");
            long endTime = (Long) countQueryMap.get("endTime");
            String reportType = (String) countQueryMap.get("reportType");
            String tableName = "SSPAudit";
            if (reportType.equalsIgnoreCase("'MFA_VERIFICATION_FAILURE'")) {
                return getMFAUsageCountQuery(countQueryMap);
            }

            DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, tableName));

            if (ReportUtil.isAuditTableExist(tableName)) {
                cntQuery.append(getCountQuery(tableName, countQueryMap));
            }
            if (!dataObject.isEmpty()) {
                Iterator Itr = dataObject.getRows("SSPMETATABLE"); // No I18N
                while (Itr.hasNext()) {
                    Row row = (Row) Itr.next();
                    String metaTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N;
                    if (ReportUtil.isAuditTableExist(metaTableName)) {
                        cntQuery.append(" union all ");
                        cntQuery.append(getCountQuery(metaTableName, countQueryMap));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getCountQuery", e);
        }
        return cntQuery.toString();
    }

    /**
     * Lists the login names that have at least one status-0 action from the fixed verification
     * type list in one SSPAudit table, one row per name through GROUP BY. An OULIST entry in the
     * map adds an OR-ed OU group before the time test. The range is inclusive here, unlike the
     * strict bounds in getCountQuery.
     */
    private String getIDVFailureUnionQuery(String tableName, Map countQueryMap) {
        StringBuffer sql = null;
        try {
            String domain = (String) countQueryMap.get("domain");
            long startTime = (Long) countQueryMap.get("startTime");
            long endTime = (Long) countQueryMap.get("endTime");
            sql = new StringBuffer("SELECT ").append("AaaLogin").append(".").append("NAME").append(" FROM ").append(tableName).append(" left join AaaLogin on ").append(tableName).append(".LOGIN_ID = AaaLogin.LOGIN_ID "); // No i18N;
            sql = sql.append(" where ");
            int size = 0;
            ArrayList ouList = null;
            if (countQueryMap.containsKey("OULIST")) {
                ouList = (ArrayList) countQueryMap.get("OULIST");
                size = ouList.size();
            }
            if (size > 0) {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");//NO I18N
                // INHERIT_CHILD_OUS defaults to true when absent, as in the JSON-driven builders.
                boolean inheritChildOus = countQueryMap.containsKey("INHERIT_CHILD_OUS") ? (Boolean) countQueryMap.get("INHERIT_CHILD_OUS") : true;
                for (int i = 0; i < size; i++) {
                    String ouName = (String) ouList.get(i);

                    if (ouName != null) {
                        if (i == 0) {
                            sql = sql.append(" (");
                        }
                        appendOUCriteria(sql, ouName, dbServerName, inheritChildOus);
                        if (i != (size - 1)) {
                            sql = sql.append(" OR ");
                        } else {
                            sql = sql.append(") and ");
                        }
                    }
                }
            }
            sql = sql.append(tableName).append(".time BETWEEN ").append(startTime).append(" and ").append(endTime).append(" and ").append(tableName).append(".type IN (").append("'audit.action.security_ques','audit.action.verification_code','audit.action.authenticator_code','audit.action.ms_authenticator_code','audit.action.rsa_authentication','audit.action.radius_authentication','audit.action.mobile_app_auth.push','audit.action.mobile_app_auth.finger_print','audit.action.mobile_app_auth.qr_code','audit.action.mobile_app_auth.totp','audit.action.saml_idp_authentication','audit.action.ad_security_ques','audit.action.yk_authenticator_code','audit.action.zoho_one_authenticator_code','audit.action.backup_verification_code','audit.action.custom_totp_authenticator_code','audit.action.azure_nps_mfa', 'audit.action.fido_auth'").append(")");
            sql = sql.append(" and ").append(tableName).append(".status= 0").append(" and AaaLogin.domainname='").append(domain).append("'");
            sql = sql.append("GROUP BY ").append("AaaLogin.NAME"); // No I18N;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getCountQuery", e);
        }
        return (sql == null) ? "" : sql.toString();
    }

    /**
     * Builds one table's count rows: USER_ID, IP and TYPE, joined to AaaLogin and, when domain is
     * set, to the domain user table. Rows are filtered by optional OUs, a strict time window, TYPE
     * IN (reportType), a status and AaaLogin.domainname.
     */
    private String getCountQuery(String tableName, Map countQueryMap) {
        StringBuffer sql = null;
        try {
            String status = "";
            String domain = (String) countQueryMap.get("domain");
            long startTime = (Long) countQueryMap.get("startTime");
            long endTime = (Long) countQueryMap.get("endTime");
            String reportType = (String) countQueryMap.get("reportType");
            sql = new StringBuffer("SELECT ").append(tableName).append(".USER_ID, ").append(tableName).append(".IP, ").append(tableName).append(".TYPE ").append(" FROM ").append(tableName).append(" inner join AaaLogin on ").append(tableName).append(".LOGIN_ID=AaaLogin.LOGIN_ID ");

            if (domain != null) {
                String domainUsersTable = DomainUtil.getDomainUserTableName(domain);
                sql = sql.append("inner join ").append(domainUsersTable).append(" on AaaLogin.name = ").append(domainUsersTable).append(".SAM_ACCOUNT_NAME ");
            }
            sql = sql.append(" where ");
            int size = 0;
            ArrayList ouList = null;
            if (countQueryMap.containsKey("OULIST")) {
                ouList = (ArrayList) countQueryMap.get("OULIST");
                size = ouList.size();
            }
            if (size > 0) {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");//NO I18N
                boolean inheritChildOUs = countQueryMap.containsKey("INHERIT_CHILD_OUS") ? (Boolean) countQueryMap.get("INHERIT_CHILD_OUS") : true;
                for (int i = 0; i < size; i++) {
                    String ouName = (String) ouList.get(i);
                    if (ouName != null) {
                        if (i == 0) {
                            sql = sql.append(" (");
                        }
                        appendOUCriteria(sql, ouName, dbServerName, inheritChildOUs);
                        if (i != (size - 1)) {
                            sql = sql.append(" OR ");
                        } else {
                            sql = sql.append(") and ");
                        }
                    }
                }
            }
            // The bounds are exclusive: rows stamped exactly at startTime or endTime are not
            // counted.
            sql = sql.append(tableName).append(".time>").append(startTime).append(" and ").append(tableName + ".time<").append(endTime).append(" and ").append(tableName).append(".type IN (").append(reportType).append(")");
            // Lists containing the security-question or verification-code actions are counted at
            // status 0, and every other list at status 1. Example: 'audit.action.reset_pwd' gives
            // status=1, while a list that contains 'audit.action.verification_code' gives status=0
            // for the whole list.
            status = ((reportType.lastIndexOf("audit.action.security_ques") == -1) && (reportType.lastIndexOf("audit.action.verification_code") == -1)) ? "1" : "0"; // No I18N

            sql = sql.append(" and ").append(tableName).append(".status=").append(status).append(" and AaaLogin.domainname='").append(domain).append("'");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getCountQuery", e);
        }
        return (sql == null) ? "" : sql.toString();
    }

    /**
     * Query construction for MFA Verification Failure count from both SSPAudit table and SSPMFAAudit table
     *
     * <br><br>
     * Union query over SSPAudit and its rotated tables for failed identity verification actions (status = 0),
     * built only once the identity verification failure migration is completed.
     *
     * <br><br>
     * Union query over SSPMFAAudit and its rotated tables joined with SSPAuthenticatorAudit where status_type != 1.
     *
     * @param countQueryMap Map containing query parameters(domain, OULIST, startTime, endTime)
     *
     * @return SQL Query as String
     */
    private String getMFAUsageCountQuery(Map countQueryMap) {
        long startTime = (Long) countQueryMap.get("startTime");
        long endTime = (Long) countQueryMap.get("endTime");
        StringBuffer mfaFailureUnionAllQuery = new StringBuffer();
        StringBuffer idvUnionAllQuery = new StringBuffer();
        StringBuffer resultQuery = new StringBuffer();
        String unionQuery = "";
        try {
            // Read through ADSSPPersUtil.getSyMParameter; an empty value, or any value other than
            // the COMPLETED status message, skips the SSPAudit half.
            String migrateIdentityVerifyFailureState = ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE");

            if (!StringUtil.isEmpty(migrateIdentityVerifyFailureState) && migrateIdentityVerifyFailureState.equalsIgnoreCase(MFAAuditConstants.MigrationProcessStatus.COMPLETED.getStatusMessage())) {
                String tableName = "SSPAudit";
                DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, tableName));

                if (ReportUtil.isAuditTableExist(tableName)) {
                    idvUnionAllQuery.append(getIDVFailureUnionQuery(tableName, countQueryMap));
                }
                if (!dataObject.isEmpty()) {
                    Iterator Itr = dataObject.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        String rotatedTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                        if (ReportUtil.isAuditTableExist(rotatedTableName)) {
                            idvUnionAllQuery.append(" union all ");
                            idvUnionAllQuery.append(getIDVFailureUnionQuery(rotatedTableName, countQueryMap));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while construction SSPAudit union Query : ", e);
        }

        // The two halves sit in separate try blocks, so an error building one still leaves the
        // other to be returned.
        try {
            String mfaAuditTableName = "SSPMFAAudit";
            if (ReportUtil.isAuditTableExist("SSPMFAAudit")) {
                mfaFailureUnionAllQuery.append(getMFAUsageCountQuery(mfaAuditTableName, "SSPAuthenticatorAudit", countQueryMap));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, mfaAuditTableName));
            if (!dataObject.isEmpty()) {
                DataObject authTableDataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, "SSPAuthenticatorAudit"));

                Iterator Itr = dataObject.getRows("SSPMETATABLE");
                while (Itr.hasNext()) {
                    Row row = (Row) Itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    // Pairs each rotated SSPMFAAudit table with the SSPAuthenticatorAudit table
                    // that has the same suffix, for example SSPMFAAudit_5 with
                    // SSPAuthenticatorAudit_5. The pair is used only when both tables exist.
                    Row authTableDataObjectRow = authTableDataObject.getRow("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), "SSPAuthenticatorAudit" + lookUpTableName.substring(lookUpTableName.lastIndexOf("_")), 0));
                    String authTableName = (String) authTableDataObjectRow.get("LOOKUP_TABLENAME");
                    if (ReportUtil.isAuditTableExist(lookUpTableName) && ReportUtil.isAuditTableExist(authTableName)) {
                        mfaFailureUnionAllQuery.append(" UNION ALL ");
                        mfaFailureUnionAllQuery.append(getMFAUsageCountQuery(lookUpTableName, authTableName, countQueryMap));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while construction SSPMFAAudit union Query : ", e);
        }

        // Combines the halves. Neither half gives an empty string, and a single half gives its
        // names grouped once more. With both, a FULL OUTER JOIN on NAME yields a row for every
        // user found in either half, with the other side's column null when only one half has that
        // user; the GROUP BY removes repeats.
        if (idvUnionAllQuery.length() == 0 && mfaFailureUnionAllQuery.length() == 0) {
            return "";
        } else if (idvUnionAllQuery.length() == 0 && mfaFailureUnionAllQuery.length() > 0) {
            unionQuery = "SELECT NAME FROM (" + mfaFailureUnionAllQuery.toString() + " ) AS MFAFailureUnionQuery" + " GROUP BY MFAFailureUnionQuery.NAME"; // No I18N
            return unionQuery;
        } else if (idvUnionAllQuery.length() > 0 && mfaFailureUnionAllQuery.length() == 0) {
            unionQuery = "SELECT NAME FROM (" + idvUnionAllQuery.toString() + " ) AS SSPAuditFailureUnionQuery" + " GROUP BY SSPAuditFailureUnionQuery.NAME"; // No I18N
            return unionQuery;
        } else if (idvUnionAllQuery.length() > 0 && mfaFailureUnionAllQuery.length() > 0) {
            resultQuery.append("SELECT ");
            resultQuery.append("SSPAuditUnionQuery.NAME AS SSPAuditUnionQuery_NAME, ");
            resultQuery.append("MFAAuditUnionQuery.NAME AS MFAAuditUnionQuery_NAME");
            resultQuery.append("  FROM ( ").append(idvUnionAllQuery).append(" ) AS SSPAuditUnionQuery ");
            resultQuery.append(" FULL OUTER JOIN (");
            resultQuery.append(mfaFailureUnionAllQuery).append(" ) AS MFAAuditUnionQuery ");
            resultQuery.append(" ON SSPAuditUnionQuery.NAME = MFAAuditUnionQuery.NAME"); // No I18N
            resultQuery.append(" GROUP BY SSPAuditUnionQuery.NAME, MFAAuditUnionQuery.NAME"); // No I18N
        }
        return resultQuery.toString();
    }

    /**
     * Helps to construct MFA Verification failure query
     *
     * EQUIVALENT QUERY:<br>
     * SELECT SSPMFAAudit.NAME FROM SSPMFAAudit inner join SSPAuthenticatorAudit on SSPMFAAudit.AUDIT_ID = SSPAuthenticatorAudit.AUDIT_ID inner join USERS on SSPMFAAudit.NAME = USERS.SAM_ACCOUNT_NAME WHERE <tt>status_type != 1</tt> AND SSPMFAAudit.DOMAIN_NAME=<>
     *
     * @param tableName SSPMFAAudit Table
     * @param authAuditTable SSPAuthenticatorAudit
     * @param countQueryMap Query construction param as Map
     *
     * @return SQL Query as String
     */
    private String getMFAUsageCountQuery(String tableName, String authAuditTable, Map countQueryMap) {
        StringBuffer sql = null;
        try {
            String domain = (String) countQueryMap.get("domain");
            long startTime = (Long) countQueryMap.get("startTime");
            long endTime = (Long) countQueryMap.get("endTime");
            sql = new StringBuffer("SELECT ").append(tableName).append(".NAME ").append(" FROM ").append(tableName).append(" inner join " + authAuditTable + " on ").append(tableName).append(".AUDIT_ID = " + authAuditTable + "." + "AUDIT_ID");
            if (domain != null) {
                String domainUsersTable = DomainUtil.getDomainUserTableName(domain);
                sql = sql.append(" inner join ").append(domainUsersTable).append(" on " + tableName + ".NAME = ").append(domainUsersTable).append(".SAM_ACCOUNT_NAME ");
            }
            sql = sql.append(" where ");
            int ouSize = 0;
            ArrayList ouList = null;
            if (countQueryMap.containsKey("OULIST")) {
                ouList = (ArrayList) countQueryMap.get("OULIST");
                ouSize = ouList.size();
            }
            if (ouSize > 0) {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                boolean inheritChildOUs = countQueryMap.containsKey("INHERIT_CHILD_OUS") ? (Boolean) countQueryMap.get("INHERIT_CHILD_OUS") : true;
                for (int i = 0; i < ouSize; i++) {
                    String ouName = (String) ouList.get(i);
                    // Blank OU names are skipped here, whereas the other builders skip only null
                    // entries.
                    if (!StringUtil.isEmpty(ouName)) {
                        if (i == 0) {
                            sql = sql.append(" (");
                        }
                        appendOUCriteria(sql, ouName, dbServerName, inheritChildOUs);
                        if (i != (ouSize - 1)) {
                            sql = sql.append(" OR ");
                        } else {
                            sql = sql.append(") and ");
                        }
                    }
                }
            }
            sql = sql.append(tableName).append(".TIME BETWEEN ").append(startTime).append(" and ").append(endTime);
            sql = sql.append(" and ").append(authAuditTable).append(".STATUS_TYPE != ").append(1).append(" and " + tableName + ".DOMAIN_NAME='").append(domain).append("'");
            // Grouping by NAME returns each failing user once per table, however many failures
            // they had.
            sql = sql.append(" GROUP BY ").append(tableName + "." + "NAME"); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getMFAUsageCountQuery  method:: ", e);
        }
        return (sql == null) ? "" : sql.toString();
    }

    /**
     * Under the free-tool license, an empty filter array is filled in place with four ACTION_NAME
     * "is" filters joined by OR (FILTER_CONDITION 1), so the report shows password and account
     * expiration notices by default. Through auditNotifyFilter they render roughly as AND
     * (ACTION_NAME = 'a' OR ACTION_NAME = 'b' OR ...). A non-empty array, or another license,
     * leaves the array unchanged.
     */
    public static void setDefaultFilterNotifyAudit(JSONArray filterArray) {
        try {
            JSONObject typeFil = null;
            if (LicenseUtil.isFreeToolModule() && filterArray.length() == 0) {
                String[] filterList = new String[]{
                    "{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton\"}", "{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton\"}", "{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton\"}", "{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expired_notification\"}"}; //No I18N
                for (String filter : filterList) {
                    typeFil = new JSONObject(filter);
                    filterArray.put(typeFil);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in setDefaultFilterNotifyAudit", e);
        }
    }

    /**
     * Counts one user's successful resets or unlocks in the range by loading matching rows from
     * the live SSPAudit table, then from each existing rotated table, and adding up the row
     * counts. auditType reset picks audit.action.reset_pwd and unlock picks audit.action.unlocked;
     * any other value searches TYPE = ''. The map needs Long startTime, endTime and userId. On an
     * error, the count gathered so far is returned.
     */
    public int getResetUnlockCount(Map countQueryMap, String auditType) {
        int reportCnt = 0;
        try {
            long startTime = (Long) countQueryMap.get("startTime");
            long endTime = (Long) countQueryMap.get("endTime");
            String domain = (String) countQueryMap.get("domain");
            Long userId = (Long) countQueryMap.get("userId");
            String tableName = "SSPAudit";
            String type = auditType.equals("reset") ? "audit.action.reset_pwd" : (auditType.equals("unlock") ? "audit.action.unlocked" : "");
            String accessModes[] = new String[]{"WebPage", "NApp_IOS", "NApp_Android", "MApp", "GINA"};
            if (ReportUtil.isAuditTableExist("SSPAudit")) {
                // Live-table conditions: this user, TIME bounded by startTime and endTime, STATUS
                // '1', the chosen TYPE, the success message key, and ACCESS_MODE among the five
                // listed modes.
                Criteria crit = new Criteria(Column.getColumn(tableName, "USER_ID"), userId, 0);
                crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), startTime, 4));
                crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), endTime, 6));
                crit = crit.and(new Criteria(Column.getColumn(tableName, "STATUS"), '1', 0));
                crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE"), type, 0));
                crit = crit.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), "adssp.common.text.success", 0));
                crit = crit.and(new Criteria(Column.getColumn(tableName, "ACCESS_MODE"), accessModes, 8));
                DataObject d = CommonUtil.getPersistence().get(tableName, crit);
                reportCnt = d.size(tableName);

                // Rotated tables are consulted only inside the live-table existence check above.
                DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, "SSPAudit"));
                if (!dataObject.isEmpty()) {
                    Iterator Itr = dataObject.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        tableName = (String) row.get("LOOKUP_TABLENAME");
                        if (ReportUtil.isAuditTableExist(tableName)) {
                            // Rotated-table conditions: the same user, time bounds, STATUS, TYPE
                            // and success message.
                            Criteria crite = new Criteria(Column.getColumn(tableName, "USER_ID"), userId, 0);
                            crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), startTime, 4));
                            crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), endTime, 6));
                            crite = crite.and(new Criteria(Column.getColumn(tableName, "STATUS"), '1', 0));
                            crite = crite.and(new Criteria(Column.getColumn(tableName, "TYPE"), type, 0));
                            crite = crite.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), "adssp.common.text.success", 0));
                            DataObject da = CommonUtil.getPersistence().get(tableName, crite);
                            // Rows are counted one by one here; the live table uses
                            // DataObject.size for the same count.
                            Iterator iter = da.getRows(tableName);
                            while (iter.hasNext()) {
                                Row ro = (Row) iter.next();
                                reportCnt++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getResetUnlockCount", e);
        }
        return reportCnt;
    }

    /**
     * Maps a quoted audit type token to a WHERE condition: TYPE tests for SSPAudit actions, or
     * access-mode and endpoint tests for MFA usage. Unlock and reset also match their automatic
     * variants, and change password also matches adssp.audit.change_pwd.umcp. Unlock, reset and
     * the agent cases need an exact match, while the others also match inside a longer list. Any
     * other value becomes TYPE IN (auditType), so it must already be a quoted comma-separated
     * list. Callers wrap the result in parentheses, which keeps its OR terms inside the
     * surrounding AND chain.
     */
    public String getWhereClause(String auditType, String reportId) {
        StringBuilder whereClause = null;
        if (auditType.equals("'audit.action.unlocked'")) {
            // Example: 'audit.action.unlocked' gives TYPE =  'audit.action.unlocked' OR TYPE =
            // 'audit.action.automatic_unlock'.
            whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'audit.action.automatic_unlock'"); //NO I18N
        } else if (auditType.equals("'audit.action.reset_pwd'")) {
            whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'audit.action.automatic_reset_pwd'"); //NO I18N
        } else if (auditType.contains("'audit.action.change_pwd'")) {
        	whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'adssp.audit.change_pwd.umcp'"); //NO I18N
    	} else if (auditType.contains("'END_POINT_MFA_USAGE'")) {
            // Endpoint usage covers the agent and RADIUS VPN access modes, or the endpoint ids
            // that MFAAudit.getMFAAccessEndPointID returns for OWA and VPN.
            whereClause = new StringBuilder("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'WinAgent' OR ").append("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'MACAgent' OR ").append("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'LinuxAgent' OR ").append("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'RadiusApp_VPN'  ").append(" OR SSPMFAEndpointModule").append(".ENDPOINT_ID= '").append(MFAAudit.getMFAAccessEndPointID("OWA")).append("' ").append(" OR SSPMFAEndpointModule").append(".ENDPOINT_ID= '").append(MFAAudit.getMFAAccessEndPointID("VPN")).append("' ");
        } else if (auditType.contains("'MOBILE_MFA_USAGE'")) {
            whereClause = new StringBuilder("SSPMFAAccessMode").append(".ACCESS_MODE_NAME= 'NApp_Android' OR ").append("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'NApp_IOS' OR ").append("SSPMFAAccessMode").append(".ACCESS_MODE_NAME = 'MWebApp'");
        } else if (auditType.equals("'AGENT_RESET_PASSWORD'")) {
            // Agent resets and unlocks are those recorded with the GINA, MAC or Linux access
            // modes.
            whereClause = new StringBuilder("TYPE = 'audit.action.reset_pwd' ").append(" AND ACCESS_MODE IN ('GINA','MAC','Linux') "); //NO I18N
        } else if (auditType.equals("'AGENT_UNLOCK_ACCOUNT'")) {
            whereClause = new StringBuilder("TYPE = 'audit.action.unlocked' ").append(" AND ACCESS_MODE IN ('GINA','MAC','Linux') "); //NO I18N
        } else {
            whereClause = new StringBuilder("TYPE IN (").append(auditType).append(")");
        }

        return whereClause.toString();
    }

    public String getWhereClause(String auditType) {
        return getWhereClause(auditType, "");
    }

    /**
     * Builds the self-service action union over SSPAudit and its rotated copies, with each
     * sub-query joined to AaaLogin and limited by getWhereClause(AUDIT_TYPE). FROM_TIME and
     * TO_TIME are parsed from strings, so a missing bound yields an empty string. The filter is
     * built once because action filters use unqualified columns, which fit every table.
     */
    public String getActionAuditUnionQuery(JSONObject inputHash) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = Long.valueOf(inputHash.optString("FROM_TIME", null)); // NO I18N
            long toTime = Long.valueOf(inputHash.optString("TO_TIME", null)); // NO I18N
            String filters = inputHash.optString("FILTER_ARRAY"); // NO I18N
            String searchString = inputHash.optString("SEARCH_STRING");
            String domainName = inputHash.optString("DOMAIN_NAME");
            String auditType = inputHash.optString("AUDIT_TYPE"); // NO I18N

            JSONArray ouArray = inputHash.optJSONArray("OULIST"); // No I18N
            JSONArray columnList = inputHash.optJSONArray("COLUMN_LIST"); // NO I18N
            boolean inheritChildOUs = inputHash.optBoolean("INHERIT_CHILD_OUS", true);

            ArrayList ouList = new ArrayList();
            if (ouArray != null && ouArray.length() > 0) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }

            String filterCrit = "";

            if (!filters.equalsIgnoreCase("")) {
                JSONArray filterArray = new JSONArray(new JSONTokener(filters));
                filterCrit = auditActionFilter(filterArray); // No I18N
            }

            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPAudit"));

            if (!dataObject.isEmpty()) {
                /**
                 * Get the corresponding table name from the meta table based on the filter time
                 */
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N

                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        // The where clause is rebuilt for each part but depends only on
                        // AUDIT_TYPE, so every part gets the same action restriction.
                        unionQuery.append(getActionSubQuery(lookUpTableName, inputHash, getWhereClause(auditType, inputHash.optString("REPORT_ID")), domainName, ouList, fromTime, toTime, inheritChildOUs)).append(filterCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList)); // No I18N
                    }
                }
            }
            //Real time table query - Query for Present Day data
            if (ReportUtil.isAuditTableExist("SSPAudit")) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                unionQuery.append(getActionSubQuery("SSPAudit", inputHash, getWhereClause(auditType, inputHash.optString("REPORT_ID")), domainName, ouList, fromTime, toTime, inheritChildOUs)).append(filterCrit).append(quickSearchQuery(searchString, "SSPAudit", columnList)); // No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getActionAuditUnionQuery", e);
        }
        return unionQuery.toString();
    }

    /**
     * Selects the COLUMN_LIST columns, qualifying SSPAudit ones with the physical table and
     * reading a DOMAIN_NAME column from its table's DOMAINNAME. Then come STATUS, AUDIT_ID,
     * LOGIN_ID and USER_ID, joined to AaaLogin on USER_ID and, in the domain branch, to the domain
     * user table as USERS. The text ends with AND TIME BETWEEN the bounds AND (whereClause), which
     * relies on the WHERE opened in the domain branch.
     */
    private String getActionSubQuery(String baseTable, JSONObject reportData, String whereClause, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOUs) {

        StringBuffer sql = new StringBuffer();
        try {
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");

            Integer reportId = reportData.optInt("REPORT_ID");

            sql = sql.append("SELECT ");
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                String columnTableName = (columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPAudit")) ? baseTable : columnObject.optString("TABLE_NAME"); // No I18N
                // NO_OF_ATTEMPT is skipped; getSSPActionGroupByQuery supplies it as COUNT(*).
                if (!columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NO_OF_ATTEMPT")) {
                    if (columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("DOMAIN_NAME")) {
                        sql.append(columnTableName + ".DOMAINNAME AS DOMAIN_NAME, ");
                    } else {
                        sql.append(columnTableName + "." + columnObject.optString("ATTRIB_COLUMN_NAME") + ", ");
                    }
                }
            }
            // Report ids 103, 403 and 404 also select TYPE. optInt reads a missing REPORT_ID as 0,
            // which adds nothing.
            if (103 == reportId || 403 == reportId || 404 == reportId) {
                sql = sql.append(baseTable + ".TYPE , ");
            }
            sql = sql.append(baseTable + ".STATUS, " + baseTable + ".AUDIT_ID, " + baseTable + ".LOGIN_ID, " + baseTable + ".USER_ID ").append(" FROM ").append(baseTable).append(" INNER JOIN AaaLogin ON (").append(baseTable).append(".USER_ID = AaaLogin.USER_ID)"); // No I18N

            if (domainName != null) {
                String domainTableName = DomainUtil.getDomainUserTableName(domainName);
                sql = sql.append(" INNER JOIN ").append(domainTableName).append(" USERS on AaaLogin.NAME = ").append("USERS.SAM_ACCOUNT_NAME"); // No I18N
                sql = sql.append(" WHERE AaaLogin.DOMAINNAME = '").append(domainName).append("'"); // No I18N
                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int i = 0; i < size; i++) {
                        String ouName = (String) ouList.get(i);
                        if (ouName != null) {
                            if (i == 0) {
                                sql.append(" AND ("); // No I18N
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOUs);
                            if (i != (size - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
            }
            sql = sql.append(" AND TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" AND (").append(whereClause).append(")"); // No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getActionSubQuery", e);
        }
        return sql.toString();
    }

    /**
     * Builds action filters with auditType OTHER_AUDIT and no table name. Status filters therefore
     * become the ERROR_MESSAGE/STATUS test from generateFilterQuery, and other columns stay
     * unqualified.
     */
    private String auditActionFilter(JSONArray filterArray) {
        String query = "";
        try {
            String actionQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N

            for (int i = 0; i < filterArray.length(); i++) {
                actionQuery += generateFilterQuery(filterArray.getJSONObject(i), "", dbServerName, i, "OTHER_AUDIT"); // No I18N
            }
            if (!actionQuery.equals("")) {
                query += " AND (" + actionQuery + ")";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in auditActionFilter", e);
        }
        return query;
    }

    /**
     * Helps to construct MFA Enrollment report query over SSPMFAEnrollmentAudit and its rotated tables
     *
     * @param inputData Query construction param as JSONObject
     *
     * @return SQL Query as String
     */
    public String getMFAEnrollmentAuditUnionQuery(JSONObject inputData) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = inputData.optLong("FROM_TIME");
            long toTime = inputData.optLong("TO_TIME");
            String filters = inputData.optString("FILTER_ARRAY");
            String searchString = inputData.optString("SEARCH_STRING");
            String domainName = inputData.optString("DOMAIN_NAME");
            // ACTION_TYPE BACKUP_CODE_USAGE switches every part to backup-code generation rows,
            // built by getBackupCodeUsageSubQuery with no authenticator table, as when
            // getBackupCodeUsageQuery calls this with that ACTION_TYPE. Other values build
            // ordinary enrollment rows.
            String reportType = inputData.optString("ACTION_TYPE", "");
            String whereClause = (!StringUtil.isEmpty(reportType) && "BACKUP_CODE_USAGE".equalsIgnoreCase(reportType.trim())) ? "SSPMFAEnrollmentAudit.AUTHENTICATOR_ID = '" + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID + "'" : ""; // NO I18N
            JSONArray ouArray = inputData.optJSONArray("OULIST");
            JSONArray columnList = inputData.optJSONArray("COLUMN_LIST");

            ArrayList ouList = new ArrayList();
            boolean inheritChildOUs = inputData.optBoolean("INHERIT_CHILD_OUS", true);
            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }
            JSONArray filterArray = new JSONArray();
            if (!StringUtil.isEmpty(filters)) {
                filterArray = new JSONArray(new JSONTokener(filters));
            }

            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPMFAEnrollmentAudit"));

            if (!dataObject.isEmpty()) {
                /**
                 * Get the corresponding table name from the meta table based on the filter time
                 */
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        String filterCrit = "";
                        String subQuery = "";

                        // Filters are rebuilt for each table because the MFA filter code qualifies
                        // columns with the physical table name.
                        if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
                            filterCrit = auditMFAUsageFilter(filterArray, inputData, lookUpTableName);
                            // The backup restriction names this table's own AUTHENTICATOR_ID, so
                            // each rotated table tests its own column.
                            subQuery = getBackupCodeUsageSubQuery(lookUpTableName, "", inputData, (lookUpTableName + ".AUTHENTICATOR_ID = '" + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID + "'"), domainName, ouList, fromTime, toTime, inheritChildOUs);
                        } else {
                            filterCrit = auditMFAEnrollmentFilter(filterArray, inputData, lookUpTableName);
                            subQuery = getMFAEnrollmentSubQuery(lookUpTableName, inputData, whereClause, domainName, ouList, fromTime, toTime, inheritChildOUs);
                        }
                        unionQuery.append(subQuery);
                        unionQuery.append(filterCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList)); // No I18N
                    }
                }
            }
            //Real time table query - Query for Present Day data
            if (ReportUtil.isAuditTableExist("SSPMFAEnrollmentAudit")) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                String filterCrit = "";
                String subQuery = "";

                if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
                    filterCrit = auditMFAUsageFilter(filterArray, inputData, "SSPMFAEnrollmentAudit");
                    subQuery = getBackupCodeUsageSubQuery("SSPMFAEnrollmentAudit", "", inputData, ("SSPMFAEnrollmentAudit.AUTHENTICATOR_ID = '" + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID + "'"), domainName, ouList, fromTime, toTime, inheritChildOUs);
                } else {
                    filterCrit = auditMFAEnrollmentFilter(filterArray, inputData, "SSPMFAEnrollmentAudit");
                    subQuery = getMFAEnrollmentSubQuery("SSPMFAEnrollmentAudit", inputData, whereClause, domainName, ouList, fromTime, toTime, inheritChildOUs);
                }
                unionQuery.append(subQuery);
                unionQuery.append(filterCrit).append(quickSearchQuery(searchString, "SSPMFAEnrollmentAudit", columnList)); // No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getMFAEnrollmentAuditUnionQuery method :: ", e);
        }
        return unionQuery.toString();
    }

    /**
     * Helps to construct MFA Enrollment report query
     *
     * @param baseTable SSPMFAEnrollmentAudit
     * @param reportData Query construction param as JSONObject
     * @param whereClause Condition param
     *
     * @return SQL Query as String
     */
    private String getMFAEnrollmentSubQuery(String baseTable, JSONObject reportData, String whereClause, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOus) {
        StringBuffer sql = new StringBuffer();
        try {
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");
            sql = sql.append("SELECT ");
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                // Enrollment rows join SSPMFAEnrollmentAuditModule, so a column the report lists
                // under SSPMFAEndpointModule is read from that table instead;
                // SSPMFAEnrollmentAudit columns take the physical table name.
                String columnTableName = columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPMFAEnrollmentAudit") ? baseTable : (columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPMFAEndpointModule") ? "SSPMFAEnrollmentAuditModule" : columnObject.optString("TABLE_NAME")); // No I18N
                sql.append(columnTableName + "." + columnObject.optString("ATTRIB_COLUMN_NAME")).append(", ");
            }
            // Appended after the report columns in the same way for every part, which keeps the
            // union members' column lists aligned. getMFAEnrollmentAuditGroupByQuery reads
            // AUTHENTICATOR_ID and ENROLLED_BY_DOMAIN_NAME by name.
            sql.append(baseTable + ".AUDIT_ID , " + baseTable + ".STATUS_TYPE , " + baseTable + ".AUTHENTICATOR_ID , " + baseTable + ".ENROLLED_BY_DOMAIN_NAME ");
            if (sql.length() > 0) {
                sql.append(" FROM " + baseTable).append(" INNER JOIN SSPMFAAuditType on ").append(baseTable).append(".").append("AUDIT_TYPE_ID").append(" = ").append("SSPMFAAuditType").append(".").append("AUDIT_TYPE_ID");
                sql.append(" INNER JOIN SSPMFAEnrollmentAuditModule on ").append(baseTable).append(".").append("MODULE_ID").append(" = ").append("SSPMFAEnrollmentAuditModule").append(".").append("MODULE_ID");
                sql.append(" INNER JOIN SSPMFAAccessMode on ").append(baseTable).append(".").append("ACCESS_MODE_ID").append(" = ").append("SSPMFAAccessMode").append(".").append("ACCESS_MODE_ID");
            }
            if (!StringUtil.isEmpty(domainName)) {
                Boolean isNonADDomain = com.calvodex.adssp.server.util.CommonUtil.isNonADDomain(domainName);
                // Non-AD domains join AaaLogin on NAME and also require its DOMAINNAME to match.
                // AD domains join the domain user table on SAM_ACCOUNT_NAME and test only the
                // audit table's DOMAIN_NAME.
                String domainTableName = isNonADDomain ? "AaaLogin" : DomainUtil.getDomainUserTableName(domainName);
                sql.append(" INNER JOIN " + domainTableName + " USERS on " + baseTable + ".NAME = USERS." + ((isNonADDomain) ? "NAME" : "SAM_ACCOUNT_NAME")); // NO I18N
                if (com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                    sql = sql.append(" WHERE " + baseTable + ".DOMAIN_NAME = '").append(domainName).append("'"); // NO I18N
                } else {
                    sql = sql.append(" WHERE USERS.DOMAINNAME = '").append(domainName).append("'").append(" AND ").append(baseTable).append(".").append("DOMAIN_NAME").append(" = '").append(domainName).append("'  "); // NO I18N
                }
                if (ouList != null) {
                    int OuSize = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int i = 0; i < OuSize; i++) {
                        String ouName = (String) ouList.get(i);
                        if (ouName != null) {
                            if (i == 0) {
                                sql.append(" AND ("); // No I18N
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOus);
                            if (i != (OuSize - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
            }
            // The time and where conditions begin with AND, so they rely on the WHERE opened in
            // the domain branch above.
            sql = sql.append(" AND " + baseTable + ".TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime);
            if (whereClause != null && whereClause.length() > 0) {
                sql = sql.append(" AND (").append(whereClause).append(")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getMFAEnrollmentSubQuery  method:: ", e);
        }
        return sql.toString();
    }

    /**
     * MFA Enrollment report filter query construction in search condition format
     *
     * @param filterArray JSONarray of filter params
     * @param reportData Report param for query construction
     *
     * @return SQL Query as String
     */
    private String auditMFAEnrollmentFilter(JSONArray filterArray, JSONObject reportData, String baseTable) {
        String query = "";
        try {
            String actionQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filterColObj = filterArray.getJSONObject(i);
                // The domain is passed so that NAME filters in AD domains go to
                // USERS.SAM_ACCOUNT_NAME, which the sub-query joins.
                actionQuery += generateFilterQuery(filterColObj, baseTable, dbServerName, i, "MFA_ENROLLMENT", reportData.optString("DOMAIN_NAME")); // No I18N
            }
            if (!StringUtil.isEmpty(actionQuery)) {
                query += " AND (" + actionQuery + ")";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in auditMFAEnrollmentFilter  method:: ", e);
        }
        return query;
    }

    /**
     * Helps to construct MFA Usage report query over SSPMFAAudit joined with SSPAuthenticatorAudit,
     * including their rotated tables
     *
     * @param inputData Query construction param as JSONObject
     *
     * @return SQL Query as String
     */
    public String getMFAUsageAuditUnionQuery(JSONObject inputData) {
        // What each part contains depends on ACTION_TYPE in inputData, which
        // constructMFAUsageAuditReportQuery reads; MFA_USAGE gives usage rows.
        return constructMFAUsageAuditReportQuery(inputData, "SSPMFAAudit", "SSPAuthenticatorAudit");
    }

    /**
     * Joins backup-code verifications from the usage tables with backup-code generations from the
     * enrollment tables in one UNION ALL. Both halves come from getBackupCodeUsageSubQuery, which
     * emits the same column list for both table kinds and fills gaps with literals, so the halves
     * stay union-compatible. Both are built from the same inputHash, so its ACTION_TYPE steers
     * both.
     */
    public String getBackupCodeUsageQuery(JSONObject inputHash) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            unionQuery.append(constructMFAUsageAuditReportQuery(inputHash, "SSPMFAAudit", "SSPAuthenticatorAudit"));
            if (unionQuery.length() > 0) {
                unionQuery.append(" UNION ALL ");
            }
            unionQuery.append(getMFAEnrollmentAuditUnionQuery(inputHash));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getBackupCodeUsageQuery  method:: ", e);
        }
        return unionQuery.toString();
    }

    /**
     * Helps to construct Backup Code Usage report query
     *
     * @param baseTableName SSPMFAAudit or SSPMFAEnrollmentAudit
     * @param authAuditTableName SSPAuthenticatorAudit, or empty for enrollment tables
     * @param inputData Query construction param as JSONObject
     * @param whereClause Condition param
     * @param domainName Domain Name
     * @param ouList OU List
     * @param fromTime From time
     * @param toTime To Time
     * @param inheritChildOus Boolean param
     *
     * @return SQL Query as String
     */
    private String getBackupCodeUsageSubQuery(String baseTableName, String authAuditTableName, JSONObject inputData, String whereClause, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOus) {
        StringBuffer subQuery = new StringBuffer();
        try {
            JSONArray columnList = inputData.optJSONArray("COLUMN_LIST");
            subQuery = subQuery.append("SELECT ");
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                String columnName = columnObject.optString("ATTRIB_COLUMN_NAME");

                // ENROLLED_BY always yields two columns, so both table kinds keep the same column
                // count. Usage rows show the user NAME as ENROLLED_BY with an empty domain, and
                // enrollment rows show their own two columns.
                if ("ENROLLED_BY".equalsIgnoreCase(columnName)) {
                    if (baseTableName.contains("SSPMFAAudit")) {
                        subQuery.append(baseTableName + "." + "NAME" + " AS ENROLLED_BY , " + "'' AS ENROLLED_BY_DOMAIN_NAME"); // No i18n
                    } else {
                        subQuery.append(baseTableName + "." + columnName + ", " + baseTableName + ".ENROLLED_BY_DOMAIN_NAME");
                    }
                } else if (columnName.equalsIgnoreCase("STATUS_MESSAGE") && !StringUtil.isEmpty(authAuditTableName)) {
                    subQuery.append(authAuditTableName + "." + columnName);
                } else if (columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("TIME") && !StringUtil.isEmpty(authAuditTableName)) { // No i18n
                    subQuery.append(authAuditTableName + ".TIME");
                } else if ((columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPMFAAudit"))) {
                    subQuery.append(baseTableName + "." + columnName);
                } else if (columnObject.optString("TABLE_NAME").equalsIgnoreCase("ACCESS_IP")) { // No i18n
                    subQuery.append(baseTableName + "." + columnName);
                } else if (columnName.equalsIgnoreCase("AUDIT_TYPE_DISPLAY_NAME")) { // No i18n
                    // The audit type is a literal chosen by table kind: verification for usage
                    // tables, generation for enrollment tables.
                    subQuery.append("'" + (baseTableName.contains("SSPMFAAudit") ? "Backup Code Verification" : "Backup Code Generation") + "' AS AUDIT_TYPE_DISPLAY_NAME"); // No i18n
                } else if (columnName.equalsIgnoreCase("MODULE_DISPLAY_NAME")) { // No i18n
                    subQuery.append((baseTableName.contains("SSPMFAAudit") ? "SSPMFAEndpointModule" : "SSPMFAEnrollmentAuditModule") + "." + columnName); // No i18n
                } else {
                    subQuery.append(columnObject.optString("TABLE_NAME") + "." + columnName);
                }
                subQuery.append(" , ");
            }

           // AUDIT_ID closes the select list for every part.
           subQuery.append(baseTableName + ".AUDIT_ID ");
            if (subQuery.length() > 0) {
                subQuery.append(" FROM " + baseTableName).append(" INNER JOIN SSPMFAAuditType on ").append(baseTableName).append(".AUDIT_TYPE_ID = ").append("SSPMFAAuditType").append(".AUDIT_TYPE_ID"); // No I18N
                if (!StringUtil.isEmpty(authAuditTableName)) {
                    subQuery.append(" INNER JOIN ").append(authAuditTableName).append(" on ").append(baseTableName).append(".").append("AUDIT_ID").append(" = ").append(authAuditTableName).append(".").append("AUDIT_ID"); // No I18N
                }
                // Usage tables join SSPMFAEndpointModule on ENDPOINT_MODULE_ID, and enrollment
                // tables join SSPMFAEnrollmentAuditModule on MODULE_ID. A name containing
                // SSPMFAAudit marks a usage table; SSPMFAEnrollmentAudit does not contain that
                // text.
                String moduleTableName = baseTableName.contains("SSPMFAAudit") ? "SSPMFAEndpointModule" : "SSPMFAEnrollmentAuditModule";
                subQuery.append(" INNER JOIN ").append(moduleTableName).append(" on ").append(baseTableName).append(".").append(baseTableName.contains("SSPMFAAudit") ? "ENDPOINT_MODULE_ID" : "MODULE_ID").append(" = ").append(moduleTableName).append(".").append("MODULE_ID"); // No I18N
                subQuery.append(" INNER JOIN SSPMFAAccessMode on ").append(baseTableName).append(".").append("ACCESS_MODE_ID").append(" = ").append("SSPMFAAccessMode").append(".").append("ACCESS_MODE_ID"); // No I18N
            }

            if (!StringUtil.isEmpty(domainName)) {
                boolean isNonADDomain = com.calvodex.adssp.server.util.CommonUtil.isNonADDomain(domainName);
                String domainTableName = isNonADDomain ? "AaaLogin" : DomainUtil.getDomainUserTableName(domainName);
                subQuery.append(" INNER JOIN " + domainTableName + " USERS on " + baseTableName + ".NAME = USERS." + ((isNonADDomain) ? "NAME" : "SAM_ACCOUNT_NAME")); // NO I18N
                if (com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                    subQuery = subQuery.append(" WHERE " + baseTableName + ".DOMAIN_NAME = '").append(domainName).append("'");
                } else {
                    subQuery = subQuery.append(" WHERE USERS.DOMAINNAME = '").append(domainName).append("'").append(" AND ").append(baseTableName).append(".").append("DOMAIN_NAME").append(" = '").append(domainName).append("'  "); // NO I18N
                }

                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int i = 0; i < size; i++) {
                        String ouName = (String) ouList.get(i);
                        if (ouName != null) {
                            if (i == 0) {
                                subQuery.append(" AND (");
                            }
                            appendOUCriteria(subQuery, ouName, dbServerName, inheritChildOus);
                            if (i != (size - 1)) {
                                subQuery.append(" OR ");
                            } else {
                                subQuery.append(")");
                            }
                        }
                    }
                }
            }
            // The time range applies to the authenticator table when there is one, and otherwise
            // to the base table.
            subQuery = subQuery.append(" AND (" + (StringUtil.isEmpty(authAuditTableName) ? baseTableName : authAuditTableName) + ".TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(")");
            if (whereClause != null && whereClause.length() > 0) {
                subQuery = subQuery.append(" AND (").append(whereClause).append(")");
            }
            // For usage tables, the backup authenticator test is also applied directly to the
            // authenticator table.
            if (!StringUtil.isEmpty(authAuditTableName)) {
                subQuery = subQuery.append(" AND ").append(authAuditTableName).append(".AUTHENTICATOR_ID = " + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getBackupCodeUsageSubQuery  method:: ", e);
        }
        return subQuery.toString();
    }

    /**
     * MFA usage report query construction for SSPMFAAudit and SSPAuthenticatorAudit table
     *
     * @param baseTable SSPMFAAudit
     * @param authAuditTableName SSPAuthenticatorAudit
     * @param reportData Report param
     * @param whereClause Condition param
     * @param domainName Domain Name
     * @param ouList OU list
     * @param fromTime From time
     * @param toTime To time
     * @param inheritChildOUs Boolean param
     *
     * @return SQL Query as String
     */
    private String getMFAUsageSubQuery(String baseTable, String authAuditTableName, JSONObject reportData, String whereClause, String domainName, ArrayList ouList, long fromTime, long toTime, boolean inheritChildOUs) {
        StringBuffer sql = new StringBuffer();
        try {
            JSONArray columnList = reportData.optJSONArray("COLUMN_LIST");
            sql = sql.append("SELECT ");
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.optJSONObject(i);
                String columnTableName = columnObject.optString("TABLE_NAME").equalsIgnoreCase("SSPMFAAudit") ? baseTable : (columnObject.optString("TABLE_NAME").contains("SSPAuthenticatorAudit") ? authAuditTableName : columnObject.optString("TABLE_NAME")); // No I18N
                String columnName = columnObject.optString("ATTRIB_COLUMN_NAME");
                // AUTHENTICATOR_CONFIG_NAME is selected only for report 118, and NO_OF_ATTEMPT
                // never; getMFAUsageGroupByQuery supplies the count.
                if ((!columnName.equalsIgnoreCase("AUTHENTICATOR_CONFIG_NAME") || 118 == reportData.optInt("REPORT_ID")) && !columnName.equalsIgnoreCase("NO_OF_ATTEMPT")) {
                    sql.append(columnTableName + "." + columnName + ", ");
                }
            }
            if (118 == reportData.optInt("REPORT_ID")) {
                // Report 118 also selects the authenticator id, its status type, and its time as
                // AUTH_FAILURE_TIME.
                sql.append(authAuditTableName + ".AUTHENTICATOR_ID, " + authAuditTableName + ".STATUS_TYPE, " + authAuditTableName + ".TIME AS AUTH_FAILURE_TIME , "); //NO I18N
            }
            // BASE_TABLE is a literal naming each row's physical table. The default shape of
            // getMFAUsageGroupByQuery groups by it, so rows from different rotated tables never
            // merge.
            sql.append(baseTable + ".AUDIT_ID, '" + baseTable + "' AS BASE_TABLE "); //NO I18N
            if (sql.length() > 0) {
                // The LEFT JOIN keeps MFA rows that have no authenticator row, unless the where
                // clause tests authenticator columns.
                sql.append(" FROM " + baseTable).append(" LEFT JOIN " + authAuditTableName + " on " + baseTable + ".AUDIT_ID = " + authAuditTableName + ".AUDIT_ID");

                sql.append(" INNER JOIN SSPMFAEndpointModule on ").append(baseTable).append(".").append("ENDPOINT_MODULE_ID").append(" = ").append("SSPMFAEndpointModule").append(".").append("MODULE_ID"); //NO I18N
                sql.append(" INNER JOIN SSPMFAAccessMode on ").append(baseTable).append(".").append("ACCESS_MODE_ID").append(" = ").append("SSPMFAAccessMode").append(".").append("ACCESS_MODE_ID"); //NO I18N
            }
            if (domainName != null) {
                Boolean isNonADDomain = com.calvodex.adssp.server.util.CommonUtil.isNonADDomain(domainName);
                String domainTableName = isNonADDomain ? "AaaLogin" : DomainUtil.getDomainUserTableName(domainName);
                sql.append(" INNER JOIN " + domainTableName + " USERS on " + baseTable + ".NAME = USERS." + ((isNonADDomain) ? "NAME" : "SAM_ACCOUNT_NAME")); // NO I18N
                if (com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                    sql = sql.append(" WHERE " + baseTable + ".DOMAIN_NAME = '").append(domainName).append("'"); // NO I18N
                } else {
                    sql = sql.append(" WHERE USERS.DOMAINNAME = '").append(domainName).append("'").append(" AND ").append(baseTable).append(".").append("DOMAIN_NAME").append(" = '").append(domainName).append("'  "); // NO I18N
                }
                if (ouList != null) {
                    int size = ouList.size();
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); // No I18N
                    for (int i = 0; i < size; i++) {
                        String ouName = (String) ouList.get(i);
                        if (ouName != null) {
                            if (i == 0) {
                                sql.append(" AND (");
                            }
                            appendOUCriteria(sql, ouName, dbServerName, inheritChildOUs);
                            if (i != (size - 1)) {
                                sql.append(" OR ");
                            } else {
                                sql.append(")");
                            }
                        }
                    }
                }
            }
            // Report 118 filters on the authenticator table's TIME, and the other reports on the
            // MFA table's TIME.
            if (118 == reportData.optInt("REPORT_ID")) {
                sql = sql.append(" AND " + authAuditTableName + ".TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime);
            } else {
                sql = sql.append(" AND " + baseTable + ".TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime);
            }
            if (whereClause != null && whereClause.length() > 0) {
                sql = sql.append(" AND (").append(whereClause).append(")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getMFAUsageSubQuery  method:: ", e);
        }
        return sql.toString();
    }

    /**
     * Filter condition fetching for Application access and user provisioning audit reports
     *
     * @param filterArray Filter param in Jsonarray
     * @param baseTable Base table name
     *
     * @return SQL query as String
     */
    private String auditApplicationsReportFilter(JSONArray filterArray, String baseTable) {
        String query = "";
        try {
            String filterQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            for (int index = 0; index < filterArray.length(); index++) {
                JSONObject eachFilter = filterArray.getJSONObject(index);
                String filterColumnName = eachFilter.optString("COLUMN_NAME");
                if (filterColumnName.equalsIgnoreCase("ERROR_MESSAGE")) {
                    // Status filters move to the numeric success column: ACCESS_STATUS for access
                    // tables and IS_SUCCESS for provisioning tables, with value 1 for
                    // adssp.common.text.success and 0 for anything else. Example: ERROR_MESSAGE is
                    // adssp.common.text.failure becomes ACCESS_STATUS = '0'. The change is made in
                    // the caller's array.
                    eachFilter.put("COLUMN_NAME", (baseTable.contains("IDMFAppAccessAudit")) ? "ACCESS_STATUS" : "IS_SUCCESS");
                    eachFilter.put("FILTER_VALUE", (eachFilter.optString("FILTER_VALUE").equalsIgnoreCase("adssp.common.text.success")) ? "1" : "0");
                }
                filterQuery += generateFilterQuery(eachFilter, baseTable, dbServerName, index, "APPLICATIONS_AUDIT");
            }
            if (!filterQuery.equals("")) {
                query = " AND (" + filterQuery + ")";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in auditApplicationFilter", e);
        }
        return query;
    }

    /**
     * Filter Query construction for MFA Usage report
     *
     * @param filterArray Filter param as JSONArray
     * @param reportData Report Param as JSONObject
     * @param baseTableName String as Base Table Name
     *
     * @return SQL query as String
     */
    private String auditMFAUsageFilter(JSONArray filterArray, JSONObject reportData, String baseTableName) {
        String query = "";
        try {
            String actionQuery = "";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filterColObj = filterArray.getJSONObject(i);
                // ACTION_TYPE, MFA_USAGE when absent, decides the status and column handling in
                // generateFilterQuery. The domain enables the AD NAME rename.
                actionQuery += generateFilterQuery(filterColObj, baseTableName, dbServerName, i, reportData.optString("ACTION_TYPE", "MFA_USAGE"), reportData.optString("DOMAIN_NAME"));
            }
            if (!StringUtil.isEmpty(actionQuery)) {
                query += " AND (" + actionQuery + ")";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in auditMFAUsageFilter  method:: ", e);
        }
        return query;
    }

    /**
     * MFA usage audit report query construction when join tables are SSPMFAAudit and SSPAuthenticatorAudit
     *
     * @param inputData Report parameter
     * @param baseTableName String as base table name
     * @param authAuditTableName String contains Authentication audit table name
     *
     * @return SQL string
     */
    public String constructMFAUsageAuditReportQuery(JSONObject inputData, String baseTableName, String authAuditTableName) {
        StringBuffer unionQuery = new StringBuffer();
        try {
            long fromTime = inputData.optLong("FROM_TIME");
            long toTime = inputData.optLong("TO_TIME");
            String filters = inputData.optString("FILTER_ARRAY");
            String searchString = inputData.optString("SEARCH_STRING");
            String domainName = inputData.optString("DOMAIN_NAME");
            // AUDIT_TYPE defaults to null and is trimmed below, so a request without it throws
            // there and the method returns an empty string.
            String auditType = inputData.optString("AUDIT_TYPE", null);  // No I18N
            String reportType = inputData.optString("ACTION_TYPE", "");  // No I18N
            JSONArray ouArray = inputData.optJSONArray("OULIST");
            JSONArray columnList = inputData.optJSONArray("COLUMN_LIST");
            // Report 118 skips the audit type clause; the other reports restrict rows through
            // getWhereClause.
            String whereClause = !StringUtil.isEmpty(auditType.trim()) && 118 != inputData.optInt("REPORT_ID") ? getWhereClause(auditType) : ""; // NO I18N

            ArrayList ouList = new ArrayList();
            boolean inheritChildOUs = inputData.optBoolean("INHERIT_CHILD_OUS", true);
            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }

            JSONArray filterArray = new JSONArray();
            if (!StringUtil.isEmpty(filters)) {
                filterArray = new JSONArray(new JSONTokener(filters));
            }

            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTableName));
            if (!dataObject.isEmpty()) {
                DataObject authTableDataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, authAuditTableName));

                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    // Each rotated MFA table is paired with the authenticator table of the same
                    // suffix, taken from the meta rows fetched once above. Both tables must exist
                    // for the pair to be used.
                    Row authTableDataObjectRow = authTableDataObject.getRow("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), authAuditTableName + lookUpTableName.substring(lookUpTableName.lastIndexOf("_")), 0));
                    String authTableName = (String) authTableDataObjectRow.get("LOOKUP_TABLENAME");
                    if (ReportUtil.isAuditTableExist(lookUpTableName) && ReportUtil.isAuditTableExist(authTableName)) {
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }

                        String filterCrit = null;
                        String subQuery = null;
                        if ("MFA_USAGE".equalsIgnoreCase(reportType)) {
                            filterCrit = auditMFAUsageFilter(filterArray, inputData, lookUpTableName);
                            // For verification failures, the clause is replaced in each part with
                            // a STATUS_TYPE != 1 test on that part's own authenticator table. The
                            // live part below does the same with the live authenticator table.
                            if (auditType.contains("'MFA_VERIFICATION_FAILURE'")) {
                                whereClause = new StringBuilder().append("(").append(authTableName).append(".").append("STATUS_TYPE").append(" != ").append(1).append(") ").toString();
                            }
                            subQuery = getMFAUsageSubQuery(lookUpTableName, authTableName, inputData, whereClause, domainName, ouList, fromTime, toTime, inheritChildOUs);
                        } else if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
                            filterCrit = auditMFAUsageFilter(filterArray, inputData, lookUpTableName);
                            // Backup-code usage rows are restricted to the backup authenticator on
                            // this part's authenticator table.
                            subQuery = getBackupCodeUsageSubQuery(lookUpTableName, authTableName, inputData, (authTableName + ".AUTHENTICATOR_ID = '" + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID + "'"), domainName, ouList, fromTime, toTime, inheritChildOUs);
                        }
                        unionQuery.append(subQuery);
                        unionQuery.append(filterCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList)); // No I18N
                    }
                }
            }
            //Real time table query - Query for Present Day data
            if (ReportUtil.isAuditTableExist(baseTableName)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                String filterCrit = "";
                String subQuery = "";

                if ("MFA_USAGE".equalsIgnoreCase(reportType)) {
                    filterCrit = auditMFAUsageFilter(filterArray, inputData, baseTableName);
                    if (auditType.contains("'MFA_VERIFICATION_FAILURE'")) {
                        whereClause = new StringBuilder().append("(").append(authAuditTableName).append(".").append("STATUS_TYPE").append(" != ").append(1).append(") ").toString();
                    }
                    subQuery = getMFAUsageSubQuery(baseTableName, authAuditTableName, inputData, whereClause, domainName, ouList, fromTime, toTime, inheritChildOUs);
                } else if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
                    filterCrit = auditMFAUsageFilter(filterArray, inputData, baseTableName);
                    subQuery = getBackupCodeUsageSubQuery(baseTableName, authAuditTableName, inputData, (authAuditTableName + ".AUTHENTICATOR_ID = '" + MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID + "'"), domainName, ouList, fromTime, toTime, inheritChildOUs);
                }
                unionQuery.append(subQuery);
                unionQuery.append(filterCrit).append(quickSearchQuery(searchString, baseTableName, columnList));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in constructMFAUsageAuditReportQuery method :: ", e);
        }
        return unionQuery.toString();
    }

    /**
     * Looks up status for given AUDIT_IDs across the base table and its rotated copies.
     * STATUS_MESSAGE and STATUS_TYPE are aliased to ERROR_MESSAGE and STATUS, matching the columns
     * of getAuditStatusQuery. auditIds is a ready comma-separated list placed inside IN ( ); for
     * example, 11,12 gives WHERE AUDIT_ID IN (11,12). Each rotated part ends with UNION ALL, and
     * the live part closes the chain.
     */
    public String getMFAEnrollmentAuditStatusQuery(String baseTable, JSONObject inputHash, String auditIds) {
        StringBuffer statusQuery = new StringBuffer();
        try {
            long fromTime = inputHash.optLong("FROM_TIME"); // NO I18N
            long toTime = inputHash.optLong("TO_TIME");// NO I18N
            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        statusQuery.append("SELECT STATUS_MESSAGE AS ERROR_MESSAGE, STATUS_TYPE AS STATUS, AUDIT_ID FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ") UNION ALL "); // NO I18N
                    }
                }
            }

            if (ReportUtil.isAuditTableExist(baseTable)) {
                statusQuery.append("SELECT STATUS_MESSAGE AS ERROR_MESSAGE, STATUS_TYPE AS STATUS, AUDIT_ID FROM " + baseTable + " WHERE AUDIT_ID IN (" + auditIds + ")"); // NO I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getMFAEnrollmentAuditStatusQuery method ::", e);
        }
        return statusQuery.toString();
    }

    /**
     * Same shape and aliases as getMFAEnrollmentAuditStatusQuery, for whichever MFA base table is
     * passed.
     */
    public String getMFAUsageAuditStatusQuery(String baseTable, JSONObject inputHash, String auditIds) {
        StringBuffer statusQuery = new StringBuffer();
        try {
            long fromTime = inputHash.optLong("FROM_TIME"); // NO I18N
            long toTime = inputHash.optLong("TO_TIME");// NO I18N
            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        statusQuery.append("SELECT STATUS_MESSAGE AS ERROR_MESSAGE, STATUS_TYPE AS STATUS, AUDIT_ID FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ") UNION ALL ");
                    }
                }
            }
            if (ReportUtil.isAuditTableExist(baseTable)) {
                statusQuery.append("SELECT STATUS_MESSAGE AS ERROR_MESSAGE, STATUS_TYPE AS STATUS, AUDIT_ID FROM " + baseTable + " WHERE AUDIT_ID IN (" + auditIds + ")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getMFAUsageAuditStatusQuery method ::", e);
        }
        return statusQuery.toString();
    }

    /**
     * The same chain for tables that already have ERROR_MESSAGE and STATUS columns, such as
     * SSPAudit.
     */
    public String getAuditStatusQuery(String baseTable, JSONObject inputHash, String auditIds) {
        StringBuffer statusQuery = new StringBuffer();
        try {
            long fromTime = inputHash.optLong("FROM_TIME"); // NO I18N
            long toTime = inputHash.optLong("TO_TIME");// NO I18N
            // Get the corresponding table names from the meta table based on the filter time
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ") UNION ALL "); // NO I18N
                    }
                }
            }
            if (ReportUtil.isAuditTableExist(baseTable)) {
                statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + baseTable + " WHERE AUDIT_ID IN (" + auditIds + ")"); // NO I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getAuditStatusQuery method ::", e);
        }
        return statusQuery.toString();
    }

    /**
     * Status lookup for application access on the fixed IDMFAppAccessAudit tables. It matches
     * auditIds against ACCESS_ID and aliases REMARKS, ACCESS_STATUS and ACCESS_ID to the common
     * names.
     */
    public String getApplicationAccessStatusQuery(JSONObject inputHash, String auditIds) {
        StringBuffer statusQuery = new StringBuffer();
        try {
            String baseTable = "IDMFAppAccessAudit";
            long fromTime = inputHash.optLong("FROM_TIME"); // NO I18N
            long toTime = inputHash.optLong("TO_TIME");// NO I18N
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        statusQuery.append("SELECT REMARKS as ERROR_MESSAGE, ACCESS_STATUS as STATUS, ACCESS_ID as AUDIT_ID FROM " + lookUpTableName + " WHERE ACCESS_ID IN (" + auditIds + ") UNION ALL ");
                    }
                }
            }
            if (ReportUtil.isAuditTableExist(baseTable)) {
                statusQuery.append("SELECT REMARKS as ERROR_MESSAGE, ACCESS_STATUS as STATUS, ACCESS_ID as AUDIT_ID FROM " + baseTable + " WHERE ACCESS_ID IN (" + auditIds + ")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getApplicationAccessStatusQuery method :: " + e.getMessage(), e);
        }
        return statusQuery.toString();
    }

    /**
     * Status lookup for provisioning. It matches auditIds against UNIQUE_ID and aliases STATUS,
     * IS_SUCCESS and UNIQUE_ID to ERROR_MESSAGE, STATUS and AUDIT_ID.
     */
    public String getUserProvisioningStatusQuery(JSONObject inputHash, String auditIds) {
        StringBuffer statusQuery = new StringBuffer();
        try {
            String baseTable = "SSPAppUserProvisionDetails";
            long fromTime = inputHash.optLong("FROM_TIME"); // NO I18N
            long toTime = inputHash.optLong("TO_TIME");// NO I18N
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SSPMETATABLE"); // No I18N

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); // No I18N
                    if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                        statusQuery.append("SELECT STATUS as ERROR_MESSAGE, IS_SUCCESS as STATUS, UNIQUE_ID as AUDIT_ID FROM " + lookUpTableName + " WHERE UNIQUE_ID IN (" + auditIds + ") UNION ALL ");
                    }
                }
            }
            if (ReportUtil.isAuditTableExist(baseTable)) {
                statusQuery.append("SELECT STATUS as ERROR_MESSAGE, IS_SUCCESS as STATUS, UNIQUE_ID as AUDIT_ID FROM " + baseTable + " WHERE UNIQUE_ID IN (" + auditIds + ")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserProvisioningStatusQuery method :: " + e.getMessage(), e);
        }
        return statusQuery.toString();
    }

    /**
     * Groups enrollment rows by every displayed attribute except time, keeping the latest TIME and
     * the highest AUDIT_ID and counting rows as NO_OF_ATTEMPT. The sub-query must expose every
     * listed column, including SCHEDULE_NAME, so the report's COLUMN_LIST has to supply the ones
     * the sub-query does not add itself. Sorting defaults to TIME ascending.
     */
    public String getMFAEnrollmentAuditGroupByQuery(StringBuffer subQuery, JSONObject reportData) {
        StringBuffer completeQuery = new StringBuffer();
        String selectQuery = "";
        completeQuery.append("SELECT NAME, POLICY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_HOST_NAME, ACCESS_IP,  MAX(TIME) as TIME, AUTHENTICATOR_CONFIG_NAME, AUTHENTICATOR_ID, ENROLLED_BY, ENROLLED_BY_DOMAIN_NAME, SCHEDULE_NAME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM ("); //NO I18N
        completeQuery.append(subQuery);
        completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP, groupQuery.AUTHENTICATOR_CONFIG_NAME, groupQuery.AUTHENTICATOR_ID, groupQuery.ENROLLED_BY, groupQuery.ENROLLED_BY_DOMAIN_NAME, groupQuery.SCHEDULE_NAME");

        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /**
     * Builds one of three shapes. Backup-code usage also groups by TIME and STATUS_MESSAGE and
     * counts nothing. Report 118 groups by authenticator and counts attempts. Other usage reports
     * group by TIME, BASE_TABLE and STATUS_MESSAGE, so only rows identical down to their time and
     * source table merge. Sorting defaults to TIME ascending.
     */
    public String getMFAUsageGroupByQuery(String reportType, StringBuffer subQuery, JSONObject reportData) {
        StringBuffer completeQuery = new StringBuffer();
        String selectQuery = "";
        if ("BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
            completeQuery.append("SELECT NAME, POLICY_NAME, AUDIT_TYPE_DISPLAY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_HOST_NAME, ACCESS_IP, ENROLLED_BY, ENROLLED_BY_DOMAIN_NAME, TIME as TIME, MAX(AUDIT_ID) AS AUDIT_ID, STATUS_MESSAGE FROM (");
            completeQuery.append(subQuery);
            completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.AUDIT_TYPE_DISPLAY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ENROLLED_BY, groupQuery.ENROLLED_BY_DOMAIN_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP, groupQuery.TIME, groupQuery.STATUS_MESSAGE");
        } else if (118 == reportData.optInt("REPORT_ID")) {
            completeQuery.append("SELECT NAME, POLICY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_HOST_NAME, ACCESS_IP, AUTHENTICATOR_ID, AUTHENTICATOR_CONFIG_NAME, MAX(TIME) as TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (");
            completeQuery.append(subQuery);
            completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP, groupQuery.AUTHENTICATOR_ID, groupQuery.AUTHENTICATOR_CONFIG_NAME");
        } else {
            completeQuery.append("SELECT NAME, POLICY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, BASE_TABLE AS BASE_TABLE, ACCESS_HOST_NAME, ACCESS_IP, TIME as TIME, MAX(AUDIT_ID) AS AUDIT_ID, STATUS_MESSAGE, COUNT(*) AS NO_OF_ATTEMPT FROM (");
            completeQuery.append(subQuery);
            completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP,groupQuery.TIME, groupQuery.BASE_TABLE, groupQuery.STATUS_MESSAGE");
        }
        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /*
     * Group by query for self service action audits
     */
    public String getSSPActionGroupByQuery(StringBuffer subQuery, JSONObject reportData) {
        StringBuffer completeQuery = new StringBuffer();
        String selectQuery = "";
        // One row per user, login, IP, host and action type, with the latest TIME, the highest
        // AUDIT_ID and COUNT(*) as NO_OF_ATTEMPT. NAME, HOST, IP and TYPE must come from
        // COLUMN_LIST or the report-id TYPE column, alongside the LOGIN_ID and USER_ID that
        // getActionSubQuery always adds. Sorting defaults to TIME ascending.
        completeQuery.append("SELECT NAME, LOGIN_ID, USER_ID, HOST, IP, TYPE, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM ("); //NO I18N
        completeQuery.append(subQuery);
        completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.IP, groupQuery.LOGIN_ID, groupQuery.USER_ID,groupQuery.HOST, groupQuery.TYPE");

        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /**
     * Groups user attempts by login name, IP, domain, policy, CA_RULE_NAME, host and type, keeping
     * the latest TIME and the highest AUDIT_ID and counting rows as NO_OF_ATTEMPT. Sorting
     * defaults to TIME ascending.
     */
    public String getUserAttemptsGroupByQuery(StringBuffer subQuery, JSONObject reportData) {
        StringBuffer completeQuery = new StringBuffer();
        String selectQuery = "";
        completeQuery.append("SELECT LOGIN_NAME, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME, HOST, IP, MAX(TIME) as TIME, TYPE, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM ("); //NO I18N
        completeQuery.append(subQuery);
        completeQuery.append(") AS groupQuery GROUP BY groupQuery.LOGIN_NAME, groupQuery.IP, groupQuery.DOMAIN_NAME, groupQuery.POLICY_NAME, groupQuery.CA_RULE_NAME, groupQuery.HOST, groupQuery.TYPE");

        String sortColumn = reportData.optString("SORT_COLUMN", "TIME");
        boolean ascending = reportData.optBoolean("ASCENDING", true);

        selectQuery = addSortColumn(completeQuery.toString(), sortColumn, ascending);
        return selectQuery;
    }

    /**
     * @param sql the object to which ou name details have to be appended
     * @param ouName the ou name to be matched in the database
     * @param dbServerName used to add the escape clause for mysql and mssql
     * @param inheritChildOUs true to match the DN string suffix (including child OUs), false to match the canonical OU name exactly
     */
    private static void appendOUCriteria(StringBuffer sql, String ouName, String dbServerName, boolean inheritChildOUs) {
        if (inheritChildOUs) {
            // With inheritance, any DN that ends with the OU's DN matches, so the OU and
            // everything beneath it are included; for example, OU=A,DC=d also matches
            // CN=u,OU=B,OU=A,DC=d. Without inheritance, the canonical name must equal OU_NAME
            // exactly.
            sql.append(" DN_STRING like '%").append(QueryUtil.escapeDBSpecificSpecialChars(ouName, 2)).append("'"); //no i18n
        } else {
            String ouCanonicalName = StringUtil.getCanonicalName(ouName);
            sql.append(" OU_NAME ='").append(QueryUtil.escapeDBSpecificSpecialChars(ouCanonicalName, 0)).append("'"); //no i18n
        }
        // Only the inherited form uses LIKE, so only it gets an escape clause. On MySQL and SQL
        // Server that clause names backslash as the LIKE escape character. The MySQL literal holds
        // two backslashes because MySQL string literals also treat backslash as an escape.
        if (inheritChildOUs && "mysql".equalsIgnoreCase(dbServerName)) {
            sql.append(" escape '\\\\'"); //No I18N
        } else if (inheritChildOUs && "mssql".equalsIgnoreCase(dbServerName)) {
            sql.append(" escape '\\'");
        }
    }
}
