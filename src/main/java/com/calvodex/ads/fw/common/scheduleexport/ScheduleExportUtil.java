package com.calvodex.ads.fw.common.scheduleexport;

public class ScheduleExportUtil {
}
