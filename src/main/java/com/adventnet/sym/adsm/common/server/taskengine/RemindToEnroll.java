package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The logon-script enrollment reminder (LogonScriptEnrollmentServlet): at each run the logon script that opens
 * the enrollment page is written again and put in place for the reminder's policy, so that its users are
 * reminded to enroll at their next logon.
 */
public class RemindToEnroll implements Task
{
	private static final Logger LOGGER = Logger.getLogger(RemindToEnroll.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		Long scheduleId = SchedulerHandler.getScheduleId(taskContext);
		try
		{
			JSONObject reminder = AgentSchedulerHandler.getEnrollRemainderDetails(scheduleId, "POLICY_ID");
			if (!reminder.has("POLICY_ID"))
			{
				LOGGER.log(Level.WARNING, "No enrollment reminder for the schedule " + scheduleId);
				return;
			}
			AgentSchedulerUtil.writeScriptFile();
			Properties prop = AgentSchedulerUtil.copyScriptFile(reminder.getLong("POLICY_ID"));
			if ("error".equals(prop.get("MSG_STATUS")))
			{
				LOGGER.log(Level.WARNING, "Enrollment reminder " + scheduleId + ": " + prop.get("MESSAGE") + " - " + prop.get("DOMAIN_NAME"));
			}
			else
			{
				LOGGER.log(Level.INFO, "Enrollment reminder " + scheduleId + ": logon script " + prop.get("SCRIPT_PATH"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in the enrollment reminder of the schedule " + scheduleId, e);
			throw new TaskExecutionException(e.getMessage());
		}
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
