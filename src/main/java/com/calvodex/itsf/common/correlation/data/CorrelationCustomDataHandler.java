/*
 * Prepares correlation data for display: it buckets history rows into trend counts, builds
 * category-grouped search lists of actions and rules, assembles the selectable columns for each
 * configured action, localizes severities, fills configured custom columns into result rows, and
 * derives a search query from the logs behind a rule hit. All methods are static and share no
 * state but the logger. Data comes from DataObjects, SelectQuery runs and the adapter and loaders
 * reached through CorrelationFactory. Display text is resolved through the I18N bundle for the
 * caller's locale, in several places falling back to the raw key when lookup fails. fillTrendData
 * relies on getNormalizedTime, both public search methods feed getSearchResults, and getAllColumns
 * and the ruleID overload of customizeTableResults delegate to sibling methods.
 */
package com.calvodex.itsf.common.correlation.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.itsf.common.correlation.util.CorrelationConfigDataProvider;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.logformats.constants.WindowsLogSeverityConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationCustomDataHandler{
    private static final Logger LOGGER = Logger.getLogger(CorrelationCustomDataHandler.class.getName());
    
    /**
     * Counts rows per time bucket into the caller's timeMap, adding to any counts already there,
     * and returns how many rows were read. Example at an hourly interval: end times 10:05, 10:40
     * and 11:02 give {10:00=2, 11:00=1} and a return of 3.
     */
    public static long fillTrendData(List<Map<String, Object>> responseList, long interval, Map<Long, Long> timeMap)
    {
        long totalLength = 0;
        for(Map<String, Object> response : responseList)
        {
            totalLength = totalLength + 1;
            // HISTORY_END_TIME passes through String.valueOf, so a missing value becomes the text
            // null and Long.valueOf throws NumberFormatException, ending the pass with the map
            // partly filled.
            long insertTime = Long.valueOf(String.valueOf(response.get("HISTORY_END_TIME")));
            insertTime = getNormalizedTime(insertTime, interval);
            Long count = timeMap.get(insertTime);
            
            if(count != null)
            {
                count = count+1;
            }
            else
            {
                //first entry
                count = 1l;
            }
            
            timeMap.put(insertTime, count);
        }
        
        return totalLength;
    }
    
    /**
     * Truncates a millisecond timestamp to the start of its bucket in the JVM's default time zone,
     * which Joda's DateTime(long) uses. Day, hour and minute intervals zero the smaller fields;
     * for example, with 3600000, 10:47:12.345 becomes 10:00:00.000.
     */
    public static long getNormalizedTime(long insertTime, long interval)
    {
        DateTime dt = new DateTime(insertTime);
        if(interval == 86400000L) {
            insertTime = dt.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
        } else if(interval == 3600000L) {
            insertTime = dt.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
        } else if(interval == 60000L) {
            insertTime = dt.withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
        } else if(interval == 2678400000L){
            insertTime = dt.withDayOfMonth(1).withTime(0, 0, 0, 0).getMillis();
        } else if(interval == 31536000000L){
            insertTime = dt.withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0).getMillis();
        } else {
            insertTime = dt.withMillisOfSecond(0).getMillis();
        }
        return insertTime;
    }

    /**
     * Searches action display names, grouped under their categories. The join criterion pairs
     * CorrActionInfo with CorrActionCategory on CATEGORY_ID, a second criterion checks category
     * IDs against the adapter's disabled-category list, and at most 100 matches are requested.
     */
    public static JSONArray getActionSearchResults(String searchText, java.util.Locale locale)  throws BaseStatusCode {
        Column actionIDcolumn = Column.getColumn("CorrActionInfo", "ACTION_ID");
        Column actionNameColumn = Column.getColumn("CorrActionInfo", "DISPLAY_NAME","ACTION_DISPLAY_NAME");
        
        Column categoryIDcolumn = Column.getColumn("CorrActionCategory", "CATEGORY_ID");
        Column categoryNameColumn = Column.getColumn("CorrActionCategory", "DISPLAY_NAME");
        
        Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", 
                    "CATEGORY_ID"),
                    Column.getColumn("CorrActionCategory", 
                            "CATEGORY_ID"),0);
        
        criteria = criteria.and(new Criteria(
                    Column.getColumn("CorrActionCategory", 
                            "CATEGORY_ID"),
                    CorrelationFactory.getCorrelationAdapter().getDisabledActionCategories(),
                    9));
        
        return getSearchResults(actionIDcolumn, actionNameColumn, 
                categoryIDcolumn, categoryNameColumn, criteria, 100, searchText, locale);
        
    }
    
    /**
     * Searches rule display names grouped by rule category, using the same join shape as the
     * action search. The user-specific criterion is added only when the adapter returns a list,
     * while the omitted-rule criterion is always added. The column variables keep their action
     * names but hold rule columns.
     */
    public static JSONArray getRuleSearchResults(String searchText,  java.util.Locale locale, Long userID) throws Exception{
        
        Column actionIDcolumn = Column.getColumn("CorrRuleInfo", "RULE_ID");
        Column actionNameColumn = Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME");
        
        Column categoryIDcolumn = Column.getColumn("CorrRuleCategory", "CATEGORY_ID");
        Column categoryNameColumn = Column.getColumn("CorrRuleCategory", "DISPLAY_NAME");
        
        Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", 
                    "CATEGORY_ID"),
                    Column.getColumn("CorrRuleCategory", 
                            "CATEGORY_ID"),0);
        //Restrict to the user specific rules, if any
        String []userSpecificOmittedRules = CorrelationFactory.getCorrelationAdapter().getUserSpecificRules(userID);
        if(userSpecificOmittedRules != null) {
            criteria = criteria.and(new Criteria(
                    Column.getColumn("CorrRuleInfo", 
                    "RULE_ID"),
                    userSpecificOmittedRules,
                    8));
        }
        //Omitted rules
        criteria = criteria.and(new Criteria(
                    Column.getColumn("CorrRuleInfo", 
                            "RULE_ID"),
                    CorrelationUtil.getOmitedRules(),
                    9));
        
        return getSearchResults(actionIDcolumn, actionNameColumn, 
                categoryIDcolumn, categoryNameColumn, criteria, 100, searchText, locale);
        
    }
    
    /**
     * Runs a key-based search on the first table's name column joined to the category table. It
     * then folds the flat rows into one JSON object per category, each holding ID, NAME and a LIST
     * of {ID, NAME} items. The LinkedHashMap keeps categories in the order their first item
     * arrives. If building or running the query throws, the method returns null rather than an
     * empty array.
     */
    private static JSONArray getSearchResults(Column firstTableFirstColm, Column firstTableSecColm, Column secondTableFirstColm,
            Column secondTableSecColm, Criteria joinCriteria, int max, String searchText, Locale locale) {
        Map<Long,JSONObject> storage = new LinkedHashMap<>();
        JSONArray result = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(firstTableFirstColm.getTableAlias()));
            selectQuery.addJoin(new Join(firstTableFirstColm.getTableAlias(), secondTableFirstColm.getTableAlias(), joinCriteria, 1));
            // Both IS_SYSTEMGENERATED flags are selected under distinct aliases so each row can
            // tell whether its item and category names are literal text or bundle keys.
            Column sysgenfirstTableColm = Column.getColumn(firstTableFirstColm.getTableAlias(), "IS_SYSTEMGENERATED", "SYSGEN_TABLE_1");
            Column sysgensecondTableColm = Column.getColumn(secondTableFirstColm.getTableAlias(), "IS_SYSTEMGENERATED", "SYSGEN_TABLE_2");
            selectQuery.addSelectColumn(firstTableFirstColm);
            selectQuery.addSelectColumn(firstTableSecColm);
            selectQuery.addSelectColumn(sysgenfirstTableColm);
            selectQuery.addSelectColumn(secondTableFirstColm);
            selectQuery.addSelectColumn(secondTableSecColm);
            selectQuery.addSelectColumn(sysgensecondTableColm);
            List<HashMap<Column, Object>> searchResult = DBDataSource.getKeyBasedSearchResult(firstTableSecColm, searchText, selectQuery, sysgenfirstTableColm, locale, 1, max).getResultList();
            searchResult.forEach(element -> {
                try {
                    Long categoryId = (Long)element.get(secondTableFirstColm);
                    // A category object is created only the first time its ID appears; later items
                    // are appended to the same LIST, so no category is listed twice.
                    if(!storage.containsKey(categoryId)) {
                        JSONObject categoryObject = new JSONObject();
                        categoryObject.put("ID", categoryId);
                        // System-generated names are resource-bundle keys and are translated,
                        // while user-created names are shown as stored. A null flag makes toString
                        // throw, and the catch below then skips just this row.
                        if(!Boolean.valueOf(element.get(sysgensecondTableColm).toString())) {
                            categoryObject.put("NAME", element.get(secondTableSecColm));
                        } else {
                            categoryObject.put("NAME", I18N.getInstance().getBundle(locale).getString((String)element.get(secondTableSecColm)));
                        }
                        categoryObject.put("LIST", new JSONArray());
                        storage.put(categoryId, categoryObject);
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("ID", element.get(firstTableFirstColm));
                    if(!Boolean.valueOf(element.get(sysgenfirstTableColm).toString())) {
                        obj.put("NAME", element.get(firstTableSecColm));
                    } else {
                        obj.put("NAME", I18N.getInstance().getBundle(locale).getString((String)element.get(firstTableSecColm)));
                    }
                    ((JSONArray)(storage.get(categoryId).get("LIST"))).put(obj);
                } catch (Exception ex) {
                    // Failures are handled per row: the item is dropped and the loop goes on. A
                    // category created before the failure stays in the output, possibly with an
                    // empty LIST.
                    LOGGER.log(Level.WARNING, "Unable to get search results for rule/action : ", ex);
                }
            });
            result = new JSONArray(storage.values());
        } catch(Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get search results for action/rule : ", exp);
        }
        return result;
    }

    /**
     * Loads the rule's table-view DataObject and lists its columns, with CorrTableViewConfig as
     * the table holding pre-configured column settings.
     */
    public static JSONArray getAllColumns(Long ruleID, java.util.Locale locale) throws JSONException, DataAccessException {
        DataObject dobj = CorrelationUtil.getTableViewData(ruleID, false);
        return loadColSelectionData(dobj, "CorrTableViewConfig", locale);
    }

    /**
     * Builds one object for each CorrConfiguredActions row in the DataObject, holding its config
     * ID, action label and a FIELDS array. Fields come first from the action's condition fields
     * with TABLECOLUMN_ALLOWED set, each overlaid with its matching tableName row when one exists.
     * For actions not marked system-generated, ADSFields rows picked by a negated criterion on the
     * collected condition field IDs follow. Every lookup runs against the given DataObject, so it
     * must already hold the action, field and configuration rows.
     */
    public static JSONArray loadColSelectionData(DataObject dobj, String tableName, java.util.Locale locale) throws JSONException, DataAccessException {

        Iterator iter = dobj.getRows("CorrConfiguredActions");
        JSONArray columns = new JSONArray();
        // Declared outside the loop, so an action whose info row lacks the flag keeps the value
        // set for the previous action.
        Boolean isSystemGenerated = null;
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Criteria correlationActionCriteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), row.get("ACTION_ID"), 0);
            Row corractionInfo = dobj.getRow("CorrActionInfo", correlationActionCriteria);
            // DESCRIPTION is preferred as the action label, with DISPLAY_NAME as the fallback. For
            // system-generated actions the chosen text is treated as a bundle key, and a failed
            // lookup keeps the key itself.
            String actionDisplayName= (String) corractionInfo.get("DESCRIPTION");
            if(actionDisplayName == null){
            	actionDisplayName =(String) corractionInfo.get("DISPLAY_NAME");
            }
            if(corractionInfo != null && corractionInfo.get("IS_SYSTEMGENERATED") != null){
                isSystemGenerated =(Boolean) corractionInfo.get("IS_SYSTEMGENERATED");
                if(isSystemGenerated){
                    try {
                        actionDisplayName =I18N.getInstance().getBundle(locale).getString(actionDisplayName);
                    }catch(Exception ex) {
                        LOGGER.log(Level.WARNING, "Resource Bundle not found");
                    }
                }
            }
            
            JSONObject actionObject = new JSONObject();
            JSONArray fields = new JSONArray();
            actionObject.put("ACTION_CONFIG_ID", row.get("CONFIG_ID"));
            actionObject.put("ACTION_DISPLAY_NAME", actionDisplayName);
            actionObject.put("FIELDS", fields);
            
            // Collects condition field IDs so that the ADSFields pass below can build its negated
            // criterion from them.
            List<Long> fieldList = new ArrayList<>();
            Criteria crit = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), row.get("ACTION_ID"), 0);
            crit = crit.and(new Criteria(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"), true, 0));
            Iterator iterator = dobj.getRows("CorrActionCondnFields", crit);
            while (iterator.hasNext()) {
                Row innerRow = (Row) iterator.next();
                fieldList.add((Long) innerRow.get("CONDN_FIELD_ID"));
                JSONObject obj = new JSONObject();
                obj.put("FIELD_CONFIG_ID", innerRow.get("FIELD_CONFIG_ID"));
                try{
                    // FIELD_NAME is the localized DISPLAY_NAME, or the raw key when the bundle
                    // lookup throws; the description is handled the same way, but only when
                    // present.
                    obj.put("FIELD_NAME", I18N.getInstance().getBundle(locale).getString((String) innerRow.get("DISPLAY_NAME")));
                }catch(Exception ex) {
                    obj.put("FIELD_NAME", (String)innerRow.get("DISPLAY_NAME"));
                    LOGGER.log(Level.WARNING, "Resource Bundle not found");
                }
                String description = (String) innerRow.get("DESCRIPTION");
                if(description != null){
                    try {
                    obj.put("FIELD_DESCRIPTION", I18N.getInstance().getBundle(locale).getString(description));
                    }catch(Exception ex) {
                    obj.put("FIELD_DESCRIPTION", description);
                    LOGGER.log(Level.WARNING, "Resource Bundle not found");
                }
                }
                // Looks for a saved display setting for this action config and field. Without one
                // the field gets default type and order 0 and no IS_PRE_CONF flag.
                Criteria innerCriteria = new Criteria(Column.getColumn(tableName, "ACTION_CONFIG_ID"), row.get("CONFIG_ID"), 0);
                innerCriteria = innerCriteria.and(new Criteria(Column.getColumn(tableName, "FIELD_CONFIG_ID"), innerRow.get("FIELD_CONFIG_ID"), 0));
                Row preConfiguredRow = dobj.getRow(tableName, innerCriteria);
                if (preConfiguredRow == null) {
                    try {
                    obj.put("DISPLAY_NAME", I18N.getInstance().getBundle(locale).getString((String) innerRow.get("DISPLAY_NAME")));
                    }catch(Exception ex) {
                    obj.put("DISPLAY_NAME", (String)innerRow.get("DISPLAY_NAME"));
                    LOGGER.log(Level.WARNING, "Resource Bundle not found");
                }
                    obj.put("DISPLAY_TYPE", 0l);
                    obj.put("DISPLAY_ORDER", 0l);
                } else {
                    // A saved DISPLAY_NAME is translated only when IS_RESOLVED is true, so names
                    // stored as plain text are shown as entered.
                    Boolean isResolveNeeded = (Boolean) preConfiguredRow.get("IS_RESOLVED");
                    String dispName = (String) preConfiguredRow.get("DISPLAY_NAME");
                    if(isResolveNeeded != null && isResolveNeeded){
                        try{
                        dispName = I18N.getInstance().getBundle(locale).getString(dispName);
                    }catch(Exception ex) {
                        LOGGER.log(Level.WARNING, "Resource Bundle not found");
                    }
                    }
                    obj.put("DISPLAY_NAME", dispName);
                    obj.put("DISPLAY_TYPE", preConfiguredRow.get("DISPLAY_TYPE"));
                    obj.put("DISPLAY_ORDER", preConfiguredRow.get("DISPLAY_ORDER"));
                    obj.put("IS_PRE_CONF", true);
                }
                fields.put(obj);
            }
            
            // Only actions not marked system-generated get the extra ADSFields entries. When no
            // condition field was collected, the criterion stays null.
            if(!isSystemGenerated){
                Criteria fieldCriteria = null;
                    if(!fieldList.isEmpty()){
                        fieldCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldList.toArray(), 8).negate();
                    }
                Iterator rowIter = dobj.getRows("ADSFields", fieldCriteria);            
                while(rowIter.hasNext()){
                    Row fieldRow = (Row) rowIter.next();
                    JSONObject obj = new JSONObject();
                    obj.put("FIELD_CONFIG_ID", fieldRow.get("FIELD_ID"));
                    try{
                        // If either lookup throws, both names fall back to the raw NAME, so the
                        // two always stay equal for these fields.
                        obj.put("FIELD_NAME", I18N.getInstance().getBundle(locale).getString((String) fieldRow.get("NAME")));
                    obj.put("DISPLAY_NAME", I18N.getInstance().getBundle(locale).getString((String) fieldRow.get("NAME")));
                    }catch(Exception ex) {
                        obj.put("FIELD_NAME", fieldRow.get("NAME"));
                        obj.put("DISPLAY_NAME", fieldRow.get("NAME"));
                        LOGGER.log(Level.WARNING, "Resource Bundle not found");
                }
                    obj.put("DISPLAY_TYPE", 0l);
                    obj.put("DISPLAY_ORDER", 0l);
                    fields.put(obj);
                }
                
            }
            columns.put(actionObject);
        }
        return columns;
    }

    /**
     * Replaces the numeric SEVERITY in a result map with localized text chosen by the host's
     * device type. SEVERITY is removed before any lookup, so each return after that point leaves
     * the map without it. The device type comes from HOSTTYPE, otherwise from a HostDetails lookup
     * via HOSTID or via the APPID's host. A missing row, a lookup exception or the absence of both
     * IDs ends the method.
     */
    public static void processCustomTextEntries(Map<String, Object> response, Locale locale)
    {
        Object severityText = response.get("SEVERITY");
        Object devicetype = response.get("HOSTTYPE");
        if(severityText == null)
        {
            return;
        }
        
        response.remove("SEVERITY");
        
        if(devicetype == null)
        {
            try{
                if(response.get("HOSTID") != null) 
                {
                    Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), response.get("HOST_ID"), 0);
                    DataObject dobj = DBHandler.getPersistenceObject().get("HostDetails", criteria);
                    Row row = dobj.getRow("HostDetails");
                    if(row == null)
                    {
                        return;
                    }
                    devicetype = row.get("TYPE");
                } 
                else if(response.get("APPID") != null)
                {
                    // Joins AppResources to HostDetails on HOSTID = HOST_ID and filters on the
                    // response's APPID, so the TYPE read below belongs to the application's host.
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppResources"));
                    selectQuery.addJoin(new Join("AppResources", "HostDetails", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
                    selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("AppResources", "APPID", "APP_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE", "DEVICE_TYPE"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("AppResources", "APPID"), response.get("APPID"), 0));
                    DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
                    Row row = dobj.getRow("HostDetails");
                    if(row == null)
                    {
                        return;
                    }
                    devicetype = row.get("TYPE");
                }
                else
                {
                    return;
                }
            }
            catch(Exception exp){
                return;
            }
        }
        
        // A non-numeric severity throws NumberFormatException out of this method, unlike the
        // lookup failures above, which are swallowed.
        int severity = Integer.parseInt(severityText.toString());
        // 0 : Emergency, 1 : Alert , 2 : Critical, 3 : Error, 4 : Warning, 5 : Notice, 6 : Information, 7 : Debug
        List<String> syslogSeverities =  Arrays.asList("emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");
        
        if(((String)devicetype).toLowerCase().contains("windows")) //$NON-NLS-1$
        {
            // Windows hosts take the constant from WindowsLogSeverityConstants. When the code maps
            // to OTHERS, the original number stays as the text, giving a key such as
            // itsf.severity.9.
            WindowsLogSeverityConstants sev = WindowsLogSeverityConstants.getType(severity);
            if(sev != WindowsLogSeverityConstants.OTHERS) {
                severityText = sev;
            }
        }
        else if(((String)devicetype).toLowerCase().contains("ibm")) //$NON-NLS-1$
        {
            // IBM hosts map only codes 2, 3, 5 and 7; any other code returns with SEVERITY already
            // removed.
            switch(severity)
            {
            case 2 :
                severityText = "escape"; //$NON-NLS-1$
                break;
            case 3 :
                severityText = "diagnostic"; //$NON-NLS-1$
                break;
            case 5 :
                severityText = "inquiry"; //$NON-NLS-1$
                break;
            case 7:
                severityText = "request"; //$NON-NLS-1$
                break;
            default :
                return;
            }
        }
        else
        {
            // Other hosts index the syslog list; for example, 3 gives error and the key
            // itsf.severity.error. Codes of 8 or more return with SEVERITY removed, and a negative
            // code makes get throw.
            if(severity >= syslogSeverities.size())
                return;
            severityText = syslogSeverities.get(severity);
        }
        try{
            // If the bundle lookup throws, the unresolved key itself is stored, so the row still
            // shows a value.
            response.put("SEVERITY", I18N.getInstance().getBundle(locale).getString("itsf.severity." + severityText.toString()));
        } catch(Exception ex) {
            response.put("SEVERITY", "itsf.severity." + severityText.toString());
            LOGGER.log(Level.WARNING, "Resource Bundle not found");
        }
    }
    
    /**
     * Applies a column add or remove request to the rule's table configuration and persists it. It
     * then drops the cached client table structure for UNIQUE_ID so the old column set is not
     * reused. A cache failure is only logged, so once the update succeeds the method returns true;
     * failures before that propagate.
     */
    public static boolean addRemColumn(JSONObject request, java.util.Locale locale) throws Exception {
        Long ruleID = request.getLong("RULE_ID");
        DataObject dataObject = CorrelationUtil.addOrRemoveColumn(ruleID, request, false, null, locale);
        DBHandler.getPersistenceObject().update(dataObject);
        try {
            ClientTableStructureHandler.removeTableStructureFromCache(request.getString("UNIQUE_ID"));
        } catch (BaseStatusCode baseStatusCode) {
            LOGGER.log(Level.WARNING, "Could not remove table structure cache");
        }
        return true;
    }
    
    /**
     * Loads the rule's configured columns and delegates. A BaseStatusCode from that lookup is
     * replaced with status 7427.
     */
    public static JSONArray customizeTableResults(Long ruleID, JSONArray resultJsonArray, Integer limit, Long startTime, Long endTime) throws BaseStatusCode{
        try{
            return customizeTableResults(CorrelationConfigDataProvider.getConfiguredColumns(ruleID), resultJsonArray, limit, startTime, endTime);
        } catch (BaseStatusCode baseStatusCode) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    
    /**
     * Adds one string entry per configured column to each result row, in place, and returns the
     * same array. Each row's CORRELATION_SUCCESS_RULES text is parsed into action logs, which are
     * grouped by action ID. For each configured action that has logs, each column definition picks
     * a value by DISPLAY_TYPE and stores it under DISPLAY_NAME, or a dash when nothing was found.
     */
    public static JSONArray customizeTableResults(Map<Long,List<Map<String, Object>>> configuredColumns, JSONArray resultJsonArray, Integer limit, Long startTime, Long endTime)
    {
        try{
            if(resultJsonArray != null)
            {
                for(int index = 0; index < resultJsonArray.length(); index++)
                {
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    // The rules value is held as JSON text and parsed here. A row without it
                    // throws, and because the catch wraps the whole row loop, that row and all
                    // later rows are left unprocessed.
                    JSONArray rules = new JSONArray(object.get("CorrRuleSuccessHistory_CORRELATION_SUCCESS_RULES").toString());
                    if(rules != null)
                    {
                        Map<Long,List<JSONObject>> ruleList = new HashMap<>();
                        for(int i = 0; i < rules.length(); i++)
                        {
                            JSONObject actionLog = rules.getJSONObject(i);
                            // The ID may sit under an upper- or lower-case key and as a String or
                            // a Long. Any other type, such as an Integer, leaves actionId null and
                            // groups the log under a null key.
                            Object actionObj = actionLog.opt("ACTION_ID");
                            if(actionObj == null)
                                actionObj = actionLog.opt("action_id");
                            Long actionId = null;
                            if(actionObj instanceof String)
                            {
                                actionId = Long.parseLong((String)actionObj);
                            }
                            else if(actionObj instanceof Long)
                            {
                                actionId = (Long)actionObj;
                            }
                            
                            if(ruleList.get(actionId) == null)
                            {
                                ruleList.put(actionId, new LinkedList<>());
                            }
                            ruleList.get(actionId).add(actionLog);
                        }
                        configuredColumns.forEach((actionId, list) -> {
                            List<JSONObject> actionList = ruleList.get(actionId);
                            if(actionList != null)
                            {
                                list.forEach(map -> {
                                    try{
                                        // A null or non-Integer DISPLAY_TYPE, a missing key in
                                        // get, or the default branch all throw inside this lambda.
                                        // The empty catch then skips only this column for this
                                        // row.
                                        Integer occurance = (Integer)map.get("DISPLAY_TYPE");
                                        String displayName = (String)map.get("DISPLAY_NAME");
                                        String FieldName = (String)map.get("INDEX_NAME");
                                        StringBuilder builder = new StringBuilder();
                                        switch (occurance) {
                                        // First occurance
                                        case 0:
                                            // Type 0 walks the logs from the end and keeps the
                                            // first non-null value it meets, the one nearest the
                                            // end of the list. JSONObject.get throws when a log
                                            // lacks the key, so reaching such a log skips the
                                            // column for this row through the catch.
                                            for (int i = actionList.size() - 1; i >= 0; i--) {
                                                Object obj = (Object) actionList.get(i).get(FieldName);
                                                if (obj != null) {
                                                    builder.append(obj);
                                                    break;
                                                }
                                            }
                                            break;
                                        // Last occurance
                                        case 1:
                                            // Type 1 walks from the start of the list and keeps
                                            // the first non-null value, with the same get
                                            // behaviour for logs missing the field.
                                            for (int i = 0; i <= actionList.size() - 1; i++) {
                                                Object obj = (Object) actionList.get(i).get(FieldName);
                                                if (obj != null) {
                                                    builder.append(obj);
                                                    break;
                                                }
                                            }
                                            break;
                                        // All occurance
                                        case 2:
                                            // Type 2 joins every non-null value with a comma and a
                                            // space, using opt so that logs without the field are
                                            // passed over. It stops with an ellipsis once limit
                                            // values are taken, and the last comma is deleted
                                            // afterwards. Example: a, b, c with limit 2 gives a,
                                            // b... and with no limit gives a, b, c followed by a
                                            // space.
                                            Integer limitIndex = 0;
                                            for (int i = 0; i <= actionList.size() - 1; i++) {
                                                Object obj = (Object) actionList.get(i).opt(FieldName);
                                                if (obj != null) {
                                                    builder.append(obj).append(",");
                                                    limitIndex++;
                                                    if(limit != null && limitIndex >= limit)
                                                    {
                                                        builder.append("...");
                                                        break;
                                                    }
                                                    builder.append(" ");
                                                }
                                            }
                                            int commIndex = builder.lastIndexOf(",");
                                            if(commIndex != -1)
                                            {
                                                builder.deleteCharAt(commIndex);
                                            }
                                            break;
                                        default:
                                             throw BaseStatusCode.getBaseStatusCode(7427);
                                        }
                                        // The column definition's display name is the key, so two
                                        // definitions with the same name overwrite each other in
                                        // the row.
                                        object.put(displayName, builder.length() > 0 ? builder.toString() : "-");
                                    }
                                    catch (Exception e) {
                                    }

                                });
                            }
                        });
                    }
                }
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Unable to customize Table results for Correlation : ", exp);
        }
        return resultJsonArray;
    }

    
    
    /**
     * Builds a search query string matching the logs behind one rule hit, which it reads through
     * the data loader. For each configured field, plus HOSTNAME and USERNAME, it collects the
     * distinct values, ORs them inside parentheses and ANDs the field groups together. A field is
     * kept only when every log supplied a value for it.
     */
    public static String getSearchQueryBasedOnRules(JSONObject requestInfo, TimeZone timeZone, Locale locale, Long startTime, Long endTime,Long dateTimeFilter) throws BaseStatusCode, JSONException{
        Long ruleID = requestInfo.getLong("RULE_ID");
        String historyID = requestInfo.getString("HISTORY_ID");
        
        int uniqueFieldThreshold = 20;
        String ORCondition = "OR ";
        String ANDCondition = "AND ";
        String []defaultFields = {"HOSTNAME", "USERNAME"};
        // The configured fields are copied into a new list so the defaults can be appended without
        // touching the provider's collection. A default that is already configured is not added
        // twice.
        ArrayList<String> queryFields = new ArrayList<>(CorrelationConfigDataProvider.getConfiguredFields(ruleID));
        for (String defaultField : defaultFields)
        {
            if (!queryFields.contains(defaultField))
            {
                queryFields.add(defaultField);
            }
        }
        StringBuilder query = new StringBuilder();
        ArrayList<String> queryData = new ArrayList<>();
        try {
            JSONArray logs = CorrelationFactory.getCorrelationDataLoader().getCorrIndexTimeLineView(historyID, timeZone, locale, startTime, endTime,dateTimeFilter);
            for(String queryField : queryFields){
                queryData.clear();
                int repetitionCount = 0;
                StringBuilder fieldQuery = new StringBuilder("(");
                for (int j = 0; j < logs.length(); j++) {
                    JSONArray fields = logs.getJSONObject(j).getJSONArray("COMPLETE_DATA");
                    for(int k= 0;k < fields.length() ; k++){
                        // Only the first entry with this NAME in a log counts, because the break
                        // below stops there; each log therefore adds at most one value per field.
                        if (!fields.getJSONObject(k).optString("NAME", "").equals(queryField)){
                            continue;
                        }
                        // Hash signs become asterisks in the value before it is compared with
                        // earlier values and quoted.
                        String value = fields.getJSONObject(k).getString("VALUE").replace("#", "*");
                        if (queryData.contains(value)) {
                            repetitionCount++;
                        } else {
                            fieldQuery.append(queryField).append("= \"").append(value).append("\" ").append(ORCondition);
                            queryData.add(value);
                        }
                        break;
                    }
                }
                // The counts add up to the log count only if every log had the field, so a field
                // missing from any log is dropped. Example: two logs with HOSTNAME a and b give
                // (HOSTNAME= "a" OR HOSTNAME= "b" ) followed by AND.
                if ((repetitionCount + queryData.size() == logs.length())) {
                    // More than 20 distinct values collapse into a single wildcard match on the
                    // field instead of a long OR list.
                    if (queryData.size() > uniqueFieldThreshold) {
                        query.append("( ").append(queryField).append("= \"*\") ").append(ANDCondition);
                    } else {
                        query.append(fieldQuery.substring(0, fieldQuery.length()-ORCondition.length())).append(") ").append(ANDCondition);
                    }
                }
            }
            // Removes the trailing AND, and an empty query stays empty. With no logs, every field
            // passes the check with no values, and the OR trim then throws, ending in status 4097.
            query = new StringBuilder(query.length()>0 ? query.substring(0, query.length() - ANDCondition.length()): query.toString() );
            return query.toString();
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get search query based on rules : ", exp);
            throw BaseStatusCode.getBaseStatusCode(4097);
        }
    }
}
