/*
 * Holds one report's selection and settings: time period, days, size, monitor type, sublevel and
 * permission maps, and lists of numeric ids. reportInputJson turns these into a JSON input object,
 * adding a key only for settings that are positive or non-null. setAll copies settings from
 * another report and marks this one selected. Equality and hashing rest on reportId alone, so
 * collections treat reports with the same id as one.
 */
package com.calvodex.dsp.schedule.objects.reports.categories;

import com.calvodex.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.calvodex.fap.common.server.ServerUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.json.JSONObject;

public class Report {
	protected String name;
    protected boolean isSelected;
    protected boolean isTimePeriod;
    protected boolean isExcludeNoRights;
    /**
     * reportInputJson writes the time period id, days, size and monitor type only when greater
     * than zero, so zero or a negative value leaves that setting out.
     */
    protected long timePeriodId;
    protected long reportId;
    protected long days;
    protected long size;
    protected long monitorType;
    /**
     * Both maps are turned into JSON objects through ServerUtil by reportInputJson, and a null map
     * leaves its key out.
     */
    protected HashMap<String, Object> sublevel;
    protected HashMap<String, Object> permission;
    /**
     * reportInputJson checks these lists only for null, so an empty list is still written. The
     * users, groups and well-known SID lists are grouped under USERS.
     */
    protected List<Long> usersList;
    protected List<Long> foldersList;
    protected List<Long> customFoldersList;
    protected List<Long> groupsList;
    protected List<Long> wellKnownSidsList;

