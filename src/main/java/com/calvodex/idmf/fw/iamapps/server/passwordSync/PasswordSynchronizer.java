/*
 * Declares the operations a password sync connector offers. Each operation takes its inputs as one
 * JSON object, except setProxySettings and getStatus, which take none.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import org.json.JSONObject;

public interface PasswordSynchronizer {

	public boolean authenticate(JSONObject details) throws Exception;

	public void resetPassword(JSONObject details)throws Exception;

	public void changePassword(JSONObject details) throws Exception;

	public void unlockUser(JSONObject details) throws Exception;

	public boolean connectAccount(JSONObject details) throws Exception;
	
	public JSONObject getUserDetails(JSONObject details) throws Exception;

	public void setProxySettings() throws Exception;

	public Object getStatus();
}
