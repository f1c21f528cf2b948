package com.calvodex.o365.server.jobs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A piece of background work shown to the user who started it: its name, module, progress and
 * whether it failed.
 */
public abstract class Job {

    protected static final Logger logger = Logger.getLogger(Job.class.getName());

    protected Long userId;
    protected Long accountId;
    protected String name;
    protected String module;
    protected Boolean isUserGenerated = Boolean.TRUE;
    protected boolean hasError = false;
    protected Long count = 0L;
    private int percentageCompleted = 0;
    private long startTime = System.currentTimeMillis();
    private long endTime = -1;
    private boolean hidden = false;

    protected Job() {
    }

    /**
     * @param name resource key of the job's title
     */
    protected Job(Long userId, Long accountId, String name) {
        this.userId = userId;
        this.accountId = accountId;
        this.name = name;
        JobManager.getInstance().addJob(this);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Keeps the job out of the jobs list.
     */
    public void hideJob() {
        this.hidden = true;
        JobManager.getInstance().updateLastModifiedTime();
    }

    public boolean isCompleted() {
        return this.endTime != -1;
    }

    public void completeJob() {
        this.endTime = System.currentTimeMillis();
        this.percentageCompleted = 100;
        JobManager.getInstance().updateLastModifiedTime();
    }

    public void setPercentageCompleted(int percentageCompleted) {
        this.percentageCompleted = Math.min(100, Math.max(0, percentageCompleted));
    }

    public int getPercentageCompleted() {
        return this.percentageCompleted;
    }

    /**
     * Reports the errors the work met.
     */
    public abstract void notifyError(Set<String> allErrors);

    /**
     * The job as shown: with a bundle its title is translated, with a date format its times are
     * formatted (milliseconds otherwise).
     */
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
        JSONObject json = new JSONObject();
        json.put("NAME", this.name == null ? JSONObject.NULL : (rb != null ? rb.getString(this.name) : this.name));
        json.put("MODULE", this.module == null ? JSONObject.NULL : this.module);
        json.put("USER_ID", this.userId == null ? JSONObject.NULL : this.userId);
        json.put("ACCOUNT_ID", this.accountId == null ? JSONObject.NULL : this.accountId);
        json.put("IS_USER_GENERATED", this.isUserGenerated);
        json.put("HAS_ERROR", this.hasError);
        json.put("COUNT", this.count);
        json.put("PERCENTAGE", this.percentageCompleted);
        json.put("IS_COMPLETED", isCompleted());
        json.put("START_TIME", sdf != null ? sdf.format(new Date(this.startTime)) : (Object) this.startTime);
        json.put("END_TIME", this.endTime == -1 ? JSONObject.NULL : sdf != null ? sdf.format(new Date(this.endTime)) : (Object) this.endTime);
        return json;
    }

    /**
     * Reads back what toJson wrote without a bundle or date format.
     */
    public void fromJson(JSONObject json) {
        this.name = json.optString("NAME", null);
        this.module = json.optString("MODULE", null);
        this.userId = json.optLongObject("USER_ID", null);
        this.accountId = json.optLongObject("ACCOUNT_ID", null);
        this.isUserGenerated = json.optBoolean("IS_USER_GENERATED", true);
        this.hasError = json.optBoolean("HAS_ERROR");
        this.count = json.optLong("COUNT");
        this.percentageCompleted = json.optInt("PERCENTAGE");
        this.startTime = json.optLong("START_TIME", this.startTime);
        this.endTime = json.isNull("END_TIME") ? -1 : json.optLong("END_TIME", -1);
    }
}
