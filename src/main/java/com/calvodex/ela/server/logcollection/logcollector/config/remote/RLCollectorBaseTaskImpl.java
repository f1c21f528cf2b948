/*
 * Shared base for collector tasks that run as LogCollectorRequestListener requests over a fixed
 * list of collector details. Subclasses implement process and read a collector's current state
 * through getAgentStatus, which bounds the wait.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.calvodex.ela.server.logcollection.logcollector.config.worker.LogCollectorRequestListener;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class RLCollectorBaseTaskImpl implements LogCollectorRequestListener
{
	protected List<LCDetails> details = null;

	public RLCollectorBaseTaskImpl(List<LCDetails> details)
	{
		this.details = details;
	}
	
	@Override
	public abstract void process();
	
	@Override
	public int processTimeOut()
	{
		// The listener timeout comes from the shared configured maximum wait, not from the
		// per-command waits used by the tasks.
		return LCCommonDataProvider.getCollectorTaskMaxWaitTime();
	}

	/**
	 * Runs GET_STATUS with null properties on its own single-thread executor and waits at most 30
	 * seconds. Interruption, timeout or a failure inside the command all print the trace and
	 * return null, so callers must treat null as unknown.
	 */
	LCStatus getAgentStatus(final LCDetails details)
	{
		final ExecutorService executorService = Executors.newSingleThreadExecutor();
		Future<LCStatus> future = executorService.submit(new Callable<LCStatus>() {
			@Override
			public LCStatus call() throws Exception
			{
				return RLCBaseCommandHandler.performCollectorOperation(details, null, RLCBaseCommandHandler.CollectorOperation.GET_STATUS);
			}
			});
		try
		{
			return future.get(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException | TimeoutException | ExecutionException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
