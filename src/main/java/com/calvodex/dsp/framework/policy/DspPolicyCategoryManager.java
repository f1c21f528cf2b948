/*
 * Reads policy modules and policy categories from the persistence layer and turns them into
 * dropdown data for the UI. getCategoriesListFromDB is the shared loader: the module dropdown is
 * built from the modules that own at least one category, and the category dropdown from the
 * categories of one module or of all modules. Each dropdown result holds a list headed by an "all"
 * entry, plus the selected entry, which falls back to the first entry when the requested id is not
 * found.
 */
package com.calvodex.dsp.framework.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.policy.objects.DspPolicyCategory;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.DspWebClientUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyCategoryManager {

	public static HashMap<Long, String> getModulesList() throws DataAccessException{
		
		HashMap<Long, String> moduleMap = new HashMap<Long, String>();
		// A null criteria reads every DspModules row; a repeated MODULE_ID keeps the last name
		// read.
		DataObject moduleDO = CommonUtil.getPersistence().get("DspModules", (Criteria)null);
		Stream<Row> moduleRows = moduleDO.getRowsAsStream("DspModules");
		moduleRows.forEachOrdered(row->{
			Long moduleId = (Long) row.get("MODULE_ID");
			String moduleName = (String) row.get("MODULE_NAME");
			moduleMap.put(moduleId, moduleName);
		});
		return moduleMap;
	}
	
	public static ArrayList<DspPolicyCategory> getCategoriesListFromDB(Long module_id) throws DataAccessException{
		ArrayList<DspPolicyCategory> policyCategoryList = new ArrayList<DspPolicyCategory>();
		Criteria crit = null;
		// With a null module_id no criteria is set, so every category is returned.
		if(module_id!=null) {
			crit = new Criteria(Column.getColumn("DspPolicyCategory","MODULE_ID"),module_id,QueryConstants.EQUAL);
		}
		DataObject categoryDO = CommonUtil.getPersistence().get("DspPolicyCategory", crit);
		Stream<Row> categoryRows = categoryDO.getRowsAsStream("DspPolicyCategory");
		categoryRows.forEachOrdered(row->{
			policyCategoryList.add(DspPolicyCategory.getInstance(row));
		});
		return policyCategoryList;
	}
	
	public static JSONObject getModuleDropDownForUI(Long selectedModuleId) throws DataAccessException{	
		JSONObject returnJSON = new JSONObject();
	    JSONArray moduleJSONArray = new JSONArray();
	    JSONObject selectedModule = null;
	    ArrayList<DspPolicyCategory> categoryList = getCategoriesListFromDB(null);
	    // The set removes repeated module ids, but its iteration order is not sorted, so the
	    // module entries after "all" may appear in any order.
	    Set<Long> moduleSet = new HashSet<>();
	    
	    for(DspPolicyCategory category: categoryList) {
	    	moduleSet.add(category.getModuleId());
	    }
	    
	    moduleJSONArray.put(DspWebClientUtils.getDropdownObj("fap.common.all", "all"));
	    for(Long moduleIdInSet:moduleSet) {
	    	
	    	JSONObject DDObject = DspWebClientUtils.getDropdownObj(DspModules.getI18nModuleName(moduleIdInSet), moduleIdInSet);
	    	if(moduleIdInSet.equals(selectedModuleId)) {
	    		selectedModule = DDObject;
	    	}
	    	moduleJSONArray.put(DDObject);
	    }
	    // A null or unknown selectedModuleId leaves the "all" entry selected; the list is never
	    // empty, because "all" is always added first.
	    if(selectedModule==null) selectedModule = moduleJSONArray.getJSONObject(0);
	    
	    returnJSON.put("module_list", moduleJSONArray);	    
	    returnJSON.put("selected_module", selectedModule);
	    
		return returnJSON;
	}

	public static JSONObject getCategoriesDDForUI(Long selectedModuleId, Long selectedCategoryId) throws DataAccessException {
		
		JSONObject returnJSON = new JSONObject();
	    JSONArray categoryJSONArray = new JSONArray();
	    JSONObject selectedCategory = null;
	    
	    //all categories of selected module
	    ArrayList<DspPolicyCategory> categoryList = getCategoriesListFromDB(selectedModuleId);
	    
	    
	    categoryJSONArray.put(DspWebClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
	    for(DspPolicyCategory category: categoryList) {
	    	JSONObject ddObject = DspWebClientUtils.getDropdownObj(category.getDisplayName(), category.getId());
	    	ddObject.put("route_name", category.getRouteName());
	    	if(category.getId().equals(selectedCategoryId)) {
	    		selectedCategory = ddObject;
	    	}
	    	categoryJSONArray.put(ddObject);
	    }
	    
	    // A length of one means only the "all" entry was added, so the list is replaced with a
	    // single placeholder whose value is null, and that placeholder is also the selection.
	    if(categoryJSONArray.length()==1) {    //No categories configured
	    	selectedCategory = DspWebClientUtils.getDropdownObj("No categories configured",null);
	    	categoryJSONArray = new JSONArray().put(selectedCategory);
	    }else {
	    	// Example: categories c1 and c2 with a selectedCategoryId of 9 give [all, c1, c2] and
	    	// select all.
	    	if(selectedCategory==null) selectedCategory = categoryJSONArray.getJSONObject(0);
	    }
	    
	    returnJSON.put("category_list", categoryJSONArray);
	    returnJSON.put("selected_category", selectedCategory);
		
		return returnJSON;
	}
	

	
}
