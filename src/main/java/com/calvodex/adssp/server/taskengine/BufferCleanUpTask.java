/*
 * Scheduled task that calls PasswordBufferManager.clearPasswordHashesInBuffer on each run. Any
 * exception is logged and printed but not rethrown, so the task engine sees the run end normally
 * and the finish message is logged either way; stopTask does nothing.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.selfservice.passwordsync.PasswordBufferManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferCleanUpTask implements Task
{
private static Logger logger = Logger.getLogger(BufferCleanUpTask.class.getName());
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.INFO, "Scheduling the BufferCleanUp Task.....");
		try
		{
			PasswordBufferManager.clearPasswordHashesInBuffer();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in cleaning buffer data");
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished BufferCleanUp Task.....");

	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}

}
