/*
 * Reads, filters, saves, enables and deletes policy profiles stored in the DspPolicyProfile table,
 * and assembles the JSON the profile list screen needs. Query helpers build Criteria and Join
 * objects for the persistence layer, and profileDataObjectToArrayList turns the returned
 * DspPolicyProfile rows into profile objects. Changes that other modules care about follow a fixed
 * order: the profiles are loaded and checked first, deletion also asks the modules for
 * affirmation, the change is applied profile by profile, and modules are notified with the id list
 * last. Default profiles are refused by both saveProfile and deleteProfiles.
 */
package com.calvodex.dsp.framework.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum;
import com.calvodex.dsp.framework.policy.objects.DspPolicy;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfile;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyProfileManager {

    private static Logger logger = Logger.getLogger(DspPolicyProfileManager.class.getName());

    /**
     * No filter is applied here, unlike getAllProfilesWithGroup, so hidden profiles are returned
     * as well.
     */
    public static ArrayList<DspPolicyProfile> getAllProfilesAsList() throws DataAccessException{
        DataObject profileDataObject = CommonUtil.getPersistence().get("DspPolicyProfile", (Row) null);
        return profileDataObjectToArrayList(profileDataObject);
    }

    /**
     * Returns non-hidden profiles together with their joined DspPolicyProfileGroup rows in one
     * DataObject, newest modification first, so callers can read both tables from the same result.
     */
    public static DataObject getAllProfilesWithGroup() throws DataAccessException {
        SelectQuery profileSelectQuery = new SelectQueryImpl(new Table("DspPolicyProfile"));
        Criteria isHiddenCrit = new Criteria(Column.getColumn("DspPolicyProfile", "IS_HIDDEN"), Boolean.FALSE,
                QueryConstants.EQUAL);
        Join join = new Join("DspPolicyProfile", "DspPolicyProfileGroup", new String[]{"PROFILE_GROUP_ID"},
                new String[]{"UNIQUE_ID"}, 2);
        profileSelectQuery.addJoin(join);
        profileSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        profileSelectQuery.setDistinct(true);
        profileSelectQuery.addSortColumn(new SortColumn("DspPolicyProfile", "MODIFICATION_TIME", false));
        profileSelectQuery.setCriteria(isHiddenCrit);
        return CommonUtil.getPersistence().get(profileSelectQuery);
    }

    /**
     * Returns every profile whose PROFILE_GROUP_ID equals the given id, hidden profiles included.
     */
    public static ArrayList<DspPolicyProfile> getProfilesListByProfileGroup(Long profile_group_id) throws DataAccessException {
        return profileDataObjectToArrayList(getProfilesDOByProfileGroup(profile_group_id));
    }

    private static DataObject getProfilesDOByProfileGroup(Long profile_group_id) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_GROUP_ID"),
                profile_group_id, QueryConstants.EQUAL);
        return CommonUtil.getPersistence().get("DspPolicyProfile",crit);
    }

    public static ArrayList<DspPolicyProfile> getProfilesListByModule(Long module_id) throws DataAccessException {
    	return profileDataObjectToArrayList(getProfilesDOByModule(module_id));
    }

    /**
     * Starts from DspPolicyCategory and joins the profiles whose POLICY_CATEGORY_ID matches a
     * category of the given module; the module filter is part of the join criteria, not the query
     * criteria. Any failure is logged and null is returned instead of a DataObject.
     */
    private static DataObject getProfilesDOByModule(Long module_id) {
        DataObject profileObject = null;
        try {
            Criteria moduleCrit = new Criteria(Column.getColumn("DspPolicyCategory", "MODULE_ID"),
                    module_id, QueryConstants.EQUAL);
            Criteria joinCrit = new Criteria(Column.getColumn("DspPolicyProfile", "POLICY_CATEGORY_ID"),
                    Column.getColumn("DspPolicyCategory", "UNIQUE_ID"), QueryConstants.EQUAL);
            Join join = new Join("DspPolicyCategory", "DspPolicyProfile", new String[]{"UNIQUE_ID"}, new String[]{"POLICY_CATEGORY_ID"}, 1);
            join.setCriteria(joinCrit.and(moduleCrit));
            SelectQuery policySelectQuery = new SelectQueryImpl(new Table("DspPolicyCategory"));
            policySelectQuery.addJoin(join);
            policySelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            profileObject = CommonUtil.getPersistence().get(policySelectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "PolicyUtilsDB : getPolicyListByModule : DataAccessException : module_id = " + module_id, e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "PolicyUtilsDB : getPolicyListByModule : Exception : module_id = " + module_id, e);
        }
        return profileObject;
    }

    /**
     * A null category id leaves the criteria null and it is handed to get as is; a non-null id
     * limits the result to that category. It returns converted profile objects, not a DataObject.
     */
    private static ArrayList<DspPolicyProfile> getProfilesDOByCategory(Long category_id) throws DataAccessException {
        Criteria crit = (category_id == null)?null:new Criteria(Column.getColumn("DspPolicyProfile", "POLICY_CATEGORY_ID"),
                category_id, QueryConstants.EQUAL);
        return profileDataObjectToArrayList(CommonUtil.getPersistence().get("DspPolicyProfile",crit));
    }
    
    /**
     * Each profile mapped to the policy is loaded with its own database fetch, in the iteration
     * order of the mapping's key set; an empty mapping gives an empty list.
     */
    public static ArrayList<DspPolicyProfile> getProfiliesByPolicy(DspPolicy policy) throws DataAccessException{
    	ArrayList<DspPolicyProfile> profilesList = new ArrayList<>();
    	Set<Long> configuredProfiles = policy.getProfileMapping().keySet();
    	for(Long profileId : configuredProfiles) {
    		profilesList.add(DspPolicyProfile.getFromDB(profileId));
    	}
    	return profilesList;
    }

    /**
     * Only DspPolicyProfile rows are converted, so rows of joined tables in the same DataObject
     * are ignored; the result is a mutable ArrayList in row order.
     */
    private static ArrayList<DspPolicyProfile> profileDataObjectToArrayList(DataObject profileDataObject) throws DataAccessException{
    	return profileDataObject.getRowsAsStream("DspPolicyProfile").map(row -> DspPolicyProfile.getInstance(row))
    			.collect(Collectors.toCollection(ArrayList::new));
    };

    public static JSONObject getProfilesList(JSONObject requestJSON) throws DataAccessException {
        // The UVH key embeds the request's module_id as given; a missing value becomes the text
        // null inside the key.
        Long module_id = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:"+requestJSON.opt("module_id"));
        // optLong yields 0 when profile_group_id is missing or not numeric, and 0 is turned into
        // null for the dropdown code: {} gives null, {"profile_group_id":7} gives 7.
        Long profile_group_id = requestJSON.optLong("profile_group_id");
        profile_group_id = profile_group_id == 0 ? null : profile_group_id;
        Long category_id = getCategoryIdFromName(requestJSON);
        // The request is enriched before the EmberTable is created because the table is built from
        // requestJSON, so category_id and PAGE_CRITERIA (copied from navigationObject) must
        // already be in it.
        requestJSON.put("category_id", category_id);
        requestJSON.put("PAGE_CRITERIA", requestJSON.opt("navigationObject"));
        // Policy Profile Table
        EmberTable DspPolicyProfilesTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:201"), requestJSON);
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("tableData", DspPolicyProfilesTable.getEmberTableDataFormat());
        responseJSON.put("dropDownData", getDropdownforUI(module_id,category_id,profile_group_id));
        responseJSON.put("profile_group_id", profile_group_id);
    	JSONObject searchData=requestJSON.optJSONObject("SEARCH_DATA");
    	JSONObject sortData=requestJSON.optJSONObject("SORT_DATA");
        // Search and sort data are echoed from the request; when absent, org.json drops the null
        // value and the key is left out of the response.
        responseJSON.put("searchData",searchData);
        responseJSON.put("sortData",sortData);
        return responseJSON;
    }
    
    /**
     * Each helper returns a list plus a selected entry, and both are copied under the same keys.
     * getJSONObject throws if a helper gives no selected entry, so every helper must supply one.
     */
    public static JSONObject getDropdownforUI(Long module_id,Long category_id,Long profile_group_id) throws DataAccessException {
    	JSONObject returnJSON=new JSONObject();
    	JSONObject categoryDDDetails = DspPolicyCategoryManager.getCategoriesDDForUI(module_id, category_id);
    	JSONArray categoryJSONArray = categoryDDDetails.getJSONArray("category_list");
    	JSONObject selectedCategory = categoryDDDetails.getJSONObject("selected_category");
    	JSONObject moduleDDDetails = DspPolicyCategoryManager.getModuleDropDownForUI(module_id);
    	JSONArray moduleJSONArray = moduleDDDetails.getJSONArray("module_list");
    	JSONObject selectedModule = moduleDDDetails.getJSONObject("selected_module");
    	JSONObject profileGroupDDDetails = DspPolicyGroupManager.getGroupsDDForUI(module_id, category_id, profile_group_id);
    	JSONArray profileGroupArray = profileGroupDDDetails.getJSONArray("profile_group_list");
    	JSONObject selectedProfileGroup = profileGroupDDDetails.getJSONObject("selected_profile_group");
    	returnJSON.put("module_list", moduleJSONArray);
        returnJSON.put("category_list", categoryJSONArray);
        returnJSON.put("profile_group_list", profileGroupArray);
        returnJSON.put("selected_module", selectedModule);
        returnJSON.put("selected_category", selectedCategory);
        returnJSON.put("selected_profile_group", selectedProfileGroup);
        return returnJSON;
    }

    /**
     * Each profile gets the new state in turn, then modules are notified once with all ids. Ids
     * may be numbers or numeric strings because each is parsed from its toString form; a
     * non-numeric id throws NumberFormatException, leaving the profiles before it already changed
     * and sending no notification.
     */
    public static void enableOrDisablePolicyProfile(JSONArray profileIdJsonArray, Boolean enable) throws NumberFormatException, DataAccessException {
        ArrayList<Long> profileIdArray = new ArrayList<Long>();
        for (Object profile_id : profileIdJsonArray) {
            DspPolicyProfile.getFromDB(Long.parseLong(profile_id.toString())).enableOrDisablePolicyProfile(enable);
        }
        DspPolicyNotificationEnum.PolicyNotificationEnums enableOrDisable = enable ? DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_PROFILE_ENABLED : DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_PROFILE_DISABLED;
        profileIdJsonArray.forEach(id -> profileIdArray.add(Long.valueOf(Long.parseLong(id.toString()))));
        DspPolicyNotification.getInstance().notifyModules(enableOrDisable, profileIdArray);
	}

    /**
     * Default profiles are rejected with a localized message before save is called, so nothing is
     * written for them.
     */
    public static DspPolicyProfile saveProfile(DspPolicyProfile profile) throws Exception {
        if(profile.isDefault()) {
            throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_cannot_be_changed"));
        }
        profile.save();
        return profile;
    }

    /**
     * The profile is built or loaded from the JSON and then goes through the same default-profile
     * check.
     */
    public static DspPolicyProfile saveProfile(JSONObject profileJson) throws Exception {
        return saveProfile(getProfileObjectFromJson(profileJson));
    }

	/**
	 * Every profile is loaded and checked before modules are asked, and nothing is deleted unless
	 * both the default check and the affirmation pass.
	 */
	public static void deleteProfiles(JSONArray profileIdJsonArray) throws Exception {
		final String SPACE = " ";
		final String COMMA = ",";
		final String ETC = "...";
		ArrayList<DspPolicyProfile> profileList = new ArrayList<DspPolicyProfile>();
		ArrayList<Long> profileIdArray = new ArrayList<Long>();
		AdapterI18NBase rb = I18NUtils.getInstance();
		StringBuilder stringBuilder = new StringBuilder();
		int defaultProfileCount = 0;
		// At most two default names go into the message: the first alone, the second after a
		// comma, and a third appends ", ..." and ends the loop. For defaults A, B, C and D the
		// text is "A, B, ..." and D is never loaded.
		for (Object object : profileIdJsonArray) {
			DspPolicyProfile profile = DspPolicyProfile.getFromDB(Long.parseLong(object.toString()));
			if (profile.isDefault()) {
				if (++defaultProfileCount == 1) {
					stringBuilder.append(profile.getName());
				}
				if(defaultProfileCount == 2) {
					stringBuilder.append(COMMA+SPACE);
					stringBuilder.append(profile.getName());
				}
				if(defaultProfileCount > 2) {
					stringBuilder.append(COMMA+SPACE+ETC);
					break;
				}
			}
			// Default profiles are added too; the check after the loop throws before any of them
			// can be deleted.
			profileList.add(profile);
		}
		// The localized text gets the collected names in parentheses, such as "... (A, B, ...)".
		if (defaultProfileCount > 0) {
			String exceptionMessage = I18NUtils.getInstance().getString("dsp.admin.config.policy.cannot_delete_default_policy_generic") + " (" +  stringBuilder.toString() + ")";
			throw new Exception(exceptionMessage);
		}
		profileIdJsonArray.forEach(id -> profileIdArray.add(Long.valueOf(Long.parseLong(id.toString()))));
		// A false overallStatus aborts with a localized message before any profile is deleted.
		DspPolicyNotification.DspPolicyNotificationStatus status = DspPolicyNotification.getInstance().getAffirmationFromModules(
				DspPolicyNotificationEnum.PolicyAffirmationEnums.POLICY_PROFILE_TO_BE_DELETED, profileIdArray);
		if (!status.overallStatus) {
			throw new Exception(rb.getString("dsp.admin.config.policy.cannot_delete_policy"));
		}
		// Profiles are deleted one at a time, and the deleted notification goes out only after the
		// loop finishes.
		for (DspPolicyProfile profile : profileList) {
			profile.delete();
		}
		DspPolicyNotification.getInstance().notifyModules(DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_PROFILE_DELETED, 
				profileIdArray);
	}

    /**
     * MODIFICATION_TIME is set to the current epoch milliseconds, which moves the profile to the
     * top of the newest-first order in getAllProfilesWithGroup.
     */
    public static void updateModificationTime(Long profile_id) throws DataAccessException {
        Criteria profileCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"),
                profile_id, QueryConstants.EQUAL);
        CommonDBUtils.updateTableColumn("DspPolicyProfile",profileCrit, "MODIFICATION_TIME", System.currentTimeMillis());
    }
    
    /**
     * Keys are read in lower case: profile_id, policy_category_id, profile_name,
     * profile_description. A profile_id of "new" creates a profile in the given category, and any
     * other value is parsed as an existing id. The group id comes from the value field of
     * profile_group, so {"profile_group":{"value":"5"}} maps to group 5. A missing key makes get
     * or getString throw JSONException.
     */
    private static DspPolicyProfile getProfileObjectFromJson(JSONObject profileJson) throws DataAccessException{
    	DspPolicyProfile profile ;
		if (profileJson.get("PROFILE_ID".toLowerCase()).equals("new")) {
			Long categoryId = Long.parseLong(profileJson.get("POLICY_CATEGORY_ID".toLowerCase()).toString());
			profile = DspPolicyProfile.newProfile(categoryId);
		} else {
			profile = DspPolicyProfile.getFromDB(Long.parseLong(profileJson.get("PROFILE_ID".toLowerCase()).toString()));
		}
		Long profileGroupId = Long.parseLong(profileJson.getJSONObject("profile_group").get("value").toString());
		profile.mapWithProfileGroup(profileGroupId);
		profile.changeProfileName(profileJson.getString("PROFILE_NAME".toLowerCase()));
		profile.changeProfileDescription(profileJson.getString("PROFILE_DESCRIPTION".toLowerCase()));
		return profile;
    }

    /**
     * Returns the localized delete alert text.
     */
    public static String usedProfileErrorMessage(JSONArray profileIdList)throws Exception {
        return I18NUtils.getInstance().getString("dsp.admin.config.policy.delete_policy_alert");
    }

    /**
     * True when at least one mapping row references any of the given ids; only the first matching
     * row is fetched.
     */
    public static boolean isMappedProfile(ArrayList<Long> profileIdList) throws DataAccessException
    {
        Criteria profileCrit = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"),
                profileIdList.toArray(new Long[0]), QueryConstants.IN);
        return (CommonDBUtils.optDataFirstRow("DspPolicyToProfileMapping", profileCrit) != null);
    }

    /**
     * A missing profile_category defaults to "urlfiltering", and any unknown name falls back to
     * the same lookup as "urlfiltering"; only "fileuploadcontrol" selects the other category key.
     */
    public static Long getCategoryIdFromName(JSONObject requestJSON) {
        String profile_category = requestJSON.optString("profile_category", "urlfiltering");
        switch (profile_category){
            case "urlfiltering":
                return DBObjectUtil.getUVHValues("DspPolicyCategory", "DspPolicyCategory:UNIQUE_ID:1");
            case "fileuploadcontrol":
                return DBObjectUtil.getUVHValues("DspPolicyCategory", "DspPolicyCategory:UNIQUE_ID:2");
            default:
                return DBObjectUtil.getUVHValues("DspPolicyCategory", "DspPolicyCategory:UNIQUE_ID:1");
        }
    }
}
