package com.calvodex.wsmfw.apf.module.ticketingtool.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.ticketingtool.APFAppTicketingToolConstants;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFAPIRequestHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will handle all the methods to process ticket related actions in queue
 */
public class APFTicketingToolProcessor 
{
	private static final Logger LOGGER = Logger.getLogger(APFTicketingToolProcessor.class.getName());
		
    private volatile static APFTicketingToolProcessor instance = null;
    
	public static APFTicketingToolProcessor getInstance() 
    {
        if (instance == null) 
        {
            instance = new APFTicketingToolProcessor();
        }
        return instance;
    }
		
	/**
	 * @param appConfigId
	 * @param uniqueIds
	 * @param data
	 * @param callBackClassName
	 * @throws Exception
	 */
	public void processTicketEventActions(Long appConfigId, List<String> uniqueIds, JSONObject data, String callBackClassName) throws Exception
	{
		processTicketEventActions(appConfigId, uniqueIds, data, callBackClassName, Boolean.FALSE);
	}
		
	/**
	 * Responsible for fetching the ticket configurations for ticket actions, check on ticket creation threshold limit and process the ticket creation to enter into queue
	 * @param appConfigId
	 * @param uniqueIds
	 * @param data
	 * @param callBackClassName
	 * @param fromCache - whether the ticketing tool configuration is read from cache
	 * @throws Exception
	 */
	public synchronized void processTicketEventActions(Long appConfigId, List<String> uniqueIds, JSONObject data, String callBackClassName, boolean fromCache) throws Exception 
	{
		HashMap<Object, Object> ticketConfigDetails = fromCache ? APFTicketingToolHandler.getTicketingToolConfigurationFromCache(appConfigId) : APFTicketingToolHandler.getTicketingToolConfiguration(appConfigId);
		//Process daily ticket threshold limit and return a boolean which says whether no request is left to process
		boolean isDailyTicketLimitReached = preProcessForTicketActions(appConfigId, "ALERT", uniqueIds, data, ticketConfigDetails);
		// The event is raised only when threshold trimming left at least one request.
		if(!isDailyTicketLimitReached)
		{
			//Form the ticket object
			HashMap<Object, Object> ticketProperties = APFAPIRequestHandler.processForPayload(ticketConfigDetails, uniqueIds, data);
			//Updating RUNNING status in the ORM(APFEventActionRequest)
			APFAPIRequestHandler.updateAllRequest(uniqueIds, APFConstants.RequestResponseStatus.RUNNING);
			//Trigger an alert ticket event
			String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
			// The event name is the upper-cased APP_NAME plus a suffix, for example an app "xyz"
			// gives "XYZ_TICKET_EVENT". The same pattern is used for the incident and get-ticket
			// events.
			String eventName = appName.toUpperCase()+"_TICKET_EVENT";
			APFAPIRequestProcessor.getInstance().processEventActions(appConfigId, eventName, ticketProperties, callBackClassName);
		}
	}
	
