package com.adventnet.sym.adsm.common.server.taskengine;

import com.calvodex.adssp.server.taskengine.ScheduleReportsTask;

/**
 * The task of report schedules of self-service reports (report categories 2 and 3 of
 * ReportSchedulerHandler.categoryClasses, the audit and enrollment reports): at the schedule's time its reports
 * are generated and delivered as the schedule says, as ScheduleReportsTask does for each category of the
 * schedule's reports.
 */
public class ScheduleSSPReps extends ScheduleReportsTask
{
}
