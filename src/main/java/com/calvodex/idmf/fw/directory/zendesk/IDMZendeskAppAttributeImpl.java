/*
 * Supplies Zendesk's tag name and its default SAML response attributes, each mapped to a user
 * column name.
 */
package com.calvodex.idmf.fw.directory.zendesk;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMZendeskAppAttributeImpl extends IDMAbstractAppAttributeImpl 
{
	private static final Logger LOGGER = Logger.getLogger(IDMZendeskAppAttributeImpl.class.getName());
	public static final String TAG_NAME	= "Zendesk";
	
	@Override
	public String getDirectoryTagName() 
	{
		return TAG_NAME;
	}

	@Override
	public JSONObject getDefReqSAMLRespAttributes() 
	{
		JSONObject defaultAttributeList = new JSONObject();
		try
		{
			// Surname and given name are both filled from USER_NAME, and mail from EMAIL.
			defaultAttributeList.put("sn", "USER_NAME");
			defaultAttributeList.put("givenName", "USER_NAME");
			defaultAttributeList.put("mail", "EMAIL");
		}
		catch (Exception e) 
		{
			// A put failure is logged at INFO, and the object, possibly partial, is still
			// returned.
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		
		return defaultAttributeList;
	}
}
