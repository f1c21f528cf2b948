/*
 * Runs the restricted-users report for the schedule that fired this task. Props come from
 * RestrictUsersSchedulerHandler and are tagged with the restrict flag, a directory name, the
 * module name and the schedule's stored name, then passed to ReportHandler.executeReport.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.RestrictUsersSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestrictUsersTask implements Task{

	 private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
           reportLogger.log(Level.INFO, "Scheduling the Restrict User Report Starting............");             //No I18N
           Long scheduleID = taskContext.getScheduleID();
           // Props are taken from the return value, and null is passed where no existing object is
           // supplied.
           JSONObject props = RestrictUsersSchedulerHandler.getSchedulerProps(scheduleID,null,true);
           props.put("RESTRICT_USERS", "true");
           props.put("DIRECTORY_NAME", "Restricted Users");
           // The schedule name is looked up by the schedule id's string form.
           props.put("moduleName", "restrictuser").put("scheduleName", SchedulerHandler.getSchedulerProp(String.valueOf(scheduleID), "SCHEDULE_NAME"));
	       ReportHandler.executeReport(props);
	       reportLogger.log(Level.INFO, "Scheduling the Restrict User Report Ending............");               //No I18N
	       }
	       catch(Exception e){e.printStackTrace();}
	}

	public void stopTask() throws TaskExecutionException {
		
	}
	
	@Override
    public String toString(){
        return "SchedulerRestrictUsers";
    }
}
