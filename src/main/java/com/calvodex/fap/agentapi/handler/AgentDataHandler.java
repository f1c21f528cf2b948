/*
 * Receives three kinds of HTTP posts from agents: event data, driver status and communication
 * keep-alives. receiveData reads the headers and the body (through APIUtil) and builds a map of
 * location details, Report_Data and Meta_Data. It then routes that map to one of four places: the
 * old temp file, the audit event queue, the on-demand analysis queue or the scheduled analysis
 * queue; failures other than bad JSON dump the raw request to a file. endpointAgentStatus decrypts
 * its body with the agent's UID as the key, stores the registry details and updates the agent's
 * DspAgentMSIDetails row. updateHttpCommunication queues the agent for the status task and stamps
 * its communication time.
 */
package com.calvodex.fap.agentapi.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection.AnalysisEventCollector;
import com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection.AuditEventCollector;
import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.agent.scheduler.UpdateAgentDriverStatusTask;
import com.calvodex.dsp.framework.component.eventcollection.DumpRequestToFile;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentDataHandler {
    
    private static Logger logger = Logger.getLogger(AgentDataHandler.class.getName());
    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * handler.
     */
    private static volatile AgentDataHandler instance = null;
    /**
     * Shared by all calls and threads; endpointAgentStatus overwrites it with the agent UID just
     * before each decryption.
     */
    private static String password = "";
    
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a handler.
     */
    public static AgentDataHandler getInstance(){
        if(instance==null){
            synchronized(AgentDataHandler.class){
                if(instance==null){
                    instance = new AgentDataHandler();
                }
            }
        }
        return instance;
    }
    
    private AgentDataHandler(){
        
    }
    
    /**
     * Only the scheduled-analysis path writes a response body (the collector status); the array,
     * audit and on-demand paths return without one.
     */
    public void receiveData(HttpServletRequest request, HttpServletResponse response){
        //if disk space is not available logic here
        if(EventCollectionStatus.getInstance().isEventCollectionStopped()){
            try {
                response.sendError(419, "Disk Space Reached threshold limit, So we Stopped event collection until disk space is above threshold value");
                return;
            } catch (IOException e1) {
                logger.log(Level.SEVERE, "Exception while sending SC_INSUFFICIENT_SPACE_ON_RESOURCE status to agent", e1);
                return;
            }
        }
        Boolean isEncoded=Boolean.FALSE;
        // parseBoolean gives false for a missing header, so without isEncoded the name headers are
        // used as sent.
        if (Boolean.parseBoolean(request.getHeader("isEncoded"))) {
        	isEncoded=Boolean.TRUE;
		}
        
        String uidString = request.getHeader("UID");
        String versionString = request.getHeader("FapAgentVer");
        // This is parsed outside the try, so a missing or non-numeric AgentId throws out of the
        // method instead of reaching the dump-to-file handler.
        Long serverID = Long.parseLong(request.getHeader("AgentId"));
        String serverName = request.getHeader("AgentName");
        String domainName = request.getHeader("DomainName");
        // The body is read before the try so the catch blocks can log or dump it; it is null if
        // reading failed, and the startsWith call then fails into the generic catch.
        String body = APIUtil.getInstance().getDataFromRequest(request);
        try {
            String encoding = request.getContentType();
            Long uid = null;
            // A UID that is present but not numeric throws into the generic catch, and the request
            // is dumped.
            if (StringUtils.isNotBlank(uidString)) {
                uid = Long.parseLong(uidString);
            } else {
                response.sendError(400, "Agent uid is not present in this request");
                logger.log(Level.INFO, "Agent uid is not present in this request");
                return;
            }
            HashMap locationdetailsMap = new HashMap();
            encoding = encoding==null?"UTF-8":encoding;
            if(isEncoded){
            
	            // Encoded agents send names as hyphen-separated hex bytes, which are turned back
	            // into UTF-8 text here; decoding must come before the domain ID lookup below.
	            serverName= APIUtil.getInstance().bytesStringToValueString(serverName);
	    			//decode the domain name also
	    		domainName=APIUtil.getInstance().bytesStringToValueString(domainName);
            }
            locationdetailsMap.put("servername", serverName);
            locationdetailsMap.put("DomainName", domainName);
            locationdetailsMap.put("DomainId", DomainDetailsAPI.getDomainID(domainName));
            locationdetailsMap.put("serverid", serverID);
            HashMap<String, Object> dataMap = new HashMap<>();
             dataMap.put("locationData", locationdetailsMap);
             JSONArray reportData =new JSONArray();
            // A body starting with "[" is a bare array with no Meta_Data, so it is written to the
            // old temp file instead of being queued.
            if (body.startsWith("[")) {
                reportData = new JSONArray(body);
                dataMap.put("Report_Data", reportData);
                DumpRequestToFile.WriteToOldTmpFile(dataMap);
                return;
            }
            JSONObject packet = new JSONObject(body);
             JSONObject metaData = new JSONObject();
             // getJSONArray throws JSONException when Report_Data is absent, so such a packet is
             // only logged and dropped.
             reportData = packet.getJSONArray("Report_Data");
             // Meta_Data is optional; the empty default keeps the has() check below working and
             // gives the map a Meta_Data key in every case.
             if(packet.has("Meta_Data")){
                 metaData = packet.getJSONObject("Meta_Data");
             }
             dataMap.put("Report_Data", reportData);
             dataMap.put("Meta_Data", metaData);
            // A packet without a CollectorId is treated as audit data.
            if(!metaData.has("CollectorId")){
            	AuditEventCollector.getInstance().addEventsInQueue(dataMap);
                return;
            }
             Long scheduleId = metaData.getLong("CollectorId");
             // The collector ID decides between the on-demand queue and the scheduled analysis
             // queue.
             Boolean is_ondemand = CollectorManager.getInstance().isOndemandCollector(scheduleId);
             if(is_ondemand){
                 AnalysisEventCollector.getOdInstance().addEventsInQueue(dataMap);
                 return;
             }
             AnalysisEventCollector.getInstance().addEventsInQueue(dataMap);
             JsonResponse.getInstance().sendResponse(response, AnalysisEventCollector.getInstance().getEventCollectorStatus().toString());
        }
        catch(JSONException e){
            logger.log(Level.SEVERE, "json exception " + e.getMessage());
            logger.info(body);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while receiving data", ex);
            // The saved names are the raw header values if the failure came before decoding and
            // the decoded ones after it; DomainId is fixed to -1 instead of being resolved.
            HashMap<String, Object> locationDetailsMap = new HashMap<>();
            locationDetailsMap.put("servername", serverName);
            locationDetailsMap.put("DomainName", domainName);
            locationDetailsMap.put("DomainId", -1);
            locationDetailsMap.put("serverid", serverID);
            locationDetailsMap.put("UID", uidString);
            locationDetailsMap.put("FapAgentVer", versionString);
            locationDetailsMap.put("Report_Data", body);
            DumpRequestToFile.writeToRequestFile(locationDetailsMap);
        }
    }

	/**
	 * No response body is written; an unknown agent ID is only logged.
	 */
	public void endpointAgentStatus(HttpServletRequest request, HttpServletResponse response) {    
        ObjectMapper mapper = new ObjectMapper();
        try {
            Long agentID = Long.parseLong(request.getHeader("AgentId"));
            AgentObject agentObj=AgentManager.getInstance().getAgentObject(agentID);
			if(agentObj!=null){	
				// The agent UID, as a decimal string, is the key for decodeAndDecrypt, so the body
				// must be encrypted with that same UID.
				password = Long.toString(agentObj.getAgentUID());
				try{
    	    	String body = APIUtil.getInstance().getDataFromRequest(request);
    	        String decrypted=AesBase64Wrapper.getInstance().decodeAndDecrypt(body, password);
    	        logger.log(Level.INFO," The driver status of agent ID - {0} has been recieved and decrypted", agentID);
    	        // The decrypted text is parsed twice: as a JSONObject for Driver Status and as a
    	        // Hashtable for the registry details. A failure in the second only logs, so the
    	        // status update still runs.
    	        JSONObject dataMap = new JSONObject(decrypted);
    	        try{
    	        	Hashtable<String, Object> userData= mapper.readValue(decrypted, new TypeReference<Hashtable<String,Object>>(){});
        	        AgentManagerUtil.addAgentRegEditDetails(agentID,userData);
        	        logger.log(Level.INFO," The AgentRegEditDetails for agent ID - {0} has been updated", agentID);
    	        }catch(Exception ex){
    	        	logger.log(Level.SEVERE, "Error while decrypting data", ex);
    	        }
    	        
    	        // Finds the agent's row by matching AGENT_MSI_ID to the agent ID.
    	        Criteria fileserver_criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentID, 0);
    	        DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails",fileserver_criteria);
    	        if(!dObj.isEmpty()){
    	        	Row agentdetailRow = dObj.getFirstRow("DspAgentMSIDetails");
    	        	// The row is changed only when Driver Status is present. It is then marked
    	        	// installed with the agent running whatever the driver value is, and
    	        	// persisted.
    	        	if(dataMap.has("Driver Status")){
    	        		boolean Driver_Status=dataMap.getBoolean("Driver Status");
    	        		if(Driver_Status){
    	        			agentdetailRow.set("DRIVER_STATUS",AgentAndDriverStatus.DRIVER_RUNNING.toValue().toString());
    	        		}
    	        		else{
    	        			agentdetailRow.set("DRIVER_STATUS",AgentAndDriverStatus.DRIVER_STOPPED.toValue().toString());
    	        		}
    	        		 agentdetailRow.set("IS_INSTALLED",true);
    	     	        agentdetailRow.set("AGENT_STATUS",AgentAndDriverStatus.AGENT_RUNNING.toValue().toString());
    	     	       logger.log(Level.INFO, " Driver Status - {0} ", dataMap.getBoolean("Driver Status"));
    	     	        dObj.updateRow(agentdetailRow);
    	     	        CommonUtil.getPersistence().update(dObj);
    	        	}
    	            
    	            
    	        }
			}catch(Exception ex){
				ex.printStackTrace();
				logger.log(Level.INFO,"Exception in getting data from request");
			}
				// Logged even when the inner try failed, since that exception is caught above.
				logger.log(Level.INFO,"EndpointAgentStatus is updated successfully");
			}
			else{
				logger.log(Level.INFO,"EndpointAgentStatus is not updated successfully");
				logger.log(Level.SEVERE,"Agent id " + agentID + " not configured");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while receiving data", ex);
		}
        
    }
	
	public void updateHttpCommunication(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long agentID = Long.parseLong(request.getHeader("AgentId"));
            AgentObject agentObj=AgentManager.getInstance().getAgentObject(agentID);
			if(agentObj!=null){
				try{
    	        	String body = APIUtil.getInstance().getDataFromRequest(request);
    	        
    	            JSONObject dataMap = new JSONObject(body);
    	            // Both timestamps must be present before the agent is queued. They are
    	            // seconds, multiplied by 1000 to get the milliseconds TimeUtil.formatDate
    	            // takes.
    	            if(dataMap.has("LastAliveTime") && dataMap.has("CommRetTime")){
    	            	
    	            	UpdateAgentDriverStatusTask.getInstance().addAgentIDToQueue(agentID);
    	            	logger.log(Level.INFO, "{0} Last alive time: {1}, Connection retain time: {2}, Agent Status: {3}", 
    	            	new String[]{agentObj.getAgentName(), TimeUtil.formatDate(Long.parseLong(dataMap.get("LastAliveTime").toString())*1000L).toString(), TimeUtil.formatDate(Long.parseLong(dataMap.get("CommRetTime").toString())*1000L).toString(), agentObj.getAgentStatus()});
    	            }
    	        	
    	        	
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception in getting data from request");
				}
				// Runs even when the body is missing or invalid, because inner exceptions are
				// swallowed, so any post from a configured agent refreshes its communication time.
				agentObj.updateHttpCommunicationTime(System.currentTimeMillis());
				logger.log(Level.INFO,"Http communication time is updated successfully");
			}
			else{
				logger.log(Level.INFO,"Http communication time is not updated successfully");
				logger.log(Level.SEVERE,"Agent id " + agentID + " not configured");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while receiving data", ex);
		}
        
    }

}
