/*
 * Gives connectors a do-nothing PasswordSynchronizer to extend, so each overrides only what it
 * supports. Inherited operations do nothing or return false or null, while isUserFound answers
 * true. Only setProxySettings does real work, copying the shared proxy settings into JVM system
 * properties.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMBasePasswordSyncAppImpl  implements PasswordSynchronizer {

	private static Logger logger = Logger.getLogger(IDMBasePasswordSyncAppImpl.class.getName());
	
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		return false;
	}

	@Override
	public void  resetPassword(JSONObject details) throws Exception {
		
	}

	@Override
	public void  changePassword(JSONObject details) throws Exception {

	}
	
	@Override
	public void unlockUser(JSONObject details) throws Exception {
		
	}
	
	@Override
	public boolean connectAccount(JSONObject details) throws Exception {
		return false;
	}
	
	@Override
	public JSONObject getUserDetails(JSONObject details) throws Exception {
		return null;
	}

	/**
	 * Whether the end user of the details (END_USER_NAME) exists in the application; a connector
	 * that cannot look users up keeps every user.
	 */
	public Boolean isUserFound(JSONObject userDetails) throws Exception {
		return true;
	}
	
	/**
	 * setting connector specific proxy settings
	 * @throws Exception
	 */
	public void setProxySettings() throws Exception{
		try {
			IDMAPIFactory.getInstance();
			JSONObject proxySettings = IDMAPIFactory.getIdmApplicationsImpl().getProxySettings();
			// Properties are set only when the proxy settings object has at least one key; an
			// empty object leaves any existing https.proxy values in place. These properties are
			// JVM-wide, so they affect every connector in this process.
			if(proxySettings.length()>0){
				System.getProperties().put("https.proxyHost", proxySettings.optString("SERVER_NAME",null));
				System.getProperties().put("https.proxyPort", proxySettings.optString("PORT",null));
				System.getProperties().put("https.proxyUser", proxySettings.optString("USER_NAME",null));
				System.getProperties().put("https.proxyPassword", proxySettings.optString("PASSWORD",null));
			}

		} catch (Exception e) {
			// Only the message is logged and the cause is not chained. Callers see the fixed key
			// INVALID_PROXY_SETTINGS for any failure in reading or applying the settings.
			logger.log(Level.SEVERE, "Error in proxy setting ::", e.getMessage());
			throw new Exception("INVALID_PROXY_SETTINGS");
		} 
	}
	
	public Object getStatus() {
		return null;
		
	}
	
}
