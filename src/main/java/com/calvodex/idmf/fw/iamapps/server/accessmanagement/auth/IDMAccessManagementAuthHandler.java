/*
 * Finds the authentication handler class configured for an app and passes each call on to it.
 * getAuthCredentialsRow joins the app-to-auth-type mapping with the auth type table. Each dispatch
 * method gets the app id in its own way: from an app config property, from the request JSON, or
 * from the stored OAuth state row. It then loads the HANDLER_CLASS name by reflection, creates a
 * new instance and forwards the call. That class must have a public no-argument constructor and
 * implement IDMAccessManagementAuthInterface, or the cast or newInstance call throws.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMAccessManagementOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import org.json.JSONObject;

public class IDMAccessManagementAuthHandler {
	

	/**
	 * Get auth credentials name and handler details from DB. 
	 * @param appId appId for which credentials details are requested.
	 * @return the ADSAuthCredentialTypes row of the app
	 */
	public static Row getAuthCredentialsRow(Long appId) throws Exception{
		
		Criteria authCriteria = new Criteria(Column.getColumn("APPFwAppVsAuthCredentialType","APP_ID"),appId,0);
		SelectQuery authQuery = DBUtil.getJoinQuery("APPFwAppVsAuthCredentialType","ADSAuthCredentialTypes", "AUTH_TYPE_ID",
				"AUTH_TYPE_ID", 2, authCriteria);
		authQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes","*"));
		DataObject authDO =	CommonUtil.getPersistence().get(authQuery);
		// If the app maps to more than one auth type, only the first joined row is used.
		return authDO.getFirstRow("ADSAuthCredentialTypes");
		
	}

	public static JSONObject getAuthDetails(Long appConfigId) throws Exception{
		
		Row authCredentialsRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow((Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID"));		
		// A new handler object is created on every call and none is cached, so handlers should not
		// rely on state kept between calls.
		IDMAccessManagementAuthInterface authObj = (IDMAccessManagementAuthInterface) Class.forName(String.valueOf(authCredentialsRow.get("HANDLER_CLASS"))).newInstance();
		return authObj.getAuthDetails(appConfigId);
		
	}
	
	public static JSONObject authenticate(JSONObject authString) throws Exception{

		// The app id is read from the same JSON that is forwarded, and org.json getLong throws if
		// APP_ID is missing or not numeric.
		Row authCredentialsRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow(authString.getLong("APP_ID"));
		IDMAccessManagementAuthInterface authObj = (IDMAccessManagementAuthInterface) Class.forName(String.valueOf(authCredentialsRow.get("HANDLER_CLASS"))).newInstance();
		return authObj.authenticate(authString);
		
	}
	
	public static void fetchAndUpdateToken(JSONObject request) throws Exception{
		
		String state = request.getString("state");
		// For the token callback, the app is found through the stored state row rather than from
		// the request, so the state must have been saved earlier in the OAuth flow.
		Row stateRow = IDMAccessManagementOAuthHandler.getStateRow(state);
		Row authCredentialsRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow((Long) stateRow.get("APP_ID"));
		IDMAccessManagementAuthInterface authObj = (IDMAccessManagementAuthInterface) Class.forName(String.valueOf(authCredentialsRow.get("HANDLER_CLASS"))).newInstance();
		authObj.fetchAndUpdateToken(request);

	}
	
	

}
