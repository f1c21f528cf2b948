/*
 * Runs the default REST build and then rewrites pagination query parameters. The input's
 * properties carry PARAM_KEY, a comma-separated list of parameter names. For those names,
 * constructQueryParam loads the stored value templates for the app and URL. getParamValue then
 * fills their %KEY% placeholders from the input's param values, and the name and value pair is
 * appended to the API bean's query params. It logs under the parent class's logger name.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl.ticketingtool;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.impl.APFActionRESTAPIBuilderImpl;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionQueryPaginationBuilderImpl extends APFActionRESTAPIBuilderImpl
{
	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIBuilderImpl.class.getName());
	
	@Override
	public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception
	{
		try
		{
			// The parent records its own failure on the bean and returns normally, so this method
			// continues even when the API bean was not built.
			super.doBuild(actionBuilderBean);												//Super call for RestAPIimpl.
			APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
			
			APFActionInput actionInput = actionBuilderBean.getActionInput();					//Fetches params set in input for pagination.
			HashMap<Object, Object> actionParamKey = actionInput.getProperties();
			String paramKey = (String)actionParamKey.getOrDefault("PARAM_KEY", "");
			// PARAM_KEY is removed from the properties after it is read, so a second build on the
			// same input finds no key and skips the rewrite.
			actionParamKey.remove("PARAM_KEY");
			if(!paramKey.isEmpty())
			{
				constructQueryParam(paramKey, actionInput, apiBuilder);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in builder :: "+e.getMessage(), e);
			
			actionBuilderBean.setException(e);
		}
	}
	
	public void constructQueryParam(String paramName,APFActionInput actionInput,APFAPIBean apiBuilder) throws Exception
	{
		String paramValue = "";
		Criteria paramCrit = new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), actionInput.getAppId(), 0);
		paramCrit = paramCrit.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), actionInput.getURLId(), 0));
		// The names are split on commas without trimming, so "offset,limit" matches two names but
		// "offset, limit" looks for " limit".
		paramCrit = paramCrit.and(new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_NAME"), paramName.split(","), 8,false));
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFAPIURLs"));
		query.setCriteria(paramCrit);
		// Joins each URL row to its parameter rows on URL_ID and selects every column of the
		// parameter table.
		query.addJoin(new Join("APFAPIURLs", "APFAPIURLParams", new String[] { "URL_ID" }, new String[] { "URL_ID" }, 2));
		query.addSelectColumn(Column.getColumn("APFAPIURLParams", "*"));
		
		DataObject paramDO = CommonUtil.getPersistence().get(query);
		Iterator<Row> paramRows = paramDO.getRows("APFAPIURLParams");				//Get PARAM_NAME AND PARAM_VALUE from APFAPIURLParams for the given pagination keys.
		while (paramRows.hasNext())
		{
			Row paramRow = paramRows.next();
			String name = (String)paramRow.get("PARAM_NAME");
			Long paramType = (Long) paramRow.get("PARAM_TYPE");
			paramValue = (String) paramRow.get("PARAM_VALUE");
			HashMap<Object, Object> params = new HashMap<Object, Object>();
			// Only rows whose PARAM_TYPE equals QUERY_PARAMS change the query params. Other rows
			// are read and ignored.
			if(APFAMCommonUtil.QUERY_PARAMS.equals(paramType))
			{
				params = actionInput.getParamValues();													//Values to substitute into PARAM_VALUE.
				String[] queryParam = apiBuilder.getQueryParams();
				// The copy is edited and written back as a new array. Each remove drops only the
				// first equal entry. For example, ["limit","10","offset","%OFFSET%"] with name
				// offset, template %OFFSET% and values {offset=20} becomes
				// ["limit","10","offset","20"].
				ArrayList<String> queryList = new ArrayList<String>(Arrays.asList(queryParam));	// Copy current query params to update them
				queryList.remove(name);
				queryList.remove(paramValue);
				queryList.add(name);
				queryList.add(getParamValue(params,paramValue));														//Fills placeholders in PARAM_VALUE with actual values
				apiBuilder.setQueryParams(queryList.toArray(new String[0]));
			}
		}
	}
	/**
	 * Each key is upper-cased and wrapped in percent signs before matching, so only upper-case
	 * placeholders are filled. Placeholders with no matching key stay in the text, and a null
	 * value throws NullPointerException.
	 */
	public String getParamValue(HashMap<Object, Object> params,String paramValue)						//Fills placeholders in PARAM_VALUE with actual values
	{
		for (Object paramKey : params.keySet())															//PARAM_VALUE will have fields to be replaced from the paramvalues eg %OFFSET%
		{
			// For example, {offset=40} turns "start=%OFFSET%" into "start=40".
			paramValue = paramValue.replace("%" + paramKey.toString().toUpperCase() + "%", params.get(paramKey).toString());
		}
		return paramValue;
	}
}
