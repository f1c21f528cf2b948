/*
 * Standalone executor that sends an action's request as a URL-encoded form. It runs the same steps
 * as the REST executor inside one doExecute: forward any builder exception, apply a next token and
 * build the URL from the absolute URL and query params. It then encodes body entries as UTF-8 form
 * pairs, copies headers, picks the request type by method name and sends it through HttpUtil. The
 * result or any exception is stored on the executor bean rather than thrown.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;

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

public class APFActionURLEncodedExecutorImpl implements APFActionExecutorInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionURLEncodedExecutorImpl.class.getName());

	@Override
	public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

		APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();

		// If building failed, that exception is copied to the executor bean and no request is
		// made.
		if (actionBuilderBean.getException() == null) {
			try {
				APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
				if (actionExecutorBean.hasNext()) {
					// Applied first so that the rewritten URL, params or body are used when the
					// request is assembled below.
					APFActionExecutorHandler.setNextToken(actionBuilderBean, actionExecutorBean.getNextToken());
				}

				APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
				String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());

				LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl : Http URL " + absoluteURL);

				// post parameters
				JSONObject bodyContentAsJSON = new JSONObject(apiBuilder.getBodyContent());
				// Two slots per body entry, filled as the key and then the stringified value.
				String[] postParamStrings = new String[bodyContentAsJSON.length() * 2];
				int index = 0;
				for (Iterator<String> it = bodyContentAsJSON.keys(); it.hasNext();) {
					String key = it.next();
					postParamStrings[index++] = key;
					postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
				}

				ArrayList<NameValuePair> postParameters = new ArrayList<>();
				// Consecutive array slots are paired into form parameters; for example [a,1,b,x]
				// gives a=1 and b=x.
				for (int i = 0; i < postParamStrings.length; i += 2) {
					postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
				}

				StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);

				JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
				HttpRequestBase httpRequestBase = getHttpRequestBase(actionBuilderBean.getURLBuilder().getMethod(), entity);
				// The request object has no URI when it is created, so the full URL is attached
				// here.
				httpRequestBase.setURI(URI.create(absoluteURL));

				Iterator<String> headerItr = headerProperties.keys();
				while (headerItr.hasNext()) {
					String headerKey = headerItr.next();
					// Each header value must be a JSON string, since getString rejects other types
					// and the resulting exception ends up on the bean.
					httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
				}

				if (apiBuilder.getBodyContent() != null) {
					// only parameter names are logged, the values may hold credentials
					LOGGER.log(Level.SEVERE, "APFActionRESTAPIExecutorImpl : Http Body Content  " + bodyContentAsJSON.keySet());
				}

				// Execute and get the response.

				HttpUtil.HttpResult httpResponse = HttpUtil.getHttpResponse(httpRequestBase);

				LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl : Http URL " + absoluteURL);

				if (httpResponse.isSuccess()) {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Result is success.");
				} else {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Error Response  " + httpResponse.toString());
				}

				// The response is kept even for error statuses.
				actionExecutorBean.setActionResponse(httpResponse);

			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception occurred in executor :: " + exception.getMessage(), exception);
				// Exceptions from any step above are stored instead of propagated.
				actionExecutorBean.setException(exception);
			}
		} else {
			LOGGER.log(Level.INFO, "Exception is forward from the builder");
			actionExecutorBean.setException(actionBuilderBean.getException());
		}
	}

	public static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {

		// Exact, case-sensitive method match. DELETE gets no entity, and any unlisted method falls
		// back to a GET.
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
