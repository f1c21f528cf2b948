/*
 * Keeps a process-wide cache of CorrNFProfile objects keyed by rule ID, filled from a DataObject
 * holding CorrNotificationMapping, CorrRuleInfo and AlertsCreatedFromProfilePerDay rows. Lookups
 * go through getProfileFromCache, which on a miss loads the rule's data through CorrelationUtil
 * and passes it to init, so a profile is built on first request. remove drops an entry so that the
 * next lookup reloads it from persistence.
 */
package com.calvodex.ela.server.correlation.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;

public class CorrNFProfileHandler {

	private static final Cache<Long, CorrNFProfile> PROFILE_LIST = new Cache<>();

	/**
	 * Returns true only if at least one profile was cached; a null DataObject or one without
	 * CorrRuleInfo caches nothing and returns false. Profiles are keyed by rule ID, so with two
	 * mappings for one rule the later one stays in the cache.
	 */
	public static boolean init(DataObject dobj) throws DataAccessException {
		boolean status = false;
		if (dobj != null && dobj.containsTable("CorrRuleInfo")) {
			Iterator<?> itr = dobj.getRows("CorrNotificationMapping");
			while (itr.hasNext()) {
				Row notifMapping = (Row) itr.next();
				int alertTriggeredPreviously = 0;
				// Start of today in the system default zone, in epoch seconds, recomputed for each
				// mapping row.
				long startOfDayEpoch = LocalDate.now(ZoneOffset.systemDefault()).atStartOfDay(ZoneOffset.systemDefault())
						.toEpochSecond();
				// Alerts already created by this profile since the start of today
				Row alertProfileDailyLimitRow = dobj.getRow("AlertsCreatedFromProfilePerDay",
						new Criteria(Column.getColumn("AlertsCreatedFromProfilePerDay", "ALERT_PROFILE_ID"),
								(Long) notifMapping.get("NOTIFID"), 0)
										.and(Column.getColumn("AlertsCreatedFromProfilePerDay", "ENTRY_ADDED_TIME"), startOfDayEpoch,
												4));
				if (alertProfileDailyLimitRow != null) {
					// The stored count seeds the profile so that alerts recorded earlier today
					// still count against the daily cap.
					alertTriggeredPreviously = (Integer) alertProfileDailyLimitRow.get("CREATED_ALERT_COUNT");
				}
				CorrNFProfile profile = new CorrNFProfile((Long) notifMapping.get("RULE_ID"),
						(Long) notifMapping.get("NOTIFID"), alertTriggeredPreviously);
				Row ruleInfo = dobj.getRow("CorrRuleInfo",
						new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), profile.getRuleID(), 0));
				// A mapping whose rule has no CorrRuleInfo row is skipped and not cached.
				if (ruleInfo == null) {
					continue;
				}
				profile.setRuleName((String) ruleInfo.get("RULE_DISPLAY_NAME"));
				PROFILE_LIST.put(profile.getRuleID(), profile);
				status = true;
			}
		}
		return status;
	}

	public static void remove(Long ruleID) {
		CorrNFProfileHandler.PROFILE_LIST.remove(ruleID);
	}

	public static CorrNFProfile getNotificationProfile(Long ruleID) throws DataAccessException {
		return CorrNFProfileHandler.getProfileFromCache(ruleID);
	}

	private static CorrNFProfile getProfileFromCache(Long ruleID) throws DataAccessException {
		CorrNFProfile profile = CorrNFProfileHandler.PROFILE_LIST.get(ruleID);
		// A miss triggers a load; if init caches nothing, null is returned.
		if (profile == null && CorrNFProfileHandler.init(CorrelationUtil.getCorrelationAlertDO(ruleID))) {
			profile = CorrNFProfileHandler.PROFILE_LIST.get(ruleID);
		}
		return profile;	
	}
}
