/*
 * Task-engine entry point for the archive integrity check. It queues the check when at least one
 * device has integrity enabled, or when this is an admin server with centralized integrity
 * enabled, and otherwise only logs that integrity is disabled. Stopping the task shuts down the
 * shared integrity executor.
 */
package com.calvodex.ela.server.archive.integrity;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.logging.Logger;

public class ArchiveTamperMonitor implements Task {

    private static final Logger LOGGER = Logger.getLogger(ArchiveTamperMonitor.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // The check itself runs asynchronously on the executor's worker, so executeTask returns as
        // soon as the run is queued.
        if (ArchiveUtil.getIntegrityEnabledDevices().size() > 0 || (ServerDetailsBean.getInstance().isAdminServer() && Container.getCentralizedConfig().isIntegrityEnabled())) {
            ArchiveIntegrityExecutor.execute();
        } else {
            LOGGER.info("Integrity is disabled for Archive Integrity Check");
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        ArchiveIntegrityExecutor.shutdown();
    }
}
