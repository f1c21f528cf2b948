package com.adventnet.la.Reports;

import java.net.URL;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;

/**
 * One queued export: the report template, its parameters, the exporter that writes it and the
 * callback told when it is written.
 */
public class ReportExportData {

    private URL jasperTemplate;
    private Map<String, Object> params;
    private JRExporter exporter;
    private ReportsCallback callBack;

    public void setJasPertemplate(URL jasperTemplate) {
        this.jasperTemplate = jasperTemplate;
    }

    public URL getJasPertemplate() {
        return jasperTemplate;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setExporter(JRExporter exporter) {
        this.exporter = exporter;
    }

    public JRExporter getExporter() {
        return exporter;
    }

    public void setCallBack(ReportsCallback callBack) {
        this.callBack = callBack;
    }

    public ReportsCallback getCallBack() {
        return callBack;
    }
}
