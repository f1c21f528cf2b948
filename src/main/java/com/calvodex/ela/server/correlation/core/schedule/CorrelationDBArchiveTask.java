/*
 * Scheduled task whose execution does no archiving. It only calls its own empty stopTask, so each
 * run ends at once.
 */
package com.calvodex.ela.server.correlation.core.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class CorrelationDBArchiveTask  implements Task {

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			this.stopTask();
		} catch (TaskExecutionException exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
}
