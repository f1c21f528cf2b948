/*
 * Declares one yes-or-no authentication check over JSON parameters.
 */
package com.calvodex.idmf.fw.iamapps.server.interfaces;

import org.json.JSONObject;

public interface IDMAppAuthenticationInterface
{
	public boolean authenticate(JSONObject params) throws Exception;
}
