/*
 * Runs a Google OAuth sign-in for the GSuite authenticator in two calls. requestAuthorization
 * stores an IDMFDataStore row holding the login name, an optional relay state and, for directory
 * authenticators, the directory and authenticator ids, then builds a consent URL whose state
 * carries that row's id and the login name. handleAuthorization later reloads the row from the
 * returned state and records the code so it cannot be reused. It then exchanges the code for an
 * access token, checks Google's user info against the stored username, and fills the response with
 * authentication flags, redirect data and login audit properties. getUserDirectories is a separate
 * lookup of a directory that holds an active GSuite user.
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
import com.calvodex.idmf.fw.directory.gsuite.IDMGSuiteHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * getAuthenticationProperties always throws here, so the OAuth methods only work in a subclass
 * that returns CLIENT_ID, CLIENT_SECRET and REDIRECT_URI.
 */
public class IDMBaseGSuiteAuthenticationImpl extends IDMBaseAuthenticationImpl
{
	private static Logger logger = Logger.getLogger(IDMBaseGSuiteAuthenticationImpl.class.getName());

	public static final String TAG_NAME = "GSuite";
	public static final String GOOGLE_USER_ENDPOINT_URL = "https://www.googleapis.com/oauth2/v1/userinfo";


	@Override
	public String getTagName() throws Exception
	{
		return TAG_NAME;
	}

	@Override
	public JSONObject getUserDirectories(long directoryId, String username)
	{
		try
		{
			ArrayList<String> tablesList = new ArrayList<String>();

			tablesList.add("IDMFDirectories");
			tablesList.add("IDMFDirectoryTypes");
			tablesList.add("IDMFGSuiteUsers");

			// Every table is left-joined, so a directory row can come back even where no joined
			// row matches.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria gsuiteCriteria = null;
			// With a non-blank username the match is on the user's PRIMARY_EMAIL, with the
			// case-sensitivity flag set to false. A null or blank username falls back to matching
			// the directory type tag.
			if (username != null && username.trim().length() > 0)
			{
				gsuiteCriteria = new Criteria(Column.getColumn("IDMFGSuiteUsers","PRIMARY_EMAIL"), username, QueryConstants.EQUAL, false);
			}
			else
			{
				gsuiteCriteria = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"), TAG_NAME, QueryConstants.EQUAL);
			}
			// Either branch is narrowed further to active users and to the one requested directory
			// id.
			gsuiteCriteria = gsuiteCriteria.and(IDMGSuiteHandler.getActiveUsersCriteria(Long.valueOf(directoryId)));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, gsuiteCriteria.and(new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL)));

