/*
 * Pairs a sub-tab display name with an untyped id.
 */
package com.calvodex.dsp.schedule.objects.reports.categories;

public class CategoryTable {

	private String subTabDisplayName;
	/**
	 * Kept as Object, so any id type is accepted and nothing is converted.
	 */
	private Object subTabId;

	public String getSubTabDisplayName() {
		return subTabDisplayName;
	}

	public Object getSubTabId() {
		return subTabId;
	}

	public void setSubTabDisplayName(String subTabDisplayName) {
		this.subTabDisplayName = subTabDisplayName;
	}

	public void setSubTabId(Object subTabId) {
		this.subTabId = subTabId;
	}

	/**
	 * The no-argument constructor leaves both fields null until the setters run.
	 */
	public CategoryTable() {
		
	}
	
	public CategoryTable(String subTabDisplayName, Object subTabId) {
		this.subTabDisplayName = subTabDisplayName;
		this.subTabId = subTabId;
	}
}
