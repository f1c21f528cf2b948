/*
 * Builds the settings home page response through one lazily created shared instance.
 * getHomePageDetails sets JSON as the content type, asks SettingsHandler for the details, and
 * sends them with status 0. A DataAccessException yields 7429 and any other exception 7427, both
 * logged at INFO, and the response is written in every case.
 */
package com.calvodex.itsf.common.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.settings.SettingsHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SettingsHomePageAPI {
	private static final Logger LOGGER = Logger.getLogger(SettingsHomePageAPI.class.getName()); 
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly built object.
	 */
	private static volatile SettingsHomePageAPI instance = null;
	private SettingsHomePageAPI() {
	}

	public static SettingsHomePageAPI getInstance() {
		if(instance == null) {
			synchronized (SettingsHomePageAPI.class) {
				if(instance == null) {
					instance = new SettingsHomePageAPI();
				}
			}
		}
		return instance;
	}
	
	
	
	/**
	 * Home page of settings.
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	public void getHomePageDetails(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);

		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();

		try {
			// The response is set before the status, so if SettingsHandler throws, no payload is
			// set and only the error status goes out.
			responseBuilder.setResponse(SettingsHandler.getHomePageDetails(clientRequestHandler));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO,e.getMessage(),e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (Exception e) {
			LOGGER.log(Level.INFO,e.getMessage(),e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Sits after the try so the success path and both failure paths each write exactly one
		// response.
		clientRequestHandler.writeResponse(
				responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}

}