	/**
	 * Copies matching bean properties from the given report into this one through BeanUtils. A
	 * reflection failure is printed and swallowed, which can leave this instance partly filled or
	 * at defaults.
	 */
	protected Report(Report dummyReport) {
		try {
			// copy the given report's properties into this instance
			BeanUtils.copyProperties(this, dummyReport);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the other report's id and settings but keeps this report's name and time period flag,
	 * and marks this report selected whatever the other's flag is. Maps and lists are assigned
	 * directly, so both reports then share the same collections.
	 */
	public void setAll(Report report) {
		this.setReportId(report.getReportId());
		this.setSelected(true);
		this.setTimePeriodId(report.getTimePeriodId());
		this.setDays(report.getDays());
		this.setSize(report.getSize());
		this.setSublevel(report.getSublevel());
		this.setPermission(report.getPermission());
		this.setUsersList(report.getUsersList());
		this.setGroupsList(report.getGroupsList());
		this.setWellKnownSidsList(report.getWellKnownSidsList());
		this.setFoldersList(report.getFoldersList());
		this.setCustomFoldersList(report.getCustomFoldersList());
		this.setMonitorType(report.getMonitorType());
		this.setExcludeNoRights(report.isExcludeNoRights());
	}

	/**
	 * Name and settings are ignored, so two reports with the same reportId count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Report))
			return false;
		Report report = (Report) o;
		return (this.getReportId() == report.getReportId());
	}

	/**
	 * Narrows the long id to int. Equal ids give equal hashes, and ids that differ only above the
	 * low 32 bits collide: 1 and 4294967297 both hash to 1.
	 */
	@Override
	public int hashCode() {
		return (int) reportId;
	}

	/**
	 * The name must be set, because the method compares it at the end. Example: days 7, size 0,
	 * usersList holding 5 and nothing else set gives DAYS with VALUE 7, plus USERS holding a
	 * userObject array built from that list.
	 */
	public JSONObject reportInputJson() throws Exception {
		JSONObject timePeriodObj = new JSONObject();
		if (this.getTimePeriodId() > 0) {
			// Time period settings are looked up by id. ALIAS_NAME is copied only when present and
			// not the text null in any case, and it must be a String for the cast to hold.
			Map timePeriodMap = new TimePeriodInput("TIME_PERIOD").getTimePeriodObject(this.getTimePeriodId());
			JSONObject timeObj = new JSONObject();
			timeObj.put("TIME_PERIOD_ID", this.getTimePeriodId());
			if (timePeriodMap.get("ALIAS_NAME") != null && !((String) timePeriodMap.get("ALIAS_NAME")).equalsIgnoreCase("null")) {
				timeObj.put("ALIAS_NAME", timePeriodMap.get("ALIAS_NAME"));
			}
			timePeriodObj.put("TIME_PERIOD", timeObj);
		}
		if (this.getDays() > 0) {
			JSONObject days = new JSONObject();
			days.put("VALUE", this.getDays());
			timePeriodObj.put("DAYS", days);
		}
		if (this.getSize() > 0) {
			JSONObject size = new JSONObject();
			size.put("VALUE", this.getSize());
			timePeriodObj.put("SIZE", size);
		}
		
		// Unlike DAYS and SIZE, the monitor type is written as a bare number, not wrapped in a
		// VALUE object.
		if (this.getMonitorType() > 0) {
			timePeriodObj.put("MONITORTYPE", this.getMonitorType());
		}
		if (this.getSublevel() != null) {
			timePeriodObj.put("SUBLEVEL",
					ServerUtil.getInstance().HashMapToJSONObject(this.getSublevel()));
		}
		if (this.getPermission() != null) {
			timePeriodObj.put("PERMISSION",
					ServerUtil.getInstance().HashMapToJSONObject(this.getPermission()));
		}
		JSONObject adObjects = new JSONObject();
		if (this.getUsersList() != null) {
			adObjects.put("userObject", ServerUtil.getInstance().listToJSONArray(this.getUsersList()));
		}
		if (this.getGroupsList() != null) {
			adObjects.put("groupObject", ServerUtil.getInstance().listToJSONArray(this.getGroupsList()));
		}
		if(this.getWellKnownSidsList() != null) {
			adObjects.put("wellKnownSidObject", ServerUtil.getInstance().listToJSONArray(this.getWellKnownSidsList()));
		}
		// USERS appears only when at least one of the three id lists is non-null.
		if (!adObjects.isEmpty()) {
			timePeriodObj.put("USERS", adObjects);
		}
		if (this.getFoldersList() != null) {
			timePeriodObj.put("FOLDERS", ServerUtil.getInstance().listToJSONArray(this.getFoldersList()));
		}
		if (this.getCustomFoldersList() != null) {
			timePeriodObj.put("CUSTOMFOLDERS", ServerUtil.getInstance().listToJSONArray(this.getCustomFoldersList()));
		}
		// Compared case-insensitively, so this key is added only for that report name. A null name
		// throws here.
		if (this.getName().equalsIgnoreCase("Effective Permissions")) {
			timePeriodObj.put("EXCLUDE_NO_RIGHTS", this.isExcludeNoRights());
		}
		return timePeriodObj;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public boolean isTimePeriod() {
		return isTimePeriod;
	}

	public boolean isExcludeNoRights() {
		return isExcludeNoRights;
	}

	public long getTimePeriodId() {
		return timePeriodId;
	}

	public long getReportId() {
		return reportId;
	}

	public long getDays() {
		return days;
	}

	public long getSize() {
		return size;
	}

	public long getMonitorType() {
		return monitorType;
	}

	public HashMap<String, Object> getSublevel() {
		return sublevel;
	}

	public HashMap<String, Object> getPermission() {
		return permission;
	}

	public List<Long> getUsersList() {
		return usersList;
	}

	public List<Long> getFoldersList() {
		return foldersList;
	}

	public List<Long> getCustomFoldersList() {
		return customFoldersList;
	}

	public List<Long> getGroupsList() {
		return groupsList;
	}
	
	public List<Long> getWellKnownSidsList() {
        return wellKnownSidsList;
    }
	
	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setTimePeriod(boolean isTimePeriod) {
		this.isTimePeriod = isTimePeriod;
	}

	public void setExcludeNoRights(boolean isExcludeNoRights) {
		this.isExcludeNoRights = isExcludeNoRights;
	}

	public void setTimePeriodId(long timePeriodId) {
		this.timePeriodId = timePeriodId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public void setDays(long days) {
		this.days = days;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMonitorType(long monitorType) {
		this.monitorType = monitorType;
	}

	public void setSublevel(HashMap<String, Object> sublevel) {
		this.sublevel = sublevel;
	}

	public void setPermission(HashMap<String, Object> permission) {
		this.permission = permission;
	}

	public void setUsersList(List<Long> usersList) {
		this.usersList = usersList;
	}

	public void setFoldersList(List<Long> foldersList) {
		this.foldersList = foldersList;
	}
	
	public void setCustomFoldersList(List<Long> customFoldersList) {
		this.customFoldersList = customFoldersList;
	}

	public void setGroupsList(List<Long> groupsList) {
		this.groupsList = groupsList;
	}
	
	public void setWellKnownSidsList(List<Long> wellKnownSidsList) {
        this.wellKnownSidsList = wellKnownSidsList;
    }
	
	public Report() {
		
	}
}
