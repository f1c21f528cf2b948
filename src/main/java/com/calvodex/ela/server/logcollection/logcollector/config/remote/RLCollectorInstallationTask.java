/*
 * Installs or upgrades remote collectors one at a time and records the outcome of each. For every
 * collector, the install command runs on a separate single-thread executor with the wait capped at
 * max_waitingtime seconds. A failure or timeout falls back to reading the agent's current status.
 * After each collector, the pending-collector record for its device is removed and a final status
 * is written: an upgrade failure maps to an upgrade-specific status, and any other outcome goes
 * through finalizeInstallationStatus.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.PendingLCDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class RLCollectorInstallationTask extends RLCollectorBaseTaskImpl {

	/**
	 * Seconds process waits for one collector's install command, 180 by default.
	 */
	protected int max_waitingtime = 180;
	private static final Logger LOGGER = Logger.getLogger(RLCollectorInstallationTask.class.getName());
	private boolean isForceInstall = true;

	public RLCollectorInstallationTask(List<LCDetails> details) {
		super(details);
	}
	
	
	public RLCollectorInstallationTask(List<LCDetails> details, boolean isForceInstall) {
		super(details);
		this.isForceInstall = isForceInstall;
	}



	public static RLCollectorInstallationTask getInstance(LCDetails lcDetails) {
		List<LCDetails> details = new ArrayList<LCDetails>();
		details.add(lcDetails);
		return new RLCollectorInstallationTask(details);
	}

	@Override
	public void process() {

		try {
			// Properties are built once from the whole list and shared by every collector's
			// install call, so an exception here skips all collectors.
			Properties collectorProperties = RLCollectorUtil.getRLCollectorProperties(this.details);
			for (final LCDetails lcDetails : this.details) {
				boolean isUpgrade = false;
				// A collector already in an upgrade state keeps that status instead of being
				// marked install started, and its failures are later reported as upgrade failures.
				if (LCStatus.isUpgradeStatus(lcDetails.getCollectorStatus())) {
					isUpgrade = true;
				}
				LCStatus status = null;
				final Properties collectorProperty = collectorProperties;
				int installType = 100;
				try {
					// Updating status of the selected Log Collectors to
					// "Installation action
					// started"
					if (!isUpgrade) {
						LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.INSTALLACTIONSTARTED);
					}

					final ExecutorService executorService = Executors.newSingleThreadExecutor();

					Future<LCStatus> future = executorService.submit(new Callable<LCStatus>() {
						@Override
						public LCStatus call() throws Exception {
							return RLCBaseCommandHandler.performCollectorOperation(lcDetails, collectorProperty, RLCBaseCommandHandler.CollectorOperation.INSTALL);
						}
					});

					// A timeout throws TimeoutException into the catch below, but the install
					// command is not cancelled and may keep running on its thread.
					status = future.get(this.max_waitingtime, TimeUnit.SECONDS);
					
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Time out during ads agent installation {0}", e.getMessage());
					// On failure or timeout, fall back to the current agent status
					status = this.getAgentStatus(lcDetails);
					// On Linux, a STOPPED agent after a failed install is recorded as
					// INSTALLFAILED; on other platforms STOPPED is kept and written as is.
					if (status != null && status == LCStatus.STOPPED && LCPlatforms.getPlatform(lcDetails.getPlatForm()).equals(LCPlatforms.LINUX)) {
						status = LCStatus.INSTALLFAILED;
					}
				} finally {
					PendingLCDetails pendingLCDetails = ITSFLogCollectorUtil.getPendingCollectorDetails(lcDetails.getDeviceInfo());
					ITSFLogCollectorUtil.checkAndRemovePendingCollector(pendingLCDetails);
					// No result, or one needing a manual install, is recorded as INSTALLFAILED;
					// for example, an install timeout whose status query also times out ends here.
					if (status == null || status == LCStatus.MANUAL_INSTALL) {
						status = LCStatus.INSTALLFAILED;
					}
					// An upgrade that reports INSTALL_SUCCESS skips this branch and is finalised
					// like a normal install.
					if (isUpgrade && status != LCStatus.INSTALL_SUCCESS) {
						// Map the failed install status to the matching upgrade failure status
						try {
							if (status == LCStatus.INSTALLFAILEDACCESSDENIED) {
								LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILEDACESSDENIED);
							} else if (status == LCStatus.INSTALLFAILEDRPCFAILED) {
								LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILEDNETWORKERROR);
							} else {
								LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILED);
							}
						} catch (DataAccessException e) {
							LOGGER.log(Level.INFO, "Exception while updating collector status {0}", e.getMessage());
						}
					} else {
						// Updating the status of the Log Collectors
						finalizeInstallationStatus(lcDetails, status, installType, pendingLCDetails);
					}
				}

			}

			LOGGER.info("Remote collector installation completed");
		} catch (Exception exp) {
			LOGGER.info("Exception while agent installation");
			exp.printStackTrace();
		}

	}

	/**
	 * INSTALL_SUCCESS is replaced by the agent's live status, with RUNNING as the default when
	 * that query returns null. AGENT_ALREADY_INSTALLED becomes STARTING only when a pending record
	 * existed. The status is written with the organisation status code and install type, and a
	 * DataAccessException is logged, not rethrown.
	 */
	private void finalizeInstallationStatus(LCDetails lcDetails, LCStatus status, int installType, 
			PendingLCDetails pendingLCDetails) {
		if (status == LCStatus.INSTALL_SUCCESS) {
			status = this.getAgentStatus(lcDetails);
			if (status == null) {
				status = LCStatus.RUNNING;
			}
		}
		try {
			if (status == LCStatus.AGENT_ALREADY_INSTALLED && pendingLCDetails != null) {
				status = LCStatus.STARTING;
			}
			LCStatusHandler.updateCollectorStatus(lcDetails, status, (long) BaseStatusCode.getBaseStatusCode().getOrgStatusCode(), installType);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception while updating collector status {0}", e.getMessage());
		}
	}
}
