/*
 * Runs the user-level access-management actions: fetch-and-store, database lookup, create,
 * activate and deactivate. Each one follows the same steps. It finds the config's APP_ID, builds
 * the input for entity USER and the action name, creates a result keyed by the app entity action
 * ID, then builds and executes an IDMAccessManagementAction. Assign and unassign combine these
 * steps based on whether a user row already exists for the app.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.result.IDMAMActionResult;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import java.util.Iterator;

import org.json.JSONObject;

public class IDMAccessManagementActionsHandler {

	/**
	 * Property key that IDMAccessManagementAction reads to choose the execution service class.
	 */
	public static final String AMF_ACTION_EXECUTION_SERVICE = "AMF_ACTION_EXECUTION_SERVICE";

	/**
	 * Same as fetchAndStoreUser but passes no properties, so the action is built without them.
	 */
	public static void fetchAndStoreAllUsers(Long appConfigId) throws Exception {
		  Long appId = (Long)IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		  IDMAMActionInput actionInput = new IDMAMActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS").build();
		  IDMAMActionResult actionResult = new IDMAMActionResult(appConfigId, actionInput.getAppEntityActionId());
		  IDMAccessManagementAction action = new IDMAccessManagementAction(
				  actionInput.getAppActionExecutionId(),
				  actionInput,
				  actionResult
		  ).build();
		  action.execute();
	 }
	
	public static void fetchAndStoreUser(Long appConfigId, JSONObject properties) throws Exception {
		  Long appId = (Long)IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		  IDMAMActionInput actionInput = new IDMAMActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS", properties).build();
		  IDMAMActionResult actionResult = new IDMAMActionResult(appConfigId, actionInput.getAppEntityActionId());
		  IDMAccessManagementAction action = new IDMAccessManagementAction(
				  actionInput.getAppActionExecutionId(),
				  actionInput,
				  actionResult
		  ).build();
		  action.execute();
	 }

	/**
	 * Looks up the user first. If no row comes back, the user is created and then fetched and
	 * stored, so a local record exists afterwards. If a row is found, only ACTIVATE_USER runs,
	 * with the stored USER_ID as a URL property.
	 */
	public static void assignUserToApp(Long appConfigId, JSONObject properties) throws Exception {
		Row appUserRow = (Row) fetchUserFromDB(appConfigId, properties).getResult();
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
	 * Runs DEACTIVATE_USER only for a user that is already stored. If no row is found, nothing
	 * happens.
	 */
	public static void unAssignUserToApp(Long appConfigId, JSONObject properties) throws Exception {
		Row appUserRow = (Row) fetchUserFromDB(appConfigId, properties).getResult();
		if (appUserRow != null) {
			JSONObject urlProperties = new JSONObject();
			urlProperties.put("USER_ID", appUserRow.get("USER_ID"));
			updateUser(appConfigId, "DEACTIVATE_USER", urlProperties);
		}
	}

	/**
	 * Returns the result object so callers can read getResult(), which assign and unassign cast to
	 * Row, with null meaning not found.
	 */
	public static IDMAMActionResult fetchUserFromDB(Long appConfigId, JSONObject userProperties) throws Exception {
		Long appId = (Long)IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		IDMAMActionInput actionInput = new IDMAMActionInput(appId, appConfigId, "USER", "FETCH_DB_OBJECT", userProperties).build();
		IDMAMActionResult actionResult = new IDMAMActionResult(appConfigId, actionInput.getAppEntityActionId());
		IDMAccessManagementAction action = new IDMAccessManagementAction(
				actionInput.getAppActionExecutionId(),
				actionInput,
				actionResult
		).build();
		action.execute();
		return actionResult;
	}

	/**
	 * Builds the outgoing attributes from the entity's attribute mappings, one target name per
	 * mapping row. For example, a row with SOURCE_ATTRIBUTE_NAME LOGIN_NAME and
	 * TARGET_ATTRIBUTE_NAME userName adds {"userName": <the LOGIN_NAME value>}. properties.get
	 * throws if a mapped source key is missing, and that stops the create.
	 */
	public static void createUser(Long appConfigId, JSONObject properties) throws Exception {

		JSONObject userProperties = new JSONObject();

		Long appId = (Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		IDMAMActionInput actionInput = new IDMAMActionInput(appId, appConfigId, "USER", "CREATE_OBJECT", userProperties).build();
		IDMAMActionResult actionResult = new IDMAMActionResult(appConfigId, actionInput.getAppEntityActionId());

		DataObject mappingsDO = DBUtil.getDataObject("IDMFAppEntityAttributeMapping", "APP_ENTITY_ID", actionInput.getAppEntityId());
		Iterator<Row> mappingsItr = mappingsDO.getRows("IDMFAppEntityAttributeMapping");
		while (mappingsItr.hasNext()) {
			Row mappingRow = mappingsItr.next();
			userProperties.put((String) mappingRow.get("TARGET_ATTRIBUTE_NAME"), properties.get((String) mappingRow.get("SOURCE_ATTRIBUTE_NAME")));
		}

		IDMAccessManagementAction action = new IDMAccessManagementAction(
				actionInput.getAppActionExecutionId(),
				actionInput,
				actionResult
		).build();
		action.execute();
	}

	/**
	 * actionName picks the action row, for example ACTIVATE_USER or DEACTIVATE_USER. urlProperties
	 * go in as the fifth input argument, with null as the sixth.
	 */
	public static void updateUser(Long appConfigId, String actionName, JSONObject urlProperties) throws Exception {
		Long appId = (Long)IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		IDMAMActionInput actionInput = new IDMAMActionInput(appId, appConfigId, "USER", actionName, urlProperties, null).build();
		IDMAMActionResult actionResult = new IDMAMActionResult(appConfigId, actionInput.getAppEntityActionId());
		IDMAccessManagementAction action = new IDMAccessManagementAction(
				actionInput.getAppActionExecutionId(),
				actionInput,
				actionResult
		).build();
		action.execute();
	}

}
