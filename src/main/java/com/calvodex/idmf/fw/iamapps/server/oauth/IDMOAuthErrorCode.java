/*
 * Defines the fixed set of OAuth and SSO error conditions the server can report, each constant
 * carrying a code string and a resource-bundle key. The code string is the same text as the
 * constant's own name, and getMessage hands it back unchanged for use as a machine-readable code.
 * getI18nMsg instead resolves the key against the bundle that I18N supplies at call time, so the
 * same constant can yield different display text if that bundle changes. The enum holds no mutable
 * state, and its two getters need no particular call order.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

public enum IDMOAuthErrorCode {
	/**
	 * Every constant below passes the same two arguments in the same order: first a code string
	 * identical to its name, then a bundle key under the "idmf.iamapps.sso.oauth" prefix. A new
	 * constant should keep that form so that getMessage matches name() and getI18nMsg has a key to
	 * look up.
	 */
	INVALID_OAUTH_REQUEST("INVALID_OAUTH_REQUEST","idmf.iamapps.sso.oauth.invalid_oauth_request"),
	INVALID_AUTHORIZE_REQUEST("INVALID_AUTHORIZE_REQUEST","idmf.iamapps.sso.oauth.error.invalid_authorize_request"),
	INVALID_RESPONSE_MODE("INVALID_RESPONSE_MODE","idmf.iamapps.sso.oauth.error.invalid_response_mode"),
	INVALID_ACCESSTOKEN_LIFETIME("INVALID_ACCESSTOKEN_LIFETIME","idmf.iamapps.sso.oauth.error.invalid_accesstoken_lifetime"),
	NOT_REACHABLE_JWKS_URI("NOT_REACHABLE_JWKS_URI","idmf.iamapps.sso.oauth.error.not_reachable_jwks_uri"),
	INVALID_JWKS("INVALID_JWKS","idmf.iamapps.sso.oauth.error.invalid_jwks"),
	NO_KEY_FOUND_JWKS("NO_KEY_FOUND_JWKS","idmf.iamapps.sso.oauth.error.no_key_found_jwks"),
	INVALID_CLIENT_AUTHENTICATION_REVOKE("INVALID_CLIENT_AUTHENTICATION_REVOKE","idmf.iamapps.sso.oauth.error.invalid_client_authentication_revoke"),
	INVALID_CLIENT_ID_CSP("INVALID_CLIENT_ID_CSP","idmf.iamapps.sso.oauth.error.invalid_client_id_csp"),
	INVALID_CLIENT_ID_CSJ("INVALID_CLIENT_ID_CSJ","idmf.iamapps.sso.oauth.error.invalid_client_id_csj"),
	INVALID_CLIENT_ID_CSB("INVALID_CLIENT_ID_CSB","idmf.iamapps.sso.oauth.error.invalid_client_id_csb"),
	NOT_ENABLED_CSP("NOT_ENABLED_CSP","idmf.iamapps.sso.oauth.error.not_enabled_csp"),
	NOT_ENABLED_CSB("NOT_ENABLED_CSB","idmf.iamapps.sso.oauth.error.not_enabled_csb"),
	NOT_ENABLED_PKCE("NOT_ENABLED_PKCE","idmf.iamapps.sso.oauth.error.not_enabled_pkce"),
	NOT_ENABLED_CSJ("NOT_ENABLED_CSJ","idmf.iamapps.sso.oauth.error.not_enabled_csj"),
	NOT_ENABLED_PKJ("NOT_ENABLED_PKJ","idmf.iamapps.sso.oauth.error.not_enabled_pkj"),
	NO_CLIENTSECRET_FOUND_CSB("NO_CLIENTSECRET_FOUND_CSB","idmf.iamapps.sso.oauth.error.no_clientsecret_found_csb"),
	NO_CLIENTSECRET_FOUND_CSP("NO_CLIENTSECRET_FOUND_CSP","idmf.iamapps.sso.oauth.error.no_clientsecret_found_csp"),
	CLIENT_SECRET_MISMATCH_CSB("CLIENT_SECRET_MISMATCH_CSB","idmf.iamapps.sso.oauth.error.client_secret_mismatch_csb"),
	CLIENT_SECRET_MISMATCH_CSP("CLIENT_SECRET_MISMATCH_CSP","idmf.iamapps.sso.oauth.error.client_secret_mismatch_csp"),
	INVALID_AUTHORIZATION_HEADER_CSB("INVALID_AUTHORIZATION_HEADER_CSB","idmf.iamapps.sso.oauth.error.invalid_authorization_header_csb"),
	INVALID_CLIENT_CREDENTIAL_CSB("INVALID_CLIENT_CREDENTIAL_CSB","idmf.iamapps.sso.oauth.error.invalid_client_credential_csb"),
	INVALID_CLIENT_ASSERTION("INVALID_CLIENT_ASSERTION","idmf.iamapps.sso.oauth.error.invalid_client_assertion"),
	NO_CODE_CHALLENGE("NO_CODE_CHALLENGE","idmf.iamapps.sso.oauth.error.no_code_challenge"),
	CODE_CHALLENGE_MISMATCH("CODE_CHALLENGE_MISMATCH","idmf.iamapps.sso.oauth.error.code_challenge_mismatch"),
	INVALID_AUTHORIZATION_HEADER("INVALID_AUTHORIZATION_HEADER","idmf.iamapps.sso.oauth.error.invalid_authorization_header"),
	INVALID_ACCESS_TOKEN("INVALID_ACCESS_TOKEN","idmf.iamapps.sso.oauth.error.invalid_access_token"),
	USER_ACCESS_REVOKED("USER_ACCESS_REVOKED","idmf.iamapps.sso.oauth.error.user_access_revoked"),
	MISSING_PARAMETERS_CODE("MISSING_PARAMETERS_CODE","idmf.iamapps.sso.oauth.error.missing_parameters_code"),
	INVALID_AUTHORIZATION_CODE("INVALID_AUTHORIZATION_CODE","idmf.iamapps.sso.oauth.error.invalid_authorization_code"),
	NOT_ENABLED_REFRESHTOKEN("NOT_ENABLED_REFRESHTOKEN","idmf.iamapps.sso.oauth.error.not_enabled_refreshtoken"),
	MISSING_PARAMETERS_REFRESHTOKEN("MISSING_PARAMETERS_REFRESHTOKEN","idmf.iamapps.sso.oauth.error.missing_parameters_refreshtoken"),
	INVALID_REFRESH_TOKEN("INVALID_REFRESH_TOKEN","idmf.iamapps.sso.oauth.error.invalid_refresh_token"),
	INVALID_MISSING_PARAMETERS_AUTHORIZE("INVALID_MISSING_PARAMETERS_AUTHORIZE","idmf.iamapps.sso.oauth.error.invalid_missing_parameters_authorize"),
	INVALID_CLIENT_ID("INVALID_CLIENT_ID","idmf.iamapps.sso.oauth.error.invalid_client_id"),
	APP_NOT_ENABLED("APP_NOT_ENABLED","idmf.iamapps.sso.oauth.error.app_not_enabled"),
	USER_NOT_ASSIGNED("USER_NOT_ASSIGNED","idmf.iamapps.sso.oauth.error.user_not_assigned"),
	INVALID_REDIRECT_URI("INVALID_REDIRECT_URI","idmf.iamapps.sso.oauth.error.invalid_redirect_uri"),
	SCOPE_NOT_LISTED("SCOPE_NOT_LISTED","idmf.iamapps.sso.oauth.error.scope_not_listed"),
	INVALID_RESPONSE_TYPE("INVALID_RESPONSE_TYPE","idmf.iamapps.sso.oauth.error.invalid_response_type"),
	DISABLED_RESPONSE_TYPE("DISABLED_RESPONSE_TYPE","idmf.iamapps.sso.oauth.error.disabled_response_type"),
	INVALID_QUERY_RESPONSE_MODE("INVALID_QUERY_RESPONSE_MODE","idmf.iamapps.sso.oauth.error.invalid_query_response_mode"),
	NO_GRANT_TYPE("NO_GRANT_TYPE","idmf.iamapps.sso.oauth.error.no_grant_type"),
	INVALID_GRANT_TYPE("INVALID_GRANT_TYPE","idmf.iamapps.sso.oauth.error.invalid_grant_type"),
	INVALID_CLIENT_AUTHENTICATION("INVALID_CLIENT_AUTHENTICATION","idmf.iamapps.sso.oauth.error.invalid_client_authentication"),
	MULTIPLE_CLIENT_AUTHENTICATION("MULTIPLE_CLIENT_AUTHENTICATION","idmf.iamapps.sso.oauth.error.multiple_client_authentication"),
	MISSING_PARAMS_REVOKE("MISSING_PARAMS_REVOKE","idmf.iamapps.sso.oauth.error.missing_params_revoke"),
	INVALID_TOKEN_TYPE_REVOKE("INVALID_TOKEN_TYPE_REVOKE","idmf.iamapps.sso.oauth.error.invalid_token_type_revoke"),
	SIGNATURE_VERIFICATION_FAILED_CSJ("SIGNATURE_VERIFICATION_FAILED_CSJ","idmf.iamapps.sso.oauth.error.signature_verification_failed_csj"),
	SIGNATURE_VERIFICATION_FAILED_PKJ("SIGNATURE_VERIFICATION_FAILED_PKJ","idmf.iamapps.sso.oauth.error.signature_verification_failed_pkj"),
	GET_NOT_SUPPORTED_TOKEN("GET_NOT_SUPPORTED_TOKEN","idmf.iamapps.sso.oauth.error.get_not_supported_token"),
	GET_NOT_SUPPORTED_USERINFO("GET_NOT_SUPPORTED_USERINFO","idmf.iamapps.sso.oauth.error.get_not_supported_userinfo"),
	INVALID_CALLBACK_URL("INVALID_CALLBACK_URL","idmf.iamapps.sso.oauth.error.invalid_callback_url"),
	INVALID_KEY_ALGORITHM("INVALID_KEY_ALGORITHM","idmf.iamapps.sso.oauth.error.invalid_key_algorithm"),
	INVALID_HS_KEY_ALGORITHM("INVALID_HS_KEY_ALGORITHM","idmf.iamapps.sso.oauth.error.invalid_hs_key_algorithm"),
	DUPLICATE_REDIRECT_URL("DUPLICATE_REDIRECT_URL","idmf.iamapps.sso.oauth.error.duplicate_redirect_url"),
	GET_NOT_SUPPORTED_REVOKE("GET_NOT_SUPPORTED_REVOKE","idmf.iamapps.sso.oauth.error.get_not_supported_revoke");
	
	/**
	 * Raw error code, fixed when the constant is built; getMessage returns it as is, without any
	 * translation.
	 */
	private final String message;
	/**
	 * Bundle key used by getI18nMsg; it is null only when the one-argument constructor builds the
	 * constant, and every constant listed here uses the two-argument form.
	 */
	private final String i18nMsg;
	
	IDMOAuthErrorCode(String message)
	{
		this.message=message;
		this.i18nMsg=null;
	}

	/**
	 * Constructor used by all constants in this enum; it stores both strings without checking
	 * them, so an empty or misspelled key only surfaces when getI18nMsg looks it up.
	 */
	IDMOAuthErrorCode(String message,String i18nMsg)
	{
		this.message=message;
		this.i18nMsg=i18nMsg;
	}
	
	/**
	 * Returns the untranslated code, for example INVALID_GRANT_TYPE.getMessage() gives
	 * "INVALID_GRANT_TYPE", which is the same text as name().
	 */
	public String getMessage() {
        return message;
    }

	/**
	 * Resolves the display text each time it is called rather than caching it, so the result
	 * depends on the bundle I18N holds at that moment. It declares the checked Exception type, so
	 * every caller has to catch or rethrow it. For example, INVALID_GRANT_TYPE looks up
	 * "idmf.iamapps.sso.oauth.error.invalid_grant_type".
	 */
	public String getI18nMsg() throws Exception {
		// The bundle is fetched before the null check, so it is requested even for a constant that
		// has no key.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// A missing key is reported as a plain Exception carrying "No Message Found." instead of
		// passing null on to getString.
		if(i18nMsg==null)
			throw new Exception("No Message Found.");
		return rb.getString(i18nMsg);
	}
}
