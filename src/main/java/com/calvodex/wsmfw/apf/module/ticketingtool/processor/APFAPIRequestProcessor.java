/*
 * Entry point for ticketing API calls, exposed through a lazily created shared instance. The two
 * event methods tag each request with a fresh reference ID, wrap the caller's callback class name
 * into a handler-supplied callback, and build an event bean. One runs the event and returns an
 * empty map, and the other returns the event's immediate JSONArray result.
 * executeAPIWithEntityDetails resolves the app ID and stored credential for an app configuration,
 * then hands the request to the execution parser.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.processor;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFAPIRequestHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.parsers.APFAPIRequestExecutionParser;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APFAPIRequestProcessor {
	private static final Logger LOGGER = Logger.getLogger(APFAPIRequestProcessor.class.getName());
	private static volatile APFAPIRequestProcessor instance = null;

	/**
	 * Creates the instance on first call and returns the same one after that.
	 */
	public static APFAPIRequestProcessor getInstance() {
		if (instance == null)
			instance = new APFAPIRequestProcessor();
		return instance;
	}

	public HashMap<Object, Object> processEventActions(Long appConfigId, String eventName, HashMap<Object, Object> properties, String callBackClassName) throws Exception {
		// The reference ID is the config ID joined to a random UUID, for example 42_ followed by
		// the UUID text, so that repeated calls for one config get distinct IDs.
		Object refId = appConfigId + "_" + UUID.randomUUID();
		APFEventBean event = new APFEventBean(appConfigId, eventName, properties, APFAPIRequestHandler.getEventCallbackInstance(refId, true, callBackClassName)).build();
		event.execute();
		// The returned map is always new and empty, whatever the event produced.
		return new HashMap<>();
	}

	public JSONArray processInstantEventActions(Long appConfigId, String eventName, HashMap<Object, Object> properties, String callBackClassName) throws Exception {
		Object refId = appConfigId + "_" + UUID.randomUUID();
		APFEventBean event = new APFEventBean(appConfigId, eventName, properties, APFAPIRequestHandler.getEventCallbackInstance(refId, true, callBackClassName)).build();
		// Unlike processEventActions, this returns the event's result to the caller directly.
		return event.instantExecute();
	}

	/**
	 * Never throws. If the app ID lookup, the credential lookup or the request fails, the error is
	 * logged with its stack trace and an empty JSONArray is returned.
	 */
	public JSONArray executeAPIWithEntityDetails(Long appConfigId, String entityName, String actionName, HashMap<String, Object> properties, JSONArray nextPageDetails, JSONArray initialPageDetails, boolean needStatusCode) {
		JSONArray entityResponse = new JSONArray();
		try {
			Long appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
			BaseCredential baseCredential = APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId);
			entityResponse = APFAPIRequestExecutionParser.getInstance().executeRequest(appId, entityName, actionName, baseCredential, properties, nextPageDetails, initialPageDetails,
					needStatusCode);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting ticketing details :: " + e.getMessage(), e);
		}
		return entityResponse;
	}

}
