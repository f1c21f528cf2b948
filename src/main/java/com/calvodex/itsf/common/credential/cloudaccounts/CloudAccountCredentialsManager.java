package com.calvodex.itsf.common.credential.cloudaccounts;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;

/**
 * The superclass for all the cloud accounts(like AWS, Salesforce)
 */
public abstract class CloudAccountCredentialsManager implements CredentialsManager{
	/**
	 * The unique id for the cloud account
	 */
	protected String cloudAccountId;
	
	/**
	 * Contains the credentials for the cloud account
	 */
	protected BaseCredential credentials;
	/**
	 * Contains the credential handler for the cloud account
	 */
	protected BaseCredentialHandler credentialHandler;
	
	/**
	 * Create a CloudAccountCredentialsManager instance on basis of the cloud account id
	 * 
	 * @param cloudAccountId - The unique id for the cloud account.
	 */
	public CloudAccountCredentialsManager(String cloudAccountId) {
		// The id is stored as given; credentials and handler are loaded lazily on first use, not
		// here.
		this.cloudAccountId = cloudAccountId;
	}
	
	/**
	 * Returns the cloud account's unique id.
	 * 
	 * @return cloudAccountId - The unique id for the cloud account.
	 */
	public String getCloudAccountId() {
		return cloudAccountId;
	}
	
	@Override
	public BaseCredentialHandler getCredentialHandler() throws Exception {
		// A null credentials field is the "not loaded yet" marker, so the handler is fetched only
		// on the first call and reused afterwards.
		if (credentials == null) {
			loadAuthCredentials();
		}
		return credentialHandler;
	}
	
	/**
	 * Loads the authentication credentials specified for the cloud account
	 * 
	 * @throws Exception - When any exceptions occur during the retrieval of authentication credentials
	 */
	protected void loadAuthCredentials() throws Exception {
		// The handler has to be resolved from the credential id before it can read that
		// credential. The credentials field is assigned last, so if any step throws, it stays null
		// and the next call retries the whole load.
		Long authCredentialId = CommonFunctions.getAuthCredentialId(cloudAccountId);
		credentialHandler = CredentialHandler.getInstanceFromId(authCredentialId);
		credentials = credentialHandler.getCredential(authCredentialId);
	}
	
	/**
	 * Returns the CloudAccountCredentialsManager instance for the appropriate cloud account type
	 * 
	 * @param hostId - The host id of the cloud account
	 * @param cloudAccountType - Represents the cloud account type like AWS, Salesforce, etc..,
	 * @return CloudAccountCredentialsManager instance based on cloud account type and cloud account id, or null for an unknown type.
	 * @throws DataAccessException - Will be Thrown when issues occur during accessing the DB
	 */
	public static CloudAccountCredentialsManager getCloudAccountCredentialsManager(String hostId, String cloudAccountType) 
			throws DataAccessException
	{
		// Matching is exact and case-sensitive, so "aws" yields null. A null type throws
		// NullPointerException from the string switch.
		switch(cloudAccountType) {
			case "AWS":
				return AWSCredentialsManager.getAWSCredentialsManager(hostId);
			case "SALESFORCE":
				return SalesforceCredentialsManager.getSalesforceCredentialsManager(hostId);
			default: 
				return null;
		}
	}
}
