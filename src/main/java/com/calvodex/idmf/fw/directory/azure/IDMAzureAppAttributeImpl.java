/*
 * Supplies the Azure Active Directory tag name and a default SAML response attribute map, with no
 * persistence access.
 */
package com.calvodex.idmf.fw.directory.azure;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMAzureAppAttributeImpl extends IDMAbstractAppAttributeImpl {

	private static final Logger LOGGER = Logger.getLogger(IDMAzureAppAttributeImpl.class.getName());

	public static final String TAG_NAME = "AzureActiveDirectory";

	@Override
	public String getDirectoryTagName() {
		return TAG_NAME;
	}

	@Override
	public JSONObject getDefReqSAMLRespAttributes() {
		// Here keys are directory attribute names and values are upper-case field names, for
		// example sn maps to LAST_NAME and mail maps to USER_PRINCIPAL_NAME.
		JSONObject defaultAttributeList = new JSONObject();
		try {
			defaultAttributeList.put("sn", "LAST_NAME");
			defaultAttributeList.put("givenName", "FIRST_NAME");
			defaultAttributeList.put("mail", "USER_PRINCIPAL_NAME");
		}
		catch (Exception e) {
			// Logged at INFO, unlike the SEVERE level used by the Active Directory class.
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return defaultAttributeList;
	}
}
