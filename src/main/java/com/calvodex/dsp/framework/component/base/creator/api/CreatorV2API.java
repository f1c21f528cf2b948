/*
 * Sends one HTTP request through DspHttpClient, logs its response and returns the result. The
 * three shorter overloads pass null for the body string or the params list they lack and delegate
 * to the four-argument form. The response body is parsed as JSON, and a "code" of 3000 logs a
 * success line while any other body is logged raw.
 */
package com.calvodex.dsp.framework.component.base.creator.api;

import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.utils.http.DspHttpParams;
import com.calvodex.dsp.framework.utils.http.DspHttpUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreatorV2API {
	private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

	public static DspHttpUtils.DspHttpResult sendHttpRequest(String url, String methodName) {
		return sendHttpRequest(url, null, null, methodName);
	}

	public static DspHttpUtils.DspHttpResult sendHttpRequest(String url, String params, String methodName) {
		return sendHttpRequest(url, params, null, methodName);
	}

	public static DspHttpUtils.DspHttpResult sendHttpRequest(String url, ArrayList<DspHttpParams> paramsList, String methodName) {
		return sendHttpRequest(url, null, paramsList, methodName);
	}

	public static DspHttpUtils.DspHttpResult sendHttpRequest(String url, String param, ArrayList<DspHttpParams> paramsList, String methodName) {
		final DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(url, param, methodName);
		// The params list is applied only when non-null, so a null list leaves the client as the
		// constructor built it.
		if (paramsList != null)
			httpClient.setDspHttpParams(paramsList);
		final DspHttpUtils.DspHttpResult httpResult = httpClient.send();
		// Any logging failure is logged at SEVERE, and the result is still returned.
		try {
			printLogResponse(httpResult);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception: ", e);
		}
		return httpResult;
	}

	private static void printLogResponse(DspHttpUtils.DspHttpResult httpResult) {
		String msg = "";
		try {
			if (httpResult.getResponseMsg() != null) {
				JSONObject creatorResponse = new JSONObject(httpResult.getResponseMsg());
				// A missing or non-integer "code" becomes 0, so that response is logged as its raw
				// body.
				int code = creatorResponse.optInt("code", 0);
				if (code == 3000) {
					logger.log(Level.INFO, "Response Message : Creator URL processed successfully");
				} else {
					logger.log(Level.INFO, "Response Message : " + httpResult.getResponseMsg());
				}
			} else {
				logger.log(Level.INFO, "Response Message : Response object is empty");
			}
		} catch (Exception e) {
			// A body that is not valid JSON lands here and is logged along with the whole result
			// object.
			logger.log(Level.INFO, "Error while logging creator response", e);
			logger.log(Level.INFO, "Response object : " + httpResult);
		}
	}
}
