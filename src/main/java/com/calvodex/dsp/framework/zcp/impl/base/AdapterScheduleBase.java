/*
 * Contract for scheduled jobs named by the constants below: configure a schedule, run a task by
 * name and read its last run time.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

public interface AdapterScheduleBase {

	/**
	 * Interface fields are implicitly public static final, so these task names are constants
	 * shared by every implementation and caller.
	 */
	public static String JOB_DASHBOARD_DAILY = "CasbDashboardTaskDaily";
	public static String JOB_PURGE_DAILY = "CasbPurgeTaskDaily";
	public static String JOB_DAILY_DAILY = "CasbDailyTaskDaily";
	public static String JOB_DASHBOARD_ONETIME = "CasbDashboardTaskOT";
	public static String JOB_PURGE_ONETIME = "CasbPurgeTaskOT";
	public static String JOB_DAILY_ONETIME = "CasbDailyTaskOT";
	public static String JOB_THREATPOLL = "CasbThreatPollTask";
	public static String JOB_UPDATE_DATA_TIME_15MINS = "CasbUpdateDataTime15Mins";
	
	Long getTaskLastRunTime(String taskName);


	void	doScheduledTask(String taskName);
	void	configureSchedule(String taskName);
}
