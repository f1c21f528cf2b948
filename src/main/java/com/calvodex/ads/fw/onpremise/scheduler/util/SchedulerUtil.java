package com.calvodex.ads.fw.onpremise.scheduler.util;

public class SchedulerUtil {
}
