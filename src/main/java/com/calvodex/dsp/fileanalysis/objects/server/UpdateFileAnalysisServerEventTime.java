/*
 * Background thread that buffers the latest event time per file server and pushes those times to
 * the server objects every 100 seconds. Callers record times through updateEventTime on the lazily
 * created singleton, which starts the thread on first use. The run loop reads the shared map and
 * calls updateLastEventTime on each server object that FileAnalysisServerManager still returns.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateFileAnalysisServerEventTime extends Thread {

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile UpdateFileAnalysisServerEventTime updateServerTime=null;
	private static Logger logger = Logger.getLogger("ReportLogger");
	
	public static UpdateFileAnalysisServerEventTime getInstance(){
		if (updateServerTime == null) {
			synchronized(UpdateFileAnalysisServerEventTime.class){
			if (updateServerTime == null) {
				updateServerTime= new UpdateFileAnalysisServerEventTime();
			}
			}
		  }
		  return updateServerTime;
		
	}
	
	/**
	 * Latest event time per server id, kept as a decimal string and parsed back to Long in run; a
	 * later call for the same server overwrites the earlier value.
	 */
	HashMap<String, Long> serverEventTime = new HashMap<String, Long>();

	private UpdateFileAnalysisServerEventTime() {
		logger.log(Level.INFO, "Started thread Update ServerEventTime");
	}

	public synchronized void updateEventTime(String serverid, Long eventTime) {
		// Starts the thread the first time a time is recorded; the NEW-state check inside this
		// synchronized method keeps start from being called twice.
		if (this.getState() == State.NEW) {
			this.setName("Update Event Time Thread");
			this.start();
		}
		serverEventTime.put(serverid, eventTime);
	}

	public synchronized void removeLastEventTimeForServer(Long serverId) {
		// The key is kept with a null value rather than removed, so run keeps passing null to that
		// server's updateLastEventTime.
		if (serverEventTime.containsKey(serverId.toString())) {
			serverEventTime.put(serverId.toString(), null);
		}
	}
	
	@Override
	public void run() {
		// Loops forever, and each pass forwards every buffered value, including unchanged ones.
		// Servers the manager no longer returns are skipped, and an exception is logged before the
		// loop goes on.
		while (true) {
			try {
				Iterator<Map.Entry<String, Long>> it = serverEventTime.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Long> entry = it.next();
					Long serverID = new Long(entry.getKey());
					FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
					if (cObj != null) {
						cObj.updateLastEventTime(entry.getValue());
					}
				}
				sleep(100000);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Error in Updating Last Event Time DB " + serverEventTime, e);
			}
		}
	}
	
	
}
