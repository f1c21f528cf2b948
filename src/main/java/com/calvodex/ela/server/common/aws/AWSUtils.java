/*
 * Builds S3 clients from an access key pair using the platform's proxy settings. It stores and
 * updates AWS key accounts through the credential handler after checking for duplicate keys and
 * verifying them against S3, and maps reported bucket regions to exact regions through a lazily
 * loaded cache of a table. It also looks up cloud account names and tests whether a cloud
 * account's credentials reach IAM. Creation and update both call AWSClient.verifyCredentials
 * before writing, so keys that S3 rejects are not stored.
 */
package com.calvodex.ela.server.common.aws;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSUtils {

	private static final Logger LOGGER = Logger.getLogger(AWSUtils.class.getName());
	
	private static final Persistence PERSISTENCELITE = (Persistence)PersistenceDBUtil.getPersistenceLite();

	/**
	 * Maps a region value as returned to its exact region; it is filled from the
	 * ELAAWSBucketLocation table on first use and is not cleared here.
	 */
	private static Cache<String, String> bucketLoctions  = new Cache<String,String>();
	
	public static BasicAWSCredentials getBaseCredentials(String accessKey , String secretKey) {
		
		BasicAWSCredentials credentials = null;
		
		// A null access key yields null credentials, which in turn makes getStaticCredentials and
		// getAWSClient return null instead of a client.
		if(accessKey != null) {
			
			credentials = new BasicAWSCredentials(accessKey,secretKey);
			
			return credentials;
		}
		return credentials;
	}
	
	public static AWSStaticCredentialsProvider getStaticCredentials(String accessKey, String secretKey) {
		
		BasicAWSCredentials credentials = getBaseCredentials(accessKey,secretKey);
		
		if(credentials != null) {
			
			AWSStaticCredentialsProvider staticCredentials = new AWSStaticCredentialsProvider(credentials);
			
			return staticCredentials;
		}
		return null;
	}
	
	public static ClientConfiguration setProxySettings(JSONObject json) {
		
		ClientConfiguration config = new ClientConfiguration();
		
		config.setProxyHost(json.optString("SERVER_NAME"));
		
		// NumberUtils.toInt returns 0 for text that is not a number, so a missing PORT (optString
		// gives an empty string) becomes port 0, while "8080" becomes 8080.
		int port = NumberUtils.toInt(String.valueOf(json.optString("PORT")));
		
		config.setProxyPort(port);
		
		config.setProxyUsername(json.optString("USER_NAME"));
		
		config.setProxyPassword(json.optString("PASSWORD"));
		
		// This sets the protocol the client uses to talk to AWS, not the proxy's own scheme.
		config.setProtocol(Protocol.HTTP);
		
		return config;
	}
	
	public static AmazonS3 getAWSClient(String accessKey, String secretKey,  String bucketRegion) {
		
		AmazonS3 s3Client = null;
		
		AWSStaticCredentialsProvider staticCredentails = getStaticCredentials(accessKey, secretKey);
		
		ClientConfiguration config = null;
		
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		
		// When no proxy is configured, config stays null and is passed to the builder as it is.
		if(proxySettings.length() > 0) {
			
			config = setProxySettings(proxySettings);
		}
		
		
		if(staticCredentails != null) {
			
			// A null or empty region falls back to Regions.DEFAULT_REGION.
			if(bucketRegion != null && !bucketRegion.isEmpty()) {
				
				s3Client = AmazonS3ClientBuilder.standard().withClientConfiguration(config).withRegion(bucketRegion).withCredentials(staticCredentails).build();
			}
			else {
				
				s3Client = AmazonS3ClientBuilder.standard().withClientConfiguration(config).withRegion(Regions.DEFAULT_REGION).withCredentials(staticCredentails).build();
			}
		}
		return s3Client;
	}
	public static void updateCredentails(JSONObject params, Long accountID) throws Exception{
		String accessKey = params.optString("CLIENT_KEY", null);
		String secretKey = params.optString("SECRET_KEY", null);
		// The duplicate check leaves out this account's own row, so saving the same key back is
		// allowed; a key pair missing either part is skipped with no error and no update.
		if(checkAccountAlreadyExits(accessKey, accountID)){
			throw BaseStatusCode.getBaseStatusCode(7002); //Account already exists
		}else if(accessKey!=null && secretKey!=null){
			params.put("TYPE", "OAUTH2");
			Oauth2Credentials credential = (Oauth2Credentials)CredentialHandler.getCustomCredential(params);
			credential.setAuthCredentialId(accountID);
			// Verification throws a status code on failure, so the update below is reached only
			// for keys S3 accepts.
			AWSClient.verifyCredentials(credential);
			CredentialHandler.updateCredentialEntry(credential);
		}
	}
	public static boolean checkAccountAlreadyExits(String accessKey, Long accountID) throws Exception{
		// 0: equal, 1: not equal
		Criteria criteria = new Criteria(Column.getColumn("ADSOAuth2AuthCredentials","CLIENT_KEY"),accessKey,0);
		if(accountID!=null){
			// With an account ID, that account's rows are excluded, so only other accounts using
			// the same key count as duplicates.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSOAuth2AuthCredentials","AUTH_CREDENTIAL_ID"),accountID,1));
		}
		DataObject dataObject =  PERSISTENCELITE.get("ADSOAuth2AuthCredentials", criteria);
		// True when at least one matching row exists.
		return !dataObject.isEmpty();
	}
	
	public static long addAndGetAwsAccount(JSONObject params) throws Exception{
		String accessKey = params.optString("CLIENT_KEY", null);
		// A new account is checked against every stored row; the ID returned is read from the
		// credential after createNewCredentialEntry has run.
		if(checkAccountAlreadyExits(accessKey, null)){
			throw BaseStatusCode.getBaseStatusCode(7002); //Account already exists
		}else{
			params.put("TYPE", "OAUTH2");
			Oauth2Credentials credential = (Oauth2Credentials)CredentialHandler.getCustomCredential(params);
			AWSClient.verifyCredentials(credential);
			CredentialHandler.createNewCredentialEntry(credential);
			return credential.getAuthCredentialId();
		}
	}
	
	public static void populateProtocolDetails() throws DataAccessException, JSONException {
		
		// A null criteria reads every row of the table.
		DataObject bucketDataObject = PERSISTENCELITE.get("ELAAWSBucketLocation" , (Criteria)null);
		
		if (!bucketDataObject.isEmpty()) {
			
			Iterator bucketIterator = bucketDataObject.getRows("ELAAWSBucketLocation");
			
			while (bucketIterator.hasNext()) {
				
				Row row = (Row)bucketIterator.next();
				
				String returnedRegion = (String)row.get("RETURNED_REGION");
				
				String exactRegion = (String)row.get("EXACT_REGION");
				
				bucketLoctions.put(returnedRegion, exactRegion);
				
			}
		}
	}
	
	public static String checkBucketRegion(String bucketRegion) throws DataAccessException, JSONException {
		
		// The table is read only while the cache is empty; if the table has no rows, the cache
		// stays empty and every call queries again. A region with no mapping gives null.
		if(!bucketLoctions.isEmpty()) {
		
			return bucketLoctions.get(bucketRegion);
		}
		
		populateProtocolDetails();
	
		return bucketLoctions.get(bucketRegion);
	}
	
	 public static void getCredentialsforUpdate(JSONObject returnObject, Long credentialId) throws Exception{
			// Only the client key is put into returnObject for editing; the secret key is not.
			Oauth2Credentials credential = (Oauth2Credentials)CredentialHandler.getCredential(credentialId);
			if(credential != null){
				returnObject.put("CLIENT_KEY",credential.getClientKey());
			}
	 }
	 
	 public static String getCloudNameFromID(Long cloudAccountId)throws DataAccessException  {	
		 try {
				DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID("ITSCloudAccounts", "UID", cloudAccountId);
				// No row for the ID gives null, as does a data access failure caught below.
				if(dataObject.isEmpty()) {
					return null;
				}
				Row row = dataObject.getFirstRow("ITSCloudAccounts");
				String accountName = (String)row.get("ACCOUNT_NAME");
				return accountName;
			}catch(DataAccessException dataAccessException ) {
				LOGGER.log(Level.SEVERE, "Exception while accessing the data", dataAccessException);
			}	
			return null;	
	 }
	 
	 public static JSONObject isCloudServerReachable(String cloudAccountId, JSONObject jsonObject) {
		try {	 
			 AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
			 AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
			  
			 AmazonIdentityManagement iamClient = AmazonIdentityManagementClientBuilder.standard()
					 .withRegion(Regions.DEFAULT_REGION)
					 .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
					 .withClientConfiguration(new ClientConfiguration())
					 .build();
		
			GetUserRequest getUserRequest = new GetUserRequest();
			// A GetUserRequest with no user name asks IAM for the user the credentials belong to,
			// so a successful call shows the keys work.
			GetUserResult getUserResult = iamClient.getUser(getUserRequest);
			
			 // If IAM returns no user name, IS_SERVER_REACHABLE is left unset.
			 if(getUserResult.getUser().getUserName() != null) {
				
				jsonObject.put("IS_SERVER_REACHABLE",true);
			 }
			
		}catch(AmazonIdentityManagementException amazonIdentityManagementException) {
			// This catch has to stay before the SdkClientException one, because IAM service
			// exceptions are subclasses of it; only service errors also fill ERROR_MESSAGE.
			jsonObject.put("IS_SERVER_REACHABLE",false);
			jsonObject.put("ERROR_MESSAGE",amazonIdentityManagementException.getErrorCode());
			LOGGER.log(Level.SEVERE,"Exception in reaching cloud",amazonIdentityManagementException);
		}catch (SdkClientException sdkClientException) {
			jsonObject.put("IS_SERVER_REACHABLE", false);
			LOGGER.log(Level.SEVERE,"Connectivity exception",sdkClientException);
		}catch(Exception e) {
			// Any other failure is only logged and leaves IS_SERVER_REACHABLE unset.
			LOGGER.log(Level.SEVERE,"Exception occured while reaching cloud");
		}
		return jsonObject;
	 }
	 

}
