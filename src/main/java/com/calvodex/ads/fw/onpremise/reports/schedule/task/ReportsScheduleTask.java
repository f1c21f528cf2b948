package com.calvodex.ads.fw.onpremise.reports.schedule.task;

public class ReportsScheduleTask {
}
