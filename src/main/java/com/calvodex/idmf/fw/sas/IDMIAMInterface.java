package com.calvodex.idmf.fw.sas;

/**
 * Methods to be implemented by the client.
 */
public interface IDMIAMInterface 
{
	/**
	 * @return the OAuth access token
	 */
	String getOAuthAccessToken();
	
}
