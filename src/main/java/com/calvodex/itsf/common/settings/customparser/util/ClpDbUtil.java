/*
 * Stores and reads user-defined parser rules in the Parser_* tables, and keeps the ADSFields and
 * log-type field tables in step with the fields those rules produce. addCustomParserRule turns a
 * client rule JSON into one Parser_Rules row per locale mapping of a format, with its conditions,
 * rule type, attributes and open attributes added as child rows. getRuleDetails reads one rule
 * back, for the en_US locale only, into the JSON shape the client edits. removeCustomParserRule
 * and getRulesDataObject share getRuleCriteria, which always limits matches to rules flagged
 * USER_DEFINED. The field helpers translate between display names, server names and ADS case
 * conventions through the CLPAdapter from ClpUtils, and through ADSFields queries.
 */
package com.calvodex.itsf.common.settings.customparser.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.threat.Configuration;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONPointer;
import org.json.JSONPointerException;

/**
 * Holds only static helpers; the logger is its only state, so the methods can be called in any
 * order.
 */
public class ClpDbUtil {
    private static final Logger LOGGER = Logger.getLogger(ClpDbUtil.class.getName());

    /**
     * Keys attributes, fieldNameVsServerValue, criteria, applyOn, method and formatName are
     * required (the getX calls throw JSONException when they are missing); pattern, ruleName,
     * isDisable, log, attributesAndPaths and openAttributes are optional. fieldToPrefixSuffix is
     * required only when attributes is non-empty. Each locale mapping gets its own DataObject,
     * persisted by its own add call.
     */
    public static void addCustomParserRule(JSONObject ruleDataJson) throws Exception {
        CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
        JSONArray attributes = ruleDataJson.getJSONArray("attributes");
        JSONObject fieldNameVsServerValue = ruleDataJson.getJSONObject("fieldNameVsServerValue");
        JSONArray criteria = ruleDataJson.getJSONArray("criteria");
        String applyOn = ruleDataJson.getString("applyOn");
        String method = ruleDataJson.getString("method");
        String regex = ruleDataJson.optString("pattern");
        // For any method other than delimiter or json, TYPE is left unset on the Parser_RuleType
        // row and only RAW_PATTERN is written.
        boolean isDelimiter = method.equals("delimiter");
        boolean isJSON = method.equals("json");
        String formatName = ruleDataJson.getString("formatName");
        // An unknown format throws before any row is written, so a bad formatName persists
        // nothing.
        List<Long> localeMapIds = getLocaleMapForFormat(formatName);
        if (localeMapIds.isEmpty()) {
            throw new IllegalArgumentException("LogFormat provided is not present in Parser_Log_format table: " + formatName);
        }

        for(Long localeMapId : localeMapIds) {
            DataObject dataObject = new WritableDataObject();
            Row parserRuleRow = new Row("Parser_Rules");
            parserRuleRow.set("LOCALEMAP_ID", localeMapId);
            // When no ruleName is given, the name is "Rule_" followed by the current millisecond
            // clock value.
            parserRuleRow.set("RULE_NAME", ruleDataJson.optString("ruleName", "Rule_" + System.currentTimeMillis()));
            parserRuleRow.set("RULE_CATEGORY", 3);
            // The flag is stored inverted: isDisable false or absent gives IS_ENABLE true, and
            // getRuleDetails inverts it again to report isDisable.
            parserRuleRow.set("IS_ENABLE", !ruleDataJson.optBoolean("isDisable", false));
            // The value "rawlog", in any letter case, leaves APPLY_ON unset; any other value is
            // stored as given.
            if (!applyOn.equalsIgnoreCase("rawlog")) {
                parserRuleRow.set("APPLY_ON", applyOn);
            }

            // USER_DEFINED true is what getClpCriteria filters on, so removeCustomParserRule,
            // getRulesDataObject and getRuleDetails only find rules flagged this way.
            parserRuleRow.set("USER_DEFINED", true);
            parserRuleRow.set("SAMPLE_LOG", ruleDataJson.optString("log"));
            dataObject.addRow(parserRuleRow);
            if (criteria != null) {
                // Each criterion object must carry key, value and condi strings; the condi text is
                // stored as CONDITION and turned back into a client code by
                // ClpUtils.getClientCondition when read.
                for(int i = 0; i < criteria.length(); ++i) {
                    JSONObject criteriaJson = criteria.getJSONObject(i);
                    Row applyWhenRow = new Row("Parser_ApplyWhen");
                    applyWhenRow.set("FIELD", criteriaJson.getString("key"));
                    applyWhenRow.set("VALUE", criteriaJson.getString("value"));
                    applyWhenRow.set("CONDITION", criteriaJson.getString("condi"));
                    // Added as a child of the rule row inside the same DataObject, so the single
                    // add call at the end of the iteration persists it together with the rule.
                    PersistenceUtil.addChildRowIntoDO(dataObject, applyWhenRow);
                }
            }

            Row ruleTypeRow = new Row("Parser_RuleType");
            ruleTypeRow.set("RAW_PATTERN", regex);
            if (isDelimiter) {
                ruleTypeRow.set("TYPE", "SEPARATOR");
            } else if (isJSON) {
                ruleTypeRow.set("TYPE", "JSON");
            }

            // Each locale mapping gets exactly one rule-type row, even for a regex rule whose TYPE
            // is left unset.
            PersistenceUtil.addChildRowIntoDO(dataObject, ruleTypeRow);
            if (attributes.length() > 0) {
                JSONObject fieldToPrefixSuffix = ruleDataJson.getJSONObject("fieldToPrefixSuffix");
                JSONObject attributesAndPaths = ruleDataJson.optJSONObject("attributesAndPaths");

                // Attribute order matters: the index fixes GROUP_NUMBER, and getRuleDetails sorts
                // on that column to rebuild the field list in this order.
                for(int index = 0; index < attributes.length(); ++index) {
                    Row attributeRow = new Row("Parser_Attributes");
                    // The cast requires every attributes entry to be a string; any other JSON type
                    // throws ClassCastException.
                    String fieldName = (String)attributes.get(index);
                    // When no server value is mapped, the display name itself is used, then
                    // converted to the parser case convention for KEY.
                    String serverValue = fieldNameVsServerValue.optString(fieldName, fieldName);
                    attributeRow.set("KEY", clpAdapter.toParserFieldCaseConvention(serverValue));
                    // GROUP_NUMBER is 1-based, so the third attribute in the array is stored with
                    // 3.
                    attributeRow.set("GROUP_NUMBER", index + 1);
                    if (isJSON) {
                        // For JSON rules the path text is stored in VALUE; getRuleDetails turns it
                        // into a JSON Pointer with convertDbKeyToPointerKey.
                        attributeRow.set("VALUE", attributesAndPaths.get(fieldName));
                    }

                    // Prefix and suffix settings are optional per field, and only keys present in
                    // the JSON are copied; the client's PREFIX_OPTION and SUFFIX_OPTION map to the
                    // PREFIX_TYPE and SUFFIX_TYPE columns.
                    if (fieldToPrefixSuffix.has(fieldName)) {
                        JSONObject prefixSuffixJson = fieldToPrefixSuffix.getJSONObject(fieldName);
                        addPrefixSuffix(attributeRow, "PREFIX", prefixSuffixJson, "PREFIX");
                        addPrefixSuffix(attributeRow, "PREFIX_TYPE", prefixSuffixJson, "PREFIX_OPTION");
                        addPrefixSuffix(attributeRow, "SUFFIX", prefixSuffixJson, "SUFFIX");
                        addPrefixSuffix(attributeRow, "SUFFIX_TYPE", prefixSuffixJson, "SUFFIX_OPTION");
                    }

                    PersistenceUtil.addChildRowIntoDO(dataObject, attributeRow);
                }
            }

            // Every open-attribute key must have an entry in fieldNameVsServerValue: the get call
            // throws JSONException otherwise. Regular attributes, by contrast, fall back to their
            // own name.
            JSONObject openAttributes = ruleDataJson.optJSONObject("openAttributes");
            if (openAttributes != null && openAttributes.length() > 0) {
                Iterator<String> keys = openAttributes.keys();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    Row attributeTransformRow = new Row("Parser_Attributes_Transform");
                    attributeTransformRow.set("TYPE", "open");
                    attributeTransformRow.set("KEY", clpAdapter.toParserFieldCaseConvention((String)fieldNameVsServerValue.get(key)));
                    attributeTransformRow.set("VALUE", openAttributes.getString(key));
                    PersistenceUtil.addChildRowIntoDO(dataObject, attributeTransformRow);
                }
            }

            CommonUtil.getPersistence(new boolean[0]).add(dataObject);
        }

    }

    /**
     * Copies the value only when the key exists, so an absent key leaves the column untouched
     * instead of writing null.
     */
    private static void addPrefixSuffix(Row prefixSuffixRow, String columnName, JSONObject prefixSuffixJson, String keyName) throws JSONException {
        if (prefixSuffixJson.has(keyName)) {
            prefixSuffixRow.set(columnName, prefixSuffixJson.get(keyName));
        }

    }

    /**
     * Removes Parser_Rules rows reached through the locale mapping and format joins, matched by
     * getRuleCriteria. A null or empty formatName or ruleName drops that filter, so passing both
     * empty targets every user-defined rule.
     */
    public static void removeCustomParserRule(String formatName, String ruleName) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("Parser_Rules");
        deleteQuery.addJoin(new Join("Parser_Rules", "Parser_Locale2FormatMapping", new String[]{"LOCALEMAP_ID"}, new String[]{"LOCALEMAP_ID"}, 2));
        deleteQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_LogFormats", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        deleteQuery.setCriteria(getRuleCriteria(formatName, ruleName));
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Returns display name to ADSFields NAME for the given display names within the log type.
     * Names with no matching row are simply missing from the map, and a null or empty array gives
     * an empty immutable map.
     */
    public static Map<String, String> adsFieldDisplayToServerValue(String formatName, JSONArray fields) throws Exception {
        if (JSONUtil.isNullOrEmpty(fields)) {
            return Collections.emptyMap();
        }
        Map<String, String> displayToServerValue = new HashMap<>();
        Criteria displayNameCriteria = new Criteria(Column.getColumn("ADSFields", "DISPLAY_NAME"), JSONUtil.toStringArray(fields), 8);

        // When predefined fields may not be used for this format, only non-predefined fields can
        // match, so a display name that is shared with a predefined field resolves to the custom
        // one.
        if (!canUsePredefinedField(formatName)) {
            displayNameCriteria = displayNameCriteria.and(getCustomADSFieldCriteria());
        }

        DataObject dataObject = ClpDbUtil.getAdsFieldsDO(formatName, displayNameCriteria);
        Iterator<?> iterator = dataObject.getRows("ADSFields");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // If two matching rows share a display name, the row read last wins.
            displayToServerValue.put((String) row.get("DISPLAY_NAME"), (String) row.get("NAME"));
        }
        return displayToServerValue;
    }

    /**
     * Turns the display names a rule uses into Field objects and maps them to the log type,
     * choosing a predefined threat field, an existing custom field or a new custom field for each
     * name. fieldsToFieldDataType gives the requested type per display name and defaults to
     * String.
     */
    public static void adsLogTypeVsFieldTableUpdate(List<String> fields, String formatName, Map<String, String> fieldsToFieldDataType) throws Exception {
        Map<String, String> customFieldNameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
        // Inverts the custom-field name to display-name map into display name to server name; if
        // two custom fields share a display name, toMap throws IllegalStateException.
        Map<String, String> displayToServerValue = customFieldNameToDisplayNameMap
            .entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        CLPAdapter clpAdapter = ClpUtils.getClpAdapter();

        // data types of the predefined, indexed threat-related fields (IP, URL, domain, protocol)
        Map<String, String> predefinedFieldToDataType = new HashMap<>();
        boolean canUsePredefinedField = canUsePredefinedField(formatName);
        if (canUsePredefinedField) {
            Set<String> threadFields = new HashSet<>(Configuration.IP_KEYS);
            threadFields.addAll(Configuration.URL_KEYS);
            threadFields.addAll(Configuration.DOMAIN_KEYS);
            threadFields.addAll(Configuration.PROTOCOL_KEYS);
            threadFields.add("URL_ARG");
            // Names are converted to the ADS case convention so they compare with ADSFields.NAME
            // values and with the converted display names used below.
            threadFields = threadFields.stream()
                .map(clpAdapter::toAdsFieldCaseConvention)
                .collect(Collectors.toSet());
            Criteria criteria = new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), true, 0);
            criteria = criteria.and(Column.getColumn("ADSFields", "NAME"), threadFields.toArray(), 8);
            criteria = criteria.and(Column.getColumn("ADSLogTypeVsFields", "IS_INDEXED_FIELD"), true, 0);
            List<String> table = Arrays.asList("ADSFields", "ADSFieldTypes");
            SelectQuery selectQuery = QueryConstructor.get(table, criteria);
            DataObject fieldsDO = LogtypeFieldUtil.getDataObject(selectQuery);
            Iterator<Row> fieldsItr = fieldsDO.getRows("ADSFields");
            while (fieldsItr.hasNext()) {
                Row fieldRow = fieldsItr.next();
                // Looks up the field-type row joined to this field row so its FIELD_TYPE can be
                // recorded under the field name.
                Row fieldTypeRow = fieldsDO.getRow("ADSFieldTypes", fieldRow);
                predefinedFieldToDataType.put((String) fieldRow.get("NAME"), (String) fieldTypeRow.get("FIELD_TYPE"));
            }
        }

        Set<Field> collect = fields.stream()
            .map(fieldDisplayName -> {
                String adsFieldCaseConvention = clpAdapter.toAdsFieldCaseConvention(fieldDisplayName);
                String predefinedFieldDataType = predefinedFieldToDataType.get(adsFieldCaseConvention);
                String dataType = fieldsToFieldDataType.getOrDefault(fieldDisplayName, "String");

                String serverValue = displayToServerValue.get(fieldDisplayName);
                boolean isPredefined = false;
                // A name is taken as predefined only when the requested type equals the stored
                // type of the predefined field with the same converted name. For example, a
                // display name that converts to a predefined IP key and is requested with that
                // key's stored type becomes that key for both server and display name; with any
                // other type it falls through to the custom branches.
                if (dataType.equals(predefinedFieldDataType)) {
                    serverValue = adsFieldCaseConvention;
                    fieldDisplayName = adsFieldCaseConvention;
                    isPredefined = true;
                } else if (serverValue == null) {
                    // With no existing custom field of this display name, a new server name is
                    // derived from the data type and display name by
                    // ClpUtils.changeToCustomFieldConvention.
                    serverValue = ClpUtils.changeToCustomFieldConvention(dataType, fieldDisplayName);
                }
                String runTimeType = dataType;
                // Only Long is mapped for the runtime type, becoming Number; every other data type
                // is used unchanged.
                if (runTimeType.equals("Long")) {
                    runTimeType = "Number";
                }
                Field field = new Field(clpAdapter.toAdsFieldCaseConvention(serverValue), isPredefined, dataType, runTimeType);
                field.setDisplayName(fieldDisplayName);
                return field;
            })
            .collect(Collectors.toSet());
        // Only fields that mapCustomFieldsToLogType reports as newly added reach the adapter's
        // onFieldAdd, and the adapter is not called when none were added.
        Collection<Field> addedFields = LogtypeFieldUtil.mapCustomFieldsToLogType(collect, formatName);
        if (!addedFields.isEmpty()) {
            clpAdapter.onFieldAdd(addedFields);
        }
    }

    /**
     * True only when the adapter reports isNicAccount, the log type exists, and the log type is
     * not itself predefined; a missing log type gives false.
     */
    public static boolean canUsePredefinedField(String formatName) throws Exception {
        LogType logType = LogtypeFieldUtil.getLogType(formatName);
        return ClpUtils.getClpAdapter().isNicAccount() && logType != null && !logType.getPredefined();
    }

    /**
     * Each name becomes a non-predefined Field typed String in the ADS case convention.
     * onFieldDelete is then called with whatever the removal returns, including an empty
     * collection.
     */
    public static void adsFieldsRemoveCustomField(List<String> fields, String logTypeName) throws Exception {
        CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
        Set<Field> collect = fields.stream()
            .map(s -> {
                return new Field(clpAdapter.toAdsFieldCaseConvention(s), false, "String", "String");
            }).collect(Collectors.toSet());
        Collection<Field> deletedFields = LogtypeFieldUtil.removeCustomFieldsFromLogType(collect, logTypeName);
        ClpUtils.getClpAdapter().onFieldDelete(deletedFields);
    }

    public static Criteria getCustomADSFieldCriteria() {
        return new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), false, 0);
    }

    /**
     * Loads the format, locale mapping and rule rows matched by getRuleCriteria, plus any
     * requested child tables, with every join a left join so rules without child rows still come
     * back. additionalCriteria is ANDed in when non-null.
     */
    public static DataObject getRulesDataObject(String formatName, String ruleName, boolean forAllLocale, Criteria additionalCriteria, String... childTables) throws DataAccessException {
        List<String> tables = Arrays.asList("Parser_LogFormats", "Parser_Locale2FormatMapping", "Parser_Rules");
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before tables
        // are appended; add on the original would throw UnsupportedOperationException.
        if (childTables.length > 0) {
            List<String> primaryTable = tables;
            tables = new ArrayList<>();
            tables.addAll(primaryTable);
            if (!forAllLocale) {
                tables.add("Parser_Locale");
            }

            tables.addAll(Arrays.asList(childTables));
        }

        Criteria ruleCriteria = getRuleCriteria(formatName, ruleName);
        // Unless all locales are wanted, the rows are limited to the en_US locale.
        if (!forAllLocale) {
            ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0));
        }

        if (additionalCriteria != null) {
            ruleCriteria = ruleCriteria.and(additionalCriteria);
        }

        boolean[] isLeftJoins = new boolean[tables.size()];
        Arrays.fill(isLeftJoins, true);
        SelectQuery query = QueryConstructor.get(tables, isLeftJoins, ruleCriteria);
        return CommonUtil.getPersistence().get(query);
    }

    /**
     * Same as the five-argument form with no additional criteria.
     */
    public static DataObject getRulesDataObject(String formatName, String ruleName, boolean forAllLocale, String... childTables) throws DataAccessException {
        return getRulesDataObject(formatName, ruleName, forAllLocale, null, childTables);
    }

    public static Criteria getClpCriteria() {
        return new Criteria(Column.getColumn("Parser_Rules", "USER_DEFINED"), true, 0);
    }

    public static Criteria getCustomFormatCriteria() {
        return new Criteria(Column.getColumn("Parser_LogFormats", "USER_DEFINED"), true, 0);
    }

    /**
     * Matches rows where either the format or the rule is flagged USER_DEFINED.
     */
    public static Criteria getCustomFormatOrCustomRuleCriteria() {
        return getCustomFormatCriteria().or(getClpCriteria());
    }

    /**
     * Always starts from the user-defined rule filter and ANDs the format and rule name only when
     * each is non-null and non-empty. For example, ("fmt", null) matches user-defined rules of
     * format fmt under any name.
     */
    private static Criteria getRuleCriteria(String formatName, String ruleName) {
        Criteria criteria = getClpCriteria();
        if (formatName != null && !formatName.equals("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0));
        }

        if (ruleName != null && !ruleName.equals("")) {
            criteria = criteria.and(Column.getColumn("Parser_Rules", "RULE_NAME"), ruleName, 0);
        }

        return criteria;
    }

    /**
     * Returns one LOCALEMAP_ID per locale mapping of the named format, in the order the DataObject
     * yields them; an unknown name gives an empty list, which addCustomParserRule rejects.
     */
    public static List<Long> getLocaleMapForFormat(String formatName) throws DataAccessException {
        List<Long> localeMapIds = new ArrayList<>();
        Criteria criteria = new Criteria(new Column("Parser_LogFormats", "FORMAT_NAME"), formatName, 0, false);
        List<String> tables = Arrays.asList("Parser_LogFormats", "Parser_Locale2FormatMapping");
        DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
        Iterator<Row> rowIterator = dataObject.getRows("Parser_Locale2FormatMapping");

        while(rowIterator.hasNext()) {
            localeMapIds.add((Long)rowIterator.next().get("LOCALEMAP_ID"));
        }

        return localeMapIds;
    }

    /**
     * Resolves the implementation registered under LOGTYPE_CACHE_IMPL in ObjectFactory; a
     * different registered type fails at the cast with ClassCastException.
     */
    public static LogTypeCacheAdapter logTypeCacheAdapter() throws Exception {
        return (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL");
    }

    /**
     * Returns the Parser_LogFormats rows of formats that are user-defined or that have
     * user-defined rules.
     */
    public static Iterator<Row> getFormatsWithCLP() throws DataAccessException {
        Criteria criteria = getClpCriteria().or(new Criteria(Column.getColumn("Parser_LogFormats", "USER_DEFINED"), true, 0));
        criteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0));
        List<String> primary = Arrays.asList("Parser_LogFormats", "Parser_Locale", "Parser_Locale2FormatMapping", "Parser_Rules");
        SelectQuery selectQuery = QueryConstructor.get(primary, criteria);
        return CommonUtil.getPersistence().get(selectQuery).getRows("Parser_LogFormats");
    }

    /**
     * Turns a stored dotted key into a JSON Pointer, where a backslash-escaped dot stays a literal
     * dot. For example, a.b\.c becomes a/b\/c after the first replace, a/b.c after the second, and
     * /a/b.c once the slash is prefixed.
     */
    public static String convertDbKeyToPointerKey(String dbKey) {
        return '/' + dbKey.replace(".", "/").replace("\\/", ".");
    }

    /**
     * Builds the client JSON for one user-defined rule in the en_US locale. An id that matches
     * nothing returns an empty object. Keys written: formatName, formatId, ruleId, ruleName,
     * isDisable, log, applyOn, applyWhen when conditions exist, methodType, regex, isLogAvailable,
     * fieldDetails and openAttributes.
     */
    public static JSONObject getRuleDetails(long ruleIdParam) throws Exception {
        List<String> tableList = Arrays.asList(
                "Parser_LogFormats",
                "Parser_Locale",
                "Parser_Locale2FormatMapping",
                "Parser_Rules",
                "Parser_RuleType",
                "Parser_Attributes",
                "Parser_ApplyWhen",
                "Parser_Attributes_Transform");

        // These two child tables are passed to QueryConstructor as optional, since a rule may have
        // no conditions and no open attributes.
        List<String> optional = Arrays.asList(
                "Parser_ApplyWhen",
                "Parser_Attributes_Transform");

        Criteria criteria = new Criteria(new Column("Parser_Rules", "USER_DEFINED"), true, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_Rules", "RULE_ID"), ruleIdParam, 0));

        SelectQuery selectQuery = QueryConstructor.get(tableList, optional, criteria);
        // Sorting by GROUP_NUMBER returns the attributes in the order addCustomParserRule wrote
        // them.
        selectQuery.addSortColumn(new SortColumn("Parser_Attributes", "GROUP_NUMBER", true));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        Map<String, String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();

        JSONObject ruleDetail = new JSONObject();
        if (!dataObject.isEmpty()) {
            // Different data objects related to rule
            Row logFormat = dataObject.getRow("Parser_LogFormats");
            long formatId = (Long) logFormat.get("FORMAT_ID");
            String formatName = (String) logFormat.get("FORMAT_NAME");
            ruleDetail.put("formatName", formatName);
            ruleDetail.put("formatId", formatId);

            Row parserRule = dataObject.getRow("Parser_Rules");
            long ruleId = (Long) parserRule.get("RULE_ID");
            ruleDetail.put("ruleId", ruleId);
            ruleDetail.put("ruleName", parserRule.get("RULE_NAME"));
            // Inverts IS_ENABLE back into the isDisable flag that addCustomParserRule accepts.
            ruleDetail.put("isDisable", !(Boolean) parserRule.get("IS_ENABLE"));

            String log = (String) parserRule.get("SAMPLE_LOG");
            ruleDetail.put("log", log);
            ruleDetail.put("applyOn", parserRule.get("APPLY_ON"));

            if (dataObject.size("Parser_ApplyWhen") > 0) {
                Iterator<Row> attributes = dataObject.getRows("Parser_ApplyWhen");
                ruleDetail.put("applyWhen", ClpDbUtil.getClientCondition(attributes));
            }

            JSONObject jsonLog = new JSONObject();
            Row ruleType = dataObject.getRow("Parser_RuleType", parserRule);
            final String raw_pattern = (String) ruleType.get("RAW_PATTERN");
            String type = (String) ruleType.get("TYPE");
            // Maps the stored TYPE back to the method names addCustomParserRule accepts; any TYPE
            // other than SEPARATOR or JSON is reported as regex.
            switch (type) {
                case "SEPARATOR":
                    ruleDetail.put("methodType","delimiter");
                    break;
                case "JSON":
                    ruleDetail.put("methodType", "json");
                    // A sample log that is not valid JSON leaves jsonLog empty, so every path
                    // lookup below falls back to "-".
                    try {
                        jsonLog = new JSONObject(log);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "JSON parsing issue while parsing sample log");
                    }
                    break;
                default:
                    ruleDetail.put("methodType","regex");
                    break;
            }

            ruleDetail.put("regex", raw_pattern);

            // To get field's values from the stored sample log
            JSONArray fieldDetails = new JSONArray();
            Map<String, JSONObject> fieldToDetail = new HashMap<>();
            if (StringUtil.isNotNullAndNotEmpty(log)) {
                ruleDetail.put("isLogAvailable", true);
                // Only regex rules take field values from the sample log here, keyed by field
                // name; JSON rules resolve their values per attribute below.
                if (ruleDetail.get("methodType").equals("regex")) {
                    JSONArray fieldDetailsJsonArray = ClpUtils.getFieldDetails(raw_pattern, log);
                    for (int i = 0; i < fieldDetailsJsonArray.length(); i++) {
                        JSONObject jsonObject = fieldDetailsJsonArray.getJSONObject(i);
                        fieldToDetail.put(jsonObject.getString("name"), jsonObject);
                    }
                }
            } else {
                ruleDetail.put("isLogAvailable", false);
            }
            // Getting additional details of CLP fields
            Iterator<Row> attributes = dataObject.getRows("Parser_Attributes", parserRule);
            Map<String, String> fieldsToFieldDataType = ClpDbUtil.getFieldsToFieldDataTypeMap();
            while (attributes.hasNext()) {
                Row attribute = attributes.next();
                String key = attribute.get("KEY").toString();
                // KEY is stored in the parser case convention, so it is converted back to ADS case
                // and then swapped for its custom display name when one exists.
                key = ClpUtils.getClpAdapter().toAdsFieldCaseConvention(key);
                String name = customADSFieldsNameMap.getOrDefault(key, key);
                // The lambda needs an effectively final reference, and jsonLog may have been
                // reassigned in the switch.
                JSONObject finalJsonLog = jsonLog;
                // Reuses the regex-extracted detail when its name matches; otherwise a new entry
                // starts with value "-" and, for JSON rules, takes its value from the stored path
                // resolved against the sample log.
                JSONObject field = fieldToDetail.computeIfAbsent(name, mapKey -> {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("name", mapKey);
                        js.put("value", "-");
                        if (ruleDetail.get("methodType").equals("json")) {
                            js.put("jsonPath", attribute.get("VALUE").toString());
                            try {
                                JSONPointer pointer = new JSONPointer(ClpDbUtil.convertDbKeyToPointerKey(js.get("jsonPath").toString()));
                                Object pointerValue = pointer.queryFrom(finalJsonLog);
                                String value = pointerValue != null ? pointerValue.toString() : null;
                                js.put("value", ((value != null) ? value : "-"));
                            } catch (JSONPointerException jsonPointerException) {
                                js.put("value", "-");
                            }
                        }
                        return js;
                    } catch (JSONException e) {
                        // JSONException is checked and cannot leave the lambda, so it is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                });

                // The same object is appended before the extra keys are set, so those keys still
                // appear in fieldDetails; for JSON objects put with a null value leaves the key
                // out.
                fieldDetails.put(field);
                // The data type is looked up by the ADS-case server key, not the display name.
                field.put("fieldDataType", fieldsToFieldDataType.get(key));
                field.put("prefix", attribute.get("PREFIX"));
                field.put("prefix_type", attribute.get("PREFIX_TYPE"));
                field.put("suffix", attribute.get("SUFFIX"));
                field.put("suffix_type", attribute.get("SUFFIX_TYPE"));
            }
            ruleDetail.put("fieldDetails", fieldDetails);

            // Getting The JSON Values For Open Attributes
            Iterator<Row> attributeTransforms = dataObject.getRows("Parser_Attributes_Transform", parserRule);
            JSONArray openAttributes = new JSONArray();
            // The array is attached before it is filled; because the object keeps the array
            // reference, entries added later are still returned.
            ruleDetail.put("openAttributes", openAttributes);
            while (attributeTransforms.hasNext()) {
                JSONObject jsonObject = new JSONObject();
                Row transform = attributeTransforms.next();
                String key = (String) transform.get("KEY");
                key = ClpUtils.getClpAdapter().toAdsFieldCaseConvention(key);
                // Each open attribute is reported under its display name when one is mapped,
                // otherwise under its ADS-case key.
                jsonObject.put("key", customADSFieldsNameMap.getOrDefault(key, key))
                        .put("value", transform.get("VALUE"));
                openAttributes.put(jsonObject);
            }
        }
        return ruleDetail;
    }

    /**
     * Wraps the conditions in two nested group objects, each with isArr true and logic 111; the
     * inner crit array gets one entry per Parser_ApplyWhen row, in iteration order.
     */
    private static JSONObject getClientCondition(Iterator<Row> attributes) throws JSONException {
        JSONObject crit = new JSONObject();
        crit.put("isArr", true).put("logic", 111);
        JSONArray jsonArray = new JSONArray();
        crit.put("crit", jsonArray);
        JSONObject crit2 = new JSONObject();
        crit2.put("isArr", true).put("logic", 111);
        jsonArray.put(crit2);
        JSONArray jsonArray2 = new JSONArray();
        crit2.put("crit", jsonArray2);
        while (attributes.hasNext()) {
            Row attribute = attributes.next();
            jsonArray2.put(ClpDbUtil.getClientCondition(attribute));
        }
        return crit;
    }

    /**
     * Converts one stored condition. The field HOSTID is reported as HOSTNAME with type 103, and
     * the CONDITION text becomes a numeric client code through ClpUtils.getClientCondition.
     */
    private static JSONObject getClientCondition(Row applyWhen) throws JSONException {
        JSONObject criteria = new JSONObject();
        criteria.put("isArr", false);
        // field
        String field = (String)applyWhen.get("FIELD");
        if (field.equals("HOSTID")) {
            field = "HOSTNAME";
            criteria.put("type", 103);
        }
        criteria.put("key", field);
        // condition
        String condition = (String) applyWhen.get("CONDITION");
        int condi = ClpUtils.getClientCondition(condition);
        criteria.put("condi", condi);
        // value
        String value = (String) applyWhen.get("VALUE");
        // When the code is 5 the stored value is split on "-" into two values, so "10-20" gives
        // value1 "10" and value2 "20"; every other code returns the value unsplit.
        if (condi == 5) {
            String[] values = value.split("-");
            criteria.put("value1", values[0]);
            criteria.put("value2", values[1]);
        } else {
            criteria.put("value", value);
        }
        return criteria;
    }

    /**
     * For each field of the log type, returns the name when the field is predefined and the
     * display name when it is custom.
     */
    public static List<String> getAdsFieldPredefinedNameCustomDisplay(String logType, Criteria additionalCriteria) throws Exception {
        List<String> fields = new ArrayList<>();
        DataObject dataObject = getAdsFieldsDO(logType, additionalCriteria);
        Iterator<Row> iterator = dataObject.getRows("ADSFields");
        while (iterator.hasNext()) {
            Field field = new Field(iterator.next());
            if (field.isPredefinedField()) {
                fields.add(field.getName());
            } else {
                fields.add(field.getDisplayName());
            }
        }
        return fields;
    }

    /**
     * Matches the log type by either NAME or SERVER_VALUE, ANDs any extra criteria, and runs the
     * query through the log-type cache adapter rather than through persistence directly.
     */
    private static DataObject getAdsFieldsDO(String logType, Criteria additionalCriteria) throws Exception {
        List<String> table = Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields");
        Criteria name = new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logType, 0, false);
        Criteria serverValue = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logType, 0, false);
        Criteria criteria = name.or(serverValue);
        if(additionalCriteria != null) {
            criteria = criteria.and(additionalCriteria);
        }
        SelectQuery selectQuery = QueryConstructor.get(table, criteria);
        return logTypeCacheAdapter().getDataObject(selectQuery);
    }

    /**
     * Maps every ADSFields NAME to its FIELD_TYPE by finding, in the loaded DataObject, the type
     * row with the same FIELD_TYPE_ID; with no rows the map is empty.
     */
    public static Map<String, String> getFieldsToFieldDataTypeMap() throws Exception {
        Map<String, String> fieldsToFieldDataType = new HashMap<>();
        List<String> table = Arrays.asList("ADSFields", "ADSFieldTypes");
        SelectQuery selectQuery = QueryConstructor.get(table, (Criteria) null);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator<?> iterator = dataObject.getRows("ADSFields");
            while (iterator.hasNext()) {
                Row adsFieldsRow = (Row) iterator.next();
                Row ADSFieldTypesRow = dataObject.getRow("ADSFieldTypes", new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE_ID"), adsFieldsRow.get("FIELD_TYPE_ID"), 0));
                fieldsToFieldDataType.put(adsFieldsRow.get("NAME").toString(), ADSFieldTypesRow.get("FIELD_TYPE").toString());
            }
        }
        return fieldsToFieldDataType;
    }

    /**
     * Returns the server names of all fields of the log type that match any additional criteria,
     * with no display-name substitution.
     */
    public static List<String> getADSFieldsName(String logType, Criteria additionalCriteria) throws Exception {
        List<String> fields = new ArrayList<>();
        DataObject dataObject = getAdsFieldsDO(logType, additionalCriteria);
        Iterator<Row> iterator = dataObject.getRows("ADSFields");
        while (iterator.hasNext()) {
            Field field = new Field(iterator.next());
            fields.add(field.getName());
        }
        return fields;
    }
}
