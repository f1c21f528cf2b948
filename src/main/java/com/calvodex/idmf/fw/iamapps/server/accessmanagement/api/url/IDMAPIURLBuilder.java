/*
 * Describes one stored API endpoint. A constructor selects it either by URL id or by app id plus
 * URL name, and build() loads its row and its parameter rows with one joined query. The
 * processBaseURL methods then fill the {key} placeholders in the absolute URL from JSON values.
 * build() must run first, because those methods read the absolute URL and key list it sets.
 * Substitution writes back into absoluteURL, so a later call sees the already filled URL.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class IDMAPIURLBuilder implements Serializable {

    private Long urlId = null;
    private String urlName = null;
    private String baseURL = null;
    /**
     * This is the base URL joined with the stored path. It holds placeholders after build() and is
     * rewritten in place once they are substituted.
     */
    private String absoluteURL = null;
    /**
     * Comma-separated placeholder names such as "orgId,userId"; null means the URL has no
     * placeholders to fill.
     */
    private String urlKeys = null;
    private String method = null;
    private boolean isPayloadNeeded = false;
    private ArrayList<String> scopesList = null;
    /**
     * The whole joined result from build(), including the URL parameter rows.
     */
    private DataObject paramsDO = null;
    /**
     * Only the two constructors with arguments set this, so after the no-argument constructor
     * build() runs with a null criteria.
     */
    private Criteria urlCriteria = null;

    public IDMAPIURLBuilder() {
    }

    public IDMAPIURLBuilder(Long urlId) {
        this.urlId = urlId;
        this.urlCriteria = new Criteria(Column.getColumn("APPFwAPIURLs", "URL_ID"), urlId, QueryConstants.EQUAL);
    }

    /**
     * urlId stays null here, and build() never sets it, so getURLId() returns null for builders
     * made this way.
     */
    public IDMAPIURLBuilder(Long appId, String urlName) {
        this.urlCriteria = new Criteria(Column.getColumn("APPFwAPIURLs", "APP_ID"), appId, QueryConstants.EQUAL);
        this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APPFwAPIURLs", "URL_NAME"), urlName, QueryConstants.EQUAL, false));
    }

    public IDMAPIURLBuilder build() throws DataAccessException {
        // Joins each URL row to its parameter rows on URL_ID, so one query returns the URL
        // together with its parameters.
        SelectQuery urlQuery = DBUtil.getJoinQuery("APPFwAPIURLs", "APPFwAPIURLParams", "URL_ID", "URL_ID", 2, this.urlCriteria);
        urlQuery.addSelectColumn(Column.getColumn("APPFwAPIURLs", "*"));
        urlQuery.addSelectColumn(Column.getColumn("APPFwAPIURLParams", "*"));

        DataObject urlDO = CommonUtil.getPersistence().get(urlQuery);
        // Only the first matching URL row is used. With no match, every field keeps its previous
        // value and build() still returns this.
        Row urlRow = urlDO.getFirstRow("APPFwAPIURLs");

        if (urlRow != null) {
            this.urlName = (String) urlRow.get("URL_NAME");
            this.baseURL = (String) urlRow.get("BASE_URL");
            // The two parts are concatenated with no separator, so base "host/api" plus path
            // "/users/{id}" gives "host/api/users/{id}".
            this.absoluteURL = urlRow.get("BASE_URL") + (String) urlRow.get("URL_PATH");
            this.urlKeys = (String) urlRow.get("URL_KEYS");
            this.method = (String) urlRow.get("METHOD");
            // The value is unboxed directly, so a null IS_PAYLOAD_NEEDED column throws
            // NullPointerException.
            this.isPayloadNeeded = (Boolean) urlRow.get("IS_PAYLOAD_NEEDED");
            this.paramsDO = urlDO;
            this.loadScopes((String) urlRow.get("SCOPES"));
        }

        return this;
    }

    public void processBaseURL(JSONObject urlValues) {
        // Passes a new empty JSON object, so the recorded key/value pairs are discarded.
        this.processBaseURL(urlValues, new JSONObject());
    }

    /**
     * For each key in URL_KEYS, replaces every "{key}" with the string for that key in urlValues
     * and records the pair in details. With keys "id" and values {"id":"42"}, "/users/{id}"
     * becomes "/users/42". A key missing from urlValues makes getString throw JSONException.
     */
    public void processBaseURL(JSONObject urlValues, JSONObject details) {
        String url = this.getAbsoluteURL();
        String urlKeys = this.getURLKeys();

        if (urlKeys != null) {
            String urlKeysArray[] = urlKeys.split(",");
            for (String urlKey : urlKeysArray) {
                url = url.replace("{" + urlKey + "}", urlValues.getString(urlKey));
                details.put(urlKey, urlValues.getString(urlKey));
            }
        }
        this.setAbsoluteURL(url);
    }

    /**
     * Works like processBaseURL, except that a key absent from urlValues is read from
     * additionalDetails and copied into urlValues. The caller's urlValues thus ends up holding
     * every key used. A key found in neither object throws JSONException.
     */
    public void processBaseURLWithData(JSONObject urlValues, JSONObject additionalDetails) {
        String url = this.getAbsoluteURL();
        String urlKeys = this.getURLKeys();

        if (urlKeys != null) {
            String urlKeysArray[] = urlKeys.split(",");

            for (String urlKey : urlKeysArray) {
                String value = null;

                if (urlValues.has(urlKey)) {
                    value = urlValues.getString(urlKey);
                } else {
                    value = additionalDetails.getString(urlKey);
                    urlValues.put(urlKey, value);
                }
                url = url.replace("{" + urlKey + "}", value);
            }
        }
        this.setAbsoluteURL(url);
    }

    /**
     * Leaves a non-null list once build() finds a row. Null scopes give an empty list, and "a,b"
     * gives ["a","b"] with no trimming of spaces.
     */
    private void loadScopes(String scopes) {
        this.scopesList = new ArrayList<String>();

        if (scopes != null) {
            Collections.addAll(this.scopesList, scopes.split(","));
        }
    }

    public void setURLId(Long urlId) {
        this.urlId = urlId;
    }

    public void setURLName(String urlName) {
        this.urlName = urlName;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public void setAbsoluteURL(String absoluteURL) {
        this.absoluteURL = absoluteURL;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPayloadNeeded(Boolean isPayloadNeeded) {
        this.isPayloadNeeded = isPayloadNeeded;
    }

    public void setURLKeys(String urlKeys) {
        this.urlKeys = urlKeys;
    }

    public void setParamsDO(DataObject paramsDO) {
        this.paramsDO = paramsDO;
    }

    public Long getURLId() {
        return this.urlId;
    }

    public String getURLName() {
        return this.urlName;
    }

    public String getBaseURL() {
        return this.baseURL;
    }

    public String getAbsoluteURL() {
        return this.absoluteURL;
    }

    public String getMethod() {
        return this.method;
    }

    /**
     * Autoboxes the primitive field, so this returns false, not null, before build().
     */
    public Boolean IsPayloadNeeded() {
        return this.isPayloadNeeded;
    }

    public String getURLKeys() {
        return this.urlKeys;
    }

    /**
     * Null until build() finds a URL row.
     */
    public ArrayList<String> getScopes() {
        return this.scopesList;
    }

    public DataObject getParamsDO() {
        return this.paramsDO;
    }
}
