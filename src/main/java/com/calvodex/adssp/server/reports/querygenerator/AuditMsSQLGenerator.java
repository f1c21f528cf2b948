/*
 * Builds SQL Server query text for self-service audit reports and runs the follow-up lookups that
 * attach per-audit status messages. A report query is made in two layers: the inherited
 * generateQuery yields an inner query, which is stored in the subQuery buffer, and a type-specific
 * method wraps it in a grouping query. The previous-attempt queries and the MFA failure status
 * query later embed that same buffer, so generateQuery must run first for the same report type.
 * getStatusMessage runs a framed report query, collects its AUDIT_ID values and fills the caller's
 * map from a second query. The remaining methods emit DDL and catalog lookups used when audit
 * tables are created, renamed or checked.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditMsSQLGenerator extends AuditQueryGenerator {
    /**
     * Inner query of the most recent report built through generateQuery. Each *AuditQuery method
     * replaces it, and the get*Attempts methods and getMFAFailureReportStatusQuery read it back,
     * so this instance carries state from one call to the next and every report type shares it.
     */
    private StringBuffer subQuery = new StringBuffer();
    private static Logger logger = Logger.getLogger(AuditMsSQLGenerator.class.getName());

    /**
     * Dispatches on the report type, ignoring case. Any type not listed here, such as SSP_ACTION,
     * goes to actionAuditQuery, and MFA_USAGE and BACKUP_CODE_USAGE share one builder. Every
     * builder returns null when the inherited inner query is empty or an exception is caught, so
     * callers can receive null.
     */
    @Override
    public String generateQuery(String reportType, JSONObject inputHash) throws Exception {
        String sqlQuery = "";
        if("USER_ATTEMPTS".equalsIgnoreCase(reportType)) {
            sqlQuery = userAttemptsAuditQuery(reportType, inputHash);
        } else if("NOTIFICATION".equalsIgnoreCase(reportType)) {
            sqlQuery = notifyAuditQuery(reportType, inputHash);
        } else if("APPLICATION_ACCESS".equalsIgnoreCase(reportType)) {
            sqlQuery = applicationAccessAuditQuery(reportType, inputHash);
        } else if ("USER_PROVISIONING".equalsIgnoreCase(reportType)) {
            sqlQuery = userProvisioningAuditQuery(reportType, inputHash);
        }else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType)) {
            sqlQuery = MFAEnrollmentAuditQuery(reportType, inputHash);
        }else if("MFA_USAGE".equalsIgnoreCase(reportType) || "BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)) {
            sqlQuery = MFAUsageAuditQuery(reportType, inputHash);
        } else{
            sqlQuery = actionAuditQuery(reportType, inputHash);
        }
        logger.log(Level.INFO, "Report Type :: "+ reportType +".  Generated SQL Query string is :: ", sqlQuery);
        return sqlQuery;
    }

    /**
     * Returns a parameterised query for drilling into the earlier attempts behind one grouped
     * report row. The caller binds the ? placeholders in the order they appear. Each variant wraps
     * the current subQuery, so it reflects the last generateQuery call. Types not matched fall to
     * getActionAttempts.
     */
    @Override
    public String getPreviousAttemptQuery(String reportType) {
        String sqlQuery = "";
        if("USER_ATTEMPTS".equalsIgnoreCase(reportType)) {
            sqlQuery = getUserAttempts();
        } else if("NOTIFICATION".equalsIgnoreCase(reportType)) {
            sqlQuery = getNotifyAttempts();
        } else if("APPLICATION_ACCESS".equalsIgnoreCase(reportType)) {
            sqlQuery = getApplicationAccessAttempts();
        } else if ("USER_PROVISIONING".equalsIgnoreCase(reportType)) {
            sqlQuery = getUserProvisioningAttempts();
        } else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType)){
            sqlQuery = getMFAEnrollmentAttempts();
        } else if("MFA_USAGE".equalsIgnoreCase(reportType)){
            sqlQuery = getMFAUsageAttempts();
        } else{
            sqlQuery = getActionAttempts();
        }
        return sqlQuery;
    }

    /**
     * Unlike the other builders, this one passes the report type on to the grouping step, so
     * MFA_USAGE and BACKUP_CODE_USAGE can be told apart there.
     */
    public String MFAUsageAuditQuery(String reportType, JSONObject inputHash){
        String sq = null;
        try {
            // The buffer is replaced only when it already holds text, so after the append it
            // contains just this call's inner query and nothing from an earlier report.
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() > 0) {
                sq = getMFAUsageGroupByQuery(reportType, subQuery, inputHash);
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception in MFAUsageAuditQuery method ::", e);
        }
        return sq;
    }

    /**
     * Same two-layer pattern as the other builders, with MFA enrollment grouping. It returns null
     * when the inner query is empty or an exception is caught.
     */
    public String MFAEnrollmentAuditQuery(String reportType, JSONObject reportData){
        String sq = null;
        try {
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, reportData));
            if (subQuery.length() > 0) {
                sq = getMFAEnrollmentAuditGroupByQuery(subQuery, reportData);
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception in MFAEnrollmentAuditQuery :: ", e);
        }
        return sq;
    }


    /**
     * Default builder for action audits. The subQuery it leaves behind is what getActionAttempts
     * later extends with a TYPE condition.
     */
    public String actionAuditQuery(String reportType, JSONObject inputHash) {
        String sq = null;
        try {
            if (subQuery.length() > 0) {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() > 0) {
                sq = getSSPActionGroupByQuery(subQuery, inputHash);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in actionAuditQuery method ::", e);
        }
        return sq;
    }

    /**
     * Groups notification audit rows by action, notification type, name, schedule and category.
     * Each group reports its latest TIME and AUDIT_ID, and its row count as SENT_COUNT. Example:
     * three sends of one action to one name under one schedule become one row with SENT_COUNT 3
     * and the highest AUDIT_ID of the three. The inner query must expose all the columns named in
     * the outer select.
     */
    public String notifyAuditQuery(String reportType, JSONObject inputHash){
        String sq = null;
        try
        {

            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            subQuery.append(super.generateQuery(reportType, inputHash));
            if(subQuery.length() > 0)
            {
                completeQuery.append("SELECT ACTION_NAME,NOTIFICATION_CATEGORY, NOTIFICATION_TYPE, NAME, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID,SCHEDULE_NAME, COUNT(*) as SENT_COUNT FROM (");
                completeQuery.append(subQuery);
                completeQuery.append(") AS mainQuery");
                completeQuery.append(" GROUP BY mainQuery.ACTION_NAME, mainQuery.NOTIFICATION_TYPE, mainQuery.NAME,  mainQuery.SCHEDULE_NAME, mainQuery.NOTIFICATION_CATEGORY");
                // org.json's optString returns an empty string rather than null for a missing key,
                // so this branch runs whenever an inner query exists. optBoolean yields false when
                // ASCENDING is absent.
                String sortColumn = inputHash.optString("SORT_COLUMN");
                if (sortColumn != null)
                {
                    boolean ascending = inputHash.optBoolean("ASCENDING");
                    sq = addSortColumn(completeQuery.toString(), sortColumn, ascending);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in notifyAuditQuery method ::", e);
        }
        return sq;
    }

    /**
     * Builds a UNION ALL over each notification audit table that may hold the given audit ids: the
     * archived tables that SSPMETATABLE lists for the time range, plus the live table.
     * NOTIFICATION_SENT_TO is decrypted inside the query with SQL Server's decryptbykeyautocert
     * under the certificate named there, then cast to NVARCHAR(4000). auditIds must already be a
     * comma-separated list such as "5, 9, 12". If an exception is caught, whatever text was built
     * so far is returned, possibly empty.
     */
    public String getNotifyStatusQuery(JSONObject inputHash, String auditIds){
        StringBuffer statusQuery = new StringBuffer();
        try{
            long fromTime = inputHash.optLong("FROM_TIME");
            long toTime = inputHash.optLong("TO_TIME");
            boolean isSSPSTEMAILAUDIT = inputHash.optBoolean("isSSPSTEMAILAUDIT");
            DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
            if(!isSSPSTEMAILAUDIT) {
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("SSPMETATABLE");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");

                        // Each existing archived table adds a select that ends in UNION ALL, and
                        // the live-table select appended afterwards closes the chain. Tables that
                        // isAuditTableExist reports as missing are skipped.
                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            statusQuery.append("SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME" + " FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ") UNION ALL ");
                        }
                    }
                }
                if (ReportUtil.isAuditTableExist("SSPNotificationAudit")) {
                    statusQuery.append("SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN (" + auditIds + ")");
                }
            }
            // With isSSPSTEMAILAUDIT set, both the SSPSTEMailAudit tables and the
            // SSPNotificationAudit tables are queried, archived ones before the live one in each
            // case. In this branch a separator is added only when text already exists, so the
            // first select has no leading UNION ALL.
            if(isSSPSTEMAILAUDIT) {
                DataObject backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
                if (!backUpObj.isEmpty()) {
                    Iterator Itr = backUpObj.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");

                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            if (statusQuery.length() > 0) {
                                statusQuery.append(" UNION ALL ");
                            }
                            statusQuery.append(" SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME" + " FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ")");
                        }
                    }
                }
                if (ReportUtil.isAuditTableExist("SSPSTEMailAudit")) {
                    if (statusQuery.length() > 0) {
                        statusQuery.append(" UNION ALL ");
                    }
                    statusQuery.append(" SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPSTEMailAudit WHERE AUDIT_ID IN (" + auditIds + ")");
                }

                // A second metadata lookup, this time for SSPNotificationAudit, so that regular
                // notification rows are included alongside the SSPSTEMailAudit rows.
                backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
                if (!backUpObj.isEmpty()) {
                    Iterator Itr = backUpObj.getRows("SSPMETATABLE");
                    while (Itr.hasNext()) {
                        Row row = (Row) Itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");

                        if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                            if (statusQuery.length() > 0) {
                                statusQuery.append(" UNION ALL ");
                            }
                            statusQuery.append(" SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME" + " FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ")");
                        }
                    }
                }
                if (ReportUtil.isAuditTableExist("SSPNotificationAudit")) {
                    if (statusQuery.length() > 0) {
                        statusQuery.append(" UNION ALL ");
                    }
                    statusQuery.append(" SELECT ERROR_MESSAGE, convert(NVARCHAR(4000), decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL, NOTIFICATION_SENT_TO)) AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN (" + auditIds + ")");
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getNotifyStatusQuery method :: ", e);
        }
        return statusQuery.toString();
    }

    /**
     * Fills statusMap with status details for the rows that framedQuery returns. It first runs
     * framedQuery and joins each AUDIT_ID into a list like "5, 9, 12". It then picks a status
     * query by actionType, runs it and stores one entry per audit id. Exceptions are logged, not
     * thrown, so after a failure the map keeps whatever was put before the error. The finally
     * block closes the connection and statement.
     */
    @Override
    public void getStatusMessage(String framedQuery, Map statusMap,String actionType,JSONObject inputHash) {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSetObj = null;
        try{
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // An empty framedQuery leaves statusMap untouched.
            if(!StringUtil.isEmpty(framedQuery)){
                StringBuffer auditIds = new StringBuffer();
                resultSetObj = QueryUtil.executeQuery(
                        "Getting value from tables", statement, framedQuery, Boolean.valueOf(false));
                while (resultSetObj.next()) {
                    Long auditId = null;
                    // If reading one row's AUDIT_ID fails, the error is logged and the loop moves
                    // on to the next row.
                    try {
                        if(auditIds.length() > 0){
                            auditIds.append(", ");
                        }
                        auditId = resultSetObj.getLong("AUDIT_ID");
                        auditIds.append(auditId);
                    } catch (SQLException sqlEx) {
                        logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
                    }
                }
                String statusQuery = "";
                // With no audit ids, statusQuery stays empty and no second query runs.
                if(auditIds.length() > 0){
                    if(actionType.equalsIgnoreCase("NOTIFICATION")){
                        statusQuery = getNotifyStatusQuery(inputHash, auditIds.toString());
                    }else if("APPLICATION_ACCESS".equalsIgnoreCase(actionType)){
                        statusQuery = getApplicationAccessStatusQuery(inputHash, auditIds.toString());
                    }else if("USER_PROVISIONING".equalsIgnoreCase(actionType)){
                        statusQuery = getUserProvisioningStatusQuery(inputHash, auditIds.toString());
                    }else if("MFA_ENROLLMENT".equalsIgnoreCase(actionType)){
                        statusQuery = getMFAEnrollmentAuditStatusQuery("SSPMFAEnrollmentAudit",inputHash, auditIds.toString());
                    }else if("MFA_USAGE".equalsIgnoreCase(actionType) && 118 == inputHash.optInt("REPORT_ID")){
                        statusQuery = getMFAFailureReportStatusQuery(inputHash, framedQuery, auditIds.toString());
                       logger.log(Level.INFO , " MFA Verification failure report status message query ::  "+statusQuery);
                           resultSetObj = QueryUtil.executeQuery(
                                "Getting MFA Verification failure value from tables", statement, statusQuery);
                        while (resultSetObj.next()) {
                            String errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                            String authId = resultSetObj.getString("AUTHENTICATOR_ID");
                           String auditId = resultSetObj.getString("AUDIT_ID");
                            if(statusMap.containsKey(auditId)){
                              JSONObject auditStatus =  (JSONObject)statusMap.get(auditId);
                              auditStatus.put(authId,errorMsgValue);
                            }
                            else{
                                JSONObject auditStatus = new JSONObject();
                                auditStatus.put(authId,errorMsgValue);
                                statusMap.put(auditId,auditStatus);

                            }
                        }
                    }else if("MFA_USAGE".equalsIgnoreCase(actionType)){
                        statusQuery = getMFAUsageAuditStatusQuery("SSPMFAAudit", inputHash, auditIds.toString());
                    }else if("BACKUP_CODE_USAGE".equalsIgnoreCase(actionType)){
                        // Backup code usage has no status lookup, and the empty query skips the
                        // pass below.
                        statusQuery = "";
                    }
                    else{
                        // Every remaining type reads SSPUserAttemptsAudit for USER_ATTEMPTS and
                        // SSPAudit otherwise.
                        statusQuery = getAuditStatusQuery(actionType.equalsIgnoreCase("USER_ATTEMPTS")?"SSPUserAttemptsAudit":"SSPAudit", inputHash, auditIds.toString());
                    }
                }
                // This pass runs only while the map is still empty, so a map that already holds
                // entries, from the caller or from the branch above, is left as it is.
                if(!StringUtil.isEmpty(statusQuery) && statusMap.isEmpty()){
                    resultSetObj = QueryUtil.executeQuery(
                            "Getting value from tables", statement, statusQuery);
                    while (resultSetObj.next()) {
                        ArrayList statusList = new ArrayList();
                        int statusValue = 1;
                        Long auditIdValue = 0L;
                        String errorMsgValue = "";
                        String notificationSentTo = "";
                        JSONObject notifyType = new JSONObject();
                        try {
                            // Notification rows merge under a Long audit id key. One audit can
                            // have several rows, and each adds ACTION_NAME mapped to
                            // [ERROR_MESSAGE, recipient], with "-" used when the recipient is
                            // null. The continue skips the list handling below.
                            if(actionType.equalsIgnoreCase("NOTIFICATION")){
                                errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                                notificationSentTo = resultSetObj.getObject("NOTIFICATION_SENT_TO")!=null?resultSetObj.getString("NOTIFICATION_SENT_TO"):"-";
                                auditIdValue = resultSetObj.getLong("AUDIT_ID");
                                if(statusMap.get(auditIdValue)!=null){
                                    notifyType = (JSONObject)statusMap.get(auditIdValue);
                                }
                                notifyType.put(resultSetObj.getString("ACTION_NAME"), new JSONArray().put(errorMsgValue).put(notificationSentTo));
                                statusMap.put(auditIdValue, notifyType);
                                continue;
                            }else{
                                // Other types store the list [ERROR_MESSAGE, STATUS]. STATUS is
                                // read as an int for SSP_ACTION, USER_ATTEMPTS, MFA_ENROLLMENT and
                                // MFA_USAGE, as a boolean for APPLICATION_ACCESS and
                                // USER_PROVISIONING, and left out for any other type. A later row
                                // with the same AUDIT_ID replaces the earlier list.
                                errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                                statusList.add(errorMsgValue);
                                if(actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS") || "MFA_ENROLLMENT".equalsIgnoreCase(actionType) || "MFA_USAGE".equalsIgnoreCase(actionType)){
                                    statusValue = resultSetObj.getInt("STATUS");
                                    statusList.add(statusValue);
                                }else if(actionType.equalsIgnoreCase("APPLICATION_ACCESS") || actionType.equalsIgnoreCase("USER_PROVISIONING") ){
                                    statusList.add(resultSetObj.getBoolean("STATUS"));
                                }
                            }
                            auditIdValue = resultSetObj.getLong("AUDIT_ID");
                            statusMap.put(auditIdValue, statusList);
                        } catch (SQLException sqlEx) {
                            logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
                        }
                    }
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getStatusMessage ", e);
        }finally {
            DBUtil.closeQuietly(connection, resultSetObj, statement);
        }
    }

    /**
     * Appends "AND TYPE= ? )" straight after subQuery, so subQuery must end inside its WHERE
     * clause for the AND to extend it. The closing parenthesis then ends the derived table
     * PRETIMETEMP. Placeholders in order: TYPE, LOGIN_ID, USER_ID, HOST, IP. Rows come newest
     * first.
     */
    private String getActionAttempts(){
        StringBuffer sq = null;
        try {
            sq = new StringBuffer("SELECT LOGIN_ID, ERROR_MESSAGE, USER_ID, HOST, IP, STATUS, TIME from ( ").append(subQuery).append("AND TYPE= ? ) "+" PRETIMETEMP where PRETIMETEMP.LOGIN_ID=? "+ "AND PRETIMETEMP.USER_ID = ? AND PRETIMETEMP.HOST =? AND PRETIMETEMP.IP =? ORDER BY TIME DESC");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getActionAttempts ", e);
        }
        return sq!=null?sq.toString():null;
    }

    /**
     * Placeholders in order: NAME, AUTHENTICATOR_CONFIG_NAME, ACCESS_MODE_DISPLAY_NAME,
     * ACCESS_HOST_NAME, MODULE_DISPLAY_NAME, ACCESS_IP. STATUS_MESSAGE and STATUS_TYPE are renamed
     * to ERROR_MESSAGE and STATUS, the column names the other attempt queries return. Rows with
     * equal TIME are ordered by STATUS descending.
     */
    private String getMFAEnrollmentAttempts(){
        StringBuffer sq = null;
        try {
            sq = new StringBuffer( "SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  TIME from ( ").append(subQuery).append(") RESULT_QUERY  WHERE (")
                    .append(" RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND ")
                    .append("RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =?) ORDER BY TIME DESC, STATUS DESC");
        }catch(Exception e){
            logger.log(Level.SEVERE, " Exception in getMFAEnrollmentAttempts ", e);
        }
        return sq!=null?sq.toString():null;
    }

    /**
     * Same filter and placeholders as the enrollment variant, but TIME is taken from
     * AUTH_FAILURE_TIME, so the rows are ordered by failure time.
     */
    private String getMFAUsageAttempts(){
        StringBuffer sq = null;
        try {
            sq = new StringBuffer( "SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  AUTH_FAILURE_TIME AS TIME from ( ").append(subQuery).append(") RESULT_QUERY WHERE ")
                    .append(" ( RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND ")
                    .append("RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =? ) ORDER BY TIME DESC, STATUS DESC");
        }catch(Exception e){
            logger.log(Level.SEVERE, " Exception in getMFAUsageAttempts ", e);
        }
        return sq!=null?sq.toString():null;
    }

    /**
     * NAME is compared case-insensitively because both sides are lowered. Placeholders in order:
     * ACTION_NAME, NOTIFICATION_TYPE, NAME, SCHEDULE_NAME, NOTIFICATION_CATEGORY, which are the
     * grouping columns of notifyAuditQuery.
     */
    private String getNotifyAttempts(){
        StringBuffer sq = null;
        try {
            sq = new StringBuffer("SELECT AUDIT_ID, ERROR_MESSAGE, NOTIFICATION_SENT_TO, TIME, ACTION_NAME,NOTIFICATION_CATEGORY,  SCHEDULE_NAME from ( ").append(subQuery).append(") "+" PRETIMETEMP WHERE  ACTION_NAME =? AND NOTIFICATION_TYPE = ? AND LOWER(NAME) =LOWER(?) AND SCHEDULE_NAME = ? AND NOTIFICATION_CATEGORY = ? ORDER BY TIME DESC");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getNotifyAttempts ", e);
        }
        return sq!=null?sq.toString():null;
    }

    /**
     * TYPE is the first placeholder, followed by LOGIN_NAME, DOMAIN_NAME, HOST, IP, POLICY_NAME
     * and CA_RULE_NAME. Only the column side of LOGIN_NAME is lowered, so the bound login name
     * must already be lower case to match.
     */
    private String getUserAttempts() {

        StringBuffer sq = null;
        try {
            sq = new StringBuffer("SELECT AUDIT_ID, LOGIN_NAME, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME, ERROR_MESSAGE, HOST, IP, STATUS, TIME from ( ").append(subQuery).append(") "+" PRETIMETEMP where "+" TYPE= ? AND LOWER(PRETIMETEMP.LOGIN_NAME)=? AND PRETIMETEMP.DOMAIN_NAME = ? AND PRETIMETEMP.HOST =? "+ "AND PRETIMETEMP.IP =? AND PRETIMETEMP.POLICY_NAME =? AND PRETIMETEMP.CA_RULE_NAME =? ORDER BY TIME DESC");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getUserAttempts ", e);
        }
        return sq!=null?sq.toString():null;
    }

    /**
     * ACCESS_STATUS is exposed as STATUS. Placeholders in order: NAME, POLICY_NAME,
     * APPLICATION_NAME, MODULE, HOST, IS_IDP_INITIATED, IP.
     */
    private String getApplicationAccessAttempts() {
        StringBuffer sq = null;
        try {

            sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, MODULE, ERROR_MESSAGE, HOST, IP, ACCESS_STATUS as STATUS, TIME from ( ").append(subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=?")
                    .append(" AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.MODULE =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IS_IDP_INITIATED=? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getApplicationAccessAttempts method :: " + e.getMessage(), e);
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * IS_SUCCESS is exposed as STATUS. Placeholders in order: NAME, POLICY_NAME, APPLICATION_NAME,
     * HOST, IP.
     */
    private String getUserProvisioningAttempts() {
        StringBuffer sq = null;
        try {

            sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, PROVISION_OPERATION, ERROR_MESSAGE, HOST, IP, IS_SUCCESS as STATUS, TIME from ( ").append(subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=?")
                    .append(" AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getUserProvisioningAttempts method :: " + e.getMessage(), e);
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * Wraps the inherited count query. For most reports it groups the inner rows by user_id and
     * counts the groups: inner rows for users 7, 7 and 9 give 2. The MFA_VERIFICATION_FAILURE
     * type, whose map value includes the surrounding single quotes, counts every inner row
     * instead. An empty inherited query is returned unchanged. A missing reportType raises an
     * exception that is logged, and the unwrapped inherited query is returned.
     */
    @Override
    public String getCountQuery(Map countQueryMap) {
        String cntQuery = "";
        try {
            cntQuery = super.getCountQuery(countQueryMap);
            if(!StringUtil.isEmpty(cntQuery)) {
                String reportType = (String) countQueryMap.get("reportType");
                if(reportType.equalsIgnoreCase("'MFA_VERIFICATION_FAILURE'")) {
                    cntQuery = "select count(*) from (" + cntQuery + ") as count_table";
                }
                else {
                    cntQuery = "select user_id from (" + cntQuery + ") as number_attempts group by user_id";
                    cntQuery = "select count(user_id) from (" + cntQuery + ") as count_table";
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getCountQuery ", e);
        }
        return cntQuery;
    }

    /**
     * Pages a query with ROW_NUMBER: the outer SELECT gets TOP endIndex and a row number, and the
     * wrapper keeps rows startIndex+1 to endIndex. Example: startIndex 20 and numOfObjects 10 give
     * TOP 30 and ROWNUM BETWEEN 21 AND 30. The sort is DESC when "desc" appears anywhere in the
     * lowercased query text. Otherwise no direction is written, so SQL Server sorts ascending.
     */
    @Override
    public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn) {
        int endIndex = (startIndex+numOfObjects);
        String sorting = "";
        if (query.toLowerCase().indexOf("desc") != -1) {
            sorting = "DESC";
        }
        // The grouped report queries expose time and counts as aggregates, so the window ordering
        // uses the matching aggregate expression: TIME becomes MAX(TIME), and NO_OF_ATTEMPT and
        // SENT_COUNT become COUNT(*).
        if(sortColumn.equalsIgnoreCase("TIME")) {
            sortColumn = "MAX(TIME)";
        }
        else if(sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT") || sortColumn.equalsIgnoreCase("SENT_COUNT")) {
            sortColumn = "COUNT(*)";
        }
        // replaceFirst takes its first argument as a regex and changes only the first "SELECT " it
        // finds, matching case, which must therefore be the outermost select.
        query = query.replaceFirst("SELECT ", "SELECT TOP " + endIndex + " ROW_NUMBER() OVER (ORDER BY " + sortColumn +" "+ sorting +") AS ROWNUM, ");
        String finalQuery = "SELECT * FROM (" + query + ") AS limitQuery WHERE limitQuery.ROWNUM BETWEEN " + (startIndex + 1) + " AND " + endIndex;
        return finalQuery;
    }

    /**
     * Renames the table through SQL Server's sp_rename procedure. The trailing semicolon lets the
     * caller chain further statements.
     */
    @Override
    public String moveOrRenameQuery(String tableName, String newTableName) {
        String sq = "SP_RENAME " + tableName + ", " + newTableName + "; ";
        return sq;
    }

    /**
     * A non-empty result means the column exists. OBJECT_ID resolves the table name, and the N
     * prefixes make both literals Unicode.
     */
    @Override
    public String getColumnExistQuery(String tableName, String columnName) {
        String sql = "SELECT * FROM SYS.COLUMNS WHERE NAME = N'" + columnName + "' AND OBJECT_ID = OBJECT_ID(N'"+ tableName +"')";
        return sql;
    }

    /**
     * Returns DDL for four audit tables, with several statements joined by semicolons. Any other
     * table name yields an empty string. newFKName names the foreign key constraint of SSPAudit
     * and SSPSTEMailAudit and is not used for the other two tables.
     */
    public String createTableQuery(String tableName, String newFKName) {
        String createQuery = "";
        if (tableName.equalsIgnoreCase("SSPAudit")) {
            createQuery = "CREATE TABLE SSPAudit (LOGIN_ID bigint NOT NULL default '0', "+
                    "HOST NVARCHAR(255) default NULL, "+
                    "IP NVARCHAR(100) default NULL, "+
                    "USER_ID bigint NOT NULL default '0', "+
                    "TIME bigint default '0', TYPE NVARCHAR(100) default NULL, "+
                    "STATUS int NOT NULL default '0', "+
                    "ERROR_MESSAGE NVARCHAR(2000), "+
                    "ACCESS_MODE NVARCHAR(20), AUDIT_ID bigint NOT NULL, "+
                    "PRIMARY KEY  (AUDIT_ID), "+
                    "CONSTRAINT "+newFKName+" FOREIGN KEY (LOGIN_ID) REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE);";

            createQuery = createQuery + "CREATE INDEX HOSTIndex ON SSPAudit(HOST); CREATE INDEX IPIndex ON SSPAudit(IP);";
            // The LOGIN_ID index name is derived from newFKName through getFKIndexName, so each
            // new foreign key name gives a new index name.
            createQuery = createQuery + "CREATE INDEX "+ getFKIndexName(newFKName) +" ON SSPAudit(LOGIN_ID);";

        } else if(tableName.equalsIgnoreCase("SSPNotificationAudit")) {    //No I18N
            createQuery = "CREATE TABLE SSPNotificationAudit (NAME NVARCHAR(50) default NULL, "+
                    "DOMAIN_NAME NVARCHAR(250) default NULL, "+
                    "NOTIFICATION_TYPE NVARCHAR(200) NOT NULL, "+
                    "ACTION_NAME NVARCHAR(200) NOT NULL, "+
                    "TIME bigint default '0', "+
                    "DELIVERED_TIME bigint NOT NULL default '0', "+
                    "ERROR_MESSAGE NVARCHAR(2000), "+
                    "AUDIT_ID bigint NOT NULL, "+
                    "PRIMARY KEY  (AUDIT_ID));";

            createQuery = createQuery + "CREATE INDEX NAMEIndex ON SSPNotificationAudit(NAME);" +
                    "CREATE INDEX DOMAIN_NAMEIndex ON SSPNotificationAudit(DOMAIN_NAME);" +
                    "CREATE INDEX NOTIFICATION_TYPEIndex ON SSPNotificationAudit(NOTIFICATION_TYPE);" +
                    "CREATE INDEX ACTION_NAMEIndex ON SSPNotificationAudit(ACTION_NAME)";
        } else if(tableName.equalsIgnoreCase("SSPSTEMailAudit")) { //No I18N
            // Deleting a sspstedeliverystatus row cascades to its mail audit rows. TIME and
            // DELIVERED_TIME default to -1 here, while the other tables default to 0.
            createQuery = "CREATE TABLE SSPSTEMailAudit (AUDIT_ID bigint NOT NULL, "+
                    "USER_UNIQUE_ID bigint NOT NULL, "+
                    "OBJECT_GUID NVARCHAR(2000), "+
                    "NAME NVARCHAR(250) NOT NULL, "+
                    "DOMAIN_NAME NVARCHAR(2000), "+
                    "NOTIFICATION_TYPE NVARCHAR(2000), "+
                    "ACTION_NAME NVARCHAR(2000), "+
                    "TIME bigint NOT NULL default '-1', "+
                    "DELIVERED_TIME bigint NOT NULL default '-1', "+
                    "STATUS int NOT NULL, "+
                    "ERROR_MESSAGE NVARCHAR(2000), "+
                    "PRIMARY KEY  (AUDIT_ID), "+
                    "CONSTRAINT "+newFKName+" FOREIGN KEY (USER_UNIQUE_ID) REFERENCES sspstedeliverystatus (USER_UNIQUE_ID) ON DELETE CASCADE)";
        } else if(tableName.equalsIgnoreCase("SSPUserAttemptsAudit")) {

            createQuery = "CREATE TABLE "+ tableName + " (LOGIN_NAME NVARCHAR(255) NOT NULL, DOMAIN_NAME NVARCHAR(250) default NULL, " +
                    "HOST NVARCHAR(255) default NULL, IP NVARCHAR(100) default NULL, POLICY_NAME NVARCHAR(250) default NULL, " +
                    "CA_RULE_NAME NVARCHAR(250) default NULL, TIME bigint default '0', TYPE NVARCHAR(100) default NULL, " +
                    "STATUS int NOT NULL default '0', ERROR_MESSAGE NVARCHAR(2000), ACCESS_MODE NVARCHAR(20), "+
                    "AUDIT_ID bigint, PRIMARY KEY  (AUDIT_ID));";

            // LOGIN_NAME and TYPE are indexed because getUserAttempts filters on these columns.
            createQuery = createQuery + "CREATE INDEX LOGIN_NAMEIndex ON " + tableName + "(LOGIN_NAME);"+
                    "CREATE INDEX TYPEIndex ON " + tableName + "(TYPE);";
        }
        logger.log(Level.INFO, "creating table for ..."+ tableName +" & qry is :::"+createQuery);
        return createQuery;
    }

    /**
     * Selects audit rows of one TYPE within an inclusive TIME range, joined to AaaLogin on USER_ID
     * to add the domain and login name. The values are concatenated into the text, with auditType
     * inside single quotes. TOP 100 PERCENT keeps every row. On an exception the stack trace is
     * printed and null is returned.
     */
    public String getActionSubQuery(String baseTable, String auditType, long fromTime, long toTime) {
        StringBuffer sql = null;
        try {
            sql = new StringBuffer("SELECT TOP 100 PERCENT AaaLogin.DOMAINNAME as DOMAIN_NAME, AaaLogin.NAME, "+baseTable+".LOGIN_ID, "+baseTable+".USER_ID, HOST, IP, TYPE, TIME AS TIME, AUDIT_ID" + " FROM ").append(baseTable).append(" INNER JOIN AaaLogin ON (").append(baseTable).append(".USER_ID = AaaLogin.USER_ID)")
                    .append(" WHERE " +"TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" AND " +"( TYPE = '").append(auditType).append("')");
        }catch(Exception e){
            e.printStackTrace();
        }
        return sql!=null?sql.toString():null;
    }

    /**
     * Lists the notification columns of baseTable for an inclusive TIME range. The trailing space
     * lets a caller append further conditions.
     */
    public String getNotifySubQuery(String baseTable, long fromTime, long toTime) {
        StringBuffer sql = null;
        try {
            sql = new StringBuffer("SELECT ").append(baseTable).append(".AUDIT_ID, ").append(baseTable).append(".DOMAIN_NAME, ").append(baseTable).append(".ERROR_MESSAGE, ")
                    .append(baseTable).append(".TIME, ").append(baseTable).append(".NOTIFICATION_TYPE, ").append(baseTable).append(".ACTION_NAME, ").append(baseTable)
                    .append(".NAME FROM ").append(baseTable).append(" WHERE " +"TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" ");
        }catch(Exception e){
            e.printStackTrace();
        }
        return sql!=null?sql.toString():null;
    }

    /**
     * Derives a repeatable index name from the hash code of name and replaces the minus sign with
     * an underscore. A hash of -12345 gives "IDX__12345", and a hash of 678 gives "IDX_678". A
     * null name throws.
     */
    public String getFKIndexName(String name) {
        name = String.valueOf(name.hashCode()).replace("-", "_");
        return "IDX_"+name;
    }

    /**
     * Same two-layer pattern as the other builders, with user-attempt grouping. getUserAttempts
     * later reads the subQuery left here.
     */
    public String userAttemptsAuditQuery(String reportType, JSONObject inputHash) {
        String sq = null;
        try {
            if (subQuery.length() > 0) {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() > 0) {
                sq = getUserAttemptsGroupByQuery(subQuery, inputHash);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in userAttemptsAuditQuery method ::", e);
        }
        return sq;
    }

    /**
     * Same pattern for application access. getApplicationAccessAttempts later reads the subQuery
     * left here.
     */
    public String applicationAccessAuditQuery(String reportType, JSONObject inputHash) {
        String selectQuery = null;
        try {
            if(subQuery.length() > 0) {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() > 0) {
                selectQuery = getApplicationAccessAuditGroupByQuery(subQuery, inputHash);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception in applicationAccessAuditQuery method :: " + e.getMessage(), e);
        }
        return selectQuery;
    }

    /**
     * Same pattern for user provisioning. getUserProvisioningAttempts later reads the subQuery
     * left here.
     */
    public String userProvisioningAuditQuery(String reportType, JSONObject inputHash) {
        String selectQuery = null;
        try {
            if(subQuery.length() > 0) {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() > 0) {
                selectQuery = getUserProvisionAuditGroupByQuery(subQuery, inputHash);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception in userProvisioningAuditQuery method :: " + e.getMessage(), e);
        }
        return selectQuery;
    }

    /**
     * Finds a constraint of tableName whose name contains "fk". With several matches, the last row
     * read wins, and with none the result is an empty string. The caller owns the statement, and
     * only the result set is closed here. Errors are printed, and the value found so far is
     * returned.
     */
    public String getFKConstraintName(String tableName, Statement statement) {
        String fkConName = "";
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery("SELECT constraint_name as fkConstraintName FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS where table_name like '" + tableName + "' and constraint_name like '%fk%'");
            while (resultSet.next()) {
                fkConName = resultSet.getString("fkConstraintName");
            }
        } catch (Exception execute) {
            execute.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fkConName;
    }

    /**
     * Same lookup as getFKConstraintName, for constraint names that contain "pk".
     */
    public String getPKConstraintName(String tableName, Statement statement) {
        String pkConName = "";
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery("SELECT constraint_name as pkConstraintName FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS where table_name like '" + tableName + "' and constraint_name like '%pk%'");
            while (resultSet.next()) {
                pkConName = resultSet.getString("pkConstraintName");
            }
        } catch (Exception execute) {
            execute.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pkConName;
    }

    /**
     * Reports whether the named referential constraint has the delete rule CASCADE, compared
     * without case on each returned row. It returns false when no row matches or the lookup fails.
     */
    public boolean isDelConstrainPresent(String fkConName, Statement statement) {
        String delConstraint = "";
        boolean isDelConstrainPresent = false;
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery("SELECT delete_rule as delConstraint FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS where constraint_name = '" + fkConName + "'");
            while (resultSet.next()) {
                delConstraint = resultSet.getString("delConstraint");
                if(delConstraint.equalsIgnoreCase("cascade")){
                    isDelConstrainPresent = true;
                }
            }
        } catch (Exception execute) {
            execute.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isDelConstrainPresent;
    }

    /**
     * Groups failure rows by audit, authenticator and status message, keeps the latest
     * AUTH_FAILURE_TIME of each group, and keeps only the given audit ids. Scheduled runs reuse
     * framedQuery with the exact text " order by TIME desc" removed, because SQL Server rejects
     * ORDER BY in a derived table without TOP. Other runs use the current subQuery as the inner
     * query. getStatusMessage reads the AUDIT_ID, AUTHENTICATOR_ID and ERROR_MESSAGE columns from
     * the result.
     */
    public String getMFAFailureReportStatusQuery(JSONObject reportData, String framedQuery , String auditIds) {
        StringBuffer statusQuery  =  new StringBuffer();
        try{
            statusQuery = new StringBuffer("SELECT AUDIT_ID, AUTHENTICATOR_ID, MAX(AUTH_FAILURE_TIME), STATUS_MESSAGE AS ERROR_MESSAGE FROM (");
            statusQuery.append(reportData.optBoolean("IS_SCHEDULER") ? framedQuery.replace(" order by TIME desc", "") : subQuery);
            statusQuery.append(") MFA_FAILURE_QUERY WHERE MFA_FAILURE_QUERY.AUDIT_ID IN (" + auditIds.toString() + ") GROUP BY AUDIT_ID, AUTHENTICATOR_ID, STATUS_MESSAGE");
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception in getMFAFailureReportStatusQuery method ::", e);
        }
        return statusQuery.toString();
    }

}
