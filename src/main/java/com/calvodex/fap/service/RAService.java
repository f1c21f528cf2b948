/*
 * Starts the risk analysis module. start() registers the module id with the framework's license,
 * source-deletion and notification hubs, deletes inactive execution schedules, starts the event
 * and violation processors, and refreshes the license. It then launches share-size calculation, an
 * optional delete task and a create task in the background before obtaining the timer handler and
 * installing the JVM-wide uncaught exception handler. stop(), create() and destroy() only log.
 */
package com.calvodex.fap.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;
import com.calvodex.dsp.riskanalysis.component.base.RAProductNotification;
import com.calvodex.dsp.riskanalysis.component.base.RAServerDeletionNotifier;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAEventProcessing;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAViolationsEventProcessing;
import com.calvodex.dsp.riskanalysis.task.RACreateHandlerTask;
import com.calvodex.dsp.riskanalysis.task.RADeleteHandlerTask;
import com.calvodex.dsp.riskanalysis.task.RAExecutionScanHandler;
import com.calvodex.dsp.riskanalysis.task.RaShareSizeCalculationThread;
import com.calvodex.dsp.riskanalysis.timer.RATimerHandler;
import com.calvodex.fap.common.server.FAPUncaughtExceptionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAService implements Service
{
	private Logger logger = null;
	public RAService()
	{
		logger = Logger.getLogger(RAService.class.getName());
	}
	public void create(DataObject dobj)
	{
		logger.log(Level.INFO, "RISKANALYSIS :: Creating Risk Analysis Service... ");
	}

	public void destroy()
	{
		logger.log(Level.INFO, "RISKANALYSIS :: Destroying Risk Analysis Service...");
	}

	public void start() throws Exception
	{
		logger.log(Level.INFO, "RISKANALYSIS :: Starting Risk Analysis Service...");
		// The module id is read by its unique-value key and shared by the three registrations that
		// follow.
		Long modid = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:3");
		ModuleInitializer.getInstance().initializeModule(modid, "RiskAnalysis");
		ModuleInitializer.getInstance().setLicenseNotifier(modid, RALicenseNotifier.getInstance());
		ModuleInitializer.getInstance().setSourceDeleteNotifier(modid, RAServerDeletionNotifier.getInstance());
		NotificationManager.getInstance().addModuleNotification(RAProductNotification.getInstance());
		// Inactive execution schedules are removed before either event processor is started.
		RAExecutionScanHandler.getInstance().deleteInActiveExecutionSchedules();
		RAEventProcessing.getInstance().start();
		RAViolationsEventProcessing.getInstance().start();
		// The license is refreshed through a static call, after both processors are already
		// running.
		RALicenseNotifier.updateRALicense();
		RaShareSizeCalculationThread.getInstance().start();
		// The delete task gets a thread only when RaParams.clearDiskSpace() returns true;
		// otherwise no deletion work starts here.
		if(RaParams.clearDiskSpace())
		{
			RADeleteHandlerTask deleteHandler = new RADeleteHandlerTask();
			Thread deleteThread = new Thread(deleteHandler);
			deleteThread.start();
		}
		// The create task always runs on its own unnamed thread, so start() does not wait for it.
		RACreateHandlerTask createHandler = new RACreateHandlerTask();
		Thread createThread = new Thread(createHandler);
		createThread.start();
		// Only the instance is obtained; the returned value is discarded.
		RATimerHandler.getInstance();
		setUncaughtEceptionHandling();
	}

	/**
	 * Corresponds to shutdown of DSP server
	 */
	public void stop() throws Exception
	{
		logger.log(Level.INFO, "RISKANALYSIS :: Stopping Risk Analysis Service...");
	}


	private void setUncaughtEceptionHandling()
	{
		FAPUncaughtExceptionHandler exceptionHandler = new FAPUncaughtExceptionHandler();
		logger.log(Level.INFO, "RISKANALYSIS :: Setting UncaughtException Handler..");
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}
}
