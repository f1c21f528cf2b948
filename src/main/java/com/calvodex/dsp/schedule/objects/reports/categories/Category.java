/*
 * A named category with an id and a list of ReportGroup entries, which in turn hold Report
 * objects.
 */
package com.calvodex.dsp.schedule.objects.reports.categories;

import java.util.List;

public class Category {

	private String name;
	private String categoryId;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show through this
	 * category.
	 */
	private List<ReportGroup> reportGroupList;

	public String getName() {
		return name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public List<ReportGroup> getReportGroupList() {
		return reportGroupList;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setReportGroupList(List<ReportGroup> reportGroupList) {
		this.reportGroupList = reportGroupList;
	}

}
