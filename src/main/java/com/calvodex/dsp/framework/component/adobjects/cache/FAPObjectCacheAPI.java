/*
 * Process-wide lookup cache that turns stored ids and SID strings into display names, backed by
 * database tables and, for SIDs, by live directory queries. One lazily created instance fronts
 * static maps: three bounded maps for user, share and action ids, and one bounded map per
 * security-principal type keyed by SID string, which resetADObjectCache rebuilds. Lookups return
 * Object arrays whose first slot is the display name, falling back to "-" or the raw SID. Misses
 * are generally not stored, except SID misses when directory lookups were allowed. getNameFromId
 * routes a column name to the matching id lookup.
 */
package com.calvodex.dsp.framework.component.adobjects.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * this class act as Local Cache for Security Principals used in ADS applications.
 * 
 *
 */
public final class FAPObjectCacheAPI {

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile FAPObjectCacheAPI objectCacheAPI = null;

	/**
	 * Cache limits: a map drops its least-recently-used entry once an insert takes it past its
	 * limit.
	 */
	private static final Integer USER_MAX_ENTRIES = 1000;
	private static final Integer SHARE_MAX_ENTRIES = 1000;
	private static final Integer ACTION_MAX_ENTRIES = 100;

	/**
	 * Default lookup order for SID resolution when no type is given: user, then
	 * foreignSecurityPrincipal, computer and group.
	 */
	private static final String[] SECURITY_PRINCIPALS = { "user", "foreignSecurityPrincipal", "computer", "group" };

	//this hashmap will hold the object caches for user, group, computer and fsp
	private static Hashtable<String, LinkedHashMap<String, Object[]>> sidMap = new Hashtable<String, LinkedHashMap<String, Object[]>>();

