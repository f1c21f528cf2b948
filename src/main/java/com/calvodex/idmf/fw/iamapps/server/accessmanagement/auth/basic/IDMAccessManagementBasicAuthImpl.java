/*
 * Basic-authentication handler that reads, authenticates with and stores username/password
 * credentials for an app configuration. getAuthDetails and addOrUpdateAuthConfigParams use the
 * same four-table join: APPFwAppConfigVsAuthCredentials to ADSAuthCredentials to
 * ADSDomainAuthCredentials to ADSCredentials. authenticate calls the app's AUTH_URL with an HTTP
 * Basic header and copies access_token from the JSON reply into the props it was given. When
 * saving, DOMAIN_NAME, USERNAME and PASSWORD go onto the credentials row and every other parameter
 * goes to the app config props.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.basic;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.IDMAccessManagementHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthBaseImpl;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class IDMAccessManagementBasicAuthImpl extends IDMAccessManagementAuthBaseImpl{
	//Params stored on the ADSCredentials row; all others go to the app config props
	private static final ArrayList<String> CONFIG_PARAMS = new ArrayList<String>(Arrays.asList("DOMAIN_NAME","USERNAME","PASSWORD"));

	@Override
	public JSONObject getAuthDetails(Long appConfigId) throws Exception {

		Criteria authCredentialsCriteria = new Criteria(Column.getColumn("APPFwAppConfigVsAuthCredentials","APP_CONFIG_ID"),appConfigId,0);
		SelectQuery authCredentialsQuery = DBUtil.getJoinQuery("APPFwAppConfigVsAuthCredentials","ADSAuthCredentials","AUTH_CREDENTIAL_ID","AUTH_CREDENTIAL_ID",2,authCredentialsCriteria);
		authCredentialsQuery.addJoin(new Join("ADSAuthCredentials","ADSDomainAuthCredentials",new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},2));
		authCredentialsQuery.addJoin(new Join("ADSDomainAuthCredentials","ADSCredentials",new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"},2));
		authCredentialsQuery.addSelectColumn(Column.getColumn("ADSCredentials","*"));

		DataObject authCredentialsDO = CommonUtil.getPersistence().get(authCredentialsQuery);

		// Returns every ADSCredentials column of the first joined row as JSON, so the stored
		// password is part of the result.
		return com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(authCredentialsDO.getFirstRow("ADSCredentials"));
	}
	
	@Override
	public JSONObject authenticate(JSONObject authProps) throws Exception {
		
		// Builds the app's AUTH_URL and fills its base URL from the same authProps that supply the
		// credentials.
		IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(Long.valueOf(authProps.getLong("APP_ID")),"AUTH_URL").build();
		urlBuilder.processBaseURL(authProps);
		URL authURL = new URL(urlBuilder.getAbsoluteURL());
		
		HttpURLConnection con = (HttpURLConnection) authURL.openConnection();
		// The Basic scheme joins username and password with a colon before Base64 encoding; for
		// example "user" and "pass" become "user:pass", sent as "Basic dXNlcjpwYXNz". getBytes
		// uses the platform default charset.
		String userPass = authProps.getString("USERNAME")+":"+authProps.getString("PASSWORD");
		con.setRequestProperty ("Authorization", "Basic " + Base64.encode(userPass.getBytes()));
		// getInputStream sends the request, and HttpURLConnection throws an IOException for an
		// error status instead of returning the body.
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		
		String inputLine;
		StringBuilder result =new StringBuilder();
		// readLine drops line breaks, so a multi-line JSON reply is joined into one string, which
		// still parses.
		while ((inputLine = in.readLine()) != null) {
			result.append(inputLine);
		}
		
		JSONObject responseObj = new JSONObject(result.toString());
		// When the reply has no access_token, optString yields null and org.json put removes
		// ACCESS_TOKEN instead of storing it.
		authProps.put("ACCESS_TOKEN", responseObj.optString("access_token", null));
		// The caller's own authProps object is changed and returned, not a copy.
		return authProps;
	}

	@Override
	public void addOrUpdateAuthConfigParams(Long appConfigId, JSONObject appConfigParams) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		JSONObject appConfigProps = new JSONObject();
		Criteria authCredentialsCriteria = new Criteria(Column.getColumn("APPFwAppConfigVsAuthCredentials","APP_CONFIG_ID"),appConfigId,0);
		SelectQuery authCredentialsQuery = DBUtil.getJoinQuery("APPFwAppConfigVsAuthCredentials","ADSAuthCredentials","AUTH_CREDENTIAL_ID","AUTH_CREDENTIAL_ID",2,authCredentialsCriteria);
		authCredentialsQuery.addJoin(new Join("ADSAuthCredentials","ADSDomainAuthCredentials",new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},2));
		authCredentialsQuery.addJoin(new Join("ADSDomainAuthCredentials","ADSCredentials",new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"},2));
		authCredentialsQuery.addSelectColumn(Column.getColumn("ADSCredentials","*"));
		DataObject authCredentialsDO = persistence.get(authCredentialsQuery);
		
		// If credentials already exist, only that row is changed. Otherwise the whole chain of
		// four linked rows is created in the same DataObject.
		if (authCredentialsDO.containsTable("ADSCredentials")){
			Row credentialsRow = authCredentialsDO.getFirstRow("ADSCredentials");
			setAppConfigParams(credentialsRow, appConfigParams, appConfigProps);
			authCredentialsDO.updateRow(credentialsRow);
		} else {
			
			// Add ADSCredentials
			Row credentialsRow = new Row("ADSCredentials");
			setAppConfigParams(credentialsRow, appConfigParams, appConfigProps);
			authCredentialsDO.addRow(credentialsRow);
			
			// Add ADSAuthCredentials
			Row  authCredentialsTypeRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow((Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID"));
			Row authCredentialsRow = new Row("ADSAuthCredentials");
			authCredentialsRow.set("AUTH_TYPE_ID", authCredentialsTypeRow.get("AUTH_TYPE_ID"));		
			authCredentialsDO.addRow(authCredentialsRow);
			
			// Add APPFwAppConfigVsAuthCredentials
			Row appConfigVsAuthCredentialsRow = new Row("APPFwAppConfigVsAuthCredentials");
			appConfigVsAuthCredentialsRow.set("APP_CONFIG_ID", appConfigId);
			// Each link row copies its AUTH_CREDENTIAL_ID and CREDENTIAL_ID from the new rows
			// before anything is persisted, so the single update below writes the four rows
			// together.
			appConfigVsAuthCredentialsRow.set("AUTH_CREDENTIAL_ID", authCredentialsRow.get("AUTH_CREDENTIAL_ID"));
			authCredentialsDO.addRow(appConfigVsAuthCredentialsRow);
			
			// Add ADSDomainAuthCredentials
			Row domainAuthCredentialsRow = new Row("ADSDomainAuthCredentials");
			domainAuthCredentialsRow.set("AUTH_CREDENTIAL_ID", authCredentialsRow.get("AUTH_CREDENTIAL_ID"));
			domainAuthCredentialsRow.set("CREDENTIAL_ID", credentialsRow.get("CREDENTIAL_ID"));
			authCredentialsDO.addRow(domainAuthCredentialsRow);
			
		}
		// One update writes either the changed credentials row or all four new rows.
		persistence.update(authCredentialsDO);
		
		// Parameters not in CONFIG_PARAMS are stored as app config props. This call runs even when
		// appConfigProps is empty.
		IDMAccessManagementHandler.addOrUpdateAppConfigProps(appConfigId, appConfigProps);		
	}

	/**
	 * Splits the parameters by exact, case-sensitive name. For example, {USERNAME:u, TIMEOUT:30}
	 * sets USERNAME on the row and puts TIMEOUT in appConfigProps. Values are copied as they are,
	 * and a parameter left out does not clear its column.
	 */
	private void setAppConfigParams(Row credentialsRow, JSONObject appConfigParams, JSONObject appConfigProps) {
		
		Iterator<String> appConfigParamsItr = appConfigParams.keys();
		while(appConfigParamsItr.hasNext()){
			
			String appConfigParamName = appConfigParamsItr.next();
			if (CONFIG_PARAMS.contains(appConfigParamName)){
				credentialsRow.set(appConfigParamName, appConfigParams.get(appConfigParamName));
			} else {
				appConfigProps.put(appConfigParamName, appConfigParams.get(appConfigParamName));
			}
		}
	}

}
