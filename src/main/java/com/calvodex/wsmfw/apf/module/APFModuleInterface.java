/*
 * Declares the hooks an access management module supplies for app configuration: form validation,
 * the add steps preAdd and postAdd, disabling, entity assignment and unassignment, IdP and SAML
 * login details, and provisioning lookups. APFBaseModuleImpl gives a default no-op or fixed-value
 * version of each.
 */
package com.calvodex.wsmfw.apf.module;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFModuleInterface {
	
	void validateFormDetails(JSONObject jSON) throws Exception;

	/**
	 * isEditMode separates editing an existing configuration from a new add; an implementation may
	 * throw to stop the save.
	 */
	void preAdd(JSONObject jObj, boolean isEditMode, boolean trySavingData) throws Exception;

	/**
	 * Receives the ID of the saved configuration and declares no checked exception, so an
	 * implementation must handle its own failures.
	 */
	void postAdd(JSONObject jObj, boolean isEditMode, Long configId);

	void disable(JSONObject jObj, boolean isAppDelete) throws Exception;

	void handleAdvConfiguration(long appId, long appMapId);

	String getDefaultAttribForModule(long appId, String defaultAttribName);

	void handleEntityAssignment(long appMapId, String entityName, JSONArray aORTIds, JSONObject aAttributes, JSONArray iErrorJsonArr);

	void handleEntityUnAssignment(long appMapId, String entityName, JSONArray aORTIds, JSONArray iErrorJsonArr);

	void getModuleAppConfigProps(Long appId, String operation, JSONObject requestJSON, Boolean isSuccess, Boolean type);

	void getIDPConfigDetails(JSONObject response, JSONObject idpDetails);

	boolean isAppAllowedForUserAccess(Long appId);

	void getDefaultConfigParams(List<String> attributeName);

	void constructIdpLoginUrl(Long appMapId, JSONObject samlInfo, String loginName);

	String[] getModuleConfigParams();

	Long[] getModuleSupportedBit();

	JSONArray getAMProvisionedApplications(Long apastID) throws Exception;

	JSONObject getApplicationProvisioning(String appConfigId) throws Exception;

	JSONObject getCreationTemplatesForProvision(Long appConfigId) throws Exception;

	JSONObject getOldModuleConfiguration(Long appId, JSONObject deletedJSON, JSONObject object,
			List<String> attributeName);

}
