/*
 * Measures CPU or memory use for a category attribute, stores it as a reading, and turns stored
 * readings back into display values and chart points. calcAndStoreForPCAttr first resolves the
 * attribute name, then measures. With a location or file name it filters the process list (from
 * ps, or from two wmic samples on Windows); otherwise it measures the JVM's own process. It then
 * upserts the value keyed by attribute, config category and time. fetchTrend and getLastReading
 * read those rows back and pass them through formatValue and toPoint. Values stay integral until
 * display, so a process at 12.5 % is stored as 1250.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Measuring and storing performance counters. A category attribute
 * (FwPerfCounterCategoryAttributeMapping: CATEGORY_ATTRIBUTE_ID, CATEGORY_ID, ATTRIBUTE_NAME) is
 * CPU_USAGE or MEMORY_USAGE of the category's processes; its readings are FwPerfCounterTrend rows
 * (CATEGORY_ATTRIBUTE_ID, CONFIG_CATEGORY_ID, TIME, VALUE), one per day. A CPU value is the
 * percentage in hundredths, a memory value is in bytes.
 */
public class PerfCounterUtil {

    private static final Logger LOGGER = Logger.getLogger(PerfCounterUtil.class.getName());

    /**
     * The ATTRIBUTE_NAME values the code tells apart; any other name, null included, is handled as
     * memory wherever the code branches on CPU_USAGE.
     */
    public static final String CPU_USAGE = "CPU_USAGE";
    public static final String MEMORY_USAGE = "MEMORY_USAGE";

    public static final String ATTRIBUTE_TABLE = "FwPerfCounterCategoryAttributeMapping";
    public static final String TREND_TABLE = "FwPerfCounterTrend";

    /**
     * Pattern handed to TimeUtil.convertEpochToDate for chart point names; it holds no year, so
     * points a year apart get the same name.
     */
    static final String TREND_DATE_FORMAT = "MMM dd";

    /**
     * Measures the attribute of the processes named fileName under location (this server's own
     * process when both are empty), stores it for the time and gives {VALUE, USAGE, TIME,
     * PROCESS_COUNT}; empty when it could not be measured.
     */
    public static JSONObject calcAndStoreForPCAttr(String location, String fileName, String additionalOptions, long catAttributeId, long confCategoryId, long time) {
        JSONObject attrInfo = new JSONObject();
        try {
            // Resolved before measuring, so an unknown id returns the empty object without listing
            // processes, which on Windows includes a one-second sleep.
            String attribute = getAttributeName(catAttributeId);
            if (attribute == null) {
                return attrInfo;
            }
            // measure always computes both CPU and memory; only the slot matching the attribute is
            // kept as the value.
            long[] usage = measure(location, fileName);
            long value = CPU_USAGE.equals(attribute) ? usage[0] : usage[1];
            // Stored before anything is put in attrInfo, so a failing store leaves the returned
            // object empty, while a later formatting failure leaves the reading persisted.
            store(catAttributeId, confCategoryId, time, value);
            attrInfo.put("VALUE", value);
            attrInfo.put("USAGE", formatValue(attribute, value));
            attrInfo.put("TIME", time);
            // usage[2] is 1 when the JVM itself was measured, otherwise the number of matched
            // processes; 0 means nothing matched and VALUE is then 0 as well.
            attrInfo.put("PROCESS_COUNT", usage[2]);
        } catch (Exception e) {
            // Database, ps and wmic failures all end here, so callers get an empty or partly
            // filled object instead of an exception.
            LOGGER.log(Level.WARNING, "Performance counter " + catAttributeId + " not measured", e);
        }
        return attrInfo;
    }

