/*
 * String constants for the cloud help-desk integration: key names for stored client credentials,
 * data center and portal details, API paths for token exchange, portal listing and request
 * creation, action names, OAuth grant types and error code strings. The class holds no logic.
 */
package com.calvodex.adssp.server.admin;

public class SDPCloudConstants  {
					
	/**
	 * This is a path, whereas REDIRECT_URL below is a key name.
	 */
	public static final String REDIRECT_URL_API							        = "/OAuthCallback";
	public static final String REDIRECT_URL                                     = "REDIRECT_URL";
	public static final String SDP_CLOUD_ERROR								    = "SDP_CLOUD_ERROR";
	public static final String SDP_CLOUD_URL_STATE								= "SDP_CLOUD_URL_STATE";
	public static final String ZOHOACCOUNTS_DOMAIN_API_URLS						= "ZOHOACCOUNTS_DOMAIN_API_URLS";
	public static final String SDPONDEMAND_DOMAIN_API_URLS	                    = "SDPONDEMAND_DOMAIN_API_URLS";	
	public static final String CLIENT_ID										= "CLIENT_ID";
	public static final String CLIENT_SECRET									= "CLIENT_SECRET";
	public static final String AUTH_TOKEN	                                    = "AUTH_TOKEN";
	public static final String DATA_CENTER										= "DATA_CENTER";
	public static final String SDP_CLOUD_PORTAL_NAME							= "SDP_CLOUD_PORTAL_NAME";
	public static final String SDP_CLOUD_PORTAL_DISPLAY_NAME					= "SDP_CLOUD_PORTAL_DISPLAY_NAME";
	/**
	 * Holds the region value US itself, not a key name like its neighbours.
	 */
	public static final String SDP_CLOUD_DEFAULT_AUTH_DC						= "US";
	public static final String AUTH_DC								            = "AUTH_DC";
	public static final String ME_SDP_CLOUD										= "CalvoDex ServiceDesk Plus Cloud";
	/**
	 * SDP_CLOUD_PORTAL_API and AUTHENTICATION_API are path fragments with a leading slash, meant
	 * to be joined onto a domain base URL.
	 */
	public static final String SDP_CLOUD_PORTAL_API								= "/api/v3/portals";
	public static final String AUTHENTICATION_API								= "/oauth/v2/token";	
	/**
	 * Not final, unlike the other fields, and it contains a literal <portal> segment, so it is not
	 * a usable path until that segment is substituted.
	 */
	public static String sdpCloudRequestAPI					                    = "/app/<portal>/api/v3/requests";	
	public static final String SDP_CLOUD                                        = "sdp-cloud";	
	/**
	 * SAVE, UPDATE and FETCH are plain action names; SDP_CLOUD_ACTION is the key they are stored
	 * under.
	 */
	public static final String SAVE                                             = "SAVE";
	public static final String UPDATE                                           = "UPDATE";
	public static final String FETCH                                            = "FETCH";
	public static final String SDP_CLOUD_ACTION                                 = "SDP_CLOUD_ACTION";
	/**
	 * A vendor media type string for an Accept header, not a key name.
	 */
	public static final String ACCEPT_TYPE                                      = "application/vnd.calvodex.sdp.v3+json";
	public static final String ACCESS_TYPE                                      = "offline";
	/**
	 * Standard OAuth 2.0 grant_type values: authorization_code for the first code exchange and
	 * refresh_token for renewing an access token.
	 */
	public static final String ACCESS_TOKEN_GRANT_TYPE							= "authorization_code";
	public static final String REFRESH_TOKEN_GRANT_TYPE                         = "refresh_token";	
	/**
	 * Error code strings as they appear in token responses; they are compared as plain text.
	 */
	public static final String INVALID_CLIENT_ERROR                             = "invalid_client";
	public static final String INVALID_CLIENT_SECRET_ERROR                      = "invalid_client_secret";
	public static final String INVALID_CODE_ERROR                               = "invalid_code";
    public static final String INVALID_REDIRECT_URI_ERROR                       = "invalid_redirect_uri";
}
