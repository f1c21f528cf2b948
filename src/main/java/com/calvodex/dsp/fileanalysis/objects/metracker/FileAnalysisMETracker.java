/*
 * Records feature-usage clicks for module id 2 by matching incoming request URLs to feature ids.
 * The single instance is created lazily with double-checked locking. At construction it fills
 * seven static lookup maps from DspMeTrackerManager, one per group-type criteria.
 * updateUrlsWithParams picks a map by URL substring and takes a lookup key from the request's
 * DATA_OBJECT JSON, or uses the URL itself. It then reports the matching feature id back to
 * DspMeTrackerManager; a key with no entry in the chosen map records nothing.
 */
package com.calvodex.dsp.fileanalysis.objects.metracker;

import com.calvodex.dsp.fileanalysis.component.dashboard.DashboardConstants;
import com.calvodex.dsp.fileanalysis.component.dashboard.DashboardManager;
import com.calvodex.dsp.fileanalysis.objects.dashboard.Dashboard;
import com.calvodex.dsp.fileanalysis.objects.metracker.FileAnalysisMETrackerConstants.GroupTypeCriteria;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.objects.metracker.DspMeTracker;
import com.calvodex.dsp.framework.objects.metracker.DspMeTrackerClickObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class FileAnalysisMETracker implements DspMeTracker {

    /**
     * This module id is passed both when loading feature objects and when recording each click.
     */
    private static final Long MODULE_ID = 2L;
    private static final HashMap<Long, Long> DEFAULT_REPORT_FEATURE_ID_MAP = new HashMap<>();
    private static final HashMap<Long, Long> ONDEMAND_REPORT_FEATURE_ID_MAP = new HashMap<>();
    private static final HashMap<Long, Long> EXPORT_FEATURE_ID_MAP = new HashMap<>();
    private static final HashMap<Long, Long> DASHBOARD_STORAGE_FEATURE_ID_MAP = new HashMap<>();
    private static final HashMap<Long, Long> DASHBOARD_SECURITY_FEATURE_ID_MAP = new HashMap<>();
    /**
     * Keyed by URL string rather than by numeric id, unlike the other maps.
     */
    private static final HashMap<String, Long> SCHEDULE_REPORT_FEATURE_ID_MAP = new HashMap<>();
    private static final HashMap<Long, Long> UI_SCANS_FEATURE_ID_MAP = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger("com.adventnet");
    private static volatile FileAnalysisMETracker instance = null;

    private FileAnalysisMETracker() {
        initialize();
    }

    public static FileAnalysisMETracker getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisMETracker.class) {
                if (instance == null) {
                    instance = new FileAnalysisMETracker();
                }
            }
        }
        return instance;
    }

    private void initialize() {
        try {
            ArrayList<DspMeTrackerClickObject> featureClickList;
            // Each map is keyed by the click object's UVH value and holds its feature id. A later
            // object with the same key overwrites the earlier one.
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.DEFAULT_REPORT);
            for (DspMeTrackerClickObject obj : featureClickList) {
                DEFAULT_REPORT_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.ON_DEMAND_REPORT);
            for (DspMeTrackerClickObject obj : featureClickList) {
                ONDEMAND_REPORT_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.EXPORT_REPORT);
            for (DspMeTrackerClickObject obj : featureClickList) {
                EXPORT_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.DASHBOARD_STORAGE_REPORT);
            for (DspMeTrackerClickObject obj : featureClickList) {
                DASHBOARD_STORAGE_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.DASHBOARD_SECURITY_REPORT);
            for (DspMeTrackerClickObject obj : featureClickList) {
                DASHBOARD_SECURITY_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.SCHEDULE_REPORT);

            for (DspMeTrackerClickObject obj : featureClickList) {
                SCHEDULE_REPORT_FEATURE_ID_MAP.put(obj.getUrl(), obj.getFeatureID());
            }
            featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, GroupTypeCriteria.SCAN);
            for (DspMeTrackerClickObject obj : featureClickList) {
                UI_SCANS_FEATURE_ID_MAP.put(obj.getUvhValue(), obj.getFeatureID());
            }
        } catch (Exception ex) {
            // One exception stops the loading, so every map after the failing call stays empty and
            // its clicks are never counted. The failure is only logged at INFO level.
            LOGGER.log(Level.INFO, "Error while loading Me tracker Id For FileAnalysis module ", ex);
        }
    }

    @Override
    public void updateUrlsWithParams(HttpServletRequest servletRequest) throws Exception {
        // Branches are tested in this order and only the first substring match is handled. A URL
        // that contains none of them records nothing.
        String url = DspMeTrackerManager.getURLString(servletRequest);
        if (url.contains("serverReport/getFileAnalysisReports")) {
            updateClicksWithReportID(servletRequest, FileAnalysisMETracker.DEFAULT_REPORT_FEATURE_ID_MAP);
        } else if (url.contains("serverReport/exportFileAnalysisReport")) {
            updateClicksWithReportID(servletRequest, FileAnalysisMETracker.EXPORT_FEATURE_ID_MAP);
            // Export requests also update the export type count, in addition to the per-report
            // click.
            DspMeTrackerManager.getInstance().updateExportTypeCount(servletRequest);
        } else if (url.contains("reports/generateReport")) {
            updateClicksWithReportID(servletRequest, FileAnalysisMETracker.ONDEMAND_REPORT_FEATURE_ID_MAP);
        } else if (url.contains("fileAnalysis/getFileAnalysisDashboardViews")) {
            updateClicksWithDashboardInfo(servletRequest);
        } else if (url.contains("api/json/scheduleReports/")) {
            // Only schedule-report calls whose DATA_OBJECT has module "fileAnalysis" are counted.
            // The whole URL is the map key, so it must exactly equal a URL loaded for the
            // SCHEDULE_REPORT group.
            JSONObject jsonData = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
            if (jsonData != null && jsonData.optString("module", "").equals("fileAnalysis")) {
                updateClicksWithUrl(url, FileAnalysisMETracker.SCHEDULE_REPORT_FEATURE_ID_MAP);
            }
        }else if (url.contains("fileanalysis/runScan")){
            updateClicksWithScheduleID(servletRequest,FileAnalysisMETracker.UI_SCANS_FEATURE_ID_MAP);
        }
    }

    /**
     * The parameter shadows the static field of the same name. The method works on the map passed
     * in, which the caller sets to that field.
     */
    private void updateClicksWithScheduleID(HttpServletRequest servletRequest, HashMap<Long, Long> UI_SCANS_FEATURE_ID_MAP) {
        Long featureId = null;
        JSONObject dataObjectJSON = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
        // getLong throws a JSONException when SCHEDULE_ID is absent or not numeric, and that
        // exception propagates out of updateUrlsWithParams.
        Long scheduleID = dataObjectJSON.getLong("SCHEDULE_ID");
        if (UI_SCANS_FEATURE_ID_MAP.containsKey(scheduleID)) {
            featureId = UI_SCANS_FEATURE_ID_MAP.get(scheduleID);
        }
        if (featureId != null) {
            DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureId);
        }
    }

    private void updateClicksWithUrl(String url, HashMap<String, Long> SCHEDULE_REPORT_FEATURE_ID_MAP) {
        Long featureID = null;
        if (SCHEDULE_REPORT_FEATURE_ID_MAP.containsKey(url)) {
            featureID = SCHEDULE_REPORT_FEATURE_ID_MAP.get(url);
        }
        if (featureID != null) {
            DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureID);
        }
    }

    private void updateClicksWithDashboardInfo(HttpServletRequest servletRequest) {
        JSONObject jsonData = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
        // The tab_type returned by the manager selects the storage or the security map; any other
        // tab type records nothing.
        HashMap<String, Object> dashboardInfo = DashboardManager.getInstance().getDashboardObjectAndTabType(jsonData);
        if ((Long) dashboardInfo.get("tab_type") == DashboardConstants.TAB_TYPES.STORAGE.getValue()) {
            updateClicksWithDashboardName(dashboardInfo, DASHBOARD_STORAGE_FEATURE_ID_MAP);
        } else if ((Long) dashboardInfo.get("tab_type") == DashboardConstants.TAB_TYPES.SECURITY.getValue()) {
            updateClicksWithDashboardName(dashboardInfo, DASHBOARD_SECURITY_FEATURE_ID_MAP);
        }
    }

    private void updateClicksWithDashboardName(HashMap<String, Object> dashboardInfo, HashMap<Long, Long> dashboardFeatureIdMap) {
        Long featureID = null;
        // The id of the DASHBOARD_OBJECT entry is the lookup key into the chosen map.
        Dashboard dashboardObject = (Dashboard) dashboardInfo.get("DASHBOARD_OBJECT");
        if (dashboardFeatureIdMap.containsKey(dashboardObject.getDashBoardId())) {
            featureID = dashboardFeatureIdMap.get(dashboardObject.getDashBoardId());
        }
        if (featureID != null) {
            DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureID);
        }
    }

    private void updateClicksWithReportID(HttpServletRequest servletRequest, HashMap<Long, Long> reportIDMap) {
        Long featureId = null;
        JSONObject dataObjectJSON = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
        // Going through toString lets REPORT_ID arrive either as a JSON number or as a numeric
        // string: 17 and "17" both give 17L. A non-numeric value throws a NumberFormatException to
        // the caller.
        Long reportID = Long.parseLong(dataObjectJSON.get("REPORT_ID").toString());
        if (reportIDMap.containsKey(reportID)) {
            featureId = reportIDMap.get(reportID);
        }
        if (featureId != null) {
            DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureId);
        }
    }
}
