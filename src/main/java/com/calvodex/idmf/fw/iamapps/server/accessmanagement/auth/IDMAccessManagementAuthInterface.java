package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth;

import org.json.JSONObject;

/** Interface for all authentication mechanisms.
 * 
 * All authentication classes should implement this interface.
 * 
 */
public interface IDMAccessManagementAuthInterface {
	
	
	/** Get the auth details of the authentication type.
	 * 
	 * @param appConfigId id of the app configuration
	 * @return Details about the required parameters for this authentication
	 * 
	 */
	JSONObject getAuthDetails (Long appConfigId) throws Exception;
	
	/**
	 * @param authProps authentication details
	 * @return authentication method specific output
	 * @throws Exception
	 */
	JSONObject authenticate (JSONObject authProps) throws Exception;

	/**
	 * Fetches a token for the given request and stores it.
	 * @param request request details, including the state
	 */
	void fetchAndUpdateToken(JSONObject request);

	/**
	 * Adds or updates the auth parameters of an app configuration.
	 * @param appConfigId id of the app configuration
	 * @param appConfigParams parameters to store
	 */
	void addOrUpdateAuthConfigParams(Long appConfigId, JSONObject appConfigParams) throws Exception;

}
