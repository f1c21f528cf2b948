package com.calvodex.ads.fw.common.reports.handler;

public class ReportManagementHandler {
}
