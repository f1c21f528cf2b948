/*
 * Runs one ticketing-tool API action on the calling thread and returns its result as a JSON array.
 * executeRequest builds an action input from the app, entity, action and credential, turns retry
 * off, and applies property inputs and pagination only when they are present. It then registers an
 * execution entry without a queue and runs the process. The result is either the raw result array
 * or, when a status code is wanted, a single wrapper object holding the success flag, status code
 * and result. parseResponse maps an action's raw result onto the entity's attribute definitions.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.parsers;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFAPIRequestHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAPIRequestExecutionParser
{

	public static final Logger LOGGER = Logger.getLogger(APFAPIRequestExecutionParser.class.getName());

	public static APFAPIRequestExecutionParser getInstance()
	{
		return new APFAPIRequestExecutionParser();
	}

	public JSONArray executeRequest(Long appId, String entityName, String actionName, BaseCredential baseCredential, HashMap<String, Object> actionPropertyInputs,
			JSONArray nextPageDetails, JSONArray initialPageDetails, boolean needStatusCode)
	{
		APFActionInput actionInput = null;
		APFActionResult actionResult = null;
		APFActionBean action;
		try
		{
			actionInput = new APFActionInput(appId, entityName, actionName, baseCredential).build();
			// The action is run once here, with retry turned off on its input.
			actionInput.setActionRetry(false);

			if (!actionPropertyInputs.isEmpty())
			{
				APFAPIRequestHandler.setActionInputProps(actionInput, actionPropertyInputs);
			}

			// An empty initialPageDetails skips pagination entirely, so nextPageDetails has no
			// effect on such a call.
			if (!initialPageDetails.isEmpty())
			{
				APFAPIRequestHandler.setActionPagination(actionInput, nextPageDetails, initialPageDetails);
			}

			actionResult = new APFActionResult(null, actionInput.getAppEntityActionId());
			action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

			// The execution entry is recorded first, then executeProcess runs directly on this
			// thread.
			APFActionEngineUtil.addActionExecutionEntryWithoutQueue(action);
			action.executeProcess();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while executing the request :: " + e.getMessage(), e);
		}
		JSONArray responseArray = new JSONArray();
		if (needStatusCode)
		{
			JSONObject response = new JSONObject();
			response.put("IS_SUCCESS", actionResult.getResultStatus());
			response.put("STATUS_CODE", actionResult.getResultCode());
			// A single JSONObject result is wrapped into a one-element array so that RESULT holds
			// an array; any other result is stored as returned.
			response.put("RESULT", actionResult.getResult() instanceof JSONObject ? new JSONArray().put(actionResult.getResult()) : actionResult.getResult());
			responseArray.put(response);
		}
		else
		{
			// Without the status wrapper, a JSONObject result becomes the only element of the
			// array, and any other result is cast to JSONArray.
			responseArray = actionResult.getResult() instanceof JSONObject ? responseArray.put(actionResult.getResult()) : (JSONArray) actionResult.getResult();
		}
		return responseArray;
	}

	/**
	 * Maps the raw action result onto the attributes of the action's entity.
	 */
	public JSONArray parseResponse(APFActionInput actionInput, APFActionResult actionResult)
	{
		Object data = actionResult.getResult();
		try
		{
			APFAttributeBean attributeBuilder = new APFAttributeBean(actionInput.getAppEntityId()).build();

			// A null result stays null and ends as an empty array, and a single object is wrapped
			// before the attribute mapping. If the mapping throws, data keeps the raw result.
			data = data != null ? APFAttributeHandler.getJSONArrayFromResults(attributeBuilder, data instanceof JSONObject ? new JSONArray().put(data) : (JSONArray) data) : null;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while parsing the response for the ticketing tool :: " + e.getMessage(), e);
		}
		return data != null ? (JSONArray) data : new JSONArray();
	}
}
