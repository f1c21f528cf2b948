/*
 * Builds an Apache HttpClient that honours JVM system properties and sends requests through the
 * proxy configured in ProxyHandler settings, when one is set. The settings are read again on every
 * call, and the caller owns the returned client.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.json.JSONObject;

public class ITSFConnectionUtil {
	
	public static final Logger LOGGER 	= Logger.getLogger(ITSFConnectionUtil.class.getName());
	
	public static CloseableHttpClient getHttpClientWithProxy() {
		HttpClientBuilder httpClientBuilder = HttpClients.custom().useSystemProperties();
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		String proxyHost = proxySettings.optString("SERVER_NAME", null);
		String proxyPortString = proxySettings.optString("PORT", null);
		Integer proxyPort = null;
		// A missing, empty or non-numeric PORT leaves proxyPort null, which turns off both the
		// proxy and its credentials below. A bad number is logged, not thrown.
		if (proxyPortString != null && !proxyPortString.isEmpty()) {
			try {
				proxyPort = Integer.valueOf(proxyPortString);
			} catch (NumberFormatException numberFormatException) {
				LOGGER.log(Level.SEVERE, "Proxy connection setup failed", numberFormatException);
			}
		}
		String proxyUserName = proxySettings.optString("USER_NAME", null);
		String proxyPassword = proxySettings.optString("PASSWORD", null);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Credentials are registered, scoped to the proxy host and port, only when host, port,
		// user name and password are all present.
		if (proxyHost != null && proxyPort != null && proxyUserName != null && proxyPassword != null) {
			credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
					new UsernamePasswordCredentials(proxyUserName, proxyPassword));
		}
		httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		if (proxyHost != null && proxyPort != null) {
			httpClientBuilder.setProxy(new HttpHost(proxyHost, proxyPort))
					.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
		}
		// Socket, connect and connection-pool lease timeouts are each 60 seconds, expressed in
		// milliseconds.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60 * 1000).setConnectTimeout(60 * 1000)
				.setConnectionRequestTimeout(60 * 1000).build();
		return httpClientBuilder.setDefaultRequestConfig(requestConfig).build();
	}
}
