/*
 * Manages collector servers in a distributed deployment over POST. A JSON "request" parameter
 * names the OPERATION and, optionally, the collector through CID. Each request first passes a
 * gate: the user must hold the MANAGE_DISTRIBUTED_SERVERS action, and in demo mode the operations
 * in DEMO_RESTRICTED_OPERATIONS are refused. Each case then calls CollectorHomePageServletHandler,
 * DistributedSystemUtil.AdminServerUtil or AdminServerUtil, catches the exceptions it expects,
 * logs them through DistributedSystemProperties.LOGGER and maps them to a status. A single
 * response is written once the switch ends.
 */
package com.calvodex.ela.webclient.ember.servlet.distributed;

import HTTPClient.ModuleException;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.distributed.CollectorHomePageServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorHomePageServlet extends HttpServlet {

	/**
	 * These four operations are blocked only in demo mode. The others, such as GET_EDIT_LOGON_DATA
	 * and UPGRADE, stay available there to users who hold the action.
	 */
	private static final ArrayList<String> DEMO_RESTRICTED_OPERATIONS = new ArrayList<>(Arrays.asList("DELETE", "SYNC", "SAVE_LOGON_DATA", "VERIFY_CREDENTIALS"));

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = requestHandler.getRequestParameter("request");
		if (request != null) {
			try {
				JSONObject reqJSONObject = new JSONObject(request);
				// getString throws a JSONException when OPERATION is absent, and the outer catch
				// answers with 7427.
				String operation = reqJSONObject.getString("OPERATION");
				// A refusal writes the 7426 response and returns at once, so the switch and the
				// shared write at the end never run.
				if ((DEMO_RESTRICTED_OPERATIONS.contains(operation) && CommonUtil.isDemo()) || !RoleInfoUtil.hasAccessForAction(UserHandler.getUserId(), "MANAGE_DISTRIBUTED_SERVERS")) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
					requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
					return;
				}
				// A request without CID still reaches the handlers, with collector id 0.
				long collectorID = 0;
				if (reqJSONObject.has("CID")) {
					collectorID = reqJSONObject.getLong("CID");
				}
				switch (operation) {
				case "DELETE":
					// deleteCollector returns the status directly and also receives the HTTP
					// session.
					responseBuilder.setStatus(CollectorHomePageServletHandler.deleteCollector(requestHandler.getUserID(), req.getSession(), collectorID));
					break;
				case "SYNC":
					try {
						// Status is 0 when the sync succeeds and 1 when it throws an
						// EnterpriseException.
						DistributedSystemUtil.AdminServerUtil.syncWithManagedServer(collectorID);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} catch (EnterpriseException eex) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "EnterpriseException occurred while restarting collector task for collectorID = {0} : {1}", new Object[] { collectorID, eex.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "GET_EDIT_LOGON_DATA":
					try {
						JSONObject editLogonData = CollectorHomePageServletHandler.getEditLogonData(collectorID);
						responseBuilder.setResponse(editLogonData);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} catch (DistributedSystemException.ManagedServerNotFoundException me) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerNotFoundException occurred while getting Edit logon data : {0}", me.getMessage());
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(60005));
					} catch (JSONException je) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "JSONException occurred while getting Edit Logon Data for collector ID = {0} : {1}", new Object[] { collectorID, je.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "SAVE_LOGON_DATA":
					try {
						// ACCESSKEY is passed through resolveDefaultEncytdFields before the
						// handler reads the request, and VERIFY_CREDENTIALS does the same.
						requestHandler.resolveDefaultEncytdFields(reqJSONObject, new String[] {"ACCESSKEY"});
						BaseStatusCode statusCode = CollectorHomePageServletHandler.saveLogonData(collectorID, reqJSONObject);
						// When saveLogonData returns null, no status is set in this case.
						if (statusCode != null) {
							responseBuilder.setStatus(statusCode);
						}
						// The collector cache is reloaded only when saveLogonData did not throw,
						// whatever status it returned.
						AdminServerUtil.getInstance().reloadCollectorCacheData(collectorID);
					} catch (DistributedSystemException.ManagedServerNotFoundException mse) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerNotFoundException occurred while saving logon data : {0}", mse.getMessage());
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(60005));
					} catch (DataAccessException | QueryConstructionException | SQLException dae) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SQL exception occurred while getting saving logon data for collectorID = {0} : {1}", new Object[] { collectorID, dae.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
					} catch (JSONException je) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "JSONException occurred while getting request logon Data for collectorID = {0} : {1}", new Object[] { collectorID, je.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
					} catch (ModuleException me) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Module Exception occurred while saving logon data for collectorID = {0} : {1}", new Object[] { collectorID, me.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "VERIFY_CREDENTIALS":
					try {
						requestHandler.resolveDefaultEncytdFields(reqJSONObject, new String[] {"ACCESSKEY"});
						// The collector id is boxed here because verifyCredential takes a Long.
						responseBuilder.setStatus(CollectorHomePageServletHandler.verifyCredential(reqJSONObject, Long.valueOf(collectorID)));
					} catch (JSONException je) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "JSONException occurred while getting user credentials for verification for collectorID = {0} : {1}", new Object[] { collectorID, je.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
					} catch (ModuleException me) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Module Exception occurred while verifying credentials for collectorID = {0} : {1}", new Object[] { collectorID, me.getMessage() });
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "GET_COLLECTOR_AUTO_UPDATE":
					try {
						String isCollectorAutoUpdate = (String) CommonUtil.getSysConfiguration("IS_COLLECTOR_AUTO_UPDATE");
						// When the setting has never been stored, it is saved as "true" and
						// reported as "true", so later reads find a stored value.
						if(isCollectorAutoUpdate == null) {
							isCollectorAutoUpdate = "true";
							DistributedSystemUtil.AdminServerUtil.updateIsCollectorAutoUpdate(isCollectorAutoUpdate);
						}
						JSONObject responseData = new JSONObject();
						responseData.put("IS_COLLECTOR_AUTO_UPDATE", isCollectorAutoUpdate);
						responseBuilder.setResponse(responseData);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} catch (Exception e) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Following error occurs in operation GET_COLLECTOR_AUTO_UPDATE : " + e.getMessage());
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "UPDATE_COLLECTOR_AUTO_UPDATE":
					try {
						// String.valueOf accepts either a JSON boolean or a string, so true and
						// "true" are both stored as "true". A missing key throws, and this case's
						// own catch turns that into status 1.
						String isCollectorAutoUpdate = String.valueOf(reqJSONObject.get("IS_COLLECTOR_AUTO_UPDATE"));
						DistributedSystemUtil.AdminServerUtil.updateIsCollectorAutoUpdate(isCollectorAutoUpdate);
						DistributedSystemProperties.LOGGER.log(Level.INFO, "isCollectorAutoUpdate updated as {0}", isCollectorAutoUpdate);
						JSONObject responseData= new JSONObject();
						responseData.put("IS_COLLECTOR_AUTO_UPDATE", isCollectorAutoUpdate);
						responseBuilder.setResponse(responseData);;
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} catch (Exception e) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Following error occurs in operation UPDATE_IS_COLLECTOR_AUTO_UPDATE: " + e.getMessage());
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				case "UPGRADE" :
					try {
						// No status is set when the upgrade succeeds. Only a failure sets status
						// 1.
						DistributedSystemUtil.AdminServerUtil.upgrade(collectorID);
					} catch(Exception e) {
						DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Following error occurs while upgrading collector task for collectorID = {0} : {1} ", new Object[] {collectorID, e.getMessage()});
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					}
					break;
				// Any OPERATION that matches no case is logged and answered with 7427.
				default:
					DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Invalid request parameter - 'OPERATION'");
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
					break;
				}
			} catch (JSONException je) {
				DistributedSystemProperties.LOGGER.log(Level.SEVERE, "JSONException occurred while getting request details : {0}", je.getMessage());
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				DistributedSystemUtil.log(e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
			}
			// This is the one write for every request that passed the gate, whether the case
			// succeeded or failed.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());;
		} else {
			return;
		}
	}
}
