/*
 * Answers a security-setting query by looking up the request's SETTING_NAME in a JSON table of
 * method names, then calling that method by reflection on a lazily created shared instance with
 * the same params object. The only mapped setting is MSSP_REVERSE_PROXY. That method reads the
 * reverse proxy config and records IS_CONFIGURED on params. Any failure along the way is logged at
 * INFO and yields an empty JSON object.
 */
package com.calvodex.ads.fw.onpremise.mssp.securityhardening;

import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MSSPSecurityHardeningImpl implements SecurityHardeningInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Volatile so that the double-checked null test in getInstance never sees a half-built
	 * instance.
	 */
	private static volatile MSSPSecurityHardeningImpl instance = null;

	private static MSSPSecurityHardeningImpl getInstance() {
		if (instance == null) {
			synchronized (SecurityHardeningImpl.class) {
				if (instance == null) {
					instance = new MSSPSecurityHardeningImpl();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Maps each setting name to a method of this class; each target must be public and take a
	 * single JSONObject, or getMethod fails.
	 */
	private JSONObject msspsecurityHardeningMapping =  new JSONObject(new JSONTokener("{\"MSSP_REVERSE_PROXY\":"
			+ "\"getMSSPReverseProxyDetails\"}"));
	
	public JSONObject getSettings(JSONObject params) {
		JSONObject securitySettings = new JSONObject();
		try {
			MSSPSecurityHardeningImpl securityHardeningImpl=getInstance();
			String settingName=params.optString("SETTING_NAME");
			Method methodName = MSSPSecurityHardeningImpl.class.getMethod(msspsecurityHardeningMapping.optString(settingName), JSONObject.class);
			securitySettings=(JSONObject) methodName.invoke(securityHardeningImpl, params);
		} catch (Exception e) {
			logger.log(Level.INFO," ",e);
		}
		return securitySettings;
	}
	public JSONObject getMSSPReverseProxyDetails(JSONObject params) {
		boolean isConfigured=false;
		try {
			JSONObject reverseProxyDetails = MSSPReverseProxyHandler.getConfig();
			isConfigured = reverseProxyDetails.optBoolean("IS_ENABLED");
		} catch (Exception e) {
			logger.log(Level.INFO," ",e);
		}
		// Stays false when the config read throws or IS_ENABLED is absent.
		params.put("IS_CONFIGURED", isConfigured);
		// Returns the caller's own params object, now mutated, rather than a new one.
		return params;
	}
	
}
