/*
 * Handles adding, editing, updating, deleting and verifying vCenter entries, each in a handler
 * that reads a JSON "request" parameter and writes a JSON status response. Edit, update and delete
 * map the vCenter IDs to host IDs through VCenterManager. They then ask DelegationUtil whether the
 * caller may act on those devices before calling the manager to make any change. Handlers that
 * take details pass them, with the VCENTER_PASSWORD field name, to resolveDefaultEncytdFields
 * before VCenterManager sees them. A missing parameter yields 7427, and each handler ends by
 * writing the locale-resolved response.
 */
package com.calvodex.ela.webclient.ember.servlet.config.settings.vcenter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.settings.vcenter.VCenterManager;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCenterServlet {

	private static final Logger LOGGER=Logger.getLogger(VCenterServlet.class.getName());
	private static VCenterServlet instance=null;
	private VCenterServlet(){ }
	
	/**
	 * Lazy creation with a second null check inside the class lock, so two threads that both see
	 * null still build only one instance.
	 */
	public static VCenterServlet getInstance() {
		if(instance==null){
			synchronized (VCenterServlet.class) {
				if(instance==null){
					instance=new VCenterServlet();
				}
			}
		}
		return instance;
	}
	
	public void addVCenter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    int status;
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        JSONObject vCenterDetailsJsonObj=reqJsonObject.getJSONObject("VCENTER_DETAILS");
	        // The field list names only VCENTER_PASSWORD; the call runs before addVCenter, so
	        // whatever it does to that field of the details object is in place when the manager
	        // reads it.
	        clientRequestHandler.resolveDefaultEncytdFields(vCenterDetailsJsonObj, new String[]{"VCENTER_PASSWORD"});
	        // The details go to the manager with the caller's user ID; a false result, as opposed
	        // to an exception, becomes status 1704.
	        if(VCenterManager.getInstance().addVCenter(vCenterDetailsJsonObj,clientRequestHandler.getUserID())){
	          status=0;
	          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
	        }else{
	          status=1704;
	          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
	        }        
	      } catch (JSONException jsonExcep) {
	        LOGGER.log(Level.INFO, jsonExcep.getLocalizedMessage(), jsonExcep);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	      } catch (Exception e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }

	
	public void editVCenter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        JSONObject vCenterDetailsJsonObject=reqJsonObject.getJSONObject("VCENTER_DETAILS");
	        // getLong fails with JSONException when VCENTER_ID is missing, which lands in the 7427
	        // branch before any host lookup.
	        Long vcenterId = vCenterDetailsJsonObject.getLong("VCENTER_ID");
	        // The single ID is wrapped in an array because the lookup takes several; for
	        // VCENTER_ID 3 it yields the host IDs tied to vCenter 3 for the delegation check.
	        JSONArray hostIds = VCenterManager.getHostIdFromVCenterIds(new Long[] {vcenterId});
	        if(!DelegationUtil.isDeviceDelegated(clientRequestHandler, hostIds)) {
	        	throw BaseStatusCode.getBaseStatusCode(7426);
	        }
	        // Runs only after the delegation check passes, so a refused request never reaches this
	        // step or the manager.
	        clientRequestHandler.resolveDefaultEncytdFields(vCenterDetailsJsonObject, new String[]{"VCENTER_PASSWORD"});
	          // Unlike update, the manager's JSONObject result is returned to the client as the
	          // response body alongside status 0.
	          JSONObject responseJsonObject=VCenterManager.getInstance().editVCenter(vCenterDetailsJsonObject);
	          responseBuilder.setResponse(responseJsonObject);
	          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	      } catch (JSONException jsonExcep) {
	        LOGGER.log(Level.INFO, jsonExcep.getLocalizedMessage(), jsonExcep);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	      } catch (Exception e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }
	
	public void updateVCenter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        JSONObject vCenterDetailsJsonObject=reqJsonObject.getJSONObject("VCENTER_DETAILS");
	        Long vcenterId = vCenterDetailsJsonObject.getLong("VCENTER_ID");
	        // Same host lookup and delegation check as editVCenter, run before the details are
	        // resolved or passed on.
	        JSONArray hostIds = VCenterManager.getHostIdFromVCenterIds(new Long[] {vcenterId});
	        if(!DelegationUtil.isDeviceDelegated(clientRequestHandler, hostIds)) {
	        	throw BaseStatusCode.getBaseStatusCode(7426);
	        }
	        clientRequestHandler.resolveDefaultEncytdFields(vCenterDetailsJsonObject, new String[]{"VCENTER_PASSWORD"});
	        // No result from the manager is used here; reaching the next line means success, so
	        // status 0 is set.
	        VCenterManager.getInstance().updateVCenter(vCenterDetailsJsonObject);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	      } catch (JSONException jsonExcep) {
	        LOGGER.log(Level.INFO, jsonExcep.getLocalizedMessage(), jsonExcep);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	      } catch (Exception e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }
	
	public void deleteVCenter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, BaseStatusCode {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        // VCENTER_IDS must be a JSON array of numbers; with [3,4] the host IDs of both
	        // vCenters are checked together, and a failed check stops the whole deletion.
	        Long[] vcenterIds = JSONUtil.toLongArray(reqJsonObject.getJSONArray("VCENTER_IDS"));
	        JSONArray hostIds = VCenterManager.getHostIdFromVCenterIds(vcenterIds);
	        if(!DelegationUtil.isDeviceDelegated(clientRequestHandler, hostIds)) {
	        	// Only JSONException and DataAccessException are caught below, so this
	        	// BaseStatusCode leaves the method through its throws clause and this method
	        	// writes no response for it.
	        	throw BaseStatusCode.getBaseStatusCode(7426);
	        }
	        // The manager receives the full request object, not the converted ID array.
	        VCenterManager.getInstance().deleteVCenter(reqJsonObject);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	      } catch (JSONException jsonExcep) {
	        LOGGER.log(Level.INFO, jsonExcep.getLocalizedMessage(), jsonExcep);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	      } catch (DataAccessException e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }
	
	public void verifyVCenter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
	    clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
	    String requestParameter=clientRequestHandler.getRequestParameter("request");
	    ResponseBuilder responseBuilder=new ResponseBuilder();
	    if(requestParameter!=null){
	      try {
	        JSONObject reqJsonObject=new JSONObject(requestParameter);
	        JSONObject vCenterDetailsJsonObject=reqJsonObject.getJSONObject("VCENTER_DETAILS");
	        clientRequestHandler.resolveDefaultEncytdFields(vCenterDetailsJsonObject, new String[]{"VCENTER_PASSWORD"});
	        // A false verification result gives status 1, while failures during verification are
	        // split by exception type below.
	        if(VCenterManager.getInstance().verifyVCenter(vCenterDetailsJsonObject)){
	          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	        }else{
	          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
	        }
	      } catch (RemoteException e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1701));
	      } catch (MalformedURLException e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1702));
	      } catch (Exception e) {
	        LOGGER.log(Level.INFO,e.getLocalizedMessage(),e);
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1703));
	      }
	    }else{
	      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	  }
}
