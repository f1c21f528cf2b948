/*
 * Reads log types and their fields with select queries joined across the field tables, and turns
 * the rows into LogType and Field objects, maps and JSON for callers. It also writes new fields
 * and log type-to-field mappings. Reads that go through getDataObject use the adapter named
 * LOGTYPE_CACHE_IMPL when ObjectFactory supplies one and the database otherwise. Lookups made
 * while writing always go straight to the database. Each write method ends by calling updateCache,
 * which passes null to the adapter's setLogTypeFieldDetails.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and maps the log types (ADSLogTypes) and their fields (ADSFields, with ADSFieldTypes,
 * ADSFieldRunTimeTypes, ADSLogTypeVsFields, ADSLogTypeFieldValueOptions and
 * ADSFieldsVsValueProviders). Reads marked cached go through the LOGTYPE_CACHE_IMPL adapter when
 * one is configured.
 */
public class LogtypeFieldUtil {

    private static final Logger LOGGER = Logger.getLogger(LogtypeFieldUtil.class.getName());

    /**
     * These table names serve both for building queries and for looking rows up in the returned
     * data objects; LogtypeFieldHandler reuses LOGTYPES.
     */
    public static final String LOGTYPES = "ADSLogTypes";
    public static final String FIELDS = "ADSFields";
    public static final String FIELD_TYPES = "ADSFieldTypes";
    public static final String RUN_TIME_TYPES = "ADSFieldRunTimeTypes";
    public static final String LOGTYPE_VS_FIELDS = "ADSLogTypeVsFields";
    public static final String VALUE_OPTIONS = "ADSLogTypeFieldValueOptions";
    public static final String VALUE_PROVIDERS = "ADSFieldsVsValueProviders";

