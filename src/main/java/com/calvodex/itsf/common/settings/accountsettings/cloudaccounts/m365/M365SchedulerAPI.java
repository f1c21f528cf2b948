/*
 * Servlet-facing actions for M365 collection schedules. Each method builds a ClientRequestHandler
 * and a ResponseBuilder and runs its action inside a try. A BaseStatusCode becomes the response
 * status, and any other exception is logged and replaced by a fixed status code. The method then
 * writes the localized response itself and returns null. Enable and disable first call preActions,
 * which checks the caller, gathers the logtype, hostId and collectionConfigId parameters and runs
 * M365ConfigHandler.preUpdateAction, then hands the values to M365DataSourceHandler.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.handler.M365DataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.M365ConfigHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class M365SchedulerAPI {

	/**
	 * Holds the object that getInstance returns, created on its first call.
	 */
	private static volatile M365SchedulerAPI instance = null;
	private static final Logger LOGGER = Logger.getLogger(M365SchedulerAPI.class.getName());

	private M365SchedulerAPI() {
		// exists for singleton use
	}

	public static M365SchedulerAPI getInstance() {
		if(instance==null) {
			instance = new M365SchedulerAPI();
		}
		return instance;
	}

	public String editSchedule(HttpServletRequest req , HttpServletResponse resp)
			throws ServletException, IOException, BaseStatusCode{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			throw BaseStatusCode.getBaseStatusCode(1030035);

		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while editing the schedule",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		// The response is written after the try, so a status set by either catch, or the default
		// on success, is sent, with its message resolved for the request's locale.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String deleteSchedule(HttpServletRequest req , HttpServletResponse resp)
			throws ServletException, IOException, BaseStatusCode{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			throw BaseStatusCode.getBaseStatusCode(1030038);
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while deleting the schedule",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String disableSchedule(HttpServletRequest req , HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			// preActions runs first, so a demo install or a read-only user gets its status code
			// before any data source is touched.
			JSONObject request = preActions(req);
			// A parameter missing from the request was never stored in the JSON, so optString
			// yields null here; for example, no logtype makes disableDataSource answer with 7427.
			M365DataSourceHandler.disableDataSource(request.optString("logtype", null),request.optString("hostId", null),request.optString("collectionConfigId", null));
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e){
			// Exceptions other than BaseStatusCode, such as a JSONException from the handler,
			// still produce a response rather than escaping the servlet call.
			LOGGER.log(Level.SEVERE,"Exception occurred while disabling the schedule",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String enableSchedule(HttpServletRequest req , HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject request = preActions(req);
			M365DataSourceHandler.enableDataSource(request.optString("logtype", null),request.optString("hostId", null),request.optString("collectionConfigId", null));
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while enabling the schedule",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * The demo check comes before the read-only check, so a read-only user on a demo install gets
	 * 1030014, not 1030015.
	 */
	private JSONObject preActions(HttpServletRequest req) throws Exception{
		if(CommonUtil.isDemo()){ throw BaseStatusCode.getBaseStatusCode(1030014); }
		if(ObjectFactory.getInstance().getUserAdapter().isReadOnlyUser()){ throw BaseStatusCode.getBaseStatusCode(1030015); }
		JSONObject customInfo = new JSONObject();
		// JSONObject.put with a null value stores no key, which is why absent parameters come back
		// as null from optString.
		customInfo.put("logtype",req.getParameter("logtype"));
		customInfo.put("hostId",req.getParameter("hostId"));
		customInfo.put("collectionConfigId",req.getParameter("collectionConfigId"));
		// The same object is passed in and returned, so any change preUpdateAction makes to it is
		// what enable and disable read.
		M365ConfigHandler.getInstance().preUpdateAction(customInfo);
		return customInfo;
	}
}
