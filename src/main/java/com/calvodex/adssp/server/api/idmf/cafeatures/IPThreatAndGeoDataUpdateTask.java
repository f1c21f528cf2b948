/*
 * Scheduled task that refreshes IP threat and geolocation data, but only when at least one
 * conditional access policy uses geolocation; otherwise it does nothing.
 */
package com.calvodex.adssp.server.api.idmf.cafeatures;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.idmf.fw.conditionalaccess.CAPGeoLocationDataCollector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IPThreatAndGeoDataUpdateTask implements Task{
	
	private static Logger ipThreatAndGeoDataUpdateTaskLogger = Logger.getLogger(IPThreatAndGeoDataUpdateTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		    try {
				if (CAPGeoLocationDataCollector.isGeoLocationEnabledForAnyPolicy()) {
		            ipThreatAndGeoDataUpdateTaskLogger.log(Level.INFO, "Geo data update started");
		            CAPGeoLocationDataCollector.getInstance().updateGeoLocationInfo();
		            ipThreatAndGeoDataUpdateTaskLogger.log(Level.INFO, "Geo data update ends");
		        }
			} catch (Exception e) {
				// Any failure is logged with its stack trace and then reported to the task engine
				// as a TaskExecutionException.
				ipThreatAndGeoDataUpdateTaskLogger.log(Level.SEVERE, "Exception while executing IP threat and Geo data update task ::"+e.getMessage(),e);
				throw new TaskExecutionException();
			}
	}
	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
