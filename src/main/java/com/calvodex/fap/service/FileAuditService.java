/*
 * Starts the file audit module. start() runs three phases in a fixed order: registration of the
 * module with the framework's license, deletion, tracker, notification and troubleshoot hubs; then
 * backup-table setup and a background health-check thread; then the dump-to-database process. It
 * finally installs the JVM-wide uncaught exception handler. A separate
 * standAloneStartUPInitializer path refreshes the license, registers the troubleshoot object and
 * adds the file audit commands to the command-line tree. stop(), create() and destroy() only log.
 */
package com.calvodex.fap.service;

import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.fileaudit.component.base.AuditServerDeletionNotifier;
import com.calvodex.dsp.fileaudit.component.base.FileAuditGeneralNotifcation;
import com.calvodex.dsp.fileaudit.component.base.FileAuditLicenseNotifier;
import com.calvodex.dsp.fileaudit.component.base.FileAuditUserDeletionNotifier;
import com.calvodex.dsp.fileaudit.component.dumptodb.DumpFileToDB;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.metracker.AuditMETracker;
import com.calvodex.dsp.fileaudit.objects.schedule.NetappHealthCheckTask;
import com.calvodex.dsp.fileaudit.objects.troubleshoot.AuditAgentTroubleshoot;
import com.calvodex.dsp.fileaudit.utils.commandline.AuditConfigCommand;
import com.calvodex.dsp.fileaudit.utils.commandline.AuditDataBaseCmd;
import com.calvodex.dsp.fileaudit.utils.commandline.AuditServicePackCmd;
import com.calvodex.dsp.fileaudit.utils.commandline.AuditTroubleshootCmd;
import com.calvodex.dsp.fileaudit.utils.commandline.DeleteCategoryCmd;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootGroupName;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootManager;
import com.calvodex.dsp.framework.object.service.DspServiceInterface;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.commandline.CmdUtil;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.FAPUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAuditService implements DspServiceInterface
{
	private Logger logger = null;
	public FileAuditService()
	{
		logger = Logger.getLogger(FileAuditService.class.getName());
	}
	public void create(DataObject dobj)
	{
		logger.log(Level.INFO, "FILEAUDIT :: Creating FileAudit Service... ");
	}

	public void destroy()
	{
		logger.log(Level.INFO, "FILEAUDIT :: Destroying FileAudit Service...");
	}

	public void start() throws Exception
	{

		logger.log(Level.INFO, "FILEAUDIT :: Starting FileAudit Service...");
		// The phases run one after another on this thread, and each may throw. An exception from
		// any phase propagates out of start() and skips the later phases, including installing the
		// exception handler.
		productStartUPInitializer();
		productStartUPTask();
		eventProcessingInitializer();
		setUncaughtEceptionHandling();
	}

	/**
	 *  Corresponds to shutdown of DSP server
	 */
	public void stop() throws Exception {
		logger.log(Level.INFO, "FILEAUDIT :: Stopping FileAudit Service...");
	}


	private void setUncaughtEceptionHandling()
	{
		FAPUncaughtExceptionHandler exceptionHandler = new FAPUncaughtExceptionHandler();
		logger.log(Level.INFO, "FILEAUDIT :: Setting UncaughtException Handler..");
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}
	public void productStartUPInitializer() throws Exception 
	{
		logger.info("FILEAUDIT :: Started product startup initializer");
		// The module id comes from its unique-value key and keys every registration in this
		// method.
		Long modid = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:1");
		ModuleInitializer.getInstance().initializeModule(modid, "FileAudit");
		ModuleInitializer.getInstance().setLicenseNotifier(modid, FileAuditLicenseNotifier.getInstance());
		ModuleInitializer.getInstance().setSourceDeleteNotifier(modid, AuditServerDeletionNotifier.getInstance());
		// Unlike the analysis and risk services, this module also registers a user-deletion
		// notifier.
		ModuleInitializer.getInstance().setUserDeleteNotifier(modid, FileAuditUserDeletionNotifier.getInstance());
		DspMeTrackerManager.getInstance().setMeTrackerObject(modid, AuditMETracker.getInstance());
		// A failed license refresh is only logged here, and registration goes on. In
		// standAloneStartUPInitializer the same call is not caught, so a failure there propagates
		// to the caller.
		try {
			FileAuditLicenseNotifier.getInstance().updateLicense();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while enabling disbaling the server", ex);
		}
		NotificationManager.getInstance().addModuleNotification(FileAuditGeneralNotifcation.getInstance());
		// Only the instance is obtained; the returned value is discarded.
		FileServerManager.getInstance();
		addFileAuditTroubleshootObject();
	}
	
	public void productStartUPTask() throws Exception {
		logger.info("FILEAUDIT :: Started product startup task");
		logger.info("FILEAUDIT :: Started archive settings");
		BackupTableUtil.CreatebackupTableData();
		// The health check runs once on its own unnamed thread, so start() does not wait for it.
		Thread healthCheckThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					NetappHealthCheckTask task = new NetappHealthCheckTask();
					task.executeTask(null);
				}
				catch(Exception ex){
					// Any exception from the task is logged at INFO, and the thread then ends
					// without retrying.
					logger.log(Level.INFO, "Issue while checking netapp health ", ex);
				}
			}
		});
		healthCheckThread.start();
	}

	public void eventProcessingInitializer() throws Exception
	{
		logger.info("FILEAUDIT :: Started product event processing initializer");
		logger.info("FILEAUDIT :: Started Dump file to DB process");
		DumpFileToDB.getInstance().start();
	}

	/**
	 * This path covers only the license refresh, the troubleshoot object and the command
	 * registration. It registers no notifiers, starts no threads and installs no exception
	 * handler.
	 */
	public void standAloneStartUPInitializer() throws Exception {
		logger.info("FILEAUDIT :: Started standAlone startup initializer");
		FileAuditLicenseNotifier.getInstance().updateLicense();
		addFileAuditTroubleshootObject();
		intializeCmdUtil();
	}
	private void addFileAuditTroubleshootObject() throws Exception 
	{
		// The object is registered under the single AGENT group with the key FileauditAgent.
		ArrayList<DspTroubleshootGroupName> groupList = new ArrayList<DspTroubleshootGroupName>();
		groupList.add(DspTroubleshootGroupName.AGENT);
		DspTroubleshootManager.getInstance().addTroubleShootObject(groupList, "FileauditAgent", new AuditAgentTroubleshoot());
	}
	private void intializeCmdUtil() throws Exception 
	{
		// Each command id is the root command id with a suffix from FileAudit0 to FileAudit4
		// appended, so the five ids share the root id and differ only in that suffix.
		AuditConfigCommand configCmd = new AuditConfigCommand(CmdUtil.ROOT.getCmdId() + "FileAudit0", "fileaudit", "Run configuration related command");
		AuditTroubleshootCmd troubleShootCmd = new AuditTroubleshootCmd(CmdUtil.ROOT.getCmdId() + "FileAudit1", "fileaudit", "File audit troubleshoot commands");
		AuditDataBaseCmd databaseCmd = new AuditDataBaseCmd(CmdUtil.ROOT.getCmdId() + "FileAudit2", "fileaudit", "File audit data base commands");
		DeleteCategoryCmd deleteCmd = new DeleteCategoryCmd(CmdUtil.ROOT.getCmdId() + "FileAudit3", "fileaudit", "Delete File audit Datas -> Take backup or snapshot of db to avoid data loss");
		AuditServicePackCmd servicepackCmd = new AuditServicePackCmd(CmdUtil.ROOT.getCmdId() + "FileAudit4", "fileaudit", "File audit - service pack commands");
		
		// Each command is attached under a different branch of the root tree: troubleshoot,
		// datastore database, its delete node, servicepack and config. All of them require the
		// ADMIN role.
		CmdUtil.ROOT.troubleshoot.addChildCmd(troubleShootCmd,RoleType.ADMIN);
		CmdUtil.ROOT.datastore.database.addChildCmd(databaseCmd,RoleType.ADMIN);
		CmdUtil.ROOT.datastore.database.delete.addChildCmd(deleteCmd,RoleType.ADMIN);
		CmdUtil.ROOT.servicepack.addChildCmd(servicepackCmd,RoleType.ADMIN);
		CmdUtil.ROOT.config.addChildCmd(configCmd,RoleType.ADMIN);
	}
}
