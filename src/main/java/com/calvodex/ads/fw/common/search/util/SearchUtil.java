/*
 * Builds the list of log types and criteria-builder fields for the search page and caches it in a
 * static field until it is reset. It also answers whether the tagging and field-selector features
 * are on. Feature checks go through the configured FeatureAdapter and return false when there is
 * no adapter or the check fails. Field titles are localized through the I18N bundle, except for
 * custom fields, whose display name is used as is.
 */
package com.calvodex.ads.fw.common.search.util;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log types and fields the search offers, and the search features that are on.
 */
public class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());

    /**
     * Fields the criteria builder does not offer (the raw message and internal ids).
     */
    public static final List<String> CRITERIABUILDER_EXCLUDED_FIELDS = Collections.unmodifiableList(Arrays.asList(
            ObjectFactory.getServiceProperty("ads.search.criteria_builder.excluded_fields", "RAWLOG,MSGFIELD,MESSAGE,LOGID,TIME").split(",")));

    /**
     * Volatile so that a value set or read by one thread is seen by the others. Null means the
     * next getLogtypesAndFields call builds it again.
     */
    private static volatile JSONObject predefinedLogTypeData = null;

    /**
     * Replaces the cached log types and fields; null makes them read again.
     */
    public static void setPredefinedLogTypeData(JSONObject logTypeData) {
        predefinedLogTypeData = logTypeData;
    }

    /**
     * {"LOGTYPES": [{id, title}], "CRITERIA_FIELDS": {"groups": [{value, title, options: [{id,
     * value, title, type, runTimeType, isExcluded}]}]}}, read once and cached.
     */
    public static JSONObject getLogtypesAndFields() throws Exception {
        // Reads the field once into a local so a concurrent reset cannot make this call return
        // null. Two first calls at the same time may both build the data, and the last one written
        // is kept.
        JSONObject data = predefinedLogTypeData;
        if (data == null) {
            data = readLogtypesAndFields();
            predefinedLogTypeData = data;
        }
        return data;
    }

    private static JSONObject readLogtypesAndFields() throws Exception {
        ADSResourceBundle bundle = I18N.getInstance().getBundle();
        Map<LogType, List<Field>> logTypeToFields = LogtypeFieldUtil.getLogTypeToFields(null);
        JSONArray logTypes = new JSONArray();
        // Keyed by field name, so a field shared by several log types appears only once, in the
        // order it was first met.
        Map<String, JSONObject> options = new LinkedHashMap<String, JSONObject>();
        for (Map.Entry<LogType, List<Field>> entry : logTypeToFields.entrySet()) {
            logTypes.put(new JSONObject().put("id", entry.getKey().getServerValue()).put("title", bundle.getString(entry.getKey().getName())));
            for (Field field : entry.getValue()) {
                // The first log type that has a field decides its option. For example, with type A
                // having X and Y and type B having Y and Z, the options are X, Y, Z, and Y comes
                // from A.
                if (!options.containsKey(field.getName())) {
                    // Predefined fields are localized by display name, or by name when there is
                    // none. Custom fields show their stored display name unchanged.
                    String title = field.isPredefinedField() ? bundle.getString(field.getDisplayName() == null ? field.getName() : field.getDisplayName()) : field.getDisplayName();
                    options.put(field.getName(), new JSONObject().put("id", field.getName()).put("value", field.getName()).put("title", title)
                            .put("type", field.getEsType()).put("runTimeType", field.getRunTimeType())
                            .put("isExcluded", CRITERIABUILDER_EXCLUDED_FIELDS.contains(field.getName())));
                }
            }
        }
        // All options go into a single group whose value and title are empty.
        JSONObject group = new JSONObject().put("value", "").put("title", "").put("options", new JSONArray(options.values()));
        JSONObject criteriaFields = new JSONObject().put("groups", new JSONArray().put(group));
        return new JSONObject().put("LOGTYPES", logTypes).put("CRITERIA_FIELDS", criteriaFields);
    }

    /**
     * Whether logs may be tagged (feature SEARCH_TAG).
     */
    public static boolean isTagEnabled() {
        return isFeatureEnabled("SEARCH_TAG");
    }

    /**
     * Whether the fields shown may be selected (feature SEARCH_FIELD_SELECTOR).
     */
    public static boolean isSsEnabled() {
        return isFeatureEnabled("SEARCH_FIELD_SELECTOR");
    }

    private static boolean isFeatureEnabled(String feature) {
        try {
            FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
            // Missing adapter gives false, and so does any error raised while checking.
            return featureAdapter != null && featureAdapter.isEnabled(feature);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Feature " + feature + " could not be read", e);
            return false;
        }
    }
}
