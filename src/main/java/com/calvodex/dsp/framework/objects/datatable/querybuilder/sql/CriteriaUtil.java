/*
 * Fills SQL report templates by replacing ${...} placeholder tokens with condition fragments built
 * from a report configuration map. setCriteria is the entry point. It walks the caller's list of
 * tokens, sends each token that has a non-null config value to a private builder, and deletes each
 * token whose value is null. Afterwards it repairs WHERE clauses left with a dangling leading AND
 * or with no condition at all. Most builders emit fragments that begin with AND, so they can
 * follow a fixed condition in the template. The public helpers setTimePeriod, replaceColumns,
 * replaceRangeValues, getBusinessSearchCriteria and setCustomCriteria can also be called on their
 * own.
 */
package com.calvodex.dsp.framework.objects.datatable.querybuilder.sql;

import com.calvodex.dsp.framework.embertable.filters.TableFiltersManager;
import com.calvodex.dsp.framework.objects.datatable.query.sql.SqlQueryUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.fap.common.server.admin.BusinessServerSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method returns the rewritten query rather than changing anything in place, because Java
 * strings are immutable, so callers must keep the returned value.
 */
public class CriteriaUtil {

    /**
     * Shared logger named ReportLogger; setCriteria writes one SEVERE entry, with the exception,
     * for each criterion whose builder fails.
     */
    protected static Logger logger = Logger.getLogger("ReportLogger");

    /**
     * Accepts identifiers that start with a letter or underscore and continue with letters,
     * digits, underscores, dollar signs or dots. Qualified names like t.NAME pass, while text with
     * spaces, quotes, commas or parentheses, such as NAME DESC, is refused.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$.]*");

    /**
     * Returns the trimmed name when the trimmed text matches COLUMN_NAME_PATTERN, and throws
     * IllegalArgumentException for null or non-matching input. It is used for ORDER BY columns and
     * search keys, which are spliced into the SQL unquoted.
     */
    private static String requireColumnName(String columnName) {
        if (columnName == null || !COLUMN_NAME_PATTERN.matcher(columnName.trim()).matches()) {
            throw new IllegalArgumentException("Invalid column name: " + columnName); //NO I18N
        }
        return columnName.trim();
    }

    /**
     * Replaces ${TIME_GENERATED} with a BETWEEN range built from the FROM and TO entries, e.g.
     * FROM 100 and TO 200 give ' TIME_GENERATED BETWEEN 100 AND 200'. The fragment has no leading
     * AND, so the template must supply the connector. A missing FROM or TO throws
     * NullPointerException from toString, which setCriteria catches and logs, leaving the
     * placeholder unreplaced.
     */
    public static String setTimePeriod(HashMap timePeriodMap, String constructedSql) {
        String from_time = timePeriodMap.get("FROM").toString();
        String to_time = timePeriodMap.get("TO").toString();

        constructedSql = constructedSql.replace("${TIME_GENERATED}", " TIME_GENERATED BETWEEN " + from_time + " AND " + to_time);
        return constructedSql;
    }

    /**
     * Same shape as setTimePeriod, but for ${SCAN_TIME}. Here extract(epoch from SCAN_TIME) turns
     * the timestamp column into seconds since the epoch, so FROM and TO must be epoch seconds.
     */
    public static String setScanTimeCriteria(HashMap timePeriodMap, String constructedSql) {
        String from_time = timePeriodMap.get("FROM").toString();
        String to_time = timePeriodMap.get("TO").toString();

        constructedSql = constructedSql.replace("${SCAN_TIME}", " extract(epoch from SCAN_TIME) BETWEEN " + from_time + " AND " + to_time);
        return constructedSql;
    }

