/*
 * Task-engine task that triggers a recalculation of risk-analysis share sizes through
 * RALicenseNotifier each time it is executed.
 */
package com.calvodex.dsp.riskanalysis.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;

import java.util.logging.Logger;

public class RAShareSizeRecalculationTask implements Task{

	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		logger.info("Weekly Ra Shares Recalculation process initiated");
		RALicenseNotifier.recalculateRaShareSize();
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
