package com.calvodex.ela.server.importlog.report;

public class ReportApplyWhenCondition {
}
