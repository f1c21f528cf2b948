/*
 * Manages scheduled device export reports over POST. The OPERATION field of a JSON "request"
 * parameter picks which DeviceExportScheduleManager call runs, and the integer that call returns
 * becomes the response status. Two checks come before any dispatch: a demo-mode restriction, and
 * an access check on any export IDs the payload names. Exceptions are turned into statuses: a
 * thrown BaseStatusCode is used as is, a JSONException gives 7427 and a DataAccessException gives
 * 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.devices.export;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.devices.client.DeviceExportScheduleManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceExportScheduleServlet extends HttpServlet {
	
	private static final long serialVersionUID = 9107395280701635220L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request!=null) {
			try {
				// This starts at 0 and is only replaced by the demo refusal or by the return value
				// of the matched case.
				int status = 0;
				JSONObject reqJsonObject = new JSONObject(request);
				String operation = reqJsonObject.optString("OPERATION", null);
				// In demo mode every operation except GET_SCHEDULE_DETAILS is refused with 7426
				// before the payload is even read.
				if (CommonUtil.isDemo() && !operation.equals("GET_SCHEDULE_DETAILS")) {
					status = 7426;
				} else {
					// The payload may be nested under "data" or sent flat. Only the access check
					// reads this object, while every manager call receives the whole
					// reqJsonObject.
					JSONObject data = reqJsonObject.has("data") ? reqJsonObject.getJSONObject("data") : reqJsonObject;
					if (data.has("EXPORT_ID")
							|| data.has("exportIDs")) {
						// An exportIDs array takes precedence over a single EXPORT_ID. For
						// example, {"EXPORT_ID":12} becomes the one-element array ["12"].
						String[] exportIds = data.has("exportIDs") ? JSONUtil.toStringArray(data.getJSONArray("exportIDs")) : (new String[] {String.valueOf(data.getLong("EXPORT_ID"))});
						// If the user fails the access check for these IDs, the request ends with
						// 7426 and no operation runs.
						if (!DeviceExportScheduleManager.checkUserAccess(elarequestHandler.getUserID(), exportIds)) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					}
					// ENABLE_REPORTS and DISABLE_REPORTS both fall through to the same call with
					// the full request. An operation that matches no case leaves status at 0.
					switch (operation) {
						case "ADD_SCHEDULE":
							status = DeviceExportScheduleManager.addOrUpdateSchedule(reqJsonObject, elarequestHandler.getUserID());
							break;
						case "GET_SCHEDULE_DETAILS":
							// The schedule details are written into responseBuilder itself, and
							// the returned integer only sets the status.
							status = DeviceExportScheduleManager.getScheduleDetails(elarequestHandler.getTimeZone(), reqJsonObject, responseBuilder);
							break;
						case "ENABLE_REPORTS":
						case "DISABLE_REPORTS":
							status = DeviceExportScheduleManager.enableDisableScheduledReports(reqJsonObject);
							break;
						case "DELETE_REPORTS":
							status = DeviceExportScheduleManager.deleteScheduledReports(reqJsonObject);
							break;
					}
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			} catch (BaseStatusCode e) {
				responseBuilder.setStatus(e);
			} catch(JSONException e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch(DataAccessException e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
