/*
 * Checks Amazon S3 credentials by making a real call with a client built from the given key pair,
 * and turns S3 errors into framework status codes thrown to the caller. Each call rebuilds the
 * shared static s3Client, so it holds the client from the most recent call.
 */
package com.calvodex.ela.server.common.aws;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

public class AWSClient {

	public static AmazonS3 s3Client ;
	
	
	public static boolean verifyCredentials(Oauth2Credentials credential) throws BaseStatusCode {
		try{
			
			s3Client = AWSUtils.getAWSClient(credential.getClientKey(),credential.getSecretKey(),null);
			s3Client.listBuckets();
			return true;
		}catch(AmazonS3Exception e){
			// Signature mismatches and unrecognised S3 error codes share one status code; only
			// AccessDenied gets its own.
			if(e.getErrorCode().equals("SignatureDoesNotMatch")){
				throw BaseStatusCode.getBaseStatusCode(7175);
			}else if(e.getErrorCode().equals("AccessDenied")){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}else{
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(7175);
			}
		}catch(Exception e){
			e.printStackTrace();
			// Failures that are not S3 service errors, such as network problems, map to a separate
			// status code.
			throw BaseStatusCode.getBaseStatusCode(7003);
		}
	}	

	public static String getBucketRegion(Oauth2Credentials credential, String bucketName) throws Exception{
		
		String bucketRegion = null;
		try {
			s3Client = AWSUtils.getAWSClient(credential.getClientKey(), credential.getSecretKey(),null);
			bucketRegion = s3Client.getBucketLocation(bucketName);			
		}catch(AmazonS3Exception e){
			if(e.getErrorCode().equals("SignatureDoesNotMatch")) {
				throw BaseStatusCode.getBaseStatusCode(7175);
			}else if(e.getErrorCode().equals("AccessDenied")) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}else {
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(7175);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7003);		 
		}
		return bucketRegion;
	}

	
	

}
