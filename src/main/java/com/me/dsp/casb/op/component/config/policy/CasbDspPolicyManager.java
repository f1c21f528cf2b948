/*
 * Loads and saves gateway policy profiles by joining two stores: the shared policy profile
 * framework and a per-profile JSON settings row. Loading starts from the profile's own JSON and
 * lays the stored settings over it. Saving splits the request, sending the profile fields to the
 * framework and the rest to the settings row. Both methods use the same idCriteria to find the
 * settings row.
 */
package com.me.dsp.casb.op.component.config.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.policy.DspPolicyProfileManager;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfile;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import org.json.JSONObject;

/**
 * Web gateway policy profiles: the product's policy profiles, each with the gateway settings it
 * carries (CpPolicyProfileConfig: PROFILE_ID, CONFIGURATION).
 */
public class CasbDspPolicyManager {

    private static final String CONFIG_TABLE = "CpPolicyProfileConfig";
    /**
     * Profile-level keys are taken out before the settings are stored, so CONFIGURATION holds only
     * gateway settings and does not copy what the profile framework already keeps.
     */
    private static final String[] PROFILE_KEYS = {"profile_id", "policy_category_id", "profile_group", "profile_name", "profile_description", "oldProfileName"};

    /** profile_config: the profile (profile_id, "new" with policy_category_id for a new one) and its gateway settings. */
    public static JSONObject getPProfileConfigJsonForUI(JSONObject request) throws Exception {
        // The id is either the string "new" or a value whose text parses as a Long; anything else
        // makes Long.valueOf throw.
        Object id = request.get("profile_id");
        DspPolicyProfile profile = "new".equals(id) ? DspPolicyProfile.newProfile(Long.valueOf(request.get("policy_category_id").toString()))
                : DspPolicyProfile.getFromDB(Long.valueOf(id.toString()));
        JSONObject configuration = profile.getAsJson();
        // A new profile has no settings row yet, so only the framework's defaults are returned.
        if (!"new".equals(id)) {
            Row row = DBUtils.getPersistence().get(CONFIG_TABLE, idCriteria(Long.valueOf(id.toString()))).getRow(CONFIG_TABLE);
            if (row != null && row.get("CONFIGURATION") != null) {
                JSONObject settings = new JSONObject((String) row.get("CONFIGURATION"));
                // A settings key with the same name as a profile field replaces that field in the
                // result.
                for (String key : settings.keySet()) {
                    configuration.put(key, settings.get(key));
                }
            }
        }
        return new JSONObject().put("profile_config", configuration);
    }

    /**
     * Saves the profile (profile_id, policy_category_id, and profile_config with profile_name,
     * profile_description, profile_group and the gateway settings); returns the saved profile.
     */
    public static JSONObject saveProfileConfiguration(JSONObject request) throws Exception {
        // profile_config, profile_group as an object and profile_name are required; getJSONObject
        // and getString throw when any is missing, while profile_description defaults to an empty
        // string.
        JSONObject config = request.getJSONObject("profile_config");
        JSONObject profileJson = new JSONObject();
        profileJson.put("profile_id", request.get("profile_id"));
        if (request.has("policy_category_id")) {
            profileJson.put("policy_category_id", request.get("policy_category_id"));
        }
        profileJson.put("profile_group", config.getJSONObject("profile_group"));
        profileJson.put("profile_name", config.getString("profile_name"));
        profileJson.put("profile_description", config.optString("profile_description", ""));
        DspPolicyProfile profile = DspPolicyProfileManager.saveProfile(profileJson);
        // Copying through toString lets keys be removed from the copy without changing the
        // request's profile_config.
        JSONObject settings = new JSONObject(config.toString());
        for (String key : PROFILE_KEYS) {
            settings.remove(key);
        }
        // The id comes from the saved profile, so a new profile's settings row gets the id the
        // framework assigned.
        Long profileId = profile.getId();
        Persistence persistence = DBUtils.getPersistence();
        // Deleting first and then adding leaves one settings row per profile, whether or not one
        // existed before.
        persistence.delete(idCriteria(profileId));
        Row row = new Row(CONFIG_TABLE);
        row.set("PROFILE_ID", profileId);
        row.set("CONFIGURATION", settings.toString());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        persistence.add(dataObject);
        return profile.getAsJson();
    }

    private static Criteria idCriteria(Long profileId) {
        return new Criteria(Column.getColumn(CONFIG_TABLE, "PROFILE_ID"), profileId, QueryConstants.EQUAL);
    }
}
