/*
 * Runs the main service startup. start() sets JVM properties for networking, encoding and TLS
 * protocol lists, recovers the scheduler after a crash, starts domain discovery, sets the default
 * locale on a cold start, creates the agent installation key on first install, resets run flags,
 * initializes RPC and file data sync, and tests the proxy. Heavier work runs on a background
 * thread after a ten-second delay: license update, troubleshoot registration and incident response
 * setup, followed by the startup tasks and temp-file cleanup. Most steps have their own try/catch,
 * so a failure is logged and the later steps still run. standAloneStartUPInitializer repeats only
 * the RPC, license and troubleshoot steps.
 */
package com.calvodex.fap.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.component.agent.scheduler.UpdateAgentDriverStatusTask;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.base.creator.file.handler.FileDataSyncHandler;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.incidents.response.DspIncidentResponseManager;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.troubleshoot.DspAgentRegistry;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootGroupName;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootManager;
import com.calvodex.dsp.framework.object.service.DspServiceInterface;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.CreateThreadDump;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.PatchApplicationThread;
import com.calvodex.fap.common.server.FAPUncaughtExceptionHandler;
import com.calvodex.fap.common.server.ScheduleHandler;
import com.calvodex.fap.common.server.dbsync.FAPDBSyncHandler;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;
import com.calvodex.fap.common.server.wengine.AgentDriverStatusTask;
import com.calvodex.fap.common.server.wengine.ServerPortSyncTask;
import com.calvodex.fileauditplus.modules.scheduled_task.CheckServerDiskSpaceTask;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FAPService implements DspServiceInterface
{

    private Logger logger = Logger.getLogger(FAPService.class.getName());

    @Override
    public void create(DataObject dobj)
    {
        logger.log(Level.INFO, "Creating FAP Service... ");
    }

    @Override
    public void destroy()
    {
        logger.log(Level.INFO, "Destroying FAP Service...");
    }

    @Override
    public void start()
    {
    	logger.log(Level.INFO, "Starting FAP Service...");
        System.setProperty("java.net.preferIPv4Stack","true"); 
        System.setProperty("file.encoding","UTF-8");
        System.setProperty("mail.mime.encodeparameters","false");
        // When the parameters are absent, the defaults apply. https.protocols takes a
        // comma-separated list, while the JavaMail property takes a whitespace-separated one,
        // which is why the two default strings are written differently.
        String value = FAPPersUtil.getSyMParameter("https.protocols");
        if(value==null){
        	value = "TLSv1,TLSv1.1,TLSv1.2";
        }
        System.setProperty("https.protocols",value);
        value = FAPPersUtil.getSyMParameter("mail.smtp.ssl.protocols");
        if(value==null){
        	value = "TLSv1.2 TLSv1.1 TLSv1";
        }
        System.setProperty("mail.smtp.ssl.protocols",value);
        logger.log(Level.INFO, "Checking Scheduler Status...");
        // Scheduler recovery runs only when the previous start is recorded as having crashed.
        boolean crash = ScheduleHandler.isCrashOccuredOnPreviousStart();
        if(crash){
        	  ScheduleHandler.checkSchedulerStatus();
        }
        
        logger.log(Level.INFO, " Before Domain Discovery");
        DomainHandler.startDomainDiscovery(true);
        logger.log(Level.INFO ,"Checking ColdStart...");
        // The default locale is set only on a cold start, so a locale chosen later is kept across
        // ordinary restarts.
        if(PersistenceInitializer.isColdStart())
        {
        	logger.log(Level.INFO, "Updating default Locale...");
			LocaleSettings.getInstance().setDefaultLocale();
        }
        
        // A missing parameter parses as false. The flag is cleared only after both key calls
        // succeed, so if either fails, isInstall stays true and key creation is tried again on the
        // next start.
        if (Boolean.parseBoolean(FAPPersUtil.getSyMParameter("isInstall")))
		{
			try
			{
				String generatedKey = AgentServerAuthentication.getInstance().generateKey();
				AgentServerAuthentication.getInstance().setAgentInstallationKey(generatedKey);
				logger.log(Level.INFO, "set AgentInstallationKey");
				FAPPersUtil.updateSyMParameter("isInstall", "false");
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "Creating AgentInstallationKey failed!!" + e);
			}
		}
        // Both running flags are reset on every start, so values left by an earlier run do not
        // carry over.
        FAPPersUtil.updateSyMParameter("IsFileUpdateSchedulerRunning", "false");
        FAPPersUtil.updateSyMParameter("IS_SUMMARY_REPORT_RUNNING", "no");
        logger.log(Level.INFO, "  Started Daily Report");
        FsRpcHandler.initialize();

        doFileDataSync();
        try
        {
           logger.log(Level.INFO, "  Started Proxy Settings :: testConnection - started");
           // The settings come from the imported proxy handler, but the test runs through the
           // handler in the fw.proxy package. A failure is only logged.
           com.calvodex.ads.fw.proxy.ProxyHandler.testConnection(ProxyHandler.getProxySettings());
           logger.log(Level.INFO, "  Started Proxy Settings :: testConnection - end");
        }
        catch(Exception ex)
        {
           logger.log(Level.SEVERE, "Proxy Settings Exception", ex);
        }
        try{
			// The delayed thread lets start() return without waiting ten seconds. If the
			// initializer threw, the task phase would be skipped. Such an error is printed to
			// standard error, not logged.
			Thread thread = new Thread(new Runnable() {
				public void run(){
					try
					{
						Thread.sleep(10000);
						productStartUPInitializer();
						productStartUPTask();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        // Set after the delayed thread is launched, but because it is JVM-wide it still covers
        // that thread and the threads it starts.
        setUncaughtEceptionHandling(); //No I18N
    }

    @Override
    public void stop()
    {
    	// The tracker is shut down before the stop message is logged.
    	METrack.shutdown();
        logger.log(Level.INFO, "Stopping FAP Service...");
    }
    private void setUncaughtEceptionHandling()
    {
      FAPUncaughtExceptionHandler exceptionHandler = new FAPUncaughtExceptionHandler();
      logger.log(Level.INFO, "Setting UncaughtException Handler.."); //NO I18N
      Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

	@Override
	public void productStartUPInitializer() throws Exception
	{
		updateLicense();
		addGeneralTroubleshootObject();
		try
		{
			logger.info("Initializing response temp folder processing");
			// Called only for the side effects of getting the instance. The returned object is
			// discarded.
			DspIncidentResponseManager.getInstance();
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "response temp folder  initalization error", e);
		}
	}

	@Override
	public void productStartUPTask() throws Exception
	{
		ServerPortSyncTask serverPortSync = new ServerPortSyncTask();
		AgentDriverStatusTask agentDriverStatusTask = new AgentDriverStatusTask();
		CreateThreadDump manageHeapMemory = new CreateThreadDump();
		CheckServerDiskSpaceTask diskSpaceTask = new CheckServerDiskSpaceTask();
		try {
			logger.log(Level.INFO, "METracker Starts Here");
			// If server.home is unset, the tracker directories begin with the text null.
			String homeDir = System.getProperty("server.home");
			String confDir = homeDir + File.separator + "conf";

			String licenseDir = homeDir + File.separator + "lib";
			METrack me = new METrack(confDir,homeDir,"mickeylite",null,licenseDir,Boolean.TRUE);
			Thread metrack = new Thread(me); 
			metrack.start();
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Error occured while initializing me tracker ->",e);
		}
		try
		{
			Thread patchApplicationThread = new Thread(new PatchApplicationThread());
			patchApplicationThread.start();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception calling patchApplicationThread: ", ex);//NO I18N
		}
		try{
			// Port sync, agent driver status and disk space checks run one after another on this
			// background thread. Each has its own catch, so one failure does not stop the others.
			serverPortSync.executeTask(null);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "serverport Sync thread failed", e);
		}
		try	{
			agentDriverStatusTask.executeTask(null);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Agent install task failed on startup due to -> ",e);
		}
		try	{
			diskSpaceTask.executeTask(null);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error while executing the check server disk space task -> ",e);
		}
		try {
			logger.info("Started managing java heap dump");
			manageHeapMemory.heapFileCleaner();
			logger.info("Started calculating disk space");

		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error occured while checking java_pid file ->", e);

		}
		try
		{
			// getInstance returns a Thread. Starting a Thread that was already started throws
			// IllegalThreadStateException, which this catch logs.
			Thread updateStatusThread = UpdateAgentDriverStatusTask.getInstance();
			updateStatusThread.start();
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured while starting UpdateAgentDriverStatusTask ",ex);
		}
		try
		{
			// The technician sync runs on its own thread, so a slow publish does not hold up the
			// build number and cleanup steps.
			Thread syncThread = new Thread(new Runnable() {
				public void run(){
					FAPDBSyncHandler.publishTechnicianSyncModules();
				}
			});
			syncThread.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try
		{
			// Long.parseLong throws NumberFormatException if the build number is not numeric. The
			// catch below logs it.
			DspMeTrackerManager.getInstance().updateMECustomParamsValue(DspMeTrackerManager.BUILD_NUMBER, Long.parseLong(CommonUtil.getBuildNumber()));
			logger.log(Level.INFO, "Build Number :" +CommonUtil.getBuildNumber());
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured while setting build number ",ex);
		}
		try {
			//Delete the ExportTemp folder
			String TEMP_FOLDER = System.getProperty("server.dir")+File.separator+"Tmp"+File.separator+"auditTemp"+File.separator+"ExportTemp";
			File directory = new File(TEMP_FOLDER);
			// Deletion needs the folder to exist and its canonical path, with links and dot
			// segments resolved, to lie under server.dir. forceDelete removes the folder with all
			// its contents. The success message is logged even when the folder did not exist.
			if(directory.exists() && directory.getCanonicalPath().startsWith(new File(System.getProperty("server.dir")).getCanonicalPath())) {
			FileUtils.forceDelete(new File(directory.getCanonicalPath()));
			}
			logger.log(Level.INFO, "Successfully deleted exporttemp folder at startup ");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error in deleting exporttemp folder at startup ");
		}
        try {
            //Deletes the CSV temp files
            String TEMP_CSV_FOLDER = System.getProperty("server.dir")+File.separator+"pgsql"+File.separator+"data"+File.separator+"fap_export_temp";
            File directory = new File(TEMP_CSV_FOLDER);
            if (directory.exists()) {
            	File[] dataFolder = directory.listFiles();
                // matches() needs the whole file name to fit. For example, export_users_temp.csv
                // fits, but export_a-b_temp.csv does not, because a hyphen is not a word
                // character.
                Pattern p = Pattern.compile("export_\\w*_temp.csv");
                // listFiles returns null when the path is not a directory or cannot be read.
                if (dataFolder != null) {
                    for (File dataFile : dataFolder) {
                        Matcher m = p.matcher(dataFile.getName());
                        // Only regular files whose whole name fits the pattern and whose canonical
                        // path is under server.dir are deleted.
                        if(dataFile.isFile() && m.matches() && dataFile.getCanonicalPath().startsWith(new File(System.getProperty("server.dir")).getCanonicalPath())){
                            FileUtils.forceDelete(new File(dataFile.getCanonicalPath()));
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Successfully deleted export temp csv files in pgsql data at startup ");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error in deleting export temp csv files in pgsql data at startup ");
        }
	}

	@Override
	public void eventProcessingInitializer() throws Exception
	{

	}

	/**
	 * The standalone path has no delayed thread and no startup tasks. Only RPC initialization, the
	 * license update and troubleshoot registration run, in that order.
	 */
	@Override
	public void standAloneStartUPInitializer() throws Exception
	{
		logger.info("FILEAUDIT :: Started standAlone startup initializer");
		FsRpcHandler.initialize();
		updateLicense();
		addGeneralTroubleshootObject();
	}
	/**
	 * Registers a single DspAgentRegistry under the name agentRegistry in the AGENT group.
	 * Failures are logged and not passed on.
	 */
	private void addGeneralTroubleshootObject()
	{
		try
		{
			logger.info("Initializing all framework related troubleshoot");
			ArrayList<DspTroubleshootGroupName> groupList = new ArrayList<>();
			groupList.add(DspTroubleshootGroupName.AGENT);
			DspTroubleshootManager.getInstance().addTroubleShootObject(groupList, "agentRegistry", new DspAgentRegistry());
		}
		catch(Exception exception)
		{
			logger.log(Level.SEVERE, "troubleshoot initalization error", exception);
		}
	}
	
	/**
	 * Wraps the sync so that any exception is logged and start() goes on to the proxy test.
	 */
	private void doFileDataSync()
	{
		try
		{
			FileDataSyncHandler.processFileDataSync();
		}
		catch(Exception exception)
		{
			logger.log(Level.SEVERE, "Exception while doing File data Sync", exception);
		}
	}
	
	/**
	 * Used by both startup paths. A failed license check is logged and does not stop the rest of
	 * startup.
	 */
	private void updateLicense()
	{
		try
		{
			ModuleInitializer.getInstance().updateLicense();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "startup license check failed", e);
		}
	}
}
