package com.adventnet.la.webclient;

import com.calvodex.itsf.common.incident.workbench.export.chart.IncidentWorkbenchChartGenerator;

import org.jfree.chart.JFreeChart;

/**
 * The look of the charts of predefined reports, the same as of the framework's report charts.
 */
public class PreDefReportChart {

    public static void createCategoryBasedChart(JFreeChart chart, String type, String xLabel, String yLabel) throws Exception {
        IncidentWorkbenchChartGenerator.createCategoryBasedChart(chart, type, xLabel, yLabel);
    }
}
