/*
 * Handles activity schedule actions chosen by ACTION. ADD_UPDATE_SCHEDULE goes to ActivityUtil.
 * Delete and enable/disable go to ClientTableExportScheduleHandler, and each is followed by a
 * technician audit entry that lists the affected schedule names. This uses the
 * ClientRequestHandler from the framework package, not the ember one the sibling servlets import.
 * The status is preset to 0 and is replaced only when something throws.
 */
package com.calvodex.ela.webclient.ember.servlet.config.session;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ActivityScheduleServlet extends HttpServlet {
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp); 
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if(request != null){
			try{
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{});
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				String action = reqJsonObject.optString("ACTION", null);
				
				switch(action)
				{
				case "ADD_UPDATE_SCHEDULE":
					ActivityUtil.addUpdateSchedule(reqJsonObject.getJSONObject("SCHEDULE_REQUEST_PARAMS"),elarequestHandler.getUserID(),elarequestHandler.getLocale());
					break;
				case "DELETE_SCHEDULE":
					ResponseBuilder response = new ResponseBuilder();
					// Names are looked up before the delete runs and joined with commas for the
					// audit entry, so ["Daily","Weekly"] becomes "Daily,Weekly".
					ArrayList<String> scheduleNames = CorrelationUtil.getScheduleNameForExportID(reqJsonObject);
					ClientTableExportScheduleHandler.deleteSchedule(elarequestHandler.getUserID(), reqJsonObject, response);
					// The audit entry is committed only if deleteSchedule returned without
					// throwing.
					new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.DELETE,"AUDIT_DELETE_SCHEDULE",String.join(",", scheduleNames),"ads.technician_audit.success.message").commitEntry();
					break;
				case "ENABLEDISABLE_SCHEDULE":
					ResponseBuilder response1 = new ResponseBuilder();
					ArrayList<String> scheduleNames1 = CorrelationUtil.getScheduleNameForExportID(reqJsonObject);
					ClientTableExportScheduleHandler.enableDisableSchedule(elarequestHandler.getUserID(), reqJsonObject, response1);
					// This is a case-sensitive match. Any STATUS other than exactly "ENABLE",
					// including "enable", is audited as DISABLE. A missing STATUS throws after the
					// schedule change has already been applied, and the client gets 7427.
					if(reqJsonObject.optString("STATUS", null).equals("ENABLE")) {
						new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_SCHEDULE",String.join(",", scheduleNames1),"ads.technician_audit.success.message").commitEntry();
					}
					else {
						new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_SCHEDULE",String.join(",", scheduleNames1),"ads.technician_audit.success.message").commitEntry();
					}
					break;
				default :
					// An unknown ACTION is thrown as a status and caught below. A missing ACTION
					// instead throws NullPointerException at the switch and also ends as 7427.
					throw BaseStatusCode.getBaseStatusCode(7427);
				}	
				
			}
			catch (BaseStatusCode statusCode) {
				// A status thrown by the schedule helpers is sent to the client as it is.
				responseBuilder.setStatus(statusCode);
			}
			catch(Exception e){
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
			
		}
		else{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}	

}
