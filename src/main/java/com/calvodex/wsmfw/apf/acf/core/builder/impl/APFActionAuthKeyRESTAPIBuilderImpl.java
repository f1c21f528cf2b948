/*
 * A REST builder whose access token is the auth token of key-based credentials, passed on without
 * any encoding.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

public class APFActionAuthKeyRESTAPIBuilderImpl extends APFActionRESTAPIBuilderImpl
{
	@Override
	public String getAccessToken(BaseCredential credential)
	{
		// Throws ClassCastException if the credential is not KeyBasedCredentials.
		KeyBasedCredentials domainCredential = (KeyBasedCredentials) credential;
		
		return domainCredential.getAuthToken();
	}
}
