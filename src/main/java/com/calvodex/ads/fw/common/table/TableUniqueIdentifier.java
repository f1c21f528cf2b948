package com.calvodex.ads.fw.common.table;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Identifies a UI table by its TABLE_NAME and, for tables whose structure is built per request, by
 * the UNIQUE_ID of the request's CUSTOM_STRUCTURE. The unique id keys the structure and model
 * caches.
 */
public class TableUniqueIdentifier {

    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String CUSTOM_STRUCTURE = "CUSTOM_STRUCTURE";

    private String tableName = null;
    private String uniqueId = null;
    private JSONObject customStructureRequest = null;
    private Locale locale = null;
    private JSONObject request = null;

    /**
     * The unique id is the table name, unless CUSTOM_STRUCTURE is present, in which case its
     * UNIQUE_ID is used and its REQUEST_PARAMS become the custom structure request.
     */
    public TableUniqueIdentifier(JSONObject request, Locale locale) {
        this.request = request;
        this.locale = locale;
        this.tableName = request.optString(TABLE_NAME, null);
        JSONObject customStructure = request.optJSONObject(CUSTOM_STRUCTURE);
        if (customStructure != null) {
            this.uniqueId = customStructure.optString("UNIQUE_ID", null);
            this.customStructureRequest = customStructure.optJSONObject("REQUEST_PARAMS");
        } else {
            this.uniqueId = this.tableName;
        }
    }

    /**
     * Identifies the plain structure of the named table, for example to drop it from the cache.
     */
    public TableUniqueIdentifier(String tableName) {
        this(new JSONObject().put(TABLE_NAME, tableName), Locale.getDefault());
    }

    public String getTableName() {
        return tableName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public JSONObject getCustomStructureRequest() {
        return customStructureRequest;
    }

    public Locale getLocale() {
        return locale;
    }

    public JSONObject getRequest() {
        return request;
    }
}
