/*
 * A REST builder that forms an HTTP Basic token from the credential's user name and password.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;

import java.util.Base64;

public class APFActionBasicAuthRESTAPIBuilderImpl extends APFActionRESTAPIBuilderImpl
{
	@Override
	public String getAccessToken(BaseCredential credential)
	{
		String resultString ="";
		BasicCredentials basicCredentials =  (BasicCredentials) credential;
		
		// The user name and password are joined with a colon and Base64-encoded, so "a" and "b"
		// give "a:b" and then "YTpi". getBytes uses the platform default charset.
		String creditional = basicCredentials.getUserName() + ":" + basicCredentials.getPassword();
		resultString = Base64.getEncoder().encodeToString(creditional.getBytes());
		
		return resultString;
	}
}
