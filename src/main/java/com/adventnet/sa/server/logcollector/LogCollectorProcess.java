/*
 * Starts, stops and restarts the native log collector through platform scripts, and decides what
 * to do when it exits. start checks prerequisites and goes straight to troubleShoot if one fails.
 * Otherwise it writes config, runs the start script with arguments from getLogCollectorArguments,
 * marks the status RUNNING and hands the Process to a LogCollectorWatcher thread. When the process
 * ends, the watcher records the exit status and calls troubleShoot, which looks up that status's
 * LCHealthProperties. Measured against restartCount + 1, troubleShoot may then send mail, set the
 * UI notification flag, zip logs and restart. The current status and the UI flag are static.
 */
package com.adventnet.sa.server.logcollector;

import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogCollectorProcess {

    private static final Logger LOGGER = Logger.getLogger(LogCollectorProcess.class.getName());
    private static final String PROCESSUTIL = "ProcessUtil.exe";
    private static final String LOGCOLLECTOR = "SysEvtCol.exe";
    public static final long RESTART_LIMIT = 5;
    private static LogCollectorProcess logCollectorProcess = null;
    /**
     * Set by start, stop, restart, checkPrerequisites and the watcher. The watcher reads it to
     * tell a requested shutdown from an unexpected exit.
     */
    private static LogCollectorStatus curLogCollectorStatus = null;
    private long startTime;
    /**
     * The process launched by the last successful start. The watcher built in start reads it
     * through getProcess.
     */
    private Process runSECProcess = null;
    /**
     * Attempt counter that every do* threshold reads as restartCount + 1. The watcher clears it
     * through resetRestartCount when the exit status differs from the previous one.
     */
    public long restartCount = 0;
    /**
     * Properties for the status being handled. troubleShoot sets this before calling the do*
     * methods, which read it without a null check.
     */
    LCHealthProperties lcProperties;
    private static boolean isShowUInotif;

    // Singleton instance of LogCollectorProcess
    public static LogCollectorProcess getInstance() {
        if (logCollectorProcess == null) {
            logCollectorProcess = new LogCollectorProcess();
        }
        return logCollectorProcess;
    }

    private void init() {
        // Runs on every start, including the start inside restart, so each launch begins with the
        // flag cleared.
        isShowUInotif = false;
    }

    // Method call to setup LogCollector and startes LogCollectorWatcher
    public void start() {
        init();
        // checkPrerequisites returns true when a prerequisite has failed, so this branch handles
        // the failure and never launches the collector.
        if (checkPrerequisites()) {
            troubleShoot();
        } else {
            setupLogCollectorData();
            ArrayList<String> startBatchFileArgs = getLogCollectorArguments();

            try {
                // Runs runSEC.bat on Windows and ./runSEC.sh elsewhere, passing the flag/value
                // list as arguments.
                runSECProcess = CommonUtil.executeBatch((ServerDetailsBean.getInstance().isWindows() ? "" : "./") + "runSEC" + (ServerDetailsBean.getInstance().isWindows() ? ".bat" : ".sh"), startBatchFileArgs);
                LOGGER.log(Level.INFO, "startBatchFileArgs: " + startBatchFileArgs);
                LOGGER.log(Level.INFO, "LogCollector Started");
                // Status and start time are set only after the script has launched. If
                // executeBatch throws, neither changes and no watcher starts.
                setCurLogCollectorStatus(LogCollectorStatus.RUNNING);
                startTime = System.currentTimeMillis();
                // The watcher receives the static singleton rather than this, and reads its
                // Process in its constructor, so runSECProcess must be assigned before this line.
                LogCollectorWatcher logCollector = new LogCollectorWatcher(logCollectorProcess);
                Thread processThread = new Thread(logCollector);
                processThread.start();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "LogCollector: Cannot execute batch");
                e.printStackTrace();
            }
        }
    }

    public void setCurLogCollectorStatus(LogCollectorStatus logCollectorStatus) {
        LogCollectorProcess.curLogCollectorStatus = logCollectorStatus;
    }

    public static LogCollectorStatus getCurLogCollectorStatus() {
        return LogCollectorProcess.curLogCollectorStatus;
    }

    public void stop(LogCollectorStatus status) {
        String exitvalue = "";
        // The status is set before the stop script runs, so the watcher sees this reason when the
        // collector exits. When the status is STOPPED_SHUTDOWN, the watcher takes no action.
        setCurLogCollectorStatus(status);
        try {
            Process stopsec = CommonUtil.executeBatch((ServerDetailsBean.getInstance().isWindows() ? "" : "./") + "stopSEC" + (ServerDetailsBean.getInstance().isWindows() ? ".bat" : ".sh"), "");
            // Waits for the stop script itself to finish. Its exit value is logged in hex, and
            // stays empty if any step threw.
            stopsec.waitFor();
            exitvalue = Integer.toHexString(stopsec.exitValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "LogCollector Stopped:ExitValue" + exitvalue);
    }

    public void restart(LogCollectorStatus status) {
        setCurLogCollectorStatus(status);
        LOGGER.log(Level.INFO, "Restarting LogCollector.\tReason:" + status.name());
        // Stops with the same status, checks the log zip, then runs the full start path again,
        // prerequisite checks included.
        stop(status);
        TroubleShootLogCollector.checkLogCollectorZip();
        start();
    }

    public long getUptime() {
        // Milliseconds since the last successful start. Before any start, startTime is 0, so the
        // result is the time since the epoch.
        return System.currentTimeMillis() - startTime;
    }

    public void forceStop() {
        // Kills by executable name, via ProcessUtil.exe with SysEvtCol.exe on Windows and killall
        // SysEvtCol elsewhere. Failures are only logged.
        if (ServerDetailsBean.getInstance().isWindows()) {
            try {
                Process ProcessUtil = CommonUtil.executeBatch(PROCESSUTIL, LOGCOLLECTOR);
                ProcessUtil.waitFor();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception: Cannot Kill SysEvtCol");
                e.printStackTrace();
            }
        } else {
            try {
                ProcessBuilderWrapper.executeCommand("killall",new ArrayList<String>(Arrays.asList("SysEvtCol")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Method to check required prerequisites before starting LogCollector
    public boolean checkPrerequisites() {
        // Collects every failed check first, then picks one of them as the status.
        EnumSet<LogCollectorStatus> prerequisites = EnumSet.noneOf(LogCollectorStatus.class);
        // Log collector is not run on the admin server
        if (DistributedSystemProperties.getInstance().isAdminServer()) {
            prerequisites.add(LogCollectorStatus.STOPPED_ADMINSERVER);
        }
        // Check min space available
        if (!DiskSpaceMonitor.isDefaultMinDiskSpaceAvailable()) {
            prerequisites.add(LogCollectorStatus.STOPPED_NOFREESPACE);
        }
        // Check for License NOT Expired
        if (!EAService.getInstance().licenseCheck()) {
            prerequisites.add(LogCollectorStatus.STOPPED_LICENSEEXPIRED);
        }
        if (!prerequisites.isEmpty()) {
            LOGGER.log(Level.INFO,"LogCollector: failed Prerequisites: " + prerequisites);
            //priority for logcollector status in failed prerequisites
            if (prerequisites.contains(LogCollectorStatus.STOPPED_ADMINSERVER)) {
                setCurLogCollectorStatus(LogCollectorStatus.STOPPED_ADMINSERVER);
            } else if (prerequisites.contains(LogCollectorStatus.STOPPED_LICENSEEXPIRED)) {
                setCurLogCollectorStatus(LogCollectorStatus.STOPPED_LICENSEEXPIRED);
            } else if (prerequisites.contains(LogCollectorStatus.STOPPED_NOFREESPACE)) {
                setCurLogCollectorStatus(LogCollectorStatus.STOPPED_NOFREESPACE);
            }
            LOGGER.log(Level.INFO,"LogCollector: selected failed Prerequisite: " + getCurLogCollectorStatus());
        }
        // True means at least one prerequisite failed.
        return !prerequisites.isEmpty();
    }

    // This method handles troubleshooting of StatusCode (ExitValue) of Log Collector
    public void troubleShoot() {
        // Reads the static current status, so callers must set it before calling this.
        lcProperties = LCStatusDetails.getInstance().getLCStatusToDetailsProp(getCurLogCollectorStatus());
        if (lcProperties == null) {
            LOGGER.log(Level.WARNING, "lcProperties  is null");
            return;
        }
        // Mail, the notification flag and the zip run before the restart, because restart calls
        // start again.
        doSendMail(getCurLogCollectorStatus());
        doShowUInotif(getCurLogCollectorStatus());
        doZipNativeLogs(getCurLogCollectorStatus());
        doRestartLogCollector(getCurLogCollectorStatus());
    }

    private void doSendMail(LogCollectorStatus exitStatus) {
        int firstMailOnCount = lcProperties.getFirstMailOnCount();
        int successiveMailOnCount = lcProperties.getSuccessiveMailOnCount();

        // Mails on attempt firstMailOnCount, then every successiveMailOnCount attempts after that.
        // For STOPPED_CRASHED (2, 5), restartCount 1 gives attempt 2 and mails. restartCount 6
        // gives 7, and 7 - 2 = 5 with 5 % 5 = 0, so it mails again. restartCount 3 gives 4, and 2
        // % 5 is not 0, so no mail is sent.
        if (firstMailOnCount != 0 && (this.restartCount + 1) == firstMailOnCount) {
            TroubleShootLogCollector.sendmail(exitStatus);
        } else if (successiveMailOnCount != 0 && ((((restartCount + 1) - firstMailOnCount) > 0) && (((this.restartCount + 1) - firstMailOnCount) % successiveMailOnCount) == 0)) {
            TroubleShootLogCollector.sendmail(exitStatus);
        }
    }

    private void doShowUInotif(LogCollectorStatus exitStatus) {
        int UINotifyOnCount = lcProperties.getUINotifyOnCount();
        // Sets the flag once the attempt number reaches the threshold. Nothing in this method
        // clears it; only init does.
        if (UINotifyOnCount != 0 && (this.restartCount + 1) >= UINotifyOnCount) {
            isShowUInotif = true;
        }
    }

    public static boolean isShowUInotif() {
        return isShowUInotif;
    }

    private void doZipNativeLogs(LogCollectorStatus exitStatus) {
        int zipLogsOnCount = lcProperties.getZipLogsOnCount();

        // Zips on every attempt number that is a multiple of the count. With 1, as for crashes and
        // ODBC errors, that is every attempt.
        if (zipLogsOnCount != 0 && (this.restartCount + 1) % zipLogsOnCount == 0) {
            TroubleShootLogCollector.zipLogs();
        }
    }

    private void doRestartLogCollector(LogCollectorStatus exitStatus) {
        int maxRestartCount = lcProperties.getMaxRestartCount();
        // INFINITY always restarts, and 0 never does. A positive limit restarts while the attempt
        // number is at most the limit: ODBC errors with 5 restart for restartCount 0 to 4.
        if (maxRestartCount == LCStatusDetails.INFINITY || (maxRestartCount != 0 && (this.restartCount + 1) <= maxRestartCount)) {
            restart(exitStatus);
        }
    }

    // Gives details(Arguments) required by LogCollector
    public ArrayList<String> getLogCollectorArguments() {
        // Arguments go out as flag/value pairs in this order, with the forwarding ports as one
        // space-separated value. -webserversecure is a lone flag, added only when the web server
        // uses HTTPS.
        ArrayList<String> startBatchFileArgs = new ArrayList<String>();
        startBatchFileArgs.add("-DBType");
        startBatchFileArgs.add(LogCollectorUtil.getDataBaseType());
        startBatchFileArgs.add("-buildNo");
        startBatchFileArgs.add(LogCollectorUtil.getBuildNumber());
        startBatchFileArgs.add("-fwport");
        startBatchFileArgs.add(LogCollectorUtil.getForwardingPorts());
        startBatchFileArgs.add("-isPremium");
        startBatchFileArgs.add(LogCollectorUtil.isPremium());
        startBatchFileArgs.add("-localFacility");
        startBatchFileArgs.add(LogCollectorUtil.getLocalFacilty());
        startBatchFileArgs.add("-webserverport");
        startBatchFileArgs.add(String.valueOf(LogCollectorUtil.getWebServerPort()));
        if (LogCollectorUtil.isWebServerHTTPS()) {
            startBatchFileArgs.add("-webserversecure");
        }
        startBatchFileArgs.add("-webservername");
        startBatchFileArgs.add(LogCollectorUtil.getWebServerName());
        return startBatchFileArgs;
    }
    // Setup for logCollector by creating required files(eg: log config files)
    public void setupLogCollectorData() {
        // Writes the log format XML for all formats before each launch.
        CommonUtil.formXmlForLogFormats(new String[]{"*"});
    }

    void resetRestartCount() {
        this.restartCount = 0;
        LOGGER.log(Level.INFO,"Resetting restart count of log collector");
    }

    public Process getProcess() {
        return runSECProcess;
    }

    public boolean isLogCollectorRunning() {
        // True only while the static status is RUNNING. It does not query the process itself.
        return getCurLogCollectorStatus() == LogCollectorStatus.RUNNING;
    }
}
