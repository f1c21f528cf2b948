/*
 * Extends Job to track a management task's progress: processed count against a total, plus error,
 * success and waiting counts. Every increment path recomputes the completion percentage and, on
 * each tenth count, touches JobManager's last-modified time. Error and success increments also
 * advance the main count, so both feed progress. completeJob turns a nonzero error count into
 * hasError before delegating, and toJson later uses that flag to pick the localized title. toJson
 * writes display fields when given a resource bundle and raw counters otherwise, and fromJson
 * reads those counters back.
 */
package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class To Handle all the JOB's created for management actions
 *
 * <p>
 * This {@code ManagementJob} class tracks the progress, error, success and future execution counts of a management task.
 */
public class ManagementJob extends Job {

	private Long taskId;
	/**
	 * Denominator for the completion percentage, so it should be set through setTotal before
	 * counting starts.
	 */
	private Long total = 0L;
	private Long errors = 0L;

	protected Long execId = null;
	protected Long futureCount = 0L;
	protected Long successCount = 0L;
	/**
	 * No method of this class changes it; it is only copied to and from JSON.
	 */
	protected Long futureCountWithErrors = 0L;

	public ManagementJob() {
	}

	public ManagementJob(String taskTitle, Long userId, Long accId, Long taskId, Long execId, Boolean isUserGenerated) {
		super(userId, accId, taskTitle);
		this.taskId = taskId;
		this.isUserGenerated = isUserGenerated;
        this.execId = execId;
		module = "MANAGEMENT";
        // Jobs of an unsupported module are still created but hidden.
        if(!JobManager.isModuleSupported(module)) {
            hideJob();
        }
 	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject jsonObj = super.toJson(rb, sdf);

		try {
			jsonObj.put("TASK_ID", taskId);
			jsonObj.put("TOTAL", total);
			jsonObj.put("MANAGEMENT", true);
			jsonObj.put("EXPORT", true);
			jsonObj.put("ERRORS", errors);
            jsonObj.put("MODULE_DISPLAY_NAME", "o365.jobs.module_mgmt");
            if (rb != null) {
                // The account name is looked up only when accountId is set and not -1, and is
                // lowercased.
                jsonObj.put("ACCOUNT_NAME", (accountId != null && (accountId != -1)) ? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null).toLowerCase() : null);
                String msgID = (hasError) ? "o365.jobs.btm_task_fail" : "o365.jobs.btm_task_success";
                String taskName = name != null ? rb.getString(name) : name;
                String[] args = new String[]{taskName};
                String title = rb.handleGetObject(msgID, args);
                jsonObj.put("TITLE", title);
            } else {
                jsonObj.put("EXEC_ID", execId);
                jsonObj.put("FUTURE_COUNT", futureCount);
                jsonObj.put("SUCCESS_COUNT", successCount);
                jsonObj.put("FUTURE_COUNT_WITH_ERRORS", futureCountWithErrors);
            }
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return jsonObj;
	}

	public void fromJson(JSONObject jObj) {
		if (jObj == null) {
			return;
		}

		super.fromJson(jObj);

		// optLongObject keeps a missing TASK_ID as null, whereas the optLong calls below turn a
		// missing key into 0, so execId becomes 0 rather than null.
		this.taskId = jObj.optLongObject("TASK_ID", null);
		this.total = jObj.optLong("TOTAL");
		this.errors = jObj.optLong("ERRORS");
        this.execId = jObj.optLong("EXEC_ID");
        this.futureCount = jObj.optLong("FUTURE_COUNT");
        this.successCount = jObj.optLong("SUCCESS_COUNT");
        this.futureCountWithErrors = jObj.optLong("FUTURE_COUNT_WITH_ERRORS");
	}

	@Override
	public void notifyError(Set<String> allErrors) {
	}

	protected void printJobStatus() {
    }

	public JSONObject getFailureDetails() {
		JSONObject jObj = new JSONObject();
		try {
			JSONObject details = ManagementTaskHandler.getTaskExecutionDetails(execId);
			// No execution details means the template is gone, so a localized template-deleted
			// message is returned in place of a summary.
			if (details == null) {
				JSONObject obj1 = new JSONObject();
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				obj1.put("ERROR", rb.getString("o365.mgmt.error_msg.error.template_deleted"));
				jObj.put("DETAILS", obj1);
			} else {
                jObj.put("DETAILS", ManagementTaskHandler.getExecutionSummaryByStatus(details, userId, accountId));
			}
		} catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
		}
		return jObj;
	}

	public void increaseErrorCount(Long taskCount) {
		increaseCount(taskCount);
		// Errors are counted on top of the progress count, so a failed item still moves the
		// percentage.
		errors += taskCount;
	}
	
	public void increaseErrorCount() {
		increaseCount();
		errors++;
	}
	
	public void completeJob() {
		// hasError must be set before super.completeJob so the completed state already reflects
		// failures.
		if(errors > 0) {
			hasError = true;
		}
		super.completeJob();
	}

	public void increaseCount(Long count) {
		this.count += count;

        // With a batch increment multiples of ten can be skipped: count 8 plus 5 gives 13, so no
        // update happens at 10.
        if((this.count % 10) == 0) {
            JobManager.getInstance().updateLastModifiedTime();
        }

        setPercentageCompleted(CommonUtil.getIntPercentage(this.count.intValue(), total.intValue()));
	}

	public void increaseCount() {
		this.count++;

        if ((this.count % 10) == 0) {
            JobManager.getInstance().updateLastModifiedTime();
        }

        setPercentageCompleted(CommonUtil.getIntPercentage(this.count.intValue(), total.intValue()));
    }

	public Long getTotal() {
		return total;
	}

	public void setTotal(Long total) {
		this.total = total;
        JobManager.getInstance().updateLastModifiedTime();
    }

	public Long getErrors() {
		return errors;
	}

    /**
     * Waiting items change neither count nor percentage.
     */
    public void increaseWaitingCount() {
        futureCount++;
    }

    public Long getFutureCount() {
        return futureCount;
    }

    public void increaseSuccessCount() {
		// Success advances the main count as well, like an error does.
		this.increaseCount();
        successCount++;
    }

    public Long getSuccessCount() {
        return successCount;
    }
}
