/*
 * Represents one policy profile row and manages its lifecycle: creating an unsaved profile tied to
 * a category, loading one by PROFILE_ID, editing it in memory and writing it back. isFetchedRow
 * decides whether the row is new or persisted. save uses it to choose between inserting the row
 * and updating only the changed columns, followed by a reload. Default profiles hold message keys
 * in their name and description, which are localized on read, and the code refuses to rename,
 * redescribe or delete them. Enabling, disabling and deleting write straight to the table instead
 * of going through save.
 */
package com.calvodex.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DspPolicyProfile {

	/**
	 * Holds the unsaved row from the no-argument constructor for a new profile, or the stored row
	 * for a loaded one.
	 */
	Row policyProfileRow;
	
	/**
	 * Change flag that sticks: once isUpdated sees changed columns it stays true until
	 * setIsUpdated(false) is called.
	 */
	boolean isUpdated=false;
	
    /**
     * Returns an unsaved profile, or null when categoryId is not a UNIQUE_ID in DspPolicyCategory.
     * Nothing is written to the table until save.
     */
    public static DspPolicyProfile newProfile(Long categoryId) throws DataAccessException{
    	DspPolicyProfile profile = new DspPolicyProfile();
    	if(!profile.mapWithCategory(categoryId))
    		return null;
        return profile;
    }

    public static DspPolicyProfile getFromDB(Long profile_id) throws DataAccessException{
        return new DspPolicyProfile(profile_id);
    }

    public static DspPolicyProfile getInstance(Row profileRow){
        return new DspPolicyProfile(profileRow);
    }

    protected DspPolicyProfile(){

        // Fills defaults for a new, enabled, non-default profile. PROFILE_ID is left unset, and
        // saveNewProfile sets both timestamps again before the insert.
        Row profileRow=new Row("DspPolicyProfile");
        profileRow.set("PROFILE_NAME", "");
        profileRow.set("PROFILE_DESCRIPTION", "");
        profileRow.set("IS_ENABLED", Boolean.TRUE);
        profileRow.set("IS_DEFAULT", Boolean.FALSE);
        profileRow.set("CREATION_TIME", System.currentTimeMillis());
        profileRow.set("MODIFICATION_TIME", System.currentTimeMillis());
        profileRow.set("IS_DELETED", Boolean.FALSE);

        initializeProfile(profileRow);
    }

    protected DspPolicyProfile(Long id) throws DataAccessException {
        // Reads the profile row whose PROFILE_ID equals id.
        Criteria criteria=new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), id, 0);

        initializeProfile(CommonDBUtils.optDataFirstRow("DspPolicyProfile", criteria));
    }

    protected DspPolicyProfile(Row profileRow){
        initializeProfile(profileRow);
    }

    private void initializeProfile(Row row){
        setPolicyProfileRow(row);
    }
    
    public boolean isFetchedRow()
    {
    	// The row counts as persisted when hasUVGColInPK is false for its primary key. Rows from
    	// the no-argument constructor take the new-profile paths in getAsJson and save.
    	return !getPolicyProfileRow().hasUVGColInPK();
    }

    private void setPolicyProfileRow(Row row){
        policyProfileRow=row;
    }
    
    public void setIsUpdated(boolean isUpdate){
    	isUpdated=isUpdate;
    }
    
    public boolean isUpdated(){
    	// ORs the stored flag with whether the row reports changed column indices and keeps the
    	// result, so a change seen once is remembered.
    	isUpdated=isUpdated|| getPolicyProfileRow().getChangedColumnIndices()!=null;
    	return isUpdated;
    }
    
    private void setIsEnabled(boolean is_enabled){
    	getPolicyProfileRow().set("IS_ENABLED", is_enabled);
    }
    public Row getPolicyProfileRow(){
        return policyProfileRow;
    }

    public Long getId() throws DataAccessException{
    	// For an unsaved row, DataAccess.generateValues runs on the row before PROFILE_ID is read.
    	if(!isFetchedRow())
    		DataAccess.generateValues(getPolicyProfileRow());
        return (Long) policyProfileRow.get("PROFILE_ID");
    }

    // localization support
    public String getName(){
        // A null IS_DEFAULT is handled like true, so PROFILE_NAME is treated as a message key.
        // Only a row with IS_DEFAULT false returns the stored text unchanged; getDescription
        // follows the same rule.
        if(isDefault() == null || isDefault())
            return I18NUtils.getInstance().getString((String) policyProfileRow.get("PROFILE_NAME"));
        else
            return (String) policyProfileRow.get("PROFILE_NAME");
    }

    public String getDescription(){
        if(isDefault() == null || isDefault())
            return I18NUtils.getInstance().getString((String) policyProfileRow.get("PROFILE_DESCRIPTION"));
        else
            return (String) policyProfileRow.get("PROFILE_DESCRIPTION");
    }

    public Boolean isEnabled(){
        return (Boolean) policyProfileRow.get("IS_ENABLED");
    }

    public Boolean isDefault(){
        return (Boolean) policyProfileRow.get("IS_DEFAULT");
    }

    public Long getCreationTime(){
        return (Long) policyProfileRow.get("CREATION_TIME");
    }

    public Long getModificationTime(){
        return (Long) policyProfileRow.get("MODIFICATION_TIME");
    }

    public Boolean isDeleted(){
        return (Boolean) policyProfileRow.get("IS_DELETED");
    }

    public Long getProfileGroupId(){
        return (Long) policyProfileRow.get("PROFILE_GROUP_ID");
    }

    public Long getCategoryId(){
        return (Long) policyProfileRow.get("POLICY_CATEGORY_ID");
    }

    /**
     * Replaces the in-memory row with the stored one, so local edits on the old row are lost to
     * this object. It relies on getId, so it is meant for a persisted profile.
     */
    public void reload() throws DataAccessException {
		//Re-init the policy row
    	Criteria policyCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), getId(), 0);
		Row row = CommonDBUtils.optDataFirstRow("DspPolicyProfile",policyCrit);
		setPolicyProfileRow(row);
	}
    
    public JSONObject getAsJson()
    {
    	JSONObject returnJSON=getPolicyProfileRow().getAsJSON();
    	// An unsaved profile reports its id as the string new and keeps its raw name and
    	// description. A persisted one has its localized name and description written over the row
    	// values.
    	if(!isFetchedRow())
    		returnJSON.put("PROFILE_ID".toLowerCase(),"new");
    	else
    	{
    		returnJSON.put("PROFILE_NAME".toLowerCase(), getName());
    		returnJSON.put("PROFILE_DESCRIPTION".toLowerCase(), getDescription());
    	}
    	return returnJSON;
    }

    public HashMap<String,Object> getAsHashMap() throws DataAccessException{

        HashMap<String, Object> profileMap=new HashMap<String,Object>();
        profileMap.put("PROFILE_ID", getId());
        profileMap.put("PROFILE_NAME", getName());
        profileMap.put("PROFILE_DESCRIPTION", getDescription());
        profileMap.put("IS_ENABLED", isEnabled());
        profileMap.put("IS_DEFAULT", isDefault());
        profileMap.put("CREATION_TIME", getCreationTime());
        profileMap.put("MODIFICATION_TIME", getModificationTime());
        profileMap.put("IS_DELETED", isDeleted());
        profileMap.put("PROFILE_GROUP_ID", getProfileGroupId());
        profileMap.put("POLICY_CATEGORY_ID", getCategoryId());

        return profileMap;
    }

    public Long getModuleId() throws DataAccessException {
    	Criteria categoryCrit = new Criteria(Column.getColumn("DspPolicyCategory", "UNIQUE_ID"), getCategoryId(), 0);
        return (Long) CommonDBUtils.optDataFirstRow("DspPolicyCategory",categoryCrit).get("MODULE_ID");
    }

    // enable/disable policy
    public DspPolicyProfile enableOrDisablePolicyProfile(boolean isEnabled) throws DataAccessException{
        // Writes IS_ENABLED and a fresh MODIFICATION_TIME to the table at once, then copies
        // IS_ENABLED into the local row.
        Criteria criteria = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), getId(), 0);
        HashMap<String, Object> changeMap = new HashMap<>();
        changeMap.put("IS_ENABLED", isEnabled);
        changeMap.put("MODIFICATION_TIME", System.currentTimeMillis());
        CommonDBUtils.updateTableColumns("DspPolicyProfile", criteria, changeMap);
        setIsEnabled(isEnabled);
        return this;
    }

    public boolean isDeletable() throws DataAccessException{
        // Unboxes IS_DEFAULT and IS_DELETED, so both must be non-null.
        return !isDefault() && !isDeleted();
    }


    private boolean isMappedToPolicy() throws DataAccessException{

        return getAppliedPolicyCount() > 0;
    }

    public boolean delete() throws Exception{
        // Rejects a default profile with a localized message that includes its name. Otherwise it
        // deletes by PROFILE_ID and returns true.
        if(preDeleteCheck())
            throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.cannot_delete_default_policy",getName()));

  		Criteria deleteCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), getId(), 0);

  		CommonDBUtils.deleteTableRows("DspPolicyProfile", deleteCrit);

        return java.lang.Boolean.TRUE;
    }

    public boolean changeProfileName(String name){
        // Edits only the in-memory row; the change reaches the table on save, which also checks
        // for duplicate names. A default profile is refused with false.
        if(isDefault())
            return java.lang.Boolean.FALSE;

        getPolicyProfileRow().set("PROFILE_NAME", name);
        return java.lang.Boolean.TRUE;
    }

    public boolean changeProfileDescription(String description){
        if(isDefault())
            return java.lang.Boolean.FALSE;

        getPolicyProfileRow().set("PROFILE_DESCRIPTION", description);
        return java.lang.Boolean.TRUE;
    }

    public boolean mapWithProfileGroup(Long profileGroupId) throws DataAccessException{

        // Sets the group id only if a DspPolicyProfileGroup row has that UNIQUE_ID; otherwise the
        // row is unchanged and false is returned.
        if(CommonDBUtils.isValueinTable("DspPolicyProfileGroup", "UNIQUE_ID", profileGroupId)){
            getPolicyProfileRow().set("PROFILE_GROUP_ID", profileGroupId);
            return java.lang.Boolean.TRUE;
        }
        return java.lang.Boolean.FALSE;
    }

    protected boolean mapWithCategory(Long categoryId) throws DataAccessException{

    	if(CommonDBUtils.isValueinTable("DspPolicyCategory", "UNIQUE_ID", categoryId)){
            getPolicyProfileRow().set("POLICY_CATEGORY_ID", categoryId);
            return java.lang.Boolean.TRUE;
        }
        return java.lang.Boolean.FALSE;
    }

    /**
     * Counts the DspPolicyToProfileMapping rows that reference this profile's id; zero means no
     * policy uses it.
     */
    public Integer getAppliedPolicyCount() throws DataAccessException{

    	Criteria mapCriteria=new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"),getId(),0);

    	SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicyToProfileMapping"));
    	selectQuery.addSelectColumn(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID").count());
    	selectQuery.setCriteria(mapCriteria);

    	return QueryUtil.getCount(selectQuery);
    }

    private void saveNewProfile() throws Exception{

    	// The name check runs before the insert, so a clashing name throws and nothing is written.
    	duplicateNameCheck();
    	getPolicyProfileRow().set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
    	getPolicyProfileRow().set("MODIFICATION_TIME", Long.valueOf(System.currentTimeMillis()));
    	
    	// The row returned by addNewRow replaces the local one, so later calls work on the stored
    	// row.
    	setPolicyProfileRow(CommonDBUtils.addNewRow(policyProfileRow));

    	
    }
    private void updateProfile() throws Exception{
    	
    	// Builds an update of only the changed columns and always adds MODIFICATION_TIME. With no
    	// changed columns, only the timestamp is written.
    	List changedColumns=getPolicyProfileRow().getChangedColumnIndices();
    	HashMap<String,Object> changedMap=new HashMap<String,Object>();
    	if(changedColumns!=null){
    		// column indices: 2 PROFILE_NAME, 3 PROFILE_DESCRIPTION, 6 IS_ENABLED, 4 PROFILE_GROUP_ID
    		if(changedColumns.contains(2)){
    			// A name or description edit on a default profile throws here, before any column
    			// is written.
    			if(isDefault())
    				throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_name_cannot_be_changed"));

    			duplicateNameCheck();
    			changedMap.put("PROFILE_NAME", getName());
    		}
    		if(changedColumns.contains(3)){
    			if(isDefault())
    				throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_description_cannot_be_changed"));
    			changedMap.put("PROFILE_DESCRIPTION", getDescription());
    		}
    		if(changedColumns.contains(6))
    			changedMap.put("IS_ENABLED", isEnabled());
    		if(changedColumns.contains(4))
    			changedMap.put("PROFILE_GROUP_ID", getProfileGroupId());
    	}
    	changedMap.put("MODIFICATION_TIME", System.currentTimeMillis());
    	Criteria profileCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), getId(), 0);
    	
    	CommonDBUtils.updateTableColumns("DspPolicyProfile", profileCrit, changedMap);
    }
    public boolean save() throws Exception{
    	
    	// A new profile is inserted. A persisted one is written only when isUpdated is true, then
    	// reloaded so the local row matches the table. An unchanged persisted profile writes
    	// nothing and still returns true.
    	if(!isFetchedRow())
	    	saveNewProfile();
    	else if(isUpdated())
    	{
    		updateProfile();
    		reload();
    	}
    		
    	return java.lang.Boolean.TRUE;
	}

    private void duplicateNameCheck() throws Exception{
    	boolean duplicatePresent=false;
    	// A name clashes when an existing PROFILE_NAME equals it, or when a default profile's
    	// name, localized from its message key, equals it ignoring case. For example, naming a
    	// custom profile after the text a default profile's key resolves to throws, even though
    	// the stored keys differ.
    	String profileName=getName();
    	AdapterI18NBase rb=I18NUtils.getInstance();
    	if(CommonDBUtils.isValueinTable("DspPolicyProfile", "PROFILE_NAME", profileName))
    		duplicatePresent=true;
    	else{
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicyProfile"));
    		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_NAME"));
    		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "IS_DEFAULT"));
    		Criteria defaultCrit = new Criteria(Column.getColumn("DspPolicyProfile", "IS_DEFAULT"), java.lang.Boolean.TRUE, 0);
    		selectQuery.setCriteria(defaultCrit);
    		
        	duplicatePresent= CommonUtil.getPersistence().get(selectQuery).getRowsAsStream("DspPolicyProfile").anyMatch(row->rb.getString((String)row.get("PROFILE_NAME")).equalsIgnoreCase(profileName));
    	}
    		
        if(duplicatePresent)
        	throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.policy_name_exist"));
    }

    /**
     * delete treats a true result as a block on deletion; IS_DEFAULT is unboxed, so it must be
     * non-null.
     */
    public boolean preDeleteCheck() throws Exception{
        //default profiles cannot be deleted
        return isDefault();
    }


    /**
     * Both helpers pass the given enum and profile id list to the DspPolicyNotification singleton.
     */
    protected void notifyModules(DspPolicyNotificationEnum.PolicyNotificationEnums notificationEnum, ArrayList<Long> profileIdList){
        DspPolicyNotification.getInstance().notifyModules(notificationEnum, profileIdList);
    }

    protected void getAffirmationFromModules(DspPolicyNotificationEnum.PolicyAffirmationEnums affirmationEnum, ArrayList<Long> profileIdList){
        DspPolicyNotification.getInstance().getAffirmationFromModules(affirmationEnum, profileIdList);
    }
}
