/*
 * Facade over the ticketing-tool integration. Its instance methods unwrap request fields and pass
 * the work to the ticketing processor, the app handlers and credential validation, and most of
 * them turn failures into a logged FAILURE status or a default value. Create and update requests
 * both go through processInstantTicketEventActions and differ only in the event name and a boolean
 * flag. Ticket lookup runs a fixed chain of checks before it fetches anything. setTicketDetails
 * and setConfigDetailsForTicket share a cache entry keyed by the incident id plus "_TICKET_URL":
 * the first reads it into the ticket URL and the second removes it.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.impl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.processor.APFTicketingAppResponseProcessor;
import com.calvodex.wsmfw.apf.module.ticketingtool.processor.APFTicketingToolProcessor;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTicketingToolImpl
{
	private static final Logger LOGGER = Logger.getLogger(APFTicketingToolImpl.class.getName());

	public static APFTicketingToolImpl getInstance()
	{
		// Each call builds a fresh instance; the class has no state besides the static logger, so
		// any instance behaves the same.
		return new APFTicketingToolImpl();
	}

	public JSONObject createTicketForIncident(JSONObject request, JSONObject incidentDetails, String objId, String docId)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			// remove, not get, strips INCIDENT_ID and CONFIG_ID out of the caller's request, so
			// the keys left over are what gets forwarded as the request argument. The casts need
			// both values stored as Long; anything else throws into the catch below.
			Long incidentID = (Long) request.remove("INCIDENT_ID");
			Long appConfigId = (Long) request.remove("CONFIG_ID");

			// The event name is CREATE_TICKET with FALSE here, while updateIncidentTicket passes
			// UPDATE_TICKET with TRUE to the same call.
			responseObject = APFTicketingToolProcessor.getInstance().processInstantTicketEventActions(appConfigId, incidentID, objId, docId, incidentDetails, request, "CREATE_TICKET",
					Boolean.FALSE);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in createTicketForIncident method :" + e.getMessage(), e);
			// On any exception the result is the object created before the try, holding only
			// STATUS_CODE set to FAILURE.
			responseObject.put("STATUS_CODE", APFConstants.RequestResponseStatus.FAILURE);

		}
		return responseObject;

	}

	public JSONObject updateIncidentTicket(JSONObject request, JSONObject updateProperties, String objId, String docId)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			// This is the same unwrapping as in createTicketForIncident, so the forwarded request
			// no longer contains these two keys.
			Long incidentID = (Long) request.remove("INCIDENT_ID");
			Long appConfigId = (Long) request.remove("CONFIG_ID");

			responseObject = APFTicketingToolProcessor.getInstance().processInstantTicketEventActions(appConfigId, incidentID, objId, docId, updateProperties, request, "UPDATE_TICKET",
					Boolean.TRUE);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in createTicketForIncident method :" + e.getMessage(), e);
			responseObject.put("STATUS_CODE", APFConstants.RequestResponseStatus.FAILURE);
		}
		return responseObject;
	}

	public Long getTicketingToolAppConfigId(Boolean needCritForEnabled) throws Exception
	{
		return APFTicketingToolHandler.getTicketingToolAppConfigId(needCritForEnabled);
	}

	public JSONObject getAppConfigDetails(Long appConfigId)
	{
		JSONObject appConfigDetails = new JSONObject();
		try
		{
			appConfigDetails = APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in getAppConfigDetails method :" + e.getMessage(), e);

		}
		return appConfigDetails;
	}

	public Long getAppId(Long appConfigId)
	{
		// -1 stays as the result when the lookup throws.
		Long appId = -1L;
		try
		{
			appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in getAppId method :" + e.getMessage(), e);
		}
		return appId;
	}

	public void testTicketingToolConnection(JSONObject requestBody, ResponseBuilder responseBuilder) throws Exception
	{

		// SELECTED_TOOL carries the app config id as a string. A missing key gives an empty
		// string, and parseLong then throws NumberFormatException to the caller.
		Long toolConfigId = Long.parseLong(requestBody.optString("SELECTED_TOOL"));

		BaseCredential baseCredential = APFCredentialUtil.getAuthCredentialForAppConfig(toolConfigId);

		JSONObject details = new JSONObject();
		details.put("ACTION_NAME", "VALIDATION");
		details.put("AUTH_CREDENTIAL_ID", baseCredential.getAuthCredentialId());

		// Validation runs with ACTION_NAME VALIDATION and the credential's own id. The boolean is
		// returned as STATUS and also picks the status: code 0 on success, 65535 otherwise.
		boolean connectionStatus = CredentialHandler.validate(baseCredential, details, "APPLICATION");

		responseBuilder.addKeyPair("STATUS", connectionStatus);
		if (connectionStatus)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}

	}

	public void getTicketDetails(JSONObject requestBody, ResponseBuilder responseBuilder, boolean checkAppConfigEnabled) throws Exception
	{

		APFIntegrationInterface applicationsInterface = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		Long appConfigId = APFTicketingToolHandler.getTicketingToolAppConfigId(false);
		Long appId = applicationsInterface.getToolIdForGetTicket(requestBody);
		JSONObject resp;
		// The checks run in order and the first one that fails writes its error and ends the call:
		// tool mismatch, then a disabled config (checked only when checkAppConfigEnabled is true),
		// then an invalid connection. For example, a disabled config whose connection is also
		// broken reports only the disabled message.
		if (!appId.equals((Long) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_ID")))
		{
			responseBuilder.setResponse(APFTicketingAppResponseProcessor.getErrorResponseWithCode(7425, "apf.application.ticket_tool.mismatch.message"));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
		}
		else if (checkAppConfigEnabled && !((Boolean) APFAppHandler.getAppConfigProperty(appConfigId, "IS_ENABLED")))
		{
			responseBuilder.setResponse(APFTicketingAppResponseProcessor.getErrorResponseWithCode(7425, "apf.applications.configuration.ticketing_tool.disabled"));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
		}
		else if (!APFTicketingToolHandler.getTicketingToolAppConnectionStatus(appConfigId))
		{
			responseBuilder.setResponse(APFTicketingAppResponseProcessor.getErrorResponseWithCode(7425, "apf.applications.connection.not_valid_ticket_creation"));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		else
		{
			HashMap<Object, Object> properties = new HashMap<>();
			String ticketId = requestBody.getString("TICKET_ID");
			// A TICKET_ID of "-1" is answered with the threshold-limit error, code 422, without
			// calling the tool.
			if ("-1".equals(ticketId))
			{
				resp = APFTicketingAppResponseProcessor.getErrorResponseWithCode(Integer.parseInt("422"), "appfw.application.ticketing_tool.threshold_limit");
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				responseBuilder.setResponse(resp);
			}
			else
			{
				properties.put("TICKET_ID", requestBody.getString("TICKET_ID"));
				String objectId = requestBody.getString("ALERT_ID");
				String ticketDocId = requestBody.getString("TICKET_DOC_ID");
				resp = APFTicketingToolProcessor.getInstance().getTicketDetail(appConfigId, objectId, ticketDocId, properties, requestBody);
				// A STATUS_CODE in the processor's reply narrows the response to its
				// integration_data object. Status 404 or 403 maps to base code 5000 and any other
				// code maps to 65535. Without STATUS_CODE the reply is returned as it is, and no
				// status is set here.
				if (resp.has("STATUS_CODE"))
				{
					int status = resp.getInt("STATUS_CODE");
					resp = resp.getJSONObject("integration_data");
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status != 404 && status != 403 ? 65535 : 5000));
				}
				responseBuilder.setResponse(resp);
			}
		}
	}

	public JSONObject getTicketDetailsJSON(JSONObject requestBody)
	{
		JSONObject ticketDetails = new JSONObject();
		try
		{
			ResponseBuilder responseBuilder = new ResponseBuilder();
			// Runs the same lookup with the enabled check skipped and keeps only the value under
			// "response". On exception the empty object created above is returned.
			getTicketDetails(requestBody, responseBuilder, Boolean.FALSE);
			ticketDetails = responseBuilder.getResponseJson().optJSONObject("response");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in getTicketDetailsJSON method :" + e.getMessage(), e);
		}
		return ticketDetails;
	}

	public JSONObject setConfigDetailsForTicket(Long configId, JSONObject ticketResponse)
	{
		if (ticketResponse.has("TICKET_STATUS"))
		{
			// integration_data is stored as a JSON string inside TICKET_STATUS, so it has to be
			// parsed again here; a missing tool_id falls back to -1.
			JSONObject integrationData = new JSONObject(ticketResponse.getJSONObject("TICKET_STATUS").optString("integration_data"));
			Long toolId = integrationData.optLong("tool_id", -1L);
			APFAppHandler.getAppDetailsAsJSON(toolId);
		}
		// Removes the cached ticket URL that setTicketDetails reads, keyed by alert_integration_id
		// plus _TICKET_URL. The passed-in object is returned as given.
		String incidentId = ticketResponse.getJSONObject("TICKET_STATUS").optString("alert_integration_id");
		CacheHandler.removeCache(incidentId + "_TICKET_URL");
		return ticketResponse;
	}

	public JSONObject setTicketDetails(Long configId, JSONObject incidentDetails)
	{

		JSONObject integrationData = new JSONObject();
		String incidentId = incidentDetails.optString("INCIDENT_ID");
		// Builds the TICKET_STATUS shape that setConfigDetailsForTicket reads back:
		// integration_data is serialized to a string, the url comes from this incident's cache
		// entry, and integration_doc_id is left empty.
		integrationData.put("tool_id", APFAppHandler.getAppIdFromAppConfigId(configId));
		integrationData.put("id", incidentDetails.opt("TICKET_IDENTIFIER"));
		integrationData.put("url", CacheHandler.get(incidentId + "_TICKET_URL"));
		JSONObject ticketDetails = new JSONObject();
		ticketDetails.put("integration_data", integrationData.toString());
		ticketDetails.put("integration_doc_id", "");
		ticketDetails.put("alert_integration_id", incidentDetails.optString("INCIDENT_ID"));
		JSONObject ticketResponse = new JSONObject();
		ticketResponse.put("TICKET_STATUS", ticketDetails);
		return ticketResponse;
	}

	public SelectQuery getIncidentConfigJoinQuery(SelectQuery selectQuery)
	{
		// The query is returned as passed in, with no join added.
		return selectQuery;
	}

	public JSONArray parseTimeZoneFields(Long appId, JSONObject requestForTimeFormat, JSONArray details)
	{
		try
		{
			// details is reassigned only when parsing succeeds, so on failure the input array
			// comes back as given.
			details = APFTicketingAppResponseProcessor.getInstance(appId, requestForTimeFormat).parseTimeZoneFields(details);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in parseTimeZoneFields method :" + e.getMessage(), e);
		}
		return details;

	}

}
