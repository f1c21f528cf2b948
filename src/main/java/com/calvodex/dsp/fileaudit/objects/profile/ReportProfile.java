/*
 * Holds the settings of one report profile and turns them into key/value maps for callers. Fields
 * are filled through setters after construction, except the id, which is fixed in the constructor,
 * and the server id list, which starts empty and grows through addServerIdToList.
 * getReportProfileDetail copies every field into a new HashMap under fixed keys.
 * getReportProfileDetailForSync builds on that map for one target server: it blanks the list and
 * rule-map entries, puts in that server's id and the rule arrays, and adds a cluster flag after
 * looking the server up in FileServerManager. The rule arrays and rule maps have no getters, so
 * they leave the object only through these two maps.
 */
package com.calvodex.dsp.fileaudit.objects.profile;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.NonNull;

import org.json.JSONArray;

public class ReportProfile {

    /**
     * Set only by the constructor and there is no setter, so the id stays the same for the life of
     * the object.
     */
    private Long	reportProfileId;
    private String	name;
    private String	description;
    private Long	modificationTime;
    private Long	creationTime;
    /**
     * The flags are Boolean wrappers left null until set, so the detail maps carry null for any
     * flag that was never assigned.
     */
    private Boolean	isEnabled;
    private Boolean	isCustomProfile;
    private Boolean	isGlobalProfile;
    private Boolean	isServerAutoConfigure;
    private Long	profileType;
    /**
     * The profile's own server; the sync map replaces it with the server id passed to
     * getReportProfileDetailForSync.
     */
    private Long	serverID;
    private Integer	serverCount;
    private Long	includeRuleID;
    private Long	excludeRuleID;

    /**
     * Read only by getReportProfileDetailForSync, which sends an empty JSONArray in place of null.
     */
    private JSONArray					includeRuleArray;
    private JSONArray					excludeRuleArray;
    /**
     * Sent as includeRuleVariables by getReportProfileDetail and set to null in the sync map.
     */
    private HashMap<Object, Object>		includeRuleMap;
    private HashMap<Object, Object>		excludeRuleMap;
    /**
     * Sent under the AlertConfigurations key.
     */
    private HashMap<String, Object>		responseDetail;
    /**
     * Created in the constructor, so it is never null. The getter and both detail maps hand out
     * this same list object, so changes made through them change the profile.
     */
    private ArrayList<Long>				serverIdList;

    public ReportProfile(@NonNull Long reportProfileID) {
        this.reportProfileId = reportProfileID;
        this.serverIdList = new ArrayList<Long>();
    }

    /**
     * Duplicates are not checked: adding id 7 twice puts 7 in the list twice.
     */
    public void addServerIdToList(@NonNull Long serverID) {
        this.serverIdList.add(serverID);
    }

    /**
     * Builds a new map on each call, but its values are the field objects themselves, such as the
     * server id list and the rule maps, not copies of them. Fields that were never set go in as
     * null values, which HashMap allows.
     */
    public HashMap<String, Object> getReportProfileDetail() {
        HashMap<String, Object> reportDetail = new HashMap<String, Object>();
        reportDetail.put("REPORTPROFILE_ID", this.getReportProfileId());
        reportDetail.put("REPORTPROFILE_NAME", this.getName());
        reportDetail.put("REPORTPROFILE_DESCRIPTION", this.getDescription());
        reportDetail.put("CREATION_TIME", this.getCreationTime());
        reportDetail.put("MODIFICATION_TIME", this.getModificationTime());
        reportDetail.put("IS_ENABLED", this.getIsEnabled());
        reportDetail.put("IS_GLOBAL_PROFILE", this.getIsGlobalProfile());
        reportDetail.put("IS_CUSTOM_PROFILE", this.getIsCustomProfile());
        reportDetail.put("SERVER_ID", this.getServerID());
        reportDetail.put("CONFIGURED_SERVER_COUNT", this.getServerCount());
        reportDetail.put("PROFILE_TYPE", this.getProfileType());
        reportDetail.put("autoConfigure", this.getIsServerAutoConfigure());
        reportDetail.put("SERVER_ID_LIST", this.getServerIdList());
        reportDetail.put("AlertConfigurations", this.getResponseDetail());
        // The rule maps are read straight from the fields, because no getters exist for them.
        reportDetail.put("includeRuleVariables", this.includeRuleMap);
        reportDetail.put("excludeRuleVariables", this.excludeRuleMap);
        return reportDetail;
    }

