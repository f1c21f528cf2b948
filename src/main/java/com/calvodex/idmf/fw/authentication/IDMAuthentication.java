/*
 * Contract for a pluggable authentication provider. IDMAuthenticationUtil looks up a provider's
 * IMPL_CLASS by tag name, creates an instance by reflection with a no-argument constructor on
 * every call, and passes it authorization requests, authorization responses and password logins.
 * Implementations therefore need a public no-argument constructor.
 */
package com.calvodex.idmf.fw.authentication;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IDMAuthentication {



	public String getTagName() throws Exception;

	public void constructDirectoryInfo(JSONArray directoryInfo, String tagName);

	public JSONObject getUserDirectories(long userId, String tagName);

	public JSONObject getDirectoryInfo(Long directoryId);

	public String requestAuthorization(JSONObject authenticatorDetailsJsonObj);

	public JSONObject handleAuthorization(JSONObject jsObj);

	public boolean verifyAuthenticatedDirectoryUser(Long domainId, String loginName, String password, JSONObject jsonObject);

	public boolean verifyAuthenticatedUser(String loginName, String password, JSONObject jsonObject);

	public JSONObject getAuthenticationProperties() throws Exception;

	public boolean authenticate(String loginName, String password, Long domId, String sessionIP, String userAgent) throws Exception;
	
	
	
	

}
