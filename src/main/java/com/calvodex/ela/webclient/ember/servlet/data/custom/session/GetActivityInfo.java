/*
 * Serves the activity screens through one POST endpoint. The TYPE in the JSON "request" parameter
 * selects an action, and each action asks a loader or utility for data and stores it under its own
 * response key. A TimePack taken from the request is built once before dispatch and handed to the
 * time-bound actions. Failures become response statuses rather than HTTP errors: a thrown
 * BaseStatusCode is kept, anything else maps to code 7427, and a JSON response is written in every
 * case.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.session;

import com.adventnet.la.TimePack;
import com.adventnet.la.webclient.util.ChartQueryUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityCustomDataHandler;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityGraphData;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityNoSqlGraphData;
import com.calvodex.ela.server.correlation.session.constants.ActivityFieldConstants;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoader;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoaderController;
import com.calvodex.ela.server.correlation.session.dataloader.DefaultDataLoader;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet to handle Activity data
 */
public class GetActivityInfo extends HttpServlet {
	
	private static final long serialVersionUID = 382168756491285956L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

		String request = elaRequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject requestInfo = new JSONObject(request);
				// A missing TYPE reaches the switch as null, which throws NullPointerException and
				// so ends in the generic 7427 status.
				String type = requestInfo.optString("TYPE", null);

				// Built before the switch, so a failure here fails every TYPE, including ones that
				// never read the time range.
				TimePack timePack=CommonUtil.getTimePack(elaRequestHandler);	

