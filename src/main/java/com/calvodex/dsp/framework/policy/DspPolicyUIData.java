/*
 * Builds the JSON that the policy configuration screen renders. For a new or stored policy it
 * loads all non-hidden profiles with their group names, marks each one as configured or disabled
 * for that policy, groups them by category, and adds the status dropdown. setProfileForUI is
 * public and annotates a single profile, and descriptionShowMoreToolTip shortens long descriptions
 * for it.
 */
package com.calvodex.dsp.framework.policy;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.policy.objects.DspPolicy;
import com.calvodex.dsp.framework.policy.objects.DspPolicyCategory;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfile;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfileGroup;
import com.calvodex.dsp.framework.utils.DspWebClientUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyUIData {
 
    /**
     * "new" selects an unsaved policy from DspPolicy.newPolicy, and any other value must parse as
     * a long or NumberFormatException is thrown. The cast to Long picks the private overload
     * instead of calling this method again.
     */
    public static JSONObject getPolicyConfigJsonForUI(JSONObject requestJson) throws Exception {
        String policy_id = requestJson.get("POLICY_ID".toLowerCase()).toString();
        if (policy_id.equals("new")) {
            return getPolicyConfigJsonForUI((Long)null);
        } else {
            return getPolicyConfigJsonForUI(Long.parseLong(policy_id));
        }
    }
    
    private static JSONObject getPolicyConfigJsonForUI(Long policyId)
    		throws Exception {

    	JSONObject returnJson = new JSONObject();
    	JSONObject policyJson = null;
    	DspPolicy policy = null;
    	policy = (policyId == null) ? DspPolicy.newPolicy() : DspPolicy.getFromDB(policyId);
    	
        policyJson = policy.getAsJson();
        policyJson.put("POLICY_NAME".toLowerCase(), policy.getName());
        policyJson.put("POLICY_DESCRIPTION".toLowerCase(), policy.getDescription());

        // Profiles are annotated before grouping, so the category entries hold the already marked
        // profile objects.
        JSONArray allProfilesJson = getAllProfilesWithGroupName();
        for (Object profileObject : allProfilesJson) {
    	    setProfileForUIWithPolicyMapping((JSONObject)profileObject, policy);
        }
        JSONArray profileToCategoryMap = mapProfileToCategory(allProfilesJson);

        policyJson.put("category_list", profileToCategoryMap);
        // configured_profiles lists ids from the original mapping, while is_configured on each
        // profile comes from isProfileMapped.
        policyJson.put("configured_profiles", policy.getOriginalProfileMapping().keySet());

        returnJson.put("policyConfig", policyJson);
        returnJson.put("dropdownLists", getDropdownData());

        return returnJson;
    }

    /**
     * A JSONObject keyed by the category id string serves as the map, so each category is read
     * from the database once however many profiles it holds. Profiles keep their input order
     * within a category, but categories come out in the JSONObject's key iteration order, which
     * need not match the order they were first seen.
     */
    private static JSONArray mapProfileToCategory(JSONArray allProfilesJson) throws DataAccessException {
        //Get HashMap of Category Id to category as JSONObject
        JSONObject categoryJsonMap = new JSONObject();
        JSONArray categoryJsonArray = new JSONArray();

        for(Object profileObject : allProfilesJson){
            //for each profile
            JSONObject profileJson = (JSONObject)profileObject;
            Long category_id = profileJson.getLong("POLICY_CATEGORY_ID".toLowerCase());
            JSONObject categoryJson=null;
            JSONArray profilesList=null;

            //get/create the category Json and its profiles Array from one of the profile
            if(categoryJsonMap.has(category_id.toString())){
                categoryJson = categoryJsonMap.getJSONObject(category_id.toString());
                profilesList = categoryJson.getJSONArray("all_profiles_in_category");
            }
            else{
                categoryJson = DspPolicyCategory.getFromDB(category_id).getAsJson();
                profilesList = new JSONArray();
                categoryJson.put("all_profiles_in_category",profilesList);
                // Each new category entry also carries empty UI state and an "all" status filter,
                // matching the first option of getDropdownData.
                categoryJson.put("displayed_profiles",new JSONArray());
                categoryJson.put("profile_search","");
                categoryJson.put("statusFilter",DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"),"all"));
                categoryJsonMap.put(category_id.toString(), categoryJson);
            }
            
            //set the profile in the category
            profilesList.put(profileJson);
        }
        
        //add all category from hash map to list
        categoryJsonMap.keys().forEachRemaining(key -> categoryJsonArray.put(categoryJsonMap.getJSONObject(key)));

        return categoryJsonArray;
    }

    /**
     * Two passes over one DataObject: group rows first build an id-to-display-name map, then each
     * profile row is converted and given its group name. If a group id is not in the map, put with
     * null leaves profile_group_name unset, and setProfileForUI later fetches the name from the
     * database.
     */
    private static JSONArray getAllProfilesWithGroupName() throws DataAccessException{

        DataObject allProfilesDO = DspPolicyProfileManager.getAllProfilesWithGroup();
        JSONArray allProfilesList = new JSONArray();
        HashMap<Long,String> profileGroupNameMap = new HashMap<>();

        allProfilesDO.getRowsAsStream("DspPolicyProfileGroup")
            .forEachOrdered(groupRow -> {
                    DspPolicyProfileGroup profileGroup = DspPolicyProfileGroup.getInstance(groupRow);
                    profileGroupNameMap.put(profileGroup.getId(), profileGroup.getProfileGroupDisplayName());
            });

        allProfilesDO.getRowsAsStream("DspPolicyProfile")
            .map((profileRow) -> DspPolicyProfile.getInstance(profileRow).getAsJson())
            .forEachOrdered((profileJson) -> {
                Long profileGroupID = profileJson.getLong("PROFILE_GROUP_ID".toLowerCase());
                String groupName = profileGroupNameMap.get(profileGroupID);
                profileJson.put("PROFILE_GROUP_NAME".toLowerCase(),groupName);
                allProfilesList.put(profileJson);
            });

        return allProfilesList;
    }

    /**
     * is_configured starts as false here and the policy-aware caller overwrites it; is_disabled is
     * the inverse of is_enabled, and the group name is looked up only when it is not already
     * present.
     */
    public static JSONObject setProfileForUI(JSONObject profileJson) throws DataAccessException {

        Boolean is_configured = false;

        Boolean is_disabled = !profileJson.getBoolean("IS_ENABLED".toLowerCase());
        if(!profileJson.has("PROFILE_GROUP_NAME".toLowerCase())){
            String profileGroupName = DspPolicyProfileGroup.getFromDB(profileJson.getLong("PROFILE_GROUP_ID".toLowerCase())).getProfileGroupDisplayName();
            profileJson.put("PROFILE_GROUP_NAME".toLowerCase(), profileGroupName);
        }

        // Descriptions longer than 40 characters get a shortened form for the list view.
        profileJson.put("descriptionShowMore",descriptionShowMoreToolTip(profileJson.getString("PROFILE_DESCRIPTION".toLowerCase()),40));
        profileJson.put("is_configured", is_configured);
        profileJson.put("is_disabled", is_disabled);

        return profileJson;
    }

    private static JSONObject setProfileForUIWithPolicyMapping(JSONObject profileJson, DspPolicy policy) throws DataAccessException {

        setProfileForUI(profileJson);

        Long profileId = profileJson.getLong("PROFILE_ID".toLowerCase());

        // With a null policy the false value set by setProfileForUI stays.
        if (policy != null) {
            profileJson.put("is_configured", policy.isProfileMapped(profileId));
        }

        return profileJson;
    }

    /**
     * A null max_length falls back to 40. Longer descriptions are cut to ten characters less than
     * the limit and end in "...": with 40, a 45-character text becomes its first 30 characters
     * plus "...", while a 40-character text is kept whole. A null description throws, and a limit
     * below 10 makes the cut length negative so substring throws for longer texts.
     */
    public static JSONObject descriptionShowMoreToolTip(String description, Integer max_length) {
        int MAX_LENGTH = max_length!=null ? max_length : 40;
        int TRIM_LENGTH = MAX_LENGTH - 10;

        JSONObject showMoreJson = new JSONObject();
        Boolean showMoreFlag = description.length() > MAX_LENGTH;
        String proccessedDesciption = showMoreFlag ? description.substring(0, TRIM_LENGTH) + "..." : description;

        showMoreJson.put("showMore", showMoreFlag);
        showMoreJson.put("minDescription", proccessedDesciption);
        showMoreJson.put("fullDescription", description);
        return showMoreJson;
    }

    /**
     * Offers three status filter options, all, enabled and disabled, each with a localized label.
     */
    private static JSONObject getDropdownData(){
        JSONObject returnJson = new JSONObject();
        JSONArray statusList = new JSONArray();
        statusList.put(DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
        statusList.put(DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("ads.common.text.enabled"), "enabled"));
        statusList.put(DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("ads.common.text.disabled"), "disabled"));
        returnJson.put("statusList", statusList);
        return returnJson;
    }

}
