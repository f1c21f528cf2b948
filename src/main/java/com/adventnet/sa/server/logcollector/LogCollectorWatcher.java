/*
 * Runs on its own thread for each launch, blocks until the collector process ends, and turns the
 * exit code into a status. A RESTART_SETTINGS exit relaunches at once. Otherwise, unless the
 * current status is STOPPED_SHUTDOWN, it records the exit status and hands control to
 * troubleShoot.
 */
package com.adventnet.sa.server.logcollector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogCollectorWatcher implements Runnable{
    private static final Logger LOGGER =Logger.getLogger(LogCollectorWatcher.class.getName());
    private LogCollectorProcess logcollector;
    private Process pr;
    /**
     * Static, so it carries the last exit status across watchers and launches. Comparing against
     * it decides whether the restart count starts over.
     */
    private static LogCollectorStatus prevExitStatus = null;

    public LogCollectorWatcher(LogCollectorProcess logCollectorProcess) {
        this.pr=null;
        this.logcollector=logCollectorProcess;
        this.pr=logcollector.getProcess();
    }


    @Override
    public void run(){
        try {
            pr.waitFor();
            // For example, exit code 143 maps to STOPPED_KILL_LINUX, and an unknown code maps to
            // STOPPED_CRASHED.
            LogCollectorStatus curExitStatus=LogCollectorStatus.getValue(pr.exitValue());

            LOGGER.log(Level.WARNING, "LogCollector is exited.  ExitStatus:" + curExitStatus + " ExitValue:" + pr.exitValue());

            // Relaunches without troubleshooting, so the restart count and prevExitStatus keep
            // their values.
            if (curExitStatus == LogCollectorStatus.RESTART_SETTINGS) {
                LogCollectorProcess.getInstance().start();
                return;
            }

            // stop sets the status before the process ends, so a stop with STOPPED_SHUTDOWN is
            // seen here and ignored.
            if (LogCollectorProcess.getCurLogCollectorStatus() != LogCollectorStatus.STOPPED_SHUTDOWN) {
                //If exit reason of collector is not same as the previous, then restart count has to be set to zeros
                if(prevExitStatus != null && curExitStatus != prevExitStatus){
                    logcollector.resetRestartCount();
                }
                prevExitStatus = curExitStatus;
                // Must come before troubleShoot, which reads the current status.
                logcollector.setCurLogCollectorStatus(curExitStatus);
                logcollector.troubleShoot();
            } else {
                LOGGER.log(Level.WARNING, "Logcollector is shutdown");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
