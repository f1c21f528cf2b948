/*
 * Runs the soon-to-expire notification report for the schedule that fired this task. Props receive
 * the schedule id, pool name and group selection, and then the stored schedule settings. A
 * dashboard schedule deletes its domain mapping. Otherwise the notify mail settings are loaded and
 * the run switches to password or account expiry by NOTIFY_TYPE_ID. The report ids, module name
 * and a license check decide whether and what executeReport runs. The async scheduler entry is
 * removed in finally whenever a schedule id was obtained, even after a failure.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoonToExpTask implements Task{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Long scheduleID = null;
		try{
	        reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Starting............"); //No I18N
	        Integer reportId = 2;
	        JSONObject props = new JSONObject();
	        Long mailSentTime = 0L;
	        scheduleID = SchedulerHandler.getScheduleId(taskContext);
			props.put("SCHEDULE_ID", scheduleID);
			
			String poolName = taskContext.getPoolName();
			
			// A null or empty pool name falls back to "default".
			if (poolName == null || poolName.isEmpty()){
				poolName = "default";
			}
			props.put("POOL_NAME",poolName); //No I18N
			props.put("GROUP_SELECTION",true);
	        SchedulerHandler.getInstance();
			SchedulerHandler.getSchedulerProps(scheduleID, props, true);
	        Long notifyTypeId = 1L;
	        JSONObject inputs = props.getJSONObject("inputParams");
			// Here a missing UpdateDashBoard means the ordinary path. The value must equal the
			// string "true", since get returns the stored object.
			if ((inputs == null) || (inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard")))) {
                SchedulerHandler.getInstance();
                SchedulerHandler.deleteScheduleDomainMapping(scheduleID);
			} 
	    	else{
	        	SoonToExpireHandler.getInstance();
	        	SoonToExpireHandler.setNotifyMailProps(scheduleID, props);
	        	// NOTIFY_TYPE_ID must be stored as a Long, and only the value 2 switches the base
	        	// report from 2 to 4.
	        	notifyTypeId = (Long)props.get("NOTIFY_TYPE_ID");
	            final String notificationType = (notifyTypeId == 1) ? "Password Expiry Notification" : "Account Expiry Notification";
	            reportLogger.log(Level.INFO, "Notification Type : " + notificationType);
	    		if (notifyTypeId == 2) {
	    			reportId = 4;
	    		} 
	    		mailSentTime = System.currentTimeMillis();
	    		props.put("MAIL_SENT_TIME",mailSentTime);
	        	props.put("NOTIFY_USERS", "true");
	        	// noOfDays is written into the inputParams object held inside props, parsed from
	        	// MAX_CONFIG_DAYS's text form, so "30" and 30 both give 30.
	        	inputs.put("noOfDays", Integer.parseInt(props.get("MAX_CONFIG_DAYS").toString()));
	        	props.put("CHECK_LICENSE", true);
	    	}
	    	ArrayList repIds = new ArrayList();
			repIds.add(reportId);
			// The extra report follows the notify type, and dashboard runs keep type 1. For
			// example, account type with this flag gives [4, 5], and password type gives [2, 3].
			if (props.has("NOTIFY_PWD_EXPIRED_USERS")
					&& props.get("NOTIFY_PWD_EXPIRED_USERS").toString().equalsIgnoreCase("true")) {
				if (notifyTypeId == 2) {
					reportLogger.log(Level.INFO, "NOTIFY_ACC_EXPIRED_USERS enabled");
					repIds.add(new Integer(5));
				}
				else{
					reportLogger.log(Level.INFO, "NOTIFY_PWD_EXPIRED_USERS enabled");
					repIds.add(new Integer(3));
				}
			}
		
			props.put("SCHEDULED_REPORT_IDS", repIds);
			String moduleName = "";
			// The ints are autoboxed to Integer, so they match the Integer elements in repIds.
			if(repIds.contains(3) || repIds.contains(2)){
				moduleName = "password_expire_notificaiton"; //No I18N
			}else if(repIds.contains(5) || repIds.contains(4)){
				moduleName = "account_expire_notificaiton"; //No I18N
			}
			
			props.put("DIRECTORY_NAME", "Expiry Notification"); //No I18N
			props.put("moduleName", moduleName).put("scheduleName", SchedulerHandler.getSchedulerProp(String.valueOf(scheduleID), "SCHEDULE_NAME"));
			// NOTIFY_VIA defaults to 0 when absent.
			int notifyVia = 0;
			if(props.has("NOTIFY_VIA")){
				notifyVia = Integer.parseInt( props.get("NOTIFY_VIA").toString());
			}
			// The report is skipped only for a free tool module notifying via 4.
			if(!LicenseUtil.isFreeToolModule() || notifyVia != 4){
				ReportHandler.executeReport(props);
			}
			reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Ending............"); //No I18N
		} catch(Exception e) {
			// Exceptions only print a stack trace; the finally block still runs.
			e.printStackTrace();
		} finally {
			// scheduleID stays null if getScheduleId threw or returned null, and then no entry is
			// removed.
			if (scheduleID != null) {
				SchedulerHandler.getInstance().removeAsyncSchedulerEntry(scheduleID.toString());
			}
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
	
	@Override
    public String toString(){
        return "SoonToExpTask";
    }

}
