/*
 * Produces the blocked-users history audit report and, for one blocked entry, the failed attempts
 * that came before the block. getBlockedUserAuditData builds a query over the base audit table and
 * adds each archived lookup table that SSPMETATABLE lists for the time range and that still
 * exists. It unions them, sorts and optionally pages the result, and getBlockedUsersResultData
 * turns each row into a JSONObject with formatted times and unblock details. A Properties object
 * carries IS_REDIRECTION_FILTER into getBlockedUserQuery and carries TOTAL_COUNT back out.
 * getPreviousAttempts unions MFA authenticator, MFA enrollment and wrong-password sub-queries,
 * each with its archived tables, over a window ending at the block time, and keeps the most recent
 * BAD_ATTEMPTS_COUNT rows.
 */
package com.calvodex.adssp.server.reports.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.audit.AuditOperation;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger, with no state shared between calls, so each report
 * request builds its own query, Properties and result objects.
 */
public class BlockedUsersHistoryAuditReportHandler
{
    /**
     * Used by the catch blocks here; failures are recorded at SEVERE and not rethrown, so callers
     * get whatever JSON was filled before the error.
     */
    private static final Logger LOGGER = Logger.getLogger(BlockedUsersHistoryAuditReportHandler.class.getName());

    /**
     * Maps constants to database identifiers: the first constant names the audit table and the
     * rest name its columns, with NAME standing for the LOGIN_NAME column. getBlockedUserSubQuery
     * selects every constant except the first, in declaration order, so adding a column here adds
     * it to every branch of the union at once.
     */
    public enum BLOCKED_USERS_HISTORY_AUDIT_TABLE
    {
        BLOCKED_USERS_HISTORY_AUDIT_TABLE("SSPBlockedUsersAudit"),
        AUDIT_ID("AUDIT_ID"),
        NAME("LOGIN_NAME"),
        DOMAIN_NAME("DOMAIN_NAME"),
        POLICY_NAME("POLICY_NAME"),
        BLOCKED_TIME("BLOCKED_TIME"),
        UNBLOCK_TIME("UNBLOCK_TIME"),
        BAD_ATTEMPTS_COUNT("BAD_ATTEMPTS_COUNT"),
        ATTEMPTS_RESET_TIME("ATTEMPTS_RESET_TIME"),
        UNBLOCKED_BY("UNBLOCKED_BY");

        private final String name;

        private BLOCKED_USERS_HISTORY_AUDIT_TABLE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static String getColumnName(BLOCKED_USERS_HISTORY_AUDIT_TABLE column) {
            return column.getName();
        }

        /**
         * Inside the enum the bare name BLOCKED_USERS_HISTORY_AUDIT_TABLE resolves to the first
         * constant rather than to the type, so this returns that constant's table name.
         */
        public static String getTableName() {
            return BLOCKED_USERS_HISTORY_AUDIT_TABLE.getName();
        }
    }