    private static LogTypeCacheAdapter getCacheAdapter() {
        try {
            // The adapter is looked up again on every call. Any exception, including a class of
            // the wrong type failing the cast, is logged at FINE and gives null, so callers fall
            // back to the database.
            return (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No log type cache", e);
            return null;
        }
    }

    /**
     * The rows of the query, read through the log type cache when one is configured.
     */
    public static DataObject getDataObject(SelectQuery selectQuery) throws Exception {
        LogTypeCacheAdapter cacheAdapter = getCacheAdapter();
        // The cached path is used only when an adapter is found.
        return cacheAdapter != null ? cacheAdapter.getDataObject(selectQuery) : DBHandler.getPersistenceObject().get(selectQuery);
    }

    private static DataObject get(SelectQuery selectQuery, boolean useCache) throws Exception {
        // With useCache false the database is read even when an adapter exists.
        return useCache ? getDataObject(selectQuery) : DBHandler.getPersistenceObject().get(selectQuery);
    }

    private static Criteria logTypeCriteria(String logType) {
        // The same text is tried against both NAME and SERVER_VALUE, so it matches a log type by
        // either.
        return new Criteria(Column.getColumn(LOGTYPES, "NAME"), logType, 0, false).or(new Criteria(Column.getColumn(LOGTYPES, "SERVER_VALUE"), logType, 0, false));
    }

    private static Criteria and(Criteria first, Criteria second) {
        // Either side may be null: null with X gives X, and both null give null, which stands for
        // no filter.
        return first == null ? second : second == null ? first : first.and(second);
    }

    /**
     * The ADSLogTypes rows, all of them or that of the log type (by NAME or SERVER_VALUE),
     * ordered by PRIORITY; read through the cache when asked.
     */
    public static DataObject getLogtypesDO(boolean useCache, String logType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(LOGTYPES));
        query.addSelectColumn(Column.getColumn(LOGTYPES, "*"));
        // A null log type leaves the query unfiltered, so every ADSLogTypes row is read.
        if (logType != null) {
            query.setCriteria(logTypeCriteria(logType));
        }
        // When several rows match, the lowest PRIORITY comes first, and getLogType takes that one.
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(LOGTYPES, "PRIORITY"), true));
        return get(query, useCache);
    }

    private static SelectQuery getLogtypesAndFieldsQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(LOGTYPES));
        // The two inner joins drop log types that have no field mapping and mappings whose field
        // row is missing. The left joins keep fields that have no type or run time type.
        query.addJoin(new Join(LOGTYPES, LOGTYPE_VS_FIELDS, new String[] {"LOGTYPE_ID"}, new String[] {"LOGTYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(LOGTYPE_VS_FIELDS, FIELDS, new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(FIELDS, FIELD_TYPES, new String[] {"FIELD_TYPE_ID"}, new String[] {"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(FIELDS, RUN_TIME_TYPES, new String[] {"RUN_TIME_TYPE_ID"}, new String[] {"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        // All columns of the five tables are selected so that rows of each table sit in the data
        // object, where getLogTypeToFields and toField look them up.
        for (String table : new String[] {LOGTYPES, LOGTYPE_VS_FIELDS, FIELDS, FIELD_TYPES, RUN_TIME_TYPES}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // A null criteria is passed when no filter is wanted.
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The log type (by NAME or SERVER_VALUE) with its fields and their types.
     */
    public static DataObject getLogtypesAndFieldsDO(String logType) throws Exception {
        // Always read through the cache when one is configured, unlike the overload that takes
        // useCache.
        return getDataObject(getLogtypesAndFieldsQuery(logTypeCriteria(logType)));
    }

    /**
     * Every log type with its fields; only the custom (not predefined) fields when asked.
     */
    public static DataObject getLogtypesAndFieldsDO(boolean useCache, boolean customFieldsOnly) throws Exception {
        // The filter is on the field's IS_PREDEFINED, so a log type whose fields are all
        // predefined drops out of the result altogether.
        Criteria criteria = customFieldsOnly ? new Criteria(Column.getColumn(FIELDS, "IS_PREDEFINED"), false, 0) : null;
        return get(getLogtypesAndFieldsQuery(criteria), useCache);
    }

    /**
     * The field of the name with its type, run time type and value provider.
     */
    public static DataObject getFieldsDO(String fieldName) throws Exception {
        SelectQuery query = getFieldTypeQuery();
        query.setCriteria(new Criteria(Column.getColumn(FIELDS, "NAME"), fieldName, 0));
        // Read straight from the database, never from the cache.
        return DBHandler.getPersistenceObject().get(query);
    }

    private static SelectQuery getFieldTypeQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(FIELDS));
        query.addJoin(new Join(FIELDS, FIELD_TYPES, new String[] {"FIELD_TYPE_ID"}, new String[] {"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(FIELDS, RUN_TIME_TYPES, new String[] {"RUN_TIME_TYPE_ID"}, new String[] {"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        // The left join on FIELD_ID keeps fields that have no value provider.
        query.addJoin(new Join(FIELDS, VALUE_PROVIDERS, new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.LEFT_JOIN));
        for (String table : new String[] {FIELDS, FIELD_TYPES, RUN_TIME_TYPES, VALUE_PROVIDERS}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        return query;
    }

    /**
     * Every field with its type, run time type and value provider.
     */
    public static DataObject getFieldTypeDataobject() throws Exception {
        // Unlike getFieldsDO, this read goes through the cache when one is configured.
        return getDataObject(getFieldTypeQuery());
    }

    /**
     * The client type ("type" and "runTimeType", the RUN_TIME_TYPE_CLIENT_ID) and the value
     * options ("options", [{value, title}] from the field's value provider) of the named field of
     * a data object read with its run time types and value providers; empty when the field is not
     * in it.
     */
    public static JSONObject getFieldTypeAndOptions(DataObject dataObject, String fieldName) throws Exception {
        JSONObject typeAndOptions = new JSONObject();
        // The field is looked up by name within the given data object; no query is made here.
        Row fieldRow = dataObject.getRow(FIELDS, new Criteria(Column.getColumn(FIELDS, "NAME"), fieldName, 0));
        if (fieldRow == null) {
            return typeAndOptions;
        }
        // The containsTable checks let a data object read without some joins be passed in. One
        // from getLogtypesAndFieldsDO has ADSFieldRunTimeTypes but no ADSFieldsVsValueProviders,
        // so it yields a type but never any options.
        Row runTimeRow = dataObject.containsTable(RUN_TIME_TYPES) ? dataObject.getRow(RUN_TIME_TYPES, new Criteria(Column.getColumn(RUN_TIME_TYPES, "RUN_TIME_TYPE_ID"), fieldRow.get("RUN_TIME_TYPE_ID"), 0)) : null;
        if (runTimeRow != null) {
            // Both keys carry the same client id.
            typeAndOptions.put("type", runTimeRow.get("RUN_TIME_TYPE_CLIENT_ID"));
            typeAndOptions.put("runTimeType", runTimeRow.get("RUN_TIME_TYPE_CLIENT_ID"));
        }
        Row providerRow = dataObject.containsTable(VALUE_PROVIDERS) ? dataObject.getRow(VALUE_PROVIDERS, new Criteria(Column.getColumn(VALUE_PROVIDERS, "FIELD_ID"), fieldRow.get("FIELD_ID"), 0)) : null;
        if (providerRow != null && providerRow.get("VALUE_PROVIDER_CLASS") != null) {
            WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
            // The class named in VALUE_PROVIDER_CLASS is loaded through
            // WhitelistedReflectionHandler, with FieldValueProvider's name passed alongside. A new
            // instance is made on each call.
            reflectionHandler.forName((String) providerRow.get("VALUE_PROVIDER_CLASS"), FieldValueProvider.class.getName());
            JSONObject values = ((FieldValueProvider) reflectionHandler.newInstance()).getValueList((Long) fieldRow.get("FIELD_ID"));
            JSONArray options = new JSONArray();
            // A null value list ends the loop at once and leaves options empty. For example,
            // {"1":"High","2":"Low"} gives [{value:"1",title:"High"},{value:"2",title:"Low"}] in
            // the JSONObject's key order.
            for (Iterator<String> keys = values == null ? null : values.keys(); keys != null && keys.hasNext();) {
                String value = keys.next();
                options.put(new JSONObject().put("value", value).put("title", values.get(value)));
            }
            // Options are put whenever a provider class is named, even when the array is empty.
            typeAndOptions.put("options", options);
        }
        return typeAndOptions;
    }

    /**
     * The log type of the name or server value; null when there is none.
     */
    public static LogType getLogType(String logType) throws Exception {
        // This is a cached read, and it takes the lowest PRIORITY match. A data object without
        // ADSLogTypes rows gives null.
        DataObject dataObject = getLogtypesDO(true, logType);
        return dataObject.containsTable(LOGTYPES) ? new LogType(dataObject.getFirstRow(LOGTYPES)) : null;
    }

    /**
     * The fields of each log type of the criteria (on the log type and field tables).
     */
    public static Map<LogType, List<Field>> getLogTypeToFields(Criteria criteria) throws Exception {
        DataObject dataObject = getDataObject(getLogtypesAndFieldsQuery(criteria));
        Map<LogType, List<Field>> logTypeToFields = new LinkedHashMap<LogType, List<Field>>();
        // The LinkedHashMap keeps the order in which the log type rows are read. LogType keys
        // compare by id, so each id stands for one entry.
        Iterator<?> logTypes = dataObject.getRows(LOGTYPES);
        while (logTypes.hasNext()) {
            Row logTypeRow = (Row) logTypes.next();
            List<Field> fields = new ArrayList<Field>();
            // For each mapping row of this log type, the field row with the mapping's FIELD_ID is
            // looked up. A mapping without a field row is skipped.
            Iterator<?> maps = dataObject.getRows(LOGTYPE_VS_FIELDS, new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "LOGTYPE_ID"), logTypeRow.get("LOGTYPE_ID"), 0));
            while (maps.hasNext()) {
                Row fieldRow = dataObject.getRow(FIELDS, new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), ((Row) maps.next()).get("FIELD_ID"), 0));
                if (fieldRow != null) {
                    fields.add(toField(dataObject, fieldRow));
                }
            }
            // Because of the inner joins, a log type appears here only together with fields that
            // passed the criteria.
            logTypeToFields.put(new LogType(logTypeRow), fields);
        }
        return logTypeToFields;
    }

    private static Field toField(DataObject dataObject, Row fieldRow) throws Exception {
        Field field = new Field(fieldRow);
        // The data type and run time type are set only when their table was read. When the table
        // is present but has no matching row, they are set to null; when the table is absent, they
        // stay as the Field constructor left them.
        if (dataObject.containsTable(FIELD_TYPES)) {
            Row typeRow = dataObject.getRow(FIELD_TYPES, new Criteria(Column.getColumn(FIELD_TYPES, "FIELD_TYPE_ID"), fieldRow.get("FIELD_TYPE_ID"), 0));
            field.setDataType(typeRow == null ? null : (String) typeRow.get("FIELD_TYPE"));
        }
        if (dataObject.containsTable(RUN_TIME_TYPES)) {
            Row runTimeRow = dataObject.getRow(RUN_TIME_TYPES, new Criteria(Column.getColumn(RUN_TIME_TYPES, "RUN_TIME_TYPE_ID"), fieldRow.get("RUN_TIME_TYPE_ID"), 0));
            field.setRunTimeType(runTimeRow == null ? null : (String) runTimeRow.get("RUN_TIME_TYPE"));
        }
        return field;
    }

    /**
     * The custom (not predefined) fields.
     */
    public static List<Field> getCustomFields() throws Exception {
        SelectQuery query = getFieldTypeQuery();
        // The field type query brings in the type tables that toField reads. The value provider
        // rows it also reads are ignored here.
        query.setCriteria(new Criteria(Column.getColumn(FIELDS, "IS_PREDEFINED"), false, 0));
        DataObject dataObject = getDataObject(query);
        List<Field> fields = new ArrayList<Field>();
        Iterator<?> rows = dataObject.getRows(FIELDS);
        while (rows.hasNext()) {
            fields.add(toField(dataObject, (Row) rows.next()));
        }
        return fields;
    }

    public static int getCustomFieldCount() throws Exception {
        // Counting runs the full query and builds every Field object.
        return getCustomFields().size();
    }

    /**
     * NAME to DISPLAY_NAME of the custom fields.
     */
    public static Map<String, String> getCustomFieldNameToDisplayNameMap() throws Exception {
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (Field field : getCustomFields()) {
            // A repeated name keeps the later display name.
            names.put(field.getName(), field.getDisplayName());
        }
        return names;
    }

    /**
     * The log types as [{keyName: SERVER_VALUE, valueName: name in the locale}].
     */
    public static JSONArray getAdsLogTypes(String keyName, String valueName, Locale locale) throws Exception {
        // Each log type NAME is used as a resource key in the bundle of the given locale.
        ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
        JSONArray logTypes = new JSONArray();
        Iterator<?> rows = getLogtypesDO(true, null).getRows(LOGTYPES);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The caller picks the key names. For example, keyName "id" and valueName "label" give
            // [{id: SERVER_VALUE, label: translated NAME}]; when both names are the same, the
            // label overwrites the value.
            logTypes.put(new JSONObject().put(keyName, row.get("SERVER_VALUE")).put(valueName, bundle.getString((String) row.get("NAME"))));
        }
        return logTypes;
    }

    /**
     * The custom fields of each log type: {SERVER_VALUE of the log type: [{keyName: NAME,
     * valueName: DISPLAY_NAME}]}.
     */
    public static JSONObject getAdsFieldsVsLogTypes(String keyName, String valueName, Locale locale) throws Exception {
        JSONObject fieldsVsLogTypes = new JSONObject();
        // Only custom fields are read, so log types without custom fields are left out.
        for (Map.Entry<LogType, List<Field>> entry : getLogTypeToFields(new Criteria(Column.getColumn(FIELDS, "IS_PREDEFINED"), false, 0)).entrySet()) {
            JSONArray fields = new JSONArray();
            for (Field field : entry.getValue()) {
                // Field display names are given as stored, untranslated, unlike the log type names
                // in getAdsLogTypes.
                fields.put(new JSONObject().put(keyName, field.getName()).put(valueName, field.getDisplayName()));
            }
            // String.valueOf turns a null server value into the key "null"; log types sharing a
            // server value overwrite one another.
            fieldsVsLogTypes.put(String.valueOf(entry.getKey().getServerValue()), fields);
        }
        return fieldsVsLogTypes;
    }

    /**
     * Maps the fields to the log type, adding the fields not stored yet; gives the fields newly
     * mapped.
     */
    public static Collection<Field> mapCustomFieldsToLogType(Set<Field> fields, String logTypeName) throws Exception {
        LogType logType = getLogType(logTypeName);
        if (logType == null) {
            // An unknown log type throws before anything is written, whereas
            // removeCustomFieldsFromLogType just returns an empty list.
            throw new IllegalArgumentException("Unknown log type " + logTypeName);
        }
        List<Field> added = new ArrayList<Field>();
        for (Field field : fields) {
            // This stores the field when its name is new and sets the id on the caller's Field
            // object. Equality is by name, so the set's hashing is unchanged.
            Long fieldId = getOrAddField(field);
            Criteria mapCriteria = new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "LOGTYPE_ID"), logType.getLogTypeId(), 0).and(new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "FIELD_ID"), fieldId, 0));
            // The mapping check reads the database directly, so a field already mapped is neither
            // added again nor returned.
            if (DBHandler.getPersistenceObject().get(LOGTYPE_VS_FIELDS, mapCriteria).isEmpty()) {
                Row map = new Row(LOGTYPE_VS_FIELDS);
                map.set("LOGTYPE_ID", logType.getLogTypeId());
                map.set("FIELD_ID", fieldId);
                // New mappings are marked both as indexed and as view fields.
                map.set("IS_INDEXED_FIELD", true);
                map.set("IS_VIEW_FIELD", true);
                // Each row is written by its own add, so an exception midway keeps the rows
                // already written and skips updateCache.
                add(map);
                added.add(field);
            }
        }
        // The cache is reset once, after all fields, even when nothing was added.
        updateCache();
        return added;
    }

    /**
     * Removes the fields from the log type; a custom field no log type has any more is deleted.
     * Gives the fields removed.
     */
    public static Collection<Field> removeCustomFieldsFromLogType(Set<Field> fields, String logTypeName) throws Exception {
        LogType logType = getLogType(logTypeName);
        List<Field> removed = new ArrayList<Field>();
        if (logType == null) {
            return removed;
        }
        for (Field field : fields) {
            // Fields are matched by name, not by the ids they carry; names not stored are skipped.
            Row fieldRow = getFieldRow(field.getName());
            if (fieldRow == null) {
                continue;
            }
            Object fieldId = fieldRow.get("FIELD_ID");
            Criteria mapCriteria = new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "LOGTYPE_ID"), logType.getLogTypeId(), 0).and(new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "FIELD_ID"), fieldId, 0));
            // A field counts as removed only when a mapping for this log type was actually
            // deleted. The returned Field is rebuilt from the stored row and has no data types.
            if (DBHandler.getPersistenceObject().delete(mapCriteria) > 0) {
                removed.add(new Field(fieldRow));
            }
            Criteria fieldMaps = new Criteria(Column.getColumn(LOGTYPE_VS_FIELDS, "FIELD_ID"), fieldId, 0);
            // The field row is deleted only when the field is not predefined and no log type maps
            // it any more; this check runs even when no mapping was removed. For example, a custom
            // field mapped to A and B survives removal from A and is deleted on removal from B.
            if (!Boolean.TRUE.equals(fieldRow.get("IS_PREDEFINED")) && DBHandler.getPersistenceObject().get(LOGTYPE_VS_FIELDS, fieldMaps).isEmpty()) {
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), fieldId, 0));
            }
        }
        updateCache();
        return removed;
    }

    private static Row getFieldRow(String name) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(FIELDS, new Criteria(Column.getColumn(FIELDS, "NAME"), name, 0));
        // When several rows share the name, the first one is taken.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(FIELDS);
    }

    private static Long getOrAddField(Field field) throws Exception {
        Row fieldRow = getFieldRow(field.getName());
        // An existing row is reused as stored, so the caller's display name and types are ignored
        // for a name already known.
        if (fieldRow == null) {
            fieldRow = new Row(FIELDS);
            fieldRow.set("NAME", field.getName());
            fieldRow.set("DISPLAY_NAME", field.getDisplayName());
            fieldRow.set("IS_PREDEFINED", field.isPredefinedField());
            // The type ids are looked up by type name; an unknown or null type leaves the id null.
            fieldRow.set("FIELD_TYPE_ID", getTypeId(FIELD_TYPES, "FIELD_TYPE_ID", "FIELD_TYPE", field.getDataType()));
            fieldRow.set("RUN_TIME_TYPE_ID", getTypeId(RUN_TIME_TYPES, "RUN_TIME_TYPE_ID", "RUN_TIME_TYPE", field.getRunTimeType()));
            fieldRow = add(fieldRow);
        }
        Long fieldId = (Long) fieldRow.get("FIELD_ID");
        field.setFieldId(fieldId);
        return fieldId;
    }

    private static Object getTypeId(String table, String idColumn, String typeColumn, String type) throws Exception {
        // A null type name gives a null id without any query.
        if (type == null) {
            return null;
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, typeColumn), type, 0, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(table).get(idColumn);
    }

    static Row add(Row row) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        dataObject.addRow(row);
        // The row is read back from the data object that add returns; that is where getOrAddField
        // takes FIELD_ID and LogtypeFieldHandler takes the new log type's id.
        dataObject = DBHandler.getPersistenceObject().add(dataObject);
        return dataObject.getFirstRow(row.getTableName());
    }

    /**
     * Makes the log type cache read the changed rows again.
     */
    static void updateCache() {
        LogTypeCacheAdapter cacheAdapter = getCacheAdapter();
        // Without an adapter there is nothing to reset.
        if (cacheAdapter != null) {
            cacheAdapter.setLogTypeFieldDetails(null);
        }
    }
}
