/*
 * Starts, stops or restarts each collector in a list, with the action chosen by the code given at
 * construction. Each request first writes an in-progress status, runs the platform command through
 * RLCBaseCommandHandler, confirms the result where needed, and writes a final status in a finally
 * block. Start and stop confirm through getAgentStatus with its 30-second cap, while restart calls
 * the stop, start and status commands directly.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.List;
import java.util.logging.Logger;

class RLCollectorStartStopTask extends RLCollectorBaseTaskImpl {
	public static final int START = 0;
	public static final int STOP = 1;
	public static final int RESTART = 2;
	/**
	 * Holds START, STOP or RESTART; any other value makes process do nothing.
	 */
	private int actionStatus;
	private static final Logger LOGGER = Logger.getLogger(RLCollectorStartStopTask.class.getName());

	RLCollectorStartStopTask(List<LCDetails> details, int status) {
		super(details);
		this.actionStatus = status;
	}

	@Override
	public void process()
	{
		try
		{
			// A DataAccessException from a final status write escapes the request method and ends
			// the loop here, so the remaining collectors are skipped.
			switch (this.actionStatus)
			{
				case START:
					for (LCDetails lcDetails : this.details)
						this.processStartRequest(lcDetails);
					break;
				case STOP:
					for (LCDetails lcDetails : this.details)
						this.processStopRequest(lcDetails);
					break;
				case RESTART:
					for (LCDetails lcDetails : this.details)
						this.processRestartRequest(lcDetails);
					break;
				}
			
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	private void processStartRequest(LCDetails lcDetails) throws DataAccessException
	{
		// This default is written if the STARTING update or the start command throws.
		LCStatus status = LCStatus.START_MANUAL;
		try {
			// Updating status of the selected Log Collectors
			
			LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.STARTING);
			LOGGER.info("Going to execute start action :");
			status = RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.START);
			// A non-manual result is confirmed by a live status query; START_MANUAL or null skips
			// that query and becomes START_MANUAL below.
			if (status != null && status != LCStatus.START_MANUAL) {
				status = this.getAgentStatus(lcDetails);
			}
			if(status != null)
			{
				if(status == LCStatus.RUNNING)
				{
					// Returning here still runs the finally block, which writes RUNNING.
					return;
				}
			}

			status = LCStatus.START_MANUAL;

		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Updating the status of the Log Collectors
			LCStatusHandler.updateCollectorStatus(lcDetails, status);
		}
	}
	
	private void processStopRequest(LCDetails lcDetails) throws DataAccessException
	{
		// This value is written if the STOPACTIONSTARTED update or the stop command throws, and
		// every final write carries the STOPPEDFROMUI error code.
		LCStatus status = LCStatus.STOP_MANUAL;
		try {
			// Updating status of the selected Log Collectors
			LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.STOPACTIONSTARTED);
			LOGGER.info("Going to execute stop action");
			status = RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.STOP);
			// Every outcome ends as STOPPED, STOPSCHEDULED or STOP_MANUAL. For example, a command
			// result of STOP_MANUAL becomes STOPSCHEDULED, and only a live status of INSTALLFAILED
			// becomes STOP_MANUAL.
			if (status != null && status != LCStatus.STOP_MANUAL) {
				status = this.getAgentStatus(lcDetails);
				if (status == null) {
					status = LCStatus.STOPSCHEDULED;
				}
			} else {
				status = LCStatus.STOPSCHEDULED;
			}
			if(status != LCStatus.STOPPED)
			{
				if(status == LCStatus.INSTALLFAILED)
				{
					status = LCStatus.STOP_MANUAL;
				}
				else
				{
					status = LCStatus.STOPSCHEDULED;
				}
			}					
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Updating the status of the Log Collectors
			LCStatusHandler.updateCollectorStatus(lcDetails, status, (long) LCStatus.STOPPEDFROMUI.getErrorCode());
		}

	}

	private void processRestartRequest(LCDetails lcDetails) throws DataAccessException
	{
		LCStatus status = null;
		try {
			// Updating status of the selected Log Collectors
			LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.RESTARTACTIONSTARTED);
			LOGGER.info("Going to execute restart action");
			LOGGER.info("Going to execute stop action");
			status = RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.STOP);
			// Start runs only after a confirmed STOPPED, and its own result is ignored. The status
			// command that follows decides the outcome, and anything but RUNNING becomes
			// RESTART_MANUAL.
			if (status == LCStatus.STOPPED) 
			{
				LOGGER.info("Going to execute start action :");
				RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.START);
				status = RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.GET_STATUS);
				if (status != LCStatus.RUNNING)
				{
					status = LCStatus.RESTART_MANUAL;
				}
			}
			else 
			{
				// Latest status of the agent
				 if (status == LCStatus.INSTALLFAILED)
				 {
				 	status = LCStatus.RESTART_MANUAL;
				 }
				else
				{
					// When the stop was not confirmed, the status held in lcDetails decides:
					// RUNNING gives RESTARTACTIONSCHEDULED, and any other value or null gives
					// RESTART_MANUAL.
					status = lcDetails.getCollectorStatus() == null ? LCStatus.RESTART_MANUAL
							: lcDetails.getCollectorStatus() == LCStatus.RUNNING ? LCStatus.RESTARTACTIONSCHEDULED : LCStatus.RESTART_MANUAL;
				}
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Status is still null only if an exception came before the stop result was assigned;
			// if the start command throws after STOPPED, STOPPED itself is written.
			if (status == null) {
				status = lcDetails.getCollectorStatus() == null ? LCStatus.RESTART_MANUAL
						: lcDetails.getCollectorStatus() == LCStatus.RUNNING ? LCStatus.RESTARTACTIONSCHEDULED : LCStatus.RESTART_MANUAL;
			}

			LCStatusHandler.updateCollectorStatus(lcDetails, status);
		}

	}
}
