package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries of the monitor data that advanced reports join to their inventory rows. The data of a
 * monitor lies in the statistics tables (POLLID, TTIMEVAL, VAL, MINVALUE, MAXVALUE) under the
 * PolledData entry of its object: POLICYNAME is the monitor of an interface, NAME 'ResponseTime'
 * the response time of a service or URL monitor.
 */
public class AdvReportsMonitorsDataUtil {

    private static final String RX_TRAFFIC = "Interface Rx Traffic";
    private static final String TX_TRAFFIC = "Interface Tx Traffic";

    /** For example 90061 seconds gives "1 Day 1 Hr 1 Min 1 Sec"; units that are 0 are left out. */
    public static String convertSecondsToReadableFormat(Long seconds) {
        if (seconds == null) {
            return "-";
        }
        long[] units = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] names = {"Day", "Hr", "Min", "Sec"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != 0) {
                text.append(text.length() > 0 ? " " : "").append(units[i]).append(' ').append(names[i]).append(units[i] == 1 ? "" : "s");
            }
        }
        return text.length() == 0 ? "0 Secs" : text.toString();
    }

    /**
     * The minimum, maximum and average of each interface monitor per interface (INTERFACENAME),
     * with the interface speeds (IFSPEEDIN, IFSPEEDOUT). The columns are named "<monitor>_MIN",
     * "_MAX" and "_AVG" and added to the headers. The totals are computed from the receive and
     * transmit traffic, which are then read too. Null when no monitor is known.
     */
    public String getInterfacePerformanceQuery(List monitorsList, ReportParams params, List<String> headerList, Map<String, String> monitorColumnHeaders) {
        if (monitorsList == null || monitorsList.isEmpty()) {
            return null;
        }
        Set<String> monitors = new LinkedHashSet<String>();
        for (Object monitor : monitorsList) {
            String name = monitor.toString();
            if ("Total Utilization".equals(name) || "Total Traffic".equals(name)) {
                monitors.add(RX_TRAFFIC);
                monitors.add(TX_TRAFFIC);
            } else if (AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.containsKey(name)) {
                monitors.add(name);
            }
        }
        if (monitors.isEmpty()) {
            return null;
        }
        String statsTable = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow);
        StringBuilder sb = new StringBuilder("SELECT mo.NAME AS INTERFACENAME, si.IFSPEEDIN AS IFSPEEDIN, si.IFSPEEDOUT AS IFSPEEDOUT");
        List<String> policies = new ArrayList<String>();
        for (String monitor : monitors) {
            String policy = monitor.replace("'", "''");
            policies.add("'" + policy + "'");
            String label = NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitor));
            appendAggregate(sb, "MIN", "st.MINVALUE", policy, monitor + "_MIN", headerList, monitorColumnHeaders, label + " $-$Min");
            appendAggregate(sb, "MAX", "st.MAXVALUE", policy, monitor + "_MAX", headerList, monitorColumnHeaders, label + " $-$Max");
            appendAggregate(sb, "AVG", "st.VAL", policy, monitor + "_AVG", headerList, monitorColumnHeaders, label + " $-$Avg");
        }
        sb.append(" FROM PolledData pd INNER JOIN ManagedObject mo ON pd.PARENTOBJ = mo.NAME INNER JOIN SnmpInterface si ON si.NAME = mo.NAME INNER JOIN ")
                .append(statsTable).append(" st ON st.POLLID = pd.ID WHERE pd.POLICYNAME IN (").append(String.join(",", policies))
                .append(") AND (").append(ReportUtil.getTimeBlock(params)).append(") GROUP BY mo.NAME, si.IFSPEEDIN, si.IFSPEEDOUT");
        OpManagerLogger.printLog(4, "Advanced report interface performance query : " + sb);
        return sb.toString();
    }

    private void appendAggregate(StringBuilder sb, String function, String value, String policy, String column,
            List<String> headerList, Map<String, String> monitorColumnHeaders, String label) {
        sb.append(", ").append(function).append("(CASE WHEN pd.POLICYNAME = '").append(policy).append("' THEN ").append(value)
                .append(" END) AS \"").append(column).append('"');
        headerList.add("perfQuery.\"" + column + "\"");
        monitorColumnHeaders.put(column, label);
    }

    /**
     * The average response time (response_time) per service monitor (type "2") or URL monitor
     * (type "1"), by the monitor's MOID (monitorMOID); null for another type or when no table
     * holds the period.
     */
    public String getResponseTimeQueryForURLandService(ReportParams params, String type, List<String> headerList) {
        String monitors;
        if ("2".equals(type)) {
            monitors = "mo.CLASSNAME = 'InetService'";
        } else if ("1".equals(type)) {
            monitors = "mo.NAME IN (SELECT NAME FROM urlobject)";
        } else {
            return null;
        }
        List tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        if (tables.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("SELECT monitorMOID, CAST(ROUND(AVG(val), 0) AS decimal) AS response_time FROM (");
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT mo.MOID AS monitorMOID, st.VAL AS val FROM PolledData pd INNER JOIN ManagedObject mo ON pd.PARENTOBJ = mo.NAME INNER JOIN ")
                    .append(tables.get(i)).append(" st ON st.POLLID = pd.ID WHERE pd.NAME = 'ResponseTime' AND st.VAL != -1 AND ")
                    .append(monitors).append(" AND (").append(ReportUtil.getTimeBlock(params)).append(')');
        }
        sb.append(") AS responseTimes GROUP BY monitorMOID");
        headerList.add("respTimeQuery.response_time");
        return sb.toString();
    }
}
