/*
 * Sends an HTTP GET or POST through the framework's proxy-aware connection helper and returns the
 * response body as a string. The caller passes one Properties object that mixes query parameters
 * with control entries: method selects POST for any value other than get, header carries a nested
 * Properties of request headers, and rawPayLoad supplies a POST body. The remaining entries become
 * a key=value&key=value string, appended to the URL for GET or written as the body for POST when
 * no raw payload is given. Failures are logged and rethrown, mostly as new Exceptions carrying
 * fixed message codes.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class ADSURLConnectionUtil {

	private static final Logger LOGGER = Logger.getLogger(ADSURLConnectionUtil.class.getName());
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_HEADER = "header";
	public static final String PARAM_RAW_PAY_LOAD = "rawPayLoad";
	public static final String PARAM_GET = "get";

	/* CALL method as,
	 * Example:
	 * getConnectionResult(urlForConn, params);
	 * Note: 
	 * urlForConn - The Url of the Server to be submitted
	 * params - A properties object which contains the query parameters as key and value,
	 * 				plus optional "method", "header" (Properties of request headers) and "rawPayLoad" (POST body)
	 * query parameters are sent as
	 * 				key=value&key=value
	 */
	public static String getConnectionResult(String urlForConn, Properties params) throws Exception {

		HttpURLConnection conn;
		String response;
		OutputStreamWriter wr = null, osw;
		BufferedReader rd = null;
		StringBuilder paramsStr;
		// The method entry defaults to get, so a missing entry or get in any case means GET;
		// method=POST and method=put both take the POST path.
		boolean isPost = !((params.getProperty(PARAM_METHOD, PARAM_GET)).equalsIgnoreCase(PARAM_GET));
		String postData="";		
		try {
			conn = null;
			paramsStr = new StringBuilder();
			
			Properties requestHeaders = new Properties();
			boolean isFirstParam = true;
			// Properties enumerates its keys in hash order, so the order of parameters in the
			// built string is not fixed.
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (key.equalsIgnoreCase(PARAM_HEADER)) {
					requestHeaders = (Properties) params.get(key);
					continue;
				}
				if (key.equalsIgnoreCase(PARAM_RAW_PAY_LOAD)) {
					postData = (String) params.get(key);
					continue;
				}
				// The case-insensitive pattern excludes an empty key as well as url and method, so
				// those never reach the query string; values are concatenated as given.
				if (!key.matches("(?i)|url|method")) {
					if (isFirstParam) {
						paramsStr.append(key + "=" + params.get(key));
						isFirstParam = false;
						continue;
					}
					paramsStr.append("&" + key + "=" + params.get(key));
				}
			}
			if (isPost) {
				LOGGER.log(Level.INFO, "Calling Post Method");
				URL url;
				try {
					url = new URL(urlForConn);
					conn = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}
			else {
				LOGGER.log(Level.INFO, "Calling Get Method");
				// The ? is appended even when no parameters were collected, which gives a URL
				// ending in ?.
				urlForConn = urlForConn + "?" + paramsStr.toString();
				// validates the URL before opening the connection
				new URL(urlForConn);
				try {
					conn = ADSURLConnection.getADSURLConnection(ADSURLConnection.openADSURLConnectionWithProxy(new URL(urlForConn), true), null, true);
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}
			// Headers are set after the connection is opened but before the body is written and
			// the response code is read, because HttpURLConnection rejects request properties once
			// it is connected.
			for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				conn.setRequestProperty(key, requestHeaders.getProperty(key));
			}
			// A non-empty rawPayLoad takes precedence; otherwise the query string is sent as the
			// body, encoded with OutputStreamWriter's platform default charset.
			if (isPost) {				
				osw = new OutputStreamWriter(conn.getOutputStream());
				wr = osw;
				if (!"".equals(postData)) {
					wr.write(postData);
				}
				else {
					wr.write(paramsStr.toString());
				}
				wr.flush();
			}
			int responseCode = conn.getResponseCode();
			LOGGER.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
			// A response code outside 200–299, such as 404, is read from the error stream, so the
			// caller still receives the server's body text; the code itself is only logged.
			InputStream isr = ((responseCode >= 200) && (responseCode < 300)) ? conn.getInputStream() : conn.getErrorStream();
			BufferedReader rdr = new BufferedReader(new InputStreamReader(isr));
			rd = rdr;
			StringBuilder result = new StringBuilder("");
			int c;
			// Reads one char at a time until read returns -1, decoding with the platform default
			// charset.
			while ((c = rd.read()) >= 0) {
				result.append((char) c);
			}
			response = result.toString();
			return response;
		}
		catch (SSLHandshakeException ex) {
			LOGGER.log(Level.FINE, "SSLHandshakeException occurred", ex);
			throw new Exception("00000012");
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "IOException occured", ex);
			throw ex;
		}
		catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception occurred due to time out", e);
			throw new Exception("00000011");
		}
		finally {
			if (wr != null) {
				try {
					wr.close();
				}
				catch (Exception e) {
					LOGGER.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
				}
			}
			if (rd != null) {
				try {
					rd.close();
				}
				catch(Exception e) {
					LOGGER.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
				}
			}
		}
	}

}
