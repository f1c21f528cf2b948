/*
 * Wraps one DspPolicyProfileGroup row, built either from a lookup by UNIQUE_ID or from a row the
 * caller supplies. The getters read the row's columns. The display name column holds a message key
 * that is localized on every read, and both the map and JSON views carry the localized value.
 */
package com.calvodex.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class DspPolicyProfileGroup {

    private Row profileGroupRow;

    public static DspPolicyProfileGroup getFromDB(Long profileGroupID) throws DataAccessException{
        return new DspPolicyProfileGroup(profileGroupID);
    }

    public static DspPolicyProfileGroup getInstance(Row row){
        return new DspPolicyProfileGroup(row);
    }

    private DspPolicyProfileGroup(Long profileGroupID) throws DataAccessException{
        // Reads the first row whose UNIQUE_ID equals profileGroupID through CommonDBUtils.
        Criteria criteria = new Criteria(Column.getColumn("DspPolicyProfileGroup", "UNIQUE_ID"), profileGroupID, 0);
        Row row = CommonDBUtils.optDataFirstRow("DspPolicyProfileGroup", criteria);

        initialize(row);
    }

    private DspPolicyProfileGroup(Row row){
        initialize(row);
    }

    private void initialize(Row row){
        setProfileGroupRow(row);
    }

    private void setProfileGroupRow(Row profileGroupRow){
        this.profileGroupRow = profileGroupRow;
    }

    /**
     * Private, so outside code sees the group only through the getters and the map and JSON views.
     */
    private Row getProfileGroupRow(){
        return this.profileGroupRow;
    }

    public Long getId(){
        return (Long) getProfileGroupRow().get("UNIQUE_ID");
    }

    public String getName(){
        return (String) getProfileGroupRow().get("PROFILE_GROUP_NAME");
    }

    public String getProfileGroupDisplayName(){
        return I18NUtils.getInstance().getString((String) getProfileGroupRow().get("PROFILE_GROUP_DISPLAY_NAME"));
    }

    public HashMap<String, Object> getAsHashMap(){

        HashMap<String, Object> profileGroupMap=new HashMap<String,Object>();
        profileGroupMap.put("UNIQUE_ID", getId());
        profileGroupMap.put("PROFILE_GROUP_DISPLAY_NAME", getProfileGroupDisplayName());
        profileGroupMap.put("PROFILE_GROUP_NAME", getName());

        return profileGroupMap;
    }
    
    public JSONObject getAsJson() throws DataAccessException {

    	JSONObject returnJSON=getProfileGroupRow().getAsJSON();

    	// Adds the localized display name under the lowercased column name, next to the row's own
    	// JSON.
    	returnJSON.put("PROFILE_GROUP_DISPLAY_NAME".toLowerCase(), getProfileGroupDisplayName());

    	return returnJSON;
   	}
}
