/*
 * Checks the access-management app's configuration and handles the steps after it is saved.
 * Assignments and unassignments of users in the app are passed on to the user entity as create or
 * delete provisioning. Form validation runs a live authentication against the submitted parameters
 * before anything is stored. After the app is added, its configuration parameters are saved first
 * and only then is app information fetched, because fetching depends on the stored parameters.
 * Failures after the add and during assignment are logged and not rethrown, so callers cannot see
 * them.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement;

import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthException;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.event.IDMAccessManagementEventsHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAccessManagementAppModuleImpl extends IDMBaseAppModuleImpl {

	private static Logger logger = Logger.getLogger(IDMAccessManagementAppModuleImpl.class.getName());

	private static final String[] CONFIG_PARAMS = {
			"STATE_ID",
			"EMAIL",
			"PASSWORD"
	};

	/**
	 * Authenticates with the submitted parameters. If the failure's cause is an auth exception, a
	 * new bare exception is thrown in its place, so the caller sees the rejection but not its
	 * cause. Any other exception is rethrown unchanged.
	 */
	@Override
	public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception {
		try {
			IDMAccessManagementAuthHandler.authenticate(configParams);
		} catch(Exception e) {
			Throwable throwable = e.getCause();
			if (throwable instanceof IDMAccessManagementAuthException) {
				//TODO - Implement proper exception handling class
				throw new Exception();
			}
			throw e;
		}
	}

	/**
	 * The order matters: parameters are written through the app's auth handler before events are
	 * fetched for the same appConfigId. Any exception from either step is only logged, and the add
	 * itself is not undone.
	 */
	@Override
	public void postAdd(JSONObject appConfigParams, boolean isUpdateConfig, Long appConfigId) {
		try {
			//add or update config params
			IDMAccessManagementHandler.addOrUpdateAppConfigParams(appConfigId,appConfigParams);

			//fetch and store app information
			IDMAccessManagementEventsHandler.fetchAndStoreAppInformations(appConfigId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while handling post add of the access management :: " + e.getMessage(), e);
		}
	}

	/**
	 * Any name that is a constant of EntityMapping is accepted, and each accepted name goes to the
	 * same user entity. Every selected ID is provisioned with CREATE_USER. An unknown name is
	 * logged and then handled by the catch below, so errorsArray is not filled for it.
	 */
	@Override
	public void handleEntityAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray) {
		try {
			if (!EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entitySelected)) {
				logger.log(Level.INFO, "Unknown entity type :: {0}", entitySelected);
				throw new Exception("Unknown entity type");
			}
			IDMAppEntityInterface applicationEntityInst = IDMAccessManagementUserEntityImpl.getInstance();
			applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, IDMSCIMHandler.SCIM_OPERATION.CREATE_USER, errorsArray);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while handling entity assignment :: " + e.getMessage(), e);
		}
	}

	/**
	 * Mirrors assignment but provisions with DELETE_USER. Unknown entity names and any other
	 * exception are only logged.
	 */
	@Override
	public void handleEntityUnAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray) {
		try {
			if (!EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entitySelected)) {
				logger.log(Level.INFO, "Unknown entity type :: {0}", entitySelected);
				throw new Exception("Unknown entity type");
			}
			IDMAppEntityInterface applicationEntityInst = IDMAccessManagementUserEntityImpl.getInstance();
			applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, IDMSCIMHandler.SCIM_OPERATION.DELETE_USER, errorsArray);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while handling entity unassignment :: " + e.getMessage(), e);
		}
	}
}
