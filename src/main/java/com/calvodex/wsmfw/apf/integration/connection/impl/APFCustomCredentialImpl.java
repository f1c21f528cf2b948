/*
 * Builds request descriptions for a generic, user-configured connection and returns each one as an
 * APFActionInput tied to a named URL property such as TOKEN_URL or VALIDATION_URL. Token and renew
 * requests build an OAuth 2.0 form body. Depending on CLIENT_AUTHENTICATION_METHOD, the client key
 * and secret go either into that body or into a Basic Authorization header. Validation requests
 * are plain GETs built by APFCredentialModuleHandler from the stored properties. The class keeps
 * no state, and each method works only on its arguments and the static helpers it calls.
 */
package com.calvodex.wsmfw.apf.integration.connection.impl;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFCustomCredentialImpl implements CredentialConsumerInterface {

	private static final Logger LOGGER = Logger.getLogger(APFCustomCredentialImpl.class.getName());


	@Override
	public JSONObject getConsumerDetailsForCredential(BaseCredential credential) throws Exception {

		// Properties are looked up by the credential's auth credential id, and the MODULE_NAME tag
		// then marks the result as coming from the custom-application consumer.
		JSONObject moduleDetails = APFCredentialUtil.getConnectionProps(credential.getAuthCredentialId());
		moduleDetails.put("MODULE_NAME", "CUSTOM_APPLICATION");

		return moduleDetails;
	}

	@Override
	public Object getOAuthRenewRequest(JSONObject credentialProps, Oauth2Credentials oauth2Credentials) throws Exception {

		// The body follows the OAuth 2.0 refresh grant: refresh_token and grant_type are always
		// sent, and the client key and secret are added only for CLIENT_SECRET_POST.
		HashMap<Object, Object> bodyContent = new HashMap<Object, Object>();

		String grantType = "refresh_token";

		bodyContent.put("refresh_token", oauth2Credentials.getRefreshToken());

		// getString throws a JSONException when CLIENT_AUTHENTICATION_METHOD is absent. A method
		// other than CLIENT_SECRET_POST or CLIENT_SECRET_BASIC sends the client key and secret
		// nowhere.
		if(credentialProps.getString("CLIENT_AUTHENTICATION_METHOD").equals("CLIENT_SECRET_POST")) {
			bodyContent.put("client_id", oauth2Credentials.getClientKey());
			bodyContent.put("client_secret", oauth2Credentials.getSecretKey());
		}

		// This map stays empty unless the method is CLIENT_SECRET_BASIC, and it is attached to the
		// request even when empty.
		HashMap<Object, Object> headerObject = new HashMap<Object, Object>();

		if ("CLIENT_SECRET_BASIC".equals(credentialProps.getString("CLIENT_AUTHENTICATION_METHOD"))) {

			headerObject.put("Authorization", "Basic " + APFCredentialUtil.getBase64EncodedToken(oauth2Credentials.getClientKey(), oauth2Credentials.getSecretKey()));
		}

		bodyContent.put("grant_type", grantType);

		APFActionInput actionInput = APFCredentialModuleHandler.getActionInput("RENEW", "TOKEN_URL", oauth2Credentials, credentialProps, Boolean.FALSE, Boolean.TRUE);

		// BODY_CONTENT carries the form fields built above, and METHOD selects POST for the token
		// endpoint call.
		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		properties.put("BODY_CONTENT", bodyContent);
		properties.put("METHOD", "POST");
		actionInput.setProperties(properties);
		actionInput.setHeaderValues((headerObject));
		return actionInput;
	}

	public Object getOAuthTokenRequest(JSONObject moduleAuthFlowDetails, Oauth2Credentials credential) throws Exception {

		HashMap<Object, Object> bodyContent = new HashMap<Object, Object>();

		// When the flow details nest the configuration under AUTH_DETAILS, a fresh copy re-parsed
		// from its string form is used, so the caller's nested object is never touched. Otherwise
		// the flow details themselves serve as the properties.
		JSONObject credentialProps = moduleAuthFlowDetails.has("AUTH_DETAILS") ? new JSONObject(moduleAuthFlowDetails.getJSONObject("AUTH_DETAILS").toString()): moduleAuthFlowDetails;

		// The grant defaults to authorization code and switches only when AUTHORIZATION_TYPE is
		// CLIENT_CREDENTIALS. getString throws if that key is missing.
		String grantType = "authorization_code";

		boolean isClientCredentialsAuthType = "CLIENT_CREDENTIALS".equals(credentialProps.getString("AUTHORIZATION_TYPE"));

		if (isClientCredentialsAuthType) {

			grantType = "client_credentials";

			// Scope is sent only when SCOPES exists and is non-empty, so an empty configured value
			// omits the field.
			if(credentialProps.has("SCOPES") && !StringUtil.isNullOrEmpty(credentialProps.getString("SCOPES"))) {
				bodyContent.put("scope", credentialProps.getString("SCOPES"));
			}

			bodyContent.remove("refresh_token");
		} else {
			// These values come from the outer flow details, not from AUTH_DETAILS, and
			// JSONObject.get throws if any is absent.
			bodyContent.put("redirect_uri", moduleAuthFlowDetails.get("REDIRECT_URI"));
			bodyContent.put("code", moduleAuthFlowDetails.get("CODE"));
			bodyContent.put("state", moduleAuthFlowDetails.get("STATE"));
		}

		if(credentialProps.getString("CLIENT_AUTHENTICATION_METHOD").equals("CLIENT_SECRET_POST")) {
			bodyContent.put("client_id", credential.getClientKey());
			bodyContent.put("client_secret", credential.getSecretKey());
		}

		HashMap<Object, Object> headerObject = new HashMap<Object, Object>();

		if ("CLIENT_SECRET_BASIC".equals(credentialProps.getString("CLIENT_AUTHENTICATION_METHOD"))) {

			// For the Basic header, CLIENT_KEY and SECRET_KEY are read from the outer flow
			// details, whereas CLIENT_SECRET_POST takes them from the Oauth2Credentials argument.
			// Both keys must therefore exist there when this method is chosen.
			headerObject.put("Authorization", "Basic " + APFCredentialUtil.getBase64EncodedToken(moduleAuthFlowDetails.getString("CLIENT_KEY"), moduleAuthFlowDetails.getString("SECRET_KEY")));
		}

		bodyContent.put("grant_type", grantType);

		// The credential is passed as null here, unlike in the renew request.
		APFActionInput actionInput = APFCredentialModuleHandler.getActionInput("AUTHORIZE", "TOKEN_URL", null, credentialProps, Boolean.FALSE, Boolean.TRUE);

		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		properties.put("BODY_CONTENT", bodyContent);
		properties.put("METHOD", "POST");
		actionInput.setProperties(properties);
		actionInput.setHeaderValues((headerObject));
		return actionInput;
	}

	@Override
	public Object getOAuthValidateRequest(JSONObject credentialProps, Oauth2Credentials oauth2Credentials) throws Exception {

		// Validation is a GET against VALIDATION_URL with no body. This OAuth variant passes the
		// credential plus one extra TRUE flag, while the key and basic variants below use the
		// shorter overload.
		APFActionInput actionInput = APFCredentialModuleHandler.getActionInput("VALIDATE", "VALIDATION_URL", oauth2Credentials, credentialProps, Boolean.TRUE);

		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		properties.put("METHOD", "GET");
		actionInput.setProperties(properties);
		return actionInput;

	}

	@Override
	public Object getAPIKeyValidateRequest(JSONObject credentialProps, KeyBasedCredentials keyBasedCredentials) throws Exception {

		APFActionInput actionInput = APFCredentialModuleHandler.getActionInput("VALIDATE", "VALIDATION_URL", keyBasedCredentials, credentialProps);

		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		properties.put("METHOD", "GET");
		actionInput.setProperties(properties);
		return actionInput;
	}

	@Override
	public Object getBasicTokenValidateRequest(JSONObject credentialProps, BasicCredentials basicCredentials) throws Exception {

		APFActionInput actionInput = APFCredentialModuleHandler.getActionInput("VALIDATE", "VALIDATION_URL", basicCredentials, credentialProps);

		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		properties.put("METHOD", "GET");
		actionInput.setProperties(properties);
		return actionInput;
	}

	/**
	 * Token revocation and both TFA methods below return null, so no request object is produced
	 * for them.
	 */
	@Override
	public Object getOAuthTokenRevokeRequest(JSONObject jsonObject, Oauth2Credentials oauth2Credentials) throws Exception {
		return null;
	}

	@Override
	public Object getTFARequestDetails(JSONObject jsonObject) throws Exception {
		return null;
	}

	@Override
	public Object getTFAExchangeRequestDetails(JSONObject jsonObject) throws Exception {
		return null;
	}

}
