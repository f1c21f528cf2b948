/*
 * Runs one scheduled enrollment from an external data source when the task engine fires. It finds
 * the data fetcher linked to the schedule and takes its policy. It takes the initiating login from
 * the task's default inputs, runs the fetcher's query with its column flags, and passes the users
 * it returns to DataProviderEnrollmentHandler.populate, logging the totals.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The scheduled enrollment from an external database (DataProviderEnrollmentSchedulerHandler): at each run
 * the query of the schedule's data fetcher is run on its data source and the users it answers are enrolled
 * in the fetcher's policy.
 */
public class SQAFetcher implements Task
{
	private static final Logger LOGGER = Logger.getLogger(SQAFetcher.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		Long scheduleId = SchedulerHandler.getScheduleId(taskContext);
		try
		{
			Long verificationId = (Long) DBUtil.getColumnValue("SSPSQAVerification", "VERIFICATION_ID", new Criteria(Column.getColumn("SSPSQAVerification", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// With no verification row an empty list stands in, so both cases reach the same
			// warning and plain return.
			ArrayList verifications = verificationId == null ? new ArrayList() : DataProviderEnrollmentHandler.getSQAVerifications(verificationId);
			if (verifications.isEmpty())
			{
				LOGGER.log(Level.WARNING, "No data fetcher for the schedule " + scheduleId);
				return;
			}
			// Only the first fetcher returned for the verification is used.
			Hashtable fetcher = (Hashtable) verifications.get(0);
			Long policyId = (Long) fetcher.get("POLICY_ID");
			JSONObject props = new JSONObject();
			// The name is built from the verification id, so verification 7 gives "SQAFetcher_7".
			props.put("SCHEDULE_NAME", "SQAFetcher_" + verificationId);
			Iterator inputs = taskContext.getDefaultTaskInputs();
			// The inputs may be null, and when several LOGIN_ID rows exist the last one read wins.
			while (inputs != null && inputs.hasNext())
			{
				Row input = (Row) inputs.next();
				if ("LOGIN_ID".equals(input.get("VARIABLE_NAME")) && input.get("VARIABLE_VALUE") != null)
				{
					props.put("LOGIN_ID", input.get("VARIABLE_VALUE").toString());
				}
			}
			// DSID must be present and COLUMN_FLAGS must be a Long; otherwise the exception is
			// caught below and the task fails.
			Hashtable<String, ArrayList> users = DataProviderEnrollmentHandler.fetchData(fetcher.get("DSID").toString(), (String) fetcher.get("QUERY"),
					((Long) fetcher.get("COLUMN_FLAGS")).intValue(), new JSONObject(), policyId);
			Hashtable result = DataProviderEnrollmentHandler.populate(props, users, policyId, (Boolean) fetcher.get("OVERWRITE"));
			LOGGER.log(Level.INFO, "Data fetcher " + verificationId + ": " + result.get("TOTALSIZE") + " users read, failed " + result.get("FAILED"));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in the data fetcher of the schedule " + scheduleId, e);
			// The cause is logged above with its stack trace; the task engine receives only its
			// message.
			throw new TaskExecutionException(e.getMessage());
		}
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
