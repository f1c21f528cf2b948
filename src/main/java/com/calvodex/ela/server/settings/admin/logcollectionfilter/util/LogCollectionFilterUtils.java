/*
 * Reads and writes log collection filters, which are LogFilter rows with their log type group and
 * their device, device-group and user link rows, and keeps in-memory filter profiles and log
 * collectors in step with them. Add, update, enable/disable and delete first validate their input.
 * Add and update then resolve the filter's devices from its log type group plus the chosen groups
 * and devices, and store normalized group and device links. After that, filters in the ibm_as400
 * and cloud_sources groups get their FilterProfileUtils profile rebuilt, enabled, disabled or
 * deleted, while every other filter queues one FILTER update request per affected device. Read
 * helpers build the JSON the filter form uses: log type groups, criteria fields, select options
 * and device selector text.
 */
package com.calvodex.ela.server.settings.admin.logcollectionfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ela.server.common.log.filter.core.util.FilterProfileUtils;
import com.calvodex.ela.server.log.converters.SyslogFacilityConverter;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger. Nothing is cached between calls, so every read goes back
 * to the persistence layer and reflects the current rows.
 */
public class LogCollectionFilterUtils {

    /**
     * The logger is named after FilterProfileUtils rather than this class, so the profile-loading
     * messages below appear under that logger name.
     */
    private static final Logger LOGGER = Logger.getLogger(FilterProfileUtils.class.getName());

