/*
 * Records feature-usage clicks for the file-audit module (module id 1) from incoming HTTP
 * requests. The private constructor runs once, on the first getInstance call, and loads two maps
 * from the tracker manager using the group criteria in AuditMETrackerConstant: one for report
 * views and one for exports. updateUrlsWithParams chooses a path by URL substring. Report views
 * and exports take the report id from the DATA_OBJECT parameter and count either the mapped
 * feature or a custom-report fallback. Scheduled-report calls for the fileAudit module are matched
 * by exact URL. A load failure is logged and leaves the maps partly or wholly empty.
 */
package com.calvodex.dsp.fileaudit.objects.metracker;

import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.objects.metracker.DspMeTracker;
import com.calvodex.dsp.framework.objects.metracker.DspMeTrackerClickObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AuditMETracker implements DspMeTracker {

	private static Logger logger = Logger.getLogger("com.adventnet");
	private static final Long MODULE_ID = 1L;
	private static volatile AuditMETracker instance = null;
	/**
	 * Maps a click object's UVH value, which is compared with a report id, to the feature id to
	 * count. It is filled only by initialize.
	 */
	private static HashMap<Long, Long> reportFeatureIdMap = new HashMap<Long, Long>();
	private static HashMap<Long, Long> exportFeatureIdMap = new HashMap<Long, Long>();

	public static AuditMETracker getInstance() {
		if (instance == null) {
			synchronized (AuditMETracker.class) {
				if (instance == null) {
					instance = new AuditMETracker();
				}
			}
		}
		return instance;
	}

	private AuditMETracker() {
		// Because getInstance creates at most one instance, the maps are loaded once per class
		// load and never refreshed.
		initialize();
	}

	private void initialize() {
		try {

			ArrayList<DspMeTrackerClickObject> featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, AuditMETrackerConstant.GroupTypeCriteria.DEFAULT_REPORT);
			for (DspMeTrackerClickObject obj : featureClickList) {
				reportFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
			}

			featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, AuditMETrackerConstant.GroupTypeCriteria.EXPORT_REPORT);
			for (DspMeTrackerClickObject obj : featureClickList) {
				exportFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
			}
		} catch (Exception ex) {
			// After a failure, unmapped report ids fall back to the custom report feature ids in
			// updateClicksWithViewID.
			logger.log(Level.INFO, "Error while loading Me tracker Id For fileaudit module ", ex);
		}
	}

	@Override
	public void updateUrlsWithParams(HttpServletRequest servletrequest) throws Exception {
		String url = DspMeTrackerManager.getURLString(servletrequest);
		// These are substring tests, and the first matching branch wins. A URL matching none
		// records nothing.
		if (url.contains("auditReports/getReports")) {
			updateClicksWithViewID(url, servletrequest, reportFeatureIdMap, true);
		} else if (url.contains("auditReports/exportAuditReport")) {
			updateClicksWithViewID(url, servletrequest, exportFeatureIdMap, false);
			// Exports also count their export type, in addition to the per-report feature.
			DspMeTrackerManager.getInstance().updateExportTypeCount(servletrequest);
		} else if (url.contains("api/json/scheduleReports/")) {
			JSONObject jsonData = new JSONObject(servletrequest.getParameter("DATA_OBJECT"));
			// optString defaults to an empty string, so a DATA_OBJECT without a module key is not
			// counted.
			if (jsonData != null && jsonData.optString("module", "").equals("fileAudit")) {
				updateClicksWithUrl(url, servletrequest, AuditMETrackerConstant.GroupTypeCriteria.SCHEDULE_REPORT);
			}
		}
	}

	/**
	 * Resolves the report view from DATA_OBJECT and picks the feature to count. For example, a
	 * report id found in the map counts its mapped feature. An id that is not in the map counts
	 * 200024 when isReport is true, or 200025 for an export. A null id counts nothing.
	 */
	private static void updateClicksWithViewID(String url, HttpServletRequest servletrequest, HashMap<Long, Long> reportIdMap, Boolean isReport) throws Exception {
		Long featureId = null;
		JSONObject jsonData = new JSONObject(servletrequest.getParameter("DATA_OBJECT"));
		DspReportView reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
		Long reportID = reportView.getReportID();
		if (reportID == null) {
			return;
		} else if (reportIdMap.containsKey(reportID)) {
			featureId = reportIdMap.get(reportID);
		}
		if (featureId != null) {
			DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureId);
		} else if (reportID != null) {
			DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, isReport ? AuditMETrackerConstant.CUSTOM_REPORT_FEATURE_ID : AuditMETrackerConstant.CUSTOM_REPORT_EXPORT_FEATURE_ID);
		}
	}

	private static void updateClicksWithUrl(String url, HttpServletRequest servletrequest, Criteria criteria) throws Exception {
		// The schedule feature list is fetched from the manager on every call and is not cached
		// like the report maps.
		ArrayList<DspMeTrackerClickObject> featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, criteria);
		DspMeTrackerClickObject matchObj = null;
		if (url == null) {
			return;
		}
		for (DspMeTrackerClickObject obj : featureClickList) {
			// This is exact string equality, so a URL that differs from the stored one in any
			// character records no click.
			if (url.equals(obj.getUrl())) {
				matchObj = obj;
				break;
			}
		}
		if (matchObj != null) {
			DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, matchObj.getFeatureID());
		}
	}
}
