/*
 * Deletes a report profile on behalf of the calling user and answers with a JSON status. The
 * single shared instance parses the "request" parameter as JSON, reads REPORTID, and hands it with
 * the caller's user ID to ReportProfilesManager. It then writes a locale-resolved status response,
 * whichever branch ran.
 */
package com.calvodex.ela.webclient.ember.servlet.config.settings.admin.management;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.settings.admin.management.ReportProfilesManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportProfilesServlet {

	private static final Logger LOGGER=Logger.getLogger(ReportProfilesServlet.class.getName());
	private static ReportProfilesServlet instance=null;
	private ReportProfilesServlet(){ }
	
	/**
	 * Creates the instance lazily; the second null check inside the class lock stops two threads
	 * that both passed the first check from each building one.
	 */
	public static ReportProfilesServlet getInstance() {
		if(instance==null){
			synchronized (ReportProfilesServlet.class) {
				if(instance==null){
					instance=new ReportProfilesServlet();
				}
			}
		}
		return instance;
	}
	
	public void deleteReportProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    int status;
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        // getLong throws JSONException when REPORTID is absent or not numeric, so a request
	        // such as {"NAME":"x"} ends in status 7427, the same code as a missing parameter.
	        Long reportId=reqJsonObject.getLong("REPORTID");
	        ReportProfilesManager.getInstance().deleteReportProfile(reportId,clientRequestHandler.getUserID());
	        status=0;
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
	      } catch (JSONException jsonExcep) {
	        LOGGER.log(Level.INFO, jsonExcep.getLocalizedMessage(), jsonExcep);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	      } catch (Exception e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }

}
