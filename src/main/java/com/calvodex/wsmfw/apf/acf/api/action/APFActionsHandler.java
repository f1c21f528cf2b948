/*
 * Runs user-related actions for one app configuration. Each method looks up the app's APP_ID and
 * builds an APFActionInput for entity USER with a named action and, where given, the caller's JSON
 * converted to a map. It pairs that input with an APFActionResult keyed by the config id and
 * entity action id, then executes an APFActionBean built from both. The assign and unassign
 * methods first run FETCH_DB_OBJECT to read the stored user, then either create and fetch the user
 * or send ACTIVATE_USER or DEACTIVATE_USER carrying only USER_ID. No state is kept between calls.
 */
package com.calvodex.wsmfw.apf.acf.api.action;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import org.json.JSONObject;

public class APFActionsHandler {
	
	public static final String AMF_ACTION_EXECUTION_SERVICE = "AMF_ACTION_EXECUTION_SERVICE";

	/**
	 * To fetch and store All users.
	 * 
	 * @param appConfigId
	 * @throws Exception 
	 */
	public static void fetchAndStoreAllUsers(Long appConfigId) throws Exception {
		// The resolved APP_ID and the config id together select which app the USER action runs
		// against, and every method here repeats this lookup.
		Long appId = (Long)APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS").build();
		APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
		APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();
		action.execute();
	}
	
	/**
	 * To fetch and store a user.
	 * 
	 * @param appConfigId
	 * @param properties
	 * @throws Exception 
	 */
	public static void fetchAndStoreUser(Long appConfigId, JSONObject properties) throws Exception {
		Long appId = (Long)APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		// Passes the caller's JSON properties as a map, which the variant above omits.
		APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS", APFCommonUtil.convertJSONToHashMap(properties)).build();
		APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
		APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();
		action.execute();
	}
	
	/**
	 * To assign a user to an application.
	 * 
	 * @param appConfigId
	 * @param properties
	 * @throws Exception
	 */
	public static void assignUserToApp(Long appConfigId, JSONObject properties) throws Exception {
		// The stored user is read from the result object that fetchUserFromDB returns. A null
		// result means no stored row, so the user is created and then fetched back with the same
		// properties; otherwise the existing USER_ID is sent with ACTIVATE_USER.
		Row appUserRow = (Row)fetchUserFromDB(appConfigId, properties).getResult();
		if (appUserRow == null) {
			createUser(appConfigId, properties);
			fetchAndStoreUser(appConfigId, properties);
		} else {
			JSONObject urlProperties = new JSONObject();
			urlProperties.put("USER_ID", appUserRow.get("USER_ID"));
			updateUser(appConfigId, "ACTIVATE_USER", urlProperties);
		}
	}
	
	/**
	 * To unassign a user from an application.
	 * 
	 * @param appConfigId
	 * @param properties
	 * @throws Exception
	 */
	public static void unAssignUserToApp(Long appConfigId, JSONObject properties) throws Exception {
		// When no stored row is found nothing is done, so unassigning an unknown user is a no-op
		// rather than an error.
		Row appUserRow = (Row)fetchUserFromDB(appConfigId, properties).getResult();
		if (appUserRow != null) {
			JSONObject urlProperties = new JSONObject();
			urlProperties.put("USER_ID", appUserRow.get("USER_ID"));
			updateUser(appConfigId, "DEACTIVATE_USER", urlProperties);
		}
	}
	
	/**
	 * To fetch a user from DB.
	 * 
	 * @param appConfigId
	 * @param userProperties
	 * @return APFActionResult
	 * @throws Exception 
	 */
	public static APFActionResult fetchUserFromDB(Long appConfigId, JSONObject userProperties) throws Exception {
		Long appId = (Long)APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_DB_OBJECT", APFCommonUtil.convertJSONToHashMap(userProperties)).build();
		APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
		APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();
		action.execute();
		// The same result object handed to the bean is returned, so callers read whatever the
		// executed action placed in it; assignUserToApp and unAssignUserToApp cast its getResult()
		// to a Row.
		return actionResult;
	}
	
	/**
	 * To create a user in the application.
	 * 
	 * @param appConfigId
	 * @param userProperties
	 * @throws Exception
	 */
	public static void createUser(Long appConfigId, JSONObject userProperties) throws Exception {
		Long appId = (Long)APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "CREATE_OBJECT", APFCommonUtil.convertJSONToHashMap(userProperties)).build();
		APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
		APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();
		action.execute();
	}
	
	/**
	 * To update a user in the application.
	 * 
	 * @param appConfigId
	 * @param actionName
	 * @param urlProperties
	 * @throws Exception
	 */
	public static void updateUser(Long appConfigId, String actionName, JSONObject urlProperties) throws Exception {
		Long appId = (Long)APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		// Uses a constructor with an extra null argument, unlike the other methods; the action
		// name comes from the caller, such as ACTIVATE_USER or DEACTIVATE_USER.
		APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", actionName, APFCommonUtil.convertJSONToHashMap(urlProperties), null).build();
		APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
		APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();
		action.execute();
	}
}
