/*
 * Takes device entries from a shared concurrent queue, asks the native flow-rate handler for each
 * device's events-per-second figure, and stores it through FlowRateDataHandler. The monitor
 * queue's stop flag is checked before the native call and again before the store. A stop that
 * arrives during the native fetch therefore discards that result.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.recommendation.processor;

import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.DomainDeviceDetails;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateDataHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateMonitorQueue;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.jni.NativeFlowRateHandler;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SystemResourceEPSLoader extends CommonQueueProcessor<DomainDeviceDetails>{

	public SystemResourceEPSLoader(ConcurrentQueue<DomainDeviceDetails> concurrentQueue) {
		super(concurrentQueue);
	}
	
	private static final Logger LOGGER = Logger.getLogger(SystemResourceEPSLoader.class.getName());

	@Override
	public void process(DomainDeviceDetails deviceDetails) throws Exception {
		// When the monitor is already stopped, the entry is dropped without calling native code.
		if(!FlowRateMonitorQueue.getInstance().getIsStopped()) {
			JSONObject jsonObj = deviceDetails.getDomainDeviceDetailsJson();
			JSONObject epsDetails = NativeFlowRateHandler.fetchEPS(jsonObj);
			
			JSONObject sampleOutput = new JSONObject();
			// Both fields are read through toString and then parsed, so the native result may hold
			// them as numbers or as numeric strings.
			int eps = Integer.parseInt(epsDetails.get("EPS_COUNT").toString());
			int statusCode = Integer.parseInt(epsDetails.get("STATUS_CODE").toString());
			// Any non-zero status stores an EPS of 0, whatever count was returned.
			if(statusCode != 0) {
				eps = 0;
			}
			
			sampleOutput.put("EPS_COUNT", eps);
			sampleOutput.put("STATUS_CODE", statusCode);
			
			// This second check covers a stop that happened while fetchEPS was running.
			if(!FlowRateMonitorQueue.getInstance().getIsStopped()) {
				FlowRateDataHandler.updateDeviceEPS(deviceDetails, sampleOutput); 				
			}
		}
		
	}

}
