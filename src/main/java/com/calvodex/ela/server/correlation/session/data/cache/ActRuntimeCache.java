/*
 * Looks up the CONFIG_ID of one configured action, joining ActivityRuleProviders to
 * ActivityInitiatorInfo on PROVIDER_ID and then to CorrConfiguredActions on RULE_ID. The rows are
 * filtered by value 2 on both the provider TYPE and CONFIG_ORDER. The result is memoised in a
 * static field. fetchValue is the entry point and dispatches on the RuntimeConstants value.
 */
package com.calvodex.ela.server.correlation.session.data.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActRuntimeCache {

	private static final Logger LOGGER = Logger.getLogger(ActRuntimeCache.class.getName());

	/**
	 * Null means the value has not been looked up yet. -1 marks a failed lookup; because it is
	 * non-null, it stops any retry for the life of the class.
	 */
	private static Long pmpMainActionConfigID;

	private static Long getPMPMainActionConfigID(){
		if(pmpMainActionConfigID==null){
			try {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
				selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityInitiatorInfo", new String[] {"PROVIDER_ID"}, new String[] {"PROVIDER_ID"},  1));
				selectQuery.addJoin(new Join("ActivityInitiatorInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"},  1));
				selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "*"));
				selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorInfo", "*"));
				selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "*"));
				Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), 2, 0).and(new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), 2, 0));
				selectQuery.setCriteria(criteria);
				DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
				// The first CONFIG_ID in the result is taken. If the value is not a Long, the cast
				// throws and the catch stores -1.
				pmpMainActionConfigID = (Long) dataObject.getFirstValue("CorrConfiguredActions", "CONFIG_ID");
				return pmpMainActionConfigID;
			} catch (Exception exp) {
				LOGGER.log(Level.INFO, "Error occurred in runtime cache {0}", exp.getMessage());
				// The failure is logged at INFO, and the cached -1 is returned from now on.
				pmpMainActionConfigID = -1L;
			}
		}
		return pmpMainActionConfigID;
	}

	/**
	 * Only PMP_MAIN_ACTION_CONFIG_ID has a lookup, and any other constant returns -1. A null
	 * constant makes the switch throw NullPointerException.
	 */
	public static Long fetchValue(RuntimeConstants runtimeConstant){
		switch (runtimeConstant) {
		case PMP_MAIN_ACTION_CONFIG_ID:
			return getPMPMainActionConfigID();
		default:
			return -1L;
		}
	}

	public static enum RuntimeConstants {
		PMP_MAIN_ACTION_CONFIG_ID;
	}
}
