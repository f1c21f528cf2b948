/*
 * Builds the headers, query parameters and body for an API call from the APPFwAPIURLParams rows
 * that the URL builder supplies, selecting each kind by PARAM_TYPE. The constructors load headers
 * and query parameters at once. The body is filled only by loadBodyContent or setBodyContent. When
 * the URL builder has no params DataObject, all three stay null. A value is either fixed in its
 * row, with {key} placeholders, or supplied by the caller under the upper-cased param name.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMAccessManagementOAuthHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class IDMAPIBuilder implements Serializable
{
	private DataObject paramsDO = null;
	private JSONObject headers = null;
	/**
	 * Flat array of alternating names and values, for example ["limit","50","filter","x"].
	 */
	private String[] queryParams = null;
	private JSONObject bodyContent = null;
	
	public IDMAPIBuilder()
	{
		
	}
	
	/**
	 * Loads with empty value objects, so any header or parameter that needs a caller value or
	 * placeholder keys throws a JSONException.
	 */
	public IDMAPIBuilder(IDMAPIURLBuilder urlBuilder) throws DataAccessException
	{
		paramsDO = urlBuilder.getParamsDO();
		if(paramsDO != null)
		{
			loadHeaders();
			loadQueryParams();
		}
	}
	
	public IDMAPIBuilder(IDMAPIURLBuilder urlBuilder,JSONObject paramValues) throws DataAccessException
	{
		paramsDO = urlBuilder.getParamsDO();
		if(paramsDO != null)
		{
			loadHeaders();
			loadQueryParams(paramValues);
		}
	}
	
	public IDMAPIBuilder(IDMAPIURLBuilder urlBuilder,JSONObject headerValues,JSONObject paramValues) throws DataAccessException
	{
		paramsDO = urlBuilder.getParamsDO();
		if(paramsDO != null)
		{
			loadHeaders(headerValues);
			// A null paramValues falls back to the empty-object loader.
			if(paramValues == null)
			{
				loadQueryParams();
			}
			else
			{
				loadQueryParams(paramValues);
			}
		}
	}
	
	private void loadHeaders() throws DataAccessException
	{
		loadHeaders(new JSONObject());
	}
	
	private void loadHeaders(JSONObject headerValues) throws DataAccessException
	{
		headers = new JSONObject();
		Iterator<Row> headersItr = paramsDO.getRows("APPFwAPIURLParams",new Criteria(Column.getColumn("APPFwAPIURLParams","PARAM_TYPE"),IDMAccessManagementOAuthHandler.HEADERS,0));
		while(headersItr.hasNext())
		{
			Row headerRow = headersItr.next();
			String headerName = (String) headerRow.get("PARAM_NAME");
			// A repeated header name keeps only the last value, because put replaces the earlier
			// one.
			headers.put(headerName,getParamValue(headerRow,headerName,headerValues));
		}
	}
	
	private void loadQueryParams() throws DataAccessException
	{
		loadQueryParams(new JSONObject());
	}
	
	/**
	 * Unlike headers, repeated names are kept as separate pairs in the order the rows are
	 * returned.
	 */
	private void loadQueryParams(JSONObject paramValues) throws DataAccessException
	{
		ArrayList<String> paramsList = new ArrayList<>();
		Iterator<Row> paramsItr = paramsDO.getRows("APPFwAPIURLParams",new Criteria(Column.getColumn("APPFwAPIURLParams","PARAM_TYPE"),IDMAccessManagementOAuthHandler.QUERY_PARAMS,0));
		while(paramsItr.hasNext())
		{
			Row paramRow = paramsItr.next();
			String paramName = (String) paramRow.get("PARAM_NAME");
			paramsList.add(paramName);
			paramsList.add(getParamValue(paramRow,paramName,paramValues));
		}
		queryParams = paramsList.toArray(new String[0]);
	}
	
	/**
	 * Uses PARAM_VALUE as it stands, without placeholder substitution. It calls paramsDO directly,
	 * so it throws a NullPointerException when the builder had no params.
	 */
	public void loadBodyContent() throws DataAccessException
	{
		JSONObject bodyContent = new JSONObject();
		Iterator<Row> paramsItr = paramsDO.getRows("APPFwAPIURLParams",new Criteria(Column.getColumn("APPFwAPIURLParams","PARAM_TYPE"),IDMAccessManagementOAuthHandler.BODY_CONTENT,0));
		while(paramsItr.hasNext())
		{
			Row paramRow = paramsItr.next();
			bodyContent.put((String) paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE"));
		}
		// With no body rows, keeps any body set earlier through setBodyContent.
		this.bodyContent = bodyContent.length()>0 ? bodyContent : this.bodyContent;
	}
	
	/**
	 * Example: PARAM_VALUE "Bearer {token}", PARAM_KEYS "token", paramName "Authorization" and
	 * paramValues {"AUTHORIZATION":{"token":"abc"}} give "Bearer abc". A missing object or key
	 * throws a JSONException.
	 */
	private String getParamValue(Row paramRow,String paramName,JSONObject paramValues)
	{
		String paramValue;
		// A null IS_DEFINED throws a NullPointerException on unboxing.
		if((Boolean) paramRow.get("IS_DEFINED"))
		{
			paramValue = (String) paramRow.get("PARAM_VALUE");
			String paramKeysStr = (String) paramRow.get("PARAM_KEYS");
			if(paramKeysStr != null)
			{
				// Substitute each {key} placeholder with its supplied value
				JSONObject paramKeysValues = paramValues.getJSONObject(paramName.toUpperCase());
				// Keys are not trimmed, so "a, b" looks up " b".
				String[] paramKeys = paramKeysStr.split(",");
				for(String paramKey : paramKeys)
				{
					paramValue = paramValue.replace("{"+paramKey+"}",paramKeysValues.getString(paramKey));
				}
			}
		}
		else
		{
			// A param that is not defined takes the caller's string stored under the upper-cased
			// name.
			paramValue = paramValues.getString(paramName.toUpperCase());
		}
		return paramValue;
	}
	
	public void setBodyContent(JSONObject bodyContent)
	{
		this.bodyContent = bodyContent;
	}
	
	public JSONObject getHeaders()
	{
		return headers;
	}

	public String[] getQueryParams()
	{
		return queryParams;
	}

	public JSONObject getBodyContent()
	{
		return bodyContent;
	}
}
