/*
 * Serves a paged policy table. getData and getCount both read module_id from the client input and
 * build the same DspPolicy query through createSelectQueryAndSetCriteria; they differ only in what
 * they select. With a positive module_id, the query is joined through profile mappings, profiles
 * and categories so that policies can be filtered by the category's module. Hidden policies are
 * always excluded. getData also tallies the DspPolicyToProfileMapping rows for each policy and
 * adds that count to every returned policy map.
 */
package com.calvodex.dsp.framework.policy.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.policy.objects.DspPolicy;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * @{DspPolicyEmberTable}: default EmberTable implementation for DspPolicy object
 */

public class DspPolicyEmberTable implements DefaultEmberTable{
	
	/**
	 * Volatile so that, together with the double-checked lock in getInstance, no thread can see a
	 * partly constructed instance.
	 */
	private static volatile DspPolicyEmberTable instance = null;
	private static Logger logger = Logger.getLogger(DspPolicyEmberTable.class.getName());
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static DspPolicyEmberTable getInstance() {
		if (instance == null) {
			synchronized (DspPolicyEmberTable.class) {
				if(instance == null) {
					instance = new DspPolicyEmberTable();
				}
			}
		}
		return instance;
	}
	
	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
		
		ArrayList<HashMap<String,Object>> policyList = new ArrayList<>();
		
		// Null when the client sent no positive module_id, which also means no joins and no module
		// filter.
		Long module_id = getModuleId(emberTable.getClientInput());
		
		SelectQuery selectQuery = createSelectQueryAndSetCriteria(module_id, emberTable);
		
		HashMap<Long, Integer> configuredPolicyCountMap = new HashMap<>();
		
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "CREATED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "MODIFICATION_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "IS_ENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "IS_DEFAULT"));
		// Distinct because the module joins give one row per mapped profile; a policy mapped to
		// three profiles in the module would otherwise appear three times.
		selectQuery.setDistinct(true);
		selectQuery.setRange(emberTable.getRange());
		
		selectQuery.addSortColumn(emberTable.getSortColumn("DspPolicy"));
		
		DataObject policyObject = DBUtils.getPersistence().get(selectQuery);
		
		//Start For getting number of configured profiles for each policy
		CommonUtil.getPersistence().get("DspPolicyToProfileMapping", (Criteria) null).getRowsAsStream("DspPolicyToProfileMapping")
		.forEachOrdered(row -> {
			// Reads every mapping row with no criteria, regardless of module or page, and tallies
			// rows per POLICY_ID; mappings (1,a), (1,b), (2,c) give {1=2, 2=1}.
			Long policyId = row.getLong("POLICY_ID");
			Integer count = configuredPolicyCountMap.getOrDefault(policyId, 0);
			configuredPolicyCountMap.put(policyId, count+1);
		});
		//End For getting number of configured profiles for each policy
		
		Iterator<?> iterator = policyObject.getRows("DspPolicy");
		while(iterator.hasNext()) {
			Row policyRow = (Row) iterator.next();
			DspPolicy policy = DspPolicy.getInstance(policyRow);
			HashMap<String,Object> policyMap = policy.getAsHashMap();
			// A policy with no mapping row gets 0 rather than null.
			policyMap.put("CONFIGURED_PROFILES_COUNT", configuredPolicyCountMap.getOrDefault(policy.getId(), 0));
			policyList.add(policyMap);
		}
		
		return policyList;
	}
	
	@Override
	public int getCount(EmberTable emberTable) throws Exception {
		
		Long module_id = getModuleId(emberTable.getClientInput());
		
		SelectQuery selectQuery = createSelectQueryAndSetCriteria(module_id, emberTable);
			// Counts distinct POLICY_IDs for the same reason getData sets distinct, so the total
			// matches the number of policies getData pages through.
			selectQuery.addSelectColumn(Column.getColumn("DspPolicy", "POLICY_ID").distinct().count());
		return QueryUtil.getCount(selectQuery);
	}
	
	private Long getModuleId(JSONObject clientInput) {
		
		// optLong yields 0 when the key is missing or not a number, so absent, zero and negative
		// values all become null here.
		Long module_id = clientInput.optLong("module_id");
		
		module_id = module_id <=0 ? null : module_id;

		return module_id;
	}
	
	private SelectQuery createSelectQueryAndSetCriteria(Long module_id, EmberTable emberTable) {
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspPolicy"));

		// Joins are added only with a module filter, and constructCriteria adds its
		// DspPolicyCategory condition under the same test; the two must stay in step because that
		// condition needs the joined table.
		if(module_id != null) {
			addJoins(selectQuery);
		}
		selectQuery.setCriteria(constructCriteria(module_id, emberTable.getSearchCriteria("DspPolicy")));
		
		return selectQuery;
	}
	
	private void addJoins(SelectQuery selectQuery){

		// Chains DspPolicy to DspPolicyToProfileMapping to DspPolicyProfile to DspPolicyCategory
		// on matching keys, pairing each policy with the categories of its mapped profiles.
		Join profileMappingToPolicyJoin = new Join("DspPolicy",
				"DspPolicyToProfileMapping", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },
				2);
		Join profileToProfileMappingJoin = new Join("DspPolicyToProfileMapping", "DspPolicyProfile",
				new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2);
		Join categoryToProfileJoin = new Join("DspPolicyProfile", "DspPolicyCategory",
				new String[] { "POLICY_CATEGORY_ID" }, new String[] { "UNIQUE_ID" }, 2);

		selectQuery.addJoin(profileMappingToPolicyJoin);
		selectQuery.addJoin(profileToProfileMappingJoin);
		selectQuery.addJoin(categoryToProfileJoin);

	}
	
	private Criteria constructCriteria(Long module_id, Criteria emberTableCriteria) {
		// The client's search criteria come first, then the module condition, then IS_HIDDEN
		// false, which is always added, so the result is never null even without search criteria.
		Criteria returnCriteria = emberTableCriteria;
		if (module_id != null) {
			Criteria moduleCrit = new Criteria(Column.getColumn("DspPolicyCategory", "MODULE_ID"), module_id,
					0);
			returnCriteria = (returnCriteria == null) ? moduleCrit : returnCriteria.and(moduleCrit);
		}
		Criteria hiddenPolicyCriteria = new Criteria(Column.getColumn("DspPolicy", "IS_HIDDEN"), (boolean)false,
				0);
		returnCriteria = (returnCriteria == null) ? hiddenPolicyCriteria : returnCriteria.and(hiddenPolicyCriteria);
		return returnCriteria;
	}	
}
