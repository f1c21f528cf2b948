/*
 * Serves JSON posts that add, update, delete, enable or disable correlation report schedules. It
 * parses the "request" parameter and, for OPERATION "MANAGERULE", dispatches on ACTION. Adding or
 * updating goes to CorrelationUtil; deleting and toggling go to ClientTableExportScheduleHandler
 * and are then written to the technician audit under the schedule names. Status 0 is preset,
 * thrown statuses and other exceptions replace it, and one response is written at the end. Its
 * ClientRequestHandler comes from the common framework package rather than the webclient package
 * used by the other servlets.
 */
package com.calvodex.ela.webclient.ember.servlet.config.correlation;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CorrelationScheduleServlet extends HttpServlet
{
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		ClientRequestHandler elarequestHandler=new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request=elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder=new ResponseBuilder();
		if(request!=null)
		{
			try
			{
				JSONObject reqJsonObject=new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				
				String operation=reqJsonObject.optString("OPERATION", null);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				
				// A null OPERATION throws here and ends in status 7427; other operations return
				// status 0 unchanged.
				if(operation.equalsIgnoreCase("MANAGERULE"))
				{
					String action=reqJsonObject.optString("ACTION",null);
					ResponseBuilder response;
					ArrayList<String> scheduleNames;
					switch (action) 
					{
						case "ADD_UPDATE_SCHEDULE":
							
							// No audit entry is written in this servlet for adding or updating a
							// schedule.
							CorrelationUtil.addUpdateSchedule(reqJsonObject.getJSONObject("SCHEDULE_REQUEST_PARAMS"),elarequestHandler.getUserID(),elarequestHandler.getLocale());
							
							break;
						
						case "DELETE_SCHEDULE":
							
							response = new ResponseBuilder();
							// names are read before deletion so they can be audited
							scheduleNames = CorrelationUtil.getScheduleNameForExportID(reqJsonObject);
							ClientTableExportScheduleHandler.deleteSchedule(elarequestHandler.getUserID(), reqJsonObject, response);
							// The audit entry is committed only if deleteSchedule returns without
							// throwing; names are joined with commas, so ["A","B"] is recorded as
							// "A,B".
							new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.DELETE,"AUDIT_DELETE_SCHEDULE", String.join(",", scheduleNames),"ads.technician_audit.success.message").commitEntry();
						
							break;
							
						case "ENABLEDISABLE_SCHEDULE":
							
							response = new ResponseBuilder();
							scheduleNames = CorrelationUtil.getScheduleNameForExportID(reqJsonObject);
							ClientTableExportScheduleHandler.enableDisableSchedule(elarequestHandler.getUserID(), reqJsonObject, response);
							// The audit action follows the request's STATUS: exactly "ENABLE"
							// records an enable, anything else a disable, and a missing STATUS
							// throws after the schedule call has already run.
							if(reqJsonObject.optString("STATUS",null).equals("ENABLE"))
							{
								new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_SCHEDULE", String.join(",", scheduleNames),"ads.technician_audit.success.message").commitEntry();
							}
							else
							{
								new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_SCHEDULE", String.join(",", scheduleNames),"ads.technician_audit.success.message").commitEntry();
							}
						
							break;
						
						default: 	
							
							throw BaseStatusCode.getBaseStatusCode(7427);
							
					}
				}
			}
			catch(BaseStatusCode statusCode) 
			{
				responseBuilder.setStatus(statusCode);
			}
			catch(Exception e) 
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		}
		else 
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
