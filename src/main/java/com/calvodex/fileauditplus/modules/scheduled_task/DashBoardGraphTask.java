/*
 * Scheduled task whose run only logs the current time as the dashboard graph completion time;
 * stopping it does nothing.
 */
package com.calvodex.fileauditplus.modules.scheduled_task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.logging.Logger;

public class DashBoardGraphTask implements Task {
	
    private static Logger logger = Logger.getLogger("com.adventnet");

	public void executeTask(TaskContext arg0) throws TaskExecutionException {
		logger.info("DashBoard graph finished execution at time-" + TimeUtil.formatDate(System.currentTimeMillis()));
	}

	public void stopTask() throws TaskExecutionException {
	}

}
