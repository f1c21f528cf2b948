/*
 * Runs a dispatcher thread that moves response tasks from the manager's responseQueue into its
 * thread pool. On each pass the loop refreshes the CPU reading when it is stale or over the limit.
 * It then asks canProcess whether the head task may run, and if so polls it and submits it at
 * once; otherwise it sleeps half a second. Dispatch is held back by a CPU limit loaded once from
 * DspSystemParams, by a full or busy pool, and by the head task's own canProcessResponse check.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.utils.CPUProperties;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponseMonitor extends Thread {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet");
    /**
     * Loaded once per class from the RESPONSE_CPU_LIMIT system parameter; if that lookup throws
     * DataAccessException it keeps the default 0.
     */
    private static int cpuLimit;

    private DspIncidentResponseManager responseManager = null;
    private Boolean isStopped = Boolean.FALSE;
    private volatile int cpuPercent = 0;
    /**
     * Time in milliseconds after which the CPU reading is refreshed; starting at 0 makes the first
     * pass take a reading.
     */
    private volatile long fiveMinsInterval = 0L;

    static {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "RESPONSE_CPU_LIMIT", 0));
            cpuLimit = Integer.parseInt(dObj.getFirstRow("DspSystemParams").getString("PARAM_VALUE"));
            LOGGER.info("cpu limit to process response:" + cpuLimit);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * initialize the monitor
     *
     * @param instance
     */
    protected ResponseMonitor(DspIncidentResponseManager instance) {
        this.responseManager = instance;
        LOGGER.log(Level.INFO, "Response Monitor - Thread pool Monitor initialized");
    }

    @Override
    public void run() {
        while (!isStopped) {
            try {
                // While the load is over the limit, the reading is refreshed on every pass rather
                // than every five minutes.
                if ((System.currentTimeMillis() > fiveMinsInterval) || (cpuPercent > cpuLimit)) {
                    checkCpuPercent();
                }
                if (canProcess()) {

                    Runnable runnable = responseManager.responseQueue.poll();
                    LOGGER.info("Valid response");
                    responseManager.getThreadPoolExecuter().execute(runnable);
                    // Skips the sleep so that a backlog is drained without pauses.
                    continue;
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Exception:", e);
            }

        }
    }

    /**
     * The head task is only peeked, so it stays queued when any check refuses it.
     */
    private boolean canProcess() {
        try {

            if (responseManager.responseQueue.isEmpty()) {
                return false;
            }
            if (cpuPercent > cpuLimit) {
                LOGGER.info("cpu percent is " + cpuPercent + ". waiting for 30 secs");
                // The pause holds the monitor thread itself, so nothing is dispatched for those 30
                // seconds.
                Thread.sleep(30000);
                return false;
            }
            if (responseManager.getThreadPoolExecuter().getQueueSize() >= responseManager.getThreadPoolExecuter().getBlockingQueueSize()) {
                return false;
            }
            if (responseManager.getThreadPoolExecuter().getActiveCount() >= responseManager.getThreadPoolExecuter().getParallelExecutionCount().intValue()) {
                return false;
            }
            ResponseProcessTask rpTask = responseManager.responseQueue.peek();
            return rpTask.canProcessResponse();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);
        }
        return false;
    }

    private void checkCpuPercent() {
        this.cpuPercent = CPUProperties.getSystemCpuLoad();
        // 300000 ms is five minutes.
        this.fiveMinsInterval = System.currentTimeMillis() + 300000;
    }

    public void destroy() {
        // The loop exits at its next check, which may come after a pending sleep.
        this.isStopped = Boolean.TRUE;
    }
}