    /**
     * Keeps the keys of the full detail map but stores null for the list and rule-variable
     * entries, so receivers still see those keys. Example: a profile with serverID 7 called with
     * 12 gives SERVER_ID 12, plus includeRuleList and excludeRuleList holding the JSON arrays.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getReportProfileDetailForSync(Long serverID) {
        HashMap<String, Object> reportDetail = getReportProfileDetail();
        reportDetail.put("SERVER_ID_LIST", null);
        reportDetail.put("includeRuleVariables", null);
        reportDetail.put("excludeRuleVariables", null);
        reportDetail.put("SERVER_ID", serverID);
        // The fallback means includeRuleList and excludeRuleList always hold a JSONArray, even
        // when no array was set.
        reportDetail.put("includeRuleList", this.includeRuleArray != null ? this.includeRuleArray : new JSONArray());
        reportDetail.put("excludeRuleList", this.excludeRuleArray != null ? this.excludeRuleArray : new JSONArray());

        // The lookup uses the serverID argument, not the profile's own serverID field.
        AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        // machine type 5 marks a cluster server
        if ((serverObj != null) && serverObj.checkMachineType(5)) {
            // The key is added only when the check passes. If the server is not found or is not
            // type 5, the key is absent rather than FALSE.
            reportDetail.put("IS_CLUSTER_PROFILE", Boolean.TRUE);
        }

        return reportDetail;
    }

    public Boolean isAlertProfile() {
        // Compares with the Long 2L, so only a profileType of exactly 2 counts as an alert
        // profile.
        return this.getProfileType().equals(2L);
    }

    /**
     * @return the reportProfileId
     */
    public Long getReportProfileId() {
        return reportProfileId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the modificationTime
     */
    public Long getModificationTime() {
        return modificationTime;
    }

    /**
     * @param modificationTime
     *            the modificationTime to set
     */
    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * @return the creationTime
     */
    public Long getCreationTime() {
        return creationTime;
    }

    /**
     * @param creationTime
     *            the creationTime to set
     */
    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return the isEnabled
     */
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * @param isEnabled
     *            the isEnabled to set
     */
    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * @return the isCustomProfile
     */
    public Boolean getIsCustomProfile() {
        return isCustomProfile;
    }

    /**
     * @param isCustomProfile
     *            the isCustomProfile to set
     */
    public void setIsCustomProfile(Boolean isCustomProfile) {
        this.isCustomProfile = isCustomProfile;
    }

    /**
     * @return the isGlobalProfile
     */
    public Boolean getIsGlobalProfile() {
        return isGlobalProfile;
    }

    /**
     * @param isGlobalProfile
     *            the isGlobalProfile to set
     */
    public void setIsGlobalProfile(Boolean isGlobalProfile) {
        this.isGlobalProfile = isGlobalProfile;
    }

    /**
     * @return the isServerAutoConfigure
     */
    public Boolean getIsServerAutoConfigure() {
        return isServerAutoConfigure;
    }

    /**
     * @param isServerAutoConfigure
     *            the isServerAutoConfigure to set
     */
    public void setIsServerAutoConfigure(Boolean isServerAutoConfigure) {
        this.isServerAutoConfigure = isServerAutoConfigure;
    }

    /**
     * @return the profileType
     */
    public Long getProfileType() {
        return profileType;
    }

    /**
     * @param profileType
     *            the profileType to set
     */
    public void setProfileType(Long profileType) {
        this.profileType = profileType;
    }

    /**
     * @return the serverID
     */
    public Long getServerID() {
        return serverID;
    }

    /**
     * @param serverID
     *            the serverID to set
     */
    public void setServerID(Long serverID) {
        this.serverID = serverID;
    }

    /**
     * @return the serverCount
     */
    public Integer getServerCount() {
        return serverCount;
    }

    /**
     * @param serverCount
     *            the serverCount to set
     */
    public void setServerCount(Integer serverCount) {
        this.serverCount = serverCount;
    }

    /**
     * @return the includeRuleID
     */
    public Long getIncludeRuleID() {
        return includeRuleID;
    }

    /**
     * @param includeRuleID
     *            the includeRuleID to set
     */
    public void setIncludeRuleID(Long includeRuleID) {
        this.includeRuleID = includeRuleID;
    }

    /**
     * @return the excludeRuleID
     */
    public Long getExcludeRuleID() {
        return excludeRuleID;
    }

    /**
     * @param excludeRuleID
     *            the excludeRuleID to set
     */
    public void setExcludeRuleID(Long excludeRuleID) {
        this.excludeRuleID = excludeRuleID;
    }

    /**
     * No getter exists, so the stored reference is used as-is when the sync map is built.
     */
    public void setIncludeRuleArray(JSONArray includeRuleArray) {
        this.includeRuleArray = includeRuleArray;
    }

    public void setExcludeRuleArray(JSONArray excludeRuleArray) {
        this.excludeRuleArray = excludeRuleArray;
    }

    /**
     * @param includeRuleMap
     *            the includeRuleMap to set
     */
    public void setIncludeRuleMap(HashMap<Object, Object> includeRuleMap) {
        this.includeRuleMap = includeRuleMap;
    }

    /**
     * @param excludeRuleMap
     *            the excludeRuleMap to set
     */
    public void setExcludeRuleMap(HashMap<Object, Object> excludeRuleMap) {
        this.excludeRuleMap = excludeRuleMap;
    }

    /**
     * @return the responseDetail
     */
    public HashMap<String, Object> getResponseDetail() {
        return responseDetail;
    }

    /**
     * @param responseDetail
     *            the responseDetail to set
     */
    public void setResponseDetail(HashMap<String, Object> responseDetail) {
        this.responseDetail = responseDetail;
    }

    /**
     * @return the serverIdList
     */
    public ArrayList<Long> getServerIdList() {
        // Returns the live list, not a copy.
        return serverIdList;
    }
}
