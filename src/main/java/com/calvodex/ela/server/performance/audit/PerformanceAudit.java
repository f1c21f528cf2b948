/*
 * Gathers and logs periodic performance and usage diagnostics for the log server, and computes log
 * flow rates from shared static counters. A single lazily created instance is run as a Runnable.
 * Each run logs hourly log counts along with JVM, schedule, retention, cache, correlation and
 * search-cluster stats. It adds generic inventory stats on the first run and then about every
 * twelve hours. getLogRate and getLogRateFromDB both drain the syslog server's counter into
 * packetCount and logHourCount and move startTime, so they share one sampling window with
 * getExceededLogHourRate, which reads getLogRate's hourly field.
 */
package com.calvodex.ela.server.performance.audit;

import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.lc.RecordStore;
import com.adventnet.sa.server.lc.SyslogServer;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.ela.server.correlation.auditdata.CorrelationDiagnosticsData;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectionStats;
import com.calvodex.ela.server.logflowrate.LogFlowRateUtil;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.performance.cpu.CPUUtil;
import com.calvodex.ela.server.performance.cpu.RecordReaderSystemTimeUsage;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.zoho.za.dae.schedule.ESClusterStats;
import com.zoho.za.dae.utils.DAEUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PerformanceAudit implements Runnable{

    private static final Logger LOGGER = Logger.getLogger(PerformanceAuditConstants.PERFORMANCE_AUDIT_LOGGER_NAME);
    private static OperatingSystemMXBean osMxBean;
    private static MemoryMXBean memoryMXBean;
    private static PerformanceAudit instance = null;
    private static boolean isAdminServer = false;
    /**
     * startTime marks the last rate sample, startHourTime the start of the hourly window set by
     * run, and initialTime the last generic-stats print; packetCount keeps growing across calls,
     * while logHourCount is cleared on each run.
     */
    private static long startTime, startHourTime, initialTime,packetCount=0, logHourCount=0;
    /**
     * Holds the remote Windows count seen at the previous getLogRateFromDB call, so that only the
     * increase since then is added.
     */
    private static  long agentPrevCount=0;
    /**
     * Last computed exceeded rate, returned unchanged between five-minute recomputations.
     */
    private int prevLogHourRate=0;

    /**
     * Stamps all three timestamps with the same instant, which makes the first run print generic
     * stats; it also caches the admin-server role and the two MX beans.
     */
    private PerformanceAudit() {
        initialTime = System.currentTimeMillis();
        startTime=initialTime;
        startHourTime= initialTime;
        isAdminServer = DistributedSystemProperties.getInstance().isAdminServer();
        memoryMXBean = ManagementFactory.getMemoryMXBean();
        osMxBean = ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * Creates the instance on the first call only, so the constructor's timestamps come from that
     * first call.
     */
    public static PerformanceAudit getInstance() {
        if (instance == null) {
            instance = new PerformanceAudit();
        }
        return instance;
    }

    @Override
    public void run() {
        try {
            // True on the first run, when both stamps are equal, or once 43,200,000 ms (12 hours)
            // separate the hourly marker from the last generic print.
            if ((startHourTime - initialTime == 0) || (startHourTime - initialTime >= (12 * 60 * 60 * 1000))) {
                printPreviousDayEventStats();
                printELAGenericStats();
                initialTime = System.currentTimeMillis();
                // The archive summary is skipped on the admin server.
                if (!isAdminServer){
                    ELAStats.printArchiveSummarydetails();
                }
            }
            // Hourly counters and the syslog counter are cleared before logging, so counts sampled
            // earlier are dropped from the new window.
            logHourCount=0;
            agentPrevCount=0;
            SyslogServer.resetlogCounter();            
            // Must come before ELALFUtil.resetLogCounter and before startHourTime moves, because
            // it reads those counters and the elapsed hour.
            printLogCount(System.currentTimeMillis() - startHourTime);
            ELALFUtil.resetLogCounter();
            startHourTime= System.currentTimeMillis();
            printELAJVMStats();
            printReportScheduleCount();
            printDataRetention();
            printCachedRecordStatus();
            printCorrelationStats();
            if(!DistributedSystemProperties.getInstance().isAdminServer()){
                ESClusterStats.logESStats();
            }
            LOGGER.log(Level.INFO, RecordReaderSystemTimeUsage.printStats());
            CPUUtil.generateThreadDump(true);
        } catch(Exception e) {
            // Any failure ends this cycle early and is logged at INFO, so the later stats in this
            // run are skipped.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    public void  printELAGenericStats(){
        JSONObject log = new JSONObject();
        JSONObject temp = new JSONObject();
        temp.put("WMI", ELADeviceUtil.getWMIDeviceCount());
        temp.put("Syslog", ELADeviceUtil.getSyslogDeviceCount());
        // Indexes 0 to 3 hold the Windows agent, Linux agent, Windows FIM and SQL collector
        // counts, in that order.
        int[] agentCount = LogCollectionStats.getLogCollectorsCount();
        temp.put("Win Agent", agentCount[0]);
        temp.put("Linux Agent", agentCount[1]);
        temp.put("Win FIM", agentCount[2]);
        temp.put("SQL", agentCount[3]);
        log.put("Number of LogCollectors", temp);
        log.put("Custom Patterns", ClpApi.getTotalPatternCount());
        log.put("LogForwarding Enabled", LogForwardHandler.getInstance().isAnyProfileEnabled(new String[]{"syslogforwarder"}));
        log.put("ES Path", DAEUtils.getESPath());
        log.put("Archive Details", ELAStats.getArchiveDetails());
        log.put("Machine Details", ELAStats.getMachineDetails());
        log.put("Number of indices", ELAStats.getIndicesCounts());
        log.put("ME services",ELAStats.getInstalledMEServices());
        // RAM size is added only when the os.name property contains "Windows".
        if(System.getProperty("os.name").contains("Windows")){
            log.put("Total RAM in MB",MemoryManagement.getSystemRamSizeinMB());
        }
        LOGGER.log(Level.INFO, "ELA Generic Stats : {0}", log.toString());

    }
    public void printPreviousDayEventStats(){
        LOGGER.log(Level.INFO,"Previous Day Log Count : {0}",LogCollectionStats.getPreviousDayEventStats().toString());
    }

    public static void printLogCount(long timediff){
        LOGGER.log(Level.INFO, "Local Windows Count : {0}, Remote Windows Count : {1}, Syslogs Count : {2}", new Object[]{ELALFUtil.localWinCount.get(), ELALFUtil.remWinCount.get(), ELALFUtil.syslogCount.get()});
        LOGGER.log(Level.INFO, "LogFlowRate for the past hour : {0}", LogCollectionStats.getFlowRateDetailsForCurHour(timediff));
        LOGGER.log(Level.INFO, "METrack data for LogFlow: {0}", ELALFUtil.getLoggerDataForLF());
    }

    public void printELAJVMStats() {
        LOGGER.log(Level.INFO, "ELA CPU STATS : {0}", ELAStats.getELACPUStats(osMxBean).toString());
        LOGGER.log(Level.INFO, "ELA MEMORY STATS : {0}", ELAStats.getELAMemoryStats(memoryMXBean).toString());
    }

    public void printReportScheduleCount() {
        LOGGER.log(Level.INFO, "Schedules and Rules : {0}", ELAStats.getReportSchedulesCount().toString());
    }

    public void printDataRetention(){
        LOGGER.log(Level.INFO,"Data Retention : {0}", ELAStats.getDataRetention().toString());
    }
    public void printIsATAStatus(){
        LOGGER.log(Level.INFO,"is Advanced Threat Analytics enabled : {0}",L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled());
    }

    public void printCachedRecordStatus(){
        try {
            // requireNonNull throws when list() returns null, for example when the directory is
            // missing, and the empty catch then skips the log line; the size is entries times
            // 47.8, so 10 entries log 478.0.
            int count = Objects.requireNonNull(RecordStore.CACHE_DIR.list()).length;
            LOGGER.log(Level.INFO, "cached record count : {0} Folder size {1} Mb", new Object[]{count,count * 47.8});
        }catch(Exception e){

        }
    }
    /**
     * Returns the hourly logs-per-second rate only when it exceeds the maxFlowRate system property
     * (default 5000), otherwise 0; on the admin server it always returns 0.
     */
    public int getExceededLogHourRate(){
        int logHourRate =0;
        if(!isAdminServer) {
            logHourRate = prevLogHourRate;
            // Recompute only when at least 5 minutes have passed since the last sample.
            if ((System.currentTimeMillis() - startTime) >= 300000) {
                try {
                    // getLogRate moves startTime to now, so the next recomputation waits another
                    // five minutes.
                    String logRateStr = getLogRate();
                    LOGGER.log(Level.FINER,"logRateStr = {0} & System.getProperty(maxFlowRate) = {1}",new Object[]{logRateStr,System.getProperty("maxFlowRate", "5000")});
                    // The fifth field of the log rate string is the hourly rate.
                    logHourRate = Integer.parseInt(logRateStr.split(",")[4]);
                    // Example: an hourly field of 6200 with the default limit of 5000 stays 6200,
                    // while 4000 becomes 0.
                    if(Integer.parseInt(System.getProperty("maxFlowRate", "5000")) >= logHourRate){
                        logHourRate = 0;
                    }
                    prevLogHourRate = logHourRate;
                } catch (Exception e) {
                   // If the rate string fails to parse, the cached value is returned unchanged.
                   LOGGER.log(Level.INFO,"Exception while getExceededLogHourRate : ", e);
                }
            }
        }
        return logHourRate;
    }

    /**
     * Builds seven comma-separated fields: previous-hour rate, previous-hour count, localized hour
     * label, cumulative packets, current-hour rate, localized elapsed time and elapsed
     * milliseconds.
     */
    public String getLogRateFromDB() throws DataAccessException {
        long currentTime = System.currentTimeMillis();
        long logCount = SyslogServer.getLogCount();
        long previousHourLogCount = LogFlowRateUtil.getPreviousHourLogCount();
        // Per-second rate over 3600 seconds, truncated, so 1800 logs give 0.
        long previousHourLogRate = previousHourLogCount/3600L;

        long timeDiff = currentTime-startHourTime;
        long agentCurCount= ELALFUtil.remWinCount.get();

        packetCount += logCount;
        // Adds the new syslog logs plus the growth of the remote Windows counter since the
        // previous call; for example, 100 syslogs and an agent count going from 450 to 500 add
        // 150.
        logHourCount += ((logCount+agentCurCount)-agentPrevCount);
        // Draining the counter here means a later getLogRate call sees only logs received after
        // this point.
        SyslogServer.resetlogCounter();

        startTime=currentTime;
        agentPrevCount=agentCurCount;

        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        // The duration text is split on spaces; numeric tokens are kept, and each unit word is
        // replaced by its bundle entry under "DataFormater." plus the word, so a unit without an
        // entry throws MissingResourceException.
        String strHourDiff = new DefaultDataFormatter().formatDuration((int) timeDiff / 1000).trim();
        String[] tempTimeDiff = strHourDiff.split(" ");
        String strHourTimeDiff = "";
        for(int i =0 ; i<tempTimeDiff.length ;i++)
        {
            if(tempTimeDiff[i].trim().matches("[0-9]+"))
            {
                strHourTimeDiff = strHourTimeDiff + tempTimeDiff[i] +" ";
            }
            else
            {
                strHourTimeDiff = strHourTimeDiff + bundle.getString("DataFormater."+tempTimeDiff[i])+" ";
            }
        }
        strHourDiff = strHourTimeDiff;

        long currentHourLogRate = 0;
        if(timeDiff != 0){
            // Logs per second; for example, 7200 logs over 3,600,000 ms give 2.
            currentHourLogRate = logHourCount*1000L/timeDiff;
        }

        // A "~" prefix marks a nonzero count whose truncated rate is 0, so 1800 previous-hour logs
        // give "~0".
        String prevHourLogRate = (previousHourLogCount>0 && previousHourLogRate==0)?"~"+previousHourLogRate:Long.toString(previousHourLogRate);
        String curHourLogRate = (logHourCount>0 && currentHourLogRate==0)?"~"+currentHourLogRate:Long.toString(currentHourLogRate);

        String strRate = 	prevHourLogRate+","+
                previousHourLogCount+","+
                bundle.getString("settings.Hour")+","+
                packetCount+","+
                curHourLogRate+","+
                strHourDiff+","+
                timeDiff;

        return strRate;
    }

    /**
     * Returns six comma-separated fields: rate since the last sample, logs in that sample, its
     * localized duration, cumulative packets, hourly rate and localized hourly duration.
     */
    public String getLogRate() {
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime-startTime;
        long hourtimeDiff = currentTime-startHourTime;

        String strTimeDiff = new DefaultDataFormatter().formatDuration((int) timeDiff / 1000).trim();
        String[] tempTimeDiff = strTimeDiff.split(" ");
        String strSecTimeDiff = "";
        for(int i =0 ; i<tempTimeDiff.length ;i++)
        {
            if(tempTimeDiff[i].trim().matches("[0-9]+"))
            {
                strSecTimeDiff = strSecTimeDiff + tempTimeDiff[i] +" ";
            }
            else
            {
                strSecTimeDiff = strSecTimeDiff + bundle.getString("DataFormater."+tempTimeDiff[i])+" ";
            }
        }
        String strHourDiff = new DefaultDataFormatter().formatDuration((int) hourtimeDiff / 1000).trim();
        tempTimeDiff = strHourDiff.split(" ");
        String strHourTimeDiff = "";
        for(int i =0 ; i<tempTimeDiff.length ;i++)
        {
            if(tempTimeDiff[i].trim().matches("[0-9]+"))
            {
                strHourTimeDiff = strHourTimeDiff + tempTimeDiff[i] +" ";
            }
            else
            {
                strHourTimeDiff = strHourTimeDiff + bundle.getString("DataFormater."+tempTimeDiff[i])+" ";
            }
        }
        long rate=0;
        long hourrate=0;
        long logCount=0;
        // The counter is drained only when time has elapsed, which avoids dividing by zero; for
        // example, 3000 logs over 60,000 ms give a rate of 50.
        if(timeDiff != 0){
            logCount = SyslogServer.getLogCount();
            packetCount +=logCount;
            logHourCount +=logCount;
            rate = logCount*1000L/timeDiff;
            SyslogServer.resetlogCounter();
        }
        if(hourtimeDiff != 0){
            hourrate = logHourCount*1000L/hourtimeDiff;
        }
        String strRate = 	rate+","+
                logCount+","+
                strSecTimeDiff+","+
                packetCount+","+
                hourrate+","+
                strHourTimeDiff;
        // Starts the next sampling window, which the five-minute check in getExceededLogHourRate
        // measures from.
        startTime=currentTime;
        return strRate;
    }

    public void printCorrelationStats(){
        try {
            // Failures are logged here and do not stop the later steps of run.
            LOGGER.log(Level.INFO, "Correlation Memory usage stats : {0}", CorrelationDiagnosticsData.getDiagnosticsData(true));
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception in printCorrelationStats : ", e);
        }
    }
}
