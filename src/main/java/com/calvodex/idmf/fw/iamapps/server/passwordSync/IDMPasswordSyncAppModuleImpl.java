/*
 * Connects the password sync module to the application configuration framework.
 * validateFormDetails rejects a form that has empty mandatory fields, then tries the entered
 * credentials through the app's authentication class. postAdd stores extra defaults for
 * configurations of the app named ad. The other methods report this module's parameter names and
 * supported bits, and the per-app default attributes read from IDMFPasswordSyncProps.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMPasswordSyncAppModuleImpl extends IDMBaseAppModuleImpl{

	private static Logger logger = Logger.getLogger(IDMPasswordSyncAppModuleImpl.class.getName());

	/**
	 * getModuleConfigParams hands out this same array instance, so a change made by one caller
	 * would be seen by every later caller.
	 */
	String[] passwordSyncConfigParams ={"HOST_NAME","USER_NAME","PASSWORD","PORT_NO","ENABLE_LDAP_SSL","SERVICE_ACC_EMAIL","P12_KEY","SCHEMA_NAME","SECURITY_KEY","CLIENT_ID","CLIENT_SECRET","AUTH_TOKEN","LDAP_PORT","SSL_PORT"
			,"DATABASE_NAME","PROTOCOL","SYSTEM_NUMBER","AUTHENTICATION_TYPE","LDAP_EXT_PWD_MODIFY","ENCRYPT_METHOD","PASSWORD_HASH_METHOD","ORCL_CONNECTION_TYPE"};

	@Override
	public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception {
		JSONArray moduleFields = IDMAppHandler.getModuleFields(configParams.optLong("APP_ID"), IDMAppHandler.PWD_SYNC_MODULE_FLAG);
		String appName = IDMAppHandler.getAppName(configParams.optLong("APP_ID"));
		for(int index = 0; index < moduleFields.length(); index++) {
			JSONObject fieldData = moduleFields.getJSONObject(index);
			String fieldName = fieldData.optString("FIELD_NAME");
			// A field counts as mandatory when IS_MANDATORY is absent; only an explicit false
			// exempts it.
			if (fieldData.optBoolean("IS_MANDATORY", true)) {
				// For the app named mssql, DOMAIN_NAME is required only under Windows
				// authentication. With AUTHENTICATION_TYPE "win" (any case) and an empty domain
				// the form is rejected, while any other type lets an empty domain pass.
				if(appName.equalsIgnoreCase("mssql") &&  fieldName.equalsIgnoreCase("DOMAIN_NAME")) {
					if(configParams.optString("AUTHENTICATION_TYPE").equalsIgnoreCase("WIN") && IDMAppHandler.isMandatoryFieldEmpty(configParams, fieldName, isUpdateConfig)) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				}
				else if (IDMAppHandler.isMandatoryFieldEmpty(configParams, fieldName, isUpdateConfig)) {
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				} 
			}
		}

		String authClassName = (String) IDMAppHandler.getPasswordSyncProperty(configParams.getLong("APP_ID"), "AUTHENTICATION_CLASS");
		logger.log(Level.INFO, "class loading for authentication {0}", authClassName);
		// The class is loaded by name and built with its no-argument constructor. The boolean that
		// authenticate returns is ignored: only an exception rejects the form, and Method.invoke
		// delivers it wrapped in an InvocationTargetException.
		Object cHandler = Class.forName(authClassName).newInstance();
		Method method = cHandler.getClass().getMethod("authenticate", JSONObject.class);
		method.invoke(cHandler, configParams);			       

	}

	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
		String appName = IDMAppHandler.getAppName(IDMAppHandler.getAppIdFromAppConfigId(configId));
		// Only configurations of the app named ad (any case) get the multi-matched account
		// settings, stored under the PASSWORD_SYNC module bit. When the form omits them, "true"
		// and the default limit constant are saved.
		if (appName.equalsIgnoreCase("ad")) {
			Long moduleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
			IDMAppHandler.setAppConfigParam(configId, "ALLOW_PS_FOR_MULTI_MATCHED_USER_ACC", configParams.optString("ALLOW_PS_FOR_MULTI_MATCHED_USER_ACC", "true"), moduleBit);
			IDMAppHandler.setAppConfigParam(configId, "MULTI_MATCHED_USER_ACC_LIMIT", configParams.optString("MULTI_MATCHED_USER_ACC_LIMIT", IDMConstants.DEFAULT_MULTI_MATCHED_USER_ACC_LIMIT.toString()), moduleBit);
		}
	}

	@Override
	public String getDefaultAttribForModule(long appId, String defaultAttribColumn) {
		try {
			Criteria pwdSyncPropsCriteria = new Criteria(Column.getColumn("IDMFPasswordSyncProps", "APP_ID"), appId, 0);
			DataObject pwdSyncPropsDO = CommonUtil.getPersistence().get("IDMFPasswordSyncProps", pwdSyncPropsCriteria);
			// The result is null when the app has no password sync properties row, when the
			// requested column holds null, or when the lookup throws, which is logged.
			if(!pwdSyncPropsDO.containsTable("IDMFPasswordSyncProps")){
				return null;
			}
			Row pwdSyncPropRow = pwdSyncPropsDO.getFirstRow("IDMFPasswordSyncProps");
			if(pwdSyncPropRow.get(defaultAttribColumn) == null) {
				return null;
			}
			return (String) pwdSyncPropRow.get(defaultAttribColumn);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while getting default attribute for a module :: "+e.getMessage(), e);
		}
		return null;
	}

	@Override
	public String[] getModuleConfigParams() {
		return passwordSyncConfigParams;
	}

	@Override
	public Long[] getModuleSupportedBit() {
		return IDMAppHandler.PWD_SYNC_MODULE_SUPPORTED_BIT;
	}

}
