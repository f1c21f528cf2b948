/*
 * Supplies a default access management module in which, apart from postAdd, each method does
 * nothing, returns null, returns true or returns an empty array, so a concrete module can extend
 * it and override only the hooks it needs. postAdd is the one behaviour it adds: after a new app
 * configuration is saved, it marks the request JSON as having its advanced settings populated and
 * asks APFAppHandler to create a default account-linking mapping from the ZOHO_DIRECTORY app to
 * that configuration.
 */
package com.calvodex.wsmfw.apf.module;

import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFBaseModuleImpl implements APFModuleInterface {
	
	/**
	 * Shared by all instances and used only to report failures in postAdd.
	 */
	private static Logger logger=Logger.getLogger(APFBaseModuleImpl.class.getName());

	@Override
	public void validateFormDetails(JSONObject json) throws Exception {
	}

	@Override
	public void preAdd(JSONObject jObj, boolean isEditMode, boolean trySavingData) throws Exception {
	}

	@Override
	public void postAdd(JSONObject jObj, boolean isEditMode, Long appConfigId) {
		try {
			// Runs only for a fresh add, not an edit, and only once per JSON object: the flag
			// written next makes a second postAdd call with the same jObj skip the mapping.
			if (!isEditMode && !jObj.has("AdvancedSettingPopulated")) {
				jObj.put("AdvancedSettingPopulated", true);
				JSONObject json = new JSONObject();
				json.put("TARGET_APP_CONFIG_ID", appConfigId);
				// The mapping pairs the new configuration as target with the app ID resolved for
				// the ZOHO_DIRECTORY key as source.
				json.put("SOURCE_APP_ID", APFAppHandler.getAppId("ZOHO_DIRECTORY"));
				APFAppHandler.setDefaultAccLinkingMapping(json);
			}
		} catch (Exception ex) {
			// A failure from the lookup or the mapping call is logged and swallowed, so the add is
			// not failed by this step, and the flag may already be set in jObj.
			logger.log(Level.SEVERE, "Error occurred while handling post add of the access management :: "+ex.getMessage(), ex);
		}
	}

	@Override
	public void disable(JSONObject jObj, boolean isAppDelete) throws Exception {
	}

	@Override
	public void handleAdvConfiguration(long appId, long appConfigId) {
	}

	@Override
	public void handleEntityAssignment(long appConfigId, String entityName, JSONArray aORTIds, JSONObject aAttributes,
			JSONArray iErrorJsonArr) {
	}

	@Override
	public void handleEntityUnAssignment(long appConfigId, String entityName, JSONArray aORTIds, JSONArray iErrorJsonArr) {
	}

	@Override
	public String getDefaultAttribForModule(long appId, String defaultAttribName) {
		return null;
	}

	@Override
	public void getModuleAppConfigProps(Long appId, String operation, JSONObject requestJSON, Boolean isSuccess, Boolean type) {
	}

	@Override
	public void getIDPConfigDetails(JSONObject idpConfig, JSONObject loginResponse) {
	}

	@Override
	public void getDefaultConfigParams(List<String> attributes) {
	}

	@Override
	public void constructIdpLoginUrl(Long appConfigId, JSONObject samlInfo, String loginName) {
	}

	@Override
	public boolean isAppAllowedForUserAccess(Long appId) {
		// By default every app is allowed for user access; a subclass restricts this by
		// overriding.
		return true;
	}

	@Override
	public String[] getModuleConfigParams() {
		// Returns an empty array rather than null, unlike the provisioning getters below.
		return new String[] {};
	}

	@Override
	public Long[] getModuleSupportedBit() {
		return new Long[] {};
	}

	@Override
	public JSONArray getAMProvisionedApplications(Long appConfigId) throws Exception {
		// The default provisioning lookups return null, so a module that does not override them
		// supplies no data.
		return null;
	}

	@Override
	public JSONObject getApplicationProvisioning(String capType) throws Exception {
		return null;
	}

	@Override
	public JSONObject getCreationTemplatesForProvision(Long appConfigId) throws Exception {
		return null;
	}

	@Override
	public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject deletedJSON, JSONObject object,
			List<String> attributeName) {
		return null;
	}
}