				switch (type) {
				case "COLLECT_ACTIVITY_PROFILES":
					// Profiles of Activity
					responseBuilder.addKeyPair("PROFILES", ActivityUtil.getActivityProfiles(elaRequestHandler.getLocale()));
					break;
				// Like the other history, graph and status cases, this one first asks
				// ArchiveManager whether free space is available for the TimePack range with the
				// "corr_" prefix. It throws status 6666 when the check returns false.
				case "GET_ACTIVITY_HISTORY_INFO":
					// Historical Information of Activity
					if(!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), 
							timePack.getEndTimeInLong(), "corr_")) {
						throw BaseStatusCode.getBaseStatusCode(6666);
					}
					// The loader is chosen per provider from the required PROVIDER_ID. A missing
					// or non-numeric value throws and ends in 7427.
					DataLoader loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
					responseBuilder.addKeyPair("SESSION_HISTORY", loader.getActivityHistoryInfo(requestInfo, elaRequestHandler.getLocale(),timePack));
					break;
				case "GET_ACTIVITY_HISTORY_DATA":
					// Historical Data of Activity
					if(!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), 
							timePack.getEndTimeInLong(), "corr_")) {
						throw BaseStatusCode.getBaseStatusCode(6666);
					}
					// Reuses the loader variable declared in the previous case, since all cases of
					// a switch share one scope. This case passes the server name and port, where
					// the info case passes the locale.
					loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
					HttpServletRequest servletRequest = elaRequestHandler.getRequest();
					responseBuilder.addKeyPair("SESSION_HISTORY", loader.getActivityHistory(requestInfo,
							servletRequest.getServerName(), servletRequest.getServerPort(),timePack));
					break;
				case "GET_RAW_LOG_DATA":
					JSONObject requestFields = requestInfo.getJSONObject("REQUEST_FIELDS");
					// REQUEST_FIELDS and its TIME are required, while DOCID is passed as null when
					// absent. The default loader is used rather than a provider-specific one, and
					// no archive space check is made.
					responseBuilder.addKeyPair("LOG_DETAILS", DefaultDataLoader.get().getLogData(requestFields.getLong("TIME"), requestFields.optString("DOCID", null), elaRequestHandler.getLocale(),timePack));
					break;
				case "GET_ACTIVITY_HISTORY_QUERY":
					// Query of Activity History
					loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
					servletRequest = elaRequestHandler.getRequest();
					responseBuilder.addKeyPair("LINK_INFO", loader.getSearchViewLink(requestInfo,
							servletRequest.getServerName(), servletRequest.getServerPort(),timePack));
					break;
				case "GET_GRAPH_DATA":
					// TrendData of Activity
					if(!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), 
							timePack.getEndTimeInLong(), "corr_")) {
						throw BaseStatusCode.getBaseStatusCode(6666);
					}
					// The histogram interval is derived from the range length in milliseconds.
					// Only the filtering and default branches below take it.
					long interval = ChartQueryUtil.analyzerForHistogram((timePack.getEndTimeInLong() - timePack.getStartTimeInLong()));
					Long providerID = requestInfo.getLong("PROVIDER_ID");
					JSONObject result = null;
					// Branch order decides the source. An AGGREGATION object with a FIELD wins
					// over EXTRA_PARAMS.IS_FILTERING, and the plain trend data is the fallback
					// when neither applies.
					if (requestInfo.has("AGGREGATION") && requestInfo.getJSONObject("AGGREGATION").has("FIELD")) {
						JSONObject aggregation = requestInfo.getJSONObject("AGGREGATION");
						Integer aggField = aggregation.getInt("FIELD");
						// The numeric FIELD is mapped to a field constant, and then to its
						// resolved field name, before the NoSQL graph query.
						String aggFieldName = ActivityFieldConstants.getResolvedField(ActivityFieldConstants.get(aggField));
						result = ActivityNoSqlGraphData.getActivityTrendGraphData(providerID, aggFieldName,timePack);
					} else if(requestInfo.has("EXTRA_PARAMS") && requestInfo.getJSONObject("EXTRA_PARAMS").optBoolean("IS_FILTERING", false)) {
						// Keyed only by the UUID, which is null when absent, and the interval, not
						// by provider or TimePack.
						result = ActivityNoSqlGraphData.getFilterBasedGraphData(requestInfo.getJSONObject("EXTRA_PARAMS").optString("UUID", null), interval);
					}  else {						
						result = ActivityGraphData.getActivityTrendGraphData(providerID, timePack,interval);
					}
					responseBuilder.addKeyPair("HISTORY_DETAILS", result);
					break;
				case "GET_ACTIVITY_STATUS_UPDATE":
					// Status info of Activity
					if(!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), 
							timePack.getEndTimeInLong(), "corr_"))	{					
						throw BaseStatusCode.getBaseStatusCode(6666);
					}			
					loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
					responseBuilder.addKeyPair("SESSION_STATUS",
							loader.getDynamicStatusInfo(requestInfo.getJSONObject("REQUEST_FIELDS").optString("HISTORY_ID", null),timePack));
					break;
				case "GET_ACTIVITY_STATUS":
					// Status info of Activity
					if(!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), 
							timePack.getEndTimeInLong(), "corr_"))	{					
						throw BaseStatusCode.getBaseStatusCode(6666);
					}	
					loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
					JSONArray histArray = requestInfo.getJSONObject("REQUEST_FIELDS").getJSONArray("HISTORY_ID");
					// The decomposed array is cast to String[]. If the cast fails, the exception
					// lands in the generic 7427 status.
					String[] historyList = (String[]) ActivityUtil.decomposeJSONArray(histArray);
					responseBuilder.addKeyPair("HISTORY_STATUS", loader.getCurrentActivityStatus(Arrays.asList(historyList),timePack));
					break;
				case "GET_ALL_COLUMNS":
					// All possible columns of Activity Data
					responseBuilder.addKeyPair("COLUMN_LIST", ActivityCustomDataHandler.getAllColumns(requestInfo.getLong("PROVIDER_ID"), elaRequestHandler.getLocale()));
					break;
				case "GET_USER_SESION_DATA":
					// User Session Details of a Value 
					responseBuilder.addKeyPair("SESSION_DETAILS",DefaultDataLoader.get().getUserSessionDetails(requestInfo, elaRequestHandler.getLocale()));
					break;
				case "GET_USER_SESION_DEVICE_DATA":
					// User Session Device Details of a user
					responseBuilder.addKeyPair("DEVICE_LIST",DefaultDataLoader.get().getUserSessionDeviceDetails(requestInfo, elaRequestHandler.getLocale()));
					break;
				default:
					// An unknown TYPE is reported with the same 7427 status as an unreadable
					// request.
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			} catch (BaseStatusCode bsc) {
				responseBuilder.setStatus(bsc);
				// Only coded failures are printed to the error stream. Other exceptions are mapped
				// to 7427 without a trace.
				bsc.printStackTrace();
			} catch (Exception ex) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} 
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	}



}
