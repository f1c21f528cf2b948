package com.calvodex.itsf.common.credential.cloudaccounts.salesforce;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;

import org.json.JSONObject;

/**
 * Keeps the Salesforce host login alongside the OAuth2 client credentials, and caches the access
 * token and instance URL for the lifetime of the instance.
 */
public class SalesforceCredentialsManager extends CloudAccountCredentialsManager{
		
	private HostCredential hostCredentials;
	
	/**
	 * Neither this token nor the instance URL is ever refreshed here; a new instance is needed to
	 * obtain a new token.
	 */
	private String loginAccessToken;
	
	private String loginInstanceUrl;

	public SalesforceCredentialsManager(String cloudAccountId) {
		super(cloudAccountId);
	}
	
	/**
	 * Returns the SalesforceCredentialsManager instance for the given cloud account
	 * 
	 * @param hostId - The host id of the cloud account
	 * @return SalesforceCredentialsManager instance based on specified cloud account id
	 * @throws DataAccessException - Will be thrown when errors occur during DB row access
	 */
	public static SalesforceCredentialsManager getSalesforceCredentialsManager(String hostId) throws DataAccessException {
		String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
		return new SalesforceCredentialsManager(cloudAccountId);
	}
	
	/**
	 * Returns the authentication credentials used for the specified Salesforce account
	 * 
	 * @return		Returns the Oauth2Credentials
	 * @throws 		Exception - Will be thrown when any exception occurs during the retrieval of credentials from DB
	 */
	@Override
	public Oauth2Credentials getCredentials() throws Exception{
		if (credentials == null) {
			loadAuthCredentials();
		}
		return (Oauth2Credentials)credentials;
	}
		
	/**
	 * Returns the host credentials used for the specified Salesforce account
	 * 
	 * @return		Returns the HostCredential
	 * @throws 		Exception - Will be thrown when any exception occurs during the retrieval of credentials from DB
	 */
	public HostCredential getHostCredentials() throws Exception{
		if (hostCredentials == null) {
			// This reloads the OAuth2 credential and handler as well as the host credentials.
			loadAuthCredentials();
		}
		return hostCredentials;
	}
	
	/**
	 * Returns the salesforce cloud account's unique id
	 * 
	 * @return	the salesforce cloud account's unique id
	 */
	public String getCloudAccountID(){
		return this.cloudAccountId;
	}
	
	/**
	 * Loads the salesforce authentication credentials from DB
	 */
	@Override
	protected void loadAuthCredentials() throws Exception{
		// Must run first: it sets credentialHandler, which the cast below relies on. That handler
		// has to be a SalesforceCredentialHandler or a ClassCastException is thrown.
		super.loadAuthCredentials();
		hostCredentials = ((SalesforceCredentialHandler)credentialHandler).getCredential(SalesforceCredentialHandler.getHostCredentialRow(cloudAccountId));
	}
	
	/**
	 * Returns the access token for the specific salesforce cloud account 
	 * <p>
	 * The access token is retrieved from salesforce server on the first call and cached afterwards.
	 * </p>
	 * 
	 * @return access token for the specified salesforce cloud account 
	 * 
	 * @throws Exception Raised due to Web service issues
	 */
	public String getLoginAccessToken() throws Exception{
		if(loginAccessToken == null){
			// If either piece is missing, both are reloaded.
			if (credentials == null || hostCredentials == null) {
				loadAuthCredentials();
			}
			
			JSONObject sfCredentials = ((SalesforceCredentialHandler)credentialHandler).getCredentialsFromSalesforce((Oauth2Credentials)credentials, hostCredentials);
			
			// Both values come from one response, so the other getter afterwards returns its
			// cached value without a second request. If instance_url is missing, getString throws
			// after the token has been stored, leaving the URL null.
			loginAccessToken = sfCredentials.getString("access_token");
			loginInstanceUrl = sfCredentials.getString("instance_url");
		}
		return loginAccessToken;
	}

	/**
	 * Returns the instance url for the specific salesforce cloud account 
	 * <p>
	 * The instance url is retrieved from salesforce server on the first call and cached afterwards.
	 * </p>
	 * 
	 * @return instance url for the specified salesforce cloud account 
	 * 
	 * @throws Exception Raised due to Web service issues
	 */
	public String getLoginInstanceUrl() throws Exception{
		// Issues the same token request as getLoginAccessToken and fills both cached fields.
		if(loginInstanceUrl == null){
			if (credentials == null || hostCredentials == null) {
				loadAuthCredentials();
			}
			
			JSONObject sfCredentials = ((SalesforceCredentialHandler)credentialHandler).getCredentialsFromSalesforce((Oauth2Credentials)credentials, hostCredentials);
			
			loginAccessToken = sfCredentials.getString("access_token");
			loginInstanceUrl = sfCredentials.getString("instance_url");
		}
		return loginInstanceUrl;
	}
}
