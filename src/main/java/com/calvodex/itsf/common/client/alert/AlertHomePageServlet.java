/*
 * Handles alert dashboard requests. Both doGet and doPost read a JSON string from the "request"
 * parameter, branch on its OPERATION key, and fill a ResponseBuilder with data and a status. doGet
 * serves the read operations through AlertInformationDataRetriever and AlertFieldHandler, and
 * doPost saves a user's view fields. Each failure type is turned into a status code in the catch
 * blocks. The response is written after the parameter check whether or not the parameter was
 * present, with the status message resolved for the request locale.
 */
package com.calvodex.itsf.common.client.alert;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.alert.data.provider.AlertInformationDataRetriever;
import com.calvodex.itsf.common.alert.handler.AlertFieldHandler;
import com.calvodex.itsf.common.alert.util.AlertUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertHomePageServlet extends HttpServlet {
    
	private static final Logger LOGGER = Logger.getLogger(AlertHomePageServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = requestHandler.getRequestParameter("request");
		if (request != null) {
			LOGGER.log(Level.INFO, "Inside alert home page servlet");
			try {
				JSONObject reqJSONObject = new JSONObject(request);
				Long userId = requestHandler.getUserID();
				TimeZone timeZone = requestHandler.getTimeZone();
				String operation = reqJSONObject.getString("OPERATION");
				// org.json's optLong gives 0 when dateTimeFilter is absent, so the retrievers
				// always receive a number in additionalParams, never a missing entry.
				Long dateTimeFilter = reqJSONObject.optLong("dateTimeFilter");
				
				HashMap<String, Object> additionalParams = new HashMap<>();
				additionalParams.put("dateTimeFilter", dateTimeFilter);
				
				// Only an exception thrown by this check stops the request here. Its boolean
				// result is not used, unlike in doPost, where false leads to status 7426.
				AlertUtil.isValidRequest(userId, operation);

				// OPERATION cannot be null at this point because getString throws JSONException
				// when the key is missing, which gives status 7427. An unknown operation falls to
				// default and sets no status.
				switch (operation) {

				// startTime and endTime are read with getLong, so both are required. If either is
				// missing or not numeric, the result is 7427 instead of a count.
				case "GET_ALERT_CATEGORY_DATA": {
					String criteria = reqJSONObject.getString("criteria");
					Long startTime = reqJSONObject.getLong("startTime");
					Long endTime = reqJSONObject.getLong("endTime");
					JSONArray resultArr = AlertInformationDataRetriever.getCategoryBasedCount(criteria, startTime,
							endTime, timeZone, userId, additionalParams);
					responseBuilder.addKeyPair("alertWidgetCount", resultArr);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				}

				// The cases without braces share one scope, so each declares its own local names
				// (start/end, sTime/eTime, alertid) to avoid clashing with the GET_ALERT
				// variables.
				case "GET_ALERT":
					String uniqueId = reqJSONObject.getString("ALERTID");
					Long start = reqJSONObject.getLong("startTime");
					Long end = reqJSONObject.getLong("endTime");
					responseBuilder.setResponse(AlertInformationDataRetriever.getAlert(uniqueId, start, end,
							requestHandler.getLocale(), requestHandler.getTimeZone(), requestHandler.getDateFormat(),
							additionalParams));
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "GET_MORE_DETAILS":
					String alertid = reqJSONObject.getString("ALERTID");
					Long sTime = reqJSONObject.getLong("startTime");
					Long eTime = reqJSONObject.getLong("endTime");
					String log_obtained_from = reqJSONObject.optString("LOG_OBTAINED_FROM");

					// A missing INCIDENT_ID defaults to -1. Any positive id overrides the client's
					// LOG_OBTAINED_FROM. For example, INCIDENT_ID 42 with LOG_OBTAINED_FROM "X" is
					// sent as "INCIDENT", while 0 or -1 keeps "X", or "" when that key is absent.
					Long incidentId = reqJSONObject.optLong("INCIDENT_ID", -1L);
					if (incidentId > 0) {
						log_obtained_from = "INCIDENT";
					}
					responseBuilder.setResponse(AlertInformationDataRetriever.getMoreDetails(reqJSONObject, alertid,
							incidentId, log_obtained_from, sTime, eTime, requestHandler.getLocale(),
							requestHandler.getTimeZone(), requestHandler.getDateFormat(), additionalParams));
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "GET_VIEW_FIELDS":
					JSONObject resultObj = new JSONObject();
					resultObj = AlertFieldHandler.getViewFields(userId, requestHandler.getLocale());
					responseBuilder.setResponse(resultObj);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "GET_THRESHOLD_ALERTS":
					LOGGER.log(Level.INFO, "Alerts threshold data retrieval : ");
					// resultObj was declared in the GET_VIEW_FIELDS case. It is visible here
					// because the switch body is one scope, and it is assigned before use, so this
					// case does not depend on the earlier one having run.
					resultObj = AlertInformationDataRetriever.getThresholdData(reqJSONObject, userId, timeZone,
							requestHandler.getLocale(), requestHandler.getDateFormat());
					responseBuilder.setResponse(resultObj);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				default:
					break;
				}
			} catch (BaseStatusCode bsc) {
				// A BaseStatusCode thrown by validation or by a retriever becomes the response
				// status as it is.
				responseBuilder.setStatus(bsc);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception while retriving data : ", e);
				// 7427 covers malformed request text and missing or mistyped required keys. 7429
				// covers persistence failures, and anything else gets 65535 with the alert error
				// message key.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "Exception while retriving data : ", e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while retriving data : ", e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_getting_data"));
			}
		}
		// resolveStatusMsg turns the status into localized text before the body is written, using
		// the same locale the retrievers received.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = requestHandler.getRequestParameter("request");

		if (request != null) {
			try {
				JSONObject reqJSONObject = new JSONObject(request);
				Long userId = requestHandler.getUserID();

				String operation = reqJSONObject.getString("OPERATION");
				// Here a false validation result is turned into status 7426 by the throw in the
				// else branch, which the BaseStatusCode catch below then reports.
				if (AlertUtil.isValidRequest(userId, operation)) {
					switch (operation) {

					case "SAVE_VIEW_FIELDS":
						String viewFieldsStr = reqJSONObject.getString("FIELDS");
						// FIELDS holds JSON array text inside a string, so it is parsed a second
						// time. Text that is not an array raises JSONException and gives 7427.
						JSONArray viewFields = new JSONArray(viewFieldsStr);
						// A false return from saveViewFields is reported as 7432 with its own
						// message key, separate from thrown failures.
						if (AlertFieldHandler.saveViewFields(userId, viewFields, requestHandler.getLocale())) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						} else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432,
									"itsf.alerts.error_while_updating_view_fields"));
						}
						break;
					default:
						break;
					}

				} else {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}

			} catch (BaseStatusCode bsc) {
				responseBuilder.setStatus(bsc);
			} catch (JSONException e) {
				// Unlike doGet, these handlers do not log, and DataAccessException is not
				// separated out, so it lands in the generic 65535 branch.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_getting_data"));
			}
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
