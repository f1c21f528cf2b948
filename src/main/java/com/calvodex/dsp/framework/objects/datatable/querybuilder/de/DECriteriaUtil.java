/*
 * Turns a loosely typed criteria map into the engine's query parameter object, and fills query
 * templates with values from that map. getDeParams is the entry point: it copies recognised keys
 * into the view's extra parameters, delegates time, business hour, paging and sort keys to private
 * setters, and ANDs together search clauses built by getSearchCriteria, getFilterCriteria and the
 * table filter manager. processGroupQuery and processGraphQuery run afterwards on query strings;
 * the group variant reads the GROUP_BY_COLUMN entry that getDeParams stored. Every method is
 * static and shares no state between calls.
 */
package com.calvodex.dsp.framework.objects.datatable.querybuilder.de;

import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.embertable.filters.TableFiltersManager;
import com.calvodex.fap.common.server.admin.BusinessServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class DECriteriaUtil {
    /**
     * Range starts at the full Long span so an unfiltered view is not clipped, and a null map
     * returns only these defaults. Each later step checks one key, so absent keys leave the
     * defaults untouched. The order matters in places: search text is appended in a fixed
     * sequence, and the incident step at the end overrides any range set earlier.
     */
    public static DEParams getDeParams(HashMap<String, Object> hashMap, Long linkVID) throws Exception {
        DEParams deParams = new DEParams();
        deParams.viw.element_id = linkVID;
        deParams.viw.range_from = Long.MIN_VALUE;
        deParams.viw.range_to = Long.MAX_VALUE;
        if (hashMap == null) {
            return deParams;
        }

        // Values are stored as given, with no copy or type check, under renamed keys. Some input
        // keys use the ${...} form and others are bare names, so callers must match each spelling
        // exactly.
        if (hashMap.containsKey("${actionCriteria}")) {
            deParams.viw.extra_params.put("ACTION_CRITERIA", hashMap.get("${actionCriteria}"));
        }
        if (hashMap.containsKey("${shareCriteria}")) {
            deParams.viw.extra_params.put("SHARE_CRITERIA", hashMap.get("${shareCriteria}"));
        }
        if (hashMap.containsKey("${userCriteria}")) {
            deParams.viw.extra_params.put("USER_CRITERIA", hashMap.get("${userCriteria}"));
        }

        // set time period - from and to time
        if (hashMap.containsKey("${TIME_GENERATED}")) {
            // The entry must be a HashMap with FROM and TO values whose toString forms parse as
            // long; a missing entry or a non-numeric value throws out of getDeParams.
            setTimePeriod((HashMap) hashMap.get("${TIME_GENERATED}"), deParams);
        }

        // set business hour filter
        if (hashMap.containsKey("${businesHour}")) {
            // The value must be an Integer, or the cast throws before any business hour setting is
            // applied.
            setBusinessHourCriteria((Integer) hashMap.get("${businesHour}"), deParams);
        }

        // set limit - pagesize and row no
        if (hashMap.containsKey("${LIMIT}")) {
            // The entry must be a HashMap with a String pageSize and a rowNumber whose toString is
            // an integer.
            setLimitCriteria((HashMap) hashMap.get("${LIMIT}"), deParams);
        }
        if (hashMap.containsKey("${GROUP_BY}")) {
            deParams.viw.extra_params.put("GROUP_BY_COLUMN", hashMap.get("${GROUP_BY}"));
        }
        if (hashMap.containsKey("${SELECT_COLUMN}")) {
            deParams.viw.extra_params.put("SELECT_COLUMN", hashMap.get("${SELECT_COLUMN}"));
        }

        // set sort by column and sort order
        if (hashMap.containsKey("${ORDER_BY}")) {
            setOrderByCriteria((HashMap) hashMap.get("${ORDER_BY}"), deParams);
        }
        if (hashMap.containsKey("${GENERATION_ID_CRITERIA}")) {
            deParams.viw.extra_params.put("REPORT_GENERATION_ID", hashMap.get("${GENERATION_ID_CRITERIA}"));
        }
        if (hashMap.containsKey("${ENDPOINT_ID}")) {
            deParams.viw.extra_params.put("ENDPOINT_ID", hashMap.get("${ENDPOINT_ID}"));
        }
        if (hashMap.containsKey("${IS_SHARE_CRITERIA}")) {
            deParams.viw.extra_params.put("IS_SHARE_CRITERIA", hashMap.get("${IS_SHARE_CRITERIA}"));
        }
        if (hashMap.containsKey("${CUSTOM_CRITERIA}")) {
            // The list is flattened into a single query string here, rather than stored as the raw
            // list like the other extra parameters.
            deParams.viw.extra_params.put("CUSTOM_CRITERIA", getCustomCriteria((ArrayList<HashMap<String, Object>>) hashMap.get("${CUSTOM_CRITERIA}")));
        }
        if (hashMap.containsKey("${DRIVE_LETTER}")) {
            deParams.viw.extra_params.put("DRIVE_LETTER", hashMap.get("${DRIVE_LETTER}"));
        }
        if (hashMap.containsKey("${SECURITY_ID}")) {
            deParams.viw.extra_params.put("SECURITY_ID", hashMap.get("${SECURITY_ID}"));
        }
        if (hashMap.containsKey("${serverIdCriteria}")) {
            deParams.viw.extra_params.put("SERVER_ID", hashMap.get("${serverIdCriteria}"));
        }
        if (hashMap.containsKey("INCIDENT_ID")) {
            deParams.viw.extra_params.put("INCIDENT_ID", hashMap.get("INCIDENT_ID"));
        }
        if (hashMap.containsKey("${SECURITY_STRING_CRITERIA}")) {
            deParams.viw.extra_params.put("SECURITY_STRING_CRITERIA", hashMap.get("${SECURITY_STRING_CRITERIA}"));
        }
        if (hashMap.containsKey("FILE_NAME_CRITERIA")) {
            deParams.viw.extra_params.put("FILE_NAME_CRITERIA", hashMap.get("FILE_NAME_CRITERIA"));
        }
        if (hashMap.containsKey("STALE_USERS_LIST")) {
            deParams.viw.extra_params.put("STALE_USERS_LIST", hashMap.get("STALE_USERS_LIST"));
        }
        if (hashMap.containsKey("FILE_SIZE_CRITERIA")) {
            deParams.viw.extra_params.put("FILE_SIZE_CRITERIA", hashMap.get("FILE_SIZE_CRITERIA"));
        }
        if (hashMap.containsKey("IS_DIRECTORY")) {
            deParams.viw.extra_params.put("IS_DIRECTORY", hashMap.get("IS_DIRECTORY"));
        }
        if (hashMap.containsKey("FILE_OWNER_CRITERIA")) {
            deParams.viw.extra_params.put("FILE_OWNER_CRITERIA", hashMap.get("FILE_OWNER_CRITERIA"));
        }
        if (hashMap.containsKey("SHARE_PATH_CRITERIA")) {
            deParams.viw.extra_params.put("SHARE_PATH_CRITERIA", hashMap.get("SHARE_PATH_CRITERIA"));
        }
        if (hashMap.containsKey("LAST_WRITE_TIME_CRITERIA")) {
            deParams.viw.extra_params.put("LAST_WRITE_TIME_CRITERIA", hashMap.get("LAST_WRITE_TIME_CRITERIA"));
        }
        if (hashMap.containsKey("NODE_INDEX")) {
            deParams.viw.extra_params.put("NODE_INDEX_CRITERIA", hashMap.get("NODE_INDEX"));
        }
        if (hashMap.containsKey("NODE_UNIQUE_KEY_CRITERIA")) {
            deParams.viw.extra_params.put("NODE_UNIQUE_KEY", hashMap.get("NODE_UNIQUE_KEY_CRITERIA"));
        }
        if (hashMap.containsKey("PARENT_ID")) {
            deParams.viw.extra_params.put("PARENT_ID_CRITERIA", hashMap.get("PARENT_ID"));
        }
        if (hashMap.containsKey("FILE_PATH")) {
            deParams.viw.extra_params.put("FILE_PATH_CRITERIA", hashMap.get("FILE_PATH"));
        }
        // The same drive letter input is stored a second time, under DRIVE_LETTER_CRITERIA, so it
        // appears under both names.
        if (hashMap.containsKey("${DRIVE_LETTER}")) {
            deParams.viw.extra_params.put("DRIVE_LETTER_CRITERIA", hashMap.get("${DRIVE_LETTER}"));
        }
        if (hashMap.containsKey("${groupIdCriteria}")) {
            deParams.viw.extra_params.put("GROUP_ID_CRITERIA", hashMap.get("${groupIdCriteria}"));
        }
        if (hashMap.containsKey("SUBLEVEL_CRITERIA")) {
            deParams.viw.extra_params.put("SUBLEVEL_CRITERIA", hashMap.get("SUBLEVEL_CRITERIA"));
        }

        // set searchText - key:value - clauses joined with AND
        if (hashMap.containsKey("${searchCriteria}")) {
            // Each of the five search sources below is joined to any text already present with "
            // AND ", in the order search, filter, equality, report, table. For example, search and
            // equality maps giving "(A)" and "(B)" end as "(A) AND (B)". Both a null and an empty
            // value count as no prior text.
            if (deParams.viw.query.search_text != null && deParams.viw.query.search_text.length() > 0) {
                deParams.viw.query.search_text = deParams.viw.query.search_text + " AND " + getSearchCriteria((Map<String, String>) hashMap.get("${searchCriteria}"), 13);
            } else {
                // A null or empty map still produces "*:*", so the key's presence always sets some
                // text.
                deParams.viw.query.search_text = getSearchCriteria((Map<String, String>) hashMap.get("${searchCriteria}"), 13);
            }
        }
        if (hashMap.containsKey("${filterCriteria}")) {
            if (deParams.viw.query.search_text != null && deParams.viw.query.search_text.length() > 0) {
                deParams.viw.query.search_text = deParams.viw.query.search_text + " AND " + getSearchCriteria((Map<String, String>) hashMap.get("${filterCriteria}"), 13);
            } else {
                deParams.viw.query.search_text = getSearchCriteria((Map<String, String>) hashMap.get("${filterCriteria}"), 13);
            }
        }
        if (hashMap.containsKey("${equalityFilterCriteria}")) {
            if (deParams.viw.query.search_text != null && deParams.viw.query.search_text.length() > 0) {
                // Operator code 1 is used only for the equality map, which lets getSearchCriteria
                // escape leading comparator characters in its values.
                deParams.viw.query.search_text = deParams.viw.query.search_text + " AND " + getSearchCriteria((Map<String, String>) hashMap.get("${equalityFilterCriteria}"), 1);
            } else {
                deParams.viw.query.search_text = getSearchCriteria((Map<String, String>) hashMap.get("${equalityFilterCriteria}"), 1);
            }
        }
        if (hashMap.containsKey("${reportFilterCriteria}")) {
            if (deParams.viw.query.search_text != null && deParams.viw.query.search_text.length() > 0) {
                // Report and table filters arrive as JSONArray and go through the table filter
                // manager instead of getSearchCriteria.
                deParams.viw.query.search_text = deParams.viw.query.search_text + " AND " + getFilterCriteria((JSONArray) hashMap.get("${reportFilterCriteria}"));
            } else {
                deParams.viw.query.search_text = getFilterCriteria((JSONArray) hashMap.get("${reportFilterCriteria}"));
            }
        }
        if (hashMap.containsKey("${tableFilterCriteria}")) {
            if (deParams.viw.query.search_text != null && deParams.viw.query.search_text.length() > 0) {
                deParams.viw.query.search_text = deParams.viw.query.search_text + " AND " + getFilterCriteria((JSONArray) hashMap.get("${tableFilterCriteria}"));
            } else {
                deParams.viw.query.search_text = getFilterCriteria((JSONArray) hashMap.get("${tableFilterCriteria}"));
            }
        }
        if (hashMap.containsKey("SEARCH_AFTER")) {
            // The value must be a String; it is stored unchanged as the paging cursor.
            deParams.viw.query.search_after = (String) hashMap.get("SEARCH_AFTER");
        }
        if (hashMap.containsKey("FetchIncidentDetails")) {
            // The range collapses to a single value, from and to both equal to INCIDENT_ID,
            // replacing the range set earlier. This requires INCIDENT_ID to be a String that
            // parses as long, or parsing throws.
            deParams.viw.range_from = Long.parseLong((String) hashMap.get("INCIDENT_ID"));
            deParams.viw.range_to = Long.parseLong((String) hashMap.get("INCIDENT_ID"));
        }

        return deParams;
    }

    /**
     * Run after getDeParams, since it reads the GROUP_BY_COLUMN that getDeParams copied from
     * ${GROUP_BY}. A null query is returned as is. With sum column price, the
     * ${SUM_REPLACE_CRITERIA} placeholder becomes SUM(price). Each replace call swaps every
     * occurrence of its placeholder.
     */
    public static String processGroupQuery(String queryString, DEParams deParams, HashMap<String, Object> criteriaMap) {
        if (queryString != null) {
            if (deParams.viw.extra_params.containsKey("GROUP_BY_COLUMN")) {
                // If the group entry is present but not a String, the cast throws.
                queryString = queryString.replace("{{:GROUP_BY:}}", (String) deParams.viw.extra_params.get("GROUP_BY_COLUMN"));
            }
            // The sum placeholder is left in place when the criteria map has no value for it.
            if (queryString.contains("${SUM_REPLACE_CRITERIA}") && criteriaMap.containsKey("${SUM_REPLACE_CRITERIA}")) {
                String sumColStr = "SUM(" + (String) criteriaMap.get("${SUM_REPLACE_CRITERIA}") + ")";
                queryString = queryString.replace("${SUM_REPLACE_CRITERIA}", sumColStr);
            }
        }
        return queryString;
    }

    /**
     * With a stat column of bytes, the placeholder becomes "STATS_COL(bytes)
     * STATS_COL_ALIAS(bytes)", using the same value for both the column and its alias. A null
     * query, or a missing map value, leaves the string unchanged.
     */
    public static String processGraphQuery(String graphQueryString, DEParams deParams, HashMap<String, Object> criteriaMap) {
        if (graphQueryString != null) {
            if (graphQueryString.contains("${STAT_COL_CRITERIA}") && criteriaMap.containsKey("${STAT_COL_CRITERIA}")) {
                String statColValue = (String) criteriaMap.get("${STAT_COL_CRITERIA}");
                String statColStr = "STATS_COL(" + statColValue + ") STATS_COL_ALIAS(" + statColValue + ")";
                graphQueryString = graphQueryString.replace("${STAT_COL_CRITERIA}", statColStr);
            }
        }
        return graphQueryString;
    }

    /**
     * Both a null list and a null result from the manager fall back to "*:*", so callers always
     * get a clause to join with AND.
     */
    private static String getFilterCriteria(JSONArray filterList) throws Exception {
        String queryStr = "*:*";
        if (filterList == null) {
            return queryStr;
        }
        String queryStringFromMap = TableFiltersManager.getInstance().getFilterCriteriaFromList(filterList, false);
        if (queryStringFromMap != null) {
            queryStr = queryStringFromMap;
        }
        return queryStr;
    }

    /**
     * Builds a Data Engine query from LHS / Operator / RHS criteria entries.
     */
    private static Object getCustomCriteria(ArrayList<HashMap<String, Object>> securityCriteriaList) {
        String finalQuery = "";
        String parenthesisQuery = "";
        for (HashMap<String, Object> securityCriteriaMap : securityCriteriaList) {
            String lhs = (String) securityCriteriaMap.get("LHS");
            Object rhs = securityCriteriaMap.get("RHS");
            String query = "";

            if (rhs instanceof Boolean) {
                if ((Boolean) rhs) {
                    query = lhs + " : " + "true";
                } else {
                    query = lhs + " : " + "false";
                }
            } else {
                if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase(">")) {
                    query = lhs + " :>" + rhs;
                } else if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase("<")) {
                    query = lhs + " :<" + rhs;
                } else if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase("<=")) {
                    query = lhs + " :<=" + rhs;
                } else if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase(">=")) {
                    query = lhs + " :>=" + rhs;
                } else if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase("EQUAL")) {
                    query = lhs + " :" + rhs;
                } else if (((String) securityCriteriaMap.get("Operator")).equalsIgnoreCase("NOT_EQUAL")) {
                    query = "-(" + lhs + " :" + rhs + ")";
                }
            }
            // The reference check works because finalQuery keeps the "" literal until the first
            // clause is assigned; the first clause is always wrapped in parentheses.
            if (finalQuery == "") {
                finalQuery = "(" + query + ")";
            } else {
                if (securityCriteriaMap.get("OR_CRIT") != null) {
                    // An OR_CRIT entry removes every ")" from the string built so far, then
                    // appends " OR clause)". For example, "(A :1)" followed by OR B > 5 gives "(A
                    // :1 OR B :>5)". A later plain entry C true then gives "(A :1 OR B :>5) AND (C
                    // : true)".
                    finalQuery = finalQuery.replace(")", "");
                    finalQuery = finalQuery + " OR " + query + ")";
                } else {
                    finalQuery = finalQuery + " AND " + "(" + query + ")";
                }
            }
        }
        return finalQuery;
    }

    private static void setTimePeriod(HashMap timePeriod, DEParams deParams) {
        String from_time = timePeriod.get("FROM").toString();
        String to_time = timePeriod.get("TO").toString();
        // The range is reset to the full span here as well, so time filtering relies only on
        // from_time and to_time.
        deParams.viw.range_from = Long.MIN_VALUE;
        deParams.viw.range_to = Long.MAX_VALUE;
        deParams.viw.from_time = Long.parseLong(from_time);
        deParams.viw.to_time = Long.parseLong(to_time);
    }

    private static void setBusinessHourCriteria(Integer businessSettingString, DEParams deParams) {
        // An empty settings map makes timeString empty, and no business hour field is set.
        // Exceptions, such as a missing or non-Integer FromTime, are printed and not rethrown, so
        // getDeParams continues without failing.
        HashMap businessAlertValues = BusinessServerSettings.getBusinessHourSettings();
        try {
            String timeString = businessAlertValues.isEmpty() ? "" : Integer.toString((Integer) businessAlertValues.get("FromTime"));
            if (!timeString.equals("")) {
                int fromTime = (Integer) businessAlertValues.get("FromTime");
                int toTime = (Integer) businessAlertValues.get("ToTime");
                deParams.viw.business_hour = businessSettingString;
                deParams.viw.business_hour_from = fromTime;
                deParams.viw.business_hour_to = toTime;
                deParams.viw.business_days = BusinessServerSettings.getQueryDaysAsArray();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setLimitCriteria(HashMap limit, DEParams deParams) {
        String pageSize = (String) limit.get("pageSize");
        // rowNumber goes through toString, so both numeric and String values work; pageSize is
        // cast, so it must already be a String.
        Integer offset = Integer.valueOf(limit.get("rowNumber").toString());
        deParams.viw.rtable.page_size = Integer.parseInt(pageSize);
        deParams.viw.rtable.row_from = offset;
    }

    private static void setOrderByCriteria(HashMap orderMap, DEParams deParams) {
        // With sortColumnList, every entry adds its column and its order at the same index. The
        // two lists therefore stay parallel, and entries are appended after any sort columns
        // already present.
        if (orderMap.containsKey("sortColumnList")) {  //Multi Ordering
            ArrayList<HashMap<String, String>> sortColumnList = (ArrayList<HashMap<String, String>>) orderMap.get("sortColumnList");
            for (HashMap<String, String> sortColumnMap : sortColumnList) {
                deParams.viw.query.sort_col_list.add(sortColumnMap.get("sortColumn"));
                deParams.viw.query.sort_col_order.add(sortColumnMap.get("sortOrder"));
            }
        } else {
            String sortColumn = (String) orderMap.get("sortColumn");
            String sortOrder = (String) orderMap.get("sortOrder");
            deParams.viw.query.sort_col_list.add(sortColumn);
            deParams.viw.query.sort_col_order.add(sortOrder);
        }
    }

    /**
     * Builds "((clause1) AND (clause2) ...)" in the map's iteration order, so the clause order
     * follows the map implementation. The value NULL_FILTER becomes "-key:*", which selects
     * records without that field. For example, {a:x, b:NULL_FILTER} gives "((clause for a) AND
     * (-b:*))".
     */
    private static String getSearchCriteria(Map<String, String> searchCriteriaMap, int operator) {
        String searchString = "";
        if (searchCriteriaMap == null || searchCriteriaMap.isEmpty()) {
            return "*:*";
        }
        searchString = "(";
        Iterator iter = searchCriteriaMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = searchCriteriaMap.get(key);
            String searchQueryString;
            if ("NULL_FILTER".equals(searchCriteriaMap.get(key))) {
                searchQueryString = "-" + key + ":*";
            } else {
                searchQueryString = DRQuery.buildSingleQueryClauseStr(key, value, operator, Boolean.FALSE, Boolean.TRUE);
            }
            // equality-type operators need leading comparator characters escaped
            if ((operator == 1 || operator == 2
                    || operator == 7 || operator == 9) && (value.startsWith("<") || value.startsWith(">"))) {
                searchQueryString = escapeDEComparatorChars(value, searchQueryString);
            }
            searchString += "(" + searchQueryString + ")";
            if (iter.hasNext()) {
                searchString += " AND ";
            }
        }
        searchString += ")";
        return searchString;
    }

    /**
     * Only the first "<" or ">" in the built clause is replaced. The replacement text is
     * regex-escaped, so "<5" becomes two literal backslashes followed by "<5". A value that starts
     * with neither character is returned unchanged.
     */
    private static String escapeDEComparatorChars(String searchValue, String searchString) {
        String escapedSearchString = searchString;
        if (searchValue.startsWith("<")) {
            escapedSearchString = escapedSearchString.replaceFirst("\\<", "\\\\\\\\<");
        } else if (searchValue.startsWith(">")) {
            escapedSearchString = escapedSearchString.replaceFirst("\\>", "\\\\\\\\>");
        }
        return escapedSearchString;
    }
}
