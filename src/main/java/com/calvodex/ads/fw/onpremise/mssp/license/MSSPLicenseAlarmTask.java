/*
 * Scheduled task-engine job that hands each run to LicenseAlarm's evaluation; stopping needs no
 * cleanup, since the task holds no state.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseAlarm;

public class MSSPLicenseAlarmTask implements Task{
	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		LicenseAlarm.evaluateTask();
	}

	@Override
	public void stopTask() throws TaskExecutionException {}
	
}
