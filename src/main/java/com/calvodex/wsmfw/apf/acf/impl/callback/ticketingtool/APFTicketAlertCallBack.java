/*
 * Callback run when a batch of alert ticket requests has been answered. It reads the stored raw
 * response, splits it per request, records every request's response and updates the created-ticket
 * count when a threshold is set. It then passes the successful responses on for processing. The
 * reference id supplies both the storage key and, in its first underscore-separated part, the
 * application config id.
 */
package com.calvodex.wsmfw.apf.acf.impl.callback.ticketingtool;

import com.calvodex.wsmfw.apf.acf.impl.callback.APFEventActionCallBack;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFAPIRequestHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.processor.APFTicketingAppResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APFTicketAlertCallBack extends APFEventActionCallBack {
	
	/**
	 * Collects the non-error responses of an onComplete run; getInstance builds a new object each
	 * time, so a fresh callback starts with an empty list.
	 */
	public ArrayList response= new ArrayList();
	private static final Logger LOGGER = Logger.getLogger(APFTicketAlertCallBack.class.getName());

	public static APFTicketAlertCallBack getInstance() {
		return new APFTicketAlertCallBack();
	}
	
	@Override
	public void onComplete() {
		LOGGER.log(Level.SEVERE, "Start parsing the response from the communication layer :: " + System.currentTimeMillis());
		try {
			HashMap<Object, Object> reqResponse = new HashMap<>();
			// Takes the part before the first underscore, for example ref id 12_345 gives config
			// id 12; a non-numeric part throws and ends in the catch below.
			Long appConfigId = Long.parseLong((String) Arrays.stream(super.getRefId().toString().split("_")).collect(Collectors.toList()).stream().findFirst().get());
			// The stored bytes are deserialized and their string form parsed as a JSON array; this
			// local variable shadows the field, which is why the field is reached through this.
			JSONArray response = new JSONArray(SerializationUtils.deserialize(APFDataStorageUtil.getData(super.getRefId().toString())).toString());
			// Fills reqResponse as a side effect and returns the per-request results keyed by
			// request id.
			HashMap<Object, Object> multipleResponse = APFTicketingToolHandler.handleMultipleTicketResponse(response, reqResponse);
			Set<Object> requestIds = multipleResponse.keySet();
			for (Object requestId : requestIds) {
				JSONObject responseStatus=(JSONObject) multipleResponse.get(requestId);
                 // Responses flagged with ERROR_STATUS are only logged and left out of further
                 // processing.
                 if(responseStatus.has("ERROR_STATUS")){
                	 LOGGER.log(Level.INFO,"Error message shown from the application for this alert :: "+requestId+" :: "+System.currentTimeMillis());
                 }else {
                	 this.response.add(multipleResponse.get(requestId));
                 }
			}
			if (reqResponse != null) {
				APFAPIRequestHandler.updateAllRequestResponse(reqResponse);
				// The count is updated only for a non-null threshold of zero or more, so a stored
				// -1 skips it; the stored value must be a Long or the cast throws.
				Long ticketThresholdValue=(Long) APFTicketingToolHandler.getTicketingToolProperty(appConfigId, "TICKET_THRESHOLD");
				if(ticketThresholdValue!=null && ticketThresholdValue>-1L) {
					APFTicketingToolHandler.updateTicketCreatedCount(appConfigId, "ALERT",reqResponse, 1); 
				  }
			}
			if (this.response.size() > 0) {
				// Only non-error responses reach the processor, wrapped back into a JSON array.
				APFTicketingAppResponseProcessor.getInstance(appConfigId, Boolean.FALSE).processResponse(new JSONArray(this.response), Boolean.TRUE);
			} else {
				LOGGER.log(Level.SEVERE, "No response from the communication for the requestId :: " + System.currentTimeMillis());
			}
			LOGGER.log(Level.SEVERE, "End parsing the response from the communication layer :: " + System.currentTimeMillis());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while parsing the file :: " + System.currentTimeMillis());
		}
	}

}
