package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data repository known to the controller: its definition (dr_name, repository_type,
 * container_name, block_prefix, range_field, ...) and its fields with their store types, in the
 * order of the rows that are added to it. Its data is the store index named by indexName().
 */
public class CtlrDataRepository {

    public static final String INDEX_PREFIX = "dspde_";

    private final JSONObject definition;
    private final LinkedHashMap<String, String> fields;

    /**
     * definition holds at least dr_name; "fields" is an array of {"name", "type"} with types long,
     * double, boolean or keyword.
     */
    public CtlrDataRepository(JSONObject definition) {
        this.definition = definition;
        this.fields = new LinkedHashMap<String, String>();
        JSONArray fieldArr = definition.optJSONArray("fields");
        if (fieldArr != null) {
            for (int i = 0; i < fieldArr.length(); i++) {
                JSONObject field = fieldArr.getJSONObject(i);
                fields.put(field.getString("name").toUpperCase(Locale.ENGLISH), field.optString("type", "keyword"));
            }
        }
    }

    public String getRepositoryName() {
        return definition.getString("dr_name");
    }

    public String getContainerName() {
        return definition.optString("container_name", getRepositoryName());
    }

    /** AUDIT_LOG for repositories of audit events, GENERIC otherwise. */
    public DRType getRepositoryType() {
        String type = definition.optString("repository_type", DRType.GENERIC.name());
        for (DRType drType : DRType.values()) {
            if (drType.name().equalsIgnoreCase(type)) {
                return drType;
            }
        }
        return DRType.GENERIC;
    }

    public String getBlockPrefix() {
        return definition.optString("block_prefix", getRepositoryName());
    }

    /** Field that the requests' range_from and range_to bound, or null when there is none. */
    public String getRangeField() {
        String rangeField = definition.optString("range_field", null);
        return rangeField == null || rangeField.isEmpty() ? null : rangeField;
    }

    public ArrayList<String> getIndexFieldNameList() {
        return new ArrayList<String>(fields.keySet());
    }

    /** Field name to store type, in row order. */
    public Map<String, String> getFields() {
        return fields;
    }

    public String indexName() {
        return indexName(getRepositoryName());
    }

    public static String indexName(String repositoryName) {
        return INDEX_PREFIX + repositoryName.toLowerCase(Locale.ENGLISH);
    }

    public JSONObject getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return getRepositoryName();
    }
}
