/*
 * On the admin server, sends compliance analysis requests out to the collectors that own the
 * selected sources; on any other server both endpoints pass straight to the framework parent
 * class. Each endpoint parses the "request" parameter and groups its sources per collector with
 * getCollectorSourceMap. It then rewrites the URI to the distributed path and posts each collector
 * a copy of the request that lists only that collector's sources. runAnalysis records
 * per-collector progress through ELAComplianceRuleScheduleHistoryUtil, while getAnalysisResults
 * merges the successful per-source results into one response.
 */
package com.calvodex.ela.server.compliance.analyzer;

import HTTPClient.HTTPResponse;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler.HttpParameter;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentComplianceAnalyzerAPI extends com.calvodex.ads.fw.onpremise.compliance.analyzer.ComponentComplianceAnalyzerAPI {

	/**
	 * Volatile so that the double-checked locking in getInstance gives other threads a fully
	 * constructed object.
	 */
	private static volatile ComponentComplianceAnalyzerAPI instance = null;

	/**
	 * Checks once without the lock and again inside it, so only the first callers contend and at
	 * most one instance is built.
	 */
	public static ComponentComplianceAnalyzerAPI getInstance() {
		if (instance == null) {
			synchronized (ComponentComplianceAnalyzerAPI.class) {
				if (instance == null) {
					instance = new ComponentComplianceAnalyzerAPI();
				}
			}
		}
		return instance;
	}

	@Override
	public void runAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
		// STATUS starts as SUCCESS and only the outer catch turns it into FAILURE. A failing
		// collector is logged and marked FAILED in schedule history but still leaves the reply as
		// SUCCESS, and so does a request with no request parameter.
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		try {
			if (!ServerDetailsBean.getInstance().isAdminServer()) {
				super.runAnalysis(request, response);
				return;
			}
			String resText = "", requestURI = "";
			HashMap<Long, List<String>> cidSourceMapList = new HashMap<>();
			HTTPResponse httpResponse = null;

			// Map the incoming REST path onto the collector's distributed endpoint
			String requestParameter = request.getParameter("request");
			requestURI = request.getRequestURI();
			// Example: with context path /app, /app/RestAPI/x becomes /RestAPI/x here and
			// /distributed/x on the next line.
			requestURI = requestURI.replaceFirst(request.getContextPath(), "");
			requestURI = requestURI.replaceFirst("/RestAPI", "/distributed");

			if (requestParameter != null) {
				JSONObject requestJSON = new JSONObject(requestParameter);
				String scheduleName = requestJSON.getString("SCHEDULE_NAME");
				JSONArray selectedSources = requestJSON.getJSONArray("SOURCE_LIST");
				getCollectorSourceMap(cidSourceMapList, selectedSources);

				// History rows must exist for every collector before the loop, because the catch
				// below can only update an existing row to FAILED.
				ELAComplianceRuleScheduleHistoryUtil.addScheduleHistory(scheduleName, cidSourceMapList.keySet(), "STARTED");
				for (Map.Entry<Long, List<String>> cidSourceMap : cidSourceMapList.entrySet()) {
					try {
						// The same requestJSON is reused, and overwriting SOURCE_LIST on each pass
						// means each collector receives only its own sources.
						requestJSON.put("SOURCE_LIST", cidSourceMap.getValue());
						requestJSON.put("PRODUCT_NAME", CommonUtil.getProductName());
						ArrayList<HttpParameter> params = new ArrayList<>();
						params.add(new HttpParameter("request", requestJSON));
						params.add(new HttpParameter("mTCall", "runAnalysis"));

						httpResponse = DistributedSystemServletHandler.managedServerPostRequest(cidSourceMap.getKey(), requestURI, params, false, true);
						resText = RestAPIUtil.getString(httpResponse.getInputStream());
						JSONObject collectorResponse = new JSONObject(resText);

						// A reply whose STATUS is not SUCCESS, or has no STATUS, is turned into an
						// exception so it takes the same FAILED path as a transport error.
						if (!collectorResponse.optString("STATUS").equals("SUCCESS")) {
							throw new Exception("Run Analysis Failed");
						}
					} catch (Exception e) {
						ELAComplianceRuleScheduleHistoryUtil.updateScheduleHistory(scheduleName, cidSourceMap.getKey(), "FAILED");
						LOGGER.log(Level.SEVERE, "Error at Running Compliance Analysis for Collector : {0}", cidSourceMap.getValue());
						LOGGER.log(Level.SEVERE, "Exception : ", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis : ", e);
			responseJSON.put("STATUS", "FAILURE");
		}
		response.getWriter().write(responseJSON.toString());
	}

	// Groups the selected sources by the collector that owns them
	private static void getCollectorSourceMap(HashMap<Long, List<String>> cidSourceMapList, JSONArray selectedSources) throws EnterpriseException {
		// Sources whose collector lookup returns null are skipped. Example: sources A and B on
		// collector 1 and C on collector 2 give {1: [A, B], 2: [C]}. The lookup uses the numeric
		// value of each entry, while the list stores its string form.
		for (int index = 0; index < selectedSources.length(); index++) {
			Long cid = AdminServerUtil.getInstance().getCollectorID(selectedSources.optLong(index));
			if (cid != null) {
				List<String> sourceList = new ArrayList<>();
				if (cidSourceMapList.containsKey(cid)) {
					sourceList = cidSourceMapList.get(cid);
				}
				sourceList.add(selectedSources.getString(index));
				cidSourceMapList.put(cid, sourceList);
			}
		}
	}

	/**
	 * Returns data only from this admin server's collectors. STATUS is preset to FAILURE and
	 * changes to SUCCESS once any source comes back with its own STATUS of SUCCESS; analysisData
	 * is keyed by source.
	 */
	@Override
	public void getAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
		if (!ServerDetailsBean.getInstance().isAdminServer()) {
			super.getAnalysisResults(request, response);
			return;
		}
		// The session locale is used only to localize the error message built in the outer catch.
		Locale locale = request.getSession() != null ? (Locale) request.getSession().getAttribute("USER_LOCALE")  : null;
		JSONObject res = new JSONObject();
		// resText starts as an empty JSON object, which the finally block writes when no request
		// parameter is sent.
		String resText = res.toString();
		boolean setResText = true;
		try {
			String requestURI = "";
			HashMap<Long, List<String>> cidSourceMapList = new HashMap<>();
			HTTPResponse httpResponse = null;

			String requestParameter = request.getParameter("request");
			requestURI = request.getRequestURI();
			requestURI = requestURI.replaceFirst(request.getContextPath(), "");
			requestURI = requestURI.replaceFirst("/RestAPI", "/distributed");
			if (requestParameter != null) {
				JSONObject requestJSON = new JSONObject(requestParameter);
				JSONObject ruleDetails = requestJSON.getJSONObject("ruleDetails");
				JSONArray selectedSources = ruleDetails.getJSONArray("selectedSources");
				res.put("STATUS", "FAILURE");
				res.put("selectedSources", selectedSources);
				getCollectorSourceMap(cidSourceMapList, selectedSources);

				JSONObject result = new JSONObject();
				for (Map.Entry<Long, List<String>> cidSourceMap : cidSourceMapList.entrySet()) {
					try {
						// ruleDetails is narrowed to this collector's sources and put back into
						// requestJSON before posting.
						ruleDetails.put("selectedSources", cidSourceMap.getValue());
						requestJSON.put("ruleDetails", ruleDetails);
						ArrayList<HttpParameter> params = new ArrayList<>();
						params.add(new HttpParameter("request", requestJSON));
						params.add(new HttpParameter("mTCall", "getAnalysisResults"));

						httpResponse = DistributedSystemServletHandler.managedServerPostRequest(cidSourceMap.getKey(), requestURI, params, false, true);
						resText = RestAPIUtil.getString(httpResponse.getInputStream());
						JSONObject collectorResponse = new JSONObject(resText);

						if (collectorResponse.optString("STATUS").equals("SUCCESS")) {
							JSONArray selectedSourceList = collectorResponse.getJSONArray("selectedSources");
							JSONObject analyzerData = collectorResponse.getJSONObject("analysisData");

							for (int index = 0; index < selectedSourceList.length(); index++) {
								// Each listed source must have an entry in analysisData. A missing
								// entry throws, and the catch below skips the rest of that
								// collector's sources.
								JSONObject sourceResponseJSON = analyzerData.getJSONObject(selectedSourceList.get(index).toString());
								if (sourceResponseJSON.optString("STATUS").equals("SUCCESS")) {
									result.put(selectedSourceList.get(index).toString(), sourceResponseJSON);
								}
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Error at Getting Compliance Rule Results for Collector : {0}", cidSourceMap.getValue());
						LOGGER.log(Level.SEVERE, "Exception : ", e);
					}
				}
				if (result.length() != 0) {
					res.put("STATUS", "SUCCESS");
					res.put("analysisData", result);
				}
				com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, res.toString());
				// Clearing the flag stops the finally block from writing a second response body.
				setResText = false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception with managed server: ", e);
			resText = com.adventnet.sa.server.util.CommonUtil.setErrorStatusMessage(e, true, locale).toString();
		} finally {
			if (setResText) {
				com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
			}
		}
	}
}
