/*
 * Blocks USB on the endpoint named in the event row, and sends the block to each endpoint at most
 * once until its record expires. A static map shared by all instances records when each endpoint
 * was blocked. Every access to that map goes through one static lock, so concurrent tasks never
 * send the block twice.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockUSBResponse extends ResponseProcessTask {

	private static HashMap<Long, Long> usbsetEndpoint = new HashMap<>();
	private static Boolean mutexLock = Boolean.TRUE;
	private static Logger logger = Logger.getLogger("ReportLogger");
	
	public BlockUSBResponse(Long response_Id, JSONObject jObj, Long incidentId) {
		super(response_Id, jObj, incidentId);
	}

	public BlockUSBResponse(BlockUSBResponse responseProcessTask, Row row) {
		super(responseProcessTask, row);
	}

	public BlockUSBResponse(Long responseId, Row row, Long incidentProfileId) {
		super(responseId, row, incidentProfileId);
	}

	public BlockUSBResponse(BlockUSBResponse responseProcessTask, JSONObject row) {
		super(responseProcessTask, row);
	}

	@Override
	public boolean doAction() {
		
		if (eventRow.has("ENDPOINT_ID")) {
			try {
				Long endpointID = Long.parseLong(eventRow.get("ENDPOINT_ID").toString());
				AgentObject aObj = EndpointManager.getInstance().getAgentObject(endpointID);
				Boolean setStatus = false;
				// The lock object is static, so this block runs for one task at a time across
				// every BlockUSBResponse instance.
				synchronized (mutexLock) {
					
					if(usbsetEndpoint.get(endpointID)==null)
					{
						try {
							setStatus = aObj.setBlockUSB();
							if (setStatus) {
								// Only a successful block is recorded, so a failed or throwing
								// attempt is retried on the next event for the same endpoint.
								usbsetEndpoint.put(endpointID,System.currentTimeMillis());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						// Forget the endpoint after 30 minutes so the block can be applied again
						Long setTime = (usbsetEndpoint.get(endpointID));
						Long currentTime =  System.currentTimeMillis();
						// 1,800,000 ms is 30 minutes. This branch only removes the record, so the
						// block is sent again on the next event for that endpoint, not on this
						// one.
						if((currentTime - setTime)>1800000)
						{
							usbsetEndpoint.remove(endpointID);
						}
						
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		logger.log(Level.INFO, "USB Response action called");
		// The result is false whether or not the block was applied.
		return false;
	}

}
