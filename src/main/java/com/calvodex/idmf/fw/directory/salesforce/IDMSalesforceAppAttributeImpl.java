/*
 * Describes the Salesforce directory to the shared attribute framework. It supplies the
 * "Salesforce" tag and a default mapping from SAML response attribute names to Salesforce columns,
 * with mail taken from the USERNAME column.
 */
package com.calvodex.idmf.fw.directory.salesforce;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMSalesforceAppAttributeImpl extends IDMAbstractAppAttributeImpl{

	private static final Logger LOGGER = Logger.getLogger(IDMSalesforceAppAttributeImpl.class.getName());
	public static final String TAG_NAME = "Salesforce";

	@Override
	public String getDirectoryTagName() {
		return TAG_NAME;
	}
	@Override
	public JSONObject getDefReqSAMLRespAttributes() {
		// A new object per call; on an exception the entries added so far are returned, and the
		// failure is logged at INFO rather than SEVERE.
		JSONObject defaultAttributeList = new JSONObject();
		try{
			// Default SAML response attributes mapped to Salesforce columns
			defaultAttributeList.put("sn", "LAST_NAME");
			defaultAttributeList.put("givenName", "FIRST_NAME");
			defaultAttributeList.put("mail", "USERNAME");
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return defaultAttributeList;
	}
}
