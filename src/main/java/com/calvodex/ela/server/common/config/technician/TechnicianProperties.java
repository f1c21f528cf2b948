/*
 * Holds the settings used to add or update one technician: name, ID, domain, passwords, email,
 * delegated roles and device groups. The three static factories differ only in whether the name or
 * the user ID is preset. Each one sets the local flag and then fills the rest from the request
 * JSON through init, which picks domain and password by whether the technician is local.
 */
package com.calvodex.ela.server.common.config.technician;

import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianProperties {
	private String technicianName = null;
	private String password = null;
	private String oldPassword = null;
	private String technicianEmail = null;
	private String domainName = null;
	/**
	 * Null when the request had no SELECTED_ROLES array; otherwise a set, so duplicate role IDs
	 * collapse.
	 */
	private Set<Long> delegatedRoles = null;
		
	private Long userID = null;
	/**
	 * Null when no groups were selected; after init it is never an empty array, since an empty
	 * validated list becomes the default group.
	 */
	private Long[] groupIDList = null;
	
	private boolean isLocal = false;
	
	
	public static TechnicianProperties getUserProperties(JSONObject reqJsonObject, boolean isLocal) throws JSONException {
		TechnicianProperties userProperties = new TechnicianProperties();
		userProperties.setLocal(isLocal);
		return init(userProperties, reqJsonObject);
	}
	
	public static TechnicianProperties getUserProperties(String name, JSONObject reqJsonObject, boolean isLocal) throws JSONException {
		TechnicianProperties userProperties = new TechnicianProperties(name);
		userProperties.setLocal(isLocal);
		return init(userProperties, reqJsonObject);
	}
	
	public static TechnicianProperties getUserProperties(Long id, JSONObject reqJsonObject, boolean isLocal) throws JSONException {
		TechnicianProperties userProperties = new TechnicianProperties(id);
		userProperties.setLocal(isLocal);
		return init(userProperties, reqJsonObject);
	}
	
	private static TechnicianProperties init(TechnicianProperties userProperties, JSONObject reqJsonObject) throws JSONException {
		// Local technicians get a fixed domain label and the password from the request. Domain
		// technicians get the requested domain and a fixed password. With neither, both stay
		// unset.
		if(userProperties.isLocal()) {
			userProperties.setDomainName("EventLog Authentication");
			userProperties.setPassword(reqJsonObject.optString("PASSWORD", null));
		}
		else if(reqJsonObject.has("TECHNICIAN_DOMAIN")) {
			userProperties.setDomainName(reqJsonObject.optString("TECHNICIAN_DOMAIN", null));
			userProperties.setPassword("Firewall12");
		}
		// Absent keys leave roles null and set the old password and email to null.
		userProperties.setDelegatedRoles(reqJsonObject.optJSONArray("SELECTED_ROLES"));
		userProperties.setOldPassword(reqJsonObject.optString("OLD_PASSWORD", null));
		userProperties.setTechnicianEmail(reqJsonObject.optString("TECHNICIAN_EMAILID", null));
		// isNull is true both for a missing key and for JSON null, and either leaves the list
		// null.
		if(reqJsonObject.isNull("SELECTED_GROUPS")) {
			userProperties.setGroupIDList(null);
		} else {
			// getJSONArray throws if the value is present but is not an array.
			Long[] groupIDs = DeviceGroupUtil.getValidatedGroupIDs(reqJsonObject.getJSONArray("SELECTED_GROUPS"));
			if(groupIDs.length > 0) {
				userProperties.setGroupIDList(groupIDs);
			} else {
				// E.g. a selection whose IDs all fail validation falls back to the single default
				// group.
				userProperties.setGroupIDList(new Long[] {DeviceGroupUtil.getDefaultGroupID()});
			}
		}
		return userProperties;
	}
	
	/**
	 * Private constructors force creation through the factories, so init always runs.
	 */
	private TechnicianProperties() {
	}
	
	private TechnicianProperties(String name) {
		technicianName = name;
	}
	
	private TechnicianProperties(Long userID) {
		this.userID = userID;
	}
	
	/**
	 * @return the technicianName
	 */
	public String getTechnicianName() {
		return technicianName;
	}
	
	/**
	 * @param technicianName the technicianName to set
	 */
	public void setTechnicianName(String technicianName) {
		this.technicianName = technicianName;
	}
	
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}
	
	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	/**
	 * @return the groupIDList
	 */
	public Long[] getGroupIDList() {
		return groupIDList;
	}
	
	/**
	 * @param groupIDList the groupIDList to set
	 */
	public void setGroupIDList(Long[] groupIDList) {
		this.groupIDList = groupIDList;
	}

	public String getTechnicianEmail() {
		return technicianEmail;
	}

	public void setTechnicianEmail(String technicianEmail) {
		this.technicianEmail = technicianEmail;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}
	
	private void setDelegatedRoles(JSONArray roles) throws JSONException {
		if(roles != null) {
			delegatedRoles = new HashSet<Long>();
			for(int i = 0; i < roles.length(); i++) {
				// getLong throws JSONException for an entry that is not numeric.
				delegatedRoles.add(roles.getLong(i));
			}
		}
	}
	
	public Set<Long> getDelegatedRoles() {
		return delegatedRoles;
	}
	
	public boolean isAdminUser() {
		// Needs roles to have been set; with a null role set this throws NullPointerException.
		return this.delegatedRoles.contains(RoleInfoUtil.getAdministratorRoleId());
	}
}
