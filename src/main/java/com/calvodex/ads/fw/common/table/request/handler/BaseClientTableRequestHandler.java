package com.calvodex.ads.fw.common.table.request.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a table request JSON with typed getters, the table identifier and the requested page. The
 * get* methods turn a missing or mistyped key into status 7427, the getOpt* methods fall back to
 * the default.
 */
public class BaseClientTableRequestHandler {

    protected JSONObject reqJsonObject = null;
    protected TableUniqueIdentifier tableUniqueIdentifier = null;

    private int limit = 0;

    /**
     * Rows are counted from 1.
     */
    private int offset = 1;

    public BaseClientTableRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode {
        if (request == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        this.reqJsonObject = request;
        this.tableUniqueIdentifier = new TableUniqueIdentifier(request, locale);
    }

    public TableUniqueIdentifier getTableIdentifier() {
        return tableUniqueIdentifier;
    }

    public JSONObject getRequestJSON() {
        return reqJsonObject;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Negative limits become 0.
     */
    public void setLimit(int limit) {
        this.limit = Math.max(limit, 0);
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Negative offsets become 0.
     */
    public void setOffset(int offset) {
        this.offset = Math.max(offset, 0);
    }

    public long getLong(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.getLong(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public int getInt(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.getInt(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public boolean getBoolean(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.getBoolean(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public Object getObject(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.get(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public JSONObject getJSONObject(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.getJSONObject(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public JSONArray getJSONArray(String key) throws BaseStatusCode {
        try {
            return reqJsonObject.getJSONArray(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Null for a missing key or JSON null; never throws.
     */
    public String getString(String key) throws BaseStatusCode {
        return reqJsonObject.optString(key, null);
    }

    /**
     * False for a missing key and for JSON null.
     */
    public boolean containsParameter(String key) {
        return !reqJsonObject.isNull(key);
    }

    /**
     * The default only for a missing key; a JSON null gives JSONObject.NULL.
     */
    public Object getOptObject(String key, Object defaultValue) {
        return reqJsonObject.has(key) ? reqJsonObject.get(key) : defaultValue;
    }

    public JSONArray optJSONArray(String key) {
        return reqJsonObject.optJSONArray(key);
    }

    /**
     * The default for a missing or non-numeric value.
     */
    public Long getOptLong(String key, Long defaultValue) {
        try {
            return reqJsonObject.getLong(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getOptBoolean(String key) {
        return reqJsonObject.optBoolean(key);
    }

    public String getOptString(String key, String defaultValue) {
        return reqJsonObject.optString(key, defaultValue);
    }
}