    /**
     * To get query
     *
     * @return Select Query
     */
    public static com.adventnet.ds.query.SelectQuery getFilterQuery() {
        // Selects every column of LogFilter, FilterLogTypeGroups, DeviceToLogFilter and
        // DeviceGroupToLogFilter, so one fetch returns the filter, its group row and all its link
        // rows. The returned query has no criteria, and the overloads below supply it.
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("LogFilter"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("FilterLogTypeGroups", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("DeviceToLogFilter", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("DeviceGroupToLogFilter", "*"));
        // LogFilter.LOGTYPE_GROUP_ID is matched to FilterLogTypeGroups.ID, and both link tables
        // join on their FILTERID. The group join is built with a different join-type argument than
        // the two link joins.
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "FilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "DeviceToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "DeviceGroupToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        return query;
    }

    /**
     * To get query for given filterID
     *
     * @return Select Query
     */
    public static com.adventnet.ds.query.SelectQuery getFilterQuery(Long filterID) {
        // The base query carries no criteria, so the single-ID condition set here is the only one
        // on the result.
        com.adventnet.ds.query.SelectQuery query = getFilterQuery();
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"), filterID, 0));
        return query;
    }

    /**
     * To get query for given filterIDs
     *
     * @return Select Query
     */
    public static com.adventnet.ds.query.SelectQuery getFilterQuery(Long[] filterIDsArray) {
        com.adventnet.ds.query.SelectQuery query = getFilterQuery();
        // The result can hold several filters and all of their link rows in one DataObject.
        // Callers must separate link rows by FILTERID, as enableDisableFilters and deleteFilters
        // do.
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"), filterIDsArray, 8));
        return query;
    }

    /**
     * To check if the given filter name is already existing
     *
     * @param inputFilterName The filter name to search
     * @param resolveI18N     If I18N name has to be resolved or not
     * @return JSONObject with the details
     * @throws Exception
     */
    public static JSONObject checkIfExistingFilter(String inputFilterName, boolean resolveI18N) throws Exception {
        // Loads every filter and compares names in memory instead of querying by NAME. A
        // predefined filter's NAME is passed through ProductBundle to get its shown text, and only
        // that text can match what a user types. The first matching row wins. With no match, the
        // result holds only isExisting=false.
        JSONObject filterDetails = new JSONObject();

        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("LogFilter"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "NAME"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "IS_PREDEFINED"));

        DataObject syslogFilterDO = PersistenceDBUtil.getPersistence().get(query);
        Iterator filterRows = syslogFilterDO.getRows("LogFilter");
        while (filterRows.hasNext()) {
            Row filterRow = (Row) filterRows.next();
            String filterName = (String) filterRow.get("NAME");
            Boolean isPredefined = (Boolean) filterRow.get("IS_PREDEFINED");

            // The raw stored name is tested before the resolved one. A raw match therefore returns
            // without is18NResolved, even for a predefined filter.
            if (inputFilterName.equals(filterName)) {
                filterDetails.put("isExisting", true);
                filterDetails.put("isPredefined", isPredefined);
                return filterDetails;
            } else if (resolveI18N && isPredefined && inputFilterName.equals(ProductBundle.getInstance().getString(filterName))) {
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
     * To get and to check if a filter is existing with the given name
     *
     * @param dbFilterProfileName The filter name to search
     * @return The filter ID
     * @throws Exception
     */
    public static Long getFilterID(String dbFilterProfileName) throws Exception {

        // Exact match on the raw stored NAME, so a predefined filter is found only by its stored
        // name, never by its resolved text. Returns the ID of the first matching row, or null when
        // no row matches.
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("LogFilter"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "NAME"), dbFilterProfileName, 0));

        DataObject syslogFilterDO = PersistenceDBUtil.getPersistence().get(query);
        if (!syslogFilterDO.isEmpty()) {
            Row syslogFilterRow = syslogFilterDO.getFirstRow("LogFilter");
            return (Long) syslogFilterRow.get("ID");
        }

        return null;
    }

    /**
     * To get filter names for the given filterIDs
     *
     * @param filterIDs   Collection of IDs to get names of
     * @param resolveI18N If I18N name has to be resolved or not
     * @return List of filter names
     * @throws Exception
     */
    public static List<String> getFilterNames(Long[] filterIDs, boolean resolveI18N) throws Exception {
        // Names follow the row order of the DataObject, not the order of filterIDs. IDs with no
        // row add nothing, so the list can be shorter than the array.
        List<String> filterNames = new ArrayList<>();

        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("LogFilter"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "NAME"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "IS_PREDEFINED"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"), filterIDs, 8));

        DataObject syslogFilterDO = PersistenceDBUtil.getPersistence().get(query);
        Iterator filterRows = syslogFilterDO.getRows("LogFilter");
        while (filterRows.hasNext()) {
            Row filterRow = (Row) filterRows.next();
            // IS_PREDEFINED is unboxed only when resolveI18N is true. Predefined names then go
            // through ProductBundle, and every other name is returned as stored.
            if (resolveI18N && (Boolean) filterRow.get("IS_PREDEFINED")) {
                filterNames.add(ProductBundle.getInstance().getString((String) filterRow.get("NAME")));
            } else {
                filterNames.add((String) filterRow.get("NAME"));
            }
        }

        return filterNames;
    }

    /**
     * Builds the JSON for editing one filter. It holds the shown name, the predefined flag, all
     * selectable log type groups, this filter's group, its criteria type and criteria converted
     * for display, the fields and select options for that group, and the selected groups and
     * devices with selector text. The first LogFilter row is read with no emptiness check, so
     * dbFilterID must exist.
     */
    public static JSONObject getFilterDetails(long dbFilterID) throws Exception {

        JSONObject selectedDBFilterDetails = new JSONObject();
        // Same columns and joins as getFilterQuery(Long), built inline with the ID condition.
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("LogFilter"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogFilter", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("FilterLogTypeGroups", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("DeviceToLogFilter", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("DeviceGroupToLogFilter", "*"));
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "FilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "DeviceToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.addJoin(new com.adventnet.ds.query.Join("LogFilter", "DeviceGroupToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"), dbFilterID, 0));
        DataObject selectedDBFilterDO = PersistenceDBUtil.getPersistence().get(query);
        Row dbFilterRow = selectedDBFilterDO.getFirstRow("LogFilter");

        String filterName = (String) dbFilterRow.get("NAME");
        boolean isPredefined = (boolean) dbFilterRow.get("IS_PREDEFINED");
        // Predefined names are shown through ProductBundle, and user-defined names as stored,
        // which matches getFilterNames with resolveI18N true.
        selectedDBFilterDetails.put("dbFilterName", isPredefined ? ProductBundle.getInstance().getString(filterName) : filterName);
        selectedDBFilterDetails.put("isPredefinedDBFilterProfile", isPredefined);

        selectedDBFilterDetails.put("dbFilterLogTypesArray", getAvailableLogTypeGroups());
        // From here on the group NAME, not its ID, drives criteria formatting, the field list and
        // the select options.
        String dbFilterLogTypeGroup = (String) selectedDBFilterDO.getFirstRow("FilterLogTypeGroups").get("NAME");
        selectedDBFilterDetails.put("dbFilterLogType", dbFilterLogTypeGroup);

        selectedDBFilterDetails.put("dbFilterCriteriaType", (String) dbFilterRow.get("TYPE"));
        JSONObject criteria = new JSONObject((String) dbFilterRow.get("CRITERIA"));
        // The criteria object is passed to the formatter and then stored as it is. Here the flag
        // is false, while addFilterToDB and updateFilterInDB pass true before saving.
        LogCollectionFilterCriteriaUtils.formatFilterCriteria(criteria, false, dbFilterLogTypeGroup);
        selectedDBFilterDetails.put("dbFilterCriteria", criteria);
        selectedDBFilterDetails.put("dbFilterCriteriaFields", getCriteriaFieldsForLogTypeGroup(dbFilterLogTypeGroup));
        selectedDBFilterDetails.put("dbFilterTypeFieldOptions", getOptionsForSelectFields(dbFilterLogTypeGroup));
        JSONObject dbFilterDevicesAndGroups = new JSONObject();
        JSONArray dbFilterDeviceGroups = new JSONArray();
        // The containsTable guards let a filter with no group links or no device links still
        // produce empty arrays instead of failing.
        if (selectedDBFilterDO.containsTable("DeviceGroupToLogFilter")) {
            Iterator dbFilterHostGroupsRows = selectedDBFilterDO.getRows("DeviceGroupToLogFilter");
            while (dbFilterHostGroupsRows.hasNext()) {
                dbFilterDeviceGroups.put((Long) ((Row) dbFilterHostGroupsRows.next()).get("GROUPID"));
            }
        }
        dbFilterDevicesAndGroups.put("selectedGroups", dbFilterDeviceGroups);
        JSONArray dbFilterDevices = new JSONArray();
        if (selectedDBFilterDO.containsTable("DeviceToLogFilter")) {
            Iterator dbFilterHostsRows = selectedDBFilterDO.getRows("DeviceToLogFilter");
            while (dbFilterHostsRows.hasNext()) {
                dbFilterDevices.put((Long) ((Row) dbFilterHostsRows.next()).get("DEVICEID"));
            }
        }
        dbFilterDevicesAndGroups.put("selectedDevices", dbFilterDevices);
        // The selector details (groupEditCount and displayText) are merged into the same object
        // that already holds selectedGroups and selectedDevices, so the form gets all four keys
        // under dbFilterDevicesAndGroups.
        JSONUtil.mergeJSONObject(dbFilterDevicesAndGroups, getDeviceSelectorDetails(JSONUtil.toLongArray(dbFilterDeviceGroups), JSONUtil.toLongArray(dbFilterDevices)));
        selectedDBFilterDetails.put("dbFilterDevicesAndGroups", dbFilterDevicesAndGroups);

        return selectedDBFilterDetails;
    }

    /**
     * To get the select options for the filter log type groups
     *
     * @return JSONArray of log type groups
     * @throws Exception
     */
    public static JSONArray getAvailableLogTypeGroups() throws Exception {
        // Each option is {value: group NAME, title: TITLE resolved through ProductBundle}, in
        // SORT_ORDER order.
        JSONArray logTypeGroupResultArray = new JSONArray();
        ProductBundle productBundle = ProductBundle.getInstance();

        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("FilterLogTypeGroups"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("FilterLogTypeGroups", "*"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("FilterLogTypeGroups", "SORT_ORDER"), true));

        // The NAME condition against ibm_as400 is applied only when premium features are off.
        // Otherwise every group row is returned.
        if (!EAService.showPremiumFeatures())
            query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("FilterLogTypeGroups", "NAME"), "ibm_as400", 1));

        DataObject filterLogTypeGroupsDO = PersistenceDBUtil.getPersistence().get(query);

        Iterator filterLogTypeGroupsRows = filterLogTypeGroupsDO.getRows("FilterLogTypeGroups");
        Row filterLogTypeGroupsRow;
        JSONObject logTypeGroupObject;
        while (filterLogTypeGroupsRows.hasNext()) {
            filterLogTypeGroupsRow = (Row) filterLogTypeGroupsRows.next();
            logTypeGroupObject = new JSONObject();
            logTypeGroupObject.put("value", (String) filterLogTypeGroupsRow.get("NAME"));
            logTypeGroupObject.put("title", productBundle.getString((String) filterLogTypeGroupsRow.get("TITLE")));
            logTypeGroupResultArray.put(logTypeGroupObject);
        }

        return logTypeGroupResultArray;
    }

    /**
     * Maps a log type group to its log type identifiers. Windows and Syslog give device type names
     * from DeviceTypeDetails, ibm_as400 gives one fixed name, cloud_sources gives
     * LogFormats.CLOUD_LOG_TYPES, and application gives FORMAT_ID strings of configured formats.
     * An unknown group gives an empty set, and a null group throws, because a switch on a null
     * String does.
     */
    public static Set<?> getLogTypesForLogTypeGroup(String selectedLogTypeGroup) throws Exception {
        Set logTypes = new HashSet();
        // groupID is 1 when the Windows case falls through and stays null for Syslog, which the
        // shared lookup turns into 2. So "Windows" queries GROUP_ID 1 and "Syslog" queries
        // GROUP_ID 2.
        Integer groupID = null;
        switch (selectedLogTypeGroup) {
            case "Windows":
                groupID = 1;
                // falls through to the shared device type lookup with group 1
            case "Syslog":
                Criteria criteria = new Criteria(Column.getColumn("DeviceTypeDetails", "GROUP_ID"), (groupID == null ? 2 : groupID), 0);
                // A second DEVICE_NAME condition against IBM AS/400 is ANDed in. That name has its
                // own ibm_as400 case below.
                criteria = criteria.and(new Criteria(Column.getColumn("DeviceTypeDetails", "DEVICE_NAME"), "IBM AS/400", 1));
                DataObject logTypesDO = PersistenceDBUtil.getPersistence().get("DeviceTypeDetails", criteria);
                Iterator logTypesIterator = logTypesDO.getRows("DeviceTypeDetails");
                while (logTypesIterator.hasNext()) {
                    // DEVICE_NAME values are added as stored, and the set drops repeats.
                    logTypes.add(((Row) logTypesIterator.next()).get("DEVICE_NAME"));
                }
                break;

            case "ibm_as400":
                logTypes.add("IBM AS/400");
                break;

            case "cloud_sources":
                logTypes.addAll(LogFormats.CLOUD_LOG_TYPES);
                break;

            case "application":
                // Joins configured formats to their details and category. Only FORMAT_ID is read
                // from the ELALogFormatDetails rows, turned into a string so it can be handled
                // like the type names from the other groups.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
                query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
                query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
                query.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "APPLICATION", 0));
                query.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.getInternalApplication(), 8));
                DataObject appLogTypesDO = PersistenceDBUtil.getPersistence().get(query);
                Iterator appLogTypes = appLogTypesDO.getRows("ELALogFormatDetails");
                while (appLogTypes.hasNext()) {
                    logTypes.add(((Row) appLogTypes.next()).get("FORMAT_ID").toString());
                }
                break;
        }
        return logTypes;
    }


    /**
     * Gives the criteria fields of the given log type group with their display titles
     *
     * @param selectedLogTypeGroup The Log Type group to find fields from DB
     * @return JSONArray of field id and title objects
     * @throws Exception
     */
    public static JSONArray getCriteriaFieldsForLogTypeGroup(String selectedLogTypeGroup) throws Exception {

        // Seeded from getFieldsToExclude, which returns an empty list for every group. The loop
        // below also adds each emitted field to this list, so it acts as the already-emitted set,
        // and a field repeated across log types or the appended MESSAGE shows once.
        List<? super Object> FIELDS_TO_EXCLUDE = getFieldsToExclude(selectedLogTypeGroup);
        JSONArray fieldResultArray = new JSONArray();

        Set logTypesForGroup = new HashSet();
        logTypesForGroup.addAll(getLogTypesForLogTypeGroup(selectedLogTypeGroup));
        List allFieldsList = new ArrayList();
        // Priority fields go first, and the first occurrence wins in the loop, so they lead the
        // result in a fixed order. Example for Syslog: SEVERITY, FACILITY, SOURCE, USERNAME,
        // MESSAGE, then the fields of each Syslog device type.
        allFieldsList.addAll(getPriorityFieldsForLogType(selectedLogTypeGroup));
        for (Object logType : logTypesForGroup) {
            // The log types come from getLogTypesForLogTypeGroup. getFieldsForLogType
            // special-cases only the literal "Windows" and uses indexed fields for every other
            // type, including application FORMAT_ID strings.
            allFieldsList.addAll(getFieldsForLogType(logType.toString()));
        }


        JSONObject fieldDetails = SearchUtil.getFieldDetails();
        // removeAll drops every occurrence of the search-wide excludeFields and
        // clickDisabledFields.
        allFieldsList.removeAll(JSONUtil.toList(fieldDetails.getJSONArray("excludeFields")));
        allFieldsList.removeAll(JSONUtil.toList(fieldDetails.getJSONArray("clickDisabledFields")));
        // List.remove(Object) drops only the first HOSTNAME. MESSAGE is appended so it is offered
        // even when no log type lists it, and the dedup in the loop keeps a single copy.
        allFieldsList.remove("HOSTNAME");
        allFieldsList.add("MESSAGE");


        ProductBundle productBundle = ProductBundle.getInstance();
        JSONObject fieldObject;
        String fieldName;
        for (Object field : allFieldsList) {
            fieldName = (String) field;
            // Each emitted field becomes {id: raw field name, title: ProductBundle text for that
            // name}. The contains check is a linear scan over the growing list.
            if (!FIELDS_TO_EXCLUDE.contains(fieldName)) {
                FIELDS_TO_EXCLUDE.add(fieldName);
                fieldObject = new JSONObject();
                fieldObject.put("id", fieldName);
                fieldObject.put("title", productBundle.getString(fieldName));
                fieldResultArray.put(fieldObject);
            }
        }

        return fieldResultArray;
    }

    /**
     * To get the available options for select fields like 'facility', 'severity'.<br>Options will vary for Syslog, Windows
     *
     * @param logTypeGroup The log type category
     * @return JSONObject of field vs its available options
     * @throws Exception
     */
    public static JSONObject getOptionsForSelectFields(String logTypeGroup) throws Exception {

        // Turns getFieldVsAvailableOptions into {field: [{value, title}, ...]}, with value and
        // title both the raw option string. A group with no select fields gives an empty object.
        // Each option is cast to String, so the option lists must hold strings.
        JSONObject optionsForTypeFields = new JSONObject();

        Map<String, List<?>> FIELD_VS_AVAILABLE_OPTIONS = getFieldVsAvailableOptions(logTypeGroup);

        for (String fieldName : FIELD_VS_AVAILABLE_OPTIONS.keySet()) {
            List<?> availableOptionsForField = FIELD_VS_AVAILABLE_OPTIONS.get(fieldName);
            JSONArray availableOptionsArray = new JSONArray();

            JSONObject availableOptionObject;
            String availableOption;
            for (Object availableOptionForField : availableOptionsForField) {
                availableOptionObject = new JSONObject();
                availableOption = (String) availableOptionForField;
                availableOptionObject.put("value", availableOption);
                availableOptionObject.put("title", availableOption);
                availableOptionsArray.put(availableOptionObject);
            }

            optionsForTypeFields.put(fieldName, availableOptionsArray);
        }

        return optionsForTypeFields;
    }


    /**
     * Only Windows and Syslog have priority fields, and every other value gets an empty list.
     * Callers pass a log type group name here, not a single log type.
     */
    public static List<? super Object> getPriorityFieldsForLogType(String dbFilterlogType) throws Exception {
        List<? super Object> PRIORITY_FIELDS = new ArrayList<>();
        switch (dbFilterlogType) {
            case "Windows":
                PRIORITY_FIELDS.addAll(Arrays.asList("EVENTID", "SEVERITY", "TYPE", "MESSAGE", "SOURCE", "USERNAME"));
                break;
            case "Syslog":
                PRIORITY_FIELDS.addAll(Arrays.asList("SEVERITY", "FACILITY", "SOURCE", "USERNAME", "MESSAGE"));
                break;
            default:
                break;
        }
        return PRIORITY_FIELDS;
    }

    public static Map<String, List<?>> getFieldVsAvailableOptions(String logTypeGroup) throws Exception {

        // Windows gets TYPE options from RLCDataUtil plus the Windows severity list, Syslog gets
        // facility and severity lists, and ibm_as400 gets five fixed severities. Any other group
        // gives an empty map, and null throws in the switch.
        Map<String, List<?>> FIELD_VS_AVAILABLE_OPTIONS = new HashMap<>();

        List<String> typeFieldValues;
        switch (logTypeGroup) {
            case "Windows":
                JSONArray logTypeDetails = RLCDataUtil.getLogtTypeDetails();
                typeFieldValues = new ArrayList<>();
                for (int logTypeDetailsIndex = 0; logTypeDetailsIndex < logTypeDetails.length(); logTypeDetailsIndex++) {
                    // optString with a null default adds a null entry for any element lacking
                    // LOGTYPE_NAME, and the list keeps the source order.
                    typeFieldValues.add(logTypeDetails.getJSONObject(logTypeDetailsIndex).optString("LOGTYPE_NAME", null));
                }
                FIELD_VS_AVAILABLE_OPTIONS.put("TYPE", typeFieldValues);
                // The converters' static lists are put into the map directly, and
                // getOptionsForSelectFields only reads them.
                FIELD_VS_AVAILABLE_OPTIONS.put("SEVERITY", WindowsSeverityConverter.SEVERITY_LIST);
                break;
            case "Syslog":
                FIELD_VS_AVAILABLE_OPTIONS.put("FACILITY", SyslogFacilityConverter.FACILITY_LIST);
                FIELD_VS_AVAILABLE_OPTIONS.put("SEVERITY", SyslogSeverityConverter.SEVERITY_LIST);
                break;
            case "ibm_as400":
                FIELD_VS_AVAILABLE_OPTIONS.put("SEVERITY", Arrays.asList("Critical", "Error", "Notice", "Information", "Debug"));
                break;
        }

        return FIELD_VS_AVAILABLE_OPTIONS;
    }

    /**
     * To get the list of fields to exclude from the fields list
     *
     * @param dbFilterlogTypeGroup Log type by which the fields to exclude has to be fetched as criteria
     * @return List of fields that has to be excluded
     * @throws Exception
     */
    public static List<? super Object> getFieldsToExclude(String dbFilterlogTypeGroup) throws Exception {
        // Every case, including default, just breaks, so any non-null name returns a new empty
        // ArrayList. getCriteriaFieldsForLogTypeGroup adds to the result, so it must stay mutable.
        List<? super Object> FIELDS_TO_EXCLUDE = new ArrayList<>();
        String logTypeGroupName = dbFilterlogTypeGroup;
        switch (logTypeGroupName) {
            case "ibm_as400":
            case "Syslog":
            case "Windows":
            default:
                break;
        }
        return FIELDS_TO_EXCLUDE;
    }

    /**
     * For the literal "Windows", FieldRepository field lists for the seven listed numeric
     * arguments are concatenated, and repeats are left for the caller to drop. Any other log type
     * returns its indexed fields.
     */
    public static List<?> getFieldsForLogType(String logType) throws Exception {
        switch (logType) {
            case "Windows":
                List winFields = new ArrayList();
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 1));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 2));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 3));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 5));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 6));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 7));
                winFields.addAll(FieldRepository.get_instance().getFields("Windows", 9));
                return winFields;
            default:
                return FieldRepository.get_instance().getIndexedFields(logType);
        }
    }


    /**
     * To add filter to DB
     *
     * @param filterName     Name of the filter which has to be added
     * @param status         Is filter enabled or disabled
     * @param logTypeGroup   The log type group of the filter
     * @param criteriaType   Is the filter set to include or exclude log parameters
     * @param criteria       The filter criteria
     * @param deviceGroupIDs The group IDs to apply filter
     * @param deviceIDs      The device IDs to apply filter
     * @param userID         The user who adds the filter
     * @return Status of the action
     * @throws Exception
     */
    public static int addFilterToDB(String filterName, int status, String logTypeGroup, String criteriaType, JSONObject criteria, Set<Long> deviceGroupIDs, Set<Long> deviceIDs, Long userID) throws Exception {

        // Checks run before any write: a criteria type other than exclude or collect_only
        // (case-insensitive, null included) returns 501, an invalid name returns 500, and an
        // unknown log type group returns 504.
        if (!("exclude".equalsIgnoreCase(criteriaType) || "collect_only".equalsIgnoreCase(criteriaType))) {
            return 501;
        }

        if (ITSFCommonUtil.isInvalidName(filterName)) {
            return 500;
        }

        // One DataObject collects the filter row and its link rows, so the single add below writes
        // them together.
        DataObject dbFilterDataObject = PersistenceDBUtil.getPersistence().constructDataObject();
        Row syslogFilterRow = new Row("LogFilter");
        syslogFilterRow.set("NAME", filterName);
        syslogFilterRow.set("STATUS", status);
        syslogFilterRow.set("TYPE", criteriaType);
        // The row fields are already set when the group lookup runs. On 504 the built DataObject
        // is dropped without being written.
        Long logTypeGroupID = getLogTypeGroupID(logTypeGroup);
        if (logTypeGroupID == null) {
            return 504;
        }
        syslogFilterRow.set("LOGTYPE_GROUP_ID", logTypeGroupID);
        // The criteria are formatted for storage (flag true). The same JSONObject is stored in
        // CRITERIA and later handed to FilterProfileUtils.addProfile.
        LogCollectionFilterCriteriaUtils.formatFilterCriteria(criteria, true, logTypeGroup);
        syslogFilterRow.set("CRITERIA", criteria);
        dbFilterDataObject.addRow(syslogFilterRow);

        // The chosen groups and devices become one criteria (groups OR devices), which is ANDed
        // with the group's type criteria when that exists. With no groups and no devices, devCrit
        // is null and fillLogGroupVsDevices returns empty sets, so the filter is saved with no
        // links. Example: groups {5}, no devices, Windows gives HostGroup.ID with {5} AND Windows
        // host type AND the WINDOWS format category.
        Criteria deviceIDCrit = getDeviceCriteria(deviceGroupIDs.toArray(new Long[deviceGroupIDs.size()]), deviceIDs.toArray(new Long[deviceIDs.size()]));
        Criteria deviceCrit = getDeviceTypeCriteria(logTypeGroup);
        Criteria devCrit = (deviceIDCrit == null ? null : (deviceCrit == null ? deviceIDCrit : deviceCrit.and(deviceIDCrit)));
        // allDevices is the concrete resolved device set. The raw group and device IDs are not
        // stored. The links are rebuilt from allDevices by normalization.
        HashSet<Long> allDevices = fillLogGroupVsDevices(devCrit).get(logTypeGroup);
        // groups starts empty, so a group link is stored only where allDevices covers every member
        // of a group. Example: group 5 = {10,11} and allDevices = {10,11,12} gives groups {5} and
        // devices {12}.
        HashSet<Long> groups = new HashSet<>();
        HashSet<Long> devices = new HashSet<>(allDevices);

        normalizeDeviceGroupIDsAndDeviceIDs(groups, devices);
        // The link rows take the ID value from the still-unsaved filter row, so they refer to it
        // within the same DataObject. userID also adds a UserToLogFilter row.
        addDeviceAndUserID(dbFilterDataObject, syslogFilterRow.get("ID"), groups, devices, userID);

        DataObject filterDO = PersistenceDBUtil.getPersistence().add(dbFilterDataObject);

        // ibm_as400 and cloud_sources filters get a profile under the persisted ID, with STATUS 1
        // passed as enabled. Every other group queues an ADD request for each device in
        // allDevices.
        if ("ibm_as400".equalsIgnoreCase(logTypeGroup) || "cloud_sources".equalsIgnoreCase(logTypeGroup)) {
            FilterProfileUtils.addProfile((Long) filterDO.getFirstValue("LogFilter", "ID"), criteria, allDevices, criteriaType, status == 1);
        } else {
            handleFilterUpdateRequest(allDevices, LCModifiedOperation.ADD);
        }

        return 0;
    }

    /**
     * To update a filter in DB
     *
     * @param filterID        ID of the filter which has to be updated
     * @param filterName      New name of the filter
     * @param status          Is filter enabled or disabled
     * @param logTypeGroup    The log type group of the filter
     * @param criteriaType    Is the filter set to include or exclude log parameters
     * @param criteria        The filter criteria
     * @param newDeviceGroups The group IDs to apply filter
     * @param newDevices      The device IDs to apply filter
     * @return Status of the action
     * @throws Exception
     */
    public static int updateFilterInDB(Long filterID, String filterName, Integer status, String logTypeGroup, String criteriaType, JSONObject criteria, Set<Long> newDeviceGroups, Set<Long> newDevices) throws Exception {

        // A null ID returns 7427. Then the same 501 and 500 checks as addFilterToDB run, all
        // before anything is read or written.
        if (filterID == null) {
            return 7427;
        }

        if (!("exclude".equalsIgnoreCase(criteriaType) || "collect_only".equalsIgnoreCase(criteriaType))) {
            return 501;
        }
        if (ITSFCommonUtil.isInvalidName(filterName)) {
            return 500;
        }

        // The filter and all its link rows are loaded into one DataObject. Every change below,
        // link deletions and additions included, is made on it and written by the single update at
        // the end.
        DataObject filterDO = PersistenceDBUtil.getPersistence().get(getFilterQuery(filterID));
        Row dbFilterRow = filterDO.getFirstRow("LogFilter");

        // A predefined filter keeps its stored name, although filterName is still validated above.
        if (!(boolean) dbFilterRow.get("IS_PREDEFINED")) {
            dbFilterRow.set("NAME", filterName);
        }
        // A null status keeps the stored value, and the local variable is refreshed from the row
        // so the profile's enabled flag below still reflects it.
        if (status != null) {
            dbFilterRow.set("STATUS", status);
        } else {
            status = (Integer) dbFilterRow.get("STATUS");
        }
        dbFilterRow.set("TYPE", criteriaType);
        // A 504 here returns after the row was changed only in memory, so nothing is written.
        Long logTypeGroupID = getLogTypeGroupID(logTypeGroup);
        if (logTypeGroupID == null) {
            return 504;
        }
        dbFilterRow.set("LOGTYPE_GROUP_ID", logTypeGroupID);

        LogCollectionFilterCriteriaUtils.formatFilterCriteria(criteria, true, logTypeGroup);
        dbFilterRow.set("CRITERIA", criteria);
        filterDO.updateRow(dbFilterRow);

        Set<Long> existingDeviceGroups = new HashSet<>();
        Iterator existingHostGroupFilterRows = filterDO.getRows("DeviceGroupToLogFilter");
        while (existingHostGroupFilterRows.hasNext()) {
            existingDeviceGroups.add((Long) ((Row) existingHostGroupFilterRows.next()).get("GROUPID"));
        }
        Set<Long> existingDevices = new HashSet<>();
        Iterator existingHostFilterRows = filterDO.getRows("DeviceToLogFilter");
        while (existingHostFilterRows.hasNext()) {
            existingDevices.add((Long) ((Row) existingHostFilterRows.next()).get("DEVICEID"));
        }

        // Resolution matches addFilterToDB: the new link sets come from the resolved devices,
        // normalized, not from the raw input.
        Criteria deviceIDCrit = getDeviceCriteria(newDeviceGroups.toArray(new Long[newDeviceGroups.size()]), newDevices.toArray(new Long[newDevices.size()]));
        Criteria deviceCrit = getDeviceTypeCriteria(logTypeGroup);
        Criteria devCrit = (deviceIDCrit == null ? null : (deviceCrit == null ? deviceIDCrit : deviceCrit.and(deviceIDCrit)));
        HashSet<Long> allDevices = fillLogGroupVsDevices(devCrit).get(logTypeGroup);
        HashSet<Long> allNewGroups = new HashSet<>();
        HashSet<Long> allNewDevices = new HashSet<>(allDevices);
        normalizeDeviceGroupIDsAndDeviceIDs(allNewGroups, allNewDevices);

        // Stored group links missing from the new normalized set are deleted. Example: stored
        // {5,6} and new {5} removes the row for 6 only.
        Set<Long> removedDeviceGroups = new HashSet<>(existingDeviceGroups);
        removedDeviceGroups.removeAll(allNewGroups);
        Criteria groupCriteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "GROUPID"), removedDeviceGroups.toArray(new Long[removedDeviceGroups.size()]), 8);
        Criteria idCriteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "FILTERID"), filterID, 0);
        filterDO.deleteRows("DeviceGroupToLogFilter", groupCriteria.and(idCriteria));

        // The same difference is taken for direct device links and deleted for this FILTERID.
        Set<Long> removedDevices = new HashSet<>(existingDevices);
        removedDevices.removeAll(allNewDevices);
        Criteria deviceIDCriteria = new Criteria(Column.getColumn("DeviceToLogFilter", "DEVICEID"), removedDevices.toArray(new Long[removedDevices.size()]), 8);
        filterDO.deleteRows("DeviceToLogFilter", deviceIDCriteria.and(new Criteria(Column.getColumn("DeviceToLogFilter", "FILTERID"), filterID, 0)));

        // After deletion, both new sets are cut down to entries not already stored, so only
        // genuinely new link rows are added. No user row is added, because userID is null.
        allNewGroups.removeAll(existingDeviceGroups);
        allNewDevices.removeAll(existingDevices);
        addDeviceAndUserID(filterDO, filterID, allNewGroups, allNewDevices, null);

        // The profile class name carries a counter. The first profile for a filter is
        // FilterProfile<ID>_0. When a profile already exists and its class name contains "_", the
        // part after the first underscore is parsed and increased, for example FilterProfile42_3
        // becomes FilterProfile42_4. The old profile is deleted before the new one is added.
        if ("ibm_as400".equalsIgnoreCase(logTypeGroup) || "cloud_sources".equalsIgnoreCase(logTypeGroup)) {
            String className = "FilterProfile" + filterID + "_0";
            if (FilterProfileUtils.isProfileAdded(filterID)) {
                String existingClassName = FilterProfileUtils.getProfile(filterID).getClassName();
                if (existingClassName != null && existingClassName.contains("_")) {
                    className = "FilterProfile" + filterID + "_" + (Integer.parseInt(existingClassName.split("_")[1]) + 1);
                }
            }
            FilterProfileUtils.deleteProfile(filterID);
            FilterProfileUtils.addProfile(filterID, className, criteria, allDevices, criteriaType, status == 1);
        } else {
            // Update requests go to the union of previously linked direct devices and newly
            // resolved devices, so devices dropped from the filter are also told. Devices reached
            // only through previously linked groups are not expanded into this union.
            Set<Long> devicesForLCUpdate = new HashSet<>(existingDevices);
            devicesForLCUpdate.addAll(allDevices);
            handleFilterUpdateRequest(devicesForLCUpdate, LCModifiedOperation.UPDATE);
        }


        // The profile rebuild or update requests above happen before this write of the filter
        // DataObject.
        PersistenceDBUtil.getPersistence().update(filterDO);
        return 0;
    }

    /**
     * To enable or disable a filter
     *
     * @param filterStatus New status of the filter
     * @param filterIDs    The filter ID to change the status
     * @return Status of the action
     * @throws Exception
     */
    public static int enableDisableFilters(Integer filterStatus, Long[] filterIDs) throws Exception {

        // filterStatus is unboxed, so null throws. Any value other than 0 or 1 returns 7427 before
        // anything is read.
        if (filterStatus != 0 && filterStatus != 1) {
            return 7427;
        }

        // One fetch covers all the IDs. Each filter's link rows are picked out below by FILTERID.
        DataObject filterDO = PersistenceDBUtil.getPersistence().get(getFilterQuery(filterIDs));

        Join hostGroupJoin = new Join("LogFilter", "DeviceGroupToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
        Join hostJoin = new Join("LogFilter", "DeviceToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
        Iterator<Row> hostRows, hostGroupRows;
        Criteria criteria;
        // Enabling requires every filter to have at least one group or device link. The first
        // filter with neither returns 508 before any profile or status change, and disabling skips
        // this check.
        if (filterStatus == 1) {
            for (int index = 0; index < filterIDs.length; index++) {
                criteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "FILTERID"), filterIDs[index], 0);
                hostGroupRows = filterDO.getRows("DeviceGroupToLogFilter", criteria, hostGroupJoin);
                criteria = new Criteria(Column.getColumn("DeviceToLogFilter", "FILTERID"), filterIDs[index], 0);
                hostRows = filterDO.getRows("DeviceToLogFilter", criteria, hostJoin);
                if (hostGroupRows.hasNext() || hostRows.hasNext()) {
                } else {
                    return 508;
                }
            }

        }

        // Starts from all IDs and removes those whose group is ibm_as400 or cloud_sources. Those
        // get their profile enabled or disabled, and the rest get update requests.
        Set<Long> nonAS400IDs = new HashSet<>(Arrays.asList(filterIDs));
        Criteria as400Criteria = new Criteria(new com.adventnet.ds.query.Column("FilterLogTypeGroups", "NAME"), new String[]{"ibm_as400", "cloud_sources"}, 8);
        Join logTypeJoin = new Join("LogFilter", "FilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 1);

        Iterator<Row> as400Rows = filterDO.getRows("LogFilter", as400Criteria, logTypeJoin);
        Long as400ID;
        while (as400Rows.hasNext()) {
            as400ID = (Long) as400Rows.next().get("ID");
            nonAS400IDs.remove(as400ID);

            if (filterStatus == 1) {
                FilterProfileUtils.enableProfile(as400ID);
            } else {
                FilterProfileUtils.disableProfile(as400ID);
            }
        }

        // For the remaining filters, their linked groups are expanded to member devices inside
        // handleFilterUpdateRequest, and one UPDATE request goes out per device.
        if (!nonAS400IDs.isEmpty()) {
            Set<Long> groupIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
            hostGroupRows = filterDO.getRows("DeviceGroupToLogFilter", criteria, hostGroupJoin);
            while (hostGroupRows.hasNext()) {
                groupIDs.add((Long) hostGroupRows.next().get("GROUPID"));
            }

            Set<Long> deviceIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("DeviceToLogFilter", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
            hostRows = filterDO.getRows("DeviceToLogFilter", criteria, hostJoin);
            while (hostRows.hasNext()) {
                deviceIDs.add((Long) hostRows.next().get("DEVICEID"));
            }

            handleFilterUpdateRequest(groupIDs, deviceIDs, LCModifiedOperation.UPDATE);
        }

        //change DB status
        UpdateQuery updateQuery = new UpdateQueryImpl("LogFilter");
        // STATUS is written last, in one bulk update over all the given IDs, after the profile and
        // request work.
        updateQuery.setCriteria(new Criteria(Column.getColumn("LogFilter", "ID"), filterIDs, 8));
        updateQuery.setUpdateColumn("STATUS", filterStatus);
        PersistenceDBUtil.getPersistence().update(updateQuery);

        return 0;
    }

    /**
     * To delete the filters from DB and its correlation table records
     *
     * @param filterIDs The IDs to delete from DB
     * @return Status of the action
     * @throws Exception
     */
    public static int deleteFilters(Long[] filterIDs) throws Exception {

        // If any given ID belongs to a predefined filter, nothing is changed and 509 is returned.
        // Otherwise profiles are deleted, update requests are sent, and the LogFilter rows are
        // deleted, in that order.
        Criteria predefFilterCriteria = new Criteria(Column.getColumn("LogFilter", "IS_PREDEFINED"), true, 0);
        Criteria idCriteria = new Criteria(Column.getColumn("LogFilter", "ID"), filterIDs, 8);
        if (PersistenceDBUtil.getPersistence().get("LogFilter", predefFilterCriteria.and(idCriteria)).isEmpty()) {

            DataObject filterDO = PersistenceDBUtil.getPersistence().get(getFilterQuery(filterIDs));

            // IDs in the ibm_as400 or cloud_sources groups have their profile deleted and are
            // taken out of this set, so only the others trigger collector update requests.
            Set<Long> nonAS400IDs = new HashSet<>(Arrays.asList(filterIDs));
            Criteria as400Criteria = new Criteria(new com.adventnet.ds.query.Column("FilterLogTypeGroups", "NAME"), new String[]{"ibm_as400", "cloud_sources"}, 8);
            Iterator<Row> as400Rows = filterDO.getRows("LogFilter", as400Criteria);
            Long as400ID;
            while (as400Rows.hasNext()) {
                as400ID = (Long) as400Rows.next().get("ID");
                nonAS400IDs.remove(as400ID);

                FilterProfileUtils.deleteProfile(as400ID);
            }

            if (!nonAS400IDs.isEmpty()) {
                Set<Long> groupIDs = new HashSet<>();
                Criteria criteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
                Join hostGroupJoin = new Join("LogFilter", "DeviceGroupToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
                Iterator<Row> hostGroupRows = filterDO.getRows("DeviceGroupToLogFilter", criteria, hostGroupJoin);
                while (hostGroupRows.hasNext()) {
                    groupIDs.add((Long) hostGroupRows.next().get("GROUPID"));
                }

                Set<Long> deviceIDs = new HashSet<>();
                criteria = new Criteria(Column.getColumn("DeviceToLogFilter", "FILTERID"), nonAS400IDs.toArray(new Long[nonAS400IDs.size()]), 8);
                Join hostJoin = new Join("LogFilter", "DeviceToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
                Iterator<Row> hostRows = filterDO.getRows("DeviceToLogFilter", criteria, hostJoin);
                while (hostRows.hasNext()) {
                    deviceIDs.add((Long) hostRows.next().get("DEVICEID"));
                }

                // The devices of deleted filters receive UPDATE requests, sent before the
                // LogFilter rows are deleted.
                handleFilterUpdateRequest(groupIDs, deviceIDs, LCModifiedOperation.UPDATE);
            }

            //delete filter from DB
            DeleteQuery deleteQueryForDBFilter = new DeleteQueryImpl("LogFilter");
            // Only LogFilter rows are deleted explicitly, selected by the same ID array.
            deleteQueryForDBFilter.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("LogFilter", "ID"), filterIDs, 8));
            PersistenceDBUtil.getPersistence().delete(deleteQueryForDBFilter);
        } else {
            return 509;
        }

        return 0;
    }

    /**
     * To send filter update requests for the devices of the given groups and devices
     *
     * @param deviceGroupIDs List of group IDs where filter updates has to performed
     * @param deviceIDs      List of device IDs where filter updates has to performed
     * @param lcOperation    Operation to perform, simply <i>add, update, and delete</i>
     * @throws Exception
     */
    public static void handleFilterUpdateRequest(Set<Long> deviceGroupIDs, Set<Long> deviceIDs, LCModifiedOperation lcOperation) throws Exception {

        // Sends requests to the union of the direct devices and every member of the given groups,
        // and a null set is skipped. Example: group 5 = {10,11} and devices {12} gives one request
        // each for 10, 11 and 12, since the set drops repeats.
        Set<Long> deviceIDsForUpdateRequest = new HashSet<>();

        if (deviceIDs != null) {
            deviceIDsForUpdateRequest.addAll(deviceIDs);
        }

        if (deviceGroupIDs != null) {
            // A non-null array is passed, so only the given groups are expanded, never every
            // group.
            Map<Long, Set<Long>> groupsVsDevices = getDeviceGroupIDvsDeviceID(deviceGroupIDs.toArray(new Long[deviceGroupIDs.size()]));
            for (Map.Entry<Long, Set<Long>> entry : groupsVsDevices.entrySet()) {
                deviceIDsForUpdateRequest.addAll(entry.getValue());
            }
        }

        handleFilterUpdateRequest(deviceIDsForUpdateRequest, lcOperation);
    }

    /**
     * To send filter update requests for the given devices
     *
     * @param deviceIDs   List of device IDs where filter updates has to performed
     * @param lcOperation Operation to perform, simply <i>add, update, and delete</i>
     * @throws Exception
     */
    public static void handleFilterUpdateRequest(Set<Long> deviceIDs, LCModifiedOperation lcOperation) throws Exception {
        // One handleUpdateRequest call per device, always with category FILTER. A null set does
        // nothing.
        if (deviceIDs != null) {
            for (Long deviceIDForUpdateRequest : deviceIDs) {
                LCUpdateRequestManager.getInstance().handleUpdateRequest(deviceIDForUpdateRequest, lcOperation, LCModifiedCategory.FILTER);
            }
        }
    }

    /**
     * To check if AS400 filter is applied for any one of the given filter IDs
     *
     * @param dbFilterProfileIDs The filter IDs to check
     * @return True if any of the given filters is an AS400 filter, otherwise false
     * @throws Exception
     */
    public static boolean isAS400FilterPresent(Long[] dbFilterProfileIDs) throws Exception {
        // Only the ibm_as400 group name is tested, so filters in cloud_sources alone make this
        // return false.
        SelectQuery query = new SelectQueryImpl(Table.getTable("LogFilter"));
        query.addSelectColumn(Column.getColumn("LogFilter", "*"));
        query.addSelectColumn(Column.getColumn("FilterLogTypeGroups", "*"));
        query.addJoin(new Join("LogFilter", "FilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
        Criteria criteria = new Criteria(new Column("FilterLogTypeGroups", "NAME"), "ibm_as400", 0);
        query.setCriteria(criteria.and(new Criteria(new Column("LogFilter", "ID"), dbFilterProfileIDs, 8)));
        return !PersistenceDBUtil.getPersistence().get(query).isEmpty();
    }

    /**
     * Normalizes the device group IDs and device IDs: devices covered by the given groups are removed, and when the devices contain all devices of a group, those devices are replaced by the group ID
     *
     * @param dbFilterDeviceGroupIDs Set of Group IDs
     * @param dbFilterDeviceIDs      Set of Device IDs
     * @throws Exception
     */
    public static void normalizeDeviceGroupIDsAndDeviceIDs(Set<Long> dbFilterDeviceGroupIDs, Set<Long> dbFilterDeviceIDs) throws Exception {

        // Changes both sets in place, using every group's members (null fetches all groups). The
        // first loop strips devices already covered by the given groups, and each given group ID
        // must be a key of the map. The second loop turns any group whose whole member set is
        // among the devices into a group link. A group with an empty member set passes
        // containsAll. Example: groups {}, devices {10,11,12}, group 5 = {10,11} gives groups {5},
        // devices {12}.
        HashMap<Long, Set<Long>> deviceGroupIDvsDeviceIDMap = getDeviceGroupIDvsDeviceID(null);
        Set<Long> deviceIDSetForGivenGroupID;

        for (Long dbFilterDeviceGroupID : dbFilterDeviceGroupIDs) {
            dbFilterDeviceIDs.removeAll(deviceGroupIDvsDeviceIDMap.get(dbFilterDeviceGroupID));
        }

        for (Long deviceGroupID : deviceGroupIDvsDeviceIDMap.keySet()) {
            deviceIDSetForGivenGroupID = deviceGroupIDvsDeviceIDMap.get(deviceGroupID);
            if (dbFilterDeviceIDs.containsAll(deviceIDSetForGivenGroupID)) {
                dbFilterDeviceIDs.removeAll(deviceIDSetForGivenGroupID);
                dbFilterDeviceGroupIDs.add(deviceGroupID);
            }
        }
    }


    /**
     * Exact NAME lookup returning the ID of the first match, or null when there is none, which
     * addFilterToDB and updateFilterInDB turn into 504.
     */
    public static Long getLogTypeGroupID(String logTypeGroup) throws Exception {

        Criteria criteria = new Criteria(new Column("FilterLogTypeGroups", "NAME"), logTypeGroup, 0);
        DataObject logTypeGroupDO = PersistenceDBUtil.getPersistence().get("FilterLogTypeGroups", criteria);
        if (!logTypeGroupDO.isEmpty()) {
            Row logTypeGroupRow = logTypeGroupDO.getFirstRow("FilterLogTypeGroups");
            return (Long) logTypeGroupRow.get("ID");
        }

        return null;
    }

    /**
     * To calculate list of available devices associated with each log type category
     *
     * @param deviceCriteria Criteria by which the devices needs to be fetched
     * @return A map of log type category to device id
     * @throws Exception
     */
    public static HashMap<String, HashSet<Long>> fillLogGroupVsDevices(Criteria deviceCriteria) throws Exception {
        // All five group keys are always present with sets, so callers can get one of them without
        // a null check. A null criteria returns them empty without running a query.
        HashMap<String, HashSet<Long>> logGroupVsDevices = new HashMap<>();
        logGroupVsDevices.put("ibm_as400", new HashSet<>());
        logGroupVsDevices.put("Windows", new HashSet<>());
        logGroupVsDevices.put("Syslog", new HashSet<>());
        logGroupVsDevices.put("cloud_sources", new HashSet<>());
        logGroupVsDevices.put("application", new HashSet<>());

        if (deviceCriteria != null) {
            // Joins groups through their mappings to hosts, host details and the category of each
            // host's configured log formats, so the given criteria can test group IDs, host IDs,
            // host type and format category together.
            SelectQueryImpl query = new SelectQueryImpl(new Table("HostGroup"));
            query.addSelectColumn(Column.getColumn("HostGroup", "*"));
            query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
            query.addJoin(new Join(Table.getTable("HostGroup"), new Table("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 2));
            query.addJoin(new Join(Table.getTable("HostGroupMapping"), new Table("Hosts"), new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
            query.addJoin(new Join(Table.getTable("Hosts"), new Table("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            query.addJoin(new Join(Table.getTable("Hosts"), new Table("ELAConfiguredLogFormats"), new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
            query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            query.setCriteria(deviceCriteria);
            DataObject dao = PersistenceDBUtil.getPersistence().get(query);
            Iterator<Row> deviceRows = dao.getRows("HostDetails");
            if (!dao.isEmpty()) {
                // The category name is read once, from the first ELALogFormatCategory row, and
                // applied to every device in the loop below.
                String categoryRows = (String) ((Row) dao.getRows("ELALogFormatCategory").next()).get("CATEGORY_NAME");
                while (deviceRows.hasNext()) {
                    Row deviceRow = (Row) deviceRows.next();
                    Long deviceID = (Long) deviceRow.get("HOST_ID");
                    String type = (String) deviceRow.get("TYPE");

                    // Application membership is tested apart from the type chain, so one device
                    // can land in application and in one type group.
                    if (categoryRows.equals("APPLICATION")) {
                        logGroupVsDevices.get("application").add(deviceID);
                    }

                    // Type matching is case-insensitive and the first match wins: IBM AS/400, then
                    // Windows, then any syslog device category, then the AWS category name.
                    if ("IBM AS/400".equalsIgnoreCase(type)) {
                        logGroupVsDevices.get("ibm_as400").add(deviceID);
                    } else if ("Windows".equalsIgnoreCase(type)) {
                        logGroupVsDevices.get("Windows").add(deviceID);
                    } else if (DeviceCategory.isSyslogDevice(DeviceCategory.getCategory(type))) {
                        logGroupVsDevices.get("Syslog").add(deviceID);
                    } else if (DeviceCategory.AWS.getCategoryName().equalsIgnoreCase(type)) {
                        logGroupVsDevices.get("cloud_sources").add(deviceID);
                    }
                }
            }
        }

        return logGroupVsDevices;
    }


    /**
     * To populate the filter profiles of AS400 and cloud source filters
     *
     * @throws Exception
     */
    public static void populateFilterProfileMap() throws Exception {
        // Rebuilds FilterProfileUtils profiles for every stored ibm_as400 and cloud_sources
        // filter. Each profile gets the stored criteria and type, STATUS 1 as its enabled flag,
        // and the devices from its direct links plus the members of its linked groups.
        LOGGER.log(Level.INFO, "Populating AS400 Filters");

        SelectQuery query = getFilterQuery();
        // The base query has no criteria, so this group-name condition, resolved through the base
        // query's join to FilterLogTypeGroups, is its only one.
        Criteria as400Crit = new Criteria(new com.adventnet.ds.query.Column("FilterLogTypeGroups", "NAME"), new String[]{"ibm_as400", "cloud_sources"}, 8);
        query.setCriteria(as400Crit);

        DataObject as400DO = PersistenceDBUtil.getPersistence().get(query);
        Iterator<Row> as400Rows = as400DO.getRows("LogFilter");

        Row as400Row;
        Long filterID;
        HashSet<Long> devices;
        while (as400Rows.hasNext()) {
            as400Row = as400Rows.next();

            LOGGER.log(Level.INFO, "AS400 Filter row : " + as400Row);

            filterID = (Long) as400Row.get("ID");

            Set<Long> groupIDs = new HashSet<>();
            Criteria criteria = new Criteria(Column.getColumn("DeviceGroupToLogFilter", "FILTERID"), filterID, 0);
            Join hostGroupJoin = new Join("LogFilter", "DeviceGroupToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
            Iterator<Row> hostGroupRows = as400DO.getRows("DeviceGroupToLogFilter", criteria, hostGroupJoin);
            while (hostGroupRows.hasNext()) {
                groupIDs.add((Long) hostGroupRows.next().get("GROUPID"));
            }

            Set<Long> deviceIDs = new HashSet<>();
            criteria = new Criteria(Column.getColumn("DeviceToLogFilter", "FILTERID"), filterID, 0);
            Join hostJoin = new Join("LogFilter", "DeviceToLogFilter", new String[]{"ID"}, new String[]{"FILTERID"}, 1);
            Iterator<Row> hostRows = as400DO.getRows("DeviceToLogFilter", criteria, hostJoin);
            while (hostRows.hasNext()) {
                deviceIDs.add((Long) hostRows.next().get("DEVICEID"));
            }

            // Example: linked group 5 = {10,11} and direct device 12 give the profile the devices
            // {10,11,12}.
            Map<Long, Set<Long>> groupsVsDevices = getDeviceGroupIDvsDeviceID(groupIDs.toArray(new Long[groupIDs.size()]));
            devices = new HashSet<>(deviceIDs);
            for (Map.Entry<Long, Set<Long>> entry : groupsVsDevices.entrySet()) {
                devices.addAll(entry.getValue());
            }

            LOGGER.log(Level.INFO, "AS400 Filter Device : " + devices);

            // CRITERIA is parsed from its stored string. STATUS is cast to int, so it must be
            // non-null.
            FilterProfileUtils.addProfile(filterID, new JSONObject((String) as400Row.get("CRITERIA")), devices, (String) as400Row.get("TYPE"), (int) as400Row.get("STATUS") == 1);

        }
    }


    /**
     * Builds the selector summary. displayText lists the selected group NAMEs followed by the
     * selected devices' DISPLAY_NAMEs. groupEditCount counts selected devices under each group ID,
     * keyed as a string. Example: devices 10 and 11 in group 5 give {"5": 2}.
     */
    public static JSONObject getDeviceSelectorDetails(Long[] selectedDeviceGroupIDsArray, Long[] selectedDeviceIDsArray) throws Exception {
        JSONArray hostDisplayTextArray = new JSONArray();
        Row hostGroupRow;
        DataObject hostGroupDO = PersistenceDBUtil.getPersistence().get("HostGroup", new Criteria(Column.getColumn("HostGroup", "ID"), selectedDeviceGroupIDsArray, 8));
        Iterator hostGroupItr = hostGroupDO.getRows("HostGroup");
        while (hostGroupItr.hasNext()) {
            hostGroupRow = (Row) hostGroupItr.next();
            hostDisplayTextArray.put((String) hostGroupRow.get("NAME"));
        }

        JSONObject groupBasedHostJSONObject = new JSONObject();

        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Hosts"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Hosts", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("HostGroupMapping", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("HostDetails", "*"));
        query.addJoin(new com.adventnet.ds.query.Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 2));
        query.addJoin(new com.adventnet.ds.query.Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Hosts", "HOST_ID"), selectedDeviceIDsArray, 8));
        DataObject hostDO = PersistenceDBUtil.getPersistence().get(query);
        Row hostRow;
        Long hostID;
        Iterator hostItr = hostDO.getRows("Hosts");
        while (hostItr.hasNext()) {
            hostRow = (Row) hostItr.next();
            hostID = (Long) hostRow.get("HOST_ID");
            // getRow takes the first mapping for the host, so a device in several groups is
            // counted under only one of them. optInt returns 0 for a missing key before the
            // increment.
            hostGroupRow = hostDO.getRow("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), hostID, 0));
            String groupID = String.valueOf(hostGroupRow.get("GROUPID"));
            int hostCount = groupBasedHostJSONObject.optInt(groupID);
            groupBasedHostJSONObject.put(groupID, ++hostCount);
            hostDisplayTextArray.put((String) hostRow.get("DISPLAY_NAME"));
        }

        JSONObject deviceSelectorDetails = new JSONObject();
        deviceSelectorDetails.put("groupEditCount", groupBasedHostJSONObject);
        deviceSelectorDetails.put("displayText", hostDisplayTextArray);

        return deviceSelectorDetails;

    }


    /**
     * Only appends rows to the given DataObject, and the caller writes it. Null sets are skipped,
     * and a UserToLogFilter row is added only when userID is non-null, which updateFilterInDB
     * never passes.
     */
    public static void addDeviceAndUserID(DataObject filterDO, Object filterID, Set<Long> deviceGroupIDs, Set<Long> deviceIDs, Long userID) throws Exception {
        if (deviceGroupIDs != null) {
            for (Long dbFilterDeviceGroupID : deviceGroupIDs) {
                Row hostGroupFilterRow = new Row("DeviceGroupToLogFilter");
                hostGroupFilterRow.set("FILTERID", filterID);
                hostGroupFilterRow.set("GROUPID", dbFilterDeviceGroupID);
                filterDO.addRow(hostGroupFilterRow);
            }
        }

        if (deviceIDs != null) {
            for (Long dbFilterDeviceID : deviceIDs) {
                Row hostFilterRow = new Row("DeviceToLogFilter");
                hostFilterRow.set("FILTERID", filterID);
                hostFilterRow.set("DEVICEID", dbFilterDeviceID);
                filterDO.addRow(hostFilterRow);
            }
        }

        if (userID != null) {
            Row userToSyslogFilterRow = new Row("UserToLogFilter");
            userToSyslogFilterRow.set("ID", filterID);
            userToSyslogFilterRow.set("USER_ID", userID);
            filterDO.addRow(userToSyslogFilterRow);
        }
    }


    /**
     * Returns the device criteria for a group. Windows and Syslog match on host type and log
     * format category, ibm_as400 on host type, cloud_sources on host type against the comma-split
     * supported cloud platforms, and application on category only. Any other group returns null,
     * which add and update treat as no type restriction.
     */
    public static Criteria getDeviceTypeCriteria(String logTypeGroup) throws Exception {
        Criteria deviceCrit = null;
        if ("Windows".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
            deviceCrit = deviceCrit.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "WINDOWS", 0));
        } else if ("Syslog".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = DeviceUtil.getAllSyslogCriteria();
            deviceCrit = deviceCrit.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SYSLOG", 0));
        } else if ("ibm_as400".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), "IBM AS/400", 0);
        } else if ("cloud_sources".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), PropertyHandler.getInstance().getSupportedCloudPlatforms().split(","), 8);
        } else if ("application".equalsIgnoreCase(logTypeGroup)) {
            deviceCrit = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "APPLICATION", 0);
        }
        return deviceCrit;
    }

    /**
     * Combines group and device IDs with OR, skipping null or empty arrays. When both are skipped
     * the result is null, which callers treat as "no devices". Example: {5} and {12} give
     * HostGroup.ID with {5} OR Hosts.HOST_ID with {12}.
     */
    public static Criteria getDeviceCriteria(Long[] deviceGroupIDs, Long[] deviceIDs) throws Exception {
        Criteria deviceIDcriteria = null;
        if ((deviceGroupIDs != null && deviceGroupIDs.length > 0)) {
            deviceIDcriteria = new Criteria(Column.getColumn("HostGroup", "ID"), deviceGroupIDs, 8);
        }
        if ((deviceIDs != null && deviceIDs.length > 0)) {
            if (deviceIDcriteria == null) {
                deviceIDcriteria = new Criteria(new Column("Hosts", "HOST_ID"), deviceIDs, 8);
            } else {
                deviceIDcriteria = deviceIDcriteria.or(new Criteria(new Column("Hosts", "HOST_ID"), deviceIDs, 8));
            }
        }
        return deviceIDcriteria;
    }

    /**
     * Name-based twin of the ID version: it matches HostGroup.NAME and Hosts.HOST_NAME under the
     * same null and empty rules.
     */
    public static Criteria getDeviceCriteria(String[] deviceGroupNames, String[] deviceNames) throws Exception {
        Criteria deviceIDcriteria = null;
        if ((deviceGroupNames != null && deviceGroupNames.length > 0)) {
            deviceIDcriteria = new Criteria(Column.getColumn("HostGroup", "NAME"), deviceGroupNames, 8);
        }
        if ((deviceNames != null && deviceNames.length > 0)) {
            if (deviceIDcriteria == null) {
                deviceIDcriteria = new Criteria(new Column("Hosts", "HOST_NAME"), deviceNames, 8);
            } else {
                deviceIDcriteria = deviceIDcriteria.or(new Criteria(new Column("Hosts", "HOST_NAME"), deviceNames, 8));
            }
        }
        return deviceIDcriteria;
    }

    /**
     * To get the IDs of group vs. device
     *
     * @param deviceGroupIDs Device group IDs set
     * @return Map of Group vs. Device IDs
     * @throws Exception
     */
    public static HashMap<Long, Set<Long>> getDeviceGroupIDvsDeviceID(Long[] deviceGroupIDs) throws Exception {
        // A null argument leaves the query without criteria, so every group is returned. Otherwise
        // only the given group IDs are returned. Each group's member set is gathered from the
        // HostGroupMapping rows of the same DataObject by GROUPID.
        HashMap<Long, Set<Long>> deviceGroupIDvsDeviceIDMap = new HashMap<>();
        SelectQueryImpl query = new SelectQueryImpl(new Table("HostGroup"));
        query.addSelectColumn(Column.getColumn("HostGroup", "*"));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addJoin(new Join(Table.getTable("HostGroup"), new Table("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 2));
        query.addJoin(new Join(Table.getTable("HostGroupMapping"), new Table("Hosts"), new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 2));
        query.addJoin(new Join(Table.getTable("Hosts"), new Table("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        if (deviceGroupIDs != null) {
            query.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), deviceGroupIDs, 8));
        }
        DataObject deviceGroupDO = PersistenceDBUtil.getPersistence().get(query);
        Iterator deviceGroupRows = deviceGroupDO.getRows("HostGroup");
        Row deviceGroupRow;
        while (deviceGroupRows.hasNext()) {
            deviceGroupRow = (Row) deviceGroupRows.next();
            Long groupID = (Long) deviceGroupRow.get("ID");
            Set<Long> deviceIDSet = new HashSet<>();
            Row deviceGroupMappingRow;
            Iterator deviceGroupMappingRows = deviceGroupDO.getRows("HostGroupMapping", new Criteria(new Column("HostGroupMapping", "GROUPID"), groupID, 0));
            while (deviceGroupMappingRows.hasNext()) {
                deviceGroupMappingRow = (Row) deviceGroupMappingRows.next();
                deviceIDSet.add((Long) deviceGroupMappingRow.get("HOSTID"));
            }
            deviceGroupIDvsDeviceIDMap.put(groupID, deviceIDSet);
        }

        return deviceGroupIDvsDeviceIDMap;
    }
}