    /**
     * Builds the full report query from one sub-query for the base table plus one per archived
     * table, chained into unions and then sorted. Each sub-query is counted on its own before it
     * is unioned, and the sum goes into blockedUsersProp under TOTAL_COUNT. For example, 10
     * matches in the base table and 5 and 3 in two archived tables give 18. The caller must read
     * TOTAL_COUNT from the same Properties after this returns.
     */
    private static Query getBlockedUserQuery(String tableName, String domain, Long startTime, Long endTime, String searchCriteria, String sortColumn, String isAscending, Properties blockedUsersProp) throws DataAccessException
    {
        UnionQuery uQuery = null;
        Query query = null;
        Long totalCount = 0l;

        // Asks the metadata table which lookup tables cover startTime to endTime for the base
        // table; an empty result means only the base table is queried.
        DataObject dataObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName()));
        Row row = null;
        // A missing flag counts as false; a present value must be a Boolean or the cast throws.
        Boolean isRedirectionQuery = ((blockedUsersProp.get("IS_REDIRECTION_FILTER") != null) ? ((Boolean) blockedUsersProp.get("IS_REDIRECTION_FILTER")).booleanValue() : false);

        // The base table is always part of the query, even when the metadata lists nothing, so
        // query is never null when the sort is added below.
        Query baseTableSQ = getBlockedUserSubQuery(tableName, domain, startTime, endTime, searchCriteria, isRedirectionQuery);
        totalCount = totalCount + QueryUtil.getQueryResultCount((SelectQuery) baseTableSQ);
        query = baseTableSQ;

        if (!dataObj.isEmpty())
        {
            Iterator Itr = dataObj.getRows("SSPMETATABLE");
            while (Itr.hasNext()) {
                row = (Row) Itr.next();
                String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                // Tables listed in the metadata but no longer present are skipped, and their rows
                // are not counted.
                if (ReportUtil.isAuditTableExist(lookUpTableName)) {
                    Query lookUpTableSQ = getBlockedUserSubQuery(lookUpTableName, domain, startTime, endTime, searchCriteria, isRedirectionQuery);
                    totalCount = totalCount + QueryUtil.getQueryResultCount((SelectQuery) lookUpTableSQ);
                    // Unions nest to the left, so two archived tables give ((base, first), second)
                    // in metadata row order.
                    query = (Query) new UnionQueryImpl(query, lookUpTableSQ, true);
                }
            }
        }

        // A null sort column falls back to BLOCKED_TIME.
        sortColumn = sortColumn == null ? BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName() : sortColumn;
        // The sort column is qualified with the base table name even when the query is a union.
        // Boolean.parseBoolean turns anything other than "true" in any case, null included, into
        // descending order.
        query.addSortColumn(new SortColumn(new Column(BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName(), sortColumn), Boolean.parseBoolean(isAscending)));
        blockedUsersProp.put("TOTAL_COUNT", totalCount);

        return query;
    }

    /**
     * Builds one table's branch of the report union. DOMAIN_NAME must equal domain, BLOCKED_TIME
     * is bounded by startTime and endTime, and the search terms are ANDed on when present. Column
     * references use tableName, so the same method serves the base table and each archived copy,
     * which must share its column names.
     */
    public static Query getBlockedUserSubQuery(String tableName, String domain, Long startTime, Long endTime, String searchCriteria, Boolean isRedirectionQuery) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));

        Criteria crit = new Criteria(Column.getColumn(tableName, BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName()), domain, 0);
        Criteria startTimeCri = new Criteria(Column.getColumn(tableName, BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName()), startTime, 4);
        Criteria endTimeCri = new Criteria(Column.getColumn(tableName, BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName()), endTime, 6);
        crit = crit.and(startTimeCri);
        crit = crit.and(endTimeCri);
        // Null or empty search text adds no condition, leaving only the domain and time filters.
        if(searchCriteria != null && !searchCriteria.isEmpty())
            crit = crit.and(getSearchCriteria(tableName, searchCriteria, isRedirectionQuery));

        // The loop variable holds an enum constant, not a data row; the table-name constant is
        // skipped because it is not a column.
        for(BLOCKED_USERS_HISTORY_AUDIT_TABLE row: BLOCKED_USERS_HISTORY_AUDIT_TABLE.values()) {
            if(row != BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_USERS_HISTORY_AUDIT_TABLE)
                selectQuery.addSelectColumn(Column.getColumn(tableName, row.getName()));
        }

        selectQuery.setCriteria(crit);
        return selectQuery;
    }

    /**
     * Runs the query and appends one JSONObject per row to a list stored as RESULTLIST. When
     * export is true, TOTALCOUNT becomes the number of rows read; otherwise the request overload
     * has already stored the pre-paging count. An exception while reading rows is logged and
     * leaves RESULTLIST unset.
     */
    public static void getBlockedUsersResultData(Query query, ADSSPResourceBundle rb, JSONObject resultData, JSONObject requestObj, boolean export)
    {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        ArrayList blockedUserAuditList = new ArrayList();
        // try-with-resources closes the DataSet and then the connection, also when a row fails to
        // convert.
        try(Connection connection = relAPI.getConnection();DataSet dataSet = relAPI.executeQuery(query, connection))
        {
            // With a request, the display format follows it; the props overload passes null and
            // gets the format from the long-argument overload instead.
            JSONObject dateFormatMap = requestObj != null ? TimeZoneUtil.getCustomDateFormat(requestObj) : TimeZoneUtil.getCustomDateFormat(1l);
            while(dataSet.next())
            {
                JSONObject blockedUserAuditDetails = new JSONObject();
                // The output key is NAME although the value comes from the LOGIN_NAME column.
                blockedUserAuditDetails.put("NAME", dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()));

                Long blockedTime = (Long) dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName());
                String blockedTimeValue = TimeZoneUtil.getTimeInCustomFormat(blockedTime, dateFormatMap, rb);

                blockedUserAuditDetails.put(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName(), blockedTimeValue);

                Long unblockTime = (Long) dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName());
                Long resetAttemptsTime = (Long) dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.ATTEMPTS_RESET_TIME.getName());
                String policyName = (String) dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.POLICY_NAME.getName());
                // These "-" placeholders remain for users who are still blocked.
                String unblockTimeValue = "-";
                String technician = "-";
                // An unblock time of -1 or one still in the future means the user is still
                // blocked, so no unblock time or technician is shown. For example, a user blocked
                // at time T with unblockTime T+30 minutes shows "-" in a report run at T+10
                // minutes, and the formatted unblock time in one run at T+40 minutes.
                if (unblockTime <= System.currentTimeMillis() && unblockTime != -1)
                {
                    unblockTimeValue = TimeZoneUtil.getTimeInCustomFormat(unblockTime, dateFormatMap, rb);
                    // A recorded UNBLOCKED_BY value is shown as text; without one, the unblock is
                    // reported with the localized automatic-unblock label.
                    if((dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName())) != null) {
                        technician = String.valueOf((dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName())));
                    } else {
                        technician = rb.getString("adssp.reports.enroll_rep.blocked_user_audit.auto_unblock");
                    }
                }

                // Stored as the raw number; getPreviousAttempts treats a value under this key as
                // minutes when it sizes its search window.
                blockedUserAuditDetails.put("ATTEMPTS_RESET_TIME", resetAttemptsTime);
                blockedUserAuditDetails.put(BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName(), technician);
                blockedUserAuditDetails.put(BLOCKED_USERS_HISTORY_AUDIT_TABLE.POLICY_NAME.getName(), policyName);

                // The raw millisecond value sits beside the formatted BLOCKED_TIME string, so a
                // consumer can still compare or look up exact times.
                blockedUserAuditDetails.put("UNPARSED_BLOCKED_TIME", blockedTime);
                blockedUserAuditDetails.put(BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), unblockTimeValue);
                blockedUserAuditDetails.put(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName(), dataSet.getValue(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName()));
                blockedUserAuditList.add(blockedUserAuditDetails);
            }
            resultData.putOpt("RESULTLIST", blockedUserAuditList);

            // Export queries are not paged, so the list size equals the full count.
            if (export) {
                resultData.put("TOTALCOUNT", blockedUserAuditList.size());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting data for user blocking audit", e);
        }
    }

    /**
     * Request-driven entry point. It resolves domain, time window, paging, sort and search from
     * requestObj, builds the query through getBlockedUserQuery and fills resultData through
     * getBlockedUsersResultData. If anything throws, it returns resultData as far as it was
     * filled.
     */
    public static JSONObject getBlockedUserAuditData(JSONObject requestObj, boolean export) {
        JSONObject resultData = new JSONObject();
        try {
            String domain = requestObj.optString("DOMAIN_NAME");
            // The role checks write flags into requestObj itself, so each later call that receives
            // requestObj, such as the column-list and bundle lookups, sees them.
            Long loginID = AuthUtil.getUserCredential().getLoginId();
            boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loginID);
            if(isADSSPUser){
                requestObj.put("addSSPDomain",true);
            }
            if(ADSSPRoleHandler.isLocalUserPermissionEnabled()){
                requestObj.put("addLocalUserDomain",true);
            }

            // An absent or empty DOMAIN_NAME falls back to the default domain.
            if (StringUtil.isEmpty(domain)) {
                domain = DomainHandler.getDefaultDomain();
            }

            // The column list drives the sort lookup and the search conversion below and is
            // returned as COLUMN_LIST.
            JSONArray columnList = ReportUtil.getReportsColumnListDetails(120, requestObj);
            JSONObject timePeriod = new JSONObject();
            // Fills FROM_TIME and TO_TIME into timePeriod; getLong below throws if either is
            // missing, which ends the method through the catch.
            AuditTimeUtil.getAuditPeriod(requestObj, timePeriod);
            int startIndex = requestObj.optInt("FROM_INDEX", 1);
            // Export uses -1 to mean no paging; the check further down then skips both the range
            // and TOTALCOUNT.
            int numOfObjects = export == true ? -1 : requestObj.optInt("RANGE", 25);
            String ascending = requestObj.optString("IS_ASCENDING", "true");
            String sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);

            Long startTime;
            Long endTime;
            startTime = timePeriod.getLong("FROM_TIME");
            endTime = timePeriod.getLong("TO_TIME");

            JSONObject sortingProp = null;
            // A sort column arrives as an attribute id; absent or "-1" means the default, looked
            // up by column name instead. Either way, sortColumn is then replaced by the
            // ATTRIB_COLUMN_NAME found, so with "-1" the BLOCKED_TIME entry is looked up and its
            // column name is used.
            if (sortColumn != null && !sortColumn.equals("-1")) {
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
            } else {
                sortColumn = BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName();
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
            }

            sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
            String searchCriteria = requestObj.optString("SEARCH_CRITERIA", "");
            // Search text is converted with the column list into the "column=value||column=value"
            // form that getSearchCriteria parses, and is also recorded in the column list.
            if (!searchCriteria.equalsIgnoreCase("")) {
                searchCriteria = ReportHandler.convertSearchString(searchCriteria, columnList);
                ReportUtil.setSearchCriteriaInColumnList(searchCriteria, columnList);
            }

            if (ascending == null)
                ascending = "true";

            // The display name NAME is mapped to the LOGIN_NAME column that is actually stored.
            sortColumn = sortColumn.equalsIgnoreCase("NAME") ? BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName() : sortColumn;

            Properties blockedUsersProp = new Properties();
            // Passed to getBlockedUserQuery, which hands it to getSearchCriteria to switch from
            // substring matching to an exact match.
            blockedUsersProp.put("IS_REDIRECTION_FILTER", requestObj.optBoolean("IS_REDIRECTION_FILTER", false));

            Query query = null;
            query = getBlockedUserQuery(BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName(), domain, startTime, endTime, searchCriteria, sortColumn, ascending, blockedUsersProp);

            // TOTALCOUNT is the count before paging, and the range is applied afterwards. For
            // example, with 60 matches, FROM_INDEX 26 and RANGE 25, TOTALCOUNT is 60 and the query
            // is limited to Range(26, 25).
            if (numOfObjects != -1) {
                resultData.put("TOTALCOUNT", blockedUsersProp.get("TOTAL_COUNT"));
                query.setRange(new Range(startIndex, numOfObjects));
            }

            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
            getBlockedUsersResultData(query, rb, resultData, requestObj, export);

            resultData.put("COLUMN_LIST", columnList);
            // If sortingProp has no ATTRIB_ID, parseInt(null) throws NumberFormatException; the
            // catch logs it, and resultData is returned without this key but with the earlier
            // ones.
            resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in constructing query for user blocking audit", e);
        }
        return resultData;
    }

    /**
     * Non-paged variant driven by plain properties: no search, sorted by BLOCKED_TIME ascending,
     * FROM_TIME defaulting to 0 and TO_TIME to the current time. Unlike the request overload, an
     * absent DOMAIN_NAME stays an empty string and is matched as such. TOTALCOUNT is the row count
     * because export is true, and the default bundle and date format are used.
     */
    public static JSONObject getBlockedUserAuditData(JSONObject props) {
        JSONObject resultData = new JSONObject();
        Query query;
        try {
            Properties blockedUsersProp = new Properties();
            String domainName = props.optString("DOMAIN_NAME");
            Long fromTime = props.optLong("FROM_TIME", new Long(0));
            Long toTime = props.optLong("TO_TIME", System.currentTimeMillis());
            // The Properties still receives TOTAL_COUNT here, but that value is not copied into
            // resultData.
            query = getBlockedUserQuery(BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName(), domainName, fromTime, toTime, null, null, "true", blockedUsersProp);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            getBlockedUsersResultData(query, rb, resultData, null, true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing query for user blocking audit ", e);
        }
        return resultData;
    }

    /**
     * Parses "column=value||column=value" into one ANDed Criteria. Each value is URL-decoded with
     * the platform default encoding, escaped, and by default wrapped in "*" for substring
     * matching; with isRedirectionQuery it is matched exactly instead. For example,
     * "NAME=ab%20c||POLICY_NAME=p1" yields LOGIN_NAME matching "*ab c*" AND POLICY_NAME matching
     * "*p1*".
     */
    public static Criteria getSearchCriteria(String tableName, String searchCriteria, Boolean isRedirectionQuery) {
        Criteria searchCrit = null;

        // Pattern.quote is needed because "|" is a regex metacharacter, and an unquoted "||" would
        // split between every character.
        String[] splittedStr = searchCriteria.split(Pattern.quote("||"));
        for(String param : splittedStr)
        {
            // The limit 2 keeps any further "=" in the value, so "A=b=c" searches column A for
            // "b=c". A pair with no "=" has no arr[1] and throws, and getBlockedUserAuditData's
            // catch logs it.
            String[] arr = param.split("=", 2);
            arr[1] = URLDecoder.decode(arr[1]);

            // NAME is aliased to LOGIN_NAME; any other name is used unchanged as a column of
            // tableName.
            String searchColumn = "NAME".equalsIgnoreCase(arr[0]) ? BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName() : arr[0];
            Criteria crit = new Criteria(Column.getColumn(tableName, searchColumn), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);
            // The exact-match criteria replaces the wildcard one rather than being added to it.
            if(isRedirectionQuery)
                crit = new Criteria(Column.getColumn(tableName, searchColumn), QueryUtil.mickeyCriteriaEscape(arr[1]), 0, false);

            if(searchCrit != null)
                searchCrit = searchCrit.and(crit);
            else
                searchCrit = crit;
        }

        return searchCrit;
    }

    /**
     * Rebuilds the failed attempts that led to one block. The window ends at BLOCKED_TIME and
     * starts ATTEMPTS_RESET_TIME minutes plus two more minutes earlier. MFA, enrollment and
     * password failures from base and archived tables are unioned and sorted by TIME. The last
     * BAD_ATTEMPTS_COUNT rows are kept, reordered by IS_SORT_ASCENDING_ATTEMPT_TIME and numbered
     * from 1 in S_NO. Errors are logged, and whatever was added to the array is returned.
     */
    public static JSONArray getPreviousAttempts(JSONObject requestObject){

        JSONArray previousAttemptsArray = new JSONArray();
        List<JSONObject> previousAttemptsList = new ArrayList();
        List<JSONObject> sortedList = new ArrayList();
        String auditTablePostfixName = "";

        try
        {
            Long blockedTime = requestObject.optLong("BLOCKED_TIME");
            Long firstFailureTime = blockedTime - (requestObject.optLong("ATTEMPTS_RESET_TIME") * 60 * 1000);

            // Two extra minutes widen the window. For example, BLOCKED_TIME 1,000,000,000 and
            // ATTEMPTS_RESET_TIME 15 give 1,000,000,000 - 900,000 - 120,000 = 998,980,000 as the
            // lower bound.
            firstFailureTime = firstFailureTime - (2 * 60 * 1000);

            // A reset time of 0, which is also what optLong gives when the key is absent, drops
            // the lower bound to 0, so all history up to the block is searched.
            if( requestObject.optLong("ATTEMPTS_RESET_TIME") == 0 ){
                firstFailureTime = 0L;
            }
            String sortPostfixName ="";

            /**
             * MFA Failed attempts for all tables
             */

            Query query = getPreviousAttemptsSubQuery("", blockedTime, firstFailureTime, requestObject);
            UnionQuery uquery = null;
            // Metadata for both the authenticator and MFA audit tables decides which archived
            // postfixes to add. When the authenticator list is non-empty only its rows are walked;
            // otherwise the MFA rows are.
            DataObject dataObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(firstFailureTime, blockedTime, AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName()));
            DataObject dataObj1 = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(firstFailureTime, blockedTime, AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName()));
            Row row = null;
            if (!dataObj.isEmpty() || !dataObj1.isEmpty()) {
                Iterator Itr = (dataObj.isEmpty()) ? dataObj1.getRows("SSPMETATABLE") : dataObj.getRows("SSPMETATABLE");
                while (Itr.hasNext()) {
                    Query lookUpTableSQ;
                    row = (Row) Itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    // The postfix is the segment after the first underscore of LOOKUP_TABLENAME,
                    // re-prefixed with "_", so "Tbl_5" gives "_5". A name without an underscore
                    // makes the index lookup throw, and the outer catch returns an empty array.
                    auditTablePostfixName = (lookUpTableName.split("_")[1] != null && !(lookUpTableName.split("_")[1]).equalsIgnoreCase("")) ? lookUpTableName.split("_")[1] : "";
                    auditTablePostfixName = auditTablePostfixName.equalsIgnoreCase("") ? auditTablePostfixName : "_" + auditTablePostfixName;
                    // Both tables with this postfix must exist because the MFA sub-query joins
                    // them.
                    if (ReportUtil.isAuditTableExist(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName) && ReportUtil.isAuditTableExist(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName)) {
                        lookUpTableSQ = getPreviousAttemptsSubQuery(auditTablePostfixName, blockedTime, firstFailureTime, requestObject);
                        query = new UnionQueryImpl(query, lookUpTableSQ, true);
                    }
                }
            }

            /**
             * Enrollment Failed attempts for all tables
             */

            DataObject enrollDataObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(firstFailureTime, blockedTime, AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName()));
            UnionQuery eQuery = null;
            // The base enrollment table is always included; archived enrollment tables are added
            // only when they exist.
            Query enrollmentSubQuery = getPreviousAttemptsEnrollmentSubQuery("",blockedTime,firstFailureTime, requestObject);
            if(!enrollDataObj.isEmpty()){
                Iterator Itr2 = enrollDataObj.getRows("SSPMETATABLE");
                while (Itr2.hasNext())
                {
                    Query enrollmentTableSQ;
                    row = (Row) Itr2.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    String enrollmentPostfixName = (lookUpTableName.split("_")[1] != null && !(lookUpTableName.split("_")[1]).equalsIgnoreCase("")) ? lookUpTableName.split("_")[1] : "";
                    enrollmentPostfixName = enrollmentPostfixName.equalsIgnoreCase("") ? enrollmentPostfixName : "_"+enrollmentPostfixName;
                    if(ReportUtil.isAuditTableExist(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName()+ enrollmentPostfixName))
                    {
                        enrollmentTableSQ = getPreviousAttemptsEnrollmentSubQuery(enrollmentPostfixName, blockedTime, firstFailureTime, requestObject);
                        enrollmentSubQuery = new UnionQueryImpl(enrollmentSubQuery, enrollmentTableSQ, true);
                    }
                }
            }
            // The enrollment and then the password branches are appended, and every branch selects
            // the same seven columns in the same order, which the union needs.
            query = new UnionQueryImpl(query, enrollmentSubQuery, true);

            /**
             * Primary Failed attempts for all tables
             */
            DataObject primaryDataObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(firstFailureTime, blockedTime, AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName()));
            UnionQuery primaryQuery = null;
            // Same pattern as the enrollment block: the base user-attempts table always, plus each
            // existing archived copy.
            Query primaryTableSQ = getPreviousAttemptsPrimarySubQuery("",blockedTime, firstFailureTime, requestObject);
            if(!primaryDataObj.isEmpty()){
                Iterator Itr3 = primaryDataObj.getRows("SSPMETATABLE");
                while (Itr3.hasNext())
                {
                    Query primarySubQuery;
                    row = (Row) Itr3.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    String primaryPostfixName = (lookUpTableName.split("_")[1] != null && !(lookUpTableName.split("_")[1]).equalsIgnoreCase("")) ? lookUpTableName.split("_")[1] : "";
                    primaryPostfixName = primaryPostfixName.equalsIgnoreCase("") ? primaryPostfixName : "_"+primaryPostfixName;
                    if(ReportUtil.isAuditTableExist(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + primaryPostfixName))
                    {
                        primarySubQuery = getPreviousAttemptsPrimarySubQuery(primaryPostfixName,blockedTime,firstFailureTime, requestObject);
                        primaryTableSQ = new UnionQueryImpl(primaryTableSQ,primarySubQuery,true);
                    }
                }
            }
            query = new UnionQueryImpl(query , primaryTableSQ ,true);
            // The sort column is qualified with the authenticator table name plus the postfix left
            // by the last MFA loop iteration, or no postfix if none ran. It sorts ascending, so
            // the newest attempts come last.
            query.addSortColumn(new SortColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName,"TIME"), true));
            // This flag affects only the final reordering below, not the query order.
            boolean isAscending = requestObject.optBoolean("IS_SORT_ASCENDING_ATTEMPT_TIME");
            RelationalAPI relAPI = RelationalAPI.getInstance();
            try(Connection connection = relAPI.getConnection();DataSet dataSet = relAPI.executeQuery(query, connection))
            {
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                while (dataSet.next())
                {
                    JSONObject element = new JSONObject();
                    // UNFORMATTED_TIME keeps the raw value that the comparator below sorts on.
                    element.put("TIME", TimeZoneUtil.getTimeInCustomFormat(dataSet.getLong("TIME"), requestObject));
                    element.put("UNFORMATTED_TIME", dataSet.getLong("TIME"));
                    element.put("ACCESS_MODE_DISPLAY_NAME", dataSet.getString("ACCESS_MODE_DISPLAY_NAME"));
                    element.put("IP", dataSet.getString("ACCESS_IP"));
                    element.put("HOST", dataSet.getString("ACCESS_HOST_NAME"));
                    String authName = dataSet.getString("AUTHENTICATOR_CONFIG_NAME");
                    if(authName == null){
                        authName = "-";
                    }
                    // A custom TOTP authenticator gets the localized prefix unless its name is the
                    // default heading key. For a SAML authenticator, the name is itself a bundle
                    // key, which is localized and prefixed.
                    if(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID.equals(dataSet.getLong("AUTHENTICATOR_ID")) && !authName.toString().equalsIgnoreCase("adssp.domain.enrollment.custom_totp_auth.heading")){
                        authName =  rb.getString("adss.mfa.module.authenticator.custom_totp_prefix")+authName;
                    }else if (MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID.equals(dataSet.getLong("AUTHENTICATOR_ID"))) {
                        authName = rb.getString("adss.mfa.module.authenticator.custom_saml_prefix") + rb.getString(authName.toString());
                    }
                    element.put("AUTHENTICATOR", authName);
                    element.put("ACTION", dataSet.getString("MODULE_DISPLAY_NAME"));
                    previousAttemptsList.add(element);
                }

                // Rows arrive oldest first, so walking back from the last element collects the
                // most recent attempts. With 7 rows and BAD_ATTEMPTS_COUNT 5, indexes 6 down to 2
                // are taken. A missing BAD_ATTEMPTS_COUNT reads as 0 and yields an empty array.
                int index = previousAttemptsList.size() - 1;
                for (int count = 0; count < requestObject.optInt(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName()) && index >= 0; count++, index-- )
                {
                    sortedList.add(previousAttemptsList.get(index));
                }

                // If either time cannot be read, the pair compares as equal; the result is negated
                // for descending order.
                sortedList.sort((element1, element2) ->
                    {
                        int compare = 0;
                        try{
                            long key1 = element1.getLong("UNFORMATTED_TIME");
                            long key2 = element2.getLong("UNFORMATTED_TIME");
                            compare = Long.compare(key1, key2);
                        }catch (Exception e){
                            LOGGER.log(Level.SEVERE, "Exception occurred while sorting "+e);
                        }
                        return isAscending ? compare : -compare;
                });

                // S_NO numbers the attempts from 1 in their final display order.
                for(int ele = 0; ele < requestObject.optInt(BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName()) && ele < sortedList.size(); ele++)
                {
                    (sortedList.get(ele)).put("S_NO", ele + 1);
                    previousAttemptsArray.put(ele, sortedList.get(ele));
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while retrieving data for getPreviousAttempts : " + e);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in Blocked user history getPreviousAttempts " + e);
        }

        return previousAttemptsArray;

    }

    /**
     * Builds one MFA branch. An MFA audit row is joined to its authenticator audit row by
     * AUDIT_ID, to the endpoint module by ENDPOINT_MODULE_ID = MODULE_ID, and to the access mode.
     * It keeps rows for the requested domain and NAME whose authenticator TIME is bounded by
     * firstFailureTime and blockedTime, with three STATUS_TYPE conditions, against 3, 1 and 6,
     * ANDed. The postfix selects an archived table pair, and "" selects the base pair. Returns
     * null after logging if construction throws.
     */
    public static SelectQuery getPreviousAttemptsSubQuery(String auditTablePostfixName, long blockedTime, Long firstFailureTime, JSONObject requestObject) {
        try {
            SelectQuery mfaAttempts = new SelectQueryImpl(new Table(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName));

            Join join1 = new Join(Table.getTable(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName), Table.getTable(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            Join join2 = new Join(Table.getTable(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName), Table.getTable("SSPMFAEndpointModule"), new String[]{"ENDPOINT_MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
            Join join3 = new Join(Table.getTable(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName), Table.getTable("SSPMFAAccessMode"), new String[]{"ACCESS_MODE_ID"}, new String[]{"ACCESS_MODE_ID"}, 2);

            mfaAttempts.addJoin(join1);
            mfaAttempts.addJoin(join2);
            mfaAttempts.addJoin(join3);

            Criteria crit = new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName, "DOMAIN_NAME"), requestObject.optString("DOMAIN_NAME"), 0);
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName, "NAME"), requestObject.optString("NAME"), 0));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "TIME"), blockedTime, 6));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "TIME"), firstFailureTime, 4));

            Criteria status = new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(3), 1);
            status = status.and((new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(1), 1)));
            status = status.and((new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(6), 1)));
            crit = crit.and(status);

            mfaAttempts.setCriteria(crit);

            // Select order must match the enrollment and password branches: AUTHENTICATOR_ID,
            // AUTHENTICATOR_CONFIG_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_IP, ACCESS_HOST_NAME,
            // TIME, MODULE_DISPLAY_NAME.
            mfaAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "AUTHENTICATOR_ID"));
            mfaAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "AUTHENTICATOR_CONFIG_NAME"));
            mfaAttempts.addSelectColumn(new Column("SSPMFAAccessMode", "ACCESS_MODE_DISPLAY_NAME"));
            mfaAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName, "ACCESS_IP"));
            mfaAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName() + auditTablePostfixName, "ACCESS_HOST_NAME"));
            mfaAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName() + auditTablePostfixName, "TIME"));
            mfaAttempts.addSelectColumn(new Column("SSPMFAEndpointModule", "MODULE_DISPLAY_NAME"));

            return mfaAttempts;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in Blocked user history getPreviousAttemptsSubQuery " + e);
        }

        return null;
    }

    /**
     * Builds one enrollment branch with the same domain, name, time and STATUS_TYPE filters and
     * column order as the MFA branch. It reads TIME and the authenticator fields straight from the
     * enrollment audit table and the module name from SSPMFAEnrollmentAuditModule. It also
     * restricts AUTHENTICATOR_ID to the six verification ids in enrollAuthIds. Returns null after
     * logging on failure.
     */
    public static SelectQuery getPreviousAttemptsEnrollmentSubQuery(String auditTablePostfixName, long blockedTime, Long firstFailureTime, JSONObject requestObject){
        try{

                long[] enrollAuthIds = {MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID};

                SelectQuery enrollmentAttempts = new SelectQueryImpl(new Table(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName));

                Join join1 = new Join(Table.getTable(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName), Table.getTable("SSPMFAEnrollmentAuditModule"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
                Join join2 = new Join(Table.getTable(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName), Table.getTable("SSPMFAAccessMode"), new String[]{"ACCESS_MODE_ID"}, new String[]{"ACCESS_MODE_ID"}, 2);

                enrollmentAttempts.addJoin(join1);
                enrollmentAttempts.addJoin(join2);

                Criteria crit = new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "DOMAIN_NAME"), requestObject.optString("DOMAIN_NAME"), 0);
                crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "NAME"), requestObject.optString("NAME"), 0));
                crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "TIME"), blockedTime, 6));
                crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "TIME"), firstFailureTime, 4));
                crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "AUTHENTICATOR_ID"), enrollAuthIds, 8));

                Criteria status = new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(3), 1);
                status = status.and((new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(1), 1)));
                status = status.and((new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "STATUS_TYPE"), Integer.valueOf(6), 1)));
                crit = crit.and(status);

                enrollmentAttempts.setCriteria(crit);

                enrollmentAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "AUTHENTICATOR_ID"));
                enrollmentAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "AUTHENTICATOR_CONFIG_NAME"));
                enrollmentAttempts.addSelectColumn(new Column("SSPMFAAccessMode", "ACCESS_MODE_DISPLAY_NAME"));
                enrollmentAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "ACCESS_IP"));
                enrollmentAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "ACCESS_HOST_NAME"));
                enrollmentAttempts.addSelectColumn(new Column(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName() + auditTablePostfixName, "TIME"));
                enrollmentAttempts.addSelectColumn(new Column("SSPMFAEnrollmentAuditModule", "MODULE_DISPLAY_NAME"));

                return enrollmentAttempts;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in Blocked user history getPreviousAttemptsEnrollmentSubQuery " + e);
        }

        return null;
    }

    /**
     * Builds one password-login branch from the user attempts audit table, limited to the
     * requested domain and login name within the window, STATUS 2 and the incorrect-password error
     * key. Its columns are renamed or replaced with literals so they line up with the other
     * branches' seven columns, in the same order and under the names getPreviousAttempts reads.
     */
    public static SelectQuery getPreviousAttemptsPrimarySubQuery(String auditTablePostfixName, long blockedTime, Long firstFailureTime, JSONObject requestObject){

        try{

            SelectQuery primaryAttempts = new SelectQueryImpl(new Table(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName));

            Criteria crit = new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "DOMAIN_NAME"), requestObject.optString("DOMAIN_NAME"), 0);
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "LOGIN_NAME"), requestObject.optString("NAME"), 0));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "TIME"), blockedTime, 6));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "TIME"), firstFailureTime, 4));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "STATUS"), 2, 0));
            crit = crit.and(new Criteria(Column.getColumn(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "ERROR_MESSAGE"), "adssp.login.common.error.incorrect_password", 0));

            primaryAttempts.setCriteria(crit);
            // The id is the literal -1 typed BIGINT, and the name below is a literal bundle key
            // given a character type by its definition, so these rows carry a password label key
            // where other branches carry an authenticator name.
            Column column1 = Column.createFunction("DUMMY_COL", new Object[]{-1L});
            column1.setType(Types.BIGINT);
            column1.setColumnAlias("AUTHENTICATOR_ID");
            primaryAttempts.addSelectColumn(column1);

            Column column2 = Column.createFunction("DUMMY_COL", new Object[]{"adssp.report.blocked_history.auth.password"});
            ColumnDefinition columnDefinition2 = new ColumnDefinition();
            columnDefinition2.setColumnName("AUTHENTICATOR_CONFIG_NAME");
            columnDefinition2.setDataType("NCHAR");
            column2.setDefinition(columnDefinition2);
            column2.setColumnAlias("AUTHENTICATOR_CONFIG_NAME");
            primaryAttempts.addSelectColumn(column2);

            // Raw ACCESS_MODE and TYPE values stand in for the display names that the other
            // branches take from lookup tables.
            Column column3 = new Column(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "ACCESS_MODE");
            column3.setColumnAlias("ACCESS_MODE_DISPLAY_NAME");
            primaryAttempts.addSelectColumn(column3);

            Column column4 = new Column(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "IP");
            column4.setColumnAlias("ACCESS_IP");
            primaryAttempts.addSelectColumn(column4);

            Column column5 = new Column(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "HOST");
            column5.setColumnAlias("ACCESS_HOST_NAME");
            primaryAttempts.addSelectColumn(column5);

            Column column6 = new Column(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "TIME");
            column6.setColumnAlias("TIME");
            primaryAttempts.addSelectColumn(column6);

            Column column7 = new Column(AuditOperation.AUDIT_TABLES.USER_ATTEMPTS_AUDIT.getName() + auditTablePostfixName, "TYPE");
            column7.setColumnAlias("MODULE_DISPLAY_NAME");
            primaryAttempts.addSelectColumn(column7);

            return primaryAttempts;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in Blocked user history getPreviousAttemptsPrimarySubQuery " + e);
        }

        return null;
    }
}
