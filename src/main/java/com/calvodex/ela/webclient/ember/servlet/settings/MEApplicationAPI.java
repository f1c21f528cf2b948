/*
 * Serves the JSON endpoints that add, list, delete, enable or disable, read the config of, update
 * and sync ME applications. Each public method wraps the servlet request and response in a
 * ClientRequestHandler and, except the listing, parses the "request" parameter as JSON. All but
 * add and the listing first check that the caller is delegated for the devices the request names.
 * Each then hands off to MEApplicationHandler or DataEnrichmentConfigHandler, turns the returned
 * int or thrown exception into a BaseStatusCode, and writes one localized JSON response. No
 * request state is kept on the shared instance.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.application.meapplication.handler.MEApplicationHandler;
import com.calvodex.ela.server.dataenrichment.uem.handler.DataEnrichmentConfigHandler;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.delegation.DelegationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEApplicationAPI{


	private static final Logger LOGGER = Logger.getLogger(MEApplicationAPI.class.getName());

	private MEApplicationAPI() {
	}

	/**
	 * Declared volatile so that a thread that sees a non-null reference outside the lock also sees
	 * a fully constructed object.
	 */
	private static volatile MEApplicationAPI instance = null;

	/**
	 * Uses double-checked locking. The unlocked test keeps later calls cheap. The second test
	 * inside the lock stops two threads that both saw null from each creating an instance.
	 */
	public static MEApplicationAPI getInstance() {
		if (instance == null) {
			synchronized(MEApplicationAPI.class) {
				if (instance == null) {
					instance = new MEApplicationAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Adds an application without the device delegation check that the other mutating endpoints
	 * run. It passes the parsed request, tagged with the caller's user ID, to
	 * MEApplicationHandler.addApplication.
	 */
	public void addMEApplication(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		// The parse sits outside the try. A malformed parameter therefore leaves the method as an
		// exception instead of becoming status 7427.
		JSONObject reqJSONObject = new JSONObject(request);
		// Runs before the try so that the nested ACCESS_PARAMS and CREDENTIAL objects are resolved
		// before the import bean and the handler read them.
		decryptparams(request, requestHandler, reqJSONObject);
		try{
			ImportProtocolBean importProtocolBean = null;
			// optBoolean returns false for a missing or non-boolean flag, so the bean stays null
			// and the handler receives no import protocol.
			if(reqJSONObject.optBoolean("IS_LOG_IMPORT")){
				importProtocolBean = ImportProtocolUtils.getImportProtocolBean(reqJSONObject.getJSONObject("ACCESS_PARAMS"));
			}
			// JSONObject.put replaces any USERID the client sent, so the handler always sees the
			// authenticated user.
			reqJSONObject.put("USERID", requestHandler.getUserID());
			int status = MEApplicationHandler.addApplication(reqJSONObject, requestHandler, responseBuilder, importProtocolBean);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(BaseStatusCode statusCode){
			responseBuilder.setStatus(statusCode);
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		// Runs after whichever branch set the status. The status message is resolved for the
		// caller's locale before the single write.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}


	/**
	 * Reads no request parameter and checks no delegation. The handler fills the response builder
	 * with every format's details and returns the int status.
	 */
	public void getMEAppDetails(HttpServletRequest request, HttpServletResponse response) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try{
			int status = MEApplicationHandler.getAllMEApplicationFormatDetails(responseBuilder);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}


	public void deleteMEApplication(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		JSONObject reqJSONObject = new JSONObject(request);
		try{
			// The handler derives the affected devices from the request. If the caller is not
			// delegated for them, status 7426 is thrown and caught by the BaseStatusCode branch
			// below, so nothing is deleted.
			JSONArray deviceArray = MEApplicationHandler.getHostIDSDetails(reqJSONObject);
			if(!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray)){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			int status = MEApplicationHandler.deleteMEApplication(reqJSONObject);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(BaseStatusCode e){
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}


	/**
	 * Same gate as delete. The handler decides from the request whether to enable or disable and
	 * returns the int status.
	 */
	public void enableDisableMEApplication(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		JSONObject reqJSONObject = new JSONObject(request);
		try{
			JSONArray deviceArray = MEApplicationHandler.getHostIDSDetails(reqJSONObject);
			if(!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray)){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			int status = MEApplicationHandler.enableDisableMEApplication(reqJSONObject);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(BaseStatusCode e){
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}


	/**
	 * After the delegation gate, the handler writes the configuration into the response builder
	 * itself and returns only the status.
	 */
	public void getMEAppConfigDetails(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		JSONObject reqJSONObject = new JSONObject(request);
		try{
			JSONArray deviceArray = MEApplicationHandler.getHostIDSDetails(reqJSONObject);
			if(!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray)){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			int status = MEApplicationHandler.getMEAppConfigDetails(reqJSONObject, responseBuilder);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(BaseStatusCode e){
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}


	/**
	 * Ordering: decryptparams, then the delegation gate, then the optional import bean, then
	 * USERID, then the handler. A caller who fails the gate never reaches the import protocol
	 * lookup.
	 */
	public void updateMEApplication(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		JSONObject reqJSONObject = new JSONObject(request);
		decryptparams(request, requestHandler, reqJSONObject);
		try{
			JSONArray deviceArray = MEApplicationHandler.getHostIDSDetails(reqJSONObject);
			if(!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray)){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			ImportProtocolBean importProtocolBean = null;
			if(reqJSONObject.optBoolean("IS_LOG_IMPORT")){
				importProtocolBean = ImportProtocolUtils.getImportProtocolBean(reqJSONObject.getJSONObject("ACCESS_PARAMS"));
			}
			reqJSONObject.put("USERID", requestHandler.getUserID());
			int status = MEApplicationHandler.updateMEApplication(reqJSONObject, requestHandler, responseBuilder, importProtocolBean);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		catch(BaseStatusCode e){
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * The device list is used only for the delegation gate. triggerSync receives nothing from the
	 * request.
	 */
	public void syncMEApplication(HttpServletRequest req, HttpServletResponse res) throws IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		JSONObject reqJSONObject = new JSONObject(request);
		try{
			JSONArray deviceArray = MEApplicationHandler.getHostIDSDetails(reqJSONObject);
			if(!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray)){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			DataEnrichmentConfigHandler.triggerSync();
			// Any result of triggerSync is not consulted, so success is always reported as status
			// 0 unless an exception is thrown.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}
		catch(BaseStatusCode e){
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		catch(JSONException e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * isNull is true for both an absent key and JSON null, so either one skips that object. A
	 * present non-object value makes getJSONObject throw JSONException. Because callers run this
	 * before their try, that exception leaves the calling method.
	 */
	private void decryptparams(String request, ClientRequestHandler requestHandler, JSONObject reqJSONObject) {
		if(request != null)
		{
			if(!reqJSONObject.isNull("ACCESS_PARAMS"))
			{
				requestHandler.resolveDefaultEncytdFields(reqJSONObject.getJSONObject("ACCESS_PARAMS"));
			}
			if(!reqJSONObject.isNull("CREDENTIAL"))
			{
				requestHandler.resolveDefaultEncytdFields(reqJSONObject.getJSONObject("CREDENTIAL"));
			}
		}
	}

}
