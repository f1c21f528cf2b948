/*
 * Describes one configured API URL and, through build, fills it from the database. Constructors
 * only set lookup criteria or explicit fields; build runs one join query over URLs, their params
 * and the endpoint mapping, copies the first URL row into fields and keeps the whole result as
 * paramsDO for APFAPIBean to read. The processBaseURL methods then substitute placeholder keys
 * into absoluteURL, so they need build or setAbsoluteURL to have run first.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class APFAPIURLBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Long urlId = null;
	private Long endpointId = null;
	private String urlName = null;
	private String baseURL = null;
	private String absoluteURL = null;
	private String urlKeys = null;
	private String method = null;
	private String encodingCharset = null;
	private boolean isPayloadNeeded = false;
	private ArrayList<String> scopesList = null;
	private DataObject paramsDO = null;
	/**
	 * Set by the id and name constructors and read only by build; the no-arg and explicit-field
	 * constructors leave it null.
	 */
	private Criteria urlCriteria = null;
	
	public APFAPIURLBean() {
	}

	public APFAPIURLBean(Long urlId) {
		this.urlId = urlId;
		this.urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), urlId, 0);
	}

	public APFAPIURLBean(Long appId, String urlName) {
		this.urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, 0);
		this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"), urlName, 0, false));
	}

	public APFAPIURLBean(Long appId, String urlName, Long endpointId) {
		this(appId, urlName);
		if (endpointId != null) {
			this.endpointId = endpointId;
			// The endpoint id is stored at once, before build, and also narrows the query through
			// the joined APFAPIEndpoints table.
			this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"), endpointId, 0, false));
		}
	}

	public APFAPIURLBean(String absoluteURL, String urlKeys, String method, boolean isPayloadNeeded, String scopes) {
		this.absoluteURL = absoluteURL;
		this.urlKeys = urlKeys;
		this.method = method;
		this.isPayloadNeeded = isPayloadNeeded;
		loadScopes(scopes);
	}

	public APFAPIURLBean build() throws DataAccessException {
		SelectQuery urlQuery = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID", 1, urlCriteria); 
		urlQuery.addJoin(new Join("APFAPIURLs", "APFAPIUrlVsAPFAPIEndpointMapping", new String[]{"URL_ID"}, new String[]{"URL_ID"}, 1));
		urlQuery.addJoin(new Join("APFAPIUrlVsAPFAPIEndpointMapping", "APFAPIEndpoints", new String[]{"API_ENDPOINT_ID"}, new String[]{"API_ENDPOINT_ID"}, 1));
		urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "*"));
		urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "*"));
		urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "*"));
		DataObject urlDO = CommonUtil.getPersistence().get(urlQuery);
		// With no matching URL row the fields keep their prior values and paramsDO is not set, so
		// on a fresh bean APFAPIBean loads no parameters.
		Row urlRow = urlDO.getFirstRow("APFAPIURLs");
		if (urlRow != null) {
			this.urlId = (Long) urlRow.get("URL_ID");
			this.urlName = (String) urlRow.get("URL_NAME");
			this.baseURL = (String) urlRow.get("BASE_URL");
			// absoluteURL joins the URL row's own BASE_URL with URL_PATH; the endpoint override
			// below replaces only baseURL, not this value.
			this.absoluteURL = urlRow.get("BASE_URL") + (String) urlRow.get("URL_PATH");
			this.urlKeys = (String) urlRow.get("URL_KEYS");
			this.method = (String) urlRow.get("METHOD");
			this.encodingCharset = urlRow.get("ENCODING_CHARSET") != null ? (String) urlRow.get("ENCODING_CHARSET") : null;
			// Unboxed into a primitive, so a null column value throws here.
			this.isPayloadNeeded = (Boolean) urlRow.get("IS_PAYLOAD_NEEDED"); 
			this.paramsDO = urlDO;
			loadScopes((String) urlRow.get("SCOPES"));
		}
		Row apiEndpointRow = urlDO.getRow("APFAPIEndpoints");
		if (apiEndpointRow != null) {
			this.endpointId = (Long) apiEndpointRow.get("API_ENDPOINT_ID");
			// A non-empty endpoint URL takes precedence over BASE_URL for baseURL; endpointId is
			// refreshed from this row even if a constructor set it.
			if (!StringUtil.isNullOrEmpty((String) apiEndpointRow.get("API_ENDPOINT_URL"))) {
				this.baseURL = (String) apiEndpointRow.get("API_ENDPOINT_URL");
			}
		}
		return this;
	}

	public void processBaseURL(JSONObject urlValues) {
		processBaseURL(urlValues, new JSONObject());
	}

	public void processBaseURL(JSONObject urlValues, JSONObject details) {
		String url = getAbsoluteURL();
		String urlKeys = getURLKeys();
		if (urlKeys != null) {
			// URL_KEYS is comma-separated and not trimmed. For /users/{userId}/posts with key
			// userId and urlValues {"userId":"42"}, the result is /users/42/posts and details
			// gains userId=42; getString throws when a key is missing.
			String[] urlKeysArray = urlKeys.split(",");
			for(String urlKey: urlKeysArray) {
				url = url.replace("{"+ urlKey +"}", urlValues.getString(urlKey));
				details.put(urlKey, urlValues.getString(urlKey));
			}
		}
		// The filled URL replaces absoluteURL, so later calls work on the already substituted
		// text.
		setAbsoluteURL(url);
	}

	public void processBaseURLWithData(JSONObject urlValues, HashMap<Object, Object> additionalDetails) {
		String url = getAbsoluteURL();
		String urlKeys = getURLKeys();
		if(urlKeys != null) {
			String[] urlKeysArray = urlKeys.split(",");
			for (String urlKey: urlKeysArray) {
				String value;
				// Keys absent from urlValues come from additionalDetails and are written back into
				// urlValues; a key missing from both gives a null value, which String.replace does
				// not accept.
				if (urlValues.has(urlKey)) {
					value = urlValues.getString(urlKey);
				} else {
					Object objValue = additionalDetails.get(urlKey);
					value = objValue != null ? objValue.toString() : null;
					urlValues.put(urlKey, value);
				}
				url = url.replace("{"+ urlKey +"}", value);
			}
		}
		setAbsoluteURL(url);
	}

	private void loadScopes(String scopes) {
		this.scopesList = new ArrayList<>();
		if (scopes != null) {
			// Split parts are not trimmed, so "read, write" gives read and " write"; a null scopes
			// string leaves an empty list.
			Collections.addAll(scopesList, scopes.split(","));
		}
	}

	public void setURLId(Long urlId) {
		this.urlId = urlId;
	}

	public void setEndpointId(Long endpointId) {
		this.endpointId = endpointId;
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

	public void setEncodingCharset(String charSet) {
		this.encodingCharset = charSet;
	}

	/**
	 * A null argument fails when unboxed into the primitive field.
	 */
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
		return urlId;
	}

	public String getURLName() {
		return urlName;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String getAbsoluteURL() {
		return absoluteURL;
	}

	public String getMethod() {
		return method;
	}

	public String getEncodingCharset() {
		return encodingCharset;
	}

	/**
	 * Boxes the primitive flag, so the result is never null.
	 */
	public Boolean IsPayloadNeeded() {
		return isPayloadNeeded;
	}

	public String getURLKeys() {
		return urlKeys;
	}

	public ArrayList<String> getScopes() {
		return scopesList;
	}

	public DataObject getParamsDO() {
		return paramsDO;
	}

	public Long getEndpointId() {
		return endpointId;
	}
}
