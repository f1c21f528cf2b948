/*
 * Loads one dashboard report and its views. The constructor gets the report row and a map of view
 * rows from ReportAndViewUtil, then wraps each view row in a view object keyed by REPORT_VIEW_ID.
 * Accessors read columns directly from the report row, and reportView looks up a view that was
 * already built.
 */
package com.calvodex.dsp.casb.framework.dashboard;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.dashboard.CasbDashboardReportView;
import com.calvodex.dsp.casb.framework.reports.ReportAndViewUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CasbFWDashboardReport{
	
	private final Long reportID;
	private final Row reportRow;
	private final Map<Long,CasbFWDashboardReportView> reportViewMap;
	
	public CasbFWDashboardReport(Long reportID)throws Exception{
		this.reportID = reportID;
		Map<String,Object> allReportsRelatedRow = ReportAndViewUtil.getallReportsRelatedRow(reportID);
		// These keys must match the ones ReportAndViewUtil puts in its map. A missing view-rows
		// entry yields null, and getViewObjects then fails when it calls values() on it.
		this.reportRow = (Row)allReportsRelatedRow.get("REPROT_ROW");
		Map<Long,Row> reportViewsRow = (Map)allReportsRelatedRow.get("REPROT_VIEW_ROWS");
		this.reportViewMap = getViewObjects(reportViewsRow);
	}
	
	public final Long reportID(){
		return this.reportID;
	}
	
	public final Row reportRow(){
		return this.reportRow;
	}
	public final String reportName(){
		return (String)reportRow().get("REPORT_NAME"); 
	}
	
	public final String descrpition(){
		return (String)reportRow().get("DESCRIPTION");
	}
	
	public final String reportDisplayName(){
		return (String)reportRow().get("REPORT_DISPLAY_NAME");
	}
	
	public final Boolean isCustomeReport(){
		return (Boolean)reportRow().get("IS_CUSTOM_REPORT");
	}
	
	public final Long creationTime(){
		return (Long)reportRow().get("CREATION_TIME");
	}
	
	public final Long modifiedime(){
		return (Long)reportRow().get("MODIFICATION_TIME");
	}
	
	/**
	 * Returns null for an id that is not one of this report's views.
	 */
	public final CasbFWDashboardReportView reportView(Long viewID){
		return this.reportViewMap.get(viewID);
	}
	
	private Map<Long,CasbFWDashboardReportView> getViewObjects(Map<Long,Row> reportViewsRows)throws Exception{
		Map<Long,CasbFWDashboardReportView> reportViewMap = new HashMap<>();
		Iterator iterator = reportViewsRows.values().iterator();
		while (iterator.hasNext()){
			Row viewRow = (Row)iterator.next();
			Long viewId = (Long)viewRow.get("REPORT_VIEW_ID");
			// Each view is built as CasbDashboardReportView and given this report so it can refer
			// back to it. If two rows carry the same REPORT_VIEW_ID, the later row replaces the
			// earlier one.
			CasbFWDashboardReportView reportView = new CasbDashboardReportView(viewRow,this);
			reportViewMap.put(viewId, reportView);
		}
		return reportViewMap;
	}
	
	/**
	 * Builds a view reflectively from the CLASS_NAME column. The named class needs a public (Row,
	 * CasbFWDashboardReport) constructor and must be a CasbFWDashboardReportView, otherwise the
	 * reflection calls or the cast throw.
	 */
	protected CasbFWDashboardReportView getReportView(Row reportViewRow)throws Exception{
		String className = (String)reportViewRow.get("CLASS_NAME");
        Class<?> cls = Class.forName(className);
        Class<?>[] argTypes = { Row.class,CasbFWDashboardReport.class };
        Constructor<?> constructor = cls.getConstructor(argTypes);
        CasbFWDashboardReportView reportView = (CasbFWDashboardReportView)constructor.newInstance( reportViewRow,this );
        return reportView;
		
	}
}
