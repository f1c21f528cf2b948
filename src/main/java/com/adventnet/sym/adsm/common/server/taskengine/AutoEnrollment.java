/*
 * Runs one scheduled CSV enrollment when the task engine fires. It reads the schedule's CSV
 * settings and its mapped policy, and turns the stored options into the properties
 * CSVEnrollmentHandler expects. It adds the schedule owner as the initiator along with audit
 * values, then runs a CSVEnrollmentThread to completion on the task's own thread and logs its
 * counts.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentThread;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scheduled CSV enrollment (CSVEnrollmentSchedulerHandler): at each run the schedule's file is read
 * and its users are enrolled in the schedule's policy, as the one-off CSV enrollment does.
 */
public class AutoEnrollment implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AutoEnrollment.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		Long scheduleId = SchedulerHandler.getScheduleId(taskContext);
		try
		{
			JSONObject props = CSVEnrollmentSchedulerHandler.getSchedulerProps(scheduleId, null);
			// The policy comes from SSPSchedulerPolicyMapping by schedule id, not from the CSV
			// settings.
			Long policyId = (Long) DBUtil.getColumnValue("SSPSchedulerPolicyMapping", "POLICY_ID", new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// A missing setting or policy only logs and returns, so the task engine sees a normal
			// finish rather than a failure.
			if (props == null || policyId == null)
			{
				LOGGER.log(Level.WARNING, "No CSV enrollment or policy for the schedule " + scheduleId);
				return;
			}
			// FILE_PATH is read with getString, so a missing path throws and ends up as a
			// TaskExecutionException below.
			File file = new File(props.getString("FILE_PATH"));
			JSONObject enrollmentProps = new JSONObject();
			enrollmentProps.put("FILE_ENCODING", props.optString("FILE_ENCODING"));
			// Overwrite is on only when the stored value is exactly the text "1"; anything else,
			// including absence, means false.
			enrollmentProps.put("OVERWRITE_ENROLLMENT_DATA", "1".equals(props.optString("OVERWRITE")));
			// optLong gives 0 when no question id is stored.
			enrollmentProps.put("QUESTION_ID", props.optLong("QUESTION_ID"));
			enrollmentProps.put("CSV_FILE_NAME", file.getName());
			enrollmentProps.put(CSVEnrollmentHandler.IS_LOCAL_USER_ENROLLMENT, PolicyHandler.isLocalUserPolicyID(policyId));
			// IMPORT_COLUMNS is stored as JSON array text and is parsed into a list of column
			// names here.
			List<String> importColumns = new ArrayList<>(CommonUtil.jsonArrayToArrayList(new JSONArray(props.getString("IMPORT_COLUMNS"))));
			Hashtable<String, Object> enrollmentHash = CSVEnrollmentHandler.getCSVEnrollmentProps(policyId, file, importColumns, enrollmentProps);

			// The schedule owner's LOGIN_ID is recorded as the initiator; getLong throws if it is
			// absent.
			Hashtable user = ADSSPUserHandler.getUser(props.getLong("LOGIN_ID"));
			enrollmentHash.put("INITIATED_BY", user.get("NAME"));
			enrollmentHash.put("INITIATOR_DOMAIN_NAME", user.get("DOMAIN_NAME"));
			enrollmentHash.put("SCHEDULE_NAME", props.optString("SCHEDULE_NAME", "-"));
			enrollmentHash.put("ENROLL_MODULE_NAME", "ADMIN_AUTO_ENROLLMENT_CSV");
			enrollmentHash.put("USER_AGENT", MFAAudit.getSystemBasedUserAgentVal());
			enrollmentHash.put("DEFAULT_LOCALE", ResourceBundleMgr.getInstance().getDefaultLocale());
			CSVEnrollmentThread enrollment = new CSVEnrollmentThread(enrollmentHash);
			// run() is called directly, not start(), so the enrollment finishes before the log
			// line and its counts are final.
			enrollment.run();
			LOGGER.log(Level.INFO, "CSV enrollment of the schedule " + scheduleId + ": " + enrollment.getEnrolledUsersCount() + " enrolled, failed " + enrollment.getFailedUsers());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in the CSV enrollment of the schedule " + scheduleId, e);
			// Only the message is passed to the task engine; the stack trace is kept by the log
			// line above.
			throw new TaskExecutionException(e.getMessage());
		}
	}

	/**
	 * A running enrollment is not interrupted, because stopping does nothing.
	 */
	public void stopTask() throws TaskExecutionException
	{
	}
}
