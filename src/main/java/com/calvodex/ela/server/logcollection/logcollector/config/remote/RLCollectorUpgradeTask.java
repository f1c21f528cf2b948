/*
 * Upgrades remote log collectors by uninstalling and then reinstalling each one whose platform's
 * new agent base version compares as newer than its installed version, or every collector when the
 * force flag is set. The uninstall runs through RLCollectorUnInstallationTask in upgrade mode, and
 * its in-memory status decides whether the install step runs. After installing, the details are
 * re-read from the store, and any collector that is not RUNNING is marked FORCEUPGRADESCHEDULED.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class RLCollectorUpgradeTask extends RLCollectorBaseTaskImpl {

    private static final Logger LOGGER = Logger.getLogger(RLCollectorUpgradeTask.class.getName());
    private boolean isforceUpgrade = false;

    public RLCollectorUpgradeTask(List<LCDetails> details, boolean isforceUpgrade) {
        super(details);
        this.isforceUpgrade = isforceUpgrade;
    }

    @Override
    public void process() {
        for (LCDetails lcDetails : details) {
            try {
                LCStatus status = LCStatus.UPGRADEREQUESTRAISED;
                lcDetails.setCollectorStatus(status);
                // A positive comparison of the platform's new base version against the installed
                // version triggers the upgrade. A zero or negative result skips the collector
                // unless the upgrade is forced.
                if (isforceUpgrade || LogCollectorUtil.getVersionComparator().compare(LCCommonDataProvider.getNewAgentBaseVersion(lcDetails.getPlatForm()), lcDetails.getCollectorVersion()) > 0) {
                    LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEREQUESTRAISED);
                    RLCollectorUnInstallationTask.getInstance(lcDetails, true).process();
                    LOGGER.info("Status for " + lcDetails.getDeviceInfo().getDisplayname() + " after uninstall:" + lcDetails.getCollectorStatus());
                    // Only UPGRADEFAILED stops the reinstall. The access-denied and network-error
                    // upgrade statuses still go on to install after the 10-second pause.
                    if (lcDetails.getCollectorStatus() != LCStatus.UPGRADEFAILED) {
                        Thread.sleep(10000);
                        RLCollectorInstallationTask.getInstance(lcDetails).process();
                        lcDetails = ITSFLogCollectorUtil.getCollectorDetails(lcDetails.getCollector_id());
                        if (lcDetails.getCollectorStatus() != LCStatus.RUNNING){
                            LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.FORCEUPGRADESCHEDULED);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is logged and the loop moves on
                // to the next collector.
                LOGGER.log(Level.INFO, "Exception occurred while upgrading collector {0} : {1}", new Object[]{lcDetails.getCollector_id(), e.getMessage()});
            }
        }
        LOGGER.info("Remote collector upgrade completed");
    }
}
