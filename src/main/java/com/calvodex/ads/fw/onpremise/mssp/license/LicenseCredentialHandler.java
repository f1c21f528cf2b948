/*
 * Keeps the license server unique key in the common credential store as a KEY_BASED credential.
 * setUniqueKey wraps the key as AUTH_TOKEN, creates a credential entry and stores the new entry's
 * ID as the CREDENTIAL_ID license parameter. getUniqueKey follows that ID back to the credential
 * and is the fallback refresh token when no cached token has one.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseCredentialHandler extends KeyBasedCredentialHandler {

	  private static Logger out = Logger.getLogger("ADSLogger");
	  private static LicenseCredentialHandler instance = null;
	  public static final String DEFAULT_TYPE = "KEY_BASED";

	  protected LicenseCredentialHandler(CredentialType type) {
		super(type);
	}

	/**
	 * Lazy singleton: the type given on the first call is kept, and later types are ignored.
	 */
	public static synchronized BaseCredentialHandler getInstance(CredentialType type) {
	    if (instance == null) {
	      instance = new LicenseCredentialHandler(type);
	    }
	    return instance;
	  }

	  /**
	   * Shapes the JSON the credential store expects, with the key as the AUTH_TOKEN.
	   */
	  public static JSONObject getCustomCredential(String credential) {
	    JSONObject credentials = new JSONObject();
	    credentials.put("TYPE", DEFAULT_TYPE);
	    JSONObject credentialJson = new JSONObject();
	    credentialJson.put("AUTH_TOKEN", credential);
	    credentials.put("CREDENTIAL_JSON", credentialJson);
	    return credentials;
	  }

	  /**
	   * Failures are logged and swallowed, so CREDENTIAL_ID may stay unset or keep its old ID;
	   * each call creates a new credential entry.
	   */
	  public static void setUniqueKey(String uniqueKey) {
			try {
				KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) CredentialHandler
						.getCustomCredential(getCustomCredential(uniqueKey));
				String credentialID = CredentialHandler.createNewCredentialEntry((keyBasedCredentials)).getFirstRow("ADSAuthCredentials")
						.get("AUTH_CREDENTIAL_ID").toString();
				CommonLicenseUtils.setLicenseParamValue(LicenseServer.CREDENTIAL_ID, credentialID);
			} catch (Exception e) {
				out.log(Level.INFO,"Error Occured in LicenseCredentialHandler.setUniqueKey()");

			}
		}
	  /**
	   * Returns an empty string on any failure, including an unset CREDENTIAL_ID, which makes
	   * parseLong throw.
	   */
	  public static String getUniqueKey() {
			try {
				String credentialID = CommonLicenseUtils.getLicenseParamValue(LicenseServer.CREDENTIAL_ID);
				BaseCredentialHandler credentialHandler = CredentialHandler.getInstanceFromId(Long.parseLong(credentialID));
				KeyBasedCredentials credentials = (KeyBasedCredentials) credentialHandler.getCredential(Long.parseLong(credentialID));
				return credentials.getAuthToken();
			} catch (Exception e) {
				out.log(Level.INFO,"Error Occured in LicenseCredentialHandler.getUniqueKey()");
				return "";
			}
		}

}
