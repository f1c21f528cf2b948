/*
 * A REST builder whose token is the credential's AUTH_TOKEN followed by ":*", Base64-encoded.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

import java.util.Base64;

public class APFActionKeyBasedRESTAPIBuilderImpl extends APFActionRESTAPIBuilderImpl
{
	@Override
	public String getAccessToken(BaseCredential baseCredential)
	{
		KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) baseCredential;
		
		// If AUTH_TOKEN is missing, "*" is used instead, so the encoded text is "*:*".
		String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*")+":"+"*";
		return Base64.getEncoder().encodeToString(authToken.getBytes());
	}
}
