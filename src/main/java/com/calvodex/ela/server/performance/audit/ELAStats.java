package com.calvodex.ela.server.performance.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;
import com.calvodex.ela.server.logsource.device.util.HardwareInfoUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.unit.ByteSizeValue;
import org.json.JSONArray;
import org.json.JSONObject;

/**
* <code>ELAStats</code> class is used to gather and print statistics related to ELA.
* It collects information about archive configurations, hardware details, JVM statistics, CPU usage,
* memory statistics, installed ME services, schedules, and data retention stats.
* This class also provides methods to format and structure this data in JSON objects for easy logging and monitoring.
 */
public class ELAStats {
    private static final Logger LOGGER = Logger.getLogger("PerformanceStats");

    /**
     * Retrieves details about archive configurations.
     * Depending on the server type (admin or not), fetches either the centralized configuration or a list of sorted configurations.
     * @return JSONArray containing details of archive configurations.
     */
    public static JSONArray getArchiveDetails() {
        JSONArray jsonArray = new JSONArray();
        // An admin server yields a single centralized configuration. Other servers yield one entry
        // per configuration, in the order Container.getConfigsSorted returns.
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            jsonArray.put(ArchiveConfigurationManager.getCentralizedArchiveConfiguration());
        } else {
            List<ArchiveConfiguration> configuration = Container.getConfigsSorted();
            for (ArchiveConfiguration eachConfig : configuration) {
                jsonArray.put(ArchiveConfigurationManager.getArchiveConfiguration(eachConfig.getConfigID()));
            }
        }
        return jsonArray;
    }

    /**
     * Prints detailed archive summary for each device.
     * Includes details like HostId, the effective policy applied, and the total size of archived files.
     */
    public static void printArchiveSummarydetails() {
        JSONArray jsonArray = new JSONArray();
        Set<Long> deviceIDs = Container.getDefaultConfig().getDeviceIDs();
        for (Long deviceId : deviceIDs) {
            JSONObject jsonObject = new JSONObject();
            // Keys keep their trailing space, so readers of this log must match them exactly.
            jsonObject.put("HostId ", deviceId);
            // This resolves the host's config ID to its configuration and records that
            // configuration's name.
            jsonObject.put("Effective Policy applied ", Container.getConfigFromID(Container.getConfigIDForHost(deviceId,true)).getName());
            Criteria hostCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), deviceId, QueryConstants.EQUAL);
            // This sums the SIZE column of SysArchivedFiles for this host and converts the total
            // into a display string.
            jsonObject.put("Total Size ", SizeDisplayConverter.convert(Long.toString(DBUtil.getSumForColumn("SysArchivedFiles", "SIZE", "SIZE", hostCriteria).longValue())));
            jsonArray.put(jsonObject);
        }
        LOGGER.log(Level.INFO, "Archive Summary Details : {0} ", new Object[]{jsonArray});
    }

    /**
     * Retrieves counts of various indices such as log, archive, correlation, and alert indices.
     * @return JSONObject containing the counts of different index types.
     */
    public static JSONObject getIndicesCounts() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Log", ElasticUtils.getIndicesSet(Node.getClient(), "logs_").size());
            obj.put("Archive", ElasticUtils.getIndicesSet(Node.getClient(), "archive_").size());
            obj.put("Correlation", ElasticUtils.getIndicesSet(Node.getClient(), "corr_").size());
            obj.put("Alert", ElasticUtils.getIndicesSet(Node.getClient(), "alerts_").size());
        } catch (Exception e) {
            // On failure the object keeps only the counts fetched before the exception.
            LOGGER.log(Level.INFO, "Exception while fetching indices count", e);
        }
        return obj;
    }

    /**
     * Gathers various machine details including BIOS serial, hardware model, available cores, JVM max heap size, and free disk space.
     * @return JSONObject containing these details.
     */
    public static JSONObject getMachineDetails() {
        JSONObject obj = new JSONObject();
        obj.put("BIOS Serial", HardwareInfoUtil.getBiosSerial().trim());
        obj.put("Hardware Model", HardwareInfoUtil.getHardwareModel().trim());
        obj.put("Hardware Manufacturer", HardwareInfoUtil.getHardwareManufacturer().trim());
        obj.put("Available cores", Runtime.getRuntime().availableProcessors());
        // This divides by 1,000,000 to give decimal megabytes. For example, 2147483648 bytes shows
        // as 2147.483648.
        obj.put("JVM Max Heap Size", Runtime.getRuntime().maxMemory() / 1000000.0);
        obj.put("Free Disk space", LaUtil.getFreeDiskSpace());
        return obj;
    }

    /**
     * Retrieves the count of various schedules like report, correlation, compliance, and import schedules.
     * @return JSONObject containing the counts of different schedule types.
     */
    public static JSONObject getReportSchedulesCount() {
        JSONObject obj = new JSONObject();
        long reportSchedules = DBUtil.getCountLong("ELATableExportSchedules", null);
        long corSchedules = DBUtil.getCountLong("CorrScheduledReports", null);
        // Compliance schedules are the ExportScheduleConfigurations rows whose TABLE_NAME is
        // COMPLIANCE_SCHEDULE.
        long CompSchedules = DBUtil.getCountLong("ExportScheduleConfigurations", new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", QueryConstants.EQUAL));
        // Only import configurations whose SCHEDULE_ID is not -1 are counted.
        long importScheduled = DBUtil.getCountLong("ELAImportLogConfigurations", new Criteria(Column.getColumn("ELAImportLogConfigurations", "SCHEDULE_ID"), -1, QueryConstants.NOT_EQUAL));
        obj.put("REPORT_SCHEDULE", reportSchedules);
        obj.put("CORRELATION_SCHEDULE", corSchedules);
        obj.put("COMPLIANCE_SCHEDULE", CompSchedules);
        obj.put("IMPORT_SCHEDULE", importScheduled);
        return obj;
    }

    /**
     * Gathers data retention stats including retention periods for correlation, alerts, and database.
     * @return JSONObject containing data retention details.
     */
    public static JSONObject getDataRetention() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("CORRELATION_RETENTION", CommonUtil.getSysConfiguration("CORRELATION_RETENTION_PERIOD"));
            Criteria criteria = new Criteria(new Column("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", QueryConstants.EQUAL);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("DataManagementTiming", criteria);
            // This takes TIMESTAMP from the first SYS_DATA_WINDOW row. If any step throws, the
            // keys after it are missing and the partial object is still returned.
            obj.put("DB_RETENTION", dobj.getFirstRow("DataManagementTiming").get("TIMESTAMP"));
            obj.put("ALERT_RETENTION", CommonUtil.getSysConfiguration("ALERT_RETENTION_PERIOD"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return obj;
    }

    /**
     * Retrieves stats related to ELA's CPU usage.
     * @param osMxBean Reference to the operating system bean.
     * @return JSONObject containing CPU usage details for ELA and total system.
     */
    public static JSONObject getELACPUStats(OperatingSystemMXBean osMxBean){
        JSONObject obj = new JSONObject();
        double ELACpu = getLoadPercentage(getCPUMethod("getProcessCpuLoad"), osMxBean);
        double totalCpuUsage = getLoadPercentage(getCPUMethod("getSystemCpuLoad"), osMxBean);
        // This rounds to two decimals. For example, 23.7456 * 100 = 2374.56, which rounds to 2375
        // and gives 23.75. The -1.0 marker stays -1.0.
        obj.put("ELA_CPU_USAGE",(double) (Math.round(ELACpu * 100) / 100.0));
        obj.put("TOTAL_CPU_USAGE", (double) (Math.round(totalCpuUsage * 100) / 100.0));
        return obj;
    }

    /**
     * Computes the load percentage from a given method.
     * @param method The method used to retrieve load data.
     * @param osMxBean Reference to the operating system bean.
     * @return double representing the load percentage, or -1.0 if it is unavailable.
     */
    private  static double getLoadPercentage(Method method, OperatingSystemMXBean osMxBean) {
        if (method != null) {
            double load;
            try {
                // The bean reports a 0..1 fraction, and a negative value means no reading. For
                // example, 0.237 becomes 23.7, while a negative value falls through to -1.0.
                load = ((Double) method.invoke(osMxBean));
                if (load >= 0.0) {
                    return load * 100.0;
                }
            } catch (Exception e) {
                return -1.0;
            }
        }

        return -1.0;
    }

    /**
     * Retrieves a specific CPU method (either for process or system load).
     * @param name The name of the method.
     * @return Method object if found, else null.
     */
    static private Method getCPUMethod(String name) {
        try {
            // The load getters exist only on the com.sun.management subinterface, so they are
            // looked up by reflection. If the class or method is absent this yields null, and
            // getLoadPercentage then reports -1.0.
            return Class.forName("com.sun.management.OperatingSystemMXBean").getMethod(name);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrieves ELA's memory statistics including heap usage, max heap, and non-heap memory details.
     * @param memoryMXBean Reference to the memory bean.
     * @return JSONObject containing ELA's memory statistics.
     */
    public static JSONObject getELAMemoryStats(MemoryMXBean memoryMXBean) {

        MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryMXBean.getNonHeapMemoryUsage();
        JSONObject obj = new JSONObject();
        obj.put("HEAP_USED", new ByteSizeValue(heapUsage.getUsed()));
        // This is a percentage of the max heap. For example, 536870912 used of 2147483648 max
        // gives 25.0.
        obj.put("HEAP_USED_PERCENT", (double) heapUsage.getUsed() / heapUsage.getMax() * 100.0);
        obj.put("MAX_HEAP", new ByteSizeValue(heapUsage.getMax()));
        obj.put("HEAP_COMMITTED", new ByteSizeValue(heapUsage.getCommitted()));
        obj.put("NON_HEAP_COMMITTED", new ByteSizeValue(nonHeapUsage.getCommitted()));
        obj.put("NON_HEAP_USED", new ByteSizeValue(nonHeapUsage.getUsed()));
        return obj;
    }

    /**
     * Retrieves details of installed ME services using PowerShell.
     * It only works on Windows.
     * @return JSONObject containing ME services details.
     */
    public static JSONObject getInstalledMEServices(){
        JSONObject services = new JSONObject();
        // On other operating systems an empty object is returned.
        if(System.getProperty("os.name").contains("Windows")) {
            ArrayList<String> args = new ArrayList<>();
            args.add("Get-Service | where-Object {$_.displayname -like 'CalvoDex*'} | format-List DisplayName,Status");
            BufferedReader reader = null;
            try {
                Process p = ProcessBuilderWrapper.executeCommand("powershell.exe", args);
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                JSONObject service = new JSONObject();
                JSONArray meServices = new JSONArray();
                int dCount = 0;
                // each service is listed as two "key : value" lines (DisplayName, Status)
                while ((line = reader.readLine()) != null) {
                    // Only lines that split into exactly two parts count toward a pair. Blank
                    // separator lines, and lines with no colon or more than one colon, are
                    // skipped.
                    String[] keyVal = line.split(":");
                    if (keyVal.length == 2) {
                        service.put(keyVal[0].trim(), keyVal[1].trim());
                        dCount += 1;
                        // Every second counted line completes one service. A trailing lone line is
                        // never added.
                        if (dCount == 2) {
                            meServices.put(service);
                            service = new JSONObject();
                            dCount = 0;
                        }
                    }
                }
                services.put("Services", meServices);
                // stderr is read only after stdout reaches end of stream. Its trimmed lines are
                // joined with no separator.
                reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String eLine;
                StringBuilder error = new StringBuilder();
                while ((eLine = reader.readLine()) != null) {
                    error.append(eLine.trim());
                }
                if (error.length() > 0) {
                    services.put("Powershell Error", error.toString());
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while getting ME services", e);
                // On an exception the result may hold only this error key, without "Services".
                services.put("Powershell Error", e.getMessage());
            } finally {
                try {
                    // reader is reassigned to the stderr reader, so only that one is closed here
                    // once it has been opened.
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    // A failure to close is only logged and does not change the returned object.
                    LOGGER.log(Level.INFO, "", e);
                }
            }
        }
        return services;
    }

}
