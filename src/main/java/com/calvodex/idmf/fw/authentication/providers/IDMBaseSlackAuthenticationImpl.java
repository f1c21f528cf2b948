/*
 * Runs a Slack OAuth sign-in in two steps that share one IDMFDataStore record.
 * requestAuthorization inserts that record, stores the login name, optional relay state and
 * directory ids as its params, and returns a Slack authorize URL whose state is "<datastore
 * id>-<login name>". handleAuthorization later takes that state back and loads the same record. It
 * marks the code as used and exchanges it for an access token. It then checks the Slack identity
 * against the stored user and builds the login response and audit properties. Client id, secret
 * and redirect URI come from getAuthenticationProperties, which a subclass has to supply.
 */
package com.calvodex.idmf.fw.authentication.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.authentication.IDMBaseAuthenticationImpl;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.directory.slack.IDMSlackHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMBaseSlackAuthenticationImpl extends IDMBaseAuthenticationImpl{

	private static Logger logger = Logger.getLogger(IDMBaseSlackAuthenticationImpl.class.getName());

	/**
	 * Tag stored as DATASTORE_TYPE and used to look up the provider and authenticator records.
	 */
	public static final String TAG_NAME ="Slack";

	@Override
	public String getTagName() throws Exception {
		return TAG_NAME;
	}

	/**
	 * Left-joins directories, directory types and Slack users, and limits the result to active
	 * users of the given directory. If a username is given, rows must also match the Slack user
	 * email; otherwise they must match the Slack tag. The result is null when nothing matches or a
	 * query fails.
	 */
	@Override
	public JSONObject getUserDirectories(long directoryId,String username){

		try {
			ArrayList<String> tablesList = new ArrayList<String>();

			tablesList.add("IDMFDirectories");
			tablesList.add("IDMFDirectoryTypes");
			tablesList.add("IDMFSlackUsers");

			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria slackCriteria = null;
			if(username !=null && username.trim().length() > 0) {
				slackCriteria = new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"),username,QueryConstants.EQUAL,false); 
			}
			else {
				slackCriteria = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"),TAG_NAME,QueryConstants.EQUAL);
			}
			slackCriteria = slackCriteria.and(IDMSlackHandler.getActiveUsersCriteria(directoryId));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins,slackCriteria.and(new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"),directoryId,QueryConstants.EQUAL)));
			DataObject directoriesDO = CommonUtil.getPersistence().get(query);

			if(!directoriesDO.containsTable("IDMFDirectories")){
				return null;
			}

			// Only the first directory row is used; its id and name are copied into a fresh
			// object.
			Row row = directoriesDO.getFirstRow("IDMFDirectories");

			JSONObject directoryRow = DBUtil.getRowAsJSON(row);

			JSONObject directory = new JSONObject();
			directory.put("DIRECTORY_ID", directoryRow.getLong("DIRECTORY_ID"));
			directory.put("DIRECTORY_NAME", directoryRow.getString("DIRECTORY_NAME"));
			return directory;

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;

	}

	/**
	 * The data store row is inserted before its UNIQUE_ID is read, because that id is both the key
	 * for the params and the first half of the OAuth state.
	 */
	@Override
	public String requestAuthorization(JSONObject authenticatorDetails){

		try{
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("IDMFDataStore");
			row.set("DATASTORE_TYPE", authenticatorDetails.getString("TAG_NAME"));
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);

			// Provider settings come from the subclass; the base implementation throws, which is
			// caught below and makes this method return null.
			JSONObject slackAuthDetails = getAuthenticationProperties();

			slackAuthDetails.put("DATASTORE_ID", (Long)row.get("UNIQUE_ID"));
			slackAuthDetails.put("LOGINNAME", authenticatorDetails.getString("loginName"));

			JSONObject datastoreParams = new JSONObject().put("USERNAME", authenticatorDetails.getString("loginName"));
			if(authenticatorDetails.has("RELAY_STATE")) {
				datastoreParams.put("RELAY_STATE", authenticatorDetails.getString("RELAY_STATE"));
			}
			// Directory authenticators also store the directory and authenticator ids, which
			// handleAuthorization reads back to pick the verification path and the audit record.
			if(authenticatorDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
				datastoreParams.put("DIRECTORY_ID", authenticatorDetails.getLong("DIRECTORY_ID"));
				datastoreParams.put("AUTHENTICATOR_DETAILS_ID", authenticatorDetails.getLong("UNIQUE_ID"));
				authenticatorDetails.getJSONObject("directoryDetails");
				
			}
			IDMDirectoryHandler.updateDataStoreParams((Long)row.get("UNIQUE_ID"), datastoreParams);
			return getAuthorizationURL(slackAuthDetails);

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: ",e);
		}
		return null;

	}

	public String getAuthorizationURL(JSONObject urlDetails) throws Exception{
		// step1 :To get Code here redirect user to below URL

		String id = urlDetails.getLong("DATASTORE_ID") + "-" + urlDetails.getString("LOGINNAME");		

		ArrayList<String> scope = new ArrayList<>();
		scope.add("identity.basic");
		scope.add("identity.email");

		return IDMDirectoryUtils.getAuthorizationUrl("https://slack.com", "/oauth/authorize", urlDetails.getString("CLIENT_ID"), URLEncoder.encode(id,"UTF-8"), scope, null,urlDetails.getString("REDIRECT_URI"));
	}

	@Override
	public JSONObject getAuthenticationProperties() throws Exception{
		throw new Exception("getAuthenticationPropeties method must be defined in product Impl Class");
	}


	/**
	 * Returns an empty object if the state matches no data store row or an exception escapes;
	 * otherwise it holds IS_AUTHENTICATED, sometimes VALID_USER and redirect flags, and
	 * LOGIN_AUDIT_PROPS.
	 */
	@Override
	public JSONObject handleAuthorization(JSONObject request) {

		JSONObject response = new JSONObject();
		String errorString = null;
		String accessToken = null;

		try{
			String id = request.getString("state");  
			String code = request.optString("code", null);
			String error = request.optString("error",null);

			DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
			if(dataObject.containsTable("IDMFDataStore")) {
				Row r = dataObject.getFirstRow("IDMFDataStore");

				// A code is accepted only once per data store row: the first callback saves it,
				// and any later callback with the same state is marked code_already_used and skips
				// the token exchange.
				if(r.get("CODE") == null){
					r.set("CODE", code);
					dataObject.updateRow(r);
					CommonUtil.getPersistence().update(dataObject);
				}
				else {
					errorString = "code_already_used";
				}
				String TAG_NAME = r.get("DATASTORE_TYPE").toString();
				Iterator<Row> pit;
				Row pr;
				JSONObject authTokenAttrs = new JSONObject();

				// The stored params (USERNAME, optional RELAY_STATE, DIRECTORY_ID,
				// AUTHENTICATOR_DETAILS_ID) are loaded only on the first callback.
				if(errorString == null) {
					pit = dataObject.getRows("IDMFDataStoreParams");
					while(pit.hasNext()) {
						pr = pit.next();
						authTokenAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
					}
					if(code != null ){

						try
						{
							JSONObject slackAuthDetails= getAuthenticationProperties();

							// Exchanges the authorization code at Slack's oauth.access endpoint
							// using the client credentials from the subclass.
							String[] paramsArray = new String[]{"code",code,"client_id",slackAuthDetails.getString("CLIENT_ID"),"client_secret",slackAuthDetails.getString("CLIENT_SECRET"),"redirect_uri",slackAuthDetails.getString("REDIRECT_URI"),"grant_type","authorization_code"};
							JSONObject tokenObject = IDMDirectoryUtils.executePost("https://slack.com","/api/oauth.access", paramsArray).getContentAsJSONObject();

							// Slack reports failure through "ok"; its "error" text, or the literal
							// "error", becomes the failure reason.
							if(tokenObject.getBoolean("ok")) {
								accessToken = tokenObject.getString("access_token");
							}
							else {
								errorString = tokenObject.optString("error","error");

							}
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}

					}
					else
					{
						// With no code, Slack's error parameter is the reason; access_denied is
						// replaced by the display text of a fixed status code.
						if(error.equals("access_denied")) {
							errorString =  BaseStatusCode.getBaseStatusCode(1100330).getDisplayText();
						}
						else {
							errorString = error;
						}
					}

				}

				// Counts as authenticated when no reason was recorded or the reason is blank.
				boolean status = (errorString == null || errorString.trim().length() == 0);
				response.put("IS_AUTHENTICATED", status);

				boolean isUserAccMatched = false;
				IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
				JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(TAG_NAME);

				if (status)
				{
					// Directory authenticators compare Slack user ids; all others compare email
					// addresses.
					if(providerDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")){
						isUserAccMatched=verifyAuthenticatedDirectoryUser(authTokenAttrs.getLong("DIRECTORY_ID"), authTokenAttrs.getString("USERNAME"), accessToken, null);

					}
					else {
						isUserAccMatched=verifyAuthenticatedUser(authTokenAttrs.getString("USERNAME"), accessToken,null);
					}
					response.put("VALID_USER", isUserAccMatched);
					if (isUserAccMatched)
					{
						response.put("hasRedirection", true);
						response.put("hasResponseRedirection", true);
						JSONObject userDetails = new JSONObject();
						userDetails.put("loginName", authTokenAttrs.getString("USERNAME"));
						JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), "Slack"); 
						userDetails.put("authenticatorID", authenticatorDetails.getLong("UNIQUE_ID"));
						idmAuthenticationAdapter.generateResponse(userDetails, response);

						// Relay state is passed on only when the adapter's response asks for a
						// SAML form redirect.
						if(authTokenAttrs.has("RELAY_STATE") && response.has("hasSamlFormRedirection")) {
							response.put("RELAY_STATE", authTokenAttrs.getString("RELAY_STATE"));
						}
					}
					else
					{
						// Turning status off here makes the audit entry record the mismatch as a
						// failed login.
						status = false;
						errorString ="idmf.login.exception.user_not_match";
					}
				}

				// Audit properties are built on both success and failure, using the stored
				// username and the recorded reason.
				JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), getTagName());
				JSONObject auditProps = IDMAuthenticationUtil.getLoginAuditProps(authenticatorDetails.getLong("UNIQUE_ID"), status, authTokenAttrs.getString("USERNAME"), "idmf.login.remark.oauth_grant", errorString);
				response.put("LOGIN_AUDIT_PROPS", auditProps);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;

	}

	/**
	 * Looks up the stored Slack user with this email in the directory and compares its USER_ID
	 * with the id returned by users.identity for the token. If no row is found, userID stays null
	 * and the comparison throws; that exception is caught, so the result stays false.
	 */
	@Override
	public boolean verifyAuthenticatedDirectoryUser(Long directoryId,String username,String accessToken, JSONObject extraParams){
		boolean result = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFSlackUsers", criteria.and(new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"),username,QueryConstants.EQUAL,false)));
			String userID = null;
			if(dataObject.containsTable("IDMFSlackUsers")) {
				Row r = dataObject.getFirstRow("IDMFSlackUsers");
				userID = String.valueOf(r.get("USER_ID"));
			}


			JSONObject userDetails = IDMDirectoryUtils.executeGet("https://slack.com/api/users.identity",accessToken, null).getContentAsJSONObject();
			String slackUserId = userDetails.getJSONObject("user").getString("id");
			result= userID.equals(slackUserId);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Compares the username with the top-level "email" field from users.identity. The result is
	 * false when that field is missing or blank, or when the call fails.
	 */
	@Override
	public boolean verifyAuthenticatedUser(String username,String accessToken, JSONObject extraParams){
		boolean result = false;
		try
		{
			JSONObject userDetails = IDMDirectoryUtils.executeGet("https://slack.com/api/users.identity",accessToken, null).getContentAsJSONObject();
			if(userDetails.has("email") && userDetails.getString("email").trim().length() > 0) {
				result= username.equals(userDetails.getString("email"));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

}
