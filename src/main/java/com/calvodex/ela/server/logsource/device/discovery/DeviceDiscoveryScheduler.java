/*
 * Scheduled task that refreshes device discovery on any server that is not the admin server. It
 * first has SyncInitiator sync domains and then reloads workgroup details. Only the workgroup step
 * is wrapped in a catch, so its failure still lets the task log its end.
 */
package com.calvodex.ela.server.logsource.device.discovery;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.discovery.windows.domain.ADSync.SyncInitiator;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceDiscoveryScheduler implements Task {

	private static final Logger LOGGER = Logger.getLogger("DeviceDiscoveryScheduler");

	@Override
	public void executeTask(TaskContext context) {
		LOGGER.log(Level.INFO, "DeviceDiscoveryScheduler::starts");
		// Admin servers return here, before either discovery step runs.
		if (DistributedSystemProperties.getInstance().isAdminServer()) {
			LOGGER.log(Level.INFO, "Skipping syncDomains in admin server");
			return;
		}

		LOGGER.log(Level.INFO, "going to discover domains to sync");
		// This call is not guarded, so an unchecked exception from it leaves executeTask and skips
		// the workgroup reload.
		SyncInitiator.syncDomains();

		LOGGER.log(Level.INFO, "going to rediscover workgroup");
		try {
			WorkgroupHandler.reloadWorkgroupDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "DeviceDiscoveryScheduler::ends");
	}

	/**
	 * Does nothing, since executeTask keeps no state that could be interrupted.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