	/**
	 * Create or update an incident ticket in the current thread itself
	 * @param appConfigId
	 * @param uniqueId - singular
	 * @param objectId
	 * @param docId
	 * @param requestData
	 * @param requestForTimeFormat
	 * @param ticketAction - CREATE_TICKET triggers the create event, any other action triggers the update event
	 * @param isUpdate
	 * @return parsed ticket response
	 * @throws Exception
	 */
	public synchronized JSONObject processInstantTicketEventActions(Long appConfigId, Long uniqueId, String objectId, String docId, JSONObject requestData, JSONObject requestForTimeFormat, String ticketAction, boolean isUpdate) throws Exception
	{
		JSONObject ticketResponse = new JSONObject();
		
		HashMap<Object, Object> ticketProperties = fillIncidentTicketProperties(appConfigId,uniqueId,requestData);
		
		//Updating RUNNING status in the ORM(APFEventActionRequest)
		APFAPIRequestHandler.updateAllRequest(Arrays.asList(new String[] {uniqueId.toString()}), APFConstants.RequestResponseStatus.RUNNING);

		//Trigger incident create or update ticket event
		String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
		String eventNameSuffix = ticketAction.equalsIgnoreCase("CREATE_TICKET") ? "_INCIDENT_CREATE_TICKET_EVENT" : "_INCIDENT_UPDATE_TICKET_EVENT";
		String eventName = appName.toUpperCase()+eventNameSuffix;
		
		APFEventBean instantEvent = new APFEventBean(appConfigId, eventName, ticketProperties, null).build();
		JSONArray responseActionList = instantEvent.instantExecute();

		HashMap<Object,Object> reqResponse = new HashMap<>();
		HashMap<Object,Object> ticketResponseMap = APFTicketingToolHandler.handleMultipleTicketResponse(uniqueId.toString(), responseActionList, reqResponse);
		// The request/response update runs once per key in the map, and not at all when the map is
		// empty. In that case an empty JSONObject is returned.
		for(Object uniqueIdObj: ticketResponseMap.keySet())
		{  
			//To update the request status in ORM (APFEventActionRequest) before response parsing
			APFAPIRequestHandler.updateAllRequestResponse(reqResponse);
			JSONObject ticketDetail = (JSONObject) ticketResponseMap.getOrDefault(uniqueIdObj, new JSONObject());
			
			if(!ticketDetail.isEmpty())
			{
				// parse the ticket json to form incident data
				ticketResponse = APFTicketingAppResponseProcessor.getInstance(appConfigId, objectId, docId, requestForTimeFormat, isUpdate).processResponse((Object) ticketDetail, Boolean.FALSE);
				//details array is converted into string and the whole integration_data is then converted into string
				ticketResponse.put("integration_data", ticketResponse.getJSONObject("integration_data").put("details",ticketResponse.getJSONObject("integration_data").getJSONArray("details").toString()).toString());
			}
		}
		
		return ticketResponse;
	}

	


	/**
	 * Get ticket, which in turn delegates to {@link #getTicketDetail(Long, String, String, HashMap, JSONObject)} after adding dummy {@code null} elements for {@code docId, properties, requestForTimeFormat}
	 * 
	 * @param appConfigId
	 * @param objectId
	 * @return ticket details
	 * @see {@link #getTicketDetail(Long, String, String, HashMap, JSONObject)}
	 */
	public JSONObject getTicketDetail(Long appConfigId, String objectId)
	{
		return getTicketDetail(appConfigId, objectId, null, null, null);
	}

	/**
	 * Get ticket by delegating dummy {@code null} elements for {@code properties, requestForTimeFormat} of {@link #getTicketDetail(Long, String, String, HashMap, JSONObject)}
	 * 
	 * @param appConfigId
	 * @param objectId
	 * @param docId
	 * @return ticket details
	 * @see {@link #getTicketDetail(Long, String, String, HashMap, JSONObject)}
	 */
	public JSONObject getTicketDetail(Long appConfigId, String objectId, String docId)
	{
		return getTicketDetail(appConfigId, objectId, docId, null, null);
	}

	/**
	 * Collect ticket {@code objectId} in {@code appConfigId} in synchronous mode
	 * 
	 * @param appConfigId
	 * @param objectId
	 * @param docId
	 * @param properties
	 * @param requestForTimeFormat
	 * @return ticket details
	 * @see {@link APFEventBean}, {@link APFTicketingToolHandler#handleMultipleTicketResponse(String, JSONArray, HashMap)}, {@link APFTicketingAppResponseProcessor#getErrorResponseWithCode(int, String)}
	 */
	public JSONObject getTicketDetail(Long appConfigId, String objectId, String docId, HashMap<Object, Object> properties, JSONObject requestForTimeFormat)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			//Trigger a get ticket event
			String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
			String eventName = appName.toUpperCase()+"_GET_TICKET_EVENT";
			
			APFEventBean instantEvent = new APFEventBean(appConfigId, eventName, properties, null).build();
			JSONArray responseActionList = instantEvent.instantExecute();

