/*
 * Default executor: it applies any next token to the built request, builds the final URL from the
 * absolute URL and query params, sends the request through HttpUtil with JSON headers and body,
 * and stores the result on the executor bean. Errors are recorded on the bean instead of being
 * thrown, so callers must check getException after execute.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionRESTAPIExecutorImpl implements APFActionExecutorInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIExecutorImpl.class.getName());

	@Override
	public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

		APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();

		// A failure recorded while building is passed on unchanged and no request is sent.
		if (actionBuilderBean.getException() == null) {
			try {
				APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
				if (actionExecutorBean.hasNext()) {
					// Must run before the URL is built, because it may rewrite the absolute URL,
					// query params or body that are read below.
					APFActionExecutorHandler.setNextToken(actionBuilderBean, actionExecutorBean.getNextToken());
				}

				APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
				String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());

				HttpUtil.HttpResult httpResponse = constructHttpReqAndGetResponse(absoluteURL, urlBuilder, apiBuilder);

				LOGGER.log(Level.INFO, "Http Result for the application " + absoluteURL + " :: " + httpResponse);

				if (httpResponse.isSuccess()) {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Result is success.");
				} else {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Error Response  " + httpResponse.toString());
				}

				// Stored whether or not the call succeeded; callers inspect isSuccess on the
				// result.
				actionExecutorBean.setActionResponse(httpResponse);

			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception occurred in executor :: " + exception.getMessage(), exception);
				actionExecutorBean.setException(exception);
			}
		} else {
			LOGGER.log(Level.INFO, "Exception is forward from the builder");
			actionExecutorBean.setException(actionBuilderBean.getException());
		}
	}

	/**
	 * Overridable send step, so subclasses can change how the request is encoded while keeping
	 * doExecute. A null body is sent as an empty JSON object.
	 */
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {

		LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl : Http URL " + absoluteURL);

		HttpUtil.HttpResult httpResponse = HttpUtil.processHttpRequest(absoluteURL, urlBuilder.getMethod(), new JSONObject(apiBuilder.getHeaders()), apiBuilder.getBodyContent() == null ? new JSONObject() : new JSONObject(apiBuilder.getBodyContent()));

		LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl : Http URL " + absoluteURL);

		return httpResponse;
	}
}
