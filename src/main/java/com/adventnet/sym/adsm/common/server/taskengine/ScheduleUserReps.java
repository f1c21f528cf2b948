package com.adventnet.sym.adsm.common.server.taskengine;

import com.calvodex.adssp.server.taskengine.ScheduleReportsTask;

/**
 * The task of report schedules of user reports (report category 1 of ReportSchedulerHandler.categoryClasses):
 * at the schedule's time its reports are generated and delivered as the schedule says, as ScheduleReportsTask
 * does for each category of the schedule's reports.
 */
public class ScheduleUserReps extends ScheduleReportsTask
{
}