			HashMap<Object,Object> reqResponse = new HashMap<>();
			HashMap<Object,Object> ticketResponseMap = APFTicketingToolHandler.handleMultipleTicketResponse(objectId, responseActionList, reqResponse);
			//only single object can request at a time
			//400 = Bad Request, 401 = Unauthorized, 403 = Forbidden Request, 404 = Not Found
			if(ticketResponseMap.containsKey(objectId))
			{
				JSONObject objResponse = (JSONObject) ticketResponseMap.get(objectId);
				// An error is either an explicit ERROR_STATUS or an ERROR_MESSAGE inside CONTENT.
				if(objResponse.has("ERROR_STATUS") || (objResponse.optJSONObject("CONTENT",new JSONObject()).has("ERROR_MESSAGE")))
				{
					//If error status is not present in objResponse, the error message is mapped to a status code through the Enum status code conversion
					JSONObject errorResponse = (JSONObject) ticketResponseMap.get(objectId);
					// ERROR_STATUS must hold an Integer for this cast. A message that no
					// StatusCodeConversion entry matches yields -1, which getMessageForStatusCode
					// maps to the generic "unable to process" text.
					Integer statusCode = objResponse.has("ERROR_STATUS") ? (Integer) errorResponse.get("ERROR_STATUS") : StatusCodeConversion.getStatusValues(appName, objResponse.optJSONObject("CONTENT",new JSONObject()).optString("ERROR_MESSAGE",""));
					responseObject.put("STATUS_CODE", statusCode);
					JSONObject integrationData = APFTicketingAppResponseProcessor.getErrorResponseWithCode(statusCode, getMessageForStatusCode(statusCode));
					responseObject.put("integration_data", integrationData);
					//For 404, update or index the error integration data
					if(statusCode == 404)
					{
						// Only 404 writes the error integration data to the index. Other errors
						// are just returned.
						APFTicketingAppResponseProcessor.getInstance(objectId, docId, Boolean.TRUE).updateOrIndexData(integrationData);
					}
					return responseObject;
				}
			}	
			
			// When the response map has no entry for objectId, the result is an empty JSONObject.
			JSONObject ticketDetail = (JSONObject) ticketResponseMap.getOrDefault(objectId, new JSONObject());
			
			if(!ticketDetail.isEmpty())
			{
				boolean isSuccess = APFConstants.RequestResponseStatus.SUCCESS.toString().equals(ticketDetail.get("STATUS").toString()) ? true : false;
				if (isSuccess)
				{
					// parse the ticket json to form incident data
					responseObject = APFTicketingAppResponseProcessor.getInstance(appConfigId, objectId, docId, requestForTimeFormat, true).processResponse((Object) ticketDetail, Boolean.FALSE);
					//details array is converted into string and the whole integration_data is then converted into string
					responseObject.put("integration_data", responseObject.getJSONObject("integration_data").put("details",responseObject.getJSONObject("integration_data").getJSONArray("details").toString()).toString());
				}
				else
				{
					// Any STATUS other than SUCCESS is reported as 422. This STATUS_CODE is a
					// string, whereas the error path above stores an Integer.
					responseObject.put("STATUS_CODE", "422");
					responseObject.put("integration_data", APFTicketingAppResponseProcessor.getErrorResponseWithCode(Integer.parseInt("422"), "appfw.application.ticketing_tool.unable_to_find_or_process"));
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed, so the caller gets whatever responseObject held so
			// far, often empty.
			LOGGER.log(Level.SEVERE,"Error occurred while getting ticket detail :: " + e.getMessage(),e);
		}
		
		return responseObject;
	}

