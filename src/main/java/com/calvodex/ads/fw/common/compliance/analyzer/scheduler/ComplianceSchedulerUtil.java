package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

public class ComplianceSchedulerUtil {
}