	/**
	 * Access-ordered (third constructor argument true), so get moves an entry to the end and
	 * eviction removes the user id read longest ago; the initial capacity of limit plus one with
	 * load 0.75 only sizes the table.
	 */
	private static LinkedHashMap<String, Object[]> userNameFromId = new LinkedHashMap<String, Object[]>(USER_MAX_ENTRIES + 1, .75F, true) {
		// This method is invoked by the method <tt>put</tt> and <tt>putAll</tt> after
		// inserting a new entry into the map. It provides the implementer with the
		// opportunity to remove the eldest entry each time a new one is added.
		// This is useful if the map represents a cache: it allows the map to reduce
		// memory consumption by deleting stale entries.
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > USER_MAX_ENTRIES;
		}
	};

	/**
	 * Same LRU scheme as userNameFromId, limited to 1000 share ids; actionNameFromId below keeps
	 * at most 100.
	 */
	private static LinkedHashMap<String, Object[]> shareNameFromId = new LinkedHashMap<String, Object[]>(SHARE_MAX_ENTRIES + 1, .75F, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > SHARE_MAX_ENTRIES;
		}
	};

	private static LinkedHashMap<String, Object[]> actionNameFromId = new LinkedHashMap<String, Object[]>(ACTION_MAX_ENTRIES + 1, .75F, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > ACTION_MAX_ENTRIES;
		}
	};

	/**
	 * This is Singleton instance
	 * 
	 * @return FAPObjectCacheAPI
	 */
	public static FAPObjectCacheAPI getInstance() {
		if (objectCacheAPI == null) {
			synchronized (FAPObjectCacheAPI.class) {
				if (objectCacheAPI == null)
					objectCacheAPI = new FAPObjectCacheAPI();
			}
		}
		return objectCacheAPI;
	}

	private FAPObjectCacheAPI() {
		resetADObjectCache();
	}

	/**
	 * Replaces sidMap with a fresh map of four empty LRU maps, dropping every cached SID; the
	 * user, share and action id caches are not touched.
	 */
	public void resetADObjectCache() {
		try {
			sidMap = new Hashtable<String, LinkedHashMap<String, Object[]>>();
			for (String securityPrincipalType : this.SECURITY_PRINCIPALS) {
				final int MAX_ENTRIES=1000;
				LinkedHashMap<String, Object[]> uniqueKeyMap = new LinkedHashMap<String, Object[]>(MAX_ENTRIES+1, .75F, true) {
					// This method is invoked by the method <tt>put</tt> and <tt>putAll</tt> after
					// inserting a new entry into the map. It provides the implementer with the
					// opportunity to remove the eldest entry each time a new one is added.
					// This is useful if the map represents a cache: it allows the map to reduce
					// memory consumption by deleting stale entries.
					protected boolean removeEldestEntry(Map.Entry eldest) {
						return size() > MAX_ENTRIES;
					}
				};
				sidMap.put(securityPrincipalType, uniqueKeyMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks a lookup by column name, case-insensitively: USER_ID, ACTION_ID, SHARE_ID, SERVER_ID
	 * or FILE_SERVER_ID. A null value gives "-", a null or other name gives value.toString(), and
	 * a non-numeric value for a known name throws NumberFormatException from Long.parseLong.
	 * Example: ("USER_ID", 42) returns the account name of user 42, or "-" when no row exists.
	 */
	public String getNameFromId(String idName, Object idVlaue) {
		String displayName = "-";

		if (idVlaue == null) {
			return displayName;
		}
		displayName = idVlaue.toString();

		if (idName == null) {
			return displayName;
		}

		if (idName.equalsIgnoreCase("USER_ID")) {
			Object[] data = this.getUserNameFromUserID(Long.parseLong(idVlaue.toString()));
			displayName = (String) data[0];
		} else if (idName.equalsIgnoreCase("ACTION_ID")) {
			Object[] data = this.getActionNameFromActionID(Long.parseLong(idVlaue.toString()));
			displayName = (String) data[0];
		} else if (idName.equalsIgnoreCase("SHARE_ID")) {
			Object[] data = this.getShareNameFromShareID(Long.parseLong(idVlaue.toString()));
			displayName = (String) data[0];
		} else if (idName.equalsIgnoreCase("SERVER_ID") || idName.equalsIgnoreCase("FILE_SERVER_ID")) {
			// Server ids always come back as "-", since getServerNameFromServerID does no lookup.
			Object[] data = this.getServerNameFromServerID(Long.parseLong(idVlaue.toString()));
			displayName = (String) data[0];
		}

		return displayName;
	}

	/**
	 * Returns {"-", serverID, "-"} for any id without reading a table or cache.
	 */
	public Object[] getServerNameFromServerID(Long serverID) {
		Object[] returnObject = { "-", null, null };

		returnObject[0] = "-";
		returnObject[1] = serverID;
		returnObject[2] = "-";

		return returnObject;
	}

	/**
	 * Result layout: account name, user id, source id, SID string. A null id or a missing row
	 * yields the defaults with "-" as name, and only rows found are cached, so misses hit the
	 * database every time.
	 */
	public Object[] getUserNameFromUserID(Long userId) {
		Object[] returnObject = { "-", null, null, "-" };

		if (userId == null) {
			return returnObject;
		}

		if (userNameFromId.containsKey(userId.toString())) {
			return userNameFromId.get(userId.toString());
		}

		try {
			Criteria criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DspUserGeneralDetails", criteria);
			if (!dobj.isEmpty()) {
				Row r = dobj.getRow("DspUserGeneralDetails");
				if (r != null) {
					returnObject[0] = r.get("SAM_ACCOUNT_NAME");
					returnObject[1] = r.get("USER_ID");
					returnObject[2] = r.get("SOURCE_ID");
					returnObject[3] = r.get("SID_STRING");

					userNameFromId.put(userId.toString(), returnObject);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Finds which table holds this SID, trying users, groups, computers and well-known SIDs in
	 * that order, and returns a map with Type (USER, GROUP, COMPUTER or WELLKNOWNSID) and Row, the
	 * first matching row. Nothing is cached; a null SID or no match gives null, while a database
	 * error gives an empty map.
	 */
	public HashMap<String, Object> getUserRowFromUserSID(String userSid) {
		HashMap<String, Object> returnRow = new HashMap<String, Object>();

		if (userSid == null) {
			return null;
		}

		try {
			Criteria criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "SID_STRING"), userSid, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DspUserGeneralDetails", criteria);
			if (!dobj.isEmpty()) {
				returnRow.put("Type", "USER");
				returnRow.put("Row", dobj.getFirstRow("DspUserGeneralDetails"));
				return returnRow;
			}

			criteria = new Criteria(Column.getColumn("DspGroupGeneralDetails", "SID_STRING"), userSid, QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("DspGroupGeneralDetails", criteria);
			if (!dobj.isEmpty()) {
				returnRow.put("Type", "GROUP");
				returnRow.put("Row", dobj.getFirstRow("DspGroupGeneralDetails"));
				return returnRow;
			}

			criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SID_STRING"), userSid, QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
			if (!dobj.isEmpty()) {
				returnRow.put("Type", "COMPUTER");
				returnRow.put("Row", dobj.getFirstRow("DspComputerGeneralDetails"));
				return returnRow;
			}

			criteria = new Criteria(Column.getColumn("DspWellKnownSIDDetails", "SID_STRING"), userSid, QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("DspWellKnownSIDDetails", criteria);
			if (!dobj.isEmpty()) {
				returnRow.put("Type", "WELLKNOWNSID");
				returnRow.put("Row", dobj.getFirstRow("DspWellKnownSIDDetails"));
				return returnRow;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			return returnRow;
		}
		return null;
	}

	/**
	 * Result layout: share name, share id, source id; null ids and misses give "-" as name and are
	 * not cached.
	 */
	public Object[] getShareNameFromShareID(Long shareId) {
		Object[] returnObject = { "-", null, null };

		if (shareId == null) {
			return returnObject;
		}

		if (shareNameFromId.containsKey(shareId.toString())) {
			return shareNameFromId.get(shareId.toString());
		}

		try {
			Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
			if (!dobj.isEmpty()) {
				Row r = dobj.getRow("DspShareGeneralDetails");
				if (r != null) {
					returnObject[0] = r.get("SHARE_NAME");
					returnObject[1] = r.get("SHARE_ID");
					returnObject[2] = r.get("SOURCE_ID");

					shareNameFromId.put(shareId.toString(), returnObject);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Result layout: localized action name, action id, description. The stored ACTION_NAME is used
	 * as a resource key, so the cached name is in the bundle's language at the first lookup.
	 */
	public Object[] getActionNameFromActionID(Long actionID) {
		Object[] returnObject = { "-", null, null };

		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

		if (actionID == null) {
			return returnObject;
		}

		if (actionNameFromId.containsKey(actionID.toString())) {
			return actionNameFromId.get(actionID.toString());
		}

		try {
			Criteria criteria = new Criteria(Column.getColumn("DspActions", "ACTION_ID"), actionID, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DspActions", criteria);
			if (!dobj.isEmpty()) {
				Row r = dobj.getRow("DspActions");
				if (r != null) {
					returnObject[0] = RB.getObject((String) r.get("ACTION_NAME"));
					returnObject[1] = r.get("ACTION_ID");
					returnObject[2] = r.get("ACTION_DESCRIPTION");

					actionNameFromId.put(actionID.toString(), returnObject);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Resolves with directory lookups enabled.
	 */
	public Object[] getObjectNameFromSID(Long domainId, String sidString, String sidType) {
		return getObjectNameFromSID(domainId, sidString, sidType, true);
	}

	/**
	 * Resolves a SID to {name, id, source or domain id, owner department for users}, searching
	 * only sidType or, when it is null, all four principal types in order. Per type the cache is
	 * tried first, then the database row, then the directory (only with tryADalso, a non-null
	 * domainId and a type other than foreignSecurityPrincipal). A null SID returns null; when
	 * nothing matches the name is the SID itself and the id is 0, and an exception returns
	 * whatever has been filled in.
	 */
	public Object[] getObjectNameFromSID(Long domainId, String sidString, String sidType, boolean tryADalso) {
		Row r = null;
		Object[] returnObject = { "-", null, null, null };
		if (sidString != null) {
			returnObject[0] = sidString;
		} else {
			return null;
		}

		LinkedHashMap<String, Object[]> uniqueKeyMap = null;

		String[] security_principals2 = SECURITY_PRINCIPALS;

		// A given sidType narrows both the cache check and the database and directory loop to that
		// one type.
		if (sidType != null) {
			security_principals2 = new String[] { sidType };
		}

		for (String securityPrincipalType : security_principals2) {
			uniqueKeyMap = sidMap.get(securityPrincipalType);
			if (uniqueKeyMap != null && uniqueKeyMap.containsKey(sidString)) {
				return uniqueKeyMap.get(sidString);
			}
		}

		try {
			// SIDs ending in this fixed suffix are answered with a fixed name and id without any
			// table or directory query.
			if (sidString != null && sidString.endsWith("2271478464")) {
				returnObject[0] = "Trusted Installer";
				returnObject[1] = 999999L;
				returnObject[2] = domainId;

				uniqueKeyMap.put(sidString, returnObject);

				return returnObject;
			}

			for (String securityPrincipalType : security_principals2) {
				r = DirectoryObjectAPI.getInstance().getObjectRowFromDB(domainId, sidString, "SID_STRING", securityPrincipalType);

				if (r == null && domainId != null && tryADalso) {
					if (!securityPrincipalType.equals("foreignSecurityPrincipal")) {
						// Workgroup sources use a separate directory lookup from domain sources.
						if (DspSourceManager.getInstance().getSource(domainId).getSourceTypeId().equals(DspSourceType.WORKGROUP.toValue())) {
							r = DirectoryObjectAPI.getInstance().getObjectRowFromADForWorkgroup(domainId, sidString, "SID_STRING", securityPrincipalType);
						} else {
							r = DirectoryObjectAPI.getInstance().getObjectRowFromAD(domainId, sidString, "SID_STRING", securityPrincipalType);
						}

					}
				}

				// The id column read depends on type: USER_ID, GROUP_ID, COMPUTER_ID or UNIQUE_ID;
				// foreign principals take domainId instead of a stored source id.
				if (r != null) {
					uniqueKeyMap = sidMap.get(securityPrincipalType);
					if (securityPrincipalType.equalsIgnoreCase("user")) {
						returnObject[0] = r.get("SAM_ACCOUNT_NAME");
						returnObject[1] = r.get("USER_ID");
						returnObject[2] = (Long) r.get("SOURCE_ID");
						returnObject[3] = r.get("OWNER_DEPARTMENT");
					} else if (securityPrincipalType.equalsIgnoreCase("group")) {
						returnObject[0] = (String) r.get("NAME");
						returnObject[1] = r.get("GROUP_ID");
						returnObject[2] = (Long) r.get("SOURCE_ID");
					} else if (securityPrincipalType.equalsIgnoreCase("computer")) {
						returnObject[0] = (String) r.get("NAME");
						returnObject[1] = r.get("COMPUTER_ID");
						returnObject[2] = (Long) r.get("SOURCE_ID");
					} else if (securityPrincipalType.equalsIgnoreCase("foreignSecurityPrincipal")) {
						returnObject[0] = (String) r.get("NAME");
						returnObject[1] = r.get("UNIQUE_ID");
						returnObject[2] = domainId;
					}

					// A row without a name still gets a readable label: the SID string.
					if (returnObject[0] == null) {
						returnObject[0] = sidString;
					}

					uniqueKeyMap.put(sidString, returnObject);

					return returnObject;
				} else {
					returnObject[0] = sidString;
					returnObject[1] = 0l; //unknown account
					returnObject[2] = domainId;

					// The not-found placeholder is cached only when tryADalso is true; with false
					// the miss is not stored and is queried again on later calls.
					if (tryADalso) {
						uniqueKeyMap.put(sidString, returnObject);
					}
				}

			}

			return returnObject;
		} catch (Exception e) {
			e.printStackTrace();
			return returnObject;
		}
	}
}