			DataObject directoriesDO = CommonUtil.getPersistence().get(query);
			// No matching directory gives null, the same result as any exception caught below.
			if (!directoriesDO.containsTable("IDMFDirectories"))
			{
				return null;
			}
			Row row = directoriesDO.getFirstRow("IDMFDirectories");
			JSONObject directoryRow = DBUtil.getRowAsJSON(row);
			JSONObject directory = new JSONObject();
			directory.put("DIRECTORY_ID", directoryRow.getLong("DIRECTORY_ID"));
			directory.put("DIRECTORY_NAME", directoryRow.getString("DIRECTORY_NAME"));
			return directory;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}


	@Override
	public String requestAuthorization(JSONObject authenticatorDetails)
	{
		try
		{
			// The data store row is added before the URL is built because its UNIQUE_ID becomes
			// part of the OAuth state that handleAuthorization uses to find these parameters
			// again.
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("IDMFDataStore");
			row.set("DATASTORE_TYPE", authenticatorDetails.getString("TAG_NAME"));
			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);

			JSONObject gsuiteAuthDetails = this.getAuthenticationProperties();
			// UNIQUE_ID is read only after the add call, so the id stored with the row is the one
			// put into the state.
			gsuiteAuthDetails.put("DATASTORE_ID", row.get("UNIQUE_ID"));
			gsuiteAuthDetails.put("LOGINNAME", authenticatorDetails.getString("loginName"));

			JSONObject datastoreParams = new JSONObject().put("USERNAME", authenticatorDetails.getString("loginName"));
			if(authenticatorDetails.has("RELAY_STATE"))
			{
				datastoreParams.put("RELAY_STATE", authenticatorDetails.getString("RELAY_STATE"));
			}

			// Only directory authenticators record DIRECTORY_ID and AUTHENTICATOR_DETAILS_ID.
			// handleAuthorization reads DIRECTORY_ID back from these params.
			if (authenticatorDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR"))
			{
				datastoreParams.put("DIRECTORY_ID", authenticatorDetails.getLong("DIRECTORY_ID"));
				datastoreParams.put("AUTHENTICATOR_DETAILS_ID", authenticatorDetails.getLong("UNIQUE_ID"));
				authenticatorDetails.getJSONObject("directoryDetails");

			}
			IDMDirectoryHandler.updateDataStoreParams((Long)row.get("UNIQUE_ID"), datastoreParams);

			
			return getAuthorizationURL(gsuiteAuthDetails);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception :: ", e);

			return null;
		}
	}

	public String getAuthorizationURL(JSONObject urlDetails) throws Exception
	{
		// These are passed as extra query parameters next to client id, state, scopes and redirect
		// URI when the URL is assembled.
		HashMap<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("access_type", "offline");
		extraParams.put("approval_prompt", "force");
		extraParams.put("hd", "*");

		ArrayList<String> SCOPES = new ArrayList<String>();
		SCOPES.add("openid");
		SCOPES.add("profile");
		SCOPES.add("email");

		// For DATASTORE_ID 42 and LOGINNAME "jdoe" the state is "42-jdoe", URL-encoded as UTF-8
		// before it goes into the URL.
		String id = urlDetails.getLong("DATASTORE_ID") + "-" + urlDetails.getString("LOGINNAME");

		return IDMDirectoryUtils.getAuthorizationUrl("https://accounts.google.com/o/oauth2/", "auth", urlDetails.getString("CLIENT_ID"), URLEncoder.encode(id, "UTF-8"), SCOPES, extraParams, urlDetails.getString("REDIRECT_URI"));
	
	}
	
	@Override
	public JSONObject getAuthenticationProperties() throws Exception
	{
		throw new Exception("getAuthenticationPropeties method must be defined in product Impl Class");
	}


	@Override
	public JSONObject handleAuthorization(JSONObject request)
	{
		JSONObject response = new JSONObject();
		String errorString = null;
		String accessToken = null;

		try
		{
			// The state returned by Google is the "id-loginname" string built in
			// getAuthorizationURL, and it is used directly to load the stored data store row and
			// its params.
			String id = request.getString("state");
			String code = request.optString("code", null);
			String error = request.optString("error", null);

			DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
			if (dataObject.containsTable("IDMFDataStore"))
			{
				Row r = dataObject.getFirstRow("IDMFDataStore");
				// A row that already has a CODE marks a replayed callback. It sets
				// code_already_used, and the stored params are then not read.
				if (r.get("CODE") == null)
				{
					// Stored only so that the same code cannot be used twice.
					r.set("CODE", code);
					dataObject.updateRow(r);
					CommonUtil.getPersistence().update(dataObject);
				}
				else
				{
					errorString = "code_already_used";
				}
				String TAG_NAME = r.get("DATASTORE_TYPE").toString();

				JSONObject authTokenAttrs = new JSONObject();

				// errorString stays null on the normal path. Any string set here makes the status
				// false further down.
				if (errorString == null)
				{
					Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
					while (pit.hasNext())
					{
						Row pr = (Row) pit.next();
						authTokenAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
					}
				}

				if (errorString == null)
				{
					// A code is exchanged for an access token at the token endpoint. A failure is
					// only logged and leaves accessToken null. Without a code, access_denied maps
					// to a base status text, and any other error value is used as the error
					// string.
					if (code != null)
					{
						try
						{
							JSONObject gsuiteAuthDetails = this.getAuthenticationProperties();
						
							
							String[] queryParams = new String[] { "code", code, "client_id", gsuiteAuthDetails.getString("CLIENT_ID"), "client_secret", gsuiteAuthDetails.getString("CLIENT_SECRET"), "redirect_uri", gsuiteAuthDetails.getString("REDIRECT_URI"), "grant_type", "authorization_code" };

							JSONObject result = IDMDirectoryUtils.executePost("https://accounts.google.com/o/oauth2/", "token", queryParams).getContentAsJSONObject();

							accessToken = result.getString("access_token");
						}
						catch (Exception e)
						{
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
					else if (error.equals("access_denied"))
					{
						errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
					}
					else
					{
						errorString = error;
					}

				}

				// A blank error string counts as success, the same as null.
				boolean status = errorString == null || errorString.trim().length() == 0;

				response.put("IS_AUTHENTICATED", status);
				boolean isUserAccMatched = false;

				IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();

				JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(TAG_NAME);

				if (status)
				{
					// The provider's IS_DIRECTORY_AUTHENTICATOR flag picks the check: directory
					// users are matched by Google account id, and other users by email.
					if (providerDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR"))
					{
						isUserAccMatched = this.verifyAuthenticatedDirectoryUser(authTokenAttrs.getLong("DIRECTORY_ID"), authTokenAttrs.getString("USERNAME"), accessToken, null);
					}
					else
					{
						isUserAccMatched = this.verifyAuthenticatedUser(authTokenAttrs.getString("USERNAME"), accessToken, null);
					}
					response.put("VALID_USER", isUserAccMatched);

					if (isUserAccMatched)
					{
						response.put("hasRedirection", true);
						response.put("hasResponseRedirection", true);
						JSONObject userDetails = new JSONObject();
						userDetails.put("loginName", authTokenAttrs.getString("USERNAME"));
						JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), "GSuite");
						userDetails.put("authenticatorID", authenticatorDetails.getLong("UNIQUE_ID"));
						idmAuthenticationAdapter.generateResponse(userDetails, response);

						// The relay state saved at request time is copied back only when the
						// adapter's generated response asked for a SAML form redirection.
						if(authTokenAttrs.has("RELAY_STATE") && response.has("hasSamlFormRedirection"))
						{
							response.put("RELAY_STATE", authTokenAttrs.getString("RELAY_STATE"));
						}
					}
					else
					{
						// A token that belongs to a different account turns a successful OAuth
						// grant into a failed login for the audit record.
						status = false;
						errorString = "idmf.login.exception.user_not_match";
					}

				}

				// The audit props are built on success and failure alike, using the final status
				// and error string.
				JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), this.getTagName());
				JSONObject auditProps = IDMAuthenticationUtil.getLoginAuditProps(authenticatorDetails.getLong("UNIQUE_ID"), status, authTokenAttrs.getString("USERNAME"), "idmf.login.remark.oauth_grant", errorString);
				response.put("LOGIN_AUDIT_PROPS", auditProps);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}

	@Override
	public boolean verifyAuthenticatedDirectoryUser(Long directoryId, String username, String accessToken, JSONObject extraParams)
	{
		boolean result = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
			// The user is looked up by directory id and PRIMARY_EMAIL, with the case-sensitivity
			// flag on the email set to false.
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFGSuiteUsers", criteria.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"), username, QueryConstants.EQUAL, false)));

			String userID = null;

			if (dataObject.containsTable("IDMFGSuiteUsers"))
			{
				Row r = dataObject.getFirstRow("IDMFGSuiteUsers");
				userID = String.valueOf(r.get("USER_ID"));
			}
			JSONObject userDetails = IDMDirectoryUtils.executeGet(GOOGLE_USER_ENDPOINT_URL, accessToken, null).getContentAsJSONObject();
			// The match succeeds only when the USER_ID stored for that email equals the id in
			// Google's user info for the token. Any exception leaves the result false.
			result = userID.equals(userDetails.getString("id"));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

	
	@Override
	public boolean verifyAuthenticatedUser(String username, String accessToken, JSONObject extraParams)
	{
		boolean result = false;
		try
		{
			JSONObject userDetails = IDMDirectoryUtils.executeGet(GOOGLE_USER_ENDPOINT_URL, accessToken, null).getContentAsJSONObject();
			// A missing or blank email in the user info leaves the result false.
			if (userDetails.has("email") && userDetails.getString("email").trim().length() > 0)
			{
				// The comparison uses String.equals, so the username must match Google's email
				// exactly, including case.
				result = username.equals(userDetails.getString("email"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

}
