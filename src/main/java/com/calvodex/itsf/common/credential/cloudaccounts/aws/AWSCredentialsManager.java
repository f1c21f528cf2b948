package com.calvodex.itsf.common.credential.cloudaccounts.aws;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Region;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.util.RowHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds AWS-specific lookups: the key pair as AWS SDK credentials, and the ITSAWSAccounts row (home
 * region, account id), which is loaded once per instance.
 */
public class AWSCredentialsManager extends CloudAccountCredentialsManager{
	
	private static final Logger LOGGER = Logger.getLogger(AWSCredentialsManager.class.getName());
	
	private RowHelper awsRowHelper;
	
	public AWSCredentialsManager(String cloudAccountId) {
		super(cloudAccountId);
	}
	
	/**
	 * Returns the AWSCredentialsManager instance for the given cloud account
	 * 
	 * @param hostId - The host id of the cloud account
	 * @return AWSCredentialsManager instance based on specified cloud account id
	 * @throws DataAccessException - Will be thrown when errors occur during DB row access
	 */
	public static AWSCredentialsManager getAWSCredentialsManager(String hostId) throws DataAccessException {
		// The cloud account id is resolved from the host id once, when the manager is created.
		String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
		return new AWSCredentialsManager(cloudAccountId);
	}
	
	/**
	 * Returns the authentication credentials used for the specified AWS account
	 * 
	 * @return		Returns the AWSCredentials
	 * @throws 		Exception - Will be thrown when any exception occurs during the retrieval of AWS credentials from DB
	 */
	public AWSCredentials getAWSCredentials() throws Exception{
		if (credentials == null) {
			loadAuthCredentials();
		}
		// The OAuth2 client key and secret key fields hold the AWS access key and secret key. A
		// new BasicAWSCredentials is built on every call.
		Oauth2Credentials oauth2Credentials = (Oauth2Credentials)credentials;
		return new BasicAWSCredentials(oauth2Credentials.getClientKey(), oauth2Credentials.getSecretKey());
	}
	
	/**
	 * Returns the authentication credentials used for the specified AWS account
	 * 
	 * @return		Returns the Oauth2Credentials
	 * @throws 		Exception - Will be thrown when any exception occurs during the retrieval of AWS credentials from DB
	 */
	@Override
	public Oauth2Credentials getCredentials() throws Exception{
		if (credentials == null) {
			loadAuthCredentials();
		}
		return (Oauth2Credentials)credentials;
	}
	
	/**
	 * Returns the home region for the specified aws cloud account
	 * 
	 * @return		Returns the home region for the aws cloud account
	 */
	public String getHomeRegion() {
		try{
		    // getHomeRegion and getAccountID share one loaded row. The row is read from the DB
		    // only while awsRowHelper is null.
		    if(awsRowHelper == null){
		    	loadAWSAccountDetails();
		    }
		    // When no row matches, awsRowHelper stays null and this call fails inside the try. The
		    // caller then gets null, and the next call queries the DB again.
		    return awsRowHelper.getString("HOME_REGION");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting home region from DB", e);
		}
		return null;
	}
	
	/**
	 * Returns the account id for the specified aws cloud account
	 * 
	 * @return		Returns the account id for the aws cloud account
	 */
	public String getAccountID() {
		try{
		    if(awsRowHelper == null){
		    	loadAWSAccountDetails();
		    }
		    return awsRowHelper.getString("ACCOUNT_ID");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting account id from DB", e);
		}
		return null;
	}
	
	/**
	 * Returns whether gov cloud account or not based on the home region
	 * 
	 * @return			Returns true if gov cloud acc, otherwise false
	 */
	public boolean isGovCloud() {
		// The constant is the receiver, so a null home region gives false instead of an exception.
		// Only the first region id of the partition is compared.
		return Region.US_GovCloud.getFirstRegionId().equalsIgnoreCase( getHomeRegion() );
	}
	
	/**
	 * Returns whether the china account or not based on the home region
	 * 
	 * @return			Returns true if china cloud acc, otherwise false
	 */
	public boolean isChinaCloud() {
		return Region.CN_Beijing.getFirstRegionId().equalsIgnoreCase( getHomeRegion() );
	}
	
	/**
	 * Loads the aws cloud account details from DB
	 */
	private void loadAWSAccountDetails() throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ITSAWSAccounts", "CLOUD_ACCOUNT_UID"), cloudAccountId, 0);
		DataObject obj = DBHandler.getPersistenceObject().get("ITSAWSAccounts", criteria);
		if(!obj.isEmpty()){
			// Only the first matching row is used.
			awsRowHelper = new RowHelper(obj.getFirstRow("ITSAWSAccounts"));
		}
	}

}
