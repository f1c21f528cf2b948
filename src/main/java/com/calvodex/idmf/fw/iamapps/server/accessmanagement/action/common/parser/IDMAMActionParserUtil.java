/*
 * Static helpers that the parser implementations share: reading a value by a dotted path, turning
 * HTTP response content into JSON, and deciding success from the APPFwActionParserValues row for
 * the action's entity action id.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.directory.db.IDMDataHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMAMActionParserUtil
{
	/**
	 * Splits the path on dots, so "data.items" becomes the tokens "data" and "items", and passes
	 * them with the data to IDMDataHandler.getData.
	 */
	public static Object getData(String structure,Object data)
	{
		return IDMDataHandler.getData(data,new StringTokenizer(structure,"."));
	}
	
	// Parses the response content as a JSON object, falling back to a JSON array
	public static Object getRESTAPIResponse(IDMAMActionExecutorBean actionExecutorBean)
	{
		Object data = null;
		// The action response must be an HttpUtil.HttpResult; any other type throws a
		// ClassCastException.
		String dataContent = ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getContent();
		// Null content gives a null result.
		if(dataContent != null)
		{
			try
			{
				data = new JSONObject(dataContent);
			}
			catch(JSONException je)
			{
				// Content that is neither an object nor an array makes this throw JSONException,
				// which propagates to the caller.
				data = new JSONArray(dataContent);
			}
		}
		return data;
	}
	
	/**
	 * Status starts as true. For RESULT_TYPE 1000 it takes the HTTP result's isSuccess when
	 * CHECK_IS_SUCCESS is set. For 2000 it is whether the response is non-null when CHECK_IS_NULL
	 * is set. Any other type keeps true.
	 */
	public static boolean getResultStatus(IDMAMActionExecutorBean actionExecutorBean) throws DataAccessException
	{
		boolean status = true;
		Row parserValuesRow = (Row) DBUtil.getRowFromTable("APPFwActionParserValues","APP_ENTITY_ACTION_ID",actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId());
		if((long) parserValuesRow.get("RESULT_TYPE") == 1000L)
		{
			if((boolean) parserValuesRow.get("CHECK_IS_SUCCESS"))
			{
				status = ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).isSuccess();
			}
			// Checked after isSuccess, so a non-null pattern value forces true even when the
			// request failed.
			if(parserValuesRow.get("IF_ERROR_PATTERN_MATCHES")!=null)
			{
				status = true;
			}
		}
		else if((long) parserValuesRow.get("RESULT_TYPE") == 2000L)
		{
			if((boolean) parserValuesRow.get("CHECK_IS_NULL"))
			{
				status = actionExecutorBean.getActionResponse()!=null;
			}
		}
		return status;
	}
}
