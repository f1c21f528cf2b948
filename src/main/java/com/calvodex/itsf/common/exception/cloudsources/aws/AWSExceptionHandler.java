/*
 * Converts AWS SDK exceptions into thrown BaseStatusCode errors. handleAWSException picks a status
 * code by exception type, testing the specific service exceptions before their supertypes
 * AmazonServiceException and AmazonClientException. For service exceptions it delegates to
 * getBaseStatusCode, which maps known error codes. It returns normally only when an S3,
 * load-balancing or other service exception's error code contains one of the excluded codes; every
 * other input, including exceptions not from AWS, ends in a throw.
 */
package com.calvodex.itsf.common.exception.cloudsources.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticloadbalancing.model.AmazonElasticLoadBalancingException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.amazonaws.services.sqs.model.PurgeQueueInProgressException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Arrays;

public class AWSExceptionHandler {
	public static void handleAWSException(Exception e, String[] excludedErrorCodes) throws BaseStatusCode{
		// Stays false unless getBaseStatusCode matched an excluded code; a false value at the end
		// throws 1030048, which also covers exceptions that no branch handles.
		boolean status = false;
		if(e instanceof PurgeQueueInProgressException) {
			throw BaseStatusCode.getBaseStatusCode(1030052);
		} else if(e instanceof AmazonS3Exception) {
			AmazonServiceException amazonServiceException = (AmazonServiceException) e;
			status = getBaseStatusCode(amazonServiceException, excludedErrorCodes);
			if(status == false){
				throw BaseStatusCode.getBaseStatusCode(1030049);
			}
		}else if(e instanceof AWSSecurityTokenServiceException) {
			throw BaseStatusCode.getBaseStatusCode(1030030);
		}else if(e instanceof AmazonElasticLoadBalancingException) {
			AmazonServiceException amazonServiceException = (AmazonServiceException) e;
			status = getBaseStatusCode(amazonServiceException, excludedErrorCodes);
			if(status == false){
				throw BaseStatusCode.getBaseStatusCode(1030050);
			}
		}else if(e instanceof AmazonServiceException){
			AmazonServiceException amazonServiceException = (AmazonServiceException) e;
			
			int statusCode = amazonServiceException.getStatusCode();
			// Proxy authentication failure is checked before error-code mapping, and only in this
			// generic service branch.
			if(statusCode == AWSErrorConstants.PROXY_AUTH_FAILURE){
			    throw BaseStatusCode.getBaseStatusCode(1030007);
			}
			status = getBaseStatusCode(amazonServiceException, excludedErrorCodes);
			if(status == false){
				throw BaseStatusCode.getBaseStatusCode(1030051);
			}
		}else if(e instanceof AmazonClientException){
			AmazonClientException amazonClientException = (AmazonClientException) e;
			// Lowercased so the match against the lowercase certificate-path fragment ignores
			// case; any other client exception throws 1030008.
			String message = amazonClientException.getMessage().toLowerCase();
			if(message.contains(AWSErrorConstants.UNABLE_TO_FIND_VALID_CERT_PATH)) {
			    throw BaseStatusCode.getBaseStatusCode(1030043);
			}
			throw BaseStatusCode.getBaseStatusCode(1030008);
		} 
		if( status == false){
			throw BaseStatusCode.getBaseStatusCode(1030048);
		}
	}

	public static void handleAWSException(Exception e) throws BaseStatusCode{
		handleAWSException(e,new String[0]);
	}

	/**
	 * Exclusions are checked first, so an excluded code suppresses even a recognised one. With
	 * code AccessDenied, excluded {} throws 1030016, while excluded {"Access"} returns true
	 * because matching is by substring. Unrecognised or null codes return false.
	 */
	private static boolean getBaseStatusCode(AmazonServiceException amazonServiceException, String[] excludedErrorCodes) throws BaseStatusCode{
		String errorCode = amazonServiceException.getErrorCode();
		if(errorCode != null) {
		    if(Arrays.stream(excludedErrorCodes).anyMatch(errorCode::contains)) {
		        return true;
		    }
			if(AWSErrorConstants.INVALID_ACCESS_KEY_ID.equalsIgnoreCase(errorCode)){
				throw BaseStatusCode.getBaseStatusCode(1030045);
			}
			if(AWSErrorConstants.INVALID_SECURITY.equalsIgnoreCase(errorCode)){
				throw BaseStatusCode.getBaseStatusCode(1030030);
			}
			if(AWSErrorConstants.ACCESS_DENIED.equalsIgnoreCase(errorCode) || AWSErrorConstants.ACCESS_DENIED_EXCEPTION.equalsIgnoreCase(errorCode)){
				throw BaseStatusCode.getBaseStatusCode(1030016);
			}
			if(AWSErrorConstants.INVALID_CLIENT_TOKEN_ID.equalsIgnoreCase(errorCode) || AWSErrorConstants.UNRECOGNIZED_CLIENT_EXCEPTION.equalsIgnoreCase(errorCode)){
				throw BaseStatusCode.getBaseStatusCode(1030044);
			} else if(AWSErrorConstants.NO_SUCH_BUCKET.equalsIgnoreCase(errorCode)) {
			    throw BaseStatusCode.getBaseStatusCode(1030053);
			}
		}
		return false;
	}
}
