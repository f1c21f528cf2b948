/*
 * Serves a paged profile table, filtered by the module, category and profile group taken from the
 * client input. getData and getCount first call getJsonParams, which stores those filters in
 * instance fields of the shared singleton. Each then builds a DspPolicyProfile query joined to its
 * category and profile group and applies constructCriteria, which reads those fields. getData
 * turns the fetched rows into maps through getTableDataAsHashMap, which looks up each profile's
 * category and group display names among the joined rows in the same DataObject.
 */
package com.calvodex.dsp.framework.policy.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.policy.objects.DspPolicyCategory;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfile;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfileGroup;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * @{DspPolicyProfileEmberTable} : Generates the details of profiles based on the constraints like module, policy categories, profile group, etc,.  
 *
 */
public class DspPolicyProfileEmberTable implements DefaultEmberTable {

	/**
	 * Per-call filter state: getJsonParams overwrites these at the start of each getData and
	 * getCount, and constructCriteria reads them, so constructCriteria depends on getJsonParams
	 * having run for the current request.
	 */
	private JSONObject requestJSON;
	private Long module_id;
	private Long category_id;
	private Long profile_group_id;
	private static volatile DspPolicyProfileEmberTable instance = null;

	/**
	 * Lazily creates the single shared instance; the inner check keeps two threads that both pass
	 * the outer check from creating two.
	 */
	public static DspPolicyProfileEmberTable getInstance() {
		if (instance == null) {
			synchronized (DspPolicyProfileEmberTable.class) {
				if(instance == null) {
					instance = new DspPolicyProfileEmberTable();
				}
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {

		getJsonParams(emberTable);
		SelectQuery selectQuery = createSelectQuery();

		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "IS_ENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "IS_DEFAULT"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "POLICY_CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "CREATION_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "MODIFICATION_TIME"));

		// getTableDataAsHashMap reads the DspPolicyCategory and DspPolicyProfileGroup rows from
		// the returned DataObject, so these selected columns supply the display names it attaches.
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyCategory", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyCategory", "CATEGORY_DISPLAY_NAME"));

		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfileGroup", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfileGroup", "PROFILE_GROUP_DISPLAY_NAME"));

		selectQuery.addSortColumn(emberTable.getSortColumn("DspPolicyProfile"));
		// Sort and range are set on the same query, so the page is taken from sorted rows;
		// getCount sets neither and counts every row matching the same criteria.
		selectQuery.setRange(emberTable.getRange());
		selectQuery.setCriteria(constructCriteria(emberTable.getSearchCriteria("DspPolicyProfile")));
		DataObject profileDataObject = CommonUtil.getPersistence().get(selectQuery);

