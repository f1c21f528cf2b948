/*
 * A scheduled task that looks up its own schedule's name, loads the report IDs tied to that
 * schedule and runs the daily report over them, then notifies module listeners of the object
 * update. When the schedule name matches the daily server report scheduler, it also runs both
 * table alteration checks for each audit server ID. If the name lookup fails, the error is printed
 * and the name stays empty. The report still runs, but the audit server branch is skipped.
 */
package com.calvodex.fap.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateHandler;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.fap.common.server.TemplateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DailyUpdateTask implements Task {
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		reportLogger.log(Level.INFO, "Scheduling the Daily Report Task............");
		reportLogger.log(Level.INFO," TASK getScheduleID : "+taskContext.getScheduleID()+", for the Task ID :  "+taskContext.getTaskID()+", and the ID : "+taskContext.getID());
		Long ScheduleId = taskContext.getScheduleID();
		Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),taskContext.getScheduleID(),0);
		// The name starts as an empty string so the comparison below still works when the lookup
		// fails. An empty name never matches the scheduler name.
		String scheduleName = "";
		try {
			DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
			Row r = obj.getFirstRow("Schedule");
			scheduleName = (String)r.get("SCHEDULE_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Hashtable getScheduledReportsDetails =  SchedulerUtil.getScheduledReportsDetails(ScheduleId);
		ArrayList reportIDS = (ArrayList)getScheduledReportsDetails.get("reportIDS");
		reportLogger.log(Level.INFO,"SheduleName : "+scheduleName+" : reportIDS : "+reportIDS);
		ObjectUpdateHandler.runDailyReport(null, 1l, reportIDS, false, null,null, scheduleName,null);
		try {
			// A failure in the notification is logged and does not stop the audit server checks
			// that follow.
			ModuleInitializer.getInstance().notifyADObjectsUpdate(null, reportIDS);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "ModuleInitializer notifyADObjectsUpdate exception",e);
		}
		
		// Run the alter table checks for every audit server
		if(scheduleName.equalsIgnoreCase("DspDailyServerReportScheduler")){
			reportLogger.log(Level.INFO,"Alter Table starting in schdeule "+System.currentTimeMillis());
			Long[] serverIdArray = FileServerManager.getInstance().getAuditServerIds();
			reportLogger.log(Level.INFO,"Alter Table starting in schdeule");
			// Each server is checked in its own try block, so a DataAccessException on one server
			// is logged and the loop goes on to the next.
			for(Long serverid : serverIdArray){
				try {
					TemplateTableHandler.checkAlterTableBug(serverid);
					TemplateTableHandler.checkAlterAlertTableBug(serverid);
				} catch (DataAccessException e) {
					reportLogger.log(Level.SEVERE, "Alter Table Query working exception",e);
				}
			}
	    }
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

	@Override
	public String toString(){
		// Returns a fixed label, whatever schedule the task runs under.
		return "DailyReportTask";
	}
}
