/*
 * Holds the AWS error-code strings that AWSExceptionHandler compares case-insensitively with a
 * service exception's error code, a message fragment it looks for in client exception messages,
 * and the HTTP status 407 that it treats as a proxy authentication failure.
 */
package com.calvodex.itsf.common.exception.cloudsources.aws;

public class AWSErrorConstants {
	public static final String BUCKET_ALREADY_OWNED_BY_YOU = "BucketAlreadyOwnedByYou";
	public static final String INVALID_ACCESS_KEY_ID = "InvalidAccessKeyId";
	public static final String INVALID_CLIENT_TOKEN_ID="InvalidClientTokenId";
	public static final String INVALID_SECURITY="InvalidSecurity";
	public static final String ACCESS_DENIED="AccessDenied";
	public static final String ACCESS_DENIED_EXCEPTION="AccessDeniedException";
	public static final String UNRECOGNIZED_CLIENT_EXCEPTION = "UnrecognizedClientException";
	public static final String NO_SUCH_BUCKET = "NoSuchBucket";
	/**
	 * Kept lowercase because it is searched for in a lowercased message.
	 */
	public static final String UNABLE_TO_FIND_VALID_CERT_PATH = "unable to find valid certification path to requested target";
	public static final int PROXY_AUTH_FAILURE = 407;
}
