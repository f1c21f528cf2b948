/*
 * Loads policy profile groups, optionally narrowed to one category or one module, and builds the
 * group dropdown for the UI. The four public getters all call getProfileGroupsFromDB, which builds
 * its query with getSelectQueryWithCriteria and maps each returned DspPolicyProfileGroup row to an
 * object. Filtering reaches groups through their profiles: a group matches when a profile pointing
 * at it has the given category, or belongs to a category of the given module.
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
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfileGroup;
import com.calvodex.dsp.framework.utils.DspWebClientUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyGroupManager {

	public static ArrayList<DspPolicyProfileGroup> getProfileGroups(Long module_id,Long category_id) throws DataAccessException {
		return getProfileGroupsFromDB(module_id,category_id);
	}

	public static ArrayList<DspPolicyProfileGroup> getAllProfileGroups() throws DataAccessException {
		return getProfileGroupsFromDB(null,null);
	}
	
	public static ArrayList<DspPolicyProfileGroup> getProfileGroupsByModule(Long module_id) throws DataAccessException {
		return getProfileGroupsFromDB(module_id,null);
	}

	public static ArrayList<DspPolicyProfileGroup> getProfileGroupsByCategoryID(Long category_id) throws DataAccessException {
		return getProfileGroupsFromDB(null, category_id);
	}
	
	private static ArrayList<DspPolicyProfileGroup> getProfileGroupsFromDB(Long module_id,Long category_id) throws DataAccessException{
		ArrayList<DspPolicyProfileGroup> profileGroupList = new ArrayList<DspPolicyProfileGroup>();

		SelectQuery selectQuery = getSelectQueryWithCriteria(module_id,category_id);
		// Only DspPolicyProfileGroup columns are selected and only that table's rows are mapped,
		// in the order the DataObject returns them.
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfileGroup", "*"));
		DataObject policyGroupDO = DBUtils.getPersistence().get(selectQuery);
		Stream<Row> policyGroupRows = policyGroupDO.getRowsAsStream("DspPolicyProfileGroup");

		policyGroupRows.forEachOrdered(row->
		{
			profileGroupList.add(DspPolicyProfileGroup.getInstance(row));
		});
		return profileGroupList;
	}
	
	private static SelectQuery getSelectQueryWithCriteria(Long module_id, Long category_id) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicyProfileGroup"));
		Criteria selectCriteria = null;
		// With no filter, the query has no join, no criteria and no sort column.
		if (module_id == null && category_id == null) {
			return selectQuery;
		}
			
		// Links each group's UNIQUE_ID to the PROFILE_GROUP_ID of its profiles.
		Join profileToProfileGroupJoin = new Join("DspPolicyProfileGroup", "DspPolicyProfile",
              new String []{"UNIQUE_ID"}, new String []{"PROFILE_GROUP_ID"}, 2);
		selectQuery.addJoin(profileToProfileGroupJoin);
		Criteria profileCrit = null;
		// The category filter takes precedence: when both ids are given, only category_id is
		// applied and module_id is ignored. selectCriteria is still null at each check, so the new
		// criteria becomes the whole filter.
		if(category_id!=null) {
			profileCrit = new Criteria(Column.getColumn("DspPolicyProfile","POLICY_CATEGORY_ID"),category_id,QueryConstants.EQUAL);
			if (selectCriteria == null)
                selectCriteria = profileCrit;
            else
                selectCriteria = selectCriteria.and(profileCrit);
			
		}
		else if (module_id != null) {
			// Filtering by module needs a second join, from each profile to its category, whose
			// MODULE_ID is then matched.
			Join categoryToProfileJoin = new Join("DspPolicyProfile", "DspPolicyCategory",
	                  new String []{"POLICY_CATEGORY_ID"}, new String []{"UNIQUE_ID"}, 2);
			selectQuery.addJoin(categoryToProfileJoin);
			profileCrit = new Criteria(Column.getColumn("DspPolicyCategory","MODULE_ID"),module_id,QueryConstants.EQUAL);
			if (selectCriteria == null) selectCriteria = profileCrit;
            else selectCriteria = selectCriteria.and(profileCrit);
		}
		selectQuery.setCriteria(selectCriteria);
	    // Filtered results are ordered by the group's UNIQUE_ID.
	    SortColumn sortcolumn = new SortColumn(Column.getColumn("DspPolicyProfileGroup", "UNIQUE_ID"),Boolean.TRUE);
	    selectQuery.addSortColumn(sortcolumn);
		return selectQuery;
	}
	
	public static JSONObject getGroupsDDForUI(Long selectedModuleId,Long selectedCategoryId, Long group_id) throws DataAccessException{
		
		JSONObject returnJSON = new JSONObject();
	    JSONArray groupJSONArray = new JSONArray();
	    JSONObject selectedGroup = null;
	    
	    // Both ids null loads every group; a category id, alone or with a module id, filters by
	    // category.
	    ArrayList<DspPolicyProfileGroup> groupList = getProfileGroups(selectedModuleId,selectedCategoryId);
	    
	    groupJSONArray.put(DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
	    for(DspPolicyProfileGroup group: groupList) {
	    	JSONObject DDObject = DspWebClientUtils.getDropdownObj(group.getProfileGroupDisplayName(), group.getId());
	    	if(group.getId().equals(group_id)) {
	    		selectedGroup = DDObject;
	    	}
	    	groupJSONArray.put(DDObject);
	    }
	    
	    // Only the "all" entry means no group matched, so the list becomes a single placeholder
	    // with a null value that is also selected; otherwise an unmatched group_id selects "all".
	    if(groupJSONArray.length()==1) {  //No groups present
	    	selectedGroup = DspWebClientUtils.getDropdownObj("No Groups present", null);
	    	groupJSONArray = new JSONArray().put(selectedGroup);
	    }else {
	    	if(selectedGroup==null) selectedGroup = groupJSONArray.getJSONObject(0);
	    }
	    
	    returnJSON.put("profile_group_list", groupJSONArray);
	    returnJSON.put("selected_profile_group", selectedGroup);
		
		return returnJSON;
	}
	

}
