package com.calvodex.ads.fw.onpremise.scheduler.config;

public class BaseScheduleImpl {
}
