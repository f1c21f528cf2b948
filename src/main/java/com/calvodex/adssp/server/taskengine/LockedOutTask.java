/*
 * Scheduled task that runs report 1 through ReportHandler.executeReport with this schedule's
 * stored properties. When the schedule's inputParams set UpdateDashBoard to "true", it removes the
 * schedule's domain mapping and only runs the report. Otherwise it first fills the policy
 * containers into the properties, runs the report, and then calls ReportHandler.unlockUser with
 * each returned domain's GENERATION_ID and the schedule id. Exceptions are printed and the end
 * message is logged either way.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LockedOutTask implements Task
{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void executeTask(final TaskContext m_taskContext) throws TaskExecutionException
	{

		reportLogger.log(Level.INFO, "Scheduling the Locked Out Reports Starting.............");
		try
		{
			JSONObject props = new JSONObject();
			Long scheduleId = m_taskContext.getScheduleID();
			props.put("SCHEDULE_ID", scheduleId);
			SchedulerHandler.getInstance().getSchedulerProps(scheduleId, props, true);
			JSONObject inputs = props.getJSONObject("inputParams");
			// optString gives "false" when UpdateDashBoard is absent, so a schedule without that
			// flag takes the unlock path.
			boolean dashBoardScheduler = inputs == null || "true".equals(inputs.optString("UpdateDashBoard", "false"));
			if(!dashBoardScheduler)
			{
				SchedulerHandler.fillPolicyContainers(scheduleId, props);
			}
			else {
				SchedulerHandler.getInstance().deleteScheduleDomainMapping(scheduleId);
			}
			ArrayList repIds = new ArrayList();
			repIds.add(new Integer(1));
			props.put("SCHEDULED_REPORT_IDS", repIds);
			Hashtable result = ReportHandler.executeReport(props);
			if(!dashBoardScheduler)
			{
				// The result maps each domain name to Properties holding that domain's
				// GENERATION_ID; each domain is unlocked in turn, and one failure skips the rest.
				Enumeration e = result.keys();
				while(e.hasMoreElements()){
					String domainName = (String)e.nextElement();
					Properties schedulerProps = (Properties)result.get(domainName);
					Long generationId = (Long)schedulerProps.get("GENERATION_ID");
					ReportHandler.unlockUser(generationId,scheduleId);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		reportLogger.log(Level.INFO, "Scheduling the Locked Out Report Ending............");
	}


	public void stopTask() throws TaskExecutionException
	{
	}
	public String toString(){
		return "LockedOutTask";
	}
}
