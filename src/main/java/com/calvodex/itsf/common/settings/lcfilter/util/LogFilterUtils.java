/*
 * Reads and writes log-collection filter profiles stored in the ITSLCFilter tables and keeps their
 * device assignments in step with the filter implementation from ImplProvider. Query builders and
 * lookups feed the add, update, enable/disable and delete methods. Those methods validate input,
 * resolve the selected groups and devices into a concrete device set through
 * fillLogGroupVsDevices, store the filter rows and then notify the filter implementation. Filters
 * whose log type group is ibm_as400 or cloud_sources are pushed as whole profiles, while the other
 * groups only trigger a device sync update. The remaining methods assemble the JSON an editing
 * screen needs: log type groups, criteria fields with value options, and grouped device lists with
 * the current selection marked.
 */
package com.calvodex.itsf.common.settings.lcfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.criteria.CriteriaUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.client.component.handler.ComponentSpecificationHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers only and keeps no state of its own besides the logger.
 */
public class LogFilterUtils
{
    /**
     * Shared logger: getLogTypeDetails reports query failures here at INFO level, getAllDevices
     * logs a missing type criterion at SEVERE, and populateFilterProfileMap traces each profile it
     * loads.
     */
    private static final Logger LOGGER = Logger.getLogger(LogFilterUtils.class.getName()); 

    /**
     * Values of the STATUS column of ITSLCFilterLogFilter. Stored statuses and request values are
     * compared through getStatusValue(), so the numbers below must not change while rows exist.
     * enableDisableFilters accepts only the DISABLED and ENABLED values.
     */
    public static enum FilterStatus
    {   
        DISABLED,
        ENABLED,
        LICENSE_ENABLED,
        LICENSE_DISABLED;
        
        /**
         * Maps each constant to a fixed integer: DISABLED 0, ENABLED 1, LICENSE_ENABLED 2,
         * LICENSE_DISABLED 3. The mapping is explicit rather than ordinal(), so reordering the
         * constants does not alter stored values.
         */
        public int getStatusValue()
        {
            switch(this)
            {
                case DISABLED:
                    return 0;
                case ENABLED:
                    return 1;
                case LICENSE_ENABLED:
                    return 2;
                case LICENSE_DISABLED:
                    return 3;
                // The four cases cover every constant, so this branch is reached only if a
                // constant is added without its own case. It then yields 0, like DISABLED.
                default:
                    return DISABLED.getStatusValue();
            }
        }
    } 
    
