/*
 * Scheduled task that, when the integration flag is set, runs usage tracking against a separate
 * copy of the tracking properties file and then puts the usual file back. The copy starts as the
 * live file without its ID entry and is made only once. Each run backs up the live file to a temp
 * file, puts the copy in its place, runs tracking and customer registration, saves the live
 * contents back into the copy, and restores the backup.
 */
package com.calvodex.rmp.integration;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.startup.util.FileUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.metracker.METrackScheduler;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class IntegrationMETrackScheduler implements Task {

 	@Override
 	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
 		try{
 			// Nothing runs unless the integration flag is set.
 			if(!GeneralUtil.isRMPIntegratedToOMP()){
				return;
			}
 			
 			// An unconfigured tenant is only logged; the run continues.
 			if(TenantConfigurationServer.getAccountsDetails().length() <= 0){
 				LogWriter.general.info("O365 Tenant not configured.");
 			}
 			
 			// Three files in the tracker's conf directory: the live file, a temp backup of it, and
 			// the integration copy.
 			String rmpZFile = METrack.getConfDir() + File.separator + "ZohoCreator.properties";
 			String tempZFile = METrack.getConfDir() + File.separator + "ZohoCreator_temp.properties";
 			String intZFile = METrack.getConfDir() + File.separator + "ZohoCreator_rmp.properties";
 			
 			// The integration copy is made on the first run only, from the live file with its ID
 			// entry removed.
 			if(!new File(intZFile).exists()) {
 				FileUtil.copy(rmpZFile, intZFile);
 				Properties cProp = new Properties();
 				cProp.load(new FileInputStream(intZFile));
 				cProp.remove("ID");
 				FileOutputStream fos = null;
 				try {
 					   fos = new FileOutputStream(new File(intZFile));
 					   cProp.store(fos, null);
 					} catch (Exception e) {
 						LogWriter.general.severe(e.getMessage() + LogWriter.getStackTrace(e));
 				    } finally {
 					    try {
 							if (fos != null) {
 								fos.close();
 							}
 						} catch (Exception ex) {
 							LogWriter.general.severe("Exception while storeProperties: "+ LogWriter.getStackTrace(ex));
 						}
 					}
 			}
 			
 			// The live file must be backed up before it is overwritten with the integration copy;
 			// reversing these two copies would lose the original contents.
 			FileUtil.copy(rmpZFile, tempZFile);
 			FileUtil.copy(intZFile, rmpZFile);
			String homeDir = System.getProperty("server.home");
			String confDir = homeDir + File.separator + "conf";
			// Built while the integration copy is the live file, so tracking reads the copy's
			// settings.
			METrack meTrack = new METrack(confDir, homeDir, "mickeylite", null, null, true,  MeTrackerUtil.getProxySettings(), "CalvoDex RecoveryManager Plus");
			LogWriter.general.info("IntegrationMETrackScheduler --- ");
	        ZCUtil zcu =METrack.getZCUtil();
	        LogWriter.general.info("isNewCustomer:"+zcu.isNewCustomer());
	        LogWriter.general.info("Customer ID:"+METrack.getCustomerID());
			// When the tracker reports a new customer, one is registered using the appname and
			// dataform values from the conf properties.
			if(zcu.isNewCustomer() ){
	        	Properties confProp = zcu.getConfValue();
	        	Properties prop = zcu.getCustomerDetails();
	            String cid = zcu.addNewCustomer(prop,  confProp.getProperty("appname"), confProp.getProperty("dataform"),  MeTrackerUtil.getProxySettings());
	            LogWriter.general.info("new cid:"+cid);
	        }
	        METrackScheduler.updateOperationsInfo();
	        LogWriter.general.info(" --- IntegrationMETrackScheduler METrackScheduler.updateOperationsInfo() Completed...");
	        
	        // The live file's post-run contents are kept as the integration copy, then the
	        // original is restored from the temp backup.
	        FileUtil.copy(rmpZFile, intZFile);
	        FileUtil.copy(tempZFile, rmpZFile);
	        
	        // Recreated against the restored file under the other product name.
	        meTrack = new METrack(confDir, homeDir, "mickeylite", null, null, true, MeTrackerUtil.getProxySettings(), "CalvoDex Office365 Manager Plus");
		} catch (Exception e) {
			LogWriter.general.severe("Exception in IntegrationMeTrackHandler : "+ LogWriter.getStackTrace(e));
		}
 	}
 	
 @Override
 public void stopTask() throws TaskExecutionException {
	 LogWriter.general.info("Stop Task IntegrationMETrackScheduler --- ");
 }
}
