package com.calvodex.itsf.common.delegation.config;

import java.util.List;

/**
 * A technician's view of devices: its name, flags and the device groups it covers. A view with
 * full access covers every group, so its group list stays null.
 */
public class DynamicResourceDetails {

	private String viewName = null;
	private String viewDescription = null;
	private boolean editable = true;
	private boolean systemGenerated = false;
	private boolean isDefault = false;
	private boolean fullAccess = false;
	private List<Long> groupIds = null;

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSystemGenerated() {
		return systemGenerated;
	}

	public void setSystemGenerated(boolean systemGenerated) {
		this.systemGenerated = systemGenerated;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isFullAccess() {
		return fullAccess;
	}

	public void setFullAccess(boolean fullAccess) {
		this.fullAccess = fullAccess;
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<Long> groupIds) {
		this.groupIds = groupIds;
	}
}
