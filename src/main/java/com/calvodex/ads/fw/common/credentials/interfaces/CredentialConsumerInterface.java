package com.calvodex.ads.fw.common.credentials.interfaces;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;

import org.json.JSONObject;

/**
 * A module that uses stored credentials (registered by name in ADSCredentialConsumers). It
 * describes itself for a credential and builds the requests that renew, validate or revoke it.
 */
public interface CredentialConsumerInterface {

    JSONObject getConsumerDetailsForCredential(BaseCredential credential) throws Exception;

    Object getOAuthRenewRequest(JSONObject credentialProps, Oauth2Credentials oauth2Credentials) throws Exception;

    Object getOAuthValidateRequest(JSONObject credentialProps, Oauth2Credentials oauth2Credentials) throws Exception;

    Object getAPIKeyValidateRequest(JSONObject credentialProps, KeyBasedCredentials keyBasedCredentials) throws Exception;

    Object getBasicTokenValidateRequest(JSONObject credentialProps, BasicCredentials basicCredentials) throws Exception;

    Object getOAuthTokenRevokeRequest(JSONObject credentialProps, Oauth2Credentials oauth2Credentials) throws Exception;

    Object getTFARequestDetails(JSONObject requestDetails) throws Exception;

    Object getTFAExchangeRequestDetails(JSONObject requestDetails) throws Exception;
}
