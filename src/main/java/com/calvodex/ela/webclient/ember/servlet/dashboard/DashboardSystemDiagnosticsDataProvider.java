/*
 * Builds the data for one tab of the dashboard's system-diagnostics panel. getDataModel reads the
 * tab id and a start/end date pair from the request JSON, turns the dates into epochs, and looks
 * up the tab whose name picks the fetcher. "Current" tabs fetch a snapshot, passing a flag for
 * whether today falls inside the range. "Trend" tabs fetch over the whole range and keep only the
 * chartData part. The result is written back into the same request object under DATA, and that
 * object is returned.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers.PerfCounterFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.SystemDiagnosticsTabs;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.composite.ELADUFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.composite.ELALogFlowFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data provider for dashboard system diagnostics module.
 */
public class DashboardSystemDiagnosticsDataProvider implements ComponentDataProvider {

    private static final Logger LOGGER = Logger.getLogger(DashboardSystemDiagnosticsDataProvider.class.getName());
    private boolean isDataAvailable = true;

    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    /**
     * Mutates and returns the incoming jsonObject rather than building a new one. Any exception,
     * such as a missing componentId or DATE key, is logged and swallowed, so the caller gets the
     * object back without a new DATA entry. A tab name that matches no case also adds nothing.
     */
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) {

        try {
            Long tab_id = jsonObject.getLong("componentId");
            String start = jsonObject.getJSONObject("DATE").getString("startDate");
            String end = jsonObject.getJSONObject("DATE").getString("endDate");
            long startTime = SystemDiagnosticsUtil.getEpochForDate(start, "yyyy-MM-dd HH:mm:ss");
            long endTime = SystemDiagnosticsUtil.getEpochForDate(end, "yyyy-MM-dd HH:mm:ss");
            long todayEpoch = TimeUtil.getTodayEpoch();
            // Inclusive on both ends. With start 1000, end 5000 and today 3000 the flag is true,
            // while today 6000 makes it false. Only the "current" tabs use this flag.
            boolean isToday = (startTime <= todayEpoch && todayEpoch <= endTime);
            // Looked up before the switch, although only the CPU and memory cases call it.
            PerfCounterProductHandler pcProductHandler = (PerfCounterProductHandler) ObjectFactory.getInstance().getImpl("PERFCOUNTER_PRODUCT_HANDLER_IMPL");
            SystemDiagnosticsTabs tab = SystemDiagnosticsTabs.getDiagnosticsTabFromTabID(tab_id);

            // The case labels must match the tab names exactly, since a name with no case falls
            // through and nothing is put.
            switch (tab.getTabName()) {
                case "DISK_USAGE": {
                    // Current-value tabs pass only the isToday flag, never the start and end
                    // times.
                    jsonObject.put("DATA", ELADUFetch.fetchCurrent(isToday));
                    break;
                }
                case "LOG_DETAILS": {
                    jsonObject.put("DATA", ELALogFlowFetch.fetchCurrent(isToday));
                    break;
                }
                case "CPU_CURR": {
                    JSONObject data = PerfCounterFetch.fetchCurrentAttribute("CPU_USAGE", isToday);
                    // CPU and memory snapshots come back as raw attribute data, and the product
                    // handler turns them into graph JSON. The disk and log-flow fetchers' results
                    // are put as they are.
                    jsonObject.put("DATA", pcProductHandler.getCurrentAttrGraphJSON(data));
                    break;
                }
                case "MEM_CURR": {
                    JSONObject data = PerfCounterFetch.fetchCurrentAttribute("MEMORY_USAGE", isToday);
                    jsonObject.put("DATA", pcProductHandler.getCurrentAttrGraphJSON(data));
                    break;
                }
                case "DU_TREND": {
                    // Trend tabs pass [startTime, endTime] and keep only chartData. Removing
                    // spacingBottom and marginBottom from its chart object leaves those bottom
                    // settings unset in what is returned. Every trend case repeats these same
                    // steps.
                    JSONObject data = ELADUFetch.fetchTrend(new long[]{startTime, endTime}).getJSONObject("chartData");
                    data.getJSONObject("chart").remove("spacingBottom");
                    data.getJSONObject("chart").remove("marginBottom");
                    jsonObject.put("DATA", data);
                    break;
                }
                case "CPU_TREND": {
                    // For CPU and memory, the raw trend array is first converted to graph JSON for
                    // the same attribute name, and only then is chartData extracted.
                    JSONArray trend = PerfCounterFetch.fetchAttributeTrend("CPU_USAGE", new long[]{startTime, endTime});
                    JSONObject data = pcProductHandler.convertTrendAttrToGraphJSON(trend, "CPU_USAGE").getJSONObject("chartData");
                    data.getJSONObject("chart").remove("spacingBottom");
                    data.getJSONObject("chart").remove("marginBottom");
                    jsonObject.put("DATA", data);
                    break;
                }
                case "MEM_TREND": {
                    JSONArray trend = PerfCounterFetch.fetchAttributeTrend("MEMORY_USAGE", new long[]{startTime, endTime});
                    JSONObject data = pcProductHandler.convertTrendAttrToGraphJSON(trend, "MEMORY_USAGE").getJSONObject("chartData");
                    data.getJSONObject("chart").remove("spacingBottom");
                    data.getJSONObject("chart").remove("marginBottom");
                    jsonObject.put("DATA", data);
                    break;
                }
                case "LF_TREND": {
                    JSONObject data = ELALogFlowFetch.fetchTrend(new long[]{startTime, endTime}).getJSONObject("chartData");
                    data.getJSONObject("chart").remove("spacingBottom");
                    data.getJSONObject("chart").remove("marginBottom");
                    jsonObject.put("DATA", data);
                    break;
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, at INFO; the full stack trace goes to standard
            // error.
            LOGGER.log(Level.INFO, "Exception while retrieving data for dashboard sys-panel tab: {0}", e.getMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }
}
