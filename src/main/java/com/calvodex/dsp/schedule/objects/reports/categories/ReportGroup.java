/*
 * A named, numbered group that holds a list of Report objects, the middle level beneath Category.
 */
package com.calvodex.dsp.schedule.objects.reports.categories;

import java.util.List;

public class ReportGroup {

	private String name;
	private long reportGroupId;
	/**
	 * The setter keeps the caller's list, so edits made through either reference are shared.
	 */
	private List<Report> reportList;

	public String getName() {
		return name;
	}

	public long getReportGroupId() {
		return reportGroupId;
	}

	public List<Report> getReportList() {
		return reportList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReportGroupId(long reportGroupId) {
		this.reportGroupId = reportGroupId;
	}

	public void setReportList(List<Report> reportList) {
		this.reportList = reportList;
	}

}