    /**
     * Substitutes ${COLUMNS} with the column list, or with * when the list is empty. A null list
     * raises NullPointerException inside the try, which is printed, and the template comes back
     * with the placeholder still in it.
     */
    public static String replaceColumns(String unionQueryString, String columns) {
        try {
            unionQueryString = unionQueryString.replace("${COLUMNS}", columns.length() > 0 ? columns : "*");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unionQueryString;
    }

    /**
     * Both limit placeholders get a LIMIT prefix followed by the given range text, e.g. a
     * rangeString of '10 OFFSET 20' yields 'LIMIT 10 OFFSET 20'. After that, the ${TOPVAL} and
     * ${INNERTOPVAL} tokens are handed to SqlQueryUtil.removeCharSequence.
     */
    public static String replaceRangeValues(String constructedSQL, String rangeString, String innerrangeString) {
        constructedSQL = constructedSQL.replace("${LIMIT}", "LIMIT " + rangeString);
        constructedSQL = constructedSQL.replace("${INNERLIMIT}", "LIMIT " + innerrangeString);
        constructedSQL = SqlQueryUtil.removeCharSequence(constructedSQL, new String[]{"${TOPVAL}", "${INNERTOPVAL}"});
        return constructedSQL;
    }

    /**
     * Walks criteriaList in order and, for each token, looks up its value in reportConfigMap under
     * the same token key. A non-null value is cast to the type its builder expects, and the
     * builder's result replaces queryString; a null or absent value simply deletes the token. Each
     * builder call sits in its own try, so a bad value (wrong type, missing key, parse error) is
     * logged and skipped. That leaves that token's text in the query while the remaining criteria
     * still apply.
     */
    public static String setCriteria(String queryString, ArrayList<String> criteriaList, Map<String, Object> reportConfigMap) throws Exception {
        for (String criteria : criteriaList) {
            // A token with a non-null value that matches none of the branches below stays in the
            // query untouched, since no branch replaces it and the else only runs for null values.
            if (reportConfigMap.get(criteria) != null) {
                if (criteria.equals("${actionCriteria}")) { //NO I18N 
                    try {
                        queryString = setActionCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Action criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${shareCriteria}")) { //NO I18N 
                    try {
                        queryString = setShareCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SHARE_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${userCriteria}")) { //NO I18N 
                    try {
                        queryString = setUserCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "USER_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${SELECT_COLUMN}")) {
                    try {
                        // The configured value is inserted verbatim; a non-String value throws
                        // ClassCastException, which is logged.
                        queryString = queryString.replace("${SELECT_COLUMN}", (String) reportConfigMap.get("${SELECT_COLUMN}"));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "CUMULATIVE CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${TIME_GENERATED}")) { //NO I18N 
                    try {
                        queryString = setTimePeriod((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "TIMEGENERATED_CRITERIA not set", e); //NO I18N
                    }
                } else if (criteria.equals("${SCAN_TIME}")) { //NO I18N 
                    try {
                        queryString = setScanTimeCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SHARE_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${searchCriteria}")) { //NO I18N 
                    try {
                        queryString = setSearchCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SEARCH_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${reportViewCriteria}")) {  //NO I18N 
                    try {
                        queryString = setReportViewCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "REPORT_VIEW_CRITERIA not set", e);  //NO I18N
                    }
                } else if (criteria.equals("${filterCriteria}")) { //NO I18N 
                    try {
                        // The token is passed explicitly as the replacement target for the
                        // non-empty case.
                        queryString = setFilterCriteria((HashMap) reportConfigMap.get(criteria), queryString,"${filterCriteria}");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SEARCH_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${businesHour}")) { //NO I18N 
                    try {
                        // The Integer selects the mode handled by getBusinessSearchCriteria: 1
                        // means inside business hours, 3 means no restriction, and any other value
                        // means outside them.
                        queryString = setBusinessHourCriteria((Integer) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "BUSINESS_HOUR_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${COLUMNS}")) { //NO I18N 
                    try {
                        queryString = setColumnOptions((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "COLUMNS_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${fileSystemCriteria}")) { //NO I18N 
                    try {
                        queryString = setFileSystemCriteria((Integer) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "FILE_SYSTEM_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${LIMIT}")) { //NO I18N 
                    try {
                        queryString = setLimitCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "LIMIT_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${GROUP_BY}")) { //NO I18N 
                    try {
                        queryString = setGroupByCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "GROUPBY_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${ORDER_BY}")) { //NO I18N 
                    try {
                        queryString = setOrderByCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "ORDERBY_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${INNERLIMIT}")) { //NO I18N 
                    try {
                        HashMap limitMap = (HashMap) reportConfigMap.get("${INNERLIMIT}");
                        queryString = setInnerLimitCriteria(limitMap, queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Inner LIMIT_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${CUSTOM_CRITERIA}")) {   //NO I18N 
                    try {
                        // When the map carries CUSTOM_CRITERIA_LIST, each list entry becomes one
                        // LHS-operator-RHS condition joined by and. Otherwise the map itself holds
                        // a single LHS, Operator and RHS.
                        HashMap<String, Object> customCriteriaMap = (HashMap) reportConfigMap.get("${CUSTOM_CRITERIA}");
                        if (customCriteriaMap.containsKey("CUSTOM_CRITERIA_LIST")) {
                            ArrayList<HashMap<String, String>> customCriteriaList = (ArrayList) customCriteriaMap.get("CUSTOM_CRITERIA_LIST");
                            queryString = setCustomCriteriaFromList(customCriteriaList, queryString);
                        } else {
                            queryString = setCustomCriteria(customCriteriaMap, queryString);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "CUSTOM_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${GENERATION_ID_CRITERIA}")) {   //NO I18N 
                    try {
                        Object generationId = reportConfigMap.get("${GENERATION_ID_CRITERIA}");
                        queryString = setGenerationIDCriteria(generationId, queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Generationid criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${DAY_CRITERIA}")) {   //NO I18N 
                    try {
                        Object generationId = reportConfigMap.get("${DAY_CRITERIA}");
                        queryString = setDayCriteria(generationId, queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Generationid criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${OLD_FILE_USAGE_CRITERIA}")) {   //NO I18N 
                    try {
                        // The value must be a String holding a number. Anything else throws
                        // ClassCastException or NumberFormatException, caught below, and
                        // ${OLD_FILE_USAGE_CRITERIA} stays in the query.
                        Long timePeriod = Long.parseLong((String) reportConfigMap.get("${OLD_FILE_USAGE_CRITERIA}"));
                        queryString = setOldileUsageCriteria(timePeriod, queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "old file usage criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${IS_SHARE_CRITERIA}")) {
                    try {
                        Boolean isShare = (Boolean) reportConfigMap.get("${IS_SHARE_CRITERIA}");
                        // Boolean.TRUE.equals treats every value other than true as false, so the
                        // placeholder is removed for false; a non-Boolean value throws
                        // ClassCastException and is logged.
                        if (Boolean.TRUE.equals(isShare)) {
                            queryString = queryString.replace("${IS_SHARE_CRITERIA}", "AND OBJECT_TYPE LIKE 'SHARE'");
                        } else {
                            queryString = queryString.replace("${IS_SHARE_CRITERIA}", "");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Generationid criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${UNION_AGGREGATED_COLUMN}")) { //NO I18N 
                    try {
                        queryString = setUnionAggregatedColumn((HashMap) reportConfigMap.get("${UNION_AGGREGATED_COLUMN}"), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "CUMULATIVE CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${SQL_AGGREGATED_COLUMN}")) { //NO I18N 
                    try {
                        queryString = setBaseAggregatedColumn((HashMap) reportConfigMap.get("${SQL_AGGREGATED_COLUMN}"), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "CUMULATIVE CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${fileTypeCriteria}")) { //NO I18N 
                    try {
                        queryString = setFileTypeCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "FileType_CRITERIA not set", e);  //NO I18N
                    }
                } else if (criteria.equals("${tuidCriteria}")) { //NO I18N 
                    try {
                        queryString = settuidCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "tuid_CRITERIA not set", e);  //NO I18N
                    }
                } else if (criteria.equals("${groupIdCriteria}")) { //NO I18N 
                    try {
                        // toString lets numeric group ids through as well as strings.
                        queryString = setGroupIdCriteria(reportConfigMap.get(criteria).toString(), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "group_id_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${alertCriteria}")) { //NO I18N 
                    try {
                        queryString = setAlertCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "ALERT_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${technicianCriteria}")) { //NO I18N 
                    try {
                        queryString = setTechnicianCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "TECHINICIAN_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${tableFilterCriteria}")) { //NO I18N 
                    try {
                        queryString = setTableFilterCriteria((JSONArray) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "TABLE_FILTER_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${reportFilterCriteria}")) { //NO I18N 
                    try {
                        queryString = setReportFilterCriteria((JSONArray) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "REPORT_FILTER_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${serverIdCriteria}")) { //NO I18N 
                    try {
                        queryString = setServerIdCriteria(reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "TABLE_FILTER_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${localPathCriteria}")) { //NO I18N
                    try {
                        queryString = setLocalPathCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "LOCAL_PATH_CRITERIA not set", e); //NO I18N
                    }
                } else if (criteria.equals("${DRIVE_LETTER}")) {   //NO I18N
                    try {
                        queryString = setDriveLetterCriteria((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "DRIVE_LETTER_CRITERIA not set", e); //NO I18N
                    }
                } else if (criteria.equals("${sourceIdCriteria}")) { //NO I18N 
                    try {
                        queryString = setSourceIdCriteria(reportConfigMap.get("${sourceIdCriteria}"), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Source id criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${securityUniqueKeyCriteria}")) { //NO I18N 
                    try {
                        queryString = setSecurityUniqueKeyCriteria((String) reportConfigMap.get("${securityUniqueKeyCriteria}"), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Security unique key criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${staleUserCriteria}")) { //NO I18N 
                    try {
                        // Both stale-user tokens share one builder, which is told which token to
                        // replace.
                        queryString = setStaleUsersCriteria("${staleUserCriteria}", (String) reportConfigMap.get("${staleUserCriteria}"), queryString); //NO I18N
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Security unique key criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${staleUsersGroupBy}")) {//NO I18N 
                    try {
                        queryString = setStaleUsersCriteria("${staleUsersGroupBy}", (String) reportConfigMap.get("${staleUsersGroupBy}"), queryString); //NO I18N
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Security unique key criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${reputation}")) { //NO I18N 
                    try {
                        queryString = setReputationCriteria((JSONObject) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Reputation criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${initial_status}")) { //NO I18N 
                    try {
                        // The prefix picks the column pair: INITIAL_ targets INITIAL_IS_AUTHORIZED
                        // and INITIAL_IS_BANNED, while FINAL_ targets the FINAL_ pair.
                        queryString = setCloudappStatus((JSONObject) reportConfigMap.get(criteria), queryString, "INITIAL_", "${initial_status}");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "initial status criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${final_status}")) { //NO I18N 
                    try {
                        queryString = setCloudappStatus((JSONObject) reportConfigMap.get(criteria), queryString, "FINAL_", "${final_status}");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "final status criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${category_data}")) { //NO I18N 
                    try {
                        queryString = setCategoryFilter((JSONArray) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "old status criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${tagFilter}")) { //NO I18N 
                    try {
                        queryString = setTagFilter((String) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "cp tag criteria not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${equalityFilterCriteria}")) { //NO I18N 
                    try {
                        queryString = setEqualityFilterCriteria((HashMap) reportConfigMap.get(criteria), queryString);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SEARCH_CRITERIA not set", e);//NO I18N 
                    }
                } else if (criteria.equals("${SUM_REPLACE_CRITERIA}")) { //NO I18N
                    // This branch has no try, so a non-String value here throws ClassCastException
                    // out of setCriteria instead of being logged.
                    queryString = queryString.replace("${SUM_REPLACE_CRITERIA}", (String) reportConfigMap.get("${SUM_REPLACE_CRITERIA}"));
                }
            } else {
                // Null or missing values erase the token, so no literal ${...} text reaches the
                // database.
                queryString = queryString.replace(criteria, "");
            }
        }
        // Fragments mostly start with AND, so a criterion placed right after WHERE leaves 'WHERE
        // AND ...', and this drops the stray AND. For example, 'WHERE  AND USER_ID IN (1,2)'
        // becomes 'WHERE USER_ID IN (1,2)'. The pattern needs at least one space and matches upper
        // case only.
        queryString = queryString.replaceAll("WHERE +AND", "WHERE");
        // When every criterion between WHERE and ORDER or GROUP was erased, the bare keyword is
        // removed, e.g. 'WHERE  ORDER BY NAME' becomes 'ORDER BY NAME'.
        queryString = queryString.replaceAll("WHERE +ORDER", "ORDER");
        queryString = queryString.replaceAll("WHERE +GROUP", "GROUP");
        return queryString;
    }

    /**
     * Delegates to TableFiltersManager.getFilterCriteriaFromList and prefixes a non-blank result
     * with AND. A null array, or a null or blank result, removes ${tableFilterCriteria} so the
     * token never survives.
     */
    private static String setTableFilterCriteria(JSONArray criteria, String queryString) throws Exception {
        if (criteria != null) {
            String query = TableFiltersManager.getInstance().getFilterCriteriaFromList(criteria, true);
            if (query == null || query.trim().equals("")) {
                queryString = queryString.replace("${tableFilterCriteria}", "");
            } else {
                queryString = queryString.replace("${tableFilterCriteria}", " AND " + query);   //NO I18N
            }
        } else {
            queryString = queryString.replace("${tableFilterCriteria}", "");
        }
        return queryString;
    }

    /**
     * Same flow as setTableFilterCriteria, but for the ${reportFilterCriteria} token, so
     * report-level and table-level filters can land in separate spots of one template.
     */
    private static String setReportFilterCriteria(JSONArray criteria, String queryString) throws Exception {
        if (criteria != null) {
            String query = TableFiltersManager.getInstance().getFilterCriteriaFromList(criteria, true);
            if (query == null || query.trim().equals("")) {
                queryString = queryString.replace("${reportFilterCriteria}", "");      //handlebars must be replaced. Else, it will get added in the final query
            } else {
                queryString = queryString.replace("${reportFilterCriteria}", " AND " + query);   //NO I18N
            }
        } else {
            queryString = queryString.replace("${reportFilterCriteria}", "");           //handlebars must be replaced. Else, it will get added in the final query
        }
        return queryString;
    }

    /**
     * A list of ids is joined with commas into an IN clause, e.g. [3, 7, 9] gives 'AND SERVER_ID
     * IN (3,7,9)'. An empty list or null removes the token. Any other object is inserted through
     * its string form, e.g. 5 gives ' AND SERVER_ID=5 '.
     */
    private static String setServerIdCriteria(Object criteria, String queryString) throws Exception {
        if (criteria != null) {
            if (criteria instanceof ArrayList) {
                if (((ArrayList<Long>) criteria).size() > 0) {
                    // serverID starts as the first element and becomes a String on the first
                    // concatenation, which is why it is typed Object.
                    Object serverID = ((ArrayList<Long>) criteria).get(0);
                    for (int i = 1; i < ((ArrayList<Long>) criteria).size(); i++) {
                        serverID = serverID + "," + ((ArrayList<Long>) criteria).get(i);
                    }
                    queryString = queryString.replace("${serverIdCriteria}", "AND SERVER_ID IN (" + serverID + ")");   //NO I18N
                } else {
                    queryString = queryString.replace("${serverIdCriteria}", "");
                }
            } else {
                queryString = queryString.replace("${serverIdCriteria}", " AND SERVER_ID=" + criteria + " ");   //NO I18N
            }
        } else {
            queryString = queryString.replace("${serverIdCriteria}", "");
        }
        return queryString;
    }

    /**
     * Inserts the caller's condition text verbatim after AND, with no check of its content.
     */
    private static String setTechnicianCriteria(String criteria, String queryString) {
        queryString = queryString.replace("${technicianCriteria}", "AND " + criteria);
        return queryString;
    }

    /**
     * Builds one SUM(CASE ...) counter per comma-separated value plus a combined COUNT, each with
     * a leading comma so they follow existing select columns. Example: columnName SEVERITY and
     * columnValue '1,3' give ',SUM ( CASE WHEN SEVERITY = 1 THEN 1 ELSE 0 END) as SEVERITY_1,SUM (
     * CASE WHEN SEVERITY = 3 THEN 1 ELSE 0 END) as SEVERITY_2,SUM ( CASE WHEN SEVERITY in (1,3)
     * THEN 1 ELSE 0 END) as COUNT'. A null or empty map falls back to ',COUNT(*) as COUNT', so a
     * COUNT column exists either way.
     */
    private static String setBaseAggregatedColumn(HashMap aggregateColumnMap, String queryString) {
        if (aggregateColumnMap != null && !aggregateColumnMap.isEmpty()) {
            String columnName = (String) aggregateColumnMap.get("columnName");
            String columnValue = (String) aggregateColumnMap.get("columnValue");
            // The split keeps each value as text, and it is inserted into the CASE unquoted, so
            // every value must already be a valid SQL literal; a null columnValue throws
            // NullPointerException, logged by setCriteria.
            ArrayList<String> value = new ArrayList(Arrays.asList(columnValue.split(",")));
            Iterator<String> iter = value.iterator();

            String columns = "";
            // Aliases are numbered by position in columnValue, starting at 1, not by the value
            // itself, so SEVERITY_2 in the example counts value 3.
            Integer ID = 1;
            if (iter.hasNext()) {
                while (iter.hasNext()) {
                    String columnId = iter.next();
                    String criteria = ",SUM ( CASE WHEN " + columnName + " = " + columnId + " THEN 1 ELSE 0 END) as " + columnName + "_" + ID.toString(); //NO I18N
                    columns = columns + criteria;
                    ID++;
                }
                String criteria = ",SUM ( CASE WHEN " + columnName + " in (" + columnValue + ") THEN 1 ELSE 0 END) as COUNT";//NO I18N 
                columns = columns + criteria;
            }
            queryString = queryString.replace("${SQL_AGGREGATED_COLUMN}", columns);
        } else {
            String columns = ",COUNT(*) as COUNT";
            queryString = queryString.replace("${SQL_AGGREGATED_COLUMN}", columns);
        }
        return queryString;
    }

    /**
     * Appends the aggregated column name, after a comma, to the union's select list; a null map
     * removes the token instead.
     */
    private static String setUnionAggregatedColumn(HashMap aggregateColumnMap, String queryString) {
        if (aggregateColumnMap != null) {
            String columnName = (String) aggregateColumnMap.get("columnName");
            String columnValue = (String) aggregateColumnMap.get("columnValue");
            queryString = queryString.replace("${UNION_AGGREGATED_COLUMN}", "," + columnName);

        } else {
            queryString = queryString.replace("${UNION_AGGREGATED_COLUMN}", "");
        }
        return queryString;
    }

    /**
     * sortColumn must pass requireColumnName, and sortOrder, after trimming, must be empty or ASC
     * or DESC in any letter case. Either failure throws IllegalArgumentException, which
     * setCriteria logs while leaving ${ORDER_BY} in place. Example: NAME and 'desc' give 'ORDER BY
     * NAME desc'; a null order gives 'ORDER BY NAME ', which uses SQL's default ascending
     * direction.
     */
    private static String setOrderByCriteria(HashMap orderByMap, String queryString) {
        String sortColumn = requireColumnName((String) orderByMap.get("sortColumn"));
        String sortOrder = (String) orderByMap.get("sortOrder");
        sortOrder = (sortOrder == null) ? "" : sortOrder.trim();
        if (!sortOrder.isEmpty() && !sortOrder.equalsIgnoreCase("ASC") && !sortOrder.equalsIgnoreCase("DESC")) {
            throw new IllegalArgumentException("Invalid sort order: " + sortOrder); //NO I18N
        }
        queryString = queryString.replace("${ORDER_BY}", "ORDER BY " + sortColumn + " " + sortOrder);
        return queryString;
    }

    /**
     * Matches rows whose maximum or minimum reputation lies inside the inclusive range. For
     * example, left 20 and right 60 give ' AND ( ( MAX_REPUTATION BETWEEN 20 AND 60 ) OR (
     * MIN_REPUTATION BETWEEN 20 AND 60 ) )'. getInt throws JSONException when either key is
     * missing or not numeric, which setCriteria logs.
     */
    private static String setReputationCriteria(JSONObject reputationMap, String queryString) {
        Integer left = reputationMap.getInt("left");
        Integer right = reputationMap.getInt("right");
        String maxReputation = " ( MAX_REPUTATION BETWEEN " + left + " AND " + right + " )";
        String minReputation = " ( MIN_REPUTATION BETWEEN " + left + " AND " + right + " )";

        queryString = queryString.replace("${reputation}", " AND ( " + maxReputation + " OR " + minReputation + " )");
        return queryString;
    }

    /**
     * ORs together up to three status conditions chosen by the shadowCheck, authCheck and banCheck
     * flags, where shadow means neither authorized nor banned. Example: prefix FINAL_ with
     * shadowCheck and banCheck true gives ' AND ((FINAL_IS_AUTHORIZED = 0 AND  FINAL_IS_BANNED =
     * 0) OR (FINAL_IS_BANNED = 1))'. All flags false removes the token. getBoolean throws
     * JSONException when a flag is absent.
     */
    private static String setCloudappStatus(JSONObject oldStatusMap, String queryString, String prefix, String replaceString) {
        String statusQuery = "";
        String is_authorized = prefix + "IS_AUTHORIZED";
        String is_banned = prefix + "IS_BANNED";

        if (Boolean.valueOf(oldStatusMap.getBoolean("shadowCheck"))) {
            String shoadowCrit = "(" + is_authorized + " = " + 0 + " AND  " + is_banned + " = " + 0 + ")";
            statusQuery = shoadowCrit;
        }

        if (Boolean.valueOf(oldStatusMap.getBoolean("authCheck"))) {
            String authCrit = "(" + is_authorized + " = " + 1 + ")";
            // The first chosen condition starts statusQuery, and later ones are appended with OR.
            if (statusQuery.trim().isEmpty()) {
                statusQuery = authCrit;
            } else {
                statusQuery = statusQuery + " OR " + authCrit;
            }
        }

        if (Boolean.valueOf(oldStatusMap.getBoolean("banCheck"))) {
            String banCrit = "(" + is_banned + " = 1)";
            if (statusQuery.trim().isEmpty()) {
                statusQuery = banCrit;
            } else {
                statusQuery = statusQuery + " OR " + banCrit;
            }
        }
        // The outer parentheses keep the OR group from binding with neighbouring AND conditions.
        if (!statusQuery.trim().isEmpty()) {
            statusQuery = " AND (" + statusQuery + ")";
        }

        queryString = queryString.replace(replaceString, statusQuery);
        return queryString;
    }

    /**
     * The literal string 'null' in categoryArray selects rows with no primary category, and every
     * other entry is added to an IN list. Examples: ['null','4','9'] gives 'AND (
     * (PRIMARY_CATEGORY IS NULL) OR (PRIMARY_CATEGORY IN ( 4, 9 ) ) )'; ['4'] gives 'AND
     * (PRIMARY_CATEGORY IN ( 4 ))'; an empty array removes the token.
     */
    private static String setCategoryFilter(JSONArray categoryArray, String queryString) {
        String categoryNullQuery = "";
        String cateIDs = "";
        for (int i = 0; i < categoryArray.length(); i++) {
            String category = categoryArray.getString(i);
            if (category.equals("null")) {
                categoryNullQuery = "(PRIMARY_CATEGORY IS NULL)";
            } else {
                cateIDs = cateIDs + ", " + category;
            }
        }
        // Each id was added with a leading ', ', so only the first separator is dropped, turning
        // ', 4, 9' into '4, 9'.
        cateIDs = cateIDs.replaceFirst(", ", "");
        String categoryQuery = "";
        if (!categoryNullQuery.isEmpty() && !cateIDs.trim().isEmpty()) {
            categoryQuery = "AND ( " + categoryNullQuery + " OR (PRIMARY_CATEGORY IN ( " + cateIDs + " ) ) )";
        } else if (!categoryNullQuery.isEmpty()) {
            categoryQuery = "AND " + categoryNullQuery;
        } else if (!cateIDs.trim().isEmpty()) {
            categoryQuery = "AND (PRIMARY_CATEGORY IN ( " + cateIDs + " ))";
        }
        queryString = queryString.replace("${category_data}", categoryQuery);
        return queryString;
    }

    /**
     * The value 'all' means no tag restriction. Any other name becomes a contains match on
     * EXTRA_NCHAR_2 after EscapeUtil.escSplCharsAsSQLForLike. A null name throws
     * NullPointerException, logged by setCriteria.
     */
    private static String setTagFilter(String filterName, String queryString) {
        String tempQuery = "";
        if (!filterName.equals("all")) {
            tempQuery = " AND EXTRA_NCHAR_2 LIKE '%" + EscapeUtil.escSplCharsAsSQLForLike(filterName) + "%'";
        }

        queryString = queryString.replace("${tagFilter}", tempQuery);
        return queryString;
    }

    /**
     * The column list is inserted verbatim after GROUP BY.
     */
    private static String setGroupByCriteria(String columnList, String queryString) {
        queryString = queryString.replace("${GROUP_BY}", "GROUP BY " + columnList);
        return queryString;
    }

    /**
     * Turns a 1-based rowNumber and a pageSize into a LIMIT that fetches every row from the start
     * through the end of the requested page, always with OFFSET 0. Example: pageSize 25 and
     * rowNumber 51 give offset 50 and ' LIMIT  75 OFFSET 0'. A rowNumber of 0 or less is clamped
     * to offset 0.
     */
    private static String setInnerLimitCriteria(HashMap limitMap, String queryString) {
        Integer pageSize = Integer.valueOf(limitMap.get("pageSize").toString());
        Integer offset = Integer.valueOf(limitMap.get("rowNumber").toString()) - 1;

        if (offset < 0) {
            offset = 0;
        }
        pageSize = pageSize + offset;
        queryString = queryString.replace("${INNERLIMIT}", " LIMIT  " + pageSize + " OFFSET 0");
        return queryString;
    }

    /**
     * Applies the page window directly. rowNumber is 1-based, so pageSize '25' with rowNumber 51
     * gives ' LIMIT  25 OFFSET 50'. pageSize must be a String holding an integer; it is parsed and
     * printed again, so surrounding spaces are dropped and non-numeric text throws
     * NumberFormatException.
     */
    private static String setLimitCriteria(HashMap limitMap, String queryString) {
        String pageSize = String.valueOf(Integer.parseInt(((String) limitMap.get("pageSize")).trim()));
        Integer offset = Integer.valueOf(limitMap.get("rowNumber").toString()) - 1;
        queryString = queryString.replace("${LIMIT}", " LIMIT  " + pageSize + " OFFSET " + offset.toString());
        return queryString;
    }

    /**
     * Value 1 restricts the query to non-directory rows; any value other than 1 or 2 removes the
     * token.
     */
    private static String setFileSystemCriteria(Integer fileSystem, String queryString) {
        if (fileSystem == 1) {
            queryString = queryString.replace("${fileSystemCriteria}", "AND IS_DIRECTORY = FALSE");
        } else if (fileSystem == 2) {
            queryString = queryString.replace("${fileSystemCriteria}", "IS_DIRECTORY = TRUE");
        } else {
            queryString = queryString.replace("${fileSystemCriteria}", "");
        }
        return queryString;
    }

    /**
     * QUERY_TYPE, when present, replaces the default IN, so a map can ask for NOT IN. A missing or
     * empty actionIdList yields 'AND ACTION_ID IS NULL', so an empty selection matches only rows
     * without an action rather than all rows. Otherwise the comma-separated ids are inserted as
     * given, e.g. '4,5' gives 'AND ACTION_ID IN (4,5)'.
     */
    private static String setActionCriteria(HashMap<String, String> actionIdMap, String constructedSql) {
        String queryType = "IN";
        if (actionIdMap.containsKey("QUERY_TYPE")) {
            queryType = actionIdMap.get("QUERY_TYPE");
        }
        String actionIdList = actionIdMap.get("actionIdList");
        if (actionIdList == null || (actionIdList != null && actionIdList.isEmpty())) {
            constructedSql = constructedSql.replace("${actionCriteria}", "AND ACTION_ID IS NULL");
        } else {
            constructedSql = constructedSql.replace("${actionCriteria}", "AND ACTION_ID " + queryType + " (" + actionIdList + ")");
        }
        return constructedSql;
    }

    /**
     * Same substitution as replaceColumns, but exceptions are not caught here and reach
     * setCriteria, which logs them.
     */
    private static String setColumnOptions(String columnList, String queryString) {
        queryString = queryString.replace("${COLUMNS}", (columnList.length() > 0) ? columnList : "*");
        return queryString;
    }

    /**
     * Same rules as setActionCriteria, applied to userIdList and USER_ID: an optional QUERY_TYPE,
     * and an empty list matches only rows whose USER_ID is null.
     */
    private static String setUserCriteria(HashMap<String, String> userIDMap, String queryString) {
        String queryType = "IN";
        if (userIDMap.containsKey("QUERY_TYPE")) {
            queryType = userIDMap.get("QUERY_TYPE");
        }
        String userIDList = userIDMap.get("userIdList");
        if (userIDList == null || (userIDList != null && userIDList.isEmpty())) {
            queryString = queryString.replace("${userCriteria}", "AND USER_ID IS NULL");
        } else {
            queryString = queryString.replace("${userCriteria}", "AND USER_ID " + queryType + " (" + userIDList + ")");
        }
        return queryString;
    }

    /**
     * Inserts a lower bound on the day column, e.g. 20 gives 'AND day >=20 '.
     */
    private static String setDayCriteria(Object day, String queryString) {
        queryString = queryString.replace("${DAY_CRITERIA}", "AND day >=" + day + " ");
        return queryString;
    }

    /**
     * A list of ids is comma-joined into an IN clause, e.g. [11, 12] gives 'REPORT_GENERATION_ID
     * IN (11,12)', and an empty list removes the token. A single value gives 'AND
     * REPORT_GENERATION_ID=11 '.
     */
    private static String setGenerationIDCriteria(Object reportGenerationID, String queryString) {
        if (reportGenerationID instanceof ArrayList) {
            if (((ArrayList<Long>) reportGenerationID).size() > 0) {
                Object genID = ((ArrayList<Long>) reportGenerationID).get(0);
                for (int i = 1; i < ((ArrayList<Long>) reportGenerationID).size(); i++) {
                    genID = genID + "," + ((ArrayList<Long>) reportGenerationID).get(i);
                }
                queryString = queryString.replace("${GENERATION_ID_CRITERIA}", "REPORT_GENERATION_ID IN (" + genID + ")");
            } else {
                queryString = queryString.replace("${GENERATION_ID_CRITERIA}", "");
            }
        } else {
            queryString = queryString.replace("${GENERATION_ID_CRITERIA}", "AND REPORT_GENERATION_ID=" + reportGenerationID + " ");
        }
        return queryString;
    }

    /**
     * Same rules as setActionCriteria, applied to shareIdList and SHARE_ID.
     */
    private static String setShareCriteria(HashMap<String, String> shareIDMap, String queryString) {
        String queryType = "IN";
        if (shareIDMap.containsKey("QUERY_TYPE")) {
            queryType = shareIDMap.get("QUERY_TYPE");
        }
        String shareIDList = shareIDMap.get("shareIdList");
        if (shareIDList == null || (shareIDList != null && shareIDList.isEmpty())) {
            queryString = queryString.replace("${shareCriteria}", "AND SHARE_ID IS NULL");
        } else {
            queryString = queryString.replace("${shareCriteria}", "AND SHARE_ID " + queryType + " (" + shareIDList + ")");
        }
        return queryString;
    }

    /**
     * A null or empty id list removes the token; otherwise the list is inserted as given inside an
     * IN clause.
     */
    private static String setFileTypeCriteria(String fileTypeIDList, String queryString) {
        if (fileTypeIDList == null || fileTypeIDList.equals("")) {
            queryString = queryString.replace("${fileTypeCriteria}", "");
        } else {
            queryString = queryString.replace("${fileTypeCriteria}", "AND SHARE_ID IN (" + fileTypeIDList + ")");
        }
        return queryString;
    }

    /**
     * A null or empty tuid removes the token; otherwise it is appended unquoted, so it must
     * already be a valid SQL value.
     */
    private static String settuidCriteria(String tuid, String queryString) {
        if (tuid == null || tuid.equals("")) {
            queryString = queryString.replace("${tuidCriteria}", "");
        } else {
            queryString = queryString.replace("${tuidCriteria}", "AND TUID=" + tuid);
        }
        return queryString;
    }

    /**
     * Mirrors settuidCriteria for GROUP_ID, with a leading space before AND.
     */
    private static String setGroupIdCriteria(String group_id, String queryString) {
        if (group_id == null || group_id.equals("")) {
            queryString = queryString.replace("${groupIdCriteria}", "");
        } else {
            queryString = queryString.replace("${groupIdCriteria}", " AND GROUP_ID=" + group_id);
        }
        return queryString;
    }

    private static String setAlertCriteria(String alertCriteria, String queryString) {
        if (alertCriteria == null || alertCriteria == "") {
            queryString = queryString.replace("${alertCriteria}", "AND " + alertCriteria);
        } else {
            queryString = queryString.replace("${alertCriteria}", "AND " + alertCriteria);
        }
        return queryString;
    }

    /**
     * A blank fragment from getBusinessSearchCriteria, as for mode 3, removes the token; otherwise
     * the fragment is prefixed with AND. A null mode throws NullPointerException on unboxing,
     * which setCriteria logs.
     */
    private static String setBusinessHourCriteria(Integer businessSettingString, String queryString) {
        String businessString = getBusinessSearchCriteria(businessSettingString);
        queryString = queryString.replace("${businesHour}", businessString.trim().equals("") ? "" : " AND " + businessString);
        return queryString;
    }

    private static String setLocalPathCriteria(String localPathString, String queryString) {
        if (localPathString == null || localPathString.equals("")) {
            queryString = queryString.replace("${localPathCriteria}", "");
        } else {
            // Backslashes are doubled so that, under a LIKE whose escape character is backslash,
            // each one stands for a literal backslash, and single quotes are doubled to stay
            // inside the literal. The trailing backslash and percent then match anything below
            // that folder, e.g. C:\Data gives LOCAL_PATH LIKE 'C:\\Data\\%'.
            queryString = queryString.replace("${localPathCriteria}", "AND LOCAL_PATH LIKE '" + localPathString.replace("\\", "\\\\").replace("'", "''") + "\\\\%'");
        }
        return queryString;
    }

    /**
     * A null or empty value removes the token; otherwise the value goes through
     * EscapeUtil.escSplCharsAsSQLForEqual and is compared inside single quotes.
     */
    private static String setDriveLetterCriteria(String driveLetterString, String queryString) {
        if (driveLetterString == null || driveLetterString.equals("")) {
            queryString = queryString.replace("${DRIVE_LETTER}", "");
        } else {
            queryString = queryString.replace("${DRIVE_LETTER}", "AND DRIVE_LETTER = '" + EscapeUtil.escSplCharsAsSQLForEqual(driveLetterString) + "'");
        }
        return queryString;
    }

    /**
     * Same pattern as setDriveLetterCriteria, applied to SECURITY_UNIQUE_KEY.
     */
    private static String setSecurityUniqueKeyCriteria(String securityUniqueKey, String queryString) {
        if (securityUniqueKey == null || securityUniqueKey.equals("")) {
            queryString = queryString.replace("${securityUniqueKeyCriteria}", "");
        } else {
            queryString = queryString.replace("${securityUniqueKeyCriteria}", "AND SECURITY_UNIQUE_KEY='" + EscapeUtil.escSplCharsAsSQLForEqual(securityUniqueKey) + "'");
        }
        return queryString;
    }

    /**
     * sourceId can be any object. The empty-string test only matches String values, and anything
     * else is inserted through its string form, unquoted, e.g. 42 gives 'AND SOURCE_ID=42'.
     */
    private static String setSourceIdCriteria(Object sourceId, String queryString) {
        if (sourceId == null || sourceId.equals("")) {
            queryString = queryString.replace("${sourceIdCriteria}", "");
        } else {
            queryString = queryString.replace("${sourceIdCriteria}", "AND SOURCE_ID=" + sourceId);
        }
        return queryString;
    }

    /**
     * Serves both stale-user tokens: criteria names the token to replace, and staleUsersCriteria
     * is inserted verbatim. When that text is null or empty, the token is removed.
     */
    private static String setStaleUsersCriteria(String criteria, String staleUsersCriteria, String queryString) {
        if (staleUsersCriteria == null || staleUsersCriteria.equals("")) {
            queryString = queryString.replace(criteria, "");          //handlebars must be replaced. Else, it will get added in the final query
        } else {
            queryString = queryString.replace(criteria, staleUsersCriteria);
        }
        return queryString;
    }

    /**
     * Builds a contains match per key, joined by AND. Keys are checked by requireColumnName and
     * values pass through EscapeUtil.escSplCharsAsSQLForLike, e.g. {NAME=rep} gives 'AND NAME like
     * '%rep%''. Keys come out in the map's iteration order, which a HashMap does not fix. A null
     * or empty map returns the query unchanged, with ${searchCriteria} still in it. An invalid key
     * throws IllegalArgumentException.
     */
    private static String setSearchCriteria(Map<String, String> searchKeyMap, String queryString) {
        String searchString = "";
        if (searchKeyMap == null || searchKeyMap.isEmpty()) {
            return queryString;
        }

        Iterator iter = searchKeyMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            searchString = searchString + requireColumnName(key) + " like '%" + EscapeUtil.escSplCharsAsSQLForLike(searchKeyMap.get(key)) + "%'";
            if (iter.hasNext()) {
                searchString = searchString + " AND ";
            }
        }
        if (queryString != null) {
            queryString = queryString.replace("${searchCriteria}", "AND " + searchString);
        }

        return queryString;
    }

    /**
     * Inserts a ready-made condition verbatim after AND.
     */
    private static String setReportViewCriteria(String searchString, String queryString) {
        if (queryString != null) {
            queryString = queryString.replace("${reportViewCriteria}", "AND " + searchString);
        }
        return queryString;
    }

    /**
     * Picks an operator per key. A value containing a comma becomes an in list; USER_ID, SHARE_ID,
     * ACTION_ID and SEVERITY get a quoted equality; every other key gets like against the whole
     * value, with no added wildcards. Example: {SEVERITY=2} gives 'AND SEVERITY = '2''. Values go
     * through toString, so a null value throws NullPointerException. A null or empty map removes
     * ${filterCriteria}.
     */
    private static String setFilterCriteria(Map<String, Object> searchKeyMap, String queryString, String filterTemplate) {
        String searchString = "";
        if (searchKeyMap == null || searchKeyMap.isEmpty()) {
            queryString = queryString.replace("${filterCriteria}", "");
            return queryString;
        }

        Iterator iter = searchKeyMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String values = searchKeyMap.get(key).toString();
            if (values.contains(",")) {
                searchString = searchString + key + " in (" + EscapeUtil.escSplCharsAsSQLForLike(values) + ")";
            } else if (key.equals("USER_ID") || key.equals("SHARE_ID") || key.equals("ACTION_ID") || key.equals("SEVERITY")) {
                searchString = searchString + key + " = '" + EscapeUtil.escSplCharsAsSQLForLike(values) + "'";
            } else {
                searchString = searchString + key + " like '" + EscapeUtil.escSplCharsAsSQLForLike(values) + "'";
            }
            if (iter.hasNext()) {
                searchString = searchString + " AND ";
            }
        }
        if (queryString != null) {
            // The non-empty result goes to filterTemplate, so the caller picks which token
            // receives it.
            queryString = queryString.replace(filterTemplate, "AND " + searchString);
        }

        return queryString;
    }

    /**
     * Every key gets a quoted equality whose value is escaped with EscapeUtil.escSplCharsAsMSSQL,
     * joined by AND in map iteration order. A null or empty map removes the token.
     */
    private static String setEqualityFilterCriteria(Map<String, Object> searchKeyMap, String queryString) {
        String searchString = "";
        if (searchKeyMap == null || searchKeyMap.isEmpty()) {
            queryString = queryString.replace("${equalityFilterCriteria}", "");
            return queryString;
        }

        Iterator iter = searchKeyMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String values = searchKeyMap.get(key).toString();
            searchString = searchString + key + " = '" + EscapeUtil.escSplCharsAsMSSQL(values) + "'";
            if (iter.hasNext()) {
                searchString = searchString + " AND ";
            }
        }
        if (queryString != null) {
            queryString = queryString.replace("${equalityFilterCriteria}", "AND " + searchString);
        }

        return queryString;
    }

    /**
     * Inserts the time period as a bare number wherever ${OLD_FILE_USAGE_CRITERIA} appears, using
     * a fixed default when given null. Failures are logged and the query is returned as it was.
     */
    private static String setOldileUsageCriteria(Long timePeriod, String queryString) {
        try {
            logger.log(Level.SEVERE, "oldfileusage querystring" + queryString);
            if (timePeriod == null) {
                timePeriod = 31536000L;
            }
            queryString = queryString.replace("${OLD_FILE_USAGE_CRITERIA}", timePeriod.toString());
            logger.log(Level.SEVERE, "oldfileusage querystring" + queryString);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Generationid criteria not set", e);//NO I18N 
        }
        return queryString;
    }

    /**
     * Returns a condition on the hour and weekday of time_generated, built from
     * BusinessServerSettings. Mode 1 keeps rows inside business hours, mode 3 returns an empty
     * string for no restriction, and any other mode wraps the condition in NOT. Hours are compared
     * inclusively up to toTime - 1, so FromTime 9 and ToTime 18 accept hours 9 through 17. An
     * error while reading the from time, to time or query days is printed, and an empty string is
     * returned, which drops the restriction.
     */
    public static String getBusinessSearchCriteria(Integer businessParams) {
        if (businessParams == 3) {
            return "";
        }
        String searchCriteria1 = null;
        String searchCriteria2 = null;
        String criteria = "";
        HashMap businessAlertValues = BusinessServerSettings.getBusinessHourSettings();
        try {
            HashMap timeMap = (HashMap) businessAlertValues.get("FromTime");

            int fromTime = (Integer) timeMap.get("OBJECT_NAME");
            timeMap = (HashMap) businessAlertValues.get("ToTime");
            int toTime = (Integer) timeMap.get("OBJECT_NAME");
            // TO_TIMESTAMP treats time_generated as epoch seconds. 'HH24' extracts the 24-hour
            // clock hour and 'D' the day of the week, and each is turned back into a number for
            // comparison.
            searchCriteria1 = "to_number(to_char(TO_TIMESTAMP(time_generated),'HH24'),'99G999D9S')";      //NO I18N
            searchCriteria2 = " to_number(to_char(TO_TIMESTAMP(time_generated),'D'),'99G999D9S')";         //NO I18N
            String queryDays = BusinessServerSettings.getQueryDays();
            criteria = (searchCriteria1 + " between  " + fromTime + " and " + (toTime - 1));
            // queryDays is placed right after in, so it must supply its own parentheses.
            criteria = criteria + " and " + searchCriteria2 + " in " + queryDays;
            if (businessParams == 1) {
                criteria = " ( " + criteria + " )";
            } else {
                criteria = "( NOT ( " + criteria + " ))";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (criteria != null) ? criteria : "";
    }

    /**
     * LHS, Operator and RHS are joined with no spaces and no AND prefix, e.g. SIZE, > and 100 give
     * 'SIZE>100'. The template must supply the connector, and the parts must carry any spacing
     * they need.
     */
    public static String setCustomCriteria(HashMap<String, Object> customCriteriaMap, String queryString) {
        String lhs = (String) customCriteriaMap.get("LHS");
        String operator = (String) customCriteriaMap.get("Operator");
        String rhs = (String) customCriteriaMap.get("RHS");

        queryString = queryString.replace("${CUSTOM_CRITERIA}", lhs + operator + rhs);
        return queryString;
    }

    /**
     * Joins every LHS-operator-RHS triple with ' and ', e.g. two entries give 'SIZE>100 and
     * TYPE=2'; an empty list removes the token.
     */
    private static String setCustomCriteriaFromList(ArrayList<HashMap<String, String>> customCriteriaList, String queryString) {
        Iterator<HashMap<String, String>> iterator = customCriteriaList.iterator();
        StringBuilder tempQueryString = new StringBuilder();

        while (iterator.hasNext()) {
            HashMap<String, String> customCriteriaMap = iterator.next();
            String lhs = customCriteriaMap.get("LHS"); //NO I18N
            String operator = customCriteriaMap.get("Operator"); //NO I18N
            String rhs = customCriteriaMap.get("RHS"); //NO I18N

            tempQueryString.append(lhs).append(operator).append(rhs);
            if (iterator.hasNext()) {
                tempQueryString.append(" and ");
            }
        }
        queryString = queryString.replace("${CUSTOM_CRITERIA}", tempQueryString.toString());
        return queryString;
    }
}