    /**
     * Base query for full filter details: every column of the filter row plus its log type group,
     * its device rows and its device group rows, joined on LOGTYPE_GROUP_ID and on FILTERID.
     * updateFilterInDB, enableDisableFilters, deleteFilters and populateFilterProfileMap read
     * child rows from the data object this query returns. Dropping a join here would leave those
     * methods without group or device rows.
     */
    public static SelectQuery getFilterQuery()
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSource", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSourceGroup", "*"));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        return query;
    }
    
    /**
     * Narrows the base query to one filter ID. setCriteria replaces any criteria, so the returned
     * query matches only that filter.
     */
    public static SelectQuery getFilterQuery(Long filterID)
    {
        SelectQuery query = getFilterQuery();
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterID, 0));
        return query;
    }
    
    /**
     * Same as the single-ID form for a set of IDs. It is used by the bulk enable/disable and
     * delete paths.
     */
    public static SelectQuery getFilterQuery(Long[] filterIDsArray)
    {
        SelectQuery query = getFilterQuery();
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterIDsArray, 8));
        return query;
    }
    
    /**
     * Reads only IS_PREDEFINED for one filter. An unknown ID yields false rather than an error, so
     * updateFilterInDB treats a missing filter as custom when it decides whether an invalid name
     * is acceptable.
     */
    public static boolean isPredefinedFilter(Long filterID) throws Exception
    {
        Row syslogFilterRow;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterID, 0));
        DataObject syslogFilterDO = DBHandler.getPersistenceObject().get(query);
        boolean isPredefined = false;
        if(!syslogFilterDO.isEmpty())
        {
            syslogFilterRow = syslogFilterDO.getFirstRow("ITSLCFilterLogFilter");
            isPredefined = (Boolean) syslogFilterRow.get("IS_PREDEFINED");
        }
        return isPredefined;
    
    }
    
    /**
     * Checks a requested filter name against every stored filter and returns isExisting, plus
     * isPredefined and is18NResolved when a row matched. Predefined filters store an i18n key in
     * NAME, so with resolveI18N the input is also compared with the localized text of each
     * predefined name. For example, a user typing the translated title of a predefined filter gets
     * isExisting true and is18NResolved true. With no filter rows, only isExisting false is
     * returned.
     */
    public static JSONObject checkIfExistingFilter(String inputFilterName, boolean resolveI18N, String existingfilterName) throws Exception
    {
        JSONObject filterDetails = new JSONObject();
        Row filterRow;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "NAME"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED"));
        DataObject syslogFilterDO = DBHandler.getPersistenceObject().get(query);      
        Iterator<?> filterRows = syslogFilterDO.getRows("ITSLCFilterLogFilter");
        while(filterRows.hasNext())
        {
            filterRow = (Row) filterRows.next();
            String filterName = (String) filterRow.get("NAME");
            Boolean isPredefined = (Boolean) filterRow.get("IS_PREDEFINED");
            // When the caller passes the filter's current name and the input equals it, the first
            // visited row ends the scan with isExisting false. Keeping an unchanged name during an
            // edit is therefore never reported as a clash.
            if((existingfilterName != null) && inputFilterName.equals(existingfilterName))
            {
                filterDetails.put("isExisting", false);
                filterDetails.put("isPredefined", isPredefined);
                return filterDetails;
            }
            else if(inputFilterName.equals(filterName))
            {
                filterDetails.put("isExisting", true);
                filterDetails.put("isPredefined", isPredefined);
                return filterDetails;
            }
            else if(resolveI18N && isPredefined && inputFilterName.equals(I18N.getInstance().getBundle().getString(filterName)))
            {
                filterDetails.put("isExisting", true);
                filterDetails.put("isPredefined", isPredefined);
                filterDetails.put("is18NResolved", true);
                return filterDetails;
            }
        }
        filterDetails.put("isExisting", false);
        return filterDetails;
    }
    
    /**
     * Exact match on the stored NAME column, so a predefined filter must be looked up by its i18n
     * key, not by its translated title. Returns the ID of the first matching row, or null when no
     * filter has that name.
     */
    public static Long getFilterID(String dbFilterProfileName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "NAME"), dbFilterProfileName, 0));
        DataObject syslogFilterDO = DBHandler.getPersistenceObject().get(query);
        if(!syslogFilterDO.isEmpty())
        {
            final Row syslogFilterRow = syslogFilterDO.getFirstRow("ITSLCFilterLogFilter");
            return (Long) syslogFilterRow.get("ID");
        }
        return null;
    }
    
    /**
     * Returns one name per filter row found, in the order the data object yields rows rather than
     * the order of filterIDs. IDs with no row are skipped, so the list may be shorter than the
     * array. With resolveI18N, predefined names are translated from their stored key.
     */
    public static List<String> getFilterNames(Long[] filterIDs, boolean resolveI18N) throws Exception
    {
        List<String> filterNames = new ArrayList<>();
        Row filterRow;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "NAME"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED"));
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterIDs, 8));
        DataObject syslogFilterDO = DBHandler.getPersistenceObject().get(query);
        Iterator<?> filterRows = syslogFilterDO.getRows("ITSLCFilterLogFilter");
        while(filterRows.hasNext())
        {
            filterRow = (Row) filterRows.next();
            if(resolveI18N && (boolean) filterRow.get("IS_PREDEFINED"))
            {
                filterNames.add(I18N.getInstance().getBundle().getString((String) filterRow.get("NAME")));
            }
            else
            {
                filterNames.add((String) filterRow.get("NAME"));
            }            
        }
        return filterNames;
    }
    
    /**
     * Builds the edit form model for one filter. The model holds editability for the given
     * technician, the display name, the log type group choices and selection, and the criteria
     * type and formatted criteria. It also holds the criteria fields available for that group and
     * the device tree with the filter's current groups and devices marked. The method expects the
     * filter ID to exist.
     */
    public static JSONObject getFilterDetails(long dbFilterID, long technicianID) throws Exception
    {
        Long pageid = ComponentSpecificationHandler.pageIdFromPageName("ALL");
        ComponentSpecificationHandler.getSpecificationValueByPageId(pageid);
        JSONObject selectedDBFilterDetails = new JSONObject();
        JSONObject criteria;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSource", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSourceGroup", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterUser","*"));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.addJoin(new Join("ITSLCFilterLogFilter","ITSLCFilterUser",new String[] {"ID"},new String[] {"ID"},1));
        query.setCriteria(new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), dbFilterID, 0));
        DataObject selectedDBFilterDO = DBHandler.getPersistenceObject().get(query);
        Row dbFilterRow = selectedDBFilterDO.getFirstRow("ITSLCFilterLogFilter");
        String filterName = (String) dbFilterRow.get("NAME");
        boolean isPredefined = (boolean) dbFilterRow.get("IS_PREDEFINED");
        // isEditable rules: a custom filter with an owner is editable by an admin or by that owner
        // and is otherwise explicitly false. A custom filter without an owner, and any predefined
        // filter, is editable only by an admin; for non-admins the JSON then has no isEditable key
        // at all.
        boolean isAdmin = UserHandler.isAdmin(technicianID);
        Row dbUserFilterRow;
        Long userID;
        if(!isPredefined) {
            dbUserFilterRow = selectedDBFilterDO.getFirstRow("ITSLCFilterUser");
            userID = (Long)dbUserFilterRow.get("USER_ID");
            if(userID != null) {
                // userID is a Long and technicianID a long, so == unboxes userID and compares the
                // numbers, not object identity.
                if(isAdmin || userID == technicianID) {
                    selectedDBFilterDetails.put("isEditable", true);
                } else {
                    selectedDBFilterDetails.put("isEditable", false);
                }
            } else {
                if(isAdmin) {
                    selectedDBFilterDetails.put("isEditable", true);
                }
            }
        } else {
            if(isPredefined && isAdmin) {
                selectedDBFilterDetails.put("isEditable", true);
            }
        }
        // Predefined names are i18n keys and are shown translated; custom names are shown as
        // typed.
        selectedDBFilterDetails.put("dbFilterName", isPredefined ? I18N.getInstance().getBundle().getString(filterName) : filterName);
        selectedDBFilterDetails.put("isPredefinedDBFilterProfile", isPredefined);
        selectedDBFilterDetails.put("dbFilterLogTypesArray", getAllLogTypeGroups());
        // The group NAME, for example Windows or Syslog, is the key every later step uses:
        // criteria formatting, the field list and the device type criterion in getAllDevices.
        String logTypeGroup = (String) selectedDBFilterDO.getFirstRow("ITSLCFilterLogTypeGroups").get("NAME");
        selectedDBFilterDetails.put("dbFilterLogType", logTypeGroup);
        selectedDBFilterDetails.put("dbFilterCriteriaType", (String) dbFilterRow.get("TYPE"));
        // CRITERIA is stored as JSON text. It is parsed here and passed through
        // formatFilterCriteria with false, whereas addFilterToDB and updateFilterInDB pass true
        // before storing.
        criteria = new JSONObject((String) dbFilterRow.get("CRITERIA"));
        LogFilterCriteriaUtils.formatFilterCriteria(criteria, false, logTypeGroup);
        selectedDBFilterDetails.put("dbFilterCriteria",  criteria);
        selectedDBFilterDetails.put("dbFilterCriteriaFields", getCriteriaFieldsForLogTypeGroup(logTypeGroup));
        
        Row dbFilterHostGroupsRow;
        List<Long> groupList = new ArrayList<>();
        // Each loop runs only when the data object holds rows of that table; a filter may have
        // only groups, only devices or both.
        if(selectedDBFilterDO.containsTable("ITSLCFilterLogSourceGroup")) {
            Iterator<?> dbFilterHostGroupsRows = selectedDBFilterDO.getRows("ITSLCFilterLogSourceGroup");
            while(dbFilterHostGroupsRows.hasNext())
            {
                dbFilterHostGroupsRow = (Row) dbFilterHostGroupsRows.next();
                groupList.add((Long) dbFilterHostGroupsRow.get("GROUPID"));
            }
        }
        
        Row dbFilterHostsRow;
        List<Long> devicesList = new ArrayList<>();
        if(selectedDBFilterDO.containsTable("ITSLCFilterLogSource")) {
            Iterator<?> dbFilterHostsRows = selectedDBFilterDO.getRows("ITSLCFilterLogSource");
            while(dbFilterHostsRows.hasNext())
            {
                dbFilterHostsRow = (Row) dbFilterHostsRows.next();
                devicesList.add((Long) dbFilterHostsRow.get("DEVICEID"));
            }
        }
        // The collected IDs only mark the selection. The device tree itself comes from every
        // device matching the type criterion of the log type group.
        selectedDBFilterDetails.put("dbFilterDevices", getAllDevices(logTypeGroup,groupList,devicesList));
        return selectedDBFilterDetails;
    }
    
    /**
     * Lists all log type groups sorted on SORT_ORDER, each as SERVER_VALUE and CLIENT_VALUE.
     * SERVER_VALUE is the NAME used by the other methods, and CLIENT_VALUE is the TITLE translated
     * through the resource bundle. SERVER_VALUE is the same string that getLogTypeGroupID and
     * getDeviceTypeCriteria expect.
     */
    public static JSONArray getAllLogTypeGroups() throws Exception
    {
        JSONArray logTypeGroupResultArray = new JSONArray();
        ADSResourceBundle i18N = I18N.getInstance().getBundle();
        Row filterLogTypeGroupsRow;
        JSONObject logTypeGroupObject;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogTypeGroups"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "SORT_ORDER"), true));
        DataObject filterLogTypeGroupsDO = DBHandler.getPersistenceObject().get(query);
        Iterator<?> filterLogTypeGroupsRows = filterLogTypeGroupsDO.getRows("ITSLCFilterLogTypeGroups");
        while(filterLogTypeGroupsRows.hasNext())
        {
            filterLogTypeGroupsRow = (Row) filterLogTypeGroupsRows.next();
            logTypeGroupObject = new JSONObject();
            logTypeGroupObject.put("SERVER_VALUE", (String) filterLogTypeGroupsRow.get("NAME"));
            logTypeGroupObject.put("CLIENT_VALUE", i18N.getString((String) filterLogTypeGroupsRow.get("TITLE")));
            logTypeGroupResultArray.put(logTypeGroupObject);
        }
        return logTypeGroupResultArray;
    }
    
    /**
     * Builds the criteria field picker for one log type group. The result is a single option group
     * with empty value and title. Its options start with a fixed MESSAGE entry, followed by every
     * field of the group's log types that configuration does not exclude. Each option carries id,
     * value, title, type and runTimeType; every option except MESSAGE also gets valueOptions.
     */
    public static JSONArray getCriteriaFieldsForLogTypeGroup(String logTypeGroup) throws Exception
    {
        Criteria mapCrit;
        
        // Join condition between field mappings and their value options. It is built as a Criteria
        // because it is passed to a Join in place of column name arrays.
        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields" ,"MAP_ID"), Column.getColumn("ADSLogTypeFieldValueOptions" ,"MAP_ID"), 0); 
        SelectQuery logTypeFieldsQuery = new SelectQueryImpl(new Table("ADSLogTypes"));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[] {"LOGTYPE_ID"}, new String[] {"LOGTYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] {"RUN_TIME_TYPE_ID"}, new String[] {"RUN_TIME_TYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeFieldValueOptions", logtypeJoinCriteria, 1));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));        
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeFieldValueOptions", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        logTypeFieldsQuery.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));
        // Limits the query to the log types of the chosen group, taken from
        // getLogTypesForLogTypeGroup, which gives an empty array for a group name it does not
        // know.
        logTypeFieldsQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), JSONUtil.getStringArray(getLogTypesForLogTypeGroup(logTypeGroup)), 8,false));        
        
        // The query runs through the adapter registered as LOGTYPE_CACHE_IMPL instead of
        // DBHandler. The rows of all joined tables are then filtered in memory from the returned
        // data object.
        LogTypeCacheAdapter logTypeCacheImpl = (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL");
        DataObject logTypeDO = logTypeCacheImpl.getDataObject(logTypeFieldsQuery);
        
        Iterator<?> fieldsIterator = logTypeDO.getRows("ADSFields");
        
        JSONObject group = new JSONObject();
        group.put("value", "");
        group.put("title", "");
        JSONArray options = new JSONArray();
        List<String> excludedFields = new ArrayList<>();
        // Three comma-separated service properties list field names to hide, each defaulting to an
        // empty string. A field is dropped only when its name equals an entry exactly, including
        // case, since List.contains uses equals.
        excludedFields.addAll(Arrays.asList(ObjectFactory.getServiceProperty("ads.search.criteriabuilder.excluded.fields", "").split(",")));
        excludedFields.addAll(Arrays.asList(ObjectFactory.getServiceProperty("ads.search.logs.unknownlogtypeviewfields", "").split(",")));
        excludedFields.addAll(Arrays.asList(ObjectFactory.getServiceProperty("ads.search.logtype.keys", "").split(",")));
        JSONObject criteriaField = new JSONObject();
        
        // MESSAGE is added first for every group and is never checked against the exclusion list.
        // Its type 102 is the code getIntegerTypeValue returns for type names it does not list.
        criteriaField.put("id", "MESSAGE");
        criteriaField.put("value", "MESSAGE");
        criteriaField.put("title", I18N.getInstance().getBundle().getString("MESSAGE"));
        criteriaField.put("type", 102);
        criteriaField.put("runTimeType", 102);
        options.put(criteriaField);
        
        while(fieldsIterator.hasNext())
        {
            Row fieldRow = (Row)fieldsIterator.next();
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Long runTimeTypeID = (Long) fieldRow.get("RUN_TIME_TYPE_ID");
            Field fieldDetails = new Field(fieldRow);
            // Collects the MAP_IDs linking this field to any of the selected log types, then
            // fetches the value option rows stored under those mappings. setOptions is called only
            // when at least one option row exists.
            mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, 0);
            Iterator<?> mapIdIterator=logTypeDO.getRows("ADSLogTypeVsFields",mapCrit);
            ArrayList<Long> mapIDs = new ArrayList<>();
            while(mapIdIterator.hasNext())
            {
                Row mapRow=(Row)mapIdIterator.next();
                mapIDs.add((Long) mapRow.get("MAP_ID"));
            }
            if(!mapIDs.isEmpty())
            {
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), mapIDs.toArray(), 8);
                Iterator<?> optionsIterator = logTypeDO.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                if(optionsIterator.hasNext())
                {
                    fieldDetails.setOptions(optionsIterator);
                }
            }
            criteriaField = new JSONObject();
            String field = fieldDetails.getName();
            // Excluded fields are skipped before anything for them is added to options.
            if(excludedFields.contains(field))
            {
                continue;
            }
            
            criteriaField.put("id", field);
            criteriaField.put("value", field);
            String title = fieldDetails.getDisplayName();
            // Predefined fields keep an i18n key as display name, which is translated through
            // handleGetObject; custom field names are shown as they are.
            if(fieldDetails.isPredefinedField())
            {
                title = I18N.getInstance().getBundle().handleGetObject(title).toString();
            }
            criteriaField.put("title", title);
            // Looks up the field's runtime type name and maps it through getIntegerTypeValue. If
            // several rows match, the last one wins; if none match, the option gets no type keys
            // from this loop.
            final Criteria runTimeCrit = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"), runTimeTypeID, 0);
            Iterator<?> runtimeIterator = logTypeDO.getRows("ADSFieldRunTimeTypes", runTimeCrit);
            while(runtimeIterator.hasNext())
            {
                Row row = (Row) runtimeIterator.next();
                criteriaField.put("type", getIntegerTypeValue((String) row.get("RUN_TIME_TYPE")));
                criteriaField.put("runTimeType", getIntegerTypeValue((String) row.get("RUN_TIME_TYPE")));
            }
            // SEVERITY gets a fixed value list per log type group. The field name is matched
            // ignoring case, but the group name is matched exactly by the switch. A group without
            // a case here, such as cloud_sources, gets an empty valueOptions array.
            if ("SEVERITY".equalsIgnoreCase(field)) {
                JSONArray valueOptions = new JSONArray();
                List<String> sevOptions = new ArrayList<>();
                switch(logTypeGroup) {
                    case "Windows" : {
                        sevOptions = Arrays.asList(new String[] {"Error", "Warning", "Information", "Success", "Failure"});
                        break;
                    }
                    case "Syslog" : {
                        sevOptions = Arrays.asList(new String[] {"Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Information", "Debug"});
                        break;
                    }
                    case "ibm_as400" : {
                        sevOptions = Arrays.asList(new String[] {"Critical", "Error", "Notice", "Information", "Debug"});
                        break;
                    }
                    case "application" : {
                        sevOptions = Arrays.asList(new String[] {"Critical", "Error", "Notice", "Information", "Debug", "failure"});
                        break;
                    }
                }
                for(String value : sevOptions) {
                    JSONObject typeValues = new JSONObject();
                    typeValues.put("title", value);
                    typeValues.put("value", value);
                    valueOptions.put(typeValues);
                }
                criteriaField.put("valueOptions", valueOptions);
            } 	
            else
            {
                // For Windows, the TYPE field offers the distinct event source file names from
                // getLogTypeDetails as choices and is forced to the Select code, 103. Each choice
                // carries hideI18n true.
                if("Windows".equalsIgnoreCase(logTypeGroup) && "TYPE".equalsIgnoreCase(field))
                {
                    JSONArray valueOptions = new JSONArray();
                    JSONArray logTypeDetails = getLogTypeDetails();
                    for(int index = 0; index < logTypeDetails.length(); index++) {
                        String value = logTypeDetails.getJSONObject(index).getString("LOGTYPE_NAME");
                        JSONObject typeValues = new JSONObject();
                        typeValues.put("title", value);
                        typeValues.put("value", value);
                        typeValues.put("hideI18n", true);
                        valueOptions.put(typeValues);
                    }
                    criteriaField.put("valueOptions", valueOptions);
                    criteriaField.put("type", getIntegerTypeValue("Select"));
                    criteriaField.put("runTimeType", getIntegerTypeValue("Select"));
                }
                else
                {
                    // Any other field uses the options gathered from ADSLogTypeFieldValueOptions
                    // above, if any were set.
                    criteriaField.put("valueOptions", fieldDetails.getOptions());
                }
            }
            options.put(criteriaField);
        }
        group.put("options", options);
        // The result is always a one-element array holding the group.
        return new JSONArray().put(group);
    }
    
    /**
     * Maps a runtime type name to the integer code used in the criteria field JSON. Select gives
     * 103; Integer, Number, Long, Bytes and Micros give 101; Boolean gives 105; any other name,
     * for example String, gives 102. Matching is exact and case-sensitive, as in any Java string
     * switch.
     */
    public static int getIntegerTypeValue(String type)
    {
        switch(type)
        {
            case "Select":
            	return 103;
            case "Integer":
            case "Number":
            case "Long":
            case "Bytes":
            case "Micros":
            	return 101;
            case "Boolean":
            	return 105;
            default:
            	return 102;
		} 	
    }
    
    /**
     * Lists event source files from ELAEVTSourceFileConfig as LOGTYPE_NAME/LOGTYPE_ID pairs. Only
     * the first row seen for each SOURCE_FILE name is kept, so a file configured on several rows
     * appears once with that row's ID. Any exception is logged at INFO and the entries built so
     * far are returned instead, so callers may get an empty array.
     */
    public static JSONArray getLogTypeDetails()
    {
        JSONArray logTypes = new JSONArray();     
        JSONObject json = null;
        SelectQuery sq;
        Iterator<?> itr;
        try
        {
            sq  =  new  SelectQueryImpl(Table.getTable("ELAEVTSourceFileConfig"));
            sq.addSelectColumn(Column.getColumn("ELAEVTSourceFileConfig", "*"));
            DataObject dObj  =  DBHandler.getPersistenceObject().get(sq);
            itr  =  dObj.getRows("ELAEVTSourceFileConfig");
            Vector<String> sourceFiles = new Vector<>();
            while(itr.hasNext())
            {
                Row row  =  (Row)itr.next();
                String sourceFile = row.get("SOURCE_FILE").toString();
                if (!sourceFiles.contains(sourceFile))
                {
                    sourceFiles.add(sourceFile);
                    json = new JSONObject();
                    json.put("LOGTYPE_NAME",sourceFile);
                    json.put("LOGTYPE_ID",row.get("SOURCE_FILE_ID"));
                    logTypes.put(json);
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception occurred while getting log type information - {0}", e.getMessage());
        }
        return logTypes;
    }
    
    /**
     * Returns the log type server values that belong to a log type group. Windows and ibm_as400
     * map to themselves, Syslog maps to format identities of the SYSLOG category, application maps
     * to configured application formats selected by LogFormats.getInternalApplication(), and
     * cloud_sources maps to LogFormats.CLOUD_LOG_TYPES. Any other name, matched case-sensitively,
     * gives an empty array.
     */
    public static JSONArray getLogTypesForLogTypeGroup(String selectedLogTypeGroup) throws Exception
    {
        JSONArray logTypes = new JSONArray();
        Iterator<?> logTypesIterator;
        
        switch(selectedLogTypeGroup) {
            case "Windows": {
                logTypes.put("Windows");
                break;
            }
            case "Syslog": {
                // The Syslog query reads ELALogFormatDetails directly, so it lists syslog formats
                // whether or not they are configured. The application branch starts from
                // ELAConfiguredLogFormats and so lists only formats that appear in that table.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
                query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
                query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
                query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
                query.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SYSLOG", 0));
                DataObject logTypesDO = DBHandler.getPersistenceObject().get(query);
                logTypesIterator = logTypesDO.getRows("ELALogFormatDetails");
                while(logTypesIterator.hasNext()) {
                    logTypes.put((String) ((Row) logTypesIterator.next()).get("FORMAT_IDENTITY"));
                }
                break;
            }
            
            case "ibm_as400": {
                logTypes.put("ibm_as400");
                break;
            }
            case "application": {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
                query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
                query.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
                query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
                query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
                query.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "APPLICATION", 0));
                query.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"),LogFormats.getInternalApplication(),8));
                DataObject appLogTypesDO = DBHandler.getPersistenceObject().get(query);
                Iterator<?> appLogTypes = appLogTypesDO.getRows("ELALogFormatDetails");
                while(appLogTypes.hasNext())
                {
                    logTypes.put(((Row) appLogTypes.next()).get("FORMAT_IDENTITY").toString());
                }
                break;
            }
            case "cloud_sources": {
                Iterator<String> itr = LogFormats.CLOUD_LOG_TYPES.iterator();
                while(itr.hasNext()) {
                    logTypes.put(itr.next());
                }
            }
        }
        return logTypes;
    }
    
    /**
     * Creates a filter with its device and group links and an optional owner row, then notifies
     * the filter implementation. Checks run in this order: criteria type (exclude or collect_only,
     * any case), name pattern, then log type group. They return 1004001, 1004000 or 1004004
     * respectively, and 0 means stored and notified. Persistence goes through the feature-limit
     * adapter, whose BaseStatusCode propagates to the caller instead of being turned into a return
     * code.
     */
    public static int addFilterToDB(String filterName, int status, String logTypeGroup, String criteriaType, JSONObject criteria,Set<Long> deviceGroupIDs,Set<Long> deviceIDs,Long userID) throws Exception
    {
        if(!"exclude".equalsIgnoreCase(criteriaType) && !"collect_only".equalsIgnoreCase(criteriaType))
        {
            return 1004001;
        }
        else if(!ITSFCommonUtil.isValidNamePattern(filterName))
        {
            return 1004000;
        }
        else
        {
            DataObject dbFilterDataObject = DBHandler.getPersistenceObject().constructDataObject();
            Row syslogFilterRow = new Row("ITSLCFilterLogFilter");
            syslogFilterRow.set("NAME", filterName);
            syslogFilterRow.set("STATUS", status);
            syslogFilterRow.set("TYPE", criteriaType);
            Long logTypeGroupID = getLogTypeGroupID(logTypeGroup);
            if(logTypeGroupID == null)
            {
                return 1004004;
            }
            syslogFilterRow.set("LOGTYPE_GROUP_ID", logTypeGroupID);
            // formatFilterCriteria is called with true before storing. Its return value is not
            // used; the row receives the criteria object after the call, and addProfile gets the
            // same object below.
            LogFilterCriteriaUtils.formatFilterCriteria(criteria, true, logTypeGroup);
            syslogFilterRow.set("CRITERIA", criteria);
            dbFilterDataObject.addRow(syslogFilterRow);
            // The requested groups and devices are resolved to concrete devices of the right type:
            // the ID criterion (groups OR devices) is ANDed with the type criterion of the log
            // type group. With no groups and no devices, devCrit is null, fillLogGroupVsDevices
            // returns empty sets and the filter is stored with no device links. Example: groups
            // {5}, devices {42} and group Windows select the Windows hosts matched by HostGroup ID
            // 5 or HOST_ID 42.
            Criteria deviceIDCrit = getDeviceCriteria(deviceGroupIDs.toArray(new Long[deviceGroupIDs.size()]), deviceIDs.toArray(new Long[deviceIDs.size()]));
            Criteria deviceCrit = getDeviceTypeCriteria(logTypeGroup);
            Criteria devCrit = deviceIDCrit==null ? null : (deviceCrit==null ? deviceIDCrit : deviceCrit.and(deviceIDCrit));
            
            
            // get(logTypeGroup) relies on the name being one of the five keys
            // fillLogGroupVsDevices always creates. The lookup is case-sensitive here, even though
            // getDeviceTypeCriteria ignores case.
            HashSet<Long> allDevices = fillLogGroupVsDevices(devCrit).get(logTypeGroup);
            HashSet<Long> groups = new HashSet<>();
            // The resolved devices are folded back into group IDs. groups is passed empty, so
            // normalizeDeviceGroupIDsAndDeviceIDs only replaces the full member set of a selected
            // group by that group's ID. Example: group 5 holds {1,2}; resolved devices {1,2,3}
            // with group 5 selected give groups {5} and devices {3}. allDevices keeps the full set
            // for the notifications below.
            HashSet<Long> devices = new HashSet<>(allDevices);
            normalizeDeviceGroupIDsAndDeviceIDs(groups, devices, deviceGroupIDs);
            // The child rows take the ID value read from the new filter row, so they refer to it
            // within the same data object. A null userID writes no owner row.
            addDeviceAndUserID(dbFilterDataObject,syslogFilterRow.get("ID"), groups, devices, userID);
            try
            {
                // The adapter checks the LOG_COLLECTION_FILTER limit and invokes Persistence.add
                // reflectively with the data object. An enabled filter counts 1 against the limit
                // and a disabled one 0.
                if(status == LogFilterUtils.FilterStatus.ENABLED.getStatusValue())
                {
                    ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("LOG_COLLECTION_FILTER", true, 1L, Persistence.class.getMethod("add", DataObject.class), DBHandler.getPersistenceObject(), new Object[]{dbFilterDataObject});
                }
                else
                {
                    ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("LOG_COLLECTION_FILTER", true, 0L, Persistence.class.getMethod("add", DataObject.class), DBHandler.getPersistenceObject(), new Object[]{dbFilterDataObject});
                }
            }
            catch(BaseStatusCode bsc)
            {
                throw bsc;
            }
            
            // Profile-based groups (ibm_as400, cloud_sources) get the whole profile with its
            // resolved devices and an enabled flag that is true only for status 1. Other groups
            // only trigger an ADD sync for the resolved devices. The filter ID is read back from
            // the data object after it has been persisted.
            if("ibm_as400".equalsIgnoreCase(logTypeGroup) || "cloud_sources".equalsIgnoreCase(logTypeGroup)) {
                            ImplProvider.getFilterImpl().addProfile((Long)dbFilterDataObject.getFirstValue("ITSLCFilterLogFilter", "ID"), criteria, allDevices, criteriaType, status == 1 ? true : false);
            }
            else {
                //Send Sync Update for log type groups
                ImplProvider.getFilterImpl().handleFilterSyncUpdate(allDevices, LCModifiedOperation.ADD);
            }
            return 0;
        }
    }
    
    /**
     * Edits an existing filter and reconciles its group and device links by difference, so
     * unchanged links stay in place. Returns 7427 for a null ID, 1004001 for a criteria type other
     * than exclude or collect_only, 1004000 for an invalid name on a custom filter and 1004004 for
     * an unknown log type group; otherwise it returns 0. Unlike addFilterToDB, the update goes to
     * Persistence.update directly, without the feature-limit adapter.
     */
    public static int updateFilterInDB(Long filterID, String filterName, Integer status, String logTypeGroup, String criteriaType, JSONObject criteria, Set<Long> newDeviceGroups, Set<Long> newDevices) throws Exception
    {
        if(filterID == null)
        {
            return 7427;
        }
        else if(!"exclude".equalsIgnoreCase(criteriaType) && !"collect_only".equalsIgnoreCase(criteriaType))
        {
            return 1004001;
        }
        else if(!ITSFCommonUtil.isValidNamePattern(filterName) && !isPredefinedFilter(filterID))
        {
            return 1004000;
        }
        else
        {
            DataObject filterDO = DBHandler.getPersistenceObject().get(LogFilterUtils.getFilterQuery(filterID));
            Row dbFilterRow = filterDO.getFirstRow("ITSLCFilterLogFilter");
            // Predefined filters are never renamed; filterName is ignored for them.
            if(!((Boolean)dbFilterRow.get("IS_PREDEFINED")))
            {
                dbFilterRow.set("NAME", filterName);
            }
            // A null status keeps the stored value. status is then reloaded from the row, so the
            // enabled flag passed to updateProfile reflects the stored state.
            if(status != null)
            {
                dbFilterRow.set("STATUS", status);
            }
            else
            {
                status = (Integer) dbFilterRow.get("STATUS");
            }
            dbFilterRow.set("TYPE", criteriaType);
            Long logTypeGroupID = getLogTypeGroupID(logTypeGroup);
            if(logTypeGroupID == null)
            {
                return 1004004;
            }
            dbFilterRow.set("LOGTYPE_GROUP_ID", logTypeGroupID);
            LogFilterCriteriaUtils.formatFilterCriteria(criteria, true, logTypeGroup);
            dbFilterRow.set("CRITERIA", criteria);
            filterDO.updateRow(dbFilterRow);
            // Snapshot of the links stored before this update. It is read from filterDO before any
            // rows are deleted or added, which the set differences below rely on.
            Set<Long> existingDeviceGroups = new HashSet<>();
            Iterator<?> existingHostGroupFilterRows = filterDO.getRows("ITSLCFilterLogSourceGroup");
            while(existingHostGroupFilterRows.hasNext())
            {
                Row hostGroupFilterRow = (Row) existingHostGroupFilterRows.next();
                existingDeviceGroups.add((Long) hostGroupFilterRow.get("GROUPID"));
            }
            
            Set<Long> existingDevices = new HashSet<>();
            Iterator<?> existingHostFilterRows = filterDO.getRows("ITSLCFilterLogSource");
            while(existingHostFilterRows.hasNext())
            {
                Row hostFilterRow = (Row) existingHostFilterRows.next();
                existingDevices.add((Long) hostFilterRow.get("DEVICEID"));
            }
            
            // Same resolution as in addFilterToDB: the new selection is ANDed with the type
            // criterion, expanded to devices, and folded back into those selected groups whose
            // members are all present.
            Criteria deviceIDCrit = getDeviceCriteria(newDeviceGroups.toArray(new Long[newDeviceGroups.size()]), newDevices.toArray(new Long[newDevices.size()]));
            Criteria deviceCrit = getDeviceTypeCriteria(logTypeGroup);
            Criteria devCrit = deviceIDCrit==null ? null : (deviceCrit==null ? deviceIDCrit : deviceCrit.and(deviceIDCrit));
            HashSet<Long> allDevices = fillLogGroupVsDevices(devCrit).get(logTypeGroup);
            HashSet<Long> allNewGroups = new HashSet<>();
            HashSet<Long> allNewDevices = new HashSet<>(allDevices);
            normalizeDeviceGroupIDsAndDeviceIDs(allNewGroups, allNewDevices, newDeviceGroups);
            
            // Links that were stored but are not in the new selection are deleted. Example: stored
            // devices {1,2} and new devices {2,3} give removedDevices {1}. After the later
            // removeAll, the rows to add are {3}, and the row for device 2 is left untouched.
            Set<Long> removedDeviceGroups = new HashSet<>(existingDeviceGroups);
            
            removedDeviceGroups.removeAll(allNewGroups);
            Criteria groupCriteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "GROUPID"), removedDeviceGroups.toArray(new Long[removedDeviceGroups.size()]), 8);
            Criteria idCriteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "FILTERID"), filterID, 0);
            filterDO.deleteRows("ITSLCFilterLogSourceGroup", groupCriteria.and(idCriteria));
            
            Set<Long> removedDevices = new HashSet<>(existingDevices);
            
            removedDevices.removeAll(allNewDevices);
            Criteria deviceIDCriteria = new Criteria(Column.getColumn("ITSLCFilterLogSource", "DEVICEID"), removedDevices.toArray(new Long[removedDevices.size()]), 8);
            filterDO.deleteRows("ITSLCFilterLogSource", deviceIDCriteria.and(new Criteria(Column.getColumn("ITSLCFilterLogSource", "FILTERID"), filterID, 0)));
            // From here on, allNewGroups and allNewDevices hold only additions. The null userID
            // leaves the ITSLCFilterUser owner row as it was.
            allNewGroups.removeAll(existingDeviceGroups);
            allNewDevices.removeAll(existingDevices);
            addDeviceAndUserID(filterDO, filterID, allNewGroups, allNewDevices,null);
            // One update call persists the modified filter row, the deletions and the additions
            // together.
            DBHandler.getPersistenceObject().update(filterDO);
            
            
            
            if("ibm_as400".equalsIgnoreCase(logTypeGroup) || "cloud_sources".equalsIgnoreCase(logTypeGroup)) {
                ImplProvider.getFilterImpl().updateProfile(filterID, criteria, allDevices, criteriaType, status == 1 ? true : false);
            }
            else {
                // The sync set is the union of previously linked devices and newly resolved ones,
                // so devices that lost the filter are notified along with those that gained it.
                // Example: stored {1,2} and now {2,3} notify {1,2,3}.
                HashSet<Long> devicesForLCUpdate = new HashSet<>(existingDevices);
                devicesForLCUpdate.addAll(allDevices);
                ImplProvider.getFilterImpl().handleFilterSyncUpdate(devicesForLCUpdate, LCModifiedOperation.UPDATE);                
            }
        }
        return 0;
    }

    /**
     * Sets the STATUS of several filters to 0 (disabled) or 1 (enabled); any other value returns
     * 7427 before anything is read. Enabling fails with 1004008 when any listed filter has neither
     * a group nor a device link, and then no filter changes. Otherwise, profile-based filters are
     * enabled or disabled in the filter implementation. The status rows are then persisted through
     * the feature-limit adapter, and the devices of the other filters get an UPDATE sync.
     */
    public static int enableDisableFilters(Integer filterStatus, Long[] filterIDs) throws Exception
    {
        if(filterStatus != 0 && filterStatus != 1)
        {
            return 7427;
        }
        
        // Loaded once before any change. The link rows in this object are also used at the end to
        // find the devices to notify.
        DataObject filterDO = DBHandler.getPersistenceObject().get(LogFilterUtils.getFilterQuery(filterIDs));
        
        Join hostGroupJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
        Join hostJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
        Criteria criteria;
        
        // Verify if filter has association with atleast one device/group
        if(filterStatus == LogFilterUtils.FilterStatus.ENABLED.getStatusValue())
        {
            // Runs for every ID before anything is modified, so a single unlinked filter aborts
            // the whole request.
            for(int index = 0; index < filterIDs.length; index++)
            {
                criteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "FILTERID"), filterIDs[index], 0);
                Iterator<?> hostGroupRows = filterDO.getRows("ITSLCFilterLogSourceGroup", criteria, hostGroupJoin);
                criteria = new Criteria(Column.getColumn("ITSLCFilterLogSource", "FILTERID"), filterIDs[index], 0);
                Iterator<?> hostRows = filterDO.getRows("ITSLCFilterLogSource", criteria, hostJoin);
                if(!hostGroupRows.hasNext() && !hostRows.hasNext())
                {
                    return 1004008;
                }
            }
        }
        
        
        // Starts with every requested ID. IDs of ibm_as400 and cloud_sources filters are removed
        // as they are handled, leaving the filters that need a device sync.
        Set<Long> nonAS400IDs = new HashSet<>(Arrays.asList(filterIDs));
        Criteria as400Criteria = new Criteria(new Column("ITSLCFilterLogTypeGroups", "NAME"), new String[]{"ibm_as400","cloud_sources"}, 8);
        Join logTypeJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 1);
        // The filter rows are narrowed through the join to the group table, because the group name
        // is not a column of the filter row.
        Iterator<?> as400Rows = filterDO.getRows("ITSLCFilterLogFilter", as400Criteria, logTypeJoin);
        while(as400Rows.hasNext())
        {
            Long as400ID = (Long) ((Row) as400Rows.next()).get("ID");
            nonAS400IDs.remove(as400ID);
            // The filter implementation is told before the status rows are persisted below.
            if(filterStatus == LogFilterUtils.FilterStatus.ENABLED.getStatusValue()) {
                ImplProvider.getFilterImpl().enableProfile(as400ID);
            }
            else {       
                ImplProvider.getFilterImpl().disableProfile(as400ID);
            }
        }
        
        // A second, freshly loaded data object carries only the status changes to persist.
        // filterDO stays unchanged for the link lookups.
        DataObject newDataObject = DBHandler.getPersistenceObject().get(LogFilterUtils.getFilterQuery(filterIDs));
        Criteria filterCriteria = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterIDs, 8);
        Iterator<?> updateRows = newDataObject.getRows("ITSLCFilterLogFilter",filterCriteria);
        // updatedFilter counts only rows whose status actually changes, so re-enabling an already
        // enabled filter adds nothing to the count passed to the adapter. Example: enabling IDs
        // {7,8} where 7 is already enabled gives updatedFilter 1.
        int updatedFilter = 0;
        while(updateRows.hasNext()){            
            Row filterStatusRow = (Row) updateRows.next();            
            int status = (int)filterStatusRow.get("STATUS");
            if(status != filterStatus)
            {
                filterStatusRow.set("STATUS", filterStatus);
                updatedFilter++;
            }
            newDataObject.updateRow(filterStatusRow);
        }
        
        try
        {
            // The enable path passes true and the disable path false, each with the same change
            // count. Both persist newDataObject through Persistence.update.
            if (filterStatus == LogFilterUtils.FilterStatus.ENABLED.getStatusValue())
            {
                ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("LOG_COLLECTION_FILTER", true, updatedFilter, Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), new Object[]{newDataObject});
            }
            else if (filterStatus == LogFilterUtils.FilterStatus.DISABLED.getStatusValue())
            {
                ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("LOG_COLLECTION_FILTER", false, updatedFilter, Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), new Object[]{newDataObject});
            }
        }
        catch(BaseStatusCode bsc)
        {
            throw bsc;
        }
        // Only filters outside the profile-based groups reach the sync. Their group IDs are
        // expanded to member devices by handleFilterUpdateRequest.
        if(!nonAS400IDs.isEmpty())
        {
            Set<Long> groupIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
            Iterator<?> hostGroupFilterRows = filterDO.getRows("ITSLCFilterLogSourceGroup", criteria, hostGroupJoin);
            while(hostGroupFilterRows.hasNext())
            {
                Row hostGroupFilterRow = (Row) hostGroupFilterRows.next();
                groupIDs.add((Long) hostGroupFilterRow.get("GROUPID"));
            }
            Set<Long> deviceIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("ITSLCFilterLogSource", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
            Iterator<?> hostFilterRows = filterDO.getRows("ITSLCFilterLogSource", criteria, hostJoin);
            while(hostFilterRows.hasNext())
            {
                Row hostFilterRow = (Row) hostFilterRows.next();
                deviceIDs.add((Long) hostFilterRow.get("DEVICEID"));
            }
            handleFilterUpdateRequest(groupIDs, deviceIDs, LCModifiedOperation.UPDATE);
        }
        return 0;
    }

    /**
     * Deletes filters only when none of the requested IDs is predefined; otherwise nothing is
     * removed and 1004009 is returned. For an accepted request, profile-based filters are deleted
     * from the filter implementation and the filter rows are removed through the feature-limit
     * adapter. The devices of the remaining filters then receive a DELETE sync, and the result is
     * 0.
     */
    public static int deleteFilters(Long[] filterIDs) throws Exception
    {
        Criteria predefFilterCriteria = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED"), true, 0);
        Criteria idCriteria = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterIDs, 8);       
        if(DBHandler.getPersistenceObject().get("ITSLCFilterLogFilter", predefFilterCriteria.and(idCriteria)).isEmpty())
        {
            // This copy, loaded before deletion, is what still holds the group and device links
            // when the DELETE sync set is collected after the rows are gone.
            DataObject filterDO = DBHandler.getPersistenceObject().get(LogFilterUtils.getFilterQuery(filterIDs));
            Set<Long> nonAS400IDs = new HashSet<>(Arrays.asList(filterIDs));
            Criteria as400Criteria = new Criteria(new Column("ITSLCFilterLogTypeGroups", "NAME"), new String[]{"ibm_as400","cloud_sources"}, 8);
            Iterator<?> as400Rows = filterDO.getRows("ITSLCFilterLogFilter", as400Criteria);
            while(as400Rows.hasNext())
            {
                Long as400ID = (Long) ((Row) as400Rows.next()).get("ID");
                nonAS400IDs.remove(as400ID);
                ImplProvider.getFilterImpl().deleteProfile(as400ID);
            }
            
            DataObject newDataObject = DBHandler.getPersistenceObject().get(LogFilterUtils.getFilterQuery(filterIDs));
            Criteria c = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterIDs, 8);
            Iterator<?> updateRows = newDataObject.getRows("ITSLCFilterLogFilter",c);
            while(updateRows.hasNext()) {            
                Row filterStatusRow = (Row) updateRows.next();            
                // The rows are only marked deleted in newDataObject; they are removed when the
                // adapter persists it below.
                newDataObject.deleteRow(filterStatusRow);
            }
            try
            {
                // The count passed is the number of requested IDs, not the number of rows found.
                // The deletions are applied through Persistence.update on the modified data
                // object.
                ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("LOG_COLLECTION_FILTER", false, filterIDs.length, Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), new Object[]{newDataObject});
            }
            catch(BaseStatusCode bsc)
            {
                throw bsc;
            }
            
            if(!nonAS400IDs.isEmpty())
            {
                Set<Long> groupIDs = new HashSet<>();
                Criteria criteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
                Join hostGroupJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
                Iterator<?> hostGroupFilterRows = filterDO.getRows("ITSLCFilterLogSourceGroup", criteria, hostGroupJoin);
                while(hostGroupFilterRows.hasNext())
                {
                    Row hostGroupFilterRow = (Row) hostGroupFilterRows.next();
                    groupIDs.add((Long) hostGroupFilterRow.get("GROUPID"));
                }
                Set<Long> deviceIDs = new HashSet<>();
                criteria = new Criteria(Column.getColumn("ITSLCFilterLogSource", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
                Join hostJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
                Iterator<?> hostFilterRows = filterDO.getRows("ITSLCFilterLogSource", criteria, hostJoin);
                while(hostFilterRows.hasNext())
                {
                    Row hostFilterRow = (Row) hostFilterRows.next();
                    deviceIDs.add((Long) hostFilterRow.get("DEVICEID"));
                }
                handleFilterUpdateRequest(groupIDs, deviceIDs, LCModifiedOperation.DELETE);
                return 0;
            }
            return 0;
        }
        return 1004009;
    }
    
    /**
     * Merges group IDs and device IDs into one device set, expanding each group into its member
     * hosts, and hands it to the filter implementation's sync with the given operation. Either set
     * may be null, and a device reached both ways appears once. Example: group 5 with members
     * {1,2} plus devices {2,9} syncs {1,2,9}.
     */
    public static void handleFilterUpdateRequest(Set<Long> deviceGroupIDs, Set<Long> deviceIDs, LCModifiedOperation lcOperation)throws Exception
    {
        Set<Long> deviceIDsForUpdateRequest = new HashSet<>();
        
        if(deviceIDs != null)
        {
            deviceIDsForUpdateRequest.addAll(deviceIDs);
        }

        if(deviceGroupIDs != null)
        {
            Map<Long, Set<Long>> groupsVsDevices = getDeviceGroupIDvsDeviceID(deviceGroupIDs.toArray(new Long[deviceGroupIDs.size()]));
            for(Map.Entry<Long, Set<Long>> entry : groupsVsDevices.entrySet())
            {
                deviceIDsForUpdateRequest.addAll(entry.getValue());
            }
        }


        // The cast holds because the set was created as a HashSet above.
        ImplProvider.getFilterImpl().handleFilterSyncUpdate((HashSet<Long>)deviceIDsForUpdateRequest, lcOperation);
    
    }
    
    /**
     * True when at least one of the IDs belongs to the ibm_as400 group. cloud_sources filters are
     * not counted here, unlike in the profile handling of the enable and delete paths.
     */
    public static boolean isAS400FilterPresent(Long[] dbFilterProfileIDs) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "*"));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        Criteria criteria = new Criteria(new Column("ITSLCFilterLogTypeGroups", "NAME"), "ibm_as400", 0);
        query.setCriteria(criteria.and(new Criteria(new Column("ITSLCFilterLogFilter", "ID"), dbFilterProfileIDs, 8)));
        return !(DBHandler.getPersistenceObject().get(query).isEmpty());
    }
    
    /**
     * Rewrites a device selection in place. Devices covered by groups already in
     * dbFilterDeviceGroupIDs are dropped first. Then every group that is in dbFilterSelectedGroups
     * and whose members are all in dbFilterDeviceIDs replaces those members by its own ID. Groups
     * that were not selected are never added, even when all their members are present.
     */
    public static void normalizeDeviceGroupIDsAndDeviceIDs(Set<Long> dbFilterDeviceGroupIDs, Set<Long> dbFilterDeviceIDs, Set<Long> dbFilterSelectedGroups) throws Exception
    {
        HashMap<Long, Set<Long>> deviceGroupIDvsDeviceIDMap = getDeviceGroupIDvsDeviceID(null);
        for(Long dbFilterDeviceGroupID : dbFilterDeviceGroupIDs) {
            dbFilterDeviceIDs.removeAll(deviceGroupIDvsDeviceIDMap.get(dbFilterDeviceGroupID));
        }
        // The result depends on HashMap iteration order when selected groups share devices.
        // Example: groups 10 {1,2} and 11 {2,3}, devices {1,2,3}, both selected. If 10 is visited
        // first, the devices become {3}, 11 no longer matches and the result is groups {10},
        // devices {3}. Visiting 11 first gives groups {11}, devices {1}.
        for(Long deviceGroupID : deviceGroupIDvsDeviceIDMap.keySet()) {
            Set<Long> deviceIDSetForGivenGroupID = deviceGroupIDvsDeviceIDMap.get(deviceGroupID);
            if(dbFilterDeviceIDs.containsAll(deviceIDSetForGivenGroupID) && dbFilterSelectedGroups.size()!=0 && (dbFilterSelectedGroups.contains(deviceGroupID))) {
                dbFilterDeviceIDs.removeAll(deviceIDSetForGivenGroupID);
                dbFilterDeviceGroupIDs.add(deviceGroupID);
            }
        }
    }
    
    /**
     * Resolves a group NAME to its ID, or null when no row matches; add and update return 1004004
     * on null.
     */
    public static Long getLogTypeGroupID(String logTypeGroup) throws Exception
    {
        Criteria criteria = new Criteria(new Column("ITSLCFilterLogTypeGroups", "NAME"), logTypeGroup, 0);
        DataObject logTypeGroupDO = DBHandler.getPersistenceObject().get("ITSLCFilterLogTypeGroups", criteria);
        if(!logTypeGroupDO.isEmpty())
        {
            final Row logTypeGroupRow = logTypeGroupDO.getFirstRow("ITSLCFilterLogTypeGroups");
            return (Long) logTypeGroupRow.get("ID");
        }
        return null;
    }
    
    /**
     * Returns a map from each of the five log type group names to the devices matched by
     * deviceCriteria. Every key is present even when its set is empty, and a null criterion skips
     * the query. The criterion may refer to HostGroup, Hosts, HostDetails and ELALogFormatCategory
     * columns, because all of them are joined here. A device is placed by its HostDetails TYPE
     * into at most one of ibm_as400, Windows, Syslog and cloud_sources. Separately, it is placed
     * into application when the category is APPLICATION.
     */
    public static HashMap<String, HashSet<Long>> fillLogGroupVsDevices(Criteria deviceCriteria) throws Exception
    {
        final HashMap<String, HashSet<Long>> logGroupVsDevices = new HashMap<>();        
        logGroupVsDevices.put("ibm_as400", new HashSet<>());
        logGroupVsDevices.put("Windows", new HashSet<>());
        logGroupVsDevices.put("Syslog", new HashSet<>());       
        logGroupVsDevices.put("application", new HashSet<>());
        logGroupVsDevices.put("cloud_sources", new HashSet<>());
        if(deviceCriteria != null)
        {
            final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
            query.addSelectColumn(Column.getColumn("HostGroup", "*"));
            query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
            query.addJoin(new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 2));
            query.addJoin(new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"), new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
            query.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            query.addJoin(new Join(Table.getTable("Hosts"), new Table("ELAConfiguredLogFormats"), new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            query.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails",new String[] {"FORMAT_ID"},new String[] {"FORMAT_ID"},2));
            query.addJoin(new Join("ELALogFormatDetails","ELALogFormatCategory",new String[] {"CATEGORY_ID"},new String[] {"CATEGORY_ID"},2));

            query.setCriteria(deviceCriteria);
            DataObject dao = null;
            dao = DBHandler.getPersistenceObject().get(query);
            if(!dao.isEmpty())
            {
                // The category name is read once from the first ELALogFormatCategory row of the
                // result and then applied to every device in the loop.
                String categoryRows = (String)((Row)dao.getRows("ELALogFormatCategory").next()).get("CATEGORY_NAME");
                Iterator<?> deviceRows = DBHandler.getPersistenceObject().get(query).getRows("HostDetails");
                while(deviceRows.hasNext())
                {
                    Row deviceRow = (Row) deviceRows.next();
                    Long deviceID = (Long) deviceRow.get("HOST_ID");
                    final String type = (String) deviceRow.get("TYPE");
                    if(categoryRows.equals("APPLICATION")) {
                        logGroupVsDevices.get("application").add(deviceID);
                    }
                    if("IBM AS/400".equalsIgnoreCase(type))
                    {
                        logGroupVsDevices.get("ibm_as400").add(deviceID);
                    }
                    else if("Windows".equalsIgnoreCase(type))
                    {
                        logGroupVsDevices.get("Windows").add(deviceID);
                    }
                    else if(DeviceCategory.isSyslogDevice(DeviceCategory.getCategory(type)))
                    {
                        logGroupVsDevices.get("Syslog").add(deviceID);
                    }
                    else if(PropertyHandler.getInstance().getSupportedCloudPlatforms().contains(type)) {
                        logGroupVsDevices.get("cloud_sources").add(deviceID);
                    }
                }
            }
        }
        return logGroupVsDevices;
    }

    /**
     * Registers every ibm_as400 and cloud_sources filter stored in the database as a profile with
     * the filter implementation. Each profile's devices are its direct device links plus the
     * current members of its linked groups. The enabled flag is true only for STATUS 1, so
     * LICENSE_ENABLED and any other value register as disabled.
     */
    public static void populateFilterProfileMap() throws Exception {
        LOGGER.log(Level.INFO, "Populating AS400 Filters");
        SelectQuery query = LogFilterUtils.getFilterQuery();
        query.setCriteria(new Criteria(new Column("ITSLCFilterLogTypeGroups", "NAME"), new String[]{"ibm_as400","cloud_sources"}, 8));
        DataObject as400DO = DBHandler.getPersistenceObject().get(query);
        Iterator<?> as400Rows = as400DO.getRows("ITSLCFilterLogFilter");
        while(as400Rows.hasNext())
        {
            Row as400Row = (Row) as400Rows.next();
            LOGGER.log(Level.INFO,"AS400 Filter row : "+as400Row);
            Long filterID = (Long) as400Row.get("ID");
            Set<Long> groupIDs = new HashSet<>();
            Criteria criteria = new Criteria(Column.getColumn("ITSLCFilterLogSourceGroup", "FILTERID"), filterID, 0);
            Join hostGroupJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
            // Link rows are read from the one data object loaded for all profile filters, narrowed
            // to this filter's ID.
            Iterator<?> hostGroupRows = as400DO.getRows("ITSLCFilterLogSourceGroup", criteria, hostGroupJoin);
            while(hostGroupRows.hasNext())
            {
                Row hostGroupRow = (Row) hostGroupRows.next();
                groupIDs.add((Long) hostGroupRow.get("GROUPID"));
            }
            Set<Long> deviceIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("ITSLCFilterLogSource", "FILTERID"), filterID, 0);
            Join hostJoin = new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
            Iterator<?> hostRows = as400DO.getRows("ITSLCFilterLogSource", criteria, hostJoin);
            while(hostRows.hasNext())
            {
                Row hostRow = (Row) hostRows.next();
                deviceIDs.add((Long) hostRow.get("DEVICEID"));
            }
            Map<Long, Set<Long>> groupsVsDevices = getDeviceGroupIDvsDeviceID(groupIDs.toArray(new Long[groupIDs.size()]));
            // Direct devices and group members are merged into one set, so a device reached both
            // ways is registered once.
            HashSet<Long> devices = new HashSet<>(deviceIDs);
            for(Map.Entry<Long, Set<Long>> entry : groupsVsDevices.entrySet())
            {
                devices.addAll(entry.getValue());
            }
            LOGGER.log(Level.INFO,"AS400 Filter Device : "+devices);
            ImplProvider.getFilterImpl().addProfile(filterID, new JSONObject((String) as400Row.get("CRITERIA")), devices, (String) as400Row.get("TYPE"), (int)as400Row.get("STATUS") == 1 ? true : false);
        }
    }
    
    /**
     * Adds link rows to filterDO without persisting: one ITSLCFilterLogSourceGroup row per group
     * ID and one ITSLCFilterLogSource row per device ID. When userID is not null, it also adds one
     * ITSLCFilterUser owner row keyed by the filter ID. Null sets are skipped, and the caller
     * persists the data object.
     */
    public static void addDeviceAndUserID(DataObject filterDO,Object filterID, Set<Long> deviceGroupIDs, Set<Long> deviceIDs,Long userID)throws Exception{
         Row hostFilterRow;
         Row hostGroupFilterRow;
         
         if(deviceGroupIDs != null)
            {
                for(Long dbFilterDeviceGroupID : deviceGroupIDs)
                {
                    hostGroupFilterRow = new Row("ITSLCFilterLogSourceGroup");
                    hostGroupFilterRow.set("FILTERID", filterID);
                    hostGroupFilterRow.set("GROUPID", dbFilterDeviceGroupID);
                    filterDO.addRow(hostGroupFilterRow);
                }
            }
            if(deviceIDs != null)
            {
                for(Long dbFilterDeviceID : deviceIDs)
                {
                    hostFilterRow = new Row("ITSLCFilterLogSource");
                    hostFilterRow.set("FILTERID", filterID);
                    hostFilterRow.set("DEVICEID", dbFilterDeviceID);
                    filterDO.addRow(hostFilterRow);
                }
            }
         if(userID != null){
             Row userToSyslogFilterRow = new Row("ITSLCFilterUser");
             userToSyslogFilterRow.set("ID", filterID);
             userToSyslogFilterRow.set("USER_ID", userID);
             filterDO.addRow(userToSyslogFilterRow);
         }
    }
    
    /**
     * Collects device IDs linked to filters by taking, for each filter row, the
     * ITSLCFilterLogSource row that getRow returns for it. Filters without such a row give null
     * and are skipped. sendFilterEnableOrDisableRequest uses this together with
     * getAllDeviceGroupsForFilter.
     */
    public static Set<Long> getAllDeviceIdsForFilter() throws DataAccessException
    {
        Set<Long> deviceIDs = new HashSet<>();
        SelectQuery select = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        select.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        select.addSelectColumn(Column.getColumn("ITSLCFilterLogSource", "*"));
        select.addJoin(new Join(Table.getTable("ITSLCFilterLogFilter"), Table.getTable("ITSLCFilterLogSource"), new String[] {"ID"},new String[] {"FILTERID"},1));
        DataObject configObj = DBHandler.getPersistenceObject().get(select);
        Iterator<?> itr = configObj.getRows("ITSLCFilterLogFilter");
        Row lcDeviceRow;
        while(itr.hasNext())
        {
            Row filterIds = (Row)itr.next();
            lcDeviceRow = (configObj.getRow("ITSLCFilterLogSource", filterIds));
            if (lcDeviceRow != null)
            {
                deviceIDs.add((long) lcDeviceRow.get("DEVICEID"));
            }
        }
        return deviceIDs;
    }
    
    /**
     * Same as getAllDeviceIdsForFilter, for the group links in ITSLCFilterLogSourceGroup.
     */
    public static Set<Long> getAllDeviceGroupsForFilter() throws DataAccessException
    {
        Set<Long> deviceGroups = new HashSet<>();
        SelectQuery select = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        select.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        select.addSelectColumn(Column.getColumn("ITSLCFilterLogSourceGroup", "*"));
        select.addJoin(new Join(Table.getTable("ITSLCFilterLogFilter"), Table.getTable("ITSLCFilterLogSourceGroup"), new String[] {"ID"},new String[] {"FILTERID"},1));
        DataObject configObj = DBHandler.getPersistenceObject().get(select);
        Iterator<?> itr = configObj.getRows("ITSLCFilterLogFilter");
        Row lcGroupRow;
        while(itr.hasNext())
        {
            Row filterIds = (Row)itr.next();
            lcGroupRow = (configObj.getRow("ITSLCFilterLogSourceGroup", filterIds));
            if (lcGroupRow != null)
            {
                deviceGroups.add((long) lcGroupRow.get("GROUPID"));
            }
        }
        return deviceGroups;
    }
    
    /**
     * Notifies the devices linked to filters, directly or through a group, with ENABLE when status
     * is true and DELETE when it is false. The filter rows themselves are not changed.
     */
    public static void sendFilterEnableOrDisableRequest(boolean status) throws Exception
    {
        Set<Long> deviceIDs = getAllDeviceIdsForFilter();
        Set<Long> deviceGroups = getAllDeviceGroupsForFilter();
        if(status)
        {
            handleFilterUpdateRequest(deviceGroups, deviceIDs, LCModifiedOperation.ENABLE);
        }
        else
        {               
            handleFilterUpdateRequest(deviceGroups, deviceIDs, LCModifiedOperation.DELETE);
        }
    }
    
    /**
     * Returns the device criterion for a log type group, matched ignoring case. Windows needs the
     * Windows host type and the WINDOWS format category, and Syslog the DeviceUtil syslog criteria
     * plus the SYSLOG category. ibm_as400 needs the IBM AS/400 type, cloud_sources a type matched
     * against the comma-split list of supported cloud platforms, and application only the
     * APPLICATION category. Any other name gives null, which getAllDevices logs before returning
     * null. Queries using the result must join HostDetails and ELALogFormatCategory.
     */
    public static Criteria getDeviceTypeCriteria(String logTypeGroup) throws Exception
    {
        Criteria deviceCrit = null;
        if("Windows".equalsIgnoreCase(logTypeGroup)){
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
            deviceCrit = deviceCrit.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "WINDOWS", 0));

        }else if("Syslog".equalsIgnoreCase(logTypeGroup)){
            deviceCrit = DeviceUtil.getSyslogCriteria();
            deviceCrit =  deviceCrit.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SYSLOG", 0));
        }else if("ibm_as400".equalsIgnoreCase(logTypeGroup)){
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), "IBM AS/400", 0);
        }else if("cloud_sources".equalsIgnoreCase(logTypeGroup)){
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), PropertyHandler.getInstance().getSupportedCloudPlatforms().split(","), 8);
        } else if("application".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = new Criteria(Column.getColumn("ELALogFormatCategory","CATEGORY_NAME"),"APPLICATION",0);
        }
        return deviceCrit;
    }

    /**
     * Builds the device selection criterion: a HostGroup ID criterion on deviceGroupIDs, ORed with
     * a Hosts HOST_ID criterion on deviceIDs. A null or empty array contributes nothing; when both
     * are empty the result is null, which add and update treat as no devices. Example: groups [5]
     * and devices [] give only the group criterion.
     */
    public static Criteria getDeviceCriteria(Long[] deviceGroupIDs, Long[] deviceIDs) throws Exception
    {
        Criteria deviceIDcriteria = null;
        if(deviceGroupIDs != null && deviceGroupIDs.length > 0){
            deviceIDcriteria = new Criteria(Column.getColumn("HostGroup", "ID"), deviceGroupIDs, 8);
        }

        if(deviceIDs != null && deviceIDs.length > 0){
            if(deviceIDcriteria==null){
                deviceIDcriteria = new Criteria(new Column("Hosts", "HOST_ID"), deviceIDs, 8);
            } else {
                deviceIDcriteria = deviceIDcriteria.or(new Criteria(new Column("Hosts", "HOST_ID"), deviceIDs, 8));
            }
        }
        return deviceIDcriteria;
    }

    /**
     * Name-based twin of the method above, using HostGroup NAME and Hosts HOST_NAME with the same
     * null and empty handling.
     */
    public static Criteria getDeviceCriteria(String[] deviceGroupNames, String[] deviceNames) throws Exception
    {
        Criteria deviceIDcriteria = null;
        if(deviceGroupNames != null && deviceGroupNames.length > 0){
            deviceIDcriteria = new Criteria(Column.getColumn("HostGroup", "NAME"), deviceGroupNames, 8);
        }

        if(deviceNames != null && deviceNames.length > 0){
            if(deviceIDcriteria==null){
                deviceIDcriteria = new Criteria(new Column("Hosts", "HOST_NAME"), deviceNames, 8);
            } else {
                deviceIDcriteria = deviceIDcriteria.or(new Criteria(new Column("Hosts", "HOST_NAME"), deviceNames, 8));
            }
        }
        return deviceIDcriteria;
    }
    
    /**
     * Maps each group ID to the HOSTIDs of its HostGroupMapping rows in the query result; a group
     * appears only if its row is in that result. A null array reads all groups, which
     * normalizeDeviceGroupIDsAndDeviceIDs relies on. Example: group 5 mapped to hosts 1 and 2
     * gives {5=[1, 2]}.
     */
    public static HashMap<Long, Set<Long>> getDeviceGroupIDvsDeviceID(Long[] deviceGroupIDs)throws Exception
    {
        HashMap<Long, Set<Long>> deviceGroupIDvsDeviceIDMap = new HashMap<>();
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
        query.addSelectColumn(Column.getColumn("HostGroup", "*"));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addJoin(new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 2));
        query.addJoin(new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"), new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
        query.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        if(deviceGroupIDs != null) {
            query.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), deviceGroupIDs, 8));
        }
        DataObject deviceGroupDO = DBHandler.getPersistenceObject().get(query);
        Iterator<?> deviceGroupRows = deviceGroupDO.getRows("HostGroup");
        while(deviceGroupRows.hasNext())
        {
            Row deviceGroupRow = (Row) deviceGroupRows.next();
            Long groupID = (Long) deviceGroupRow.get("ID");
            Set<Long> deviceIDSet = new HashSet<>();
            Iterator<?> deviceGroupMappingRows = deviceGroupDO.getRows("HostGroupMapping", new Criteria(new Column("HostGroupMapping", "GROUPID"), groupID, 0));
            while(deviceGroupMappingRows.hasNext())
            {
                Row deviceGroupMappingRow = (Row) deviceGroupMappingRows.next();
                deviceIDSet.add((Long) deviceGroupMappingRow.get("HOSTID"));
            }
            deviceGroupIDvsDeviceIDMap.put(groupID, deviceIDSet);
        }
        return deviceGroupIDvsDeviceIDMap;
    }
    
    /**
     * Builds the device picker model for a log type group. GROUP_DATA lists every group that has
     * at least one device matching the type criterion, with each device's ID, display name, image
     * and type. SELECTED_ELEMENTS and SELECTED_GROUPS echo which of them are in devicesList and
     * groupList. DISPLAY_TEXT joins the selected group names and then the selected device names
     * with commas. Returns null when the log type group has no type criterion.
     */
    public static JSONObject getAllDevices(String logTypeGroup, List<Long> groupList, List<Long> devicesList) throws Exception 
    {     
        Criteria typeCrit = getDeviceTypeCriteria(logTypeGroup);
        if (typeCrit == null) {
            LOGGER.log(Level.SEVERE, "Logtype based criteria for getting devices for Filter profile is NULL!");
            return null;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
        query.addSelectColumn(Column.getColumn("HostGroup", "*"));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
        query.addJoin(new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 2));
        query.addJoin(new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"), new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
        query.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        query.addJoin(new Join(Table.getTable("Hosts"), new Table("ELAConfiguredLogFormats"), new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        query.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails",new String[] {"FORMAT_ID"},new String[] {"FORMAT_ID"},2));
        query.addJoin(new Join("ELALogFormatDetails","ELALogFormatCategory",new String[] {"CATEGORY_ID"},new String[] {"CATEGORY_ID"},2));
        query.setCriteria(typeCrit);
        DataObject devDO = DBHandler.getPersistenceObject().get(query);
        
        // HostDetails is loaded in full as a second data object, and IMAGE and TYPE are read from
        // it for each host.
        Table table = Table.getTable("HostDetails");
        SelectQuery sql = new SelectQueryImpl(table);
        sql.addSelectColumn(Column.getColumn("HostDetails", "*"));
        final DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
        
        // Null lists are treated as no selection.
        if(groupList == null ){
            groupList =  new ArrayList<Long>();
        }
        if(devicesList == null){
            devicesList =  new ArrayList<Long>();
        }
        
        Iterator<?> deviceGroupsIterator = devDO.getRows("HostGroup");
        JSONObject groupObject = new JSONObject();
        JSONArray selectedElements = new JSONArray();
        JSONArray selectedGroups = new JSONArray();
        StringBuilder selectedDeviceNames = new StringBuilder();
        StringBuilder selectedGroupNames = new StringBuilder();
                
        while(deviceGroupsIterator.hasNext())
        {
            JSONArray hostArray;
            Row deviceGroupRow = (Row) deviceGroupsIterator.next();
            hostArray = new JSONArray();    
            Long groupId =(Long)deviceGroupRow.get("ID");
            long totalDevicesCount = 0;
            Iterator<?> mappingRowIt = devDO.getRows("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groupId, 0));
            while(mappingRowIt.hasNext())
            {
                Row deviceMappingRow = (Row) mappingRowIt.next();                
                Long hostId = (Long) deviceMappingRow.get("HOSTID");
                JSONObject host = new JSONObject();
                host.put("ELEMENT_ID", hostId);
                host.put("ELEMENT_BACKUP_ID", hostId);
                host.put("GROUP_ID", groupId);                
                Row deviceRow = devDO.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0));
                String displayName = (String) deviceRow.get("DISPLAY_NAME");
                host.put("ELEMENT_DISPLAY_NAME", displayName);
                
                Criteria hostDetailsCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0);
                Row hostDetails = dataObject.getRow("HostDetails", hostDetailsCriteria);
                host.put("ELEMENT_IMAGE", hostDetails.get("IMAGE"));
                host.put("ELEMENT_TYPE", hostDetails.get("TYPE"));
                
                
                
                hostArray.put(host);
                totalDevicesCount++;
                
                // A device in several groups is checked once per group, so its ID and name can
                // appear more than once in the selection output.
                if(devicesList.contains(hostId))
                {
                    selectedElements.put(hostId);
                    selectedDeviceNames.append(displayName+",");
                }
            }
            String displayName = (String) deviceGroupRow.get("NAME");
            if(groupList.contains(groupId)){
                selectedGroups.put(groupId);
                selectedGroupNames.append(displayName+",");
            }
            // Groups without matching devices are left out of GROUP_DATA. Such a group can still
            // be listed in SELECTED_GROUPS and in the display text if it was selected.
            if(totalDevicesCount > 0){
                JSONObject group =  new JSONObject();
                group.put("GROUP_ID", groupId);
                group.put("GROUP_NAME", displayName);
                group.put("ELEMENTS", hostArray);
                group.put("TOTAL_COUNT", totalDevicesCount);
                groupObject.put(groupId.toString(), group);
            }
        }
        JSONArray groupArray = JSONUtil.getOrderedJSONArray(groupObject);
        JSONObject returnObject = new JSONObject();
        returnObject.put("GROUP_DATA", groupArray);
        returnObject.put("SELECTED_ELEMENTS", selectedElements);
        returnObject.put("SELECTED_GROUPS", selectedGroups);
        if(selectedGroupNames.length()>0 || selectedDeviceNames.length()>0){
            // Group names are followed by device names, and the last character, the trailing
            // comma, is cut off. Example: group Lab with devices srv1 and srv2 gives
            // Lab,srv1,srv2.
            selectedGroupNames.append(selectedDeviceNames).setLength(selectedGroupNames.length()-1);
            returnObject.put("DISPLAY_TEXT", selectedGroupNames.toString());
        } else {
            returnObject.put("DISPLAY_TEXT", "");
        }
        return returnObject;
        
    }
    /**
     * Returns true only when every filter ID in the array has an ITSLCFilterUser row owned by
     * technicianId; a missing owner or another owner returns false at the first such ID. A null
     * array returns true without checking. Unlike getFilterDetails, being an admin makes no
     * difference here.
     */
    public static boolean isModifiable(JSONArray requestJSONArray,long technicianId)throws Exception{
        
        if (requestJSONArray != null)
        {
            Long[] dbFilterIDsArray = com.calvodex.itsf.common.util.JSONUtil.toLongArray(requestJSONArray);   
            SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterUser"));
            query.addSelectColumn(Column.getColumn("ITSLCFilterUser", "*"));            
            DataObject filterDO = DBHandler.getPersistenceObject().get(query);
            
            for(int i=0;i<dbFilterIDsArray.length;i++){
                Criteria criteria = new Criteria(Column.getColumn("ITSLCFilterUser", "ID"),dbFilterIDsArray[i],0);
                Row user = filterDO.getRow("ITSLCFilterUser",criteria);
                Long userId = (Long)user.get("USER_ID");
                if(userId == null || userId != technicianId){
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Gathers every field name referenced by any stored filter's CRITERIA JSON into one set
     * through CriteriaUtil.extractFieldsFromCriteria, so a field used by several filters appears
     * once. A CRITERIA value that is not valid JSON makes the JSONObject constructor throw
     * JSONException.
     */
    public static Set<String> getFieldsUsedInFilter() throws DataAccessException, JSONException
    {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "CRITERIA"));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);   
        Iterator<Row> rows = dataObject.getRows("ITSLCFilterLogFilter");
        Set<String> fields = new HashSet<>();
        while(rows.hasNext())
        {
            CriteriaUtil.extractFieldsFromCriteria(fields, new JSONObject((String) rows.next().get("CRITERIA")));
        }
        return fields;
    }
}
