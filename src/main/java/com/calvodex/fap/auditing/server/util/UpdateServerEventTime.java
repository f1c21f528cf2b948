/*
 * Collects the latest event time reported per server and, from a background thread, pushes those
 * times to the in-memory audit server objects every 100 seconds. updateEventTime is the writer:
 * its first call starts the thread, and it keeps only the highest time seen per server id. The
 * thread copies the map under the same lock and works on the copy, and for servers whose machine
 * type is not logical it also sets the agent's HTTP communication time to the current time.
 */
package com.calvodex.fap.auditing.server.util;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

//Update Event Time every 100 seconds
public class UpdateServerEventTime extends Thread {
	private static volatile UpdateServerEventTime updateServerTime = null;
	private static Logger logger = Logger.getLogger("ReportLogger");

	public static UpdateServerEventTime getInstance() {
		if (updateServerTime == null) {
			synchronized (UpdateServerEventTime.class) {
				if (updateServerTime == null) {
					updateServerTime = new UpdateServerEventTime();
				}
			}
		}
		return updateServerTime;
	}
	
	/**
	 * Guarded by this object's monitor: written in the synchronized updateEventTime and copied
	 * inside synchronized(this) in run.
	 */
	HashMap<String, Long> serverEventTime = new HashMap<String, Long>();
	private UpdateServerEventTime(){
		logger.log(Level.INFO, "Started thread Update ServerEventTime");
	}
	
	public synchronized void updateEventTime(String serverid, Long eventTime){
		// Checked under the object lock, so the thread is started once; every later call sees a
		// state other than NEW.
		if(getState() == State.NEW){
			setName("Update Event Time Thread");
			start();
		}
		
		if(serverid == null || eventTime == null){
			return;
		}
		
		// Stores the time when the id is new or the stored time is smaller: with 500 stored, 400
		// is ignored and 600 replaces it.
		if((serverEventTime.containsKey(serverid) && serverEventTime.get(serverid) != null &&  serverEventTime.get(serverid) < eventTime ) || !serverEventTime.containsKey(serverid)){
			serverEventTime.put(serverid, eventTime);
		}
		
	}
	
	public void run(){
		while(true){
			try{
				// Iterate over a copy so concurrent updates do not break the iteration
				HashMap<String, Long> snapshot;
				synchronized (this) {
					snapshot = new HashMap<String, Long>(serverEventTime);
				}
				for (Iterator<Map.Entry<String, Long>> it = snapshot.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Long> entry = it.next();
							// Keys are server ids parsed as numbers; entries are not removed, so
							// each pass reapplies the latest known time for every server seen so
							// far.
							Long serverID = new Long(entry.getKey());
							AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
							if(cObj != null){
								cObj.updateLastEventTime(entry.getValue());
								
		    	                  if(!ServerConfigConstants.isLogicalServerMachineType(cObj.getMachineType())){
		    	                	 AgentObject agentObj = AgentManager.getInstance().getAgentObject(cObj.getAuditServerID());
			 						 agentObj.updateHttpCommunicationTime(System.currentTimeMillis());      	                 
			 					  }
							}
				}
				   // 1000*100 milliseconds gives one pass every 100 seconds; an exception in a
				   // pass is logged together with the current map and the loop goes on.
				   sleep(1000*100);				
			}catch(Exception e){
				logger.log(Level.SEVERE, "Error in Updating Last Event Time DB " + serverEventTime, e);
			}
		}
	}
}
