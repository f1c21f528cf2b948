/*
 * Holds the three pieces a sub-report needs: its parameter map, its JRXML text and its row data
 * source. ReportParameter reads them back through the getters when it answers the SUB_PARAM,
 * SUB_JRXML and SUB_DATA fields.
 */
package com.calvodex.ela.server.reports.export.jasper;

import java.util.HashMap;

public class JasperResponseDetails {
    /**
     * All three fields start as null and stay null until their setter runs, so a getter called
     * first returns null.
     */
    private HashMap subReportParam = null;
    private String supReportJasperXML = null;
    private ReportDataSource subReportDS = null;

    public void setReportParam(HashMap subReportParam) {
        this.subReportParam = subReportParam;
    }

    public void setReportJasperXML(String supReportJasperXML) {
        this.supReportJasperXML = supReportJasperXML;
    }

    public void setReportDS(ReportDataSource subReportDS) {
        this.subReportDS = subReportDS;
    }

    public HashMap getReportParam() {
        return subReportParam;
    }

    public String getReportJasperXML() {
        return supReportJasperXML;
    }

    public ReportDataSource getReportDS() {
        return subReportDS;
    }
}
