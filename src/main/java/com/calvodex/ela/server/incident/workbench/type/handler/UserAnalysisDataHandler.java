package com.calvodex.ela.server.incident.workbench.type.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.incident.workbench.data.util.AnalysisESDataUtil;
import com.calvodex.ela.server.incident.workbench.type.constants.AnalysisCriteriaConstants;
import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserAnalysisDataHandler implements AnalysisDataHandlerInterface {

	/**
	 * Host names whose logs cannot be analysed; it holds only the DARKWEB format name.
	 */
	private static final List<String> UNSUPPORTED_HOSTS_LIST = Arrays.asList(LogFormats.DARKWEB.getFormatName());

	@Override
	public JSONObject getAnalysisCriteria(JSONObject analysisCriteria) throws Exception {

		JSONObject criteria = new JSONObject();

		// Each remove changes the caller's object, so the keys left afterwards are exactly what
		// gets nested under ANALYSIS_TAB_CRITERIA. The casts throw ClassCastException unless the
		// values are a String and a Long.
		String userName = (String) analysisCriteria.remove("ANALYSIS_CRITERIA");
		analysisCriteria.remove("MODULE");
		String logUUID = (String) analysisCriteria.remove("LOG_UUID");
		Long logTime = null;
		if (analysisCriteria.has("LOG_TIME")) {
			logTime = (Long) analysisCriteria.remove("LOG_TIME");
		}

		Map<String, Object> data = AnalysisESDataUtil.getESDocData(logUUID, logTime);

		if (data != null) {

			// UNSUPPORTED LOG
			if (data.containsKey("ADDONID") || data.containsKey("APPID") || (data.containsKey("HOSTNAME")
					&& UNSUPPORTED_HOSTS_LIST.contains(data.get("HOSTNAME").toString()))) {

				// Status 1130002 marks an unsupported log; 3001 below is thrown when no document
				// data is found.
				throw BaseStatusCode.getBaseStatusCode(1130002);
			} else {

				// When a log time is given, the document's own LOG_UUID replaces the one sent in.
				if (logTime != null) {
					logUUID = (String) data.get("LOG_UUID");
				}

				criteria.put("USERNAME", userName);
				criteria.put("DOMAIN", data.getOrDefault("DOMAIN", ""));
				criteria.put("HOSTNAME", data.getOrDefault("HOSTNAME", ""));
				criteria.put("LOG_UUID", logUUID);
				criteria.put("ANALYSIS_TAB_CRITERIA", analysisCriteria);

				return criteria;
			}
		} else {
			throw BaseStatusCode.getBaseStatusCode(3001);
		}
	}

	@Override
	public String getAnalysisName(String analysisName, JSONObject analysisCriteria) {

		String temp = analysisCriteria.optString(AnalysisCriteriaConstants.DOMAIN);

		if (temp == null || temp.trim().length() == 0) {
			temp = analysisCriteria.optString(AnalysisCriteriaConstants.HOST_NAME);
		}

		// Domain takes priority over host name: DOMAIN "CORP" with USERNAME "jsmith" gives
		// "CORP\jsmith", and a blank domain and host give just "jsmith".
		return analysisName = temp.trim().length() > 0 ? temp + "\\" + analysisCriteria.optString(AnalysisCriteriaConstants.USER_NAME) : analysisCriteria.optString(AnalysisCriteriaConstants.USER_NAME);
	}
}
