/*
 * Sends an action's request as a URL-encoded form instead of the parent's JSON body. It reuses the
 * inherited doExecute flow, which applies next tokens and stores the result. Body content entries
 * become UTF-8 form pairs and header entries are set one by one. The method name selects the
 * request type before HttpUtil.getHttpResponse sends it.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APFActionPostUrlEncodedExecutorImpl extends APFActionRESTAPIExecutorImpl {

	private static final Logger LOGGER = Logger.getLogger(APFActionPostUrlEncodedExecutorImpl.class.getName());

	@Override
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {

		LOGGER.log(Level.SEVERE, "APFActionRESTAPIExecutorImpl : Http URL " + absoluteURL);

		// post parameters
		JSONObject bodyContentAsJSON = new JSONObject(apiBuilder.getBodyContent());
		// Keys and stringified values alternate, so the array holds two slots per body entry; for
		// example {a:1,b:x} gives [a,1,b,x].
		String[] postParamStrings = new String[bodyContentAsJSON.length() * 2];
		int index = 0;
		for (Iterator<String> it = bodyContentAsJSON.keys(); it.hasNext();) {
			String key = it.next();
			postParamStrings[index++] = key;
			postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
		}

		ArrayList<NameValuePair> postParameters = new ArrayList<>();
		for (int i = 0; i < postParamStrings.length; i += 2) {
			postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
		}
		StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);

		JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
		HttpRequestBase httpRequestBase = getHttpRequestBase(urlBuilder.getMethod(), entity);
		// The request objects are created without a URI, so the final URL with its query params is
		// set here.
		httpRequestBase.setURI(URI.create(absoluteURL));

		Iterator<String> headerItr = headerProperties.keys();
		while (headerItr.hasNext()) {
			String headerKey = headerItr.next();
			// getString requires each header value to be a string.
			httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
		}

		return HttpUtil.getHttpResponse(httpRequestBase);
	}

	public static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {

		// Method names match exactly and case-sensitively. DELETE is built without the entity, and
		// any other value, including GET, becomes a GET with no body.
		switch (method) {
		case "DELETE":
			HttpDelete httpDelete = new HttpDelete();
			return httpDelete;

		case "POST":
			HttpPost httpPost = new HttpPost();
			if (requestEntity != null) {
				httpPost.setEntity(requestEntity);
			}
			return httpPost;

		case "PATCH":
			HttpPatch httpPatch = new HttpPatch();
			if (requestEntity != null) {
				httpPatch.setEntity(requestEntity);
			}
			return httpPatch;

		case "PUT":
			HttpPut httpPut = new HttpPut();
			if (requestEntity != null) {
				httpPut.setEntity(requestEntity);
			}
			return httpPut;

		default:
			return new HttpGet();
		}
	}
}
