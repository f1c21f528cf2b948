package com.calvodex.idmf.fw.iamapps.server.impl;

import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for modules; provides default implementations
 * of the module methods.
 */
public class IDMBaseAppModuleImpl implements IDMAppModuleInterface {

	/**
	 * no validation to be done by default
	 */
	@Override
	public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception {
		return;
	}
	
	/**
	 * module independent pre-add operation;
	 * allows module to do any necessary changes to app configuration json
	 * @param configParams
	 * @param isUpdateConfig
	 * @param isCustomApp
	 */
	@Override
	public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
		// configParams is left unchanged by default.
		return;
	}

	/**
	 * module independent post-add operation
	 * @param configParams
	 * @param isUpdateConfig
	 * @param configId
	 */
	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
		return;
	}

	@Override
	public void disable(JSONObject configParams) {
		return;
	}

	@Override
	public void handleAdvConfiguration(long appId, long appConfigId) {
		return;
	}

	@Override
	public void handleEntityAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS,
			JSONArray errorsArray) {
		// errorsArray is left untouched, so the default reports no errors.
		return;
	}

	@Override
	public void handleEntityUnAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS,
			JSONArray errorsArray) {
		// Unassignment is a no-op and adds nothing to errorsArray.
		return;
	}

	/**
	 * do nothing
	 */
	@Override
	public String getDefaultAttribForModule(long appId, String defAttributeColumn) {
		return null;
	}

	@Override
	public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps) {
		return;
	}

	/**
	 * does nothing; override when specific handling is needed
	 */
	@Override
	public void getIDPConfigDetails(JSONObject request, JSONObject idpDetails) {
		return;
	}

	@Override
	public void getDefaultConfigParams(List<String> defaultConfigParams) {
		return;
	}

	@Override
	public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mappedUsername) {
		return;
	}

	@Override
	public boolean isAppAllowedForUserAccess(Long appConfigId) {
		// Access is allowed unless a module overrides this.
		return true;
	}

	@Override
	public String[] getModuleConfigParams() {
		// Returns a new empty array on each call, never null.
		return new String[] {};
	}

	@Override
	public Long[] getModuleSupportedBit() {
		// Returns a new empty array on each call, never null.
		return new Long[] {};
	}

}
