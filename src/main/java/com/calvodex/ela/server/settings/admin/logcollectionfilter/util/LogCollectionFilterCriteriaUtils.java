/*
 * Converts flat older filter settings into a nested JSON criteria tree. getV1CriteriaFromV0Data
 * checks its input and then appends groups to one shared JSONArray in a fixed order: event ID
 * groups or type/severity groups first, then include messages, then exclude messages, then the
 * remaining filters. It wraps that array in one top group that uses AND. The apply helpers add
 * groups to the array, and those that return an int give 0 on success or an error code that stops
 * the build at once. Leaves come from getFirstLevelCriteria and groups from
 * getSecondLevelCriteria. formatFilterCriteria walks a finished tree separately to convert
 * severity values.
 */
package com.calvodex.ela.server.settings.admin.logcollectionfilter.util;

import com.calvodex.ela.server.common.constants.FieldConstants;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogCollectionFilterCriteriaUtils {

    /**
     * Builds V1 filter criteria from V0 filter data.
     *
     * @param incVal : <msg1>,<msg2>...
     * @param excVal : <msg1>,<msg2>...
     * @param selectFilters : field name vs value (EVENTID, TYPE, ...)
     * @param typeSevMap : HashMap<type, "<severity>,<severity>..."> (used when no EVENTID filter is given)
     * @param logType : Windows, Syslog or ibm_as400
     * @param criteriaType : "1" to "4", decides how comma separated messages are combined
     * @return JSON with STATUS_CODE and, on success, the criteria under "response"
     * @throws Exception
     */
    public static JSONObject getV1CriteriaFromV0Data(String incVal, String excVal, HashMap<String, String> selectFilters, HashMap<String, String> typeSevMap, String logType, String criteriaType) throws Exception {
        JSONObject result = new JSONObject();

        // Any other log type is rejected with 504 before the inputs are read.
        if (!"Windows".equalsIgnoreCase(logType) && !"Syslog".equalsIgnoreCase(logType) && !"ibm_as400".equalsIgnoreCase(logType)) {
            result.put(LogCollectionFilterConstants.STATUS_CODE, 504);
            return result;
        }
        // The copy keeps the removals below out of the caller's map. A null selectFilters fails
        // here with a NullPointerException from the HashMap copy constructor.
        HashMap<String, String> filters = new HashMap<>(selectFilters);

        filters.remove("FilterType");

        // Only Windows keeps EVENTID. For the other log types it is dropped, so the type/severity
        // branch always runs for them.
        if (!"Windows".equalsIgnoreCase(logType)) {
            filters.remove("EVENTID");
        }

        // FilterType was removed just above, so a select map that holds only FilterType counts as
        // empty here and can lead to 503.
        if ((incVal == null || incVal.isEmpty()) && (excVal == null || excVal.isEmpty()) && filters.isEmpty() && (typeSevMap == null || typeSevMap.isEmpty())) {
            result.put(LogCollectionFilterConstants.STATUS_CODE, 503);
            return result;
        }

        // HashMap allows a null key. A blank or null type name yields 507 before any criteria are
        // built.
        if (typeSevMap != null && (typeSevMap.containsKey("") || typeSevMap.containsKey(null))) {
            result.put(LogCollectionFilterConstants.STATUS_CODE, 507);
            return result;
        }

        int statusCode = 0;
        JSONArray mainArray = new JSONArray();

        // When EVENTID is given, typeSevMap is ignored completely. Removing EVENTID after success
        // stops applyOtherCriteria from adding it a second time.
        if (filters.containsKey("EVENTID")) {
            statusCode = applyEventIDCriteria(mainArray, filters.get("EVENTID"));
            if (statusCode != 0) {
                result.put(LogCollectionFilterConstants.STATUS_CODE, statusCode);
                return result;
            } else {
                filters.remove("EVENTID");
            }
        } else {
            // Syslog groups by FACILITY, while Windows and ibm_as400 group by TYPE. Only for
            // non-Syslog types are the type names passed to
            // RLCDataUtil.addNewLogTypeMappingEntries.
            String selectFilterFieldName = "TYPE";
            if ("Syslog".equalsIgnoreCase(logType)) {
                selectFilterFieldName = "FACILITY";
            } else if (typeSevMap != null) {
                RLCDataUtil.addNewLogTypeMappingEntries(typeSevMap.keySet());
            }
            applyTypeSeverityCriteria(mainArray, typeSevMap, selectFilterFieldName);
        }

        // criteriaType is only checked when a message value contains a comma. An invalid
        // criteriaType therefore passes when both message values are single.
        statusCode = applyMessageCriteria(mainArray, incVal, criteriaType, true);

        if (statusCode != 0) {
            result.put(LogCollectionFilterConstants.STATUS_CODE, statusCode);
            return result;
        }

        statusCode = applyMessageCriteria(mainArray, excVal, criteriaType, false);

        if (statusCode != 0) {
            result.put(LogCollectionFilterConstants.STATUS_CODE, statusCode);
            return result;
        }

        applyOtherCriteria(mainArray, filters);

        // statusCode is 0 here. The top group uses 111 (AND), so every group added above must
        // match.
        result.put(LogCollectionFilterConstants.STATUS_CODE, statusCode);
        result.put(LogCollectionFilterConstants.RESPONSE, getSecondLevelCriteria(mainArray, 111));
        return result;
    }

    /**
     * Builds a single criterion.
     *
     * @param field
     * @param value
     * @param curCon
     * @param logic
     * @throws Exception
     */
    public static JSONObject getFirstLevelCriteria(String field, Object value, int curCon, int logic) throws Exception { //curCon -> Current Condition
        JSONObject crit = new JSONObject();
        crit.put("isArr", false);
        crit.put("key", field);
        crit.put("condi", curCon);
        // The type is 101 when the field is in FieldConstants.NUMBER_TYPE_FIELDS, otherwise 103
        // when it is in SELECT_TYPE_FIELDS, otherwise 102. A field in both lists gets 101.
        crit.put("type", FieldConstants.NUMBER_TYPE_FIELDS.contains(field) ? 101 : (LogCollectionFilterConstants.SELECT_TYPE_FIELDS.contains(field) ? 103 : 102));
        crit.put("value", value);
        crit.put("logic", logic);
        return crit;
    }

    /**
     * This is the two-value form. applyEventIDCriteria uses it for event ID ranges, with condi 5
     * and the two bounds as ints.
     */
    public static JSONObject getFirstLevelCriteria(String field, Object value1, Object value2, int curCon, int logic) throws Exception { //curCon -> Current Condition
        JSONObject crit = new JSONObject();
        crit.put("isArr", false);
        crit.put("key", field);
        crit.put("condi", curCon);
        crit.put("type", FieldConstants.NUMBER_TYPE_FIELDS.contains(field) ? 101 : (LogCollectionFilterConstants.SELECT_TYPE_FIELDS.contains(field) ? 103 : 102));
        crit.put("value1", value1);
        crit.put("value2", value2);
        crit.put("logic", logic);
        return crit;
    }

    /**
     * Groups the criterion into 2nd level.
     *
     * @param crit
     * @param logic
     * @throws Exception
     */
    public static JSONObject getSecondLevelCriteria(JSONArray crit, int logic) throws Exception {
        JSONObject secondLevelCrit = new JSONObject();
        secondLevelCrit.put("isArr", true);
        secondLevelCrit.put("logic", logic);
        secondLevelCrit.put("crit", crit);
        return secondLevelCrit;
    }

    /**
     * Recurses through every group's crit array and rewrites only leaves whose key is SEVERITY.
     * With upgrade it calls convertString(severity, 2), otherwise convert. The Windows converter
     * is used for Windows, and the Syslog converter for every other log type, including ibm_as400.
     * Values pass through a HashSet, so duplicates collapse and the joined order follows set
     * iteration: "3,1,3" becomes two converted values in no fixed order.
     */
    public static void formatFilterCriteria(JSONObject criteria, boolean upgrade, String logType) throws Exception {
        boolean isArr = criteria.optBoolean("isArr", false);
        if (isArr) {
            JSONArray criArr = (JSONArray) criteria.get("crit");
            for (int i = 0; i < criArr.length(); i++) {
                formatFilterCriteria(criArr.getJSONObject(i), upgrade, logType);
            }
        } else {
            String queryKey = criteria.optString("key", null);
            if (queryKey.equals("SEVERITY")) {
                String value = criteria.optString("value", null);
                if (value != null) {
                    HashSet<String> givenSeverities = new HashSet<>(Arrays.asList(value.split(",")));
                    HashSet<String> formattedSeverities = new HashSet<>();
                    for (String severity : givenSeverities) {
                        if (upgrade) {
                            String severityStr = ("Windows".equalsIgnoreCase(logType) ? WindowsSeverityConverter.convertString(severity, 2) : SyslogSeverityConverter.convertString(severity, 2)) + "";
                            formattedSeverities.add(severityStr);
                        } else {
                            String severityStr = ("Windows".equalsIgnoreCase(logType) ? WindowsSeverityConverter.convert(severity) : SyslogSeverityConverter.convert(severity)) + "";
                            formattedSeverities.add(severityStr);
                        }
                    }
                    value = String.join(",", formattedSeverities);
                    criteria.put("value", value);
                }
            }
        }
    }

    /**
     * For "4624,4600-4700" this adds one AND group holding a string leaf "4624" with condi 1 and a
     * range leaf with value1 4600 and value2 4700 with condi 5, both with logic 100. Single IDs
     * are not parsed. The group is added only after the loop, so returning 506 early leaves
     * mainArray unchanged.
     */
    public static int applyEventIDCriteria(JSONArray mainArray, String mainEventIDVal) throws Exception {
        if (mainEventIDVal == null || "".equalsIgnoreCase(mainEventIDVal)) {
            return 506;
        } else {
            JSONArray eventCriteriaArray = new JSONArray();
            String[] eventIDArray = mainEventIDVal.split(",");
            for (int i = 0; i < eventIDArray.length; i++) {
                String eventID = eventIDArray[i];
                if (!eventID.contains("-")) {
                    eventCriteriaArray.put(getFirstLevelCriteria("EVENTID", eventID, 1, 100));
                } else {
                    String[] eventIDsArray = eventID.split("-");
                    // A reversed range such as "10-5", non-numeric bounds, or "5-" (which splits
                    // to one element and throws ArrayIndexOutOfBoundsException) all end in 506.
                    try {
                        int eventID1 = Integer.parseInt(eventIDsArray[0]);
                        int eventID2 = Integer.parseInt(eventIDsArray[1]);
                        if (eventID1 <= eventID2) {
                            eventCriteriaArray.put(getFirstLevelCriteria("EVENTID", eventID1, eventID2, 5, 100));
                        } else {
                            return 506;
                        }
                    } catch (Exception e) {
                        return 506;
                    }

                }
            }
            mainArray.put(getSecondLevelCriteria(eventCriteriaArray, 111));
        }

        return 0;
    }

    /**
     * For {App:"1,2", Sys:"1,2", Sec:"3"}, the type-first map merges to {"App,Sys":[1,2], Sec:[3]}
     * and the severity-first map merges to {"1,2":[App,Sys], 3:[Sec]}. Both have 2 entries, so
     * type-first wins and two groups are added: TYPE "App,Sys" with SEVERITY "1,2", and TYPE "Sec"
     * with SEVERITY "3". Entries with a null or blank type or severity are skipped.
     */
    public static void applyTypeSeverityCriteria(JSONArray mainArray, HashMap<String, String> typeVsSeverityMap, String selectFilterFieldName) throws Exception {
        if (typeVsSeverityMap != null && selectFilterFieldName != null) {
            HashMap<String, HashSet<String>> typeVsSeverityArr = new HashMap<>();
            HashMap<String, HashSet<String>> severityVsTypeArr = new HashMap<>();

            Iterator<String> dbFilterTypeIterator = typeVsSeverityMap.keySet().iterator();
            while (dbFilterTypeIterator.hasNext()) {
                String typeVal = dbFilterTypeIterator.next();
                String severityVal = typeVsSeverityMap.get(typeVal);
                if (typeVal != null && !"".equalsIgnoreCase(typeVal) && severityVal != null && !"".equals(severityVal)) {
                    // Severities are split on commas without trimming, so "1, 2" yields "1" and "
                    // 2" as different values.
                    HashSet<String> severityArr = new HashSet<>(Arrays.asList(severityVal.split(",")));
                    typeVsSeverityArr.put(typeVal, severityArr);

                    for (String severity : severityArr) {
                        if (severityVsTypeArr.containsKey(severity)) {
                            severityVsTypeArr.get(severity).add(typeVal);
                        } else {
                            HashSet<String> tempTypeSet = new HashSet<>();
                            tempTypeSet.add(typeVal);
                            severityVsTypeArr.put(severity, tempTypeSet);
                        }
                    }
                }
            }

            HashMap<String, HashSet<String>> typeFirstHash = normalizeKeysAndValues(typeVsSeverityArr);
            HashMap<String, HashSet<String>> severityFirstHash = normalizeKeysAndValues(severityVsTypeArr);

            HashMap<String, HashSet<String>> firstKeyVsSecondKey = new HashMap<>();

            // Type-first is the default. Only a strictly larger count of type groups switches to
            // severity-first, so ties keep type-first.
            String firstKey = selectFilterFieldName;
            String secondKey = "SEVERITY";

            // Use whichever grouping yields fewer criteria groups
            if (typeFirstHash.size() > severityFirstHash.size()) {
                firstKeyVsSecondKey.putAll(severityFirstHash);
                firstKey = "SEVERITY";
                secondKey = selectFilterFieldName;
            } else {
                firstKeyVsSecondKey.putAll(typeFirstHash);
            }

            for (String tempKey : firstKeyVsSecondKey.keySet()) {
                JSONArray severityCritArr = new JSONArray();
                // Inside each group both leaves carry 111, so type and severity must both match.
                // The group itself carries 100, so matching any one group is enough.
                severityCritArr.put(getFirstLevelCriteria(firstKey, tempKey, 1, 111));
                severityCritArr.put(getFirstLevelCriteria(secondKey, String.join(",", firstKeyVsSecondKey.get(tempKey)), 1, 111));
                mainArray.put(getSecondLevelCriteria(severityCritArr, 100));
            }
        }
    }

    /**
     * Does nothing and returns 0 for a null or empty message. For "err,fail" with criteriaType
     * "1", include gives two MESSAGE leaves with criteria 4 and logic 100 (OR), and exclude gives
     * criteria 9 and logic 111 (AND). A value without a comma gives one leaf with 111 whatever the
     * criteriaType.
     */
    public static int applyMessageCriteria(JSONArray mainArray, String msgVal, String criteriaType, boolean isInclude) throws Exception {
        if (msgVal != null && !"".equalsIgnoreCase(msgVal)) {
            JSONArray messageCriteriaArray = new JSONArray();
            // 4 for include, 9 for exclude
            int criteria = isInclude ? 4 : 9;
            if (msgVal.contains(",")) {
                //AND  = 111, OR = 100
                int logic;
                switch (criteriaType) {
                    case "1":
                        logic = isInclude ? 100 : 111;
                        break;
                    case "2":
                        logic = 100;
                        break;
                    case "3":
                        logic = 111;
                        break;
                    case "4":
                        logic = isInclude ? 111 : 100;
                        break;
                    default:
                        return 507;
                }
                // Pieces are not trimmed, and String.split drops trailing empty pieces, so "a,b,"
                // yields two leaves.
                String[] messageContent = msgVal.split(",");
                for (int i = 0; i < messageContent.length; i++) {
                    messageCriteriaArray.put(getFirstLevelCriteria("MESSAGE", messageContent[i], criteria, logic));
                }
            } else {
                messageCriteriaArray.put(getFirstLevelCriteria("MESSAGE", msgVal, criteria, 111));
            }
            mainArray.put(getSecondLevelCriteria(messageCriteriaArray, 111));
        }

        return 0;
    }

    /**
     * Each remaining filter with a non-empty value becomes its own group wrapped with 111, so all
     * of these filters must match. Within a group the leaves use 100, so any one listed value
     * matches. For example, SOURCE "app,svc" gives two leaves with condi 4.
     */
    public static void applyOtherCriteria(JSONArray mainArray, HashMap<String, String> allFilters) throws Exception {
        for (String fieldName : allFilters.keySet()) {
            String fieldVal = allFilters.get(fieldName);
            if (fieldVal != null && !"".equalsIgnoreCase(fieldVal)) {

                JSONArray fieldArray = new JSONArray();
                if (LogCollectionFilterConstants.SELECT_TYPE_FIELDS.contains(fieldName)) {
                    fieldArray.put(getFirstLevelCriteria(fieldName, fieldVal, 1, 100));
                } else {
                    String[] fieldValArr = fieldVal.split(",");
                    for (int z = 0; z < fieldValArr.length; z++) {
                        // SOURCE and USERNAME use condi 4, the same condition used for included
                        // messages. Every other split field uses condi 1.
                        if ("SOURCE".equalsIgnoreCase(fieldName) || "USERNAME".equalsIgnoreCase(fieldName)) {
                            fieldArray.put(getFirstLevelCriteria(fieldName, fieldValArr[z], 4, 100));
                        } else {
                            fieldArray.put(getFirstLevelCriteria(fieldName, fieldValArr[z], 1, 100));
                        }
                    }
                }
                mainArray.put(getSecondLevelCriteria(fieldArray, 111));

            }
        }
    }

    /**
     * Merges keys that map to equal value sets into one comma separated key.
     *
     * Eg::
     * Map : ( a : [b,c], d : [x], e : [b,c])
     * Result:
     * Map : ( a,e : [b,c], d : [x])
     *
     * @param map
     * @return the merged map
     */
    public static HashMap<String, HashSet<String>> normalizeKeysAndValues(HashMap<String, HashSet<String>> map) throws Exception {
        // Value sets are compared with equals, so element order does not matter. keysFixedSet
        // marks every key already placed, which stops a matched key from starting or joining a
        // second group. The joined key follows HashSet iteration order, so "a,e" may come out as
        // "e,a". The merged entry reuses the first key's value set, and the input map is not
        // modified. Each key is compared against all keys, so the work grows with the square of
        // the map size.
        HashMap<String, HashSet<String>> finalMap = new HashMap<>();
        HashSet<String> keysFixedSet = new HashSet<>();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (!keysFixedSet.contains(key)) {
                keysFixedSet.add(key);
                HashSet<String> currentValSet = map.get(key);
                HashSet<String> matchedKeysSet = new HashSet<>();
                matchedKeysSet.add(key);
                for (String compKey : keys) {
                    if (!keysFixedSet.contains(compKey) && currentValSet.equals(map.get(compKey))) {
                        matchedKeysSet.add(compKey);
                    }
                }

                finalMap.put(String.join(",", matchedKeysSet), currentValSet);
                keysFixedSet.addAll(matchedKeysSet);
            }
        }

        return finalMap;
    }
}
