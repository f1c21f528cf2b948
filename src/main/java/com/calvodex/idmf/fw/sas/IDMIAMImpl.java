package com.calvodex.idmf.fw.sas;

/**
 * The identity manager of an installed product. The OAuth access token is the one the cloud
 * accounts service grants a scheduled job of a hosted tenant; an installed product has no such
 * tenant and holds no token, so the accounts API is used only with a signed-in cloud user.
 */
public class IDMIAMImpl implements IDMIAMInterface
{
	@Override
	public String getOAuthAccessToken()
	{
		return null;
	}
}
