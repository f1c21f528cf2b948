/*
 * No-op implementation of the authentication interface. getAuthDetails and authenticate return
 * null, and the two void methods do nothing, so a subclass can override only the operations its
 * authentication type needs.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth;

import org.json.JSONObject;

public class IDMAccessManagementAuthBaseImpl implements IDMAccessManagementAuthInterface {

	@Override
	public JSONObject getAuthDetails(Long appConfigId) throws Exception {
		// Implementation in subclass
		return null;
	}

	@Override
	public JSONObject authenticate(JSONObject authProps) throws Exception {
		// Implementation in subclass
		return null;
	}
	
	@Override
	public void fetchAndUpdateToken(JSONObject request) {
		// Implementation in subclass
	}

	@Override
	public void addOrUpdateAuthConfigParams(Long appConfigId, JSONObject appConfigParams) throws Exception {
		// Implementation in subclass
	}
	
}
