/*
 * Handles POST requests that read or store the working hours, taking a JSON object from the
 * request parameter and using its OPERATION field to pick the action. On an admin server the
 * request is refused with status 7426 before the body is parsed. Storing saves the new value
 * through DepartmentUtil. Only when the saved value differs from the one read before saving does
 * it rebuild the threat creator schedule and record a technician audit entry. A status thrown as
 * BaseStatusCode is returned as it is, any other exception becomes 7427, and the message is
 * localised before writing.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.adventnet.la.util.DepartmentUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkHourConfigurationServlet extends HttpServlet {
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String req = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        if (req != null) {
            try {
                boolean isAdminServer = ServerDetailsBean.getInstance().isAdminServer();
                if(isAdminServer) {
                	// BaseStatusCode is thrown as an exception, so the catch below returns this
                	// status without the body ever being parsed.
                	throw BaseStatusCode.getBaseStatusCode(7426) ;
                }
                JSONObject reqJsonObject = new JSONObject(req);
                elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[0]);

                String operation = reqJsonObject.optString("OPERATION", null);
                // Set up front, so a matched or unmatched OPERATION ends with status 0 unless a
                // later throw replaces it.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                if("GET_WORKING_HOUR".equals(operation)) {
                	JSONArray workingHours = DepartmentUtil.getFromToWorkingHours();
                	responseBuilder.addKeyPair("WORKING_HOURS", workingHours);
                }else if("STORE_WORKING_HOUR".equals(operation)) {
                	String workingHours =  reqJsonObject.optString("WORKING_HOURS", null);
                    // Read before saving so that it can be compared with the value afterwards.
                    String originalWorkingHour = (String)(ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "workingHours"));
                    // A false result from the save is reported as 7427 and skips the schedule and
                    // audit steps.
                    if(!DepartmentUtil.setWorkingHourDetails(workingHours)){
                        throw BaseStatusCode.getBaseStatusCode(7427);
                        
                    }
                    // Case-insensitive comparison with the value read back after saving;
                    // resubmitting the same hours leaves the schedule and the audit log untouched.
                    if(!originalWorkingHour.equalsIgnoreCase(DepartmentUtil.getWorkingHours())){
                        ThreatConfigInfo.reinitializeTheCreatorSchedule();    
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WORKING_HOURS, ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_WORKING_HOURS","Working hour","ads.technician_audit.success.message").commitEntry();
                    }
                }    
            } catch(BaseStatusCode statusCode){
            	   // Carries both the admin-server refusal 7426 and the save failure 7427 into the
            	   // response.
            	   responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
