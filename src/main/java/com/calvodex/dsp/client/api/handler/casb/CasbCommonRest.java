/*
 * Writes a prepared JSON string as the body of an HTTP response, through one lazily created shared
 * instance that the CASB REST handlers call as their last step.
 */
package com.calvodex.dsp.client.api.handler.casb;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class CasbCommonRest {

	/**
	 * Volatile so that the double-checked getInstance hands other threads a fully built instance.
	 */
	private static volatile CasbCommonRest instance = null;
	private static Logger logger = Logger.getLogger("CPLogger");

	public static CasbCommonRest getInstance() {
		if (instance == null) {
			synchronized (CasbCommonRest.class) {
				if (instance == null) {
					instance = new CasbCommonRest();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Exceptions are printed and not rethrown, so callers get no signal of a failed write; the
	 * writer is closed afterwards.
	 */
	public void sendResponse(HttpServletResponse response, String jsonData) {
		try {
			response.setContentType("text/plain; charset=UTF-8");
			StringBuilder sb = new StringBuilder();
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			sb.append(jsonData);
			out.println(sb.toString());
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
