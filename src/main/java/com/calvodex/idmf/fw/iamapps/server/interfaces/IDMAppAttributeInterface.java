package com.calvodex.idmf.fw.iamapps.server.interfaces;

import org.json.JSONObject;

/**
 * This interface is to be used to implement the attribute details getting functionality
 */
public interface IDMAppAttributeInterface {
	
	/**
	 * This method is used to get the tag name for each application. Eg. 	<Name>,<Email>,<AttributeValue> etc which is to be used in SAML response
	 * @return
	 */
	public String getDirectoryTagName();
	
	/**
	 * This method is used to get the dirzero's directory type id  of application which is synchronized from ad/LDAP/SCIM client  based on the application requirement
	 * @return
	 */
	public Long getDirectoryTypeId();
	
	/**
	 * DBOperation
	 *
	 * This method is used to get the attribute Id for a specific attribute name. used to get the attributes like <Email>,<AccountName>,<Name>,<AttributeValue> etc
	 * @param attributeName
	 * @return
	 */
	public Long getAttributeId(String attributeName);
	
	/**
	 * DBOPeration
	 *
	 * This method is used to get and property from  the attribute Property table
	 * @param attributeId
	 * @param colName
	 * @return
	 */
	public Object getAttributeProperty(Long attributeId, String colName);
	
	/**
	 * DBOPeration
	 *
	 * This method is used to add new attributes
	 * @param attributeProps
	 */
	public void addAttribute(JSONObject attributeProps);
	
	/**
	 * DBOPeration
	 *
	 * This method is used to delete the existing attributes if it is not valid
	 * @param attributeId
	 */
	public void deleteAttribute(Long attributeId);
	
	/**
	 * DBOPeration
	 *
	 * This method is used to modify the existing attribute properties
	 * @param attributeId
	 * @param attributeProps
	 */
	public void updateAttribute(Long attributeId, JSONObject attributeProps);
	
	/**
	 * DBOPeration
	 *
	 * This method is used to return the list of attributes, which is configured in Database
	 * @return
	 */
	public JSONObject getAttributesList();
	
	/**
	 * DBOPeration
	 *
	 * This method is used to return the list of default required saml attributes, which is configured in Database
	 * @return
	 */
	public JSONObject getDefReqSAMLRespAttributes();
	
	/**
	 * This method is used to get the details of a single attribute using idmattributeProperty table
	 * @param attributeInternalId
	 * @return JSONObject
	 */
	public JSONObject getAttributeProps(Long attributeInternalId);
	
}