	/**
	 * Starts from the app's ticketing configuration, drops the INCIDENT_TICKET_PROPS keys, then
	 * overlays requestData. UNIQUE_IDENTIFIER is put last so it overrides any value in the
	 * request. On error, the map is returned as far as it was filled.
	 */
	public HashMap fillIncidentTicketProperties(Long appConfigId, Long uniqueId, JSONObject requestData)
	{
		HashMap<Object, Object> ticketProperties = new HashMap<>();
		try
		{
			APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			ticketProperties = applicationsImpl.needTicketingToolConfigFromCache() ? APFTicketingToolHandler.getTicketingToolConfigurationFromCache(appConfigId) : APFTicketingToolHandler.getTicketingToolConfiguration(appConfigId);
			
			for(String property : APFAppTicketingToolConstants.INCIDENT_TICKET_PROPS)
			{
				ticketProperties.remove(property);
			}
			ticketProperties.putAll(APFCommonUtil.convertJSONToHashMap(requestData));
			ticketProperties.put("UNIQUE_IDENTIFIER", uniqueId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error occurred in fillIncidentTicketProperties :: " + e.getMessage(), e);
		}
		return ticketProperties;
		
	}
	
	//Checks whether the request for the alert is still in RUNNING status
	public boolean isTicketProcessingForAlertId(String alertId)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("APFEventActionRequest","REQUEST_ID"), alertId, 0);
			Row row = DBUtil.getFirstRow("APFEventActionRequest",cri);
			if(row == null)
			{
				return false;
			}
			// True only for a RUNNING status. A missing row or any error gives false.
			return Long.parseLong(row.get("REQUEST_STATUS").toString()) == APFConstants.RequestResponseStatus.RUNNING ;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error occurred in isTicketProcessingInQueue :: " + e.getMessage(), e);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns true only when no request is left to process. It trims uniqueIds and data in place,
	 * so the caller must pass a modifiable list, and whatever remains is what gets ticketed. A
	 * TICKET_THRESHOLD of -1 (or absent) means no daily limit.
	 */
	public synchronized boolean preProcessForTicketActions(Long appConfigId, String operationType, List<String> uniqueIds, JSONObject data, HashMap<Object, Object> ticketConfigDetails) throws Exception
	{
		boolean isLimitReached = Boolean.FALSE;
		//For uneven ticketing from threshold
		int requestLength = (int) uniqueIds.size();

		//To remove and send threshold message for cut out alerts due to daily ticket limit reached
		List<String> removedUniqueIds = new ArrayList<String>();
		
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFIntegrationInterface applicationsInterface = (APFIntegrationInterface) objectFactory.getImpl("APF_APPLICATIONS");
		
		//Adding and sending thresholds message in UI and removing unique ids from alert list
		Long ticketThreshold = (Long) ticketConfigDetails.getOrDefault("TICKET_THRESHOLD", -1L);
		if(ticketThreshold != null && ticketThreshold > -1L)
		{
			Long ticketProcessedCount = applicationsInterface.getDailyTicketCreatedCount(appConfigId, operationType);
			// Today's count is already past the threshold: every request gets the threshold
			// message and true is returned, but the lists are not trimmed.
			if(ticketThreshold > -1L && ticketThreshold < ticketProcessedCount)
			{
				APFTicketingAppResponseProcessor.getInstance(appConfigId, Boolean.FALSE).addThresholdMessageForAlert(uniqueIds);
				notifyThreshold(appConfigId, operationType, ticketThreshold);
				return Boolean.TRUE;
			}
			// Remaining quota for today. For example, threshold 10 with 7 already created gives 3.
			// A count of -1 falls back to the whole threshold.
			Long ticketToBeProcessed = ((ticketProcessedCount != -1L) && (ticketProcessedCount <= ticketThreshold)) ? ticketThreshold - ticketProcessedCount : ticketThreshold;
			// Evaluates as (count known && threshold == count + size) || threshold == size, using
			// the size before trimming. For example, threshold 10, count 7 and 3 requests make
			// this true, so a notification goes out even though nothing is cut.
			isLimitReached = (ticketProcessedCount != -1L) && (ticketThreshold == (ticketProcessedCount + uniqueIds.size())) || (ticketThreshold == uniqueIds.size()) ? Boolean.TRUE : Boolean.FALSE;
			
			if(ticketToBeProcessed != null && ticketToBeProcessed > 0L)
			{
				// Removing at the same index each pass keeps the first ticketToBeProcessed
				// requests, because later elements shift down. For example, quota 3 with 5 ids
				// removes ids 4 and 5.
				while(ticketToBeProcessed < uniqueIds.size())
				{
					int index = (Integer.parseInt(ticketToBeProcessed.toString()));
					String uniqueId = uniqueIds.get(index);
					LOGGER.log(Level.SEVERE,"Ticket Skipped for this Request ID :: "+uniqueId +" - Since Ticket Threshold limit reached");
					data.remove(uniqueId);
					uniqueIds.remove(index);
					removedUniqueIds.add(uniqueId);
				}
				// Records only the requests that survived trimming against today's count.
				applicationsInterface.updateDailyTicket(appConfigId, operationType, (long) uniqueIds.size(), 0L, 0);
			}
			else if(ticketThreshold == 0L || ticketToBeProcessed == 0L)
			{
				removedUniqueIds.addAll(uniqueIds);
				uniqueIds.clear();
				data.clear();
				LOGGER.log(Level.INFO, "DAILY TICKET CREATION LIMIT REACHED :: Skipping all the requests until ticket threshold changes from the configuration");
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "Tickets are going to process for all the requests");
		}

		// Runs on every path, with an empty list when nothing was cut.
		APFTicketingAppResponseProcessor.getInstance(appConfigId, Boolean.FALSE).addThresholdMessageForAlert(removedUniqueIds);
		
		//For Notification
		if(uniqueIds.size() == 0 || (requestLength != uniqueIds.size() || isLimitReached))
		{
			notifyThreshold(appConfigId, operationType, ticketThreshold);
		}
		return uniqueIds.size() == 0 ? Boolean.TRUE : Boolean.FALSE;
	}
		