		return getTableDataAsHashMap(profileDataObject);
	}

	@Override
	public int getCount(EmberTable emberTable) throws Exception {

		getJsonParams(emberTable);
		SelectQuery selectQuery = createSelectQuery();
		// Uses the same joins and constructCriteria as getData, so the total matches the rows
		// getData pages through.
		selectQuery.addSelectColumn(Column.getColumn("DspPolicyProfile", "PROFILE_ID").count());
		selectQuery.setCriteria(constructCriteria(emberTable.getSearchCriteria("DspPolicyProfile")));
		return QueryUtil.getCount(selectQuery);
	}

	private void getJsonParams(EmberTable emberTable) {

		requestJSON = emberTable.getClientInput();
		// optLong returns 0 for a missing or non-numeric key, and only 0 is turned into null. A
		// request without category_id therefore adds no category filter, while any other value,
		// negative included, becomes a condition.
		module_id = requestJSON.optLong("module_id");
		category_id = requestJSON.optLong("category_id");
		profile_group_id = requestJSON.optLong("profile_group_id");

		module_id = module_id == 0 ? null : module_id;
		category_id = category_id == 0 ? null : category_id;
		profile_group_id = profile_group_id == 0 ? null : profile_group_id;
	}

	private SelectQuery createSelectQuery() {

		// Both joins are always added, even without a module filter, because constructCriteria may
		// reference DspPolicyCategory.MODULE_ID and getData selects category and group columns.
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicyProfile"));

		Join categoryToProfileJoin = new Join("DspPolicyProfile", "DspPolicyCategory",
				new String[] { "POLICY_CATEGORY_ID" }, new String[] { "UNIQUE_ID" },
				2);
		Join groupToProfileJoin = new Join("DspPolicyProfile", "DspPolicyProfileGroup",
				new String[] { "PROFILE_GROUP_ID" }, new String[] { "UNIQUE_ID" },
				2);

		selectQuery.addJoin(categoryToProfileJoin);
		selectQuery.addJoin(groupToProfileJoin);

		return selectQuery;
	}

	public Criteria constructCriteria(Criteria emberTablCriteria) {

		// IS_HIDDEN false and IS_OLD false are always applied, so the returned criteria is never
		// null. Each non-null filter field and then the client's search criteria are ANDed on
		// after them.
		Criteria hiddenPolicyCriteria = new Criteria(Column.getColumn("DspPolicyProfile", "IS_HIDDEN"), false, 0);
		Criteria isOldPolicyCriteria = new Criteria(Column.getColumn("DspPolicyProfile", "IS_OLD"), false, 0);
		Criteria selectCrit = hiddenPolicyCriteria.and(isOldPolicyCriteria);

		if (module_id != null) {
			Criteria moduleCrit = new Criteria(Column.getColumn("DspPolicyCategory","MODULE_ID"), module_id, 0);
			selectCrit = selectCrit.and(moduleCrit);
		}
		if (category_id != null) {
			Criteria categoryCrit = new Criteria(Column.getColumn("DspPolicyProfile", "POLICY_CATEGORY_ID"), category_id, 0);
			selectCrit = selectCrit.and(categoryCrit);
		}
		if (profile_group_id != null) {
			Criteria profileGroupCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_GROUP_ID"), profile_group_id, 0);
			selectCrit = selectCrit.and(profileGroupCrit);
		}
		if (emberTablCriteria != null) {
			selectCrit = selectCrit.and(emberTablCriteria);
		}
		return selectCrit;
	}

	public ArrayList<HashMap<String, Object>> getTableDataAsHashMap(DataObject profileDataObject)
			throws DataAccessException {

		ArrayList<HashMap<String,Object>> profileList = new ArrayList<>();

		// Maps from category and group id to display name, filled from all joined rows before the
		// profile loop so that each profile needs only a map lookup.
		HashMap<Long,String> profileGroupMap = new HashMap<>();
		HashMap<Long,String> categoryMap 	= new HashMap<>();

		Iterator<?> iterator = profileDataObject.getRows("DspPolicyProfile");

		//Getting the profile group name and category name as map for adding the same to the data fetched from DB
		profileDataObject.getRowsAsStream("DspPolicyProfileGroup").forEach(row -> {
			DspPolicyProfileGroup profileGroup = DspPolicyProfileGroup.getInstance(row);
			profileGroupMap.put(profileGroup.getId(), profileGroup.getProfileGroupDisplayName());
		});

		profileDataObject.getRowsAsStream("DspPolicyCategory").forEach(row -> {
			DspPolicyCategory category = DspPolicyCategory.getInstance(row);
			categoryMap.put(category.getId(), category.getDisplayName());
		});

		while (iterator.hasNext()) {
			Row profileRow = (Row) iterator.next();
			DspPolicyProfile profile = DspPolicyProfile.getInstance(profileRow);
			HashMap<String,Object> profileMap = profile.getAsHashMap();
			// A profile whose category or group id has no matching row in the DataObject gets null
			// for that display name.
			profileMap.put("CATEGORY_DISPLAY_NAME", categoryMap.get(profile.getCategoryId()));
			profileMap.put("PROFILE_GROUP_DISPLAY_NAME", profileGroupMap.get(profile.getProfileGroupId()));
			profileList.add(profileMap);
		}
		return profileList;
	}
}
