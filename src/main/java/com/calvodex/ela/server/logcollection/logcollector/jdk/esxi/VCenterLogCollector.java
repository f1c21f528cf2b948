/*
 * Collects vCenter logs when a JDK collection worker runs it. begin loads the device settings
 * through ESXICollectorUtil using the inherited base query and passes them to a new
 * VCenterTaskScheduler. The license check decides whether the collector is valid, and stop does
 * nothing.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.esxi;

import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.ela.server.logcollection.logcollector.jdk.JDKCollectorConfigInfo;
import com.calvodex.ela.server.settings.vcenter.VCenterTaskScheduler;

import java.util.logging.Logger;

public class VCenterLogCollector extends BaseJDKLCollector {

    private static final Logger LOGGER = Logger.getLogger(VCenterLogCollector.class.getName());

    @Override
    public void begin() throws Exception {
        // scheduleID comes from the base class; while it is null, no query is made and only a log
        // line is written.
        if (scheduleID != null) {
            fetchVCenterLogs(ESXICollectorUtil.getLogCollectionInfoFromDeviceTable(super.getBaseQuery()));
        } else {
            LOGGER.info("Logcollection information not initialized");
        }
    }

    @Override
    public void stop() throws Exception {
        // Stopping the VCenter log collection is not supported
    }

    /**
     * Fetches the vCenter logs for the given configuration.
     *
     * @param info collection configuration of the vCenter device
     */
    private void fetchVCenterLogs(JDKCollectorConfigInfo info) {
        if (info != null) {
            // A new scheduler is created for every run, so nothing is kept between runs.
            VCenterTaskScheduler taskScheduler = new VCenterTaskScheduler();
            taskScheduler.fetchvCenterLogs(info);
        } else {
            LOGGER.info("Invalid configuration data");
        }
    }

    @Override
    public boolean isValid() throws Exception {
        // Valid only while the license allows premium features.
        if (LicenseHandler.getInstance().isPremiumFeaturesAllowed()) {
            return true;
        }
        return false;
    }

    @Override
    public Long getScheduleId() throws Exception {
        // JDKLCollectionProcessor uses this id as the key that stops two runs of the same schedule
        // from overlapping.
        return scheduleID;
    }
}
