/*
 * Builds the JSON payloads for a log-flow dashboard: fetchCurrent gives per-category event counts
 * and device summaries for today, and fetchTrend gives column-chart data over a time range. Both
 * query ELALFUtil for three log format types, Windows, syslogs and other logs, each with its own
 * set of collector type IDs, and label them with localized bundle strings. Failures are logged and
 * whatever has been built so far is returned instead of throwing.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.composite;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.server.settings.util.LogSourcesInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELALogFlowFetch {

    private static ProductBundle bundle = ProductBundle.getInstance();
    private static final Logger LOGGER = Logger.getLogger(ELALogFlowFetch.class.getName());

    /**
     * When isToday is false nothing is fetched and only handleEmptyState true is returned.
     * Otherwise the result holds a logTypes array of four entries, Windows, syslogs, other logs
     * and a total, plus handleEmptyState false; an exception before the end leaves neither key
     * present.
     */
    public static JSONObject fetchCurrent(boolean isToday) {
        JSONObject logFlowCount = new JSONObject();
        JSONArray logTypes = new JSONArray();
        JSONArray sysLogdeviceType = new JSONArray();
        JSONArray otherDeviceType = new JSONArray();
        JSONArray winAgentType = new JSONArray();
        JSONObject window = new JSONObject();
        JSONObject syslog = new JSONObject();
        JSONObject otherLog = new JSONObject();
        if (isToday) {
            try {
                // Windows is fetched as local and remote separately because the remote figure is
                // also shown alone as the Windows Agent row; the category count is their sum.
                long localWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID()}, false);
                long remoteWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS, new long[]{LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, false);
                long syslogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.SYSLOGS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID(), LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, false);
                // Other logs use the JDK and native collector types, while Windows and syslogs use
                // native and remote native.
                long otherLogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.OTHERLOGS, new long[]{LCCommonDataProvider.getJdkCollectortypeID(), LCCommonDataProvider.getNativeCollectorTypeID()}, false);
                // These tallies stay 0 for any category whose device string is "-", so that
                // category adds nothing to the total row.
                int winActiveCount = 0;
                int winCount = 0;
                int syslogActiveCount = 0;
                int syslogCount = 0;
                int otherActiveCount = 0;
                int otherCount = 0;
                String windowDeviceCount = LogSourcesInfo.getLogSource(LogSourcesInfo.getCategoryId("WINDOWS"));
                String syslogDeviceCount = LogSourcesInfo.getLogSource(LogSourcesInfo.getCategoryId("SYSLOG"));
                // Other logs merge the OTHERS and THREAT categories into one device count string.
                String otherDeviceCount = LogSourcesInfo.getLogSources(LogSourcesInfo.getCategoryId("OTHERS"),LogSourcesInfo.getCategoryId("THREAT"));

                window.put("icon", "windows");
                window.put("TITLE", bundle.getString("ela.common.text.windows"));
                window.put("count", (localWin+remoteWin));
                window.put("DEVICE_COUNT", windowDeviceCount);
                // "-" means no device figures; otherwise the string is "active/total", so "3/5"
                // gives 3 active of 5, and a non-numeric part throws NumberFormatException and
                // aborts the whole result.
                if (!windowDeviceCount.equals("-")) {
                    winActiveCount = Integer.parseInt((windowDeviceCount.split("/"))[0]);
                    winCount = Integer.parseInt((windowDeviceCount.split("/"))[1]);
                    window.put("subList",true);
                    winAgentType.put(new JSONObject().put("EPS", remoteWin).put("NAME", "Windows Agent").put("COUNT", LogSourcesInfo.getWinAgentLogSource()));
                    window.put("device",winAgentType);
                }
                logTypes.put(window);

                syslog.put("icon", "syslogs");
                syslog.put("TITLE", bundle.getString("ela.common.text.syslogs"));
                syslog.put("count", syslogs);
                syslog.put("DEVICE_COUNT", syslogDeviceCount);
                if (!syslogDeviceCount.equals("-")) {
                    
                    syslogActiveCount = Integer.parseInt((syslogDeviceCount.split("/"))[0]);
                    syslogCount = Integer.parseInt((syslogDeviceCount.split("/"))[1]);
                    // The syslog sublist is the per-type breakdown for the SYSLOG category.
                    sysLogdeviceType = LogSourcesInfo.getSysLogTypeAndCount(LogSourcesInfo.getCategoryId("SYSLOG"));
                    syslog.put("subList",true);
                    syslog.put("device",sysLogdeviceType);
                }
                logTypes.put(syslog);

                otherLog.put("icon", "otherlogs");
                otherLog.put("TITLE", bundle.getString("ela.common.text.otherlogs"));
                otherLog.put("count", otherLogs);
                otherLog.put("DEVICE_COUNT", otherDeviceCount);
                if (!otherDeviceCount.equals("-")) {
                        
                    otherActiveCount = Integer.parseInt((otherDeviceCount.split("/"))[0]);
                    otherCount = Integer.parseInt((otherDeviceCount.split("/"))[1]);
                    otherDeviceType = LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("OTHERS"));
                    JSONArray darkWebLogSource = LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("THREAT"));
                    // THREAT rows are appended after the OTHERS rows so both show under the single
                    // other-logs entry.
                    for(int i=0 ; i<darkWebLogSource.length() ; i++){
                        otherDeviceType.put(darkWebLogSource.get(i));
                    }

                    otherLog.put("subList" ,true);
                    otherLog.put("device" ,otherDeviceType);
                }
                logTypes.put(otherLog);

                // Java adds the three int active counts before reaching the string, so this is a
                // sum, not joined digits: "3/5", "-" and "1/2" give "4/7".
                String totalLog = winActiveCount + syslogActiveCount + otherActiveCount + "/" + (winCount + syslogCount + otherCount);
                // The total event count includes all four figures even when a category's device
                // string is "-".
                logTypes.put(new JSONObject().put("TITLE", bundle.getString("ela.common.text.totallogs")).put("count", (localWin + remoteWin + syslogs + otherLogs)).put("DEVICE_COUNT", totalLog));

                logFlowCount.put("logTypes", logTypes);
                logFlowCount.put("handleEmptyState", false);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occurred in fetchLFCurrent", e);
            }
        } else {
            logFlowCount.put("handleEmptyState", true);
        }
        return logFlowCount;
    }

    /**
     * startAndEndTime is passed unchanged to each getLFTrend call. The returned object ends up
     * carrying only chartData; the per-series objects go into trend, which GenericHandlerUtil
     * turns into column-chart data.
     */
    public static JSONObject fetchTrend(long[] startAndEndTime){
        JSONObject lfDetails = new JSONObject();
        // Seventeen fixed colors picked modulo their count; only indices 0 to 2 are reached here.
        JSONArray defaultColors = (new JSONArray()).put("#00DAF3").put("#009EE2").put("#0074AB").put("#316abf").put("#517da3").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158").put("#484848");
        try{
            // color counts categories, not added series, so each category keeps a fixed color
            // (Windows 0, syslogs 1, other logs 2) even when an earlier one is skipped; flag
            // records whether any series was added.
            int color=0,flag=0;
            JSONArray trend = new JSONArray();

            JSONArray data = ELALFUtil.getLFTrend(LogFormats.LogFormatType.WINDOWS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID(),LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, startAndEndTime);
            if(data.length()!=0){
                lfDetails.put("data", data);
                lfDetails.put("name", bundle.getString("ela.common.text.windows"));
                lfDetails.put("color", defaultColors.get(color % defaultColors.length()));
                trend.put(lfDetails);
                flag = 1;
                // A fresh object is needed because the one just put into trend is held there by
                // reference.
                lfDetails = new JSONObject();
            }
            color++;

            data = ELALFUtil.getLFTrend(LogFormats.LogFormatType.SYSLOGS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID(),LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, startAndEndTime);
            if(data.length()!=0){
                lfDetails.put("data", data);
                lfDetails.put("name", bundle.getString("ela.common.text.syslogs"));
                lfDetails.put("color", defaultColors.get(color % defaultColors.length()));
                trend.put(lfDetails);
                flag = 1;
                lfDetails = new JSONObject();
            }
            color++;

            data = ELALFUtil.getLFTrend(LogFormats.LogFormatType.OTHERLOGS, new long[]{LCCommonDataProvider.getJdkCollectortypeID(),LCCommonDataProvider.getNativeCollectorTypeID()}, startAndEndTime);
            // Other logs are added even with empty data when neither earlier category had data, so
            // the chart always gets at least one series.
            if(flag==0 || data.length()!=0){
                lfDetails.put("data",data);
                lfDetails.put("name",bundle.getString("ela.common.text.otherlogs"));
                lfDetails.put("color",defaultColors.get(color % defaultColors.length()));
                trend.put(lfDetails);
                lfDetails = new JSONObject();
            }

            JSONArray categories = GenericHandlerUtil.getChartCategories(trend, false);
            LOGGER.log(Level.INFO,"ELALogFlow trend details"+trend);
            // lfDetails was replaced after the last added series, so at this point it holds only
            // chartData.
            lfDetails.put("chartData",GenericHandlerUtil.getGraphData(trend, categories, "column", "EVENT_COUNT"));
        }
        catch (Exception ex)
        {
            // On failure the caller gets whatever lfDetails holds at that moment, possibly empty
            // and without chartData.
            LOGGER.log(Level.WARNING, "Exception occurred in fetchLFTrend", ex);
        }
        return lfDetails;
    }
}
