/*
 * Rewrites a built request in place so that it fetches the next page for a given token. The
 * APFAPIValues row for the input's URL id holds NEXT_TOKEN_REQUEST_STRUCTURE, a ';;'-separated
 * string. Its first field is a code that selects the rewrite and its later fields configure it.
 * Depending on the code, the URL builder's absolute URL, the API builder's query params or its
 * body content is replaced, so the change stays on the builder for the request that follows.
 */
package com.calvodex.wsmfw.apf.acf.core.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.util.JSONMergeUtil;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionExecutorHandler {

	private static final Logger LOGGER = Logger.getLogger(APFActionExecutorHandler.class.getName());

	public static void setNextToken(APFActionBuilderBean actionBuilderBean, String nextToken) throws Exception {

		Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionBuilderBean.getActionInput().getURLId());
		String value = (String) urlValuesRow.get("NEXT_TOKEN_REQUEST_STRUCTURE");

		String[] dataValue = value.split(";;");
		LOGGER.log(Level.INFO, "Going to construct next token value for :: "+value);
		switch (dataValue[0]) {
		
		case "1000":
			APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
			// Code 1000 appends the token to the base URL, then reapplies the credential's URL
			// keys to the result.
			urlBuilder.setAbsoluteURL(urlBuilder.getBaseURL() + nextToken);
			urlBuilder.processBaseURL(APFCredentialUtil.getURLKeys(actionBuilderBean.getActionInput().getCredentialId(), actionBuilderBean.getActionInput().getAppConfigId()));
			break;

		case "1001":
			urlBuilder = actionBuilderBean.getURLBuilder();
			// Code 1001 takes the token as the complete URL.
			urlBuilder.setAbsoluteURL(nextToken);
			break;
			
		case "1002":
			// Code 1002: field two describes an attribute, and its name picks the query param. Its
			// path is applied to the param's JSON value and the result is merged back into that
			// value; only the first matching name is changed before the method returns.
			HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel(dataValue[1]);
			String attributeName = attributeModel.get("ATTRIBUTE_NAME");
			APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
			String[] queryParams = apiBuilder.getQueryParams();
			for (int itr = 0; itr < queryParams.length; itr += 2) {
				if (attributeName.equalsIgnoreCase(queryParams[itr])) {
					JSONObject valueJSON = new JSONObject(queryParams[itr + 1]);
					Object attributeValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), valueJSON);
					JSONObject queryParamsJSON = new JSONObject(JSONMergeUtil.merge(valueJSON.toString(), attributeValue.toString()));
					queryParams[itr + 1] = queryParamsJSON.toString();
					apiBuilder.setQueryParams(queryParams);
					return;
				}
			}
			break;

		case "1003":
			apiBuilder = actionBuilderBean.getApiBuilder();
			queryParams = apiBuilder.getQueryParams();
			ArrayList<String> wordList = new ArrayList<>(Arrays.asList(queryParams));
			// Code 1003: field two is 'set<ToBeRemoved>drop'. For example, params [a,1,cursor,x]
			// with 'cursor<ToBeRemoved>a' lose a and 1, then cursor's value becomes the token. The
			// value is removed by index before the name so that the index is still valid.
			String[] paramArray = dataValue[1].split("<ToBeRemoved>");
			if (paramArray.length > 1) {
				int paramIndex = wordList.indexOf(paramArray[1]);
				if (paramIndex >= 0) {
					wordList.remove(paramIndex + 1);
					wordList.remove(paramArray[1]);
				}
			}
			int paramIndex = wordList.indexOf(paramArray[0]);
			// A name that is not present is appended together with the token.
			if (paramIndex < 0) {
				wordList.add(paramArray[0]);
				wordList.add(nextToken);
			} else {
				wordList.set(paramIndex + 1, nextToken);
			}
			apiBuilder.setQueryParams(wordList.toArray(new String[0]));
			break;
		
		case "1004":
			apiBuilder = actionBuilderBean.getApiBuilder();
			queryParams = apiBuilder.getQueryParams();
			// Code 1004 applies each later field's attribute path to every param whose name
			// matches, without using the token.
			for (int i = 1; i < dataValue.length; i++) {
				attributeModel = JSONTransformerUtil.getAttributeModel(dataValue[i]);
				attributeName = attributeModel.get("ATTRIBUTE_NAME");
				for (int itr = 0; itr < queryParams.length; itr += 2) {
					if (attributeName.equalsIgnoreCase(queryParams[itr])) {
						queryParams[itr + 1] = String.valueOf(JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), queryParams[itr + 1]));
					}
				}
			}
			apiBuilder.setQueryParams(queryParams);
			break;
		
		case "1005":
			urlBuilder = actionBuilderBean.getURLBuilder();
			apiBuilder = actionBuilderBean.getApiBuilder();			
			// Code 1005 sets the URL to field two and replaces the whole body with one entry,
			// named by field three, that holds the token.
			urlBuilder.setAbsoluteURL(dataValue[1]);			
			HashMap<Object, Object> bodyContent = new HashMap<>();	
			bodyContent.put(dataValue[2],nextToken);
			apiBuilder.setBodyContent(bodyContent);
			break;
		
		default:
			// Unknown codes leave the request unchanged.
			LOGGER.log(Level.INFO, "Logic is not found to construct next token value for :: "+value);
			break;
		}
	}
}
