/*
 * Wraps one DspPolicy table row, either new and unsaved or read from the database, and manages its
 * mapping to profiles. Setters change only the in-memory row; save() then inserts or updates the
 * row, notifies module listeners through DspPolicyNotification and, if a profile set was staged
 * with setPolicyToProfileMap, writes the difference against the stored mapping. Mappings and the
 * profile list are loaded lazily and cached, with the staged mapping kept apart from the stored
 * one until it is saved. Default policies keep i18n keys as name and description and may not be
 * renamed, redescribed or deleted.
 */
package com.calvodex.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.policy.DspPolicyManager;
import com.calvodex.dsp.framework.policy.DspPolicyProfileManager;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DspPolicy {

    private Row policyRow;
    private ArrayList<DspPolicyProfile> profilesList;
    /**
     * Stored mapping of profile id to its IS_DEFAULT flag; null means it has not been loaded yet.
     */
    private HashMap<Long, Boolean> policyToProfileMap;
    /**
     * Staged mapping from setPolicyToProfileMap; non-null means save() still has mapping changes
     * to write.
     */
    private HashMap<Long, Boolean> updatedPolicyToProfileMap;

    /**
     * UVH key handed to DBObjectUtil.getUVHValues to look up the default policy's id.
     */
    private static final String DEFAULT_POLICY_UVH = "DspPolicy:POLICY_ID:casb_3";

    public static DspPolicy newPolicy() {
        return new DspPolicy();
    }

    /**
     * Inserts a non-default mapping row linking the profile to the policy found through
     * DEFAULT_POLICY_UVH, without building a DspPolicy object.
     */
    public static void addProfileToDefaultPolicy(Long profileId) throws Exception {
        Long defaultPolicyId = DBObjectUtil.getUVHValues("DspPolicy", DEFAULT_POLICY_UVH);
        Row policyProfileMap = new Row("DspPolicyToProfileMapping");
        policyProfileMap.set("POLICY_ID", defaultPolicyId);
        policyProfileMap.set("PROFILE_ID", profileId);
        policyProfileMap.set("IS_DEFAULT", Boolean.FALSE);
        CommonDBUtils.addNewRow(policyProfileMap);
    }

    public static DspPolicy getFromDB(Long policy_id) throws DataAccessException {
        return new DspPolicy(policy_id);
    }

    public static DspPolicy getInstance(Row policyRow) {
        return new DspPolicy(policyRow);
    }

    public Row getPolicyRow() {
        return policyRow;
    }

    private void setPolicyRow(Row policyRow) {
        this.policyRow = policyRow;
    }

    // Constructors
    private DspPolicy() {
        // A new policy starts enabled, non-default and not deleted, with blank text and both
        // timestamps set to now; POLICY_ID is left to be generated.
        Row policyRow = new Row("DspPolicy");
        policyRow.set("POLICY_NAME", "");
        policyRow.set("POLICY_DESCRIPTION", "");
        policyRow.set("IS_ENABLED", Boolean.TRUE);
        policyRow.set("IS_DEFAULT", Boolean.FALSE);
        policyRow.set("CREATED_TIME", System.currentTimeMillis());
        policyRow.set("MODIFICATION_TIME", System.currentTimeMillis());
        policyRow.set("IS_DELETED", Boolean.FALSE);
        initialize(policyRow);
    }

    private DspPolicy(Long id) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), id, QueryConstants.EQUAL);
        Row row = CommonDBUtils.optDataFirstRow("DspPolicy", criteria);
        initialize(row);
    }

    private DspPolicy(Row policyRow) {
        initialize(policyRow);
    }

    private void initialize(Row policyRow) {
        this.setPolicyRow(policyRow);
        // Clearing the caches makes the profile list and both mappings load again on first use for
        // the new row.
        profilesList = null;
        policyToProfileMap = null;
        updatedPolicyToProfileMap = null;
    }

    // public methods
    public Long getId() throws DataAccessException {
        // An unsaved row still has a generated-value column in its key, so generateValues assigns
        // the id first; the id therefore exists before the row is inserted.
        if (!isFetchedRow()) {
            DataAccess.generateValues(getPolicyRow());
        }
        return (Long) getPolicyRow().get("POLICY_ID");
    }

    public String getName() {
        // A null IS_DEFAULT is handled like a default policy, so the stored name is resolved as an
        // i18n key.
        if(isDefault()==null || isDefault()) {
            return I18NUtils.getInstance().getString((String) getPolicyRow().get("POLICY_NAME"));
        }
        return (String) getPolicyRow().get("POLICY_NAME");
    }

    public String getDescription() {
        if(isDefault()==null || isDefault()) {
            return I18NUtils.getInstance().getString((String) getPolicyRow().get("POLICY_DESCRIPTION"));
        }
        return (String) getPolicyRow().get("POLICY_DESCRIPTION");
    }

    public Boolean isEnabled() {
        return (Boolean) getPolicyRow().get("IS_ENABLED");
    }

    public Boolean isDefault() {
        return (Boolean) getPolicyRow().get("IS_DEFAULT");
    }

    public Long getCreatedTime() {
        return (Long) getPolicyRow().get("CREATED_TIME");
    }

    public Long getModifiedTime() {
        return (Long) getPolicyRow().get("MODIFICATION_TIME");
    }

    public Boolean isDeleted() {
        return (Boolean) getPolicyRow().get("IS_DELETED");
    }

    public Boolean isDeletable() {
        return !isDefault() && !isDeleted();
    }

    public boolean isFetchedRow()
    {
        // A row counts as fetched once no generated-value column remains in its primary key, which
        // is how this class tells new policies from stored ones.
        return !getPolicyRow().hasUVGColInPK();
    }

    public void reload() throws DataAccessException {
        // Replaces the row with a fresh copy from the database, which also drops the record of
        // changed columns.
        Criteria policyCrit = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), getId(), QueryConstants.EQUAL);
        Row row = CommonDBUtils.optDataFirstRow("DspPolicy", policyCrit);
        setPolicyRow(row);
    }

    // Policy to Profile Mapping Methods
    private void loadPolicyToProfileMapping() throws DataAccessException {
        policyToProfileMap = new HashMap<>();
        // A new policy has no stored mappings, so it gets an empty map without a query.
        if(!isFetchedRow())
        {
            return;
        }
        policyToProfileMap = DspPolicyManager.getMappedProfileIdMap(getId());
    }

    private void loadProfiles() throws DataAccessException {
        profilesList = DspPolicyProfileManager.getProfiliesByPolicy(this);
    }

    public ArrayList<DspPolicyProfile> getProfilesList() throws DataAccessException {
        if (profilesList == null) {
            loadProfiles();
        }
        return profilesList;

    }

    public HashMap<Long, Boolean> getProfileMapping() throws DataAccessException {
        // Returns the staged mapping when one exists, otherwise the stored one.
        if (!isProfileMappingUpdated()) {
            return getOriginalProfileMapping();
        } else {
            return updatedPolicyToProfileMap;
        }
    }

    public Boolean isProfileMapped(Long profile_id) throws DataAccessException {
        // Checks only the stored mapping, so a profile that is staged but not yet saved does not
        // count.
        return getOriginalProfileMapping().containsKey(profile_id);
    }

    public Boolean isDefaultProfile(Long profile_id) throws DataAccessException {
        if (isProfileMapped(profile_id)) {
            return getOriginalProfileMapping().get(profile_id);
        }
        return Boolean.FALSE;
    }

    private boolean isDefaultProfiliesPresent(Set<Long> profileList) throws DataAccessException {
        HashMap<Long, Boolean> configuredProfiles = getOriginalProfileMapping();
        for (Long profile_id : configuredProfiles.keySet()) {
            // Returns false as soon as a profile flagged default in the stored mapping is missing:
            // with stored {1:true, 2:false}, the set {1,3} passes and {2,3} fails.
            if (configuredProfiles.get(profile_id) && !profileList.contains(profile_id)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public boolean setPolicyToProfileMap(Set<Long> profileList) throws DataAccessException {
        if (!isDefaultProfiliesPresent(profileList)) {
            // Refusing here leaves any earlier staged mapping untouched.
            return Boolean.FALSE;
        }

        updatedPolicyToProfileMap = new HashMap<>();
        for (Long profile : profileList) {
            // Every staged profile is flagged non-default, including default profiles carried over
            // from the stored mapping.
            updatedPolicyToProfileMap.put(profile, Boolean.FALSE);
        }
        return Boolean.TRUE;
    }

    public HashMap<Long, Boolean> getOriginalProfileMapping() throws DataAccessException {
        if (policyToProfileMap == null) {
            loadPolicyToProfileMapping();
        }
        return policyToProfileMap;
    }

    public boolean isProfileMappingUpdated() {
        return updatedPolicyToProfileMap != null;
    }

    private boolean saveProfileMappingToDB(Set<Long> removedProfiles, Set<Long> newProfiles) throws DataAccessException {
        Criteria policyCrit = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "POLICY_ID"), getId(), QueryConstants.EQUAL);
        // Restricted to this policy's rows, so only the removed profiles lose their mapping.
        Criteria removeCrit = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"), removedProfiles.toArray(new Long[0]), QueryConstants.IN);
        CommonDBUtils.deleteTableRows("DspPolicyToProfileMapping", policyCrit.and(removeCrit));

        DataObject saveDo = new WritableDataObject();
        for (Long profile_id : newProfiles) {
            Row row = new Row("DspPolicyToProfileMapping");
            row.set("POLICY_ID", getId());
            row.set("PROFILE_ID", profile_id);
            row.set("IS_DEFAULT", Boolean.FALSE);
            saveDo.addRow(row);
        }
        // All new mapping rows are added in one data object after the deletions.
        CommonUtil.getPersistence().add(saveDo);
        return Boolean.TRUE;
    }

    private boolean saveProfileMapping() throws Exception {

        Set<Long> originalProfilesSet = getOriginalProfileMapping().keySet();
        // Example: stored {1,2} and staged {2,3} give removed {1} and added {3}.
        Set<Long> removedProfiles = new HashSet<>(originalProfilesSet);
        removedProfiles.removeAll(getProfileMapping().keySet());
        Set<Long> addedProfiles = new HashSet<>(getProfileMapping().keySet());
        addedProfiles.removeAll(originalProfilesSet);

        // Rejects a save that would leave the policy with no profiles: stored {1,2} with staged {}
        // gives removed {1,2} and added {}, so it throws before any row is touched; an empty
        // stored mapping with an empty staged set throws too.
        if (removedProfiles.containsAll(originalProfilesSet) && addedProfiles.isEmpty()) {
            throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.atleast_one_profile"));
        }

        saveProfileMappingToDB(removedProfiles, addedProfiles);

        // Reloads the stored mapping from the database and clears the staged one, so
        // isProfileMappingUpdated turns false.
        loadPolicyToProfileMapping();
        updatedPolicyToProfileMap = null;
        return Boolean.TRUE;
    }

    public HashMap<String, Object> getAsHashMap() throws DataAccessException {

        HashMap<String, Object> policyMap = new HashMap<>();
        policyMap.put("POLICY_ID", getId());
        policyMap.put("POLICY_NAME", getName());
        policyMap.put("POLICY_DESCRIPTION", getDescription());
        policyMap.put("IS_ENABLED", isEnabled());
        policyMap.put("IS_DEFAULT", isDefault());
        policyMap.put("CREATED_TIME", getCreatedTime());
        policyMap.put("MODIFICATION_TIME", getModifiedTime());
        policyMap.put("IS_DELETED", isDeleted());

        return policyMap;
    }

    public JSONObject getAsJson() throws DataAccessException {
        JSONObject policyJson = getPolicyRow().getAsJSON();
        if (!isFetchedRow()) {
            // An unsaved policy reports "new" in place of an id; keys added here are lower-cased.
            policyJson.put("POLICY_ID".toLowerCase(), "new");
        }
        // Counts the stored mapping, so staged profiles are left out and a new policy shows zero.
        policyJson.put("CONFIGURED_PROFILES_COUNT".toLowerCase(), getOriginalProfileMapping().size());
        return policyJson;
    }

    // Business Logic
    public DspPolicy enableOrDisablePolicy(Boolean isEnabled) throws DataAccessException {
        // Writes IS_ENABLED and a new modification time straight to the database, then mirrors the
        // flag in the in-memory row.
        Criteria criteria = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), getId(), QueryConstants.EQUAL);
        HashMap<String, Object> changeMap = new HashMap<>();
        changeMap.put("IS_ENABLED", isEnabled);
        changeMap.put("MODIFICATION_TIME", System.currentTimeMillis());
        CommonDBUtils.updateTableColumns("DspPolicy", criteria, changeMap);
        setIsEnabled(isEnabled);
        return this;
    }

    public boolean delete() throws Exception {
        // preDeleteCheck is true for default policies, so they throw here instead of being
        // deleted.
        if (preDeleteCheck()) {
            throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.cannot_delete_default_policy", getName()));
        }
        Criteria deleteCrit = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), getId(), QueryConstants.EQUAL);
        // Deletes the policy row by id without sending a module notification.
        CommonDBUtils.deleteTableRows("DspPolicy", deleteCrit);
        return Boolean.TRUE;
    }

    public boolean setPolicyName(String name) throws DataAccessException {
        // Changes only the in-memory row; nothing reaches the database until save().
        getPolicyRow().set("POLICY_NAME", name);
        return Boolean.TRUE;
    }

    public boolean setPolicyDescription(String description) {
        getPolicyRow().set("POLICY_DESCRIPTION", description);
        return Boolean.TRUE;
    }

    private void setIsEnabled(boolean is_enabled) {
        getPolicyRow().set("IS_ENABLED", is_enabled);
    }

    public boolean save() throws Exception {
        // The policy row is written first, so a new policy is stored before mapping rows that use
        // its id are added.
        createOrSavePolicy();
        if (isProfileMappingUpdated()) {
            if (!saveProfileMapping()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private void createOrSavePolicy() throws Exception {
        if (!isFetchedRow()) {
            createPolicy();
            DspPolicyNotification.getInstance().notifyModules(DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_CREATED, new ArrayList<>(Arrays.asList(getId())));
        } else if (isPolicyChanged() || isProfileMappingUpdated()) {
            updatePolicy();
            // Reloading clears the changed-column record, so a later save with no new edits skips
            // the update.
            reload();
            DspPolicyNotification.getInstance().notifyModules(DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_MODIFIED, new ArrayList<>(Arrays.asList(getId())));
        }
    }

    private void createPolicy() throws Exception {
        duplicateNameCheck();
        // Keeps the row returned by the insert, after which isFetchedRow is true.
        setPolicyRow(CommonDBUtils.addNewRow(policyRow));
    }

    public boolean isPolicyChanged() {
        // Non-null once any column of the row has been set since it was read or created.
        return getPolicyRow().getChangedColumnIndices() != null;
    }

    private void updatePolicy() throws Exception {
        HashMap<String, Object> changedMap = new HashMap<>();
        List changedColumns = getPolicyRow().getChangedColumnIndices();
        // column indices: 2 = POLICY_NAME, 3 = POLICY_DESCRIPTION, 4 = IS_ENABLED
        if (changedColumns != null) {
            if (changedColumns.contains(2)) {
                // Name and description rules throw before any database write, so a rejected edit
                // to a default policy leaves the stored row unchanged.
                if (isDefault()) {
                    throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_name_cannot_be_changed"));
                }
                duplicateNameCheck();
                changedMap.put("POLICY_NAME", getName());
            }

            if (changedColumns.contains(3)) {
                if (isDefault()) {
                    throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_description_cannot_be_changed"));
                }
                changedMap.put("POLICY_DESCRIPTION", getDescription());
            }

            if (changedColumns.contains(4)){
                changedMap.put("IS_ENABLED", isEnabled());
            }

        }

        // Written even when only the profile mapping changed and no column was added to the map.
        changedMap.put("MODIFICATION_TIME", System.currentTimeMillis());
        Criteria policyCrit = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), getId(), QueryConstants.EQUAL);
        CommonDBUtils.updateTableColumns("DspPolicy", policyCrit, changedMap);
    }

    private void duplicateNameCheck() throws Exception {
        boolean duplicatePresent = false;
        String policyName = getName();
        AdapterI18NBase rb = I18NUtils.getInstance();
        // First an exact match against stored names, then a check against default policies, whose
        // stored names are i18n keys.
        if (CommonDBUtils.isValueinTable("DspPolicy", "POLICY_NAME", policyName)) {
            duplicatePresent = true;
        } else  {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicy"));
            selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "IS_DEFAULT"));
            Criteria defaultCrit = new Criteria(Column.getColumn("DspPolicy", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
            selectQuery.setCriteria(defaultCrit);
            // Only default policies are loaded, since non-default names were already covered by
            // the exact match.
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            // default policy names are i18n keys, so compare their resolved text
            duplicatePresent = dataObject.getRowsAsStream("DspPolicy")
                    .anyMatch(row -> rb.getString((String) row.get("POLICY_NAME")).equalsIgnoreCase(policyName));
        }
        if (duplicatePresent) {
            throw new Exception(rb.getString("dsp.admin.config.policy.policy_name_exist"));
        }
    }

    /**
     * True means the policy must not be deleted, which is the case only for default policies.
     */
    public boolean preDeleteCheck() throws Exception {
        return this.isDefault();
    }
}
