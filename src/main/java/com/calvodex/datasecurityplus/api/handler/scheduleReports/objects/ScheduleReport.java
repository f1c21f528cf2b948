/*
 * Mutable holder that groups table configuration, schedule rows, incident data, two action method
 * maps and navigation properties with a response message and alert type. Each collection field
 * starts as null, and each getter returns the stored reference, so a caller sees and can change
 * the very collection that was set.
 */
package com.calvodex.datasecurityplus.api.handler.scheduleReports.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class ScheduleReport {

	/**
	 * Each list entry is a string-keyed map of arbitrary values; nothing here checks the keys or
	 * value types.
	 */
	private ArrayList<HashMap<String, Object>> tableConfigList = null;
	private ArrayList<HashMap<String, Object>> scheduleList = null;
	/**
	 * Nested one level deeper than the other lists: an outer list whose elements are themselves
	 * lists of maps.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> incidentDataList = null;
	private HashMap<String, Object> tableActionsMethodList = null;
	private HashMap<String, Object> tableDataActionsMethodList = null;
	/**
	 * Left null until setNavigationProp is called.
	 */
	private Properties navigationProp = null;

	/**
	 * The two strings have no initializer, so they also default to null.
	 */
	private String responseMessage;
	private String alertType;

	public ArrayList<HashMap<String, Object>> getTableConfigList() {
		return tableConfigList;
	}

	public ArrayList<HashMap<String, Object>> getScheduleList() {
		return scheduleList;
	}

	public ArrayList<ArrayList<HashMap<String, Object>>> getIncidentDataList() {
		return incidentDataList;
	}

	public HashMap<String, Object> getTableActionsMethodList() {
		return tableActionsMethodList;
	}

	public HashMap<String, Object> getTableDataActionsMethodList() {
		return tableDataActionsMethodList;
	}

	public Properties getNavigationProp() {
		return navigationProp;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setTableConfigList(ArrayList<HashMap<String, Object>> tableConfigList) {
		this.tableConfigList = tableConfigList;
	}

	public void setScheduleList(ArrayList<HashMap<String, Object>> scheduleList) {
		this.scheduleList = scheduleList;
	}

	public void setIncidentDataList(ArrayList<ArrayList<HashMap<String, Object>>> incidentDataList) {
		this.incidentDataList = incidentDataList;
	}

	public void setTableActionsMethodList(HashMap<String, Object> tableActionsMethodList) {
		this.tableActionsMethodList = tableActionsMethodList;
	}

	public void setTableDataActionsMethodList(HashMap<String, Object> tableDataActionsMethodList) {
		this.tableDataActionsMethodList = tableDataActionsMethodList;
	}

	public void setNavigationProp(Properties navigationProp) {
		this.navigationProp = navigationProp;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

}
