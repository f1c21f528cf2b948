/*
 * Task-engine entry point that builds a PPMStartupTaskHandler and runs its pending startup tasks.
 * If building or running throws, it logs a severe message, prints the trace and returns normally.
 */
package com.calvodex.dsp.framework.tasks.ppmtasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMStartupTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(PPMStartupTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		LOGGER.log(Level.INFO,  "Starting PPMStartupTask");

		try {

			// The constructor reads the last completed startup version and collects the annotated
			// methods, so it must run before runStartupTasks.
			PPMStartupTaskHandler startupMethods = new PPMStartupTaskHandler();
			startupMethods.runStartupTasks();

		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception in PPMStartupTask");
			exception.printStackTrace();
		}

	}

	/**
	 * The body is empty, so stopping has no effect on startup tasks already running.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
