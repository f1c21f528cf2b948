/*
 * Describes the GSuite directory to the shared attribute framework. It supplies the "GSuite" tag
 * and a default mapping from SAML response attribute names to the GSuite column names that fill
 * them.
 */
package com.calvodex.idmf.fw.directory.gsuite;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMGSuiteAppAttributeImpl extends IDMAbstractAppAttributeImpl {

	private static final Logger LOGGER = Logger.getLogger(IDMGSuiteAppAttributeImpl.class.getName());
	public static final String TAG_NAME = "GSuite";

	@Override
	public String getDirectoryTagName() {
		return TAG_NAME;
	}

	@Override
	public JSONObject getDefReqSAMLRespAttributes() {
		// Built fresh on each call, so callers can modify the returned object freely.
		JSONObject defaultAttributeList = new JSONObject();
		try{
			
			// Default SAML response attributes mapped to GSuite columns
			defaultAttributeList.put("sn", "FAMILY_NAME");
			defaultAttributeList.put("givenName", "GIVEN_NAME");
			defaultAttributeList.put("mail", "PRIMARY_EMAIL");
		}catch(Exception e){
			// Logs and falls through, so the caller gets whatever entries were added before the
			// failure rather than null.
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return defaultAttributeList;
	}
}
