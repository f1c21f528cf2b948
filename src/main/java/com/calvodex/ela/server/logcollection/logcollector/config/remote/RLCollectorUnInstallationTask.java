/*
 * Uninstalls remote log collectors one at a time and records the outcome, with a separate path for
 * collectors that are being upgraded. For each collector, process runs the remote uninstall
 * operation on its own single-thread executor and waits at most 30 seconds for the resulting
 * status. When the collector's current status is an upgrade status and the task was built with the
 * upgrade flag, failure results are mapped to upgrade failure statuses in both the in-memory
 * details and the stored status, and the collector is kept. Otherwise the collector is deleted. A
 * push notification is sent once after all collectors are handled.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.common.notification.AgentDownNotifier;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class RLCollectorUnInstallationTask extends RLCollectorBaseTaskImpl {

    private static final Logger LOGGER = Logger.getLogger(RLCollectorUnInstallationTask.class.getName());
    /**
     * Set by the caller. The finally block keeps the collector instead of deleting it only when
     * this is true and the collector's own status is an upgrade status.
     */
    private boolean isUpgradeTask = false;

    public RLCollectorUnInstallationTask(List<LCDetails> details, boolean isUpgrade) {
        super(details);
        this.isUpgradeTask = isUpgrade;
    }

    /**
     * Wraps a single collector in a list so the upgrade task can run an uninstall for one
     * collector synchronously.
     */
    public static RLCollectorUnInstallationTask getInstance(LCDetails lcDetails, boolean isUpgrade) {
        List<LCDetails> details = new ArrayList<>();
        details.add(lcDetails);
        return new RLCollectorUnInstallationTask(details, isUpgrade);
    }

    @Override
    public void process() {
        for (final LCDetails lcDetails : details) {
            // Both values are reset for each collector. The status stays UNINSTALLSCHEDULED unless
            // the remote call returns in time, so a timeout or failure reaches the finally block
            // with that value.
            boolean isUpgrade = false;
            LCStatus status = LCStatus.UNINSTALLSCHEDULED;
            try {
                if (LCStatus.isUpgradeStatus(lcDetails.getCollectorStatus())) {
                    isUpgrade = true;
                }

                // Only plain uninstalls are marked as started, so an upgrade in progress keeps its
                // current stored status.
                if (!isUpgrade) {
                    LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UNINSTALLACTIONSTARTED);
                }
                try {

                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    Future<LCStatus> future = executorService.submit(new Callable<LCStatus>() {
                        @Override
                        public LCStatus call() throws Exception {
                            return RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.UNINSTALL);
                        }
                    });

                    // Blocks the loop for up to 30 seconds per collector. On timeout, the remote
                    // call is left running on the executor thread and the status stays at its
                    // default.
                    status = future.get(30, TimeUnit.SECONDS);

                } catch (TimeoutException | InterruptedException | ExecutionException e) {
                    LOGGER.log(Level.INFO, "Time out during ads agent uninstallation {0}", e.getMessage());
                }

            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while uninstalling the collector - {0} with message {1}", new Object[]{lcDetails.getDeviceInfo().getName(), e.getMessage()});
            } finally {
                // For example, an upgrade uninstall that returns OPERATION_FAILED becomes
                // UPGRADEFAILED, which RLCollectorUpgradeTask reads from the in-memory details to
                // skip reinstalling. Any other result, including success, changes nothing here.
                if (isUpgrade && isUpgradeTask) {
                    if (status == LCStatus.OPERATION_FAILED) {
                        lcDetails.setCollectorStatus(LCStatus.UPGRADEFAILED);
                        try {
                            LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILED);
                        } catch (DataAccessException e) {
                            LOGGER.log(Level.INFO, "Exception occurred while updating the collector status for the collector {0} with message {1}",
                                    new Object[]{lcDetails.getDeviceInfo().getName(), e.getMessage()});
                        }
                    } else if (status == LCStatus.INSTALLFAILEDACCESSDENIED) {
                        lcDetails.setCollectorStatus(LCStatus.UPGRADEFAILEDACESSDENIED);
                        try {
                            LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILEDACESSDENIED);
                        } catch (DataAccessException e) {
                            LOGGER.log(Level.INFO, "Exception occurred while updating the collector status for the collector {0} with message {1}",
                                    new Object[]{lcDetails.getDeviceInfo().getName(), e.getMessage()});
                        }
                    } else if (status == LCStatus.INSTALLFAILEDRPCFAILED) {
                        lcDetails.setCollectorStatus(LCStatus.UPGRADEFAILEDNETWORKERROR);
                        try {
                            LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILEDNETWORKERROR);
                        } catch (DataAccessException e) {
                            LOGGER.log(Level.INFO, "Exception occurred while updating the collector status for the collector {0} with message {1}",
                                    new Object[]{lcDetails.getDeviceInfo().getName(), e.getMessage()});
                        }
                    }

                } else {
                    finalizeUnInstallationStatus(lcDetails, status);
                }
            }
        }
        LOGGER.info("Remote collector uninstallation completed");
        // Sent once per process call, after every collector has been handled.
        AgentDownNotifier.getInstance().sendPushNotification();
    }

    private void finalizeUnInstallationStatus(LCDetails lcDetails, LCStatus status) {
        LogCollectorUtil.deleteLogCollector(lcDetails.getCollector_id());
    }
}
