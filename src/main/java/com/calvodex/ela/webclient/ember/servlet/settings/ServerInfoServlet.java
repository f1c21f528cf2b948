/*
 * Answers a POST whose request parameter holds a JSON object, and uses that object's OPERATION
 * field to pick which block of server information goes into a JSON response. Every successful
 * response also says whether this is an admin or a distributed (managed) server, and whether the
 * fromOPM request parameter was true. Most operations hand off to a settings utility that takes
 * the caller's locale and the admin flag. The troubleshooting operations set or read the status
 * held in TroubleshootingInfo, and the database query operation reads two tables to report access
 * and a link. A missing parameter or any exception yields status 7427, otherwise status 0, and the
 * status message is resolved in the caller's locale before the response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.auditdata.CorrelationDiagnosticsData;
import com.calvodex.ela.server.settings.util.FeaturesInfo;
import com.calvodex.ela.server.settings.util.JVMInfo;
import com.calvodex.ela.server.settings.util.LogSourcesInfo;
import com.calvodex.ela.server.settings.util.ResourceUtilInfo;
import com.calvodex.ela.server.settings.util.SystemInfo;
import com.calvodex.ela.server.settings.util.TroubleshootingInfo;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServerInfoServlet extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String req = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder= new ResponseBuilder();
		if (req != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(req);
				// Called on the parsed object before any field is read, with an empty array as the
				// second argument.
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[0]);
				
				// A missing OPERATION gives null, which matches no branch; the response then has
				// status 0 and carries only the server and fromOPM flags.
				String operation = reqJsonObject.optString("OPERATION", null);
				UserAccessResource userAccessResource = elarequestHandler.getUserAccessResource();
				
				boolean isAdminServer = ServerDetailsBean.getInstance().isAdminServer();
				boolean isManagedServer = ServerDetailsBean.getInstance().isDistributedServer();
				responseBuilder.addKeyPair("IS_MANAGED_SERVER", isManagedServer);
                responseBuilder.addKeyPair("IS_ADMIN_SERVER", isAdminServer);
                
				// Read from the raw request parameter, not from the JSON body; only the exact
				// lowercase string "true" gives true.
				boolean fromOPM = "true".equals(elarequestHandler.getRequestParameter("fromOPM")) ? true : false;
				responseBuilder.addKeyPair("FROM_OPM", fromOPM);
				
				if ("GET_JVM_DETAILS".equals(operation)) {
					responseBuilder.addKeyPair("JVM_INFORMATION", JVMInfo.getInfo(elarequestHandler.getLocale(), isAdminServer));
				} else if ("GET_SYSTEM_DETAILS".equals(operation)) {
					responseBuilder.addKeyPair("SYSTEM_INFORMATION", SystemInfo.getInfo(elarequestHandler.getLocale(), isAdminServer));
				} else if ("GET_RESOURCE_UTILIZATION".equals(operation)) {
					responseBuilder.addKeyPair("RESOURCE_UTILIZATION", ResourceUtilInfo.getInfo(elarequestHandler.getLocale(), isAdminServer));
				} else if ("GET_FEATURES_INFORMATION".equals(operation)) {
					// The features block is returned either way; this flag only tells the client
					// whether the caller may see correlation details.
					boolean isCorrelationInfoAllowed = userAccessResource.isValidAction("CREATE_MANAGE_CORRELATION_RULES");
					responseBuilder.addKeyPair("IS_CORRELATION_INFO_ALLOWED", isCorrelationInfoAllowed);
					responseBuilder.addKeyPair("FEATURES_INFORMATION", FeaturesInfo.getInfo(elarequestHandler.getLocale(), isAdminServer));
				} else if ("GET_LOGSOURCES_INFORMATION".equals(operation)) {
					responseBuilder.addKeyPair("LOG_INFORMATION", LogSourcesInfo.getInfo(elarequestHandler.getLocale()));
				} else if ("GET_TROUBLESHOOT_INFORMATION".equals(operation)) {
					responseBuilder.addKeyPair("TROUBLESHOOT_INFORMATION", TroubleshootingInfo.generateTroubleshootingInfo());
				} else if ("GET_TROUBLESHOOT_DATA".equals(operation)) {
					// Set before createLogZip runs, so the static field already holds GENERATING
					// while the zip is being built.
					TroubleshootingInfo.troubleshootStatus = "GENERATING";
					responseBuilder.addKeyPair("TROUBLESHOOT_DATA", TroubleshootingInfo.createLogZip(request, reqJsonObject));
				} else if ("GET_TROUBLESHOOT_STATUS".equals(operation)) {
					responseBuilder.addKeyPair("TROUBLESHOOT_STATUS", TroubleshootingInfo.getTroubleshootStatus());
				} else if ("GET_DIAGNOSTICS_DATA".equals(operation)) {
					JSONObject resultobj = CorrelationDiagnosticsData.getDiagnosticsData(false);
					// LENGTH is the size of the DATA array, sent as a string; if the result has no
					// DATA array, getJSONArray throws and the request fails with 7427.
					responseBuilder.addKeyPair("LENGTH", String.valueOf(resultobj.getJSONArray("DATA").length()));
					responseBuilder.addKeyPair("DIAGNOSTICS_DATA", resultobj);
				} else if ("GET_DBQUERY_DETAILS".equals(operation)) {
					// Finds the API row named runQuery to get its ID, which the access check below
					// uses.
					DataObject obj = DataAccess.get("ADSProductAPIs", new Criteria(new Column("ADSProductAPIs", "API_NAME"), "runQuery", 0));
					Long apiId = (Long) obj.getFirstValue("ADSProductAPIs", "API_ID");
					DataObject dobj = DataAccess.get("ADSActions", new Criteria(new Column("ADSActions", "ACTION_NAME"), "RUN_QUERY", 0));
					// The user here comes from UserHandler rather than from the request handler
					// used elsewhere in this method.
					responseBuilder.addKeyPair("IS_DBQUERY_ACCESSIBLE", (Boolean)UserAccessResource.getUserAccessResource(UserHandler.getUserId()).isAPIAccessible(apiId));
					responseBuilder.addKeyPair("DATABASE_ACCESS_LINK", dobj.getFirstValue("ADSActions", "ACTION_URL"));
				}
				// Set after the branch, so an exception in any operation skips this and the catch
				// sets 7427 instead.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			} catch (Exception exp) {
				exp.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