	/**
	 * Sends at most one threshold notification per app configuration and operation per day, as
	 * decided by isNotifiedToday.
	 */
	private void notifyThreshold(Long appConfigId, String operationType, Long ticketThreshold) throws Exception 
	{
		//Send the threshold notification if not already notified today
		APFIntegrationInterface applicationsInterface = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		boolean isNotified = applicationsInterface.isNotifiedToday(appConfigId, operationType);
		if(isNotified == false)
		{
			applicationsInterface.sendTicketThresholdNotification(appConfigId, operationType, ticketThreshold);
			// The cache key is "<appConfigId>_<operationType>", for example "5_ALERT". The entry
			// is only rewritten when one already exists.
			String cacheName = appConfigId+"_"+operationType;
			Object cacheObject = CacheHandler.get(cacheName);
			if(cacheObject !=  null)
			{
				JSONObject cacheJSON = new JSONObject(cacheObject.toString());
				cacheJSON.put("IS_NOTIFICATION_SENT", Boolean.TRUE);
				CacheHandler.removeCache(cacheName);
				CacheHandler.put(cacheName, cacheJSON.toString());
			}
		
		}
	}
	/**
	 * Maps error messages returned by a ticketing application to a status code
	 *
	 */
	public enum StatusCodeConversion
	{
		ALARMSONE(404, "No record found!");
		
		int statusCode;
		String messages;
		
		StatusCodeConversion(int statusCode, String messages)
		{
			this.statusCode = statusCode;
			this.messages = messages;
		}
		
		/**
		 * The enum constant name must equal the upper-cased app name, and an unknown name makes
		 * valueOf throw, which is logged here. Messages are split on ";;", and a constant matches
		 * when any part contains value. Returns -1 when nothing matches.
		 */
		public static int getStatusValues(String appName,String value)
		{
			StatusCodeConversion statusCodeConversion = null;
			try
			{
				statusCodeConversion =valueOf(appName.toUpperCase());
				if(Arrays.stream(statusCodeConversion.messages.split(";;")).anyMatch(message -> message.contains(value)))
				{
					return statusCodeConversion.statusCode;
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"No apps named in the enum :: "+appName);
			}
			return -1;
		}
		
	}
	
	/**
	 * 
	 * @param statusCode status code of the ticket response
	 * @return localized message for the status code
	 * @throws Exception
	 */
	public static String getMessageForStatusCode(int statusCode) throws Exception {
		StringBuilder message = new StringBuilder();
		switch (statusCode) {
		
		case 401:
			message.append("appfw.application.ticketing_tool.unauthorized");
			break;
		// 404 and 403 share the same "unable to find" text. Every other code, including -1, falls
		// to the default.
		case 404:
		case 403:
			message.append("appfw.application.ticketing_tool.unable_to_find");
			break;
		default:
			message.append("appfw.application.ticketing_tool.unable_to_process");
		}
		// The keys above are resolved through the I18N bundle, so each must exist there.
		return I18N.getInstance().getBundle().getString(message.toString());
	}
}
