package com.calvodex.ads.fw.onpremise.export.schedule;

public class ExportScheduleUtil {
}
