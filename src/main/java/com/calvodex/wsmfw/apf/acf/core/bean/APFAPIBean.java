/*
 * Assembles the headers, query parameters and optional body for one API call from the parameter
 * rows an APFAPIURLBean loaded into its DataObject. Constructors given a URL bean read
 * APFAPIURLParams rows, fill each value either from a brace template or from caller-supplied
 * values, and cast headers by the row's DATA_TYPE. Query parameters first receive defaults from
 * the endpoint row's JSON inputs. Body content loads only on an explicit loadBodyContent call, and
 * the static helpers fill authorization header templates from an AUTH_HEADERS row.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class APFAPIBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(APFAPIBean.class.getName());
	
	/**
	 * Null when the URL bean found no URL row; then nothing is loaded and headers stays null.
	 */
	private DataObject paramsDO = null;
	private HashMap<Object, Object> headers = null;
	/**
	 * Flat array: each name is followed directly by its value.
	 */
	private String[] queryParams = null;
	private HashMap<Object, Object> bodyContent = null;
	
	/**
	 * Captures the text inside each brace pair, so "Bearer {token}" yields the key token.
	 */
	public static final String PARAM_REGEX = "\\{([^\\}]+)\\}";
	
	public static final int STRING = 0;
	public static final int INTEGER = 1;
	public static final int BOOLEAN = 2;
	public static final int DOUBLE = 3;

	public APFAPIBean() {
	}

	public APFAPIBean(HashMap<Object, Object> headerValues, String queryParamsString[]) throws Exception {
		this.headers = headerValues;
		this.queryParams = queryParamsString;
	}

	public APFAPIBean(APFAPIURLBean urlBuilder) throws DataAccessException {
		this.paramsDO = urlBuilder.getParamsDO();
		if (paramsDO != null) {
			loadHeaders();
			loadQueryParams();
		}
	}

	public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> urlParamValues) throws DataAccessException {
		this.paramsDO = urlBuilder.getParamsDO();
		if (paramsDO != null) {
			loadHeaders();
			loadQueryParams(urlParamValues);
		}
	}

	/**
	 * headerValues is looked up for header rows whose IS_DEFINED is false, so a null map fails
	 * there; a null urlParamValues falls back to endpoint defaults alone.
	 */
	public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> headerValues, HashMap<Object, Object> urlParamValues) throws DataAccessException {
		this.paramsDO = urlBuilder.getParamsDO();
		if (paramsDO != null) {
			loadHeaders(headerValues);
			if (urlParamValues == null) {
				loadQueryParams();
			} else {
				loadQueryParams(urlParamValues);
			}
		}
	}

	private void loadHeaders() throws DataAccessException {
		loadHeaders(new HashMap<>());
	}

	private void loadHeaders(HashMap<Object, Object> headerValues) throws DataAccessException {
		headers = new HashMap<>();
		// headers is replaced by a fresh map on each call; rows are picked by PARAM_TYPE with
		// HEADERS and QUERY_PARAMS - 1 as the criterion values.
		Iterator<Row> headersItr = paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), new long[] { APFAMCommonUtil.HEADERS, APFAMCommonUtil.QUERY_PARAMS - 1 }, 14));
		while (headersItr.hasNext()) {
			Row headerRow = headersItr.next();
			String headerName = (String) headerRow.get("PARAM_NAME");
			Object paramValue = getParamValue(headerRow, headerName, headerValues); 
			// Rows whose value resolves to null are left out rather than stored as null.
			if (paramValue != null) {
				headers.put(headerName, castType(paramValue, (Integer) headerRow.get("DATA_TYPE")));
			}
		}
	}

	private void loadQueryParams() throws DataAccessException {
		loadQueryParams(new HashMap<>());
	}

	private void loadQueryParams(HashMap<Object, Object> queryParamsValues) throws DataAccessException {
		// Defaults are merged into the passed map itself, so a caller's urlParamValues gains any
		// missing default keys.
		appendEndpointDefaultInputs(queryParamsValues);
		ArrayList<String> paramsList = new ArrayList<>();
		Iterator<Row> paramsItr = paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.QUERY_PARAMS, 0));
		while (paramsItr.hasNext()) {
			Row paramRow = paramsItr.next();
			String paramName = (String) paramRow.get("PARAM_NAME");
			Object paramValue = getParamValue(paramRow, paramName, queryParamsValues); 
			if (paramValue != null) {
				paramsList.add(paramName);
				// For rows limit = 50 and page = 1 the array becomes [limit, 50, page, 1]; values
				// pass through String.valueOf, not castType.
				paramsList.add(String.valueOf(paramValue));
			}
		}
		queryParams = paramsList.toArray(new String[0]);
	}

	private void appendEndpointDefaultInputs(HashMap<Object, Object> queryParamsValues) throws DataAccessException {
		Row apiEndpointRow = paramsDO.getRow("APFAPIEndpoints");
		if (apiEndpointRow != null) {
			// DEFAULT_ENDPOINT_INPUTS must hold a JSON object; a caller-supplied key wins over a
			// default of the same name.
			JSONObject defaultAPIParams = new JSONObject(apiEndpointRow.get("DEFAULT_ENDPOINT_INPUTS").toString());
			Iterator<String> keys = defaultAPIParams.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (!queryParamsValues.containsKey(key)) {
					Object value = defaultAPIParams.get(key);
					queryParamsValues.put(key, value);
				}
			}
		}
	}

	public void loadBodyContent() throws DataAccessException {
		// This local map shadows the field; body rows use PARAM_VALUE as stored, without template
		// substitution.
		HashMap<Object, Object> bodyContent = new HashMap<>();
		Iterator<Row> paramsItr = paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.BODY_CONTENT, 0));
		while (paramsItr.hasNext()) {
			Row paramRow = paramsItr.next();
			Integer dataType = (Integer) paramRow.get("DATA_TYPE");
			bodyContent.put((String) paramRow.get("PARAM_NAME"), castType(paramRow.get("PARAM_VALUE"), dataType));
		}
		// With no body rows, a body set earlier through setBodyContent is kept instead of cleared.
		this.bodyContent = bodyContent.isEmpty() ? this.bodyContent : bodyContent;
	}

	public static List<String> extractParamKey(Row paramRow, String regex) {
		String paramValue = (String) paramRow.get("PARAM_VALUE");
		List<String> paramKeysStrValues = new ArrayList<>();
        Pattern paramPattern = Pattern.compile(regex);
		Matcher matcher = paramPattern.matcher(paramValue);
		while (matcher.find()) {
			String token = matcher.group(1);
			paramKeysStrValues.add(token);
		}
		return paramKeysStrValues;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T castType(Object originalValue, Integer type) {
		// A null type fails on unboxing in the switch. Numeric and boolean cases need a String
		// value: parseBoolean gives false for anything but "true" in any case, while Integer and
		// Double parsing throw on bad text. Unknown codes log a warning and return the value
		// unchanged.
		switch(type) {
		case STRING:
			return (T) originalValue;
		case INTEGER:
			return (T) Integer.valueOf((String)originalValue);
		case BOOLEAN:
			boolean bool = Boolean.parseBoolean((String)originalValue);
			return (T) Boolean.valueOf(bool);
		case DOUBLE:
			double doubleValue = Double.parseDouble((String)originalValue);
			return (T) Double.valueOf(doubleValue);
		default:
			LOGGER.log(Level.WARNING, "DATA_TYPE MUST BE BETWEEN 0-3 RETURNING DEFAULT VALUE");
		}
		return (T) originalValue;
	}

	public static HashMap<Object, Object> getAuthHeaderValue(APFAPIURLBean urlBuilder, String authHeaderValue, HashMap<Object, Object> header) throws DataAccessException {
		HashMap<Object, Object> headerValues = header != null ? header : new HashMap<>();
		DataObject authParamDO = urlBuilder.getParamsDO();
		// Only the first AUTH_HEADERS row is used, and one must exist, since next is called
		// without hasNext.
		Row paramRow = (Row) authParamDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.AUTH_HEADERS, 0)).next();
		List<String> paramKeyStrValue = extractParamKey(paramRow, PARAM_REGEX);
		for (String key: paramKeyStrValue) {
			// When header is given, headerValues is that same map, updated in place and returned;
			// keys already holding non-null values keep them, every other template key gets
			// authHeaderValue.
			if (header != null && header.getOrDefault(key, null) != null) {
				headerValues.put(key, header.get(key));	
			} else {
				headerValues.put(key, authHeaderValue);
			}
		}
		return headerValues;
	}
	
	/**
	 * With PARAM_NAME Authorization, PARAM_VALUE "Bearer {token}" and authHeaderValue abc, the
	 * result is the one-entry map {Authorization=Bearer abc}; values taken from params must be
	 * Strings.
	 */
	public static HashMap<Object, Object> getAuthHeaderMap(Row authHeaderRow, String authHeaderValue, HashMap<Object, Object> params) throws DataAccessException {
		HashMap<Object,Object> authHeaderMap = new HashMap<>();
		List<String> paramKeyValues = extractParamKey(authHeaderRow, PARAM_REGEX);	
		String paramValue = (String) authHeaderRow.get("PARAM_VALUE");
		for (String paramKey: paramKeyValues) {
			if (params != null && params.containsKey(paramKey)) {
				paramValue = paramValue.replace("{"+ paramKey +"}", (String)params.get(paramKey));
			} else {
				paramValue = paramValue.replace("{"+ paramKey +"}", authHeaderValue);
			}
		}
		authHeaderMap.put(authHeaderRow.get("PARAM_NAME"), paramValue);
		return authHeaderMap;
	}

	private Object getParamValue(Row paramRow, String paramName, HashMap<Object, Object> paramValues) {
		String paramValue;
		// IS_DEFINED is unboxed, so it must be non-null. Defined rows fill each placeholder from
		// paramValues, so every template key must map to a String there.
		if ((Boolean) paramRow.get("IS_DEFINED")) {
			List<String> paramKeysStrValues = new ArrayList<>();
			paramValue = (String) paramRow.get("PARAM_VALUE");
			paramKeysStrValues = extractParamKey(paramRow, PARAM_REGEX);
			for (String paramKey: paramKeysStrValues) {
				paramValue = paramValue.replace("{"+ paramKey +"}", (String)paramValues.get(paramKey));
			}
			// literal braces are stored escaped as ;lcurl; and ;rcurl;
			paramValue = paramValue.replace(";lcurl;", "{").replace(";rcurl;", "}");
		} else {
			// Undefined rows are looked up by upper-cased name, so a row named limit needs the key
			// LIMIT; a missing key yields null and callers skip the row.
			paramValue = paramValues.containsKey(paramName.toUpperCase()) ? (String) paramValues.get(paramName.toUpperCase()) : null;
		}
		return paramValue;
	}

	public void setQueryParams(String[] queryParams) {
		this.queryParams = queryParams;
	}

	public void setBodyContent(HashMap<Object, Object> bodyContent) {
		this.bodyContent = bodyContent;
	}

	public HashMap<Object, Object> getHeaders() {
		return headers;
	}
	
	public void appendHeaders(HashMap<Object, Object> header) {
		// headers is null after the no-arg constructor or without a params DataObject, so this
		// needs loaded headers.
		headers.putAll(header);
	}

	public String[] getQueryParams() {
		return queryParams;
	}

	public HashMap<Object, Object> getBodyContent() {
		return bodyContent;
	}
}
