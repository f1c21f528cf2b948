/*
 * Supplies the delta agent with proxy settings read from ProxyHandler, mapping server name, port,
 * user name and password into ProxyProperties. Returns null when no settings are stored or when
 * reading them fails, logging the failure.
 */
package com.calvodex.ela.server.common.deltaagent;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.zoho.delta.agent.ProxyProvider;
import com.zoho.tools.util.ProxyProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ELAProxyProvider implements ProxyProvider {

	private static final Logger LOGGER  = Logger.getLogger(ELAProxyProvider.class.getName());
	
	@Override
	public ProxyProperties getProxyProperties() {
		try
		{
			ProxyProperties proxyProperties = new ProxyProperties();
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			
			if(proxySettings == null || proxySettings.isEmpty())
			{
				return null;
			}
			
			// getString throws when SERVER_NAME or PORT is missing, which lands in the catch and
			// yields null.
			proxyProperties.setProxyAddress(proxySettings.getString("SERVER_NAME"));
			proxyProperties.setProxyPort(proxySettings.getString("PORT"));
			
			// optString turns a missing user name or password into an empty string, so proxies
			// without credentials still work.
			proxyProperties.setProxyUserName(proxySettings.optString("USER_NAME"));
			proxyProperties.setProxyPass(proxySettings.optString("PASSWORD"));
			
			return proxyProperties;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting proxy details ",e);
		}
		return null;
	}

}
