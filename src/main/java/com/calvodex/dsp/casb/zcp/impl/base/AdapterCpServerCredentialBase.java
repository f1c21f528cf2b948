package com.calvodex.dsp.casb.zcp.impl.base;

import com.calvodex.dsp.casb.component.config.src.WebGateway;

import org.json.JSONObject;

/**
 * All methods in this class throw Exception to handle errors in the method from where it is called
 */
public interface AdapterCpServerCredentialBase {

	// Authentication credentials related

	public boolean isAuthReq(WebGateway managedServer) throws Exception;

	/**
	 * Updates the server auth Credentials into FW
	 */
	public void updateCred(JSONObject json, WebGateway managedServer)
			throws Exception;

	/**
	 * Returns the credential info of the server as a JSONObject
	 */
	public JSONObject credInfoAsJson(WebGateway managedServer) throws Exception;

	/**
	 * Returns boolean after validating Server credentials
	 */
	public boolean validateCredentials(String server_ip, String port,
                                       String isHttps, JSONObject uiInput) throws Exception;
}
