/*
 * Plugs SAML single sign-on into the application module framework by overriding the base module
 * hooks. validateFormDetails checks required fields. preAdd writes app-level SAML properties to
 * IDMFSamlProps and adds certificate and IdP login URL values to configParams. postAdd moves every
 * SAML_CONFIG_PROPS key found in configParams into an IDMFSamlConfigProps row keyed by the config
 * id. The read hooks read these tables back directly or through SSOSAMLHandler. configParams is a
 * mutated carrier: keys preAdd puts there, such as SAML_URL, are among those postAdd persists and
 * strips. Apart from validateFormDetails and the HTTPS check in preAdd, the hooks log failures
 * instead of throwing them.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMSAMLSSOAppModuleImpl extends IDMBaseAppModuleImpl {

	private static final Logger LOGGER = Logger.getLogger(IDMSAMLSSOAppModuleImpl.class.getName());

	/**
	 * Keys reported by getModuleConfigParams; the array reference itself is returned, so every
	 * caller sees the same array.
	 */
	private static String[] samlConfigParams = { "CERTIFICATE_FINGERPRINT", "CERTIFICATE", "IS_SAML_ENABLED", "METADATA" };
	
	@Override
	public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception {
		// Custom apps are checked against fixed keys that depend on the flow: IdP-initiated needs
		// ACS_URL and ENTITY_ID, otherwise SAML_URL is required.
		if(configParams.optBoolean("IS_CUSTOM_APP")){
			if(configParams.optBoolean("IS_IDP_INITIATED_FLOW")){
				if(IDMAppHandler.isMandatoryFieldEmpty(configParams, "ACS_URL", isUpdateConfig) 
					|| IDMAppHandler.isMandatoryFieldEmpty(configParams, "ENTITY_ID", isUpdateConfig)){
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}
			}
			else if (IDMAppHandler.isMandatoryFieldEmpty(configParams, "SAML_URL", isUpdateConfig)) {
				throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
			}
		}
		else{
			// Predefined apps take their required fields from the app's field list for the SAML
			// SSO module.
			JSONArray moduleFields = IDMAppHandler.getModuleFields(configParams.optLong("APP_ID"), IDMAppHandler.SAML_SSO_MODULE_FLAG);
			for(int index = 0;index < moduleFields.length();index++) {
				JSONObject fieldData = moduleFields.getJSONObject(index);
				String fieldName = fieldData.optString("FIELD_NAME");
				// A field without an IS_MANDATORY entry counts as mandatory, because the default
				// passed to optBoolean is true.
				if (fieldData.optBoolean("IS_MANDATORY", true) && IDMAppHandler.isMandatoryFieldEmpty(configParams, fieldName, isUpdateConfig)) 
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
			}
		}
	}
	
	@Override
	public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
		
		// Checked outside the try block so that this error reaches the caller; failures inside the
		// try are only logged.
		if(!IDMAPIFactory.getIdmApplicationsImpl().isHttpsEnabledInAccessUrl()) {
			throw new Exception("idm.configuration.application.sso.https_enabled");
		}
		
		try{
			Long appId = configParams.getLong("APP_ID");
			
			if(isCustomApp) {
				Criteria critSamlAppProps = new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL, false);
				DataObject samlAppPropsDo = CommonUtil.getPersistence().get("IDMFSamlProps", critSamlAppProps);
				Row samlAppPropsRow;
				// Only an update with an existing row reuses it; an add, or an update with no row
				// yet, builds a new row seeded with the default directory attribute mapping.
				if(isUpdateConfig && samlAppPropsDo.containsTable("IDMFSamlProps")){
					samlAppPropsRow = samlAppPropsDo.getFirstRow("IDMFSamlProps");
				}
				else{
					samlAppPropsRow = new Row("IDMFSamlProps");
					samlAppPropsRow.set("APP_ID", appId);
					samlAppPropsRow.set("DEFAULT_DIR_ATTRIB_MAPPING", IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirSrcAttributesforApp());
				}

				// Only keys present in configParams are written, so an update leaves absent
				// properties unchanged.
				if(configParams.has("SHA_METHOD")){
					samlAppPropsRow.set("SHA_METHOD", configParams.get("SHA_METHOD"));
				}
				if(configParams.has("SIGNED_SAML_RESPONSE")) {
					samlAppPropsRow.set("SIGNED_SAML_RESPONSE", configParams.get("SIGNED_SAML_RESPONSE"));
				}
				if(configParams.has("IS_IDP_INITIATED_FLOW")) {
					samlAppPropsRow.set("IS_IDP_INITIATED_FLOW", configParams.get("IS_IDP_INITIATED_FLOW"));
				}
				
				// Same test as above, so a row built new is always added and an existing row is
				// always updated.
				if(isUpdateConfig && samlAppPropsDo.containsTable("IDMFSamlProps")){
					samlAppPropsDo.updateRow(samlAppPropsRow);
					CommonUtil.getPersistence().update(samlAppPropsDo);
				}
				else{
					samlAppPropsDo.addRow(samlAppPropsRow);
					CommonUtil.getPersistence().add(samlAppPropsDo);
				}
			}
			
			// No IDMFSamlProps row is written here for predefined apps.
			if(! isCustomApp) {
				SSOSAMLHandler.fillSAMLDefaultProps(appId, configParams);
			}
			
			// Certificate properties are loaded on every add, but on update only when a
			// CONFIG_IDENTIFIER is supplied; null is passed when the key is absent.
			if(!isUpdateConfig || configParams.has("CONFIG_IDENTIFIER")){
				SSOSAMLHandler.getSAMLCertProps(configParams.optString("CONFIG_IDENTIFIER", null), configParams);
			}
			if(configParams.optBoolean("IS_IDP_INITIATED_FLOW", false)) {
				// On update, the identifier already stored for the config takes precedence over
				// the request value; on add, or when nothing is stored, the request value is used.
				String configIdentifier = (isUpdateConfig && SSOSAMLHandler.getSamlConfigProps(configParams.getLong("APP_CONFIG_ID")) != null) ? SSOSAMLHandler.getSamlConfigProps(configParams.getLong("APP_CONFIG_ID")).optString("CONFIG_IDENTIFIER", null) : configParams.optString("CONFIG_IDENTIFIER", null);
				// All custom apps share the name custom_saml_app for the IdP URL lookup.
				JSONObject idpURLDetails  = SSOSAMLHandler.getIDPDetailsURL(isCustomApp ? "custom_saml_app" : (String) IDMAppHandler.getAppDetails(appId, "APP_NAME"), configIdentifier);
				// SAML_URL is listed in SAML_CONFIG_PROPS, so postAdd stores this IdP login URL in
				// the config row.
				configParams.put("SAML_URL", idpURLDetails.optString(SSOSAMLConstants.IDP_LOGIN_URL, null));
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
		try{
			Persistence persistence = CommonUtil.getPersistence();
			// On add, certificate properties come from the given identifier when one exists;
			// otherwise fillSAMLCertificateProps supplies them.
			if(!isUpdateConfig) {
				String configIdentifier = configParams.optString("CONFIG_IDENTIFIER", null);
				if(configIdentifier != null) {
					SSOSAMLHandler.getSAMLCertProps(configIdentifier, configParams);
				}
				else {
					SSOSAMLHandler.fillSAMLCertificateProps(configParams);
				}
			}
			
			if(isUpdateConfig){
				//ADDING ACCOUNT MAPPING FOR THE CONFIG
				JSONArray directoryTypes = IDMAppHandler.getDirectoryTypes();
				// Runs only on update and writes one auto-linking account mapping per directory
				// type for this config.
				for(int i = 0; i < directoryTypes.length(); i++) {
					Long dirTypeID = directoryTypes.getJSONObject(i).getLong("DIRECTORY_TYPE_ID");
					JSONObject accMappingData = new JSONObject();
					accMappingData.put("APP_CONFIG_ID", configId);
					accMappingData.put("DIRECTORY_TYPE_ID", dirTypeID);			
					accMappingData.put("IS_AUTO_LINKING_ENABLED", true);
					IDMAttributeHandler.setAccMappingData(accMappingData);
				}
			}
			
			Criteria configCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
			DataObject configDO = persistence.get("IDMFSamlConfigProps", configCrit);
			Row configRow;
			boolean updatePropsRow = false;
			
			// An existing row is updated; otherwise a fresh DataObject and a row keyed by configId
			// are built.
			if (configDO.containsTable("IDMFSamlConfigProps")) {
				configRow = configDO.getFirstRow("IDMFSamlConfigProps");
				updatePropsRow = true;
			} else {
				configDO = persistence.constructDataObject();
				configRow = new Row("IDMFSamlConfigProps");
				configRow.set("APP_CONFIG_ID", configId);
			}

			// Each copied key is removed from configParams, so after this call the JSON no longer
			// holds these SAML properties.
			for(String propName : SSOSAMLConstants.SAML_CONFIG_PROPS) {
				if(configParams.has(propName)){
					configRow.set(propName, configParams.get(propName));
					configParams.remove(propName);
				}
			}
			
			if(updatePropsRow) {
				configDO.updateRow(configRow);
				persistence.update(configDO);
			}
			else{
				configDO.addRow(configRow);
				persistence.add(configDO);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, ("Exception occurred in postAdd :: "+e.getMessage()), e);
		}
	}
	
	@Override
	public void handleAdvConfiguration(long appId, long appConfigId) {
		try {
			DataObject dO = DBUtil.getDataObject("IDMFSAMLResponseAttributeMapping","APP_CONFIG_ID",appConfigId);
			// Seeds the response attribute mapping only when the config has none yet. The app's
			// ATTRIB_REQ_SAML_RESPONSE JSON is stored, and a null value or an empty object stores
			// nothing.
			if(dO.isEmpty()) {	
				String responseString = getDefaultAttribForModule(appId, "ATTRIB_REQ_SAML_RESPONSE");

				if(responseString!= null) {
					JSONObject samlResponseAttributes = new JSONObject(responseString);
					if (samlResponseAttributes.length() > 0) {
						SSOSAMLHandler.setReqSAMLResponseAttribute(appConfigId, samlResponseAttributes);
					}
				} 
			} 
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}

	}

	@Override
	public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps) {
		try{
			Criteria samlPropCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			DataObject samlPropdO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", samlPropCrit);
			
			if(samlPropdO.containsTable("IDMFSamlConfigProps")) {
				//GETTING IDP DETAILS CONFIGURED FOR THE APP
				JSONObject idpDetails = SSOSAMLHandler.getSAMLConfigDetails(configId, appName.contains("custom_saml") ? "custom_saml_app" : appName);
				Iterator<String> idpKeys = idpDetails.keys();
				// IdP details are copied key by key, overwriting same-named keys already in
				// attributes.
				while(idpKeys.hasNext()){
					String key = idpKeys.next();
					attributes.put(key, idpDetails.get(key));
				}
				
				//GETTING SAML CONFIG PROPS
				JSONObject samlProps = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(samlPropdO.getFirstRow("IDMFSamlConfigProps"));
				String[] reqSAMLProps =  SSOSAMLConstants.SAML_EDITABLE_CONFIG_PROPS;				
				// Only the editable properties are exposed. A missing column gives null from opt,
				// and org.json put with a null value removes the key.
				for (String reqSAMLProp : reqSAMLProps) {
					attributes.put(reqSAMLProp, samlProps.opt(reqSAMLProp));
				}
			}
			
			// Set even when the config has no IDMFSamlConfigProps row.
			attributes.put("IS_SAML_ENABLED", isModuleEnabled);
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting SAML module configuration :: "+e.getMessage(), e);
		}	
	}

	@Override
	public void getIDPConfigDetails(JSONObject request, JSONObject idpDetails) {
		try {
			
			String appName = request.optString("APP_NAME", null);
			String shaMethod = request.optString("SHA_METHOD", null);
			
			Boolean isFingerPrintFormatted = true;
			String configIdentifier = null;
			
			// Without SHA_METHOD in the request, custom apps default to SHA1, and predefined apps
			// use the SHA method and fingerprint formatting stored for the app. CONFIG_IDENTIFIER
			// is read only when SHA_METHOD is given.
			if (shaMethod == null) {
				if(appName.startsWith("custom_saml")){
					shaMethod = SSOSAMLConstants.SHA_1;
				} else {
					JSONObject appSAMLProps = SSOSAMLHandler.getSamlProps(IDMAppHandler.getAppId(appName));
					isFingerPrintFormatted = appSAMLProps.optBoolean("IS_FORMATTED_FINGERPRINT", true);
					shaMethod = appSAMLProps.optString("SHA_METHOD", null);
				}
			} else {
				configIdentifier = request.optString(SSOSAMLConstants.CONFIG_IDENTIFIER, null);
			}
			
			JSONObject samlIdpDetails = SSOSAMLHandler.getIDPConfigDetails(appName, shaMethod, isFingerPrintFormatted, configIdentifier);
			
			JSONUtil.mergeJSON(samlIdpDetails, idpDetails, false);
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ",e);
		}
	}

	@Override
	public void getDefaultConfigParams(List<String> defaultConfigParams) {
		try{
			List samlDefRepProps = Arrays.asList(SSOSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS);
			defaultConfigParams.addAll(samlDefRepProps);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ",e);
		}
		
	}

	@Override
	public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mappedUserName) {
		try{
			Long appId = IDMAppHandler.getAppIdFromAppConfigId(appConfigId);
			String appName = (String) IDMAppHandler.getAppDetails(appId, "APP_NAME");
			Boolean isCustomApp = (Boolean) IDMAppHandler.getAppProperty(appId, "IS_CUSTOM_APP");
			JSONObject samlConfigProps = SSOSAMLHandler.getSamlConfigProps(appConfigId);
			String configIdentifier = samlConfigProps.optString(SSOSAMLConstants.CONFIG_IDENTIFIER);
			String samlUrl = null;
			
			// For the IdP-initiated flow, the URL points back to this product. For example, a
			// custom app with identifier abc gives the access URL followed by
			// /iamapps/ssologin/custom_saml_app/abc.
			if(samlConfigProps.optBoolean(SSOSAMLConstants.IS_IDP_INITIATED_FLOW)) {			
				samlUrl = IDMAPIFactory.getIdmApplicationsImpl().getProductAccessURL() + "/iamapps/ssologin/"+ (isCustomApp? "custom_saml_app" : appName) + "/" + configIdentifier ;
			} else {
				samlUrl= samlConfigProps.optString(SSOSAMLConstants.SAML_URL);
			}
			
			//For google the mapped user name is appended to the configured SAML URL
			if(appName.equals("google")){ 
				// This replaces the URL chosen above for either flow.
				samlUrl = samlConfigProps.optString(SSOSAMLConstants.SAML_URL);
				samlUrl = samlUrl + mappedUserName;
			}
			
			appConfigProps.put("SSO_SAML_URL", samlUrl);
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while constructing IDP login URL :: "+e.getMessage(), e);
		}
		
	}

	@Override
	public String[] getModuleConfigParams() {
		return samlConfigParams;
	}

	@Override
	public boolean isAppAllowedForUserAccess(Long appConfigId) {
		// Every config is allowed; this module adds no per-user restriction.
		return true;
	}

	@Override
	public String getDefaultAttribForModule(long appId, String defaultAttribColumn) {
		
		try {
			// Returns the named column of the app's IDMFSamlProps row, or null when there is no
			// row, the column is null, or any exception occurs, including a non-String value
			// failing the cast.
			Criteria c = new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFSamlProps", c);
			
			if (dO.isEmpty()) {
				return null;
			}
			
			Row r = dO.getFirstRow("IDMFSamlProps");
			if(r.get(defaultAttribColumn) == null)
			{
				return null;
			}
			return (String) r.get(defaultAttribColumn);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ",e);
		}
		
		return null;
	}

	@Override
	public Long[] getModuleSupportedBit() {
		return IDMAppHandler.SAML_SSO_MODULE_SUPPORTED_BIT;
	}

}
