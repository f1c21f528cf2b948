/*
 * Starts the file analysis module inside the service framework. start() registers the module id
 * with the framework's license, source-deletion, tracker and notification hubs, then creates the
 * audit and analysis event collectors, starts the default and on-demand dump processes, and
 * launches a background export thread. Two steps are guarded by persisted parameters that are
 * written after the step runs, so a later start skips the step once its parameter reads back
 * non-null. stop() asks both analysis collector instances to stop gracefully, while create() and
 * destroy() only log.
 */
package com.calvodex.fap.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.base.AnalysisServerDeletionNotifier;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisLicenseNotifier;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisProductNotification;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisSubscriber;
import com.calvodex.dsp.fileanalysis.component.dumptode.DumpFileToDE;
import com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection.AnalysisEventCollector;
import com.calvodex.dsp.fileanalysis.objects.metracker.FileAnalysisMETracker;
import com.calvodex.dsp.fileanalysis.objects.schedulereports.ClearOldRecordsTask;
import com.calvodex.dsp.fileanalysis.objects.schedulereports.ScheduleExportHandler;
import com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection.AuditEventCollector;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.FAPUncaughtExceptionHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAnalysisService implements Service
{
	private Logger logger = null;
	public FileAnalysisService()
	{
		logger = Logger.getLogger(FileAnalysisService.class.getName());
	}
	public void create(DataObject dobj)
	{
		logger.log(Level.INFO, "FILEAnalysis :: Creating FileAnalysis Service... ");
	}

	public void destroy()
	{
		logger.log(Level.INFO, "FILEAnalysis :: Destroying FileAnalysis Service...");
	}

	public void start() throws Exception
	{
		logger.log(Level.INFO, "FILEAnalysis :: Starting FileAnalysis Service...");
		logger.info("FILEAnalysis :: Started archive settings");
		// Backup table data is prepared before the module is registered, as the first real work of
		// start().
		BackupTableUtil.CreatebackupTableData();
		// The module id is looked up once by its unique-value key and reused for every
		// registration below, so all of this module's notifiers and its tracker are filed under
		// the same id.
		Long modid = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:2");
		ModuleInitializer.getInstance().initializeModule(modid, "FileAnalysis");
		ModuleInitializer.getInstance().setLicenseNotifier(modid, FileAnalysisLicenseNotifier.getInstance());
		ModuleInitializer.getInstance().setSourceDeleteNotifier(modid, AnalysisServerDeletionNotifier.getInstance());
		DspMeTrackerManager.getInstance().setMeTrackerObject(modid, FileAnalysisMETracker.getInstance());
		// The license is refreshed only after its notifier has been registered with
		// ModuleInitializer for this module id.
		FileAnalysisLicenseNotifier.getInstance().updateLicense();
		NotificationManager.getInstance().addModuleNotification(FileAnalysisProductNotification.getInstance());
		// Only the instance is obtained here; the returned value is discarded.
		FileAnalysisSubscriber.getInstance();
		logger.info("FILEAnalysis :: Started analysise event processor");
		// A failure while creating the collectors or renaming the attribute is logged at SEVERE,
		// and startup still continues to the dump processes and the export thread.
		try
		{
			AuditEventCollector.getInstance();
			AnalysisEventCollector.getInstance();
			AnalysisEventCollector.getOdInstance();
			// A null parameter means the rename has not been recorded yet; once it has run, the
			// flag is stored as true so later starts skip it.
			if(FAPPersUtil.getSyMParameter("UpdateLogonTimeAttrib") == null)
			{
				setLogonTimeStampAttr();
				FAPPersUtil.updateSyMParameter("UpdateLogonTimeAttrib", "true");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error occured while initializing data colletor ->",e);
		}
		
		logger.info("FILEAnalysis :: Started Dump file to DB process");
		DumpFileToDE.getInstance().start();
		DumpFileToDE.getOdInstance().start();
		// This replaces the JVM-wide default handler, and the other service classes here install
		// their own the same way, so whichever start() runs last decides which instance is in
		// effect.
		setUncaughtEceptionHandling();
		// The cleanup task runs synchronously on this thread with a null argument, so start()
		// waits for it; the flag stored afterwards keeps it from running again.
		if(FAPPersUtil.getSyMParameter("ClearFANRecords") == null)
		{
			ClearOldRecordsTask task = new ClearOldRecordsTask();
			task.executeTask(null);
			FAPPersUtil.updateSyMParameter("ClearFANRecords", "TRUE");
		}
		try 
		{
			logger.info("Starting ondemand schedule exporter thread");
			ScheduleExportHandler exportHandler = new ScheduleExportHandler();
			// The exporter gets its own thread so start() returns without waiting for it; only
			// failures while creating or starting that thread are caught here.
			Thread thread = new Thread(exportHandler);
			thread.start();
			logger.info("Started calculating disk space");
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Error occured while starting ondemand exporter thread ->",e);
		}
	}
	private void setLogonTimeStampAttr()
	{
		// Selects DspAttributeDetails rows by matching ATTRIB_LDAP_NAME against LastLogon.
		Criteria crit = new Criteria(Column.getColumn("DspAttributeDetails", "ATTRIB_LDAP_NAME"), "LastLogon", 0);
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspAttributeDetails", crit);
			// When nothing matches, no update is sent to persistence.
			if (!dObj.isEmpty()) {
				java.util.Iterator<Row> iter = dObj.getRows("DspAttributeDetails");
				while (iter.hasNext()) {
					Row row = iter.next();
					// Each matched row is renamed in memory, and all the changes are written back
					// in the single update after the loop.
					row.set("ATTRIB_LDAP_NAME", "lastLogonTimestamp");
					dObj.updateRow(row);
				}
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Corresponds to shutdown of DSP server
	 */
	public void stop() throws Exception
	{
		logger.log(Level.INFO, "FILEAnalysis :: Stopping FileAnalysis Service...");
		// The default and on-demand collector instances obtained in start() are stopped in the
		// same order in which they were created.
		AnalysisEventCollector.getInstance().stopGracefully();
		AnalysisEventCollector.getOdInstance().stopGracefully();
	}
	private void setUncaughtEceptionHandling()
	{
		FAPUncaughtExceptionHandler exceptionHandler = new FAPUncaughtExceptionHandler();
		logger.log(Level.INFO, "FILEAnalysis :: Setting UncaughtException Handler..");
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}
}
