/*
 * Serves system diagnostics data as JSON through one shared instance whose three entry points
 * follow the same pattern: read the request parameter, parse it as a JSON object, switch on its
 * OPERATION string, and write the result. getSystemDiagnostics returns current disk and log-flow
 * figures and day-range trends. updateAndFetchSystemDiagnostics returns current CPU and memory
 * readings and the dashboard tabs for pinning, and pinToDashboard stores a pin. A missing
 * parameter, an unknown operation or any thrown exception yields status 7427 instead of data.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.systemdiagnostics;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers.PerfCounterFetch;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.composite.ELADUFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.composite.ELALogFlowFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemDiagnosticsAPI {
	/**
	 * Created eagerly; the methods keep all request state in locals, so this one instance holds
	 * nothing between requests.
	 */
	private static final SystemDiagnosticsAPI INSTANCE = new SystemDiagnosticsAPI();

	public static SystemDiagnosticsAPI getInstance() {
		return INSTANCE;
	}

	public void getSystemDiagnostics(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		/*Framework usage*/
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String requestString = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (requestString != null) {
			try {
				// Looked up before the operation is known, so a failed lookup or cast fails every
				// operation, even those that never use the handler; the generic catch turns that
				// into status 7427.
				PerfCounterProductHandler pcProductHandler = (PerfCounterProductHandler) ObjectFactory.getInstance()
						.getImpl("PERFCOUNTER_PRODUCT_HANDLER_IMPL");
				JSONObject reqJsonObject = new JSONObject(requestString);
				int trendDays = 14;
				String operation = reqJsonObject.getString("OPERATION");
				// isNull is true for both a missing key and an explicit JSON null, so either keeps
				// the default of 14 days; a non-numeric DAYS makes getInt throw and the request
				// ends with status 7427.
				if(!reqJsonObject.isNull("DAYS")){
					trendDays = reqJsonObject.getInt("DAYS");
				}
				/*Get data*/
				JSONArray trend;
				JSONObject result = new JSONObject();
				// Current-value operations put their payload under DATA and trend operations under
				// TREND; each trend is bounded by the start and end times derived from trendDays.
				switch (operation) {
					case "DISK_USAGE": {
						result.put("DATA", ELADUFetch.fetchCurrent(true));
						break;
					}
					case "LOG_DETAILS": {
						result.put("DATA", ELALogFlowFetch.fetchCurrent(true));
						break;
					}
					case "DU_TREND": {
						result.put("TREND", ELADUFetch.fetchTrend(SystemDiagnosticsUtil.getStartAndEndTimeForTrend(trendDays)));
						break;
					}
					case "CPU_TREND": {
						// CPU and memory trends come back raw from the performance counter fetch
						// and go through the handler's graph conversion, keyed by the same
						// attribute name, before they are returned.
						trend = PerfCounterFetch.fetchAttributeTrend("CPU_USAGE", SystemDiagnosticsUtil.getStartAndEndTimeForTrend(trendDays));
						result.put("TREND", pcProductHandler.convertTrendAttrToGraphJSON(trend, "CPU_USAGE"));
						break;
					}
					case "MEM_TREND": {
						trend = PerfCounterFetch.fetchAttributeTrend("MEMORY_USAGE", SystemDiagnosticsUtil.getStartAndEndTimeForTrend(trendDays));
						result.put("TREND", pcProductHandler.convertTrendAttrToGraphJSON(trend, "MEMORY_USAGE"));
						break;
					}
					case "LF_TREND": {
						result.put("TREND", ELALogFlowFetch.fetchTrend(SystemDiagnosticsUtil.getStartAndEndTimeForTrend(trendDays)));
						break;
					}
					default: {
						// Unknown operations are sent into the catch below as an exception, so
						// they get the same status 7427 as malformed JSON.
						throw new JSONException("Invalid Operation");
					}
				}
				/*Set data*/
				responseBuilder.setResponse(result);
			} catch (Exception e) {
				// Any failure, including a missing OPERATION, leaves the response unset and sets
				// status 7427; the stack trace goes to standard error.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		} else { // invalid request
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		// Reached on every path, so the client always gets one JSON body, with the status message
		// resolved for the requester's locale.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

	/**
	 * Unlike getSystemDiagnostics it reads no DAYS value: each operation here returns a single
	 * current snapshot or the pin details, never a trend.
	 */
	public void updateAndFetchSystemDiagnostics(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		/*Framework usage*/
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String requestString = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (requestString != null) {
			try {
				PerfCounterProductHandler pcProductHandler = (PerfCounterProductHandler) ObjectFactory.getInstance()
						.getImpl("PERFCOUNTER_PRODUCT_HANDLER_IMPL");
				JSONObject reqJsonObject = new JSONObject(requestString);
				String operation = reqJsonObject.getString("OPERATION");
				JSONObject curAttr;
				JSONArray tabs;
				/*Get data*/
				JSONObject result = new JSONObject();
				switch (operation) {
					case "CPU_CURR": {
						curAttr = PerfCounterFetch.fetchCurrentAttribute("CPU_USAGE", true);
						result.put("DATA", pcProductHandler.getCurrentAttrGraphJSON(curAttr));
						break;
					}
					case "MEM_CURR": {
						curAttr = PerfCounterFetch.fetchCurrentAttribute("MEMORY_USAGE", true);
						result.put("DATA", pcProductHandler.getCurrentAttrGraphJSON(curAttr));
						break;
					}
					case "GET_PIN_TO_DASHBOARD_DETAILS": {
						// Tabs are fetched for the user ID held by the request handler, and the
						// system diagnostics module ID is returned alongside them.
						tabs = DashboardUtils.getDashBoardTabDetails(elarequestHandler.getUserID());
						result.put("TABS", tabs);
						result.put("MODULE_ID", DashboardModules.DASHBOARD_SYSTEM_DIAGNOSTICS.getModuleId());
						break;
					}
					default: {
						throw new JSONException("Invalid Operation");
					}
				}

				/*Set data*/
				responseBuilder.setResponse(result);
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		} else { // invalid request
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

	public void pinToDashboard(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		/*Framework usage*/
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String requestString = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (requestString != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(requestString);
				JSONObject result = new JSONObject();
				/*Get data*/
				String operation = reqJsonObject.getString("OPERATION");
				switch (operation) {
					case "PIN_TO_DASHBOARD": {
						// The whole request object, OPERATION included, is handed on; the empty
						// result is set only if pinning returns without throwing, so a failure
						// sends status 7427 and no data.
						DashboardUtils.pinSystemDiagnosticsToDashboard(reqJsonObject);
						responseBuilder.setResponse(result);
						break;
					}
					default: {
						throw new JSONException("Invalid Operation");
					}
				}
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		} else { // invalid request
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
    
}
