/*
 * Verifies a stored AWS access key and secret by asking the Security Token Service for the
 * caller's identity, then records the account id, region and partition flags in the caller's info
 * object. verifyCredentials builds static credentials and a proxy-aware client configuration once
 * and passes them to validateCredentialInRegion. It tries either the given home region alone or,
 * when none is given, a chain of fallback regions in a fixed order. One shared handler instance is
 * created lazily under a class lock, and getCustomCredentialJson builds the stored JSON shape for
 * this credential type.
 */
package com.calvodex.itsf.common.credential.cloudaccounts.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.exception.cloudsources.aws.AWSExceptionHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSCredentialHandler extends Oath2CredentialHandler {
	

	private static final Logger LOGGER = Logger.getLogger(AWSCredentialHandler.class.getName());

	
	public static final String DEFAULT_TYPE = "AWS";
	/**
	 * The single handler, created on the first getInstance call and reused afterwards, so the
	 * CredentialType passed on later calls is ignored.
	 */
	private static AWSCredentialHandler instance = null;

	protected AWSCredentialHandler(CredentialType type) {
		super(type);
	}

	/**
	 * Synchronized so that two concurrent first calls cannot each create an instance.
	 */
	public static synchronized BaseCredentialHandler getInstance(CredentialType type) {
		if (instance == null) {
			instance = new AWSCredentialHandler (type);
		}
		return instance;
	}

	@Override
	public Integer verifyCredentials(BaseCredential credential, JSONObject additionalInfo)
			throws BaseStatusCode, JSONException {
		// The cast requires OAuth2-style credentials; the client key serves as the AWS access key
		// and the secret key as the AWS secret.
		Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;
		
		
		// Both flags stay false unless the fallback chain succeeds in GovCloud or Beijing; they
		// are written out even when a home region was supplied.
		boolean isGovCloud = false;
		boolean isChinaCloud = false;
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(oauth2Credentials.getClientKey(), oauth2Credentials.getSecretKey());
		AWSProxySetup proxyObj = new AWSProxySetup();
		// 1000 * 60 = 60000 ms, so socket, connection and request timeouts are each one minute.
		proxyObj.setSocketTimeOutInMilliseconds(1000 * 60);
		proxyObj.setConnectionTimeOutInMilliseconds(1000 * 60);
		proxyObj.setRequestTimeOutInMilliseconds(1000 * 60);
		ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
		// The null default sends a missing "homeRegion" key down the fallback path instead of into
		// a lookup with an empty region.
		String region = additionalInfo.optString("homeRegion",null);
		// Starts empty and is replaced only by the account returned from a successful identity
		// call.
		String accountID = "";
		// With a known home region only that region is tried, and only token-service exceptions
		// are caught here.
		if (region!=null) {
			try {
				accountID = validateCredentialInRegion(clientConfiguration, awsCredentials, region);
			}
			catch(AWSSecurityTokenServiceException asec) {
				LOGGER.log(Level.SEVERE, "Exception While verifying AWS credentials :", asec);
				AWSExceptionHandler.handleAWSException(asec);
			}
		}
		else {
			try {
				// Without a home region US West 2 is tried first; a token-service rejection there
				// moves on to GovCloud, then to Beijing.
				accountID = validateCredentialInRegion(clientConfiguration, awsCredentials, Region.US_West_2.getFirstRegionId());
				// The region is set only after the call succeeds, so it names the region that
				// accepted the keys.
				region = Region.US_West_2.getFirstRegionId();
			}
			catch(AWSSecurityTokenServiceException ase) {
				LOGGER.log(Level.WARNING, "AWS Validation failed in US_WEST_2, trying with GovCloud..." ,ase);
				try {
					accountID = validateCredentialInRegion(clientConfiguration, awsCredentials, Region.US_GovCloud.getFirstRegionId());
					isGovCloud = true;
					region = Region.US_GovCloud.getFirstRegionId();
				}
				catch(AWSSecurityTokenServiceException asex) {
					LOGGER.log(Level.WARNING, "AWS Validation failed in GovCloud, trying with China...", ase);
					try {
						accountID = validateCredentialInRegion(clientConfiguration, awsCredentials, Region.CN_Beijing.getFirstRegionId());
						isChinaCloud = true;
						region = Region.CN_Beijing.getFirstRegionId();
					}
					catch(AWSSecurityTokenServiceException asec) {
						LOGGER.log(Level.SEVERE, "Exception While verifying AWS credentials :", asec);
						AWSExceptionHandler.handleAWSException(asec);
					}
				}
			}
			catch (AmazonClientException ase) {
				LOGGER.log(Level.SEVERE, "Exception While verifying AWS credentials :", ase);
				AWSExceptionHandler.handleAWSException(ase);
			}
		}
		
		
		// Results go back into the caller's additionalInfo, so the caller reads them from the
		// object it passed in; for example, keys accepted only in GovCloud leave isGovCloud true,
		// isChinaCloud false and region set to the GovCloud region id.
		additionalInfo.put("account_id", accountID);
		additionalInfo.put("isGovCloud", isGovCloud);
		additionalInfo.put("isChinaCloud", isChinaCloud);
		additionalInfo.put("region", region);
		// 1 is returned whenever no exception escapes the checks above.
		return 1; 
	}
	
	/**
	 * Produces {"TYPE":"AWS","CREDENTIAL_JSON":{"ACCESS_KEY":accessKey,"SECRET_KEY":secretKey}}
	 * without checking either value.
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
	
	
	
	private String validateCredentialInRegion(ClientConfiguration clientConfiguration, BasicAWSCredentials awsCredentials, 
			String region){
		
		
		LOGGER.log(Level.INFO, "Beginning AWS validation in " + region);
		// A new client pinned to the requested region is built on each call; any failure of the
		// identity call propagates so verifyCredentials can choose the next region.
		AWSSecurityTokenServiceClientBuilder serviceClientBuilder = AWSSecurityTokenServiceClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
		// A null configuration leaves the SDK's default client settings in place.
		if(clientConfiguration != null){
			serviceClientBuilder.withClientConfiguration(clientConfiguration);
		}
		AWSSecurityTokenService securityTokenServiceClient = serviceClientBuilder.build();
		GetCallerIdentityResult getCallerIdentityResult = securityTokenServiceClient.getCallerIdentity(new GetCallerIdentityRequest());
		return getCallerIdentityResult.getAccount();
		
	}

}
