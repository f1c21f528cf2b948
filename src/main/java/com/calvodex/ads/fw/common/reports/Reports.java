package com.calvodex.ads.fw.common.reports;

public class Reports {
    protected Long reportId;
    protected Long viewTabId;
    protected String viewType;
    protected String reportType;
    protected org.json.JSONObject jsonCriteria;
    protected java.util.List dataFields;
    public Reports(Long reportId) throws Exception {}
    public Reports(Long reportId, Long viewTabId) throws Exception {}
    public Reports(Long reportId, String viewType) throws Exception {}
    protected void summaryView() throws Exception {}
    protected void summaryReport() throws Exception {}
}
