/*
 * Checks Salesforce connected-app credentials by requesting an OAuth token with the password
 * grant, and reads the stored login details linked to a cloud account. verifyCredentials takes the
 * login details from the info object and relies on getCredentialsFromSalesforce. That method posts
 * to the domain's token endpoint and turns unreachable hosts and error responses into status-code
 * exceptions. getHostCredentialRow and getCredential fetch the database row with those login
 * details and convert it. The static JSON builders produce the stored credential shapes, and one
 * shared handler instance is created lazily under a class lock.
 */
package com.calvodex.itsf.common.credential.cloudaccounts.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.util.ADSURLConnectionUtil;

import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceCredentialHandler extends Oath2CredentialHandler {
	
	
	/**
	 * Appended to the host domain as is, so a domain D yields the endpoint
	 * D/services/oauth2/token; a domain ending in a slash produces a doubled slash.
	 */
	public static final String TOKEN_SUBDIRECTORY = "/services/oauth2/token";
	
	/**
	 * Names of the token request parameters; getCredentialsFromSalesforce writes the same literal
	 * keys directly rather than using these constants.
	 */
	public static final String GRANT_TYPE = "grant_type";
	
	public static final String CLIENT_ID = "client_id";
	
	public static final String CLIENT_SECRET = "client_secret";
	
	private static final Logger LOGGER = Logger.getLogger(SalesforceCredentialHandler.class.getName());

	
	public static final String DEFAULT_TYPE = "SALESFORCE";
	/**
	 * The single handler, created on the first getInstance call and reused afterwards, so the
	 * CredentialType passed on later calls is ignored.
	 */
	private static SalesforceCredentialHandler instance = null;

	protected SalesforceCredentialHandler(CredentialType type) {
		super(type);
	}

	/**
	 * Synchronized so that two concurrent first calls cannot each create an instance.
	 */
	public static synchronized BaseCredentialHandler getInstance(CredentialType type) {
		if (instance == null) {
			instance = new SalesforceCredentialHandler (type);
		}
		return instance;
	}

	@Override
	public Integer verifyCredentials(BaseCredential credential, JSONObject additionalInfo) throws Exception {
		Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;		
		// Login details are read from additionalInfo here, not from the database.
		HostCredential hostCredentials = HostCredential.getCredential(additionalInfo);
		// Gives 1 when the token response carries access_token and 0 otherwise; error responses
		// never reach this check because getCredentialsFromSalesforce throws for them.
		return getCredentialsFromSalesforce(oauth2Credentials, hostCredentials).has("access_token") ? 1 : 0; 
	}
	
	public JSONObject getCredentialsFromSalesforce( Oauth2Credentials oauth2Credentials, HostCredential hostCredentials ) 
			throws Exception
	{
		String url = hostCredentials.getDomain() + TOKEN_SUBDIRECTORY;
		Properties properties = new Properties();		
		// The "method" entry selects POST; the remaining entries carry the password grant's
		// parameters: user name, password, and the connected app's client key and secret.
		properties.put("method", "POST");
		properties.put("username", hostCredentials.getUserName());
		properties.put("password", hostCredentials.getPassword());
		properties.put("grant_type", "password");
		properties.put("client_id", oauth2Credentials.getClientKey());
		properties.put("client_secret", oauth2Credentials.getSecretKey());
		String response = null;
		JSONObject responseJSON = null;
		try{
			response = ADSURLConnectionUtil.getConnectionResult(url , properties );
			responseJSON = new JSONObject(response);
		}catch (UnknownHostException unknownHostException) {
			LOGGER.log(Level.SEVERE, "The Following exception occured while tyring to validate the salesforce credentials", unknownHostException.toString());
			throw BaseStatusCode.getBaseStatusCode(1100053);
		}catch (Exception e) {
			// A failure whose message equals this fixed string gets the same status as an unknown
			// host; any other failure, including a response that is not valid JSON, is rethrown
			// unchanged.
			if("00000011".equalsIgnoreCase(e.getMessage())){
				LOGGER.log(Level.SEVERE, "The Following exception occured while tyring to validate the salesforce credentials", e.toString());
				throw BaseStatusCode.getBaseStatusCode(1100053);
			}
			throw e;
		}
		// The error value is compared case-insensitively: invalid_client_id and invalid_client
		// each map to their own status, and any other error maps to a general one. Every path
		// reads error_description, which org.json's getString requires to be present.
		if (responseJSON.has("error")) {
		    if (responseJSON.getString("error").equalsIgnoreCase("invalid_client_id")) {
		    	LOGGER.log(Level.SEVERE, "The Following exception occured due to Invalid Client Identifier", responseJSON.getString("error_description"));
				throw BaseStatusCode.getBaseStatusCode(1100054);
		    }else if (responseJSON.getString("error").equalsIgnoreCase("invalid_client")) {
		    	LOGGER.log(Level.SEVERE, "The Following exception occured due to Invalid Client Secret", responseJSON.getString("error_description"));
		    	throw BaseStatusCode.getBaseStatusCode(1100055);
		    } else {
				LOGGER.log(Level.SEVERE, "The Following exception occured", responseJSON.getString("error_description"));
				throw BaseStatusCode.getBaseStatusCode(1100051);
			}
		}
		// Reached only when the response has no "error" key; callers read access_token and
		// instance_url from it.
		return responseJSON;
	}
	
	/**
	 * Converts the host credentials row into Host Credential object
	 * 
	 * @param hostCredRow		Contains the host credentials row
	 * @return					HostCredential instance for the given host credentials row
	 */
	public HostCredential getCredential(Row hostCredRow){
		return HostCredential.getCredential(hostCredRow, false);
	}
	
	/**
	 * Returns the host credential row for the cloud account
	 * 
	 * @param cloudAccountId	The unique id of the cloud account
	 * @return 		Host credentials row for the cloud account
	 * @throws Exception	When the DB lookup fails
	 */
	public static Row getHostCredentialRow(String cloudAccountId) throws Exception{
		// Starts from the mapping table, joins ADSCredentials on CREDENTIAL_ID, selects all of its
		// columns and filters on the cloud account's uid.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SalesforceCredentialMapping"));
		selectQuery.addJoin(new Join("SalesforceCredentialMapping", "ADSCredentials", new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIAL_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("SalesforceCredentialMapping", "CLOUD_ACCOUNT_UID"), cloudAccountId, 0));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery); 
		// Only a single ADSCredentials row is returned from the result.
		return dataObject.getRow("ADSCredentials");
	}
	
	/**
	 * Same shape as the AWS builder, with TYPE set to "SALESFORCE":
	 * {"TYPE":...,"CREDENTIAL_JSON":{"ACCESS_KEY":...,"SECRET_KEY":...}}.
	 */
	public static JSONObject getCustomCredentialJson(String accessKey, String secretKey) throws JSONException {
		JSONObject credentials = new JSONObject();
		credentials.put("TYPE", DEFAULT_TYPE);
		JSONObject credentialJson = new JSONObject();
		credentialJson.put("ACCESS_KEY", accessKey);
		credentialJson.put("SECRET_KEY", secretKey);
		credentials.put("CREDENTIAL_JSON", credentialJson);
		return credentials;
	}
	
	/**
	 * Builds the flat login-details object, with the client URL stored under the DOMAINNAME key.
	 */
	public static JSONObject getHostCredentialJSON(String username, String password, String clientURL) throws JSONException {
		JSONObject hostCredJSON = new JSONObject();
		hostCredJSON.put("USERNAME", username);
		hostCredJSON.put("PASSWORD", password);
		hostCredJSON.put("DOMAINNAME", clientURL);
		return hostCredJSON;
	}
}
