/*
 * Encodes a stored API key as a Basic-style token: the credential's AUTH_TOKEN field is joined
 * with ":*" and Base64-encoded. preProcess writes this into the transformed object, and
 * getAuthorizationToken returns it directly. Both cast the credential to KeyBasedCredentials, so
 * any other credential type throws ClassCastException.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

import java.util.Base64;

import org.json.JSONObject;

public class APFBasicKeyCredentialProcessor extends APFBaseCredentialProcessor {

    public APFBasicKeyCredentialProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }

    @Override
    public JSONObject preProcess(BaseCredential baseCredential, JSONObject credentialObject) {
        credentialObject = super.preProcess(baseCredential, credentialObject);
        KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) baseCredential;
		// This is written after the base transformation, so it overrides any AUTH_TOKEN produced
		// there. Key "k1" encodes "k1:*", and a missing key encodes "*:*".
		String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";
		credentialObject.put("AUTH_TOKEN", Base64.getEncoder().encodeToString(authToken.getBytes()));
        return credentialObject;
    }

    @Override
    public String getAuthorizationToken(BaseCredential credential) {
        KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) credential;
		String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";
        return Base64.getEncoder().encodeToString(authToken.getBytes());
    }
}
