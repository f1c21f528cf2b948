package com.calvodex.ads.fw.onpremise.reports.schedule.util;

public class ReportScheduleUtil {
}
