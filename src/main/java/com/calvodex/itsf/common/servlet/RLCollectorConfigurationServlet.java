/*
 * Serves two request handlers through one lazily created shared instance, although the class does
 * not extend HttpServlet. One reads the agent configuration through ITSFCommonUtil and returns it
 * as JSON. The other validates a JSON update and hands it to the adapter from ImplProvider. Both
 * write the response themselves through ClientRequestHandler and return null. Status 0 marks
 * success, 7427 a JSON or validation problem, and 1 any other exception.
 */
package com.calvodex.itsf.common.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RLCollectorConfigurationServlet
{
	private static final Logger LOGGER=Logger.getLogger(RLCollectorConfigurationServlet.class.getName());

	/**
	 * Volatile so that a thread seeing a non-null reference also sees a fully constructed object
	 * under the double-checked locking in getInstance.
	 */
	private static volatile RLCollectorConfigurationServlet instance = null;

	// private constructor
	private RLCollectorConfigurationServlet() {

	}

	public static RLCollectorConfigurationServlet getInstance() {
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both passed the first test from each creating one.
		if (instance == null) {
			synchronized (RLCollectorConfigurationServlet.class) {
				if (instance == null) {
					instance = new RLCollectorConfigurationServlet();
				}
			}
		}
		return instance;
	}

	public String loadRLCollectorConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler requestHandler  = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();

		try {
			JSONObject response = ITSFCommonUtil.loadAgentConfiguration();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			responseBuilder.setResponse(response);
		} catch (JSONException e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception while retriving data : ", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while retriving data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String updateRLCollectorConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ClientRequestHandler requestHandler  = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			// The parameter is read straight from the servlet request rather than through the
			// handler. A value that is not valid JSON lands in the JSONException branch.
			JSONObject request = new JSONObject(req.getParameter("request"));
			// On rejection the validator has already set the status and message, so nothing is
			// processed and those are what gets written.
			if(isValidParameter(request,responseBuilder)){
				ImplProvider.getLCConfigUpdateAdapter().processAgentConfiguration(request);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
		} catch (JSONException e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception while updating data : ", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Accepts the request when DATA_FOLDER_SIZE is absent or at most 1000, reading the value as a
	 * string and parsing it as a Double. For example, "1000" passes and "1000.5" is rejected.
	 * "abc" fails parsing and takes the catch branch, which sets the same 7427 status and
	 * localized message.
	 */
	boolean isValidParameter(JSONObject request, ResponseBuilder responseBuilder) throws Exception{
		// The bundle lookup sits outside the try, so a failure there propagates to the caller's
		// exception handlers.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		try{
		if(request.has("DATA_FOLDER_SIZE")){
			Double maxSize =1000.0;
			Double folderSize =new Double(request.getString("DATA_FOLDER_SIZE"));
			if(folderSize.compareTo(maxSize)>0){
				LOGGER.info("Data folder size Exceeded, could not process the request!");
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				responseBuilder.setCustomStatusMsg(rb.getString("itsf_agentsettings_invalid_folder_size"));
				return false;
			}
		}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while validating Agent data folder size : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			responseBuilder.setCustomStatusMsg(rb.getString("itsf_agentsettings_invalid_folder_size"));
			return false;
		}
		return true;
	}
}
