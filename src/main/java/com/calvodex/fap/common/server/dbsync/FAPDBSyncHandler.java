/*
 * Starts database synchronization with subscribers off the calling thread. synchronizeNow queues a
 * medium-priority task on the shared fixed executor, only when the product is integrated.
 * publishTechnicianSyncModules runs a one-time publish of existing technician and technician-role
 * data on a new thread, guarded by the IS_TECH_SYNC_COMPLETE product parameter.
 */
package com.calvodex.fap.common.server.dbsync;

import com.calvodex.ads.fw.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FAPDBSyncHandler {
    private static final Logger LOGGER = Logger.getLogger(FAPDBSyncHandler.class.getName());

    public static void synchronizeNow(String message) {
        try {
            if (CommonUtil.isProductIntegrated()) {
                LOGGER.log(Level.INFO, "Calling Synchronize , " + message);
                // The message is only logged; the task calls syncWithSubscribers without it, and
                // exceptions thrown inside run are not caught by the surrounding try.
                CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
                    @Override
                    public void run() {
                        LOGGER.info("Triggered from wait state for syn : " + message);
                        DBSynchronizer.syncWithSubscribers();
                    }
                });
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static void publishTechnicianSyncModules() {
        String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");

        // Only null or the exact text false triggers the publish; any other value, including
        // FALSE, skips it.
        if ((isTechSyncComplete == null) || isTechSyncComplete.equals("false")) {
            try {
                new Thread(() -> {
                    LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : starts");
                    // The flag is written before publishing, so a later call sees true and skips
                    // even if the publish below then fails.
                    CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE", "true");
                    DBSyncModulesContainer.publishExistingData(new String[]{"TechnicianRoleSync", "TechnicianSync"});
                    DBSynchronizer.syncWithSubscribers();
                    LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : completed");
                }).start();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Publishing Technician Sync Modules after upgrade : fails");
                e.printStackTrace();
            }
        }
    }

}
