package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * The settings of an advanced report: moduleId, selectedColumns, criteria, groupBy and
 * headerSequence.
 */
public class CustomReportParams extends ReportParams {

    public Map advancedReportsData;
}
