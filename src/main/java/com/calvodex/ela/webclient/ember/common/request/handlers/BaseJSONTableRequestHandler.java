package com.calvodex.ela.webclient.ember.common.request.handlers;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the request JSON with typed getters. The get* methods turn a missing or mistyped key into
 * status 7427, while the opt* methods fall back to defaults.
 */
public class BaseJSONTableRequestHandler {

    protected JSONObject reqJsonObject = null;
    protected TableUniqueIdentifier tableUniqueIdentifier = null;

    public BaseJSONTableRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode {
        // A null request is rejected up front, so reqJsonObject is never null afterwards.
        if (request == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        try {
            this.reqJsonObject = request;

            // Without TABLE_ID, or with JSON null, tableUniqueIdentifier stays null and
            // getTableIdentifier returns null.
            if (!reqJsonObject.isNull("TABLE_ID")) {
                this.tableUniqueIdentifier = new TableUniqueIdentifier(this.reqJsonObject,locale);
            }
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * method to getTableIdentifier.
     *
     * @return TableUniqueIdentifier.
     */
    public TableUniqueIdentifier getTableIdentifier() {
        return this.tableUniqueIdentifier;
    }

    /**
     * method to getLong.
     *
     * @param key
     * @return long
     */
    public long getLong(String key) throws BaseStatusCode {
        long result = -1;
        try {
            result = this.reqJsonObject.getLong(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to getInt.
     *
     * @param key
     * @return int
     */
    public int getInt(String key) throws BaseStatusCode {
        int result = -1;
        try {
            result = this.reqJsonObject.getInt(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to getObject.
     *
     * @param key
     * @return Object
     */
    public Object getObject(String key) throws BaseStatusCode {
        Object result = null;
        try {
            result = this.reqJsonObject.get(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to getJSONObject.
     *
     * @param key
     * @return JSONObject
     */
    public JSONObject getJSONObject(String key) throws BaseStatusCode {
        JSONObject result = null;
        try {
            result = this.reqJsonObject.getJSONObject(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to getString.
     *
     * @param key
     * @return String
     */
    public String getString(String key) throws BaseStatusCode {
        // Unlike the other get* methods, this never throws: a missing key or JSON null gives null.
        String result = this.reqJsonObject.optString(key,null);
        return result;
    }

    /**
     * method to getBoolean.
     *
     * @param key
     * @return boolean
     */
    public boolean getBoolean(String key) throws BaseStatusCode {
        boolean result = false;
        try {
            result = this.reqJsonObject.getBoolean(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to containsParameter.
     *
     * @param key
     * @return boolean
     */
    public boolean containsParameter(String key) {
        // False both for a missing key and for an explicit JSON null.
        return !this.reqJsonObject.isNull(key);
    }

    /**
     * method to getOptObject.
     *
     * @param key
     * @param defaultValue
     * @return Object
     */
    public Object getOptObject(String key, Object defaultValue) {
        Object result = defaultValue;
        try {
            // A key present with JSON null returns JSONObject.NULL, not the default; only a
            // missing key keeps it.
            result = this.reqJsonObject.get(key);
        } catch (JSONException e) {
            // missing key: keep the default value
        }
        return result;
    }

    /**
     * method to getJSONArray.
     *
     * @param key
     * @return JSONArray
     */
    public JSONArray getJSONArray(String key) throws BaseStatusCode {
        JSONArray result = null;
        try {
            result = this.reqJsonObject.getJSONArray(key);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return result;
    }

    /**
     * method to optJSONArray.
     *
     * @param key
     * @return JSONArray
     */
    public JSONArray optJSONArray(String key) {
        JSONArray result = null;

        result = this.reqJsonObject.optJSONArray(key);

        return result;
    }

    /**
     * method to getOptLong.
     *
     * @param key
     * @param defaultValue
     * @return Long
     */
    public Long getOptLong(String key, Long defaultValue) {
        Long result = defaultValue;
        try {
            // Catches every exception, so a missing key and a non-numeric value both yield the
            // default, which may itself be null.
            result = this.reqJsonObject.getLong(key);
        } catch (Exception e) {
            // missing or invalid value: keep the default value
        }
        return result;
    }

    /**
     * method to getOptBoolean.
     *
     * @param key
     * @return boolean
     */
    public boolean getOptBoolean(String key) {
        // False when the key is missing or not a boolean.
        return this.reqJsonObject.optBoolean(key);
    }

    /**
     * method to getOptString.
     *
     * @param key
     * @param defaultValue
     * @return String
     */
    public String getOptString(String key,String defaultValue) {
        String result = this.reqJsonObject.optString(key, defaultValue);
        return result;
    }
}
