/*
 * Exposes static JSON request handlers for configured applications: listing, reading, creating or
 * updating, enabling, deleting, assigning entities, and reading or saving per-directory account
 * mapping, SAML, OAuth and user-provisioning settings. Each handler reads fields from the request,
 * either JSON:API style data.id and data.attributes or flat keys. It runs authorization and
 * disabled-app checks through IDMAppHandler, hands storage and module logic to the handler
 * classes, and wraps results with JSONAPIUtil. Module behavior is driven by a bit mask:
 * getModulesBit maps module keys to bit values, and a module counts as enabled when all its bits
 * are set in the MODULES value. Most failures are logged and turned into null, an empty object or
 * an "errors" array built by getErrorObject.
 */
package com.calvodex.idmf.fw.iamapps.client;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLMetaDataUtil;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class gets the details required for IDM Apps Management.
 */

public class IDMAppsAPI extends IDMConstants {

	/**
	 * Shared logger; the handlers log caught exceptions at SEVERE through it.
	 */
	private static final Logger LOGGER = Logger.getLogger(IDMAppsAPI.class.getName());

	/**
	 * Lazily created by getInstance; every handler in the class is static, so no request state
	 * lives in this instance.
	 */
	private static IDMAppsAPI instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls return
	 * that same object.
	 */
	public static synchronized IDMAppsAPI getInstance() {
		if (instance == null) {
			instance = new IDMAppsAPI();
		}
		return instance;
	}

	/**
	 * This method returns the details of all the configured applications along with paging metadata
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDMAppConfigDetails(JSONObject request) throws Exception {
		// Stays null when the handler call or the HTTPS lookup throws. Otherwise data holds one
		// page of configs, and meta holds the paging info plus IS_HTTPS_ENABLED.
		JSONObject returnObj = null;
		try {
			JSONArray data = new JSONArray();
			JSONObject meta = new JSONObject();
			// Paging defaults to 25 rows on page 1 when PAGE_SIZE or PAGE_NUMBER is absent. SEARCH
			// and SORT_DETAILS are passed as null when absent, since optJSONObject returns null.
			// The handler fills data and meta in place.
			IDMAppConfigurationHandler.getAllAppConfigDetails(data, meta, request.optInt("PAGE_SIZE", 25),
					request.optInt("PAGE_NUMBER", 1), request.optJSONObject("SEARCH"), request.optJSONObject("SORT_DETAILS"));
			IDMAPIFactory.getInstance();
			// The return value of IDMAPIFactory.getInstance() above is discarded; only the static
			// getIdmApplicationsImpl result is used.
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			// Added to meta so the list response also says whether the access URL uses HTTPS; the
			// value comes from the product implementation, not from any stored config.
			meta.put("IS_HTTPS_ENABLED", idmApplicationsImpl.isHttpsEnabledInAccessUrl());
			returnObj = JSONAPIUtil.getResourceObject(data, meta);
			return returnObj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while getting application configuration details :: " + e.getMessage(), e);
		}
		return returnObj;
	}

	/**
	 * This method returns the configuration details of the configured app
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDMAppConfiguration(JSONObject request) throws Exception {
		JSONObject returnData = null;
		try {
			// data.id is required; a missing data object or id throws JSONException, which is
			// logged, and the method returns null.
			JSONObject data = request.getJSONObject("data");
			Long configId = data.getLong("id");
			// A disabled app is answered with the unauthorized error instead of its configuration.
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			JSONObject attributes = IDMAppConfigurationHandler.getconfigDataAsJSONObj(configId);
			returnData = JSONAPIUtil.getResourceObject(attributes);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception :: ", exp);
		}
		return returnData;
	}

	/**
	 * This method returns the details of the applications of the requested type
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDMApplicationDetails(JSONObject request) throws Exception {
		JSONObject returnData = null;
		try {
			// APP_TYPE defaults to "all" when absent and is passed unchanged to
			// IDMAppHandler.getApplications.
			String appType = request.optString("APP_TYPE", "all");
			JSONArray attributes = IDMAppHandler.getApplications(appType);
			returnData = JSONAPIUtil.getResourceObject(attributes);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception :: ", exp);
		}
		return returnData;
	}

	/**
	 * Ignores the request and wraps the application modules from IDMAppHandler as a resource;
	 * returns null if that lookup throws.
	 */
	public static JSONObject getIDMApplicationModules(JSONObject request) {
		JSONObject returnData = null;
		try {
			returnData = JSONAPIUtil.getResourceObject(IDMAppHandler.getApplicationModules());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting IDM Application modules :: " + e.getMessage(), e);
		}
		return returnData;
	}