    /**
     * The stored readings between the two times as chart points {name, y, category, USAGE, TIME},
     * oldest first.
     */
    public static JSONArray fetchTrend(long catAttributeId, long confCategoryId, long[] startAndEndTime) {
        JSONArray trend = new JSONArray();
        try {
            // Null for an unknown id, in which case toPoint and formatValue treat every value as
            // memory bytes.
            String attribute = getAttributeName(catAttributeId);
            // Both time bounds are inclusive, so startAndEndTime must hold at least two entries,
            // start first.
            Criteria criteria = new Criteria(Column.getColumn(TREND_TABLE, "CATEGORY_ATTRIBUTE_ID"), catAttributeId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(TREND_TABLE, "CONFIG_CATEGORY_ID"), confCategoryId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn(TREND_TABLE, "TIME"), startAndEndTime[0], QueryConstants.GREATER_EQUAL))
                    .and(new Criteria(Column.getColumn(TREND_TABLE, "TIME"), startAndEndTime[1], QueryConstants.LESS_EQUAL));
            DataObject trendDO = CommonUtil.getPersistence().get(TREND_TABLE, criteria);
            // The TreeMap orders the points by TIME ascending whatever order the rows arrive in;
            // two rows with the same TIME would collapse into the last one read.
            TreeMap<Long, Long> values = new TreeMap<>();
            Iterator<?> rows = trendDO.getRows(TREND_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                values.put(((Number) row.get("TIME")).longValue(), ((Number) row.get("VALUE")).longValue());
            }
            for (Map.Entry<Long, Long> entry : values.entrySet()) {
                trend.put(toPoint(attribute, entry.getKey(), entry.getValue()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Trend of performance counter " + catAttributeId + " not read", e);
        }
        return trend;
    }

    /**
     * The latest stored reading as {VALUE, USAGE, TIME}; empty when there is none.
     */
    public static JSONObject getLastReading(long catAttributeId, long confCategoryId) {
        JSONObject attrInfo = new JSONObject();
        try {
            String attribute = getAttributeName(catAttributeId);
            DataObject trendDO = CommonUtil.getPersistence().get(TREND_TABLE,
                    new Criteria(Column.getColumn(TREND_TABLE, "CATEGORY_ATTRIBUTE_ID"), catAttributeId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn(TREND_TABLE, "CONFIG_CATEGORY_ID"), confCategoryId, QueryConstants.EQUAL)));
            // Scans every row of this attribute and category and keeps the largest TIME; with a
            // tie the first row read stays, because the comparison is strict.
            Row latest = null;
            Iterator<?> rows = trendDO.getRows(TREND_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (latest == null || ((Number) row.get("TIME")).longValue() > ((Number) latest.get("TIME")).longValue()) {
                    latest = row;
                }
            }
            if (latest != null) {
                long value = ((Number) latest.get("VALUE")).longValue();
                attrInfo.put("VALUE", value);
                attrInfo.put("USAGE", formatValue(attribute, value));
                // TIME goes in as the raw column object here, while calcAndStoreForPCAttr puts a
                // long.
                attrInfo.put("TIME", latest.get("TIME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Last reading of performance counter " + catAttributeId + " not read", e);
        }
        return attrInfo;
    }

    /**
     * Builds one chart point. y is the number in display units: CPU hundredths divided by 100
     * (1250 gives 12.5), or memory converted to MB and rounded to two decimals by scaling by 100,
     * rounding and scaling back. category holds the formatted text and USAGE the raw stored
     * integer.
     */
    static JSONObject toPoint(String attribute, long time, long value) {
        JSONObject point = new JSONObject();
        point.put("name", TimeUtil.convertEpochToDate(TREND_DATE_FORMAT, time));
        point.put("y", CPU_USAGE.equals(attribute) ? value / 100.0 : Math.round(GenericHandlerUtil.convertBytesToMB(value) * 100.0) / 100.0);
        point.put("category", formatValue(attribute, value));
        point.put("USAGE", value);
        point.put("TIME", time);
        return point;
    }

    /**
     * "12.5 %" for CPU, "1.20 GB" for memory.
     */
    public static String formatValue(String attribute, long value) {
        if (CPU_USAGE.equals(attribute)) {
            // Locale.ENGLISH keeps a dot as the decimal separator on any server locale; for
            // example 1250 hundredths gives 12.5 and the text "12.5 %".
            return String.format(Locale.ENGLISH, "%.1f %%", value / 100.0);
        }
        // Any attribute other than CPU_USAGE is shown as a byte size with two decimals.
        return GenericHandlerUtil.convertSizeForDisplay(String.valueOf(value), "0.00");
    }

    /**
     * The whole number a text starts with ("47.3 %" gives 47), 0 when there is none.
     */
    public static int leadingInt(String text) {
        // Cuts at the first dot, space, percent sign or slash and parses what precedes it: "12.5
        // %" gives "12" and 12, "1.20 GB" gives 1. Null becomes "", which fails parsing and
        // returns 0, as does text starting with a separator or a letter.
        String digits = text == null ? "" : text.trim().split("[\\. %/]")[0];
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null when no mapping row has this id; database errors propagate to the caller.
     */
    public static String getAttributeName(long catAttributeId) throws Exception {
        DataObject attributeDO = CommonUtil.getPersistence().get(ATTRIBUTE_TABLE,
                new Criteria(Column.getColumn(ATTRIBUTE_TABLE, "CATEGORY_ATTRIBUTE_ID"), catAttributeId, QueryConstants.EQUAL));
        Row row = attributeDO.getFirstRow(ATTRIBUTE_TABLE);
        return row == null ? null : (String) row.get("ATTRIBUTE_NAME");
    }

    /**
     * Upserts one reading: a row with the same attribute, category and exact TIME gets its VALUE
     * overwritten; otherwise a new row is added. Repeating a call for the same time therefore
     * replaces the reading rather than duplicating it.
     */
    static void store(long catAttributeId, long confCategoryId, long time, long value) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject trendDO = persistence.get(TREND_TABLE, new Criteria(Column.getColumn(TREND_TABLE, "CATEGORY_ATTRIBUTE_ID"), catAttributeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TREND_TABLE, "CONFIG_CATEGORY_ID"), confCategoryId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(TREND_TABLE, "TIME"), time, QueryConstants.EQUAL)));
        Row row = trendDO.getFirstRow(TREND_TABLE);
        if (row == null) {
            row = new Row(TREND_TABLE);
            row.set("CATEGORY_ATTRIBUTE_ID", catAttributeId);
            row.set("CONFIG_CATEGORY_ID", confCategoryId);
            row.set("TIME", time);
            row.set("VALUE", value);
            trendDO.addRow(row);
        } else {
            row.set("VALUE", value);
            trendDO.updateRow(row);
        }
        // A single update writes either the added or the changed row.
        persistence.update(trendDO);
    }

    /**
     * {CPU percentage in hundredths, memory bytes, process count} of the matching processes.
     */
    static long[] measure(String location, String fileName) throws Exception {
        // The JVM itself is measured only when both location and fileName are null or empty; if
        // either is given, the process list is filtered instead.
        if ((location == null || location.isEmpty()) && (fileName == null || fileName.isEmpty())) {
            return measureOwnProcess();
        }
        List<long[]> samples = new ArrayList<>();
        for (ProcessInfo process : listProcesses()) {
            if (matches(process.path, location, fileName)) {
                samples.add(new long[] { process.cpuHundredths, process.memoryBytes });
            }
        }
        // Sums over every matched process: two processes at 12.5 % and 3 % give 1250 + 300 = 1550.
        // With no match the result is {0, 0, 0}.
        long cpu = 0;
        long memory = 0;
        for (long[] sample : samples) {
            cpu += sample[0];
            memory += sample[1];
        }
        return new long[] { cpu, memory, samples.size() };
    }

    static long[] measureOwnProcess() {
        long cpu = 0;
        // getProcessCpuLoad is a fraction from 0 to 1, scaled by 10000 into hundredths of a
        // percent (0.125 gives 1250). A negative value means the load is unavailable and becomes
        // 0, as does a bean without that method.
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad();
            cpu = load < 0 ? 0 : Math.round(load * 10000);
        }
        Runtime runtime = Runtime.getRuntime();
        // Memory here is the JVM heap in use (total minus free), not a resident size as read from
        // ps or wmic.
        return new long[] { cpu, runtime.totalMemory() - runtime.freeMemory(), 1 };
    }

    /**
     * Whether the executable is fileName (without extension, any case) and lies under location.
     */
    static boolean matches(String path, String location, String fileName) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File executable = new File(path);
        // Only the last path element is compared, lower-cased and with a trailing .exe stripped on
        // both sides, so "Java.EXE" matches the fileName "java".
        String name = executable.getName().toLowerCase(Locale.ENGLISH).replaceAll("\\.exe$", "");
        if (fileName != null && !fileName.isEmpty() && !name.equals(fileName.toLowerCase(Locale.ENGLISH).replaceAll("\\.exe$", ""))) {
            return false;
        }
        // With no location, any executable whose name matches counts, as does any non-empty path
        // when fileName is empty too.
        if (location == null || location.isEmpty()) {
            return true;
        }
        try {
            // Both sides are canonical and lower-cased, and the parent folder is prefix-matched,
            // so the executable may sit in location itself or any folder below it. A path that
            // cannot be resolved gives no match.
            String folder = new File(location).getCanonicalPath().toLowerCase(Locale.ENGLISH);
            String parent = executable.getCanonicalFile().getParent();
            return parent != null && parent.toLowerCase(Locale.ENGLISH).startsWith(folder);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One process as listProcesses reads it. path is the executable path, cpuHundredths uses the
     * same unit as stored CPU readings, and memoryBytes is the resident or working-set size.
     */
    static final class ProcessInfo {
        final String path;
        final long cpuHundredths;
        final long memoryBytes;

        ProcessInfo(String path, long cpuHundredths, long memoryBytes) {
            this.path = path;
            this.cpuHundredths = cpuHundredths;
            this.memoryBytes = memoryBytes;
        }
    }

    /**
     * The running processes with their executable, CPU and resident memory: from ps, or on
     * Windows from two wmic samples a second apart.
     */
    static List<ProcessInfo> listProcesses() throws Exception {
        List<ProcessInfo> processes = new ArrayList<>();
        // An os.name containing "win" selects the wmic route; every other system uses ps.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win")) {
            // Two samples about a second apart. The elapsed time is measured with nanoTime and
            // divided by 100, matching the 100 ns units of the kernel and user times in the
            // samples.
            Map<String, long[]> first = sampleWindows();
            long start = System.nanoTime();
            Thread.sleep(1000);
            Map<String, long[]> second = sampleWindows();
            double elapsed100ns = (System.nanoTime() - start) / 100.0;
            int cores = Runtime.getRuntime().availableProcessors();
            Map<String, String> paths = new HashMap<>();
            // The path is recovered from each "pid|path" key by taking everything after the first
            // '|'.
            for (String key : second.keySet()) {
                paths.put(key, key.substring(key.indexOf('|') + 1));
            }
            for (Map.Entry<String, long[]> entry : second.entrySet()) {
                long[] before = first.get(entry.getKey());
                // A process missing from the first sample, started in between, gets 0 busy time;
                // one that ended before the second sample is not listed at all.
                long busy = before == null ? 0 : entry.getValue()[0] - before[0];
                // Busy time is divided by elapsed time over all cores and scaled by 10000. For
                // example, 5,000,000 busy units over 10,000,000 elapsed on 4 cores gives 0.125, so
                // 1250, or 12.5 % of the machine; negative results clamp to 0.
                long cpu = Math.max(0, Math.round(busy / (elapsed100ns * cores) * 10000));
                processes.add(new ProcessInfo(paths.get(entry.getKey()), cpu, entry.getValue()[1]));
            }
            return processes;
        }
        // The trailing '=' in each column name suppresses the header line, and -ww lifts the width
        // limit so long command lines are not cut.
        for (String line : ProcessUtil.executeAndGetOutput(false, "ps", "-eo", "pcpu=,rss=,args=", "-ww")) {
            // Splits into at most three fields so the command line keeps its inner spaces.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 3) {
                continue;
            }
            try {
                // ps reports CPU in percent (12.5 gives 1250 hundredths) and rss in KiB, which
                // times 1024 gives bytes.
                long cpu = Math.round(Double.parseDouble(parts[0]) * 100);
                long memory = Long.parseLong(parts[1]) * 1024L;
                // The path taken is the first whitespace-delimited word of the command line.
                processes.add(new ProcessInfo(parts[2].split("\\s+")[0], cpu, memory));
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINEST, "ps line skipped: " + line, e);
            }
        }
        return processes;
    }


    /**
     * "pid|path" to {kernel + user time (100 ns), working set bytes}.
     */
    private static Map<String, long[]> sampleWindows() throws Exception {
        Map<String, long[]> sample = new HashMap<>();
        // /format:csv puts a Node column first, followed by the requested columns in the listed
        // order, which is why the fields sit at indices 1 to 5.
        List<String> lines = ProcessUtil.executeAndGetOutput(false, "wmic", "process", "get", "ExecutablePath,KernelModeTime,ProcessId,UserModeTime,WorkingSetSize", "/format:csv");
        for (String line : lines) {
            String[] parts = line.trim().split(",");
            // Blank lines and processes without an executable path are skipped here; the header
            // line gets past this check and is dropped when its fields fail number parsing.
            if (parts.length < 6 || parts[1].isEmpty()) {
                continue;
            }
            try {
                long kernel = Long.parseLong(parts[2]);
                long user = Long.parseLong(parts[4]);
                long workingSet = Long.parseLong(parts[5]);
                // The key joins pid and path, so two running copies of the same executable stay
                // separate entries.
                sample.put(parts[3] + "|" + parts[1], new long[] { kernel + user, workingSet });
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINEST, "wmic line skipped", e);
            }
        }
        return sample;
    }

    /**
     * {system CPU percentage in hundredths, used physical memory bytes, total physical memory
     * bytes}.
     */
    public static long[] getSystemUsage() {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) bean;
            // getSystemCpuLoad is scaled by 10000 like the process load, and a negative value
            // becomes 0; used memory is total minus free physical memory.
            double load = os.getSystemCpuLoad();
            long total = os.getTotalPhysicalMemorySize();
            return new long[] { load < 0 ? 0 : Math.round(load * 10000), total - os.getFreePhysicalMemorySize(), total };
        }
        // Without the com.sun bean, all three figures are 0.
        return new long[] { 0, 0, 0 };
    }
}