	/**
	 * This method returns all available application categories
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDMAppCategories(JSONObject request) throws Exception {
		JSONObject returnData = null;
		try {
			// Wraps the category list as a resource; any exception leaves returnData null.
			returnData = JSONAPIUtil.getResourceObject(IDMAppHandler.getIDMAppCategories());
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception :: ", exp);
		}
		return returnData;
	}

	/**
	 * Builds one resource of type IDM_APP_ASSIGMENT_MODULE with id "current". Its attributes hold
	 * a true flag for each supported assignment module plus two capability flags. On error the
	 * empty object created here is returned.
	 */
	public static JSONObject getAvailableAssignmentModules(JSONObject request) {
		JSONObject resp = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			JSONArray moduleList = idmApplicationsImpl.getAvailableAssignmentModules();
			// A module name from the implementation is kept only if it names an
			// IDMAppHandler.EntityMapping constant. Unknown names are skipped, so valueOf never
			// sees them and cannot throw IllegalArgumentException.
			for (int i = 0; i < moduleList.length(); i++) {
				String entityName = moduleList.getString(i);
				if (EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entityName)) {
					IDMAppHandler.EntityMapping enumVal = IDMAppHandler.EntityMapping.valueOf(entityName);
					// Only true values are written, so a module absent from the list has no flag
					// at all rather than false.
					attributes.put(enumVal.getDefaultBooleanAttribute(), true);
				}
			}
			// Both capability flags come from the implementation and are added even when no module
			// name matched.
			attributes.put("ASSIGN_POLICY_WHILE_APP_ADDITION", IDMAPIFactory.getIdmApplicationsImpl().assignPolicyWhileAppAddition());
			attributes.put("IS_BULK_ASSIGNMENT_SUPPORTED", IDMAPIFactory.getIdmApplicationsImpl().isBulkAssignmentSupported());
			// The inner call builds a single resource from type, id and attributes; the outer call
			// wraps it as the response document.
			resp = JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject(IDMResources.ResourceType.IDM_APP_ASSIGMENT_MODULE.getResType(), "current", attributes, null));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching assignment modules :: " + e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * This method updates the configuration details of the application and return added/updated details
	 * 
	 * @param JSONObject request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject updateIDMAppConfigDetails(JSONObject request) throws Exception {
		// One method handles both cases: a data.id means an update of that config, and its absence
		// means a create. This array is only filled in the catch block, where every failure
		// becomes an error response, including validation exceptions thrown below with an i18n key
		// as message.
		JSONArray errorsArray = new JSONArray();
		try {
			JSONObject data = request.getJSONObject("data");
			Long configId = null;
			// Authorization and disabled checks apply only to updates, because a new config has no
			// id to check against.
			if (data.has("id")) {
				configId = data.getLong("id");
				if (!IDMAppHandler.isTechnicianAuthorizedForApp(configId, request)
						|| IDMAppHandler.isAppDisabled(configId)) {
					return getErrorObject("idmf.common.user.unauthorized");
				}
			}
			JSONObject attributes = data.getJSONObject("attributes");
			// relationships.app, when present, names the app being configured; otherwise appProps
			// is null and the app id is resolved further down.
			JSONObject appProps = data.has("relationships") ? data.getJSONObject("relationships").optJSONObject("app")
					: null;
			boolean isUpdateConfig = data.has("id");
			JSONObject appData = new JSONObject();
			// configParams is a separate copy made by reparsing attributes. Merged old values and
			// module changes therefore never reach attributes, which keeps only what the client
			// sent. Later checks on APPLICATION_NAME and DOMAIN_NAME, and the appData fields, read
			// that raw copy.
			JSONObject configParams = new JSONObject(attributes.toString());
			// Maps each module key to its bit value; the mask test (bit & enabled) == bit is
			// applied to it throughout this method.
			JSONObject modules = IDMAppHandler.getModulesBit();
			boolean hasModuleEdited = false;
			if (isUpdateConfig) {
				appData.put("APP_CONFIG_ID", data.getLong("id"));
				configParams.put("APP_CONFIG_ID", data.getLong("id"));
				// Recorded so that modules which are not enabled get disabled later only when the
				// client actually sent a MODULES value.
				hasModuleEdited = configParams.has("MODULES");
				JSONObject oldConfigProps = IDMAppHandler.getConfigProps(data.getLong("id"));
				// Uses the submitted MODULES if present and the stored one otherwise, so the
				// enabled set reflects the state after this update.
				Long enabledModules = configParams.has("MODULES") ? configParams.getLong("MODULES")
						: oldConfigProps.getLong("MODULES");
				List<String> moduleReplacableParams = new ArrayList<String>();
				for (Iterator<String> moduleKeys = modules.keys(); moduleKeys.hasNext();) {
					String key = moduleKeys.next();
					// Mask test example: with module bits A=1, B=2, C=4 and enabledModules 5, A
					// (1&5=1) and C (4&5=4) count as enabled, and B (2&5=0) does not.
					if ((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
						// module is enabled
						IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
						// Each enabled module adds the names of the parameters it supplies
						// defaults for; those names are not copied from the old config below.
						idmAppModuleInterface.getDefaultConfigParams(moduleReplacableParams);
					}
				}
				// Fills in each stored parameter the request did not send, so a partial update
				// keeps the rest of the config. A value sent in the request wins over the stored
				// one, and module-default names are left out.
				for (Iterator it = oldConfigProps.keys(); it.hasNext();) {
					String key = (String) it.next();
					if (!configParams.has(key) && !moduleReplacableParams.contains(key)) {
						configParams.put(key, oldConfigProps.get(key));
					}
				}
			}
			// The duplicate-name check runs only when the client sent APPLICATION_NAME. On create
			// appData has no APP_CONFIG_ID, so optLong passes 0 as the config to exclude.
			if (attributes.has("APPLICATION_NAME")
					&& IDMAppHandler.isApplicationNameExists(configParams.optString("APPLICATION_NAME", null),
							appData.optLong("APP_CONFIG_ID"))) {
				// The message is an i18n key; the catch block turns it into the error response.
				throw new Exception("idm.iamapps.edit_view.app_name_alredy_exsits");
			}
			IDMAPIFactory.getInstance();
			// The domain is validated only when the implementation asks for it and DOMAIN_NAME was
			// sent.
			if (IDMAPIFactory.getIdmApplicationsImpl().checkDomainNameValidation()
					&& attributes.has("DOMAIN_NAME")
					&& !CommonUtil.isValidDomainName(attributes.optString("DOMAIN_NAME", null))) {
				throw new Exception("idm.iamapps.edit_view.enter_valid_domain");
			}
			// IS_CUSTOM_APP must come from the request or, for an update, from the stored config
			// merged above. Otherwise getBoolean throws JSONException, which ends in an error
			// response.
			boolean isCustomApp = configParams.getBoolean("IS_CUSTOM_APP");
			// The app id is resolved in this order: the relationships app id, then the APP_ID
			// stored on the config for a custom-app update, then -1.
			Long appId = -1L;
			if (appProps != null) {
				// A relationships.app object without data.id throws here and ends in an error
				// response.
				appId = appProps.getJSONObject("data").getLong("id");
			} else if (isCustomApp && isUpdateConfig) {
				appId = (Long) IDMAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
			}

			// putOpt skips null values, so APPLICATION_NAME and DESCRIPTION are set only when
			// sent. The icon fields use optString without a default, which gives an empty string,
			// so they are always put.
			appData.putOpt("APP_ID", appId);
			appData.putOpt("APPLICATION_NAME", attributes.optString("APPLICATION_NAME", null));
			appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
			appData.putOpt("SP_SMALL_ICON", attributes.optString("SP_SMALL_ICON"));
			appData.putOpt("SP_BIG_ICON", attributes.optString("SP_BIG_ICON"));
			// Copies the resolved app id into configParams so validators and module hooks see it;
			// getLong succeeds because APP_ID was just put on appData.
			configParams.putOpt("APP_ID", appData.getLong("APP_ID"));
			
			IDMAppHandler.validateCommonFormFields(configParams, isUpdateConfig);
			// Read after validateCommonFormFields; on create MODULES must come from the request,
			// or getLong throws. Each enabled module then validates the same configParams.
			Long enabledModules = configParams.getLong("MODULES");
			for (Iterator<String> keys = modules.keys(); keys.hasNext();) {
				String key = keys.next();
				if ((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
					idmAppModuleInterface.validateFormDetails(configParams, isUpdateConfig);
				}
			}
			// For custom apps MODULES is rebuilt from the IS_SAML_ENABLED and IS_OAUTH_ENABLED
			// flags: the SAML_SSO bit, plus the OAUTH_SSO bit, or 0 when neither is set. The
			// preAdd and disable loop below tests enabledModules as it was read before this block.
			if (isCustomApp) {
				Long moduleBitValue = configParams.optBoolean("IS_SAML_ENABLED", false)
						? IDMAppHandler.getModuleBitValue("SAML_SSO")
						: 0;
				moduleBitValue = configParams.optBoolean("IS_OAUTH_ENABLED", false)
						? moduleBitValue + IDMAppHandler.getModuleBitValue("OAUTH_SSO")
						: moduleBitValue;
				configParams.put("MODULES", moduleBitValue);
				IDMAppHandler.addOrUpdateCustomAppData(configParams, isUpdateConfig);
				// After the custom app data is saved, APP_ID is read back from configParams,
				// giving 0 if absent, and that value becomes the app id for the remaining steps.
				appId = configParams.optLong("APP_ID");
				appData.put("APP_ID", appId);
			}
			// When the app's APP_NAME is "ad", compared case-insensitively, MODULES is replaced by
			// PWD_SYNC_MODULE_FLAG whatever bits were submitted.
			if (((String) IDMAppHandler.getAppDetails(appId, "APP_NAME")).equalsIgnoreCase("ad")) {
				configParams.put("MODULES", IDMAppHandler.PWD_SYNC_MODULE_FLAG);
			}
			// Every module implementation is looked up. Enabled ones get preAdd, and the others
			// get disable only when the request sent MODULES. On create hasModuleEdited is false,
			// so no module is disabled.
			for (Iterator<String> moduleKeys = modules.keys(); moduleKeys.hasNext();) {
				String key = moduleKeys.next();
				IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
				if ((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					// module is enabled
					idmAppModuleInterface.preAdd(configParams, isUpdateConfig, isCustomApp);
				} else if (hasModuleEdited) {
					idmAppModuleInterface.disable(configParams);
				}
			}
			// Saves appData and configParams together. A result of -1 yields null; otherwise the
			// response is the saved config reread from storage.
			configId = IDMAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);
			if (configId == -1) {
				return null;
			} else {
				return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configId));
			}
		} catch (Exception e) {
			// Prefers the cause's localized message, which may carry a JSON object with an
			// ERROR_CODE.
			String eMsg = e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getMessage();
			LOGGER.log(Level.SEVERE,
					"Exception occurred while updating application configuration details :: " + e.getMessage(), e);
			// The first error entry always holds the exception's own message; a second entry is
			// added below.
			errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
			// When eMsg parses as JSON, its ERROR_CODE is mapped through setIDMErrorMessage to an
			// i18n key; otherwise eMsg itself becomes the second message.
			if (isJSONValid(eMsg)) {
				JSONObject errorMsgObj = new JSONObject(eMsg);
				String customErrMsg = setIDMErrorMessage(errorMsgObj.optString("ERROR_CODE", null));
				errorsArray.put(JSONAPIUtil.getErrorObject(customErrMsg));
			} else {
				errorsArray.put(JSONAPIUtil.getErrorObject(eMsg));
			}
			// Returned instead of rethrowing, so the caller gets an error document for validation
			// and storage exceptions alike.
			return JSONAPIUtil.getErrorObject(errorsArray);
		}
	}

	/**
	 * This method update the app configuration status by configId
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject setIDMAppConfigStatus(JSONObject request) throws Exception {
		// Returned, still empty, only after a JSONException is caught; other exceptions propagate
		// to the caller.
		JSONObject resp = new JSONObject();
		try {
			Long configID = request.getJSONObject("data").getLong("id");
			if (!IDMAppHandler.isTechnicianAuthorizedForApp(configID, request)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			// IS_ENABLED defaults to true. Enabling an app that has SAML or OAuth SSO configured
			// is refused unless the access URL uses HTTPS; disabling skips this check.
			if (request.optBoolean("IS_ENABLED", true)
					&& (SSOSAMLHandler.isSSOConfiguredForApp(configID, false)
							|| IDMOAuthHandler.isOAuthSSOConfiguredForApp(configID, false))) {
				IDMAPIFactory.getInstance();
				// Reached only in the enable-with-SSO case checked above.
				if (!IDMAPIFactory.getIdmApplicationsImpl().isHttpsEnabledInAccessUrl()) {
					return getErrorObject("idm.configuration.application.sso.https_enabled");
				}
			}
			// A true result returns the reread config, and false returns the update-failure error.
			boolean isUpdated = IDMAppConfigurationHandler.setConfigStatus(configID,
					request.optBoolean("IS_ENABLED", true));
			if (isUpdated) {
				return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
			} else {
				return getErrorObject("idm.iamapps.update_status.failure.text");
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while setting application configuration status :: " + e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Applies IS_ENABLED to each id in SELECTED_CONFIG_IDS on its own, so one app's failure does
	 * not stop the others. The response always carries an errors array, which is empty when every
	 * app succeeded.
	 */
	public static JSONObject updateBulkAppConfigStatus(JSONObject request) throws Exception {
		JSONObject resp = new JSONObject();
		JSONArray errors = new JSONArray();
		// Messages are resolved to localized text here, because each per-app error pairs the
		// application name with ready text instead of passing a key.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		try {
			JSONArray selectedConfigIds = request.getJSONArray("SELECTED_CONFIG_IDS");
			for (int index = 0; index < selectedConfigIds.length(); index++) {
				// optLong returns 0 for an entry that is not a number.
				Long configID = selectedConfigIds.optLong(index);
				// The name is read before the checks so every error entry for this id can be
				// labeled with it.
				String appConfigName = (String) IDMAppHandler.getAppConfigProperty(
						configID, "APPLICATION_NAME");
				if (!IDMAppHandler.isTechnicianAuthorizedForApp(configID, request)) {
					errors.put(JSONAPIUtil.getErrorObject(appConfigName,
							rb.getString("idmf.common.user.unauthorized")));
				} else {
					if (request.optBoolean("IS_ENABLED", true)
							&& (SSOSAMLHandler.isSSOConfiguredForApp(configID, false)
									|| IDMOAuthHandler.isOAuthSSOConfiguredForApp(configID, false))) {
						IDMAPIFactory.getInstance();
						if (!IDMAPIFactory.getIdmApplicationsImpl().isHttpsEnabledInAccessUrl()) {
							errors.put(JSONAPIUtil.getErrorObject(appConfigName,
									rb.getString("idm.configuration.application.sso.https_enabled")));
							// Skips setConfigStatus for this app only; the loop moves on to the
							// next id.
							continue;
						}
					}
					boolean isUpdated = IDMAppConfigurationHandler.setConfigStatus(configID,
							request.optBoolean("IS_ENABLED", true));
					if (!isUpdated) {
						errors.put(JSONAPIUtil.getErrorObject(appConfigName,
								rb.getString("idm.iamapps.update_status.failure.text")));
					}
				}
			}
			// A base error is appended once, after the per-app entries, when any app failed.
			if (errors.length() > 0) {
				errors.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.update_status.failure.text"));
			}
		} catch (JSONException e) {
			// A JSONException ends the loop, but the errors collected before it are still
			// returned.
			LOGGER.log(Level.SEVERE,
					"Exception occurred while setting application configuration status :: " + e.getMessage(), e);
		}
		resp.put("errors", errors);
		return resp;
	}

	/**
	 * This method delete the app configuration by configId
	 * 
	 * @param JSONObject request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject deleteIDMAppConfigDetails(JSONObject request) throws Exception {
		// The same empty object is returned after a successful delete and after a logged
		// exception; only a refusal returns an error.
		JSONObject responseObj = new JSONObject();
		try {
			Long configID = request.getJSONObject("data").getLong("id");
			// Unauthorized technicians and disabled apps both get the unauthorized error.
			if (!IDMAppHandler.isTechnicianAuthorizedForApp(configID, request)
					|| IDMAppHandler.isAppDisabled(configID)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			IDMAppConfigurationHandler.deleteAppConfigData(configID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return responseObj;
	}

	/**
	 * Deletes each selected config that passes the checks and reports the others by application
	 * name; the response always carries an errors array.
	 */
	public static JSONObject deleteBulkAppConfigDetails(JSONObject request) throws Exception {
		JSONObject responseObj = new JSONObject();
		JSONArray errors = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		try {
			JSONArray selectedConfigIds = request.getJSONArray("SELECTED_CONFIG_IDS");
			for (int i = 0; i < selectedConfigIds.length(); i++) {
				Long configID = selectedConfigIds.optLong(i);
				String appConfigName = (String) IDMAppHandler.getAppConfigProperty(
						configID, "APPLICATION_NAME");
				if (!IDMAppHandler.isTechnicianAuthorizedForApp(configID, request)) {
					errors.put(JSONAPIUtil.getErrorObject(appConfigName,
							rb.getString("idmf.common.user.unauthorized")));
				} else if (IDMAppHandler.isAppDisabled(configID)) {
					errors.put(JSONAPIUtil.getErrorObject(appConfigName,
							rb.getString("idmf.iamapps.delete_app.error.disable_app")));
				} else {
					// Each config passing the checks is deleted at once; nothing here undoes
					// earlier deletions when a later id fails.
					IDMAppConfigurationHandler.deleteAppConfigData(configID);
				}
			}
			if (errors.length() > 0) {
				// Appended once, after the per-app entries, when at least one config was not
				// deleted.
				errors.put(JSONAPIUtil.getBaseErrorObject("idmf.iamapps.delete_app.error.unable_to_delete"));
			}
		} catch (Exception e) {
			// Any exception stops the loop; configs already deleted stay deleted, and the errors
			// gathered so far are returned.
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		responseObj.put("errors", errors);
		return responseObj;
	}

	/**
	 * This method helps to renew certificate
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject renewCertDetails(JSONObject request) {
		// Stays empty if APP_CONFIG_ID is missing or a step throws; otherwise it is replaced by
		// the SAML handler's result.
		JSONObject renewCertificateResponse = new JSONObject();
		try {
			String appName = request.optString("APP_NAME", null);
			// The config id is kept as a string because renewCertificate takes it that way; the
			// checks below read it again as a long.
			String appConfigId = String.valueOf(request.getLong("APP_CONFIG_ID"));
			if (!IDMAppHandler.isTechnicianAuthorizedForApp(request.getLong("APP_CONFIG_ID"), request)
					|| IDMAppHandler.isAppDisabled(Long.parseLong(appConfigId))) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			renewCertificateResponse = SSOSAMLHandler.renewCertificate(appName, appConfigId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while renewing certificate details :: " + e.getMessage(), e);
		}
		return renewCertificateResponse;
	}

	/**
	 * This method get the IDP configuration details
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDPConfigDetails(JSONObject request) {
		// Every supported module writes its IDP details into this one object. A key written by two
		// modules keeps the value from whichever comes later in the key order of getModulesBit's
		// object.
		JSONObject idpDetails = new JSONObject();
		try {
			String appName = request.optString("APP_NAME", null);
			Long availableModules = 0L;
			// APP_NAME is required: a null name throws at startsWith, is logged, and leaves
			// idpDetails empty. Names starting with custom_saml use the fixed mask 9 instead of a
			// stored SUPPORTED_MODULES_BIT.
			if (appName.startsWith("custom_saml")) {
				availableModules = 9L;
			} else {
				availableModules = (Long) IDMAppHandler.getAppProperty(
						IDMAppHandler.getAppId(appName), "SUPPORTED_MODULES_BIT");
			}
			JSONObject modules = IDMAppHandler.getModulesBit();
			for (Iterator<String> moduleKeys = modules.keys(); moduleKeys.hasNext();) {
				String key = moduleKeys.next();
				// A module contributes only when all of its bits are in the app's supported mask.
				if ((modules.getLong(key) & availableModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
					idmAppModuleInterface.getIDPConfigDetails(request, idpDetails);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting IDP configuration details :: " + e.getMessage(),
					e);
		}
		return idpDetails;
	}

	/**
	 * This method shows the form details for the respective app.
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getIDMAppFormDetails(JSONObject request) {
		JSONObject appDetails = null;
		try {
			// Reads the app id from data.id; the result is null when it is missing or the form
			// lookup throws.
			Long appID = request.getJSONObject("data").getLong("id");
			appDetails = IDMAppHandler.getFormDetails(appID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching app form section :: ", e);
		}
		return appDetails;
	}

	/**
	 * This method get the SP metadata details
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject parseSPMetadata(JSONObject request) {
		JSONObject resp = new JSONObject();
		JSONArray errorsArray = new JSONArray();
		try {
			// A missing SP_METADATA is passed on as null. A null or empty parse result becomes the
			// invalid_metafile error, and an exception leaves resp empty.
			String sp_metadata = request.optString("SP_METADATA", null);
			JSONObject parsedSPmetadata = SSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
			if (parsedSPmetadata == null || parsedSPmetadata.length() == 0) {
				errorsArray.put(
						JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
				resp.put("errors", errorsArray);
			} else {
				// On success the parsed object itself is the response, not wrapped as a resource.
				resp = parsedSPmetadata;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * This method gets the configuration details for the given entity.
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getEntityConfigDetails(JSONObject request) throws Exception {
		JSONObject responseData = new JSONObject();
		try {
			// With APP_CONFIG_ID the request concerns one config's assigned or unassigned
			// entities. Without it, the request concerns all entities of SELECTED_ENTITY, and no
			// disabled check is made.
			if (request.has("APP_CONFIG_ID")) {
				Long configID = request.getLong("APP_CONFIG_ID");
				if (IDMAppHandler.isAppDisabled(configID)) {
					return getErrorObject("idmf.common.user.unauthorized");
				}
				String dataFor = request.optString("DATA_FOR", null);
				String entitySelected = request.optString("SELECTED_ENTITY", null);
				IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
				// DATA_FOR must be present: null throws at equalsIgnoreCase and leaves the
				// response empty. Any value other than the two handled here also returns the empty
				// object.
				if (dataFor.equalsIgnoreCase("ASSIGNED_ENTITY")) {
					// getInstanceForEntity picks the per-entity implementation named by
					// SELECTED_ENTITY, which then answers for this config.
					responseData = idmApplicationsImpl.getInstanceForEntity(entitySelected)
							.getAssignedEntityDetails(configID, request);
				} else if (dataFor.equalsIgnoreCase("UNASSIGNED_ENTITY")) {
					responseData = idmApplicationsImpl.getInstanceForEntity(entitySelected)
							.getUnassignedEntityDetails(configID, request);
				}
			} else {
				IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
				String entitySelected = request.optString("SELECTED_ENTITY", null);
				responseData = idmApplicationsImpl.getInstanceForEntity(entitySelected).getAllEntityDetails(request);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while getting entity configuration details :: " + e.getMessage(), e);
		}
		return responseData;
	}

	public static JSONObject assignEntitiesToApp(JSONObject request) throws Exception {
		try {
			JSONArray errorsArray = new JSONArray();
			Long configID = request.getJSONObject("data").getLong("id");
			IDMAppHandler.assignEntitiesToApp(configID, request.optString("SELECTED_ENTITY", null),
					request.getJSONArray("SELECTED_ENTITY_IDS"), errorsArray);
			// The handler reports per-entity failures into errorsArray instead of throwing. Any
			// entry turns the response into an error object, and a generic base error is added
			// only if the handler did not set one.
			if (errorsArray != null && errorsArray.length() > 0) {
				if (!IDMCommonUtil.isBaseErrorObjectSet(errorsArray)) {
					errorsArray.put(JSONAPIUtil.getBaseErrorObject(
							"Error occurred while assigning user(s) to application."));
				}
				return JSONAPIUtil.getErrorObject(errorsArray);
			}
			// On success the response is the config reread after the assignment.
			return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while assigning :: " + e.getMessage(), e);
		}
		// Reached only after an exception was caught and logged.
		return null;
	}

	public static JSONObject unassignEntitiesToApp(JSONObject request) throws Exception {
		try {
			JSONArray errorsArray = new JSONArray();
			Long configID = request.getJSONObject("data").getLong("id");
			String selectedEntity = request.optString("SELECTED_ENTITY", null);
			IDMAppHandler.unassignEntitiesToApp(configID, selectedEntity,
					request.getJSONArray("SELECTED_ENTITY_IDS"), errorsArray);
			// Follows the same rules as assignEntitiesToApp: per-entity errors come from the
			// handler, a base error is added only when absent, and a caught exception gives null.
			if (errorsArray != null && errorsArray.length() > 0) {
				if (!IDMCommonUtil.isBaseErrorObjectSet(errorsArray)) {
					errorsArray.put(JSONAPIUtil.getBaseErrorObject(
							"Error occured while unassigning user(s) to application."));
				}
				return JSONAPIUtil.getErrorObject(errorsArray);
			}
			return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while unassigning :: ", e);
		}
		return null;
	}

	/**
	 * Assigns the entities in SELECTED_ENTITIES, an object mapping entity type to an id array, to
	 * every config id in SELECTED_APPS. Returns an error object if any app reported errors, the
	 * list of updated configs otherwise, or null after an exception.
	 */
	public static JSONObject assignAppsToEntities(JSONObject request) {
		JSONArray appDetailsArr = new JSONArray();
		try {
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			JSONArray errorsArray = new JSONArray();
			JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
			JSONArray applications = request.getJSONArray("SELECTED_APPS");
			long totalAssignedCount = 0;
			for (int i = 0; i < applications.length(); i++) {
				// errors is reset per app but not per entity type. After one entity type fails for
				// an app, each later entity type of that app adds another error entry under the
				// same app name.
				JSONArray errors = new JSONArray();
				long appConfigID = applications.getLong(i);
				for (Iterator<String> itr = entityMapping.keys(); itr.hasNext();) {
					String entityName = itr.next();
					JSONArray entityIds = entityMapping.getJSONArray(entityName);
					// Each call gets its own copy of the id array, so whatever the handler does
					// with it cannot carry over to the next app.
					IDMAppHandler.assignEntitiesToApp(appConfigID, entityName,
							new JSONArray(entityIds.toString()), errors);
					if (errors != null && errors.length() > 0) {
						// The application name for the error entry is read from this config's row
						// in IDMFAppConfig.
						Row appRow = (Row) DBUtil.getRowFromTable("IDMFAppConfig", "APP_CONFIG_ID", appConfigID);
						errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APPLICATION_NAME"),
								"Error occurred while assigning user(s) to application."));
					}
					totalAssignedCount += idmApplicationsImpl.getInstanceForEntity(entityName)
							.getAssignedEntityCount(appConfigID);
				}
				// Config details are collected for every app, but they are returned only when no
				// app failed.
				appDetailsArr.put(IDMAppConfigurationHandler.getconfigDataAsJSONObj(appConfigID));
			}
			if (errorsArray.length() > 0) {
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("Assignment operation failed for Application(s)."));
				return JSONAPIUtil.getErrorObject(errorsArray);
			}
			return JSONAPIUtil.getResourceObject(appDetailsArr);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Unassigning counterpart of assignAppsToEntities; it copies id arrays, keeps a per-app errors
	 * array and builds the error response by the same rules.
	 */
	public static JSONObject unassignAppsToEntities(JSONObject request) {
		JSONArray appDetailsArr = new JSONArray();
		try {
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			JSONArray errorsArray = new JSONArray();
			JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
			JSONArray applications = request.getJSONArray("SELECTED_APPS");
			long totalAssignedCount = 0;
			for (int i = 0; i < applications.length(); i++) {
				JSONArray errors = new JSONArray();
				long appConfigID = applications.getLong(i);
				for (Iterator<String> itr = entityMapping.keys(); itr.hasNext();) {
					String entityName = itr.next();
					JSONArray entityIds = entityMapping.getJSONArray(entityName);
					IDMAppHandler.unassignEntitiesToApp(appConfigID, entityName,
							new JSONArray(entityIds.toString()), errors);
					if (errors != null && errors.length() > 0) {
						Row appRow = (Row) DBUtil.getRowFromTable("IDMFAppConfig", "APP_CONFIG_ID", appConfigID);
						errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APPLICATION_NAME"),
								"Error occurred while unassigning user(s) to application."));
					}
					totalAssignedCount += idmApplicationsImpl.getInstanceForEntity(entityName)
							.getAssignedEntityCount(appConfigID);
				}
				appDetailsArr.put(IDMAppConfigurationHandler.getconfigDataAsJSONObj(appConfigID));
			}
			if (errorsArray.length() > 0) {
				errorsArray.put(JSONAPIUtil
						.getBaseErrorObject("Unassignment operation failed for Application(s)."));
				return JSONAPIUtil.getErrorObject(errorsArray);
			}
			return JSONAPIUtil.getResourceObject(appDetailsArr);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This method gets the advanced configuration details for the selected directory type.
	 * 
	 * @param request
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getAdvConfigDetails(JSONObject request) throws Exception {
		JSONObject data = new JSONObject();
		JSONObject attributes = new JSONObject();
		// Computed outside the try, so a failure while getting the default directory type
		// propagates instead of being logged.
		Long dirTypeId = request.optLong("DIRECTORY_TYPE_ID",
				IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId());
		try {
			// -1 marks a missing APP_ID or CONFIG_ID; with CONFIG_ID -1 no stored modules are
			// read.
			Long appId = request.optLong("APP_ID", -1);
			Long configId = request.optLong("CONFIG_ID", -1);
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			attributes.put("DIR_TYPE_LIST", IDMAppHandler.getDirectoryTypes());
			attributes.put("SELECTED_DIR_TYPE", dirTypeId);
			attributes.put("APP_ATTRIBUTES_LIST", IDMAttributeHandler.getAttributeListForApplication(appId));
			JSONObject modules = IDMAppHandler.getModulesBit();
			// MODULES is stored as text and parsed here; for a new config the mask is 0.
			Long enabledModules = configId != -1
					? Long.parseLong(IDMAppHandler.getAppConfigParams(configId, "MODULES"))
					: 0;
			for (Iterator<String> moduleKeys = modules.keys(); moduleKeys.hasNext();) {
				String key = moduleKeys.next();
				// Adds one SHOW_<module>_CONFIGURATION flag per module key. It is true only for an
				// existing config whose stored mask contains all of the module's bits.
				attributes.put("SHOW_" + key + "_CONFIGURATION",
						configId != -1 && (modules.getLong(key) & enabledModules) == modules.getLong(key));
			}
			// SCIM advanced configuration is decided per app by the implementation, separately
			// from the module mask.
			attributes.put("HAS_SCIM_ADVANCED_CONFIGURATION",
					IDMAPIFactory.getIdmApplicationsImpl().isScimAdvConfigSupported(appId));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while getting advanced configuration details :: " + e.getMessage(), e);
		}
		// Built after the try, so even when a step above throws, a resource with id dirTypeId and
		// whatever attributes were already added is returned.
		data.put("type", IDMResources.ResourceType.IDM_APP_ADV_CONFIGURATION.getResType());
		data.put("id", dirTypeId);
		data.put("attributes", attributes);
		return JSONAPIUtil.getResourceObject(data);
	}

	/**
	 * Returns one IDM_APP_ACC_LINKING resource per directory type. There is no try block, so any
	 * handler exception reaches the caller.
	 */
	public static JSONObject getAccountMappingDetails(JSONObject request) throws Exception {
		String resourceType = IDMResources.ResourceType.IDM_APP_ACC_LINKING.getResType();
		Long configId = request.optLong("CONFIG_ID", -1);
		Long appId = request.optLong("APP_ID", -1);
		if (IDMAppHandler.isAppDisabled(configId)) {
			return getErrorObject("idmf.common.user.unauthorized");
		}
		JSONArray data = new JSONArray();
		JSONArray directoryObjectList = IDMAppHandler.getDirectoryTypes();
		for (int i = 0; i < directoryObjectList.length(); i++) {
			Long dirTypeId = ((JSONObject) directoryObjectList.get(i)).getLong("DIRECTORY_TYPE_ID");
			JSONObject accMappingModelData = new JSONObject();
			accMappingModelData.put("type", resourceType);
			accMappingModelData.put("id", dirTypeId);
			JSONObject configParams = new JSONObject();
			// These flags are rebuilt for every directory. getSupportedForModId combines them with
			// the app and config ids to pick the module id used by the lookups below.
			configParams.put("IS_CUSTOM_APP", request.optBoolean("IS_CUSTOM_APP", false));
			configParams.put("IS_SSO_ENABLED", request.optBoolean("IS_SSO_ENABLED", false));
			Long supportedForModId = IDMAppHandler.getSupportedForModId(appId, configId, configParams);
			JSONObject accMappingData = IDMAttributeHandler.getAccountMappingData(configId, dirTypeId, appId,
					supportedForModId);
			JSONObject eachDirAccMappingAttr = new JSONObject();
			eachDirAccMappingAttr.put("SELECTED_DIR_ATTRIBUTES",
					IDMAttributeHandler.getMappedAttributeForDir(configId, dirTypeId, supportedForModId, appId));
			eachDirAccMappingAttr.put("DIR_ATTRIBUTES_LIST",
					IDMAttributeHandler.getAttributeListForDirectory(dirTypeId));
			eachDirAccMappingAttr.put("DIRECTORY_TYPE_ID", dirTypeId);
			eachDirAccMappingAttr.put("DIR_DEFAULT_SOURCE_ATTRIBUTE",
					IDMAttributeHandler.getDirDefaultSourceAttribute(dirTypeId));
			// These three keys are read with get, not opt, so getAccountMappingData must return
			// each of them or a JSONException propagates.
			eachDirAccMappingAttr.put("SELECTED_APP_ATTRIBUTE",
					accMappingData.get("TARGET_ATTRIBUTE_NAME"));
			eachDirAccMappingAttr.put("IS_AUTO_LINK_ENABLED",
					accMappingData.get("IS_AUTO_LINKING_ENABLED"));
			eachDirAccMappingAttr.put("INCLUDE_DOMAIN_NAME",
					accMappingData.get("INCLUDE_DOMAIN_NAME"));
			accMappingModelData.put("attributes", eachDirAccMappingAttr);
			data.put(accMappingModelData);
		}
		return JSONAPIUtil.getResourceObject(data);
	}

	/**
	 * Builds one IDM_APP_SSO_CONFIGURATION resource per directory type. Each one pairs the SAML
	 * response attributes chosen for that directory with the directory attributes offered for SAML
	 * responses.
	 */
	public static JSONObject getSSOConfigurationDetails(JSONObject request) throws Exception {
		String resourceType = IDMResources.ResourceType.IDM_APP_SSO_CONFIGURATION.getResType();
		Long configId = request.optLong("CONFIG_ID", -1);
		Long appId = request.optLong("APP_ID", -1);
		if (IDMAppHandler.isAppDisabled(configId)) {
			return getErrorObject("idmf.common.user.unauthorized");
		}
		JSONArray data = new JSONArray();
		JSONArray directoryObjectList = IDMAppHandler.getDirectoryTypes();
		for (int i = 0; i < directoryObjectList.length(); i++) {
			Long dirTypeId = ((JSONObject) directoryObjectList.get(i)).getLong("DIRECTORY_TYPE_ID");
			JSONObject ssoModelData = new JSONObject();
			ssoModelData.put("type", resourceType);
			ssoModelData.put("id", dirTypeId);
			JSONObject eachDirSSOConf = new JSONObject();
			eachDirSSOConf.put("SELECTED_RESPONSE_ATTRIBUTES",
					SSOSAMLHandler.getSAMLResponseAttributeForDir(configId, dirTypeId, appId));
			eachDirSSOConf.put("DIRECTORY_SAML_RESPONSE_ATTRIBUTES_LIST",
					IDMAttributeHandler.getDirAttributeListForSAMLResp(dirTypeId));
			eachDirSSOConf.put("DIRECTORY_TYPE_ID", dirTypeId);
			ssoModelData.put("attributes", eachDirSSOConf);
			data.put(ssoModelData);
		}
		return JSONAPIUtil.getResourceObject(data);
	}

	/**
	 * Has the same per-directory shape as getSSOConfigurationDetails, holding the config's OAuth
	 * claim attributes and the directory's attribute list.
	 */
	public static JSONObject getOAuthAdvSettings(JSONObject request) throws Exception {
		String resourceType = IDMResources.ResourceType.IDM_APP_OAUTH_CONFIGURATION.getResType();
		Long configId = request.optLong("CONFIG_ID", -1);
		if (IDMAppHandler.isAppDisabled(configId)) {
			return getErrorObject("idmf.common.user.unauthorized");
		}
		JSONArray data = new JSONArray();
		JSONArray directoryObjectList = IDMAppHandler.getDirectoryTypes();
		for (int i = 0; i < directoryObjectList.length(); i++) {
			Long dirTypeId = ((JSONObject) directoryObjectList.get(i)).getLong("DIRECTORY_TYPE_ID");
			JSONObject oauthModelData = new JSONObject();
			oauthModelData.put("type", resourceType);
			oauthModelData.put("id", dirTypeId);
			JSONObject eachDirOAuthConf = new JSONObject();
			eachDirOAuthConf.put("CLAIM_ATTRIBUTES",
					IDMAttributeHandler.getOAuthClaimAttributeForDir(configId, dirTypeId));
			eachDirOAuthConf.put("DIRECTORY_ATTRIBUTES_LIST",
					IDMAttributeHandler.getDirectoryAttributeList(dirTypeId, true));
			eachDirOAuthConf.put("DIRECTORY_TYPE_ID", dirTypeId);
			oauthModelData.put("attributes", eachDirOAuthConf);
			data.put(oauthModelData);
		}
		return JSONAPIUtil.getResourceObject(data);
	}

	/**
	 * Builds one IDM_APP_USER_PROVISIONING resource per directory type. Each holds the app's
	 * supported SCIM operations mask and, when a mapping exists, its create, update and delete
	 * flags.
	 */
	public static JSONObject getUserProvisioningDetails(JSONObject request) throws Exception {
		String resourceType = IDMResources.ResourceType.IDM_APP_USER_PROVISIONING.getResType();
		Long configId = request.optLong("CONFIG_ID", -1);
		if (IDMAppHandler.isAppDisabled(configId)) {
			return getErrorObject("idmf.common.user.unauthorized");
		}
		Long appId = request.optLong("APP_ID",
				(configId != -1) ? IDMAppHandler.getAppIdFromAppConfigId(configId) : -1);
		JSONArray data = new JSONArray();
		JSONArray directoryObjectList = IDMAppHandler.getDirectoryTypes();
		for (int i = 0; i < directoryObjectList.length(); i++) {
			Long dirTypeId = ((JSONObject) directoryObjectList.get(i)).getLong("DIRECTORY_TYPE_ID");
			JSONObject ssoModelData = new JSONObject();
			ssoModelData.put("type", resourceType);
			ssoModelData.put("id", dirTypeId);
			JSONObject eachDirSCIMConf = new JSONObject();
			eachDirSCIMConf.put("SUPPORTED_OPERATIONS_BIT",
					IDMSCIMHandler.getSCIMProps(appId).getLong("SUPPORTED_SCIM_OPERATIONS_BIT"));
			JSONObject scimMappingDetails = IDMSCIMHandler.getUserProvisioningMappingDetails(appId, configId,
					dirTypeId);
			// Without a stored mapping the three flags are left out rather than set to false.
			if (scimMappingDetails != null) {
				eachDirSCIMConf.put("IS_CREATE_ENABLED", scimMappingDetails.getBoolean("IS_CREATE_ENABLED"));
				eachDirSCIMConf.put("IS_UPDATE_ENABLED", scimMappingDetails.getBoolean("IS_UPDATE_ENABLED"));
				eachDirSCIMConf.put("IS_DELETE_ENABLED", scimMappingDetails.getBoolean("IS_DELETE_ENABLED"));
			}
			eachDirSCIMConf.put("DIRECTORY_TYPE_ID", dirTypeId);
			ssoModelData.put("attributes", eachDirSCIMConf);
			data.put(ssoModelData);
		}
		return JSONAPIUtil.getResourceObject(data);
	}

	/**
	 * This method update the account mapping details
	 * 
	 * @param request
	 * 
	 * @return error object when the update is not allowed, otherwise null
	 */
	public static JSONObject updateAccountMappingDetails(JSONObject request) throws Exception {
		try {
			JSONObject data = request.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");
			// CONFIG_ID comes from the attributes, while data.id is the directory type id.
			Long configId = attributes.getLong("CONFIG_ID");
			if (!IDMAppHandler.isTechnicianAuthorizedForApp(configId, request)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			// When auto-linking is enforced for this config, a request may omit the flag or send
			// true, but sending false is refused.
			if (attributes.has("IS_AUTO_LINK_ENABLED")
					&& IDMAppConfigurationHandler.isAutoLinkingEnforced(configId)) {
				if (!attributes.optBoolean("IS_AUTO_LINK_ENABLED")) {
					return getErrorObject("idm.iamapps.app_config.adv_config.enable_auto_link_depend_alert");
				}
			}
			Long dirTypeId = data.getLong("id");
			// MODULES is stored as text; getSelModIdByPriority turns the mask into the single
			// module id the mappings are stored under.
			Long selModId = IDMAppHandler
					.getSelModIdByPriority(Long.valueOf(IDMAppHandler.getAppConfigParams(configId, "MODULES")));
			// A present SELECTED_DIR_ATTRIBUTES replaces the mapping: old entries are flushed
			// before the new list is stored. An absent key leaves the mapping as it was.
			if (attributes.has("SELECTED_DIR_ATTRIBUTES")) {
				IDMAttributeHandler.flushMappedDirAttribDetails(configId, dirTypeId);
				JSONArray selAttributeList = attributes.getJSONArray("SELECTED_DIR_ATTRIBUTES");
				IDMAttributeHandler.setDirMappingAttribute(configId, dirTypeId, selAttributeList, selModId);
			}
			JSONObject accMappingData = new JSONObject();
			accMappingData.put("APP_CONFIG_ID", configId);
			accMappingData.put("DIRECTORY_TYPE_ID", dirTypeId);
			accMappingData.put("MODULE_ID", selModId);
			// org.json's put with a null value removes the key, so an absent
			// SELECTED_APP_ATTRIBUTE leaves TARGET_ATTRIBUTE_NAME out of the saved map.
			accMappingData.put("TARGET_ATTRIBUTE_NAME",
					attributes.optString("SELECTED_APP_ATTRIBUTE", null));
			if (attributes.has("IS_AUTO_LINK_ENABLED")) {
				accMappingData.put("IS_AUTO_LINKING_ENABLED", attributes.getBoolean("IS_AUTO_LINK_ENABLED"));
			}
			if (attributes.has("INCLUDE_DOMAIN_NAME")) {
				accMappingData.put("INCLUDE_DOMAIN_NAME", attributes.getBoolean("INCLUDE_DOMAIN_NAME"));
			}
			// Saved for every request that passes the checks, even one that only changed directory
			// attributes.
			IDMAttributeHandler.setAccMappingData(accMappingData);
		} catch (JSONException e) {
			// Only JSONException is caught here; the method returns null both on success and after
			// this failure.
			LOGGER.log(Level.SEVERE, "Exception occurred while updating account mapping details :: " + e.getMessage(),
					e);
		}
		return null;
	}

	/**
	 * This method update the SAML configuration details
	 * 
	 * @param request
	 * 
	 * @return error object when the app is disabled, otherwise null
	 */
	public static JSONObject updateSSOConfigurationDetails(JSONObject request) throws Exception {
		try {
			JSONObject data = request.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");
			// data.id is the directory type id and attributes.CONFIG_ID is the config; both are
			// required.
			Long dirId = data.getLong("id");
			Long configId = attributes.getLong("CONFIG_ID");
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			// The list is replaced, not merged: old SAML response attributes for this config and
			// directory are flushed before the submitted list is stored.
			if (attributes.has("SELECTED_RESPONSE_ATTRIBUTES")) {
				SSOSAMLHandler.flushMappedSamlResponseAttribDetails(configId, dirId);
				JSONArray selAttributeList = attributes.getJSONArray("SELECTED_RESPONSE_ATTRIBUTES");
				SSOSAMLHandler.setSAMLResponseAttribute(configId, dirId, selAttributeList);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	public static JSONObject updateOAuthAdvSettings(JSONObject request) throws Exception {
		try {
			JSONObject data = request.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");
			Long dirId = data.getLong("id");
			Long configId = attributes.getLong("CONFIG_ID");
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			// OAuth claim attributes follow the same replacement rule: flush first, then store the
			// submitted list.
			if (attributes.has("CLAIM_ATTRIBUTES")) {
				IDMAttributeHandler.flushMappedClaimAttribDetails(configId, dirId);
				JSONArray selAttributeList = attributes.getJSONArray("CLAIM_ATTRIBUTES");
				IDMAttributeHandler.setOAuthClaimAttribute(configId, dirId, selAttributeList);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	public static JSONObject updateUserProvisioningDetails(JSONObject request) throws Exception {
		try {
			JSONObject data = request.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");
			Long dirId = data.getLong("id");
			Long configId = attributes.getLong("CONFIG_ID");
			if (IDMAppHandler.isAppDisabled(configId)) {
				return getErrorObject("idmf.common.user.unauthorized");
			}
			// Only the flags the request sent are added, so setUserProvisioningMappingDetails
			// receives the config, the directory and just those flags.
			JSONObject userProvisionDetails = new JSONObject().put("APP_CONFIG_ID", configId)
					.put("DIRECTORY_TYPE_ID", dirId);
			if (attributes.has("IS_CREATE_ENABLED")) {
				userProvisionDetails.put("IS_CREATE_ENABLED", attributes.getBoolean("IS_CREATE_ENABLED"));
			}
			if (attributes.has("IS_UPDATE_ENABLED")) {
				userProvisionDetails.put("IS_UPDATE_ENABLED", attributes.getBoolean("IS_UPDATE_ENABLED"));
			}
			if (attributes.has("IS_DELETE_ENABLED")) {
				userProvisionDetails.put("IS_DELETE_ENABLED", attributes.getBoolean("IS_DELETE_ENABLED"));
			}
			IDMSCIMHandler.setUserProvisioningMappingDetails(userProvisionDetails);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating user provisioning details :: " + e.getMessage(),
					e);
		}
		return null;
	}

	/**
	 * True when the text parses as a JSON object or, failing that, as a JSON array. Any other
	 * exception is logged and gives false.
	 */
	public static boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (org.json.JSONException ex) {
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return false;
		}
		return true;
	}

	/**
	 * Maps a numeric error code to an i18n key. Codes are compared as numbers, so "1" and "00001"
	 * match the same branch, and "00000200" matches as 200.
	 */
	public static String setIDMErrorMessage(String errorCode) {
		String idmKey = "";
		// errorCode must be decimal digits; null or other text makes parseLong throw
		// NumberFormatException.
		Long errCode = Long.parseLong(errorCode);
		// errCode is unboxed for each == test, so the comparison is numeric, not by object
		// identity.
		if (errCode == Long.parseLong("00001")) {
			idmKey = "idm.iamapps.pwdsync.error.power_shell_error";
		} else if (errCode == Long.parseLong("00002")) {
			// Codes 00002, 00007 and 00028 all map to this same key; 00022 and 00027 likewise
			// share invalid_apikey.
			idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
		} else if (errCode == Long.parseLong("00003")) {
			idmKey = "idm.iamapps.pwdsync.error.enable_api";
		} else if (errCode == Long.parseLong("00004")) {
			idmKey = "idm.iamapps.pwdsync.error.proxy_error_details";
		} else if (errCode == Long.parseLong("00005")) {
			idmKey = "idm.iamapps.pwdsync.error.proxy_error_message";
		} else if (errCode == Long.parseLong("00006")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_domain_name";
		} else if (errCode == Long.parseLong("00007")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
		} else if (errCode == Long.parseLong("00008")) {
			idmKey = "idm.iamapps.pwdsync.error.access_denied";
		} else if (errCode == Long.parseLong("00009")) {
			idmKey = "idm.iamapps.pwdsync.error.internal_error";
		} else if (errCode == Long.parseLong("00010")) {
			idmKey = "idm.iamapps.pwdsync.error.no_certificate_installed";
		} else if (errCode == Long.parseLong("00011")) {
			idmKey = "idm.iamapps.pwdsync.error.certificate_installed_needed_restart";
		} else if (errCode == Long.parseLong("00012")) {
			idmKey = "idm.iamapps.pwdsync.error.system_unreachable";
		} else if (errCode == Long.parseLong("00013")) {
			idmKey = "idm.iamapps.pwdsync.error.user_not_found";
		} else if (errCode == Long.parseLong("00014")) {
			idmKey = "idm.iamapps.pwdsync.error.email_not_valid"; 
		} else if (errCode == Long.parseLong("00015")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_password";
		} else if (errCode == Long.parseLong("00016")) {
			idmKey = "idm.iamapps.pwdsync.error.user_id_disabled";
		} else if (errCode == Long.parseLong("00017")) {
			idmKey = "idm.iamapps.pwdsync.error.port_out_of_range";
		} else if (errCode == Long.parseLong("00018")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_port";
		} else if (errCode == Long.parseLong("00019")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_schema";
		} else if (errCode == Long.parseLong("00020")) {
			idmKey = "idm.iamapps.pwdsync.error.domain_not_verified";
		} else if (errCode == Long.parseLong("00021")) {
			idmKey = "idm.iamapps.pwdsync.error.unsupported_api";
		} else if (errCode == Long.parseLong("00022")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_apikey";
		} else if (errCode == Long.parseLong("00023")) {
			idmKey = "idm.iamapps.pwdsync.error.ip_not_allowed_for_api";
		} else if (errCode == Long.parseLong("00024")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_auth_header";
		} else if (errCode == Long.parseLong("00025")) {
			idmKey = "idm.iamapps.pwdsync.error.unauthorized";
		} else if (errCode == Long.parseLong("00026")) {
			idmKey = "idm.iamapps.pwdsync.error.class_not_found";
		} else if (errCode == Long.parseLong("00027")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_apikey";
		} else if (errCode == Long.parseLong("00028")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
		} else if (errCode == Long.parseLong("00029")) {
			idmKey = "idm.iamapps.pwdsync.error.invalid_security_token";
		} else if (errCode == Long.parseLong("00030")) {
			idmKey = "idm.iamapps.pwdsync.error.google.enable_api";
		} else if (errCode == Long.parseLong("00031")) {
			// This branch returns a key from the ads.common namespace rather than an idm one.
			idmKey = "ads.common.error.invalid_client_id_secret";
		} else if (errCode == Long.parseLong("00032")) {
			idmKey = "idm.iamapps.pwdsync.error.office365.power_shell_error";
		} else if (errCode == Long.parseLong("00033")) {
			idmKey = "idm.nonad.pwdsync.oracle_db.invalid_host_port";
		} else if (errCode == Long.parseLong("00000200")) {
			idmKey = "idm.iamapps.pwdsync.error.system_unreachable";
		}
		// An unmatched code returns the empty string, which the caller then uses as the error
		// message.
		return idmKey;
	}

	/**
	 * This method builds an error response as an Error Object in JSONFormat
	 */
	public static JSONObject getErrorObject(String message) {
		// Wraps one message, which callers pass as an i18n key, as the single base error in an
		// "errors" array.
		JSONArray errors = new JSONArray();
		errors.put(JSONAPIUtil.getBaseErrorObject(message));
		JSONObject errorObject = new JSONObject();
		errorObject.put("errors", errors);
		return errorObject;
	}

}
