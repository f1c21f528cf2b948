/*
 * Static helpers for technician accounts stored in the login, user, contact, status and role
 * tables, and for the group-based access those accounts carry. Lookup methods turn a user ID into
 * names, emails, role flags or JSON for a client, and many of them swallow failures and return
 * null, false or a fallback value. The IDs of the local admin and guest accounts are read once
 * into static fields. Those fields protect the two accounts from role changes and mark them as
 * defaults. Group-assignment methods compute added and removed group IDs, pass them to the
 * resource handler, and then mirror the result into the older UserResourceView table. The schedule
 * helpers only edit DataObjects in memory and return them, so the caller must persist the changes.
 */
package com.calvodex.ela.server.common.config.technician;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.config.ELADynamicResourceHandler;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianUtil {
    /**
     * Both fields are set only by the static initializer. When that lookup throws, the affected
     * field keeps its default of 0, and the comparisons in isAllowedRoleUpdateOrDelete,
     * getTechinicianDetailsJSON and getUserViewID then test against 0.
     */
    private static long adminUserID, guestUserID;

    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

    /**
     * Size of each group ID block. isTechnicianPermittedForCollector admits group IDs above a
     * collector's start ID up to the start plus this value. getGroupCount uses it as the ID
     * threshold on the admin server.
     */
    public static final long MANAGEDSERVER_INITIAL_CRUNCHER = 1000000000l;
    /**
     * DOMAINNAME value that marks a local account. Accounts with any other domain get a
     * TECHNICIAN_DOMAIN entry in their details JSON, and getUserName can prefix that domain to
     * their name.
     */
    public static final String LOCAL_DOMAIN = "EventLog Authentication";
    public static final String DEFAULT_AD_USER_PASSWORD = "Firewall12";
    /**
     * Compared only with the stored password hash of the local admin in doesAdminHaveDefPassword.
     */
    private static final String DEFAULT_ADMIN_PASSWORD_HASH = "Ok9/TiU3MyTL9WXKngktTV==";
    /**
     * Name rule used by isValidtechnicianName when RADIUS is off: one or more characters, none of
     * which may be &, @, #, / or \.
     */
    private static final String TECHNICIAN_NAME_PATTERN = "^[^&@#\\/\\\\]+$";

    static {
        // Loads both local default accounts in one query, then picks each row by name. An
        // exception at any step is logged at FINE. Any field not yet assigned stays 0, so the
        // admin ID can be set while the guest ID is not.
        try {
            Criteria crt = new Criteria(Column.getColumn("AaaLogin", "NAME"), new String[]{"admin", "guest"} , 8 );
            crt = crt.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), LOCAL_DOMAIN , 0 ));
            DataObject obj = PersistenceDBUtil.getPersistence().get("AaaLogin",crt);
            Row adminRow = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin" , 0 ));
            adminUserID = (Long) adminRow.get("USER_ID");
            Row guestRow = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "guest" , 0 ));
            guestUserID = (Long) guestRow.get("USER_ID");
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Unable to find User Role", exp);
        }
    }

    /**
     * Unlike getDefaultAdminUserID, this queries the database on every call. It falls back to 1
     * when getMickeyUserID returns null.
     */
    public static long getMickeyAdminID() {
        Long id = TechnicianUtil.getMickeyUserID("admin", LOCAL_DOMAIN);
        return id != null ? id : 1L;
    }

    /**
     * Works like getMickeyAdminID for the local guest account, with a fallback of 2.
     */
    public static long getMickeyGuestID() {
    	Long id  = TechnicianUtil.getMickeyUserID("guest", LOCAL_DOMAIN);
        return id != null ? id : 2L;
    }

    /**
     * Returns the value cached at class load, or 0 if that lookup failed.
     */
    public static long getDefaultAdminUserID() {
        return adminUserID;
    }

    public static long getDefaultguestUserID() {
        return guestUserID;
    }

    /**
     * Returns null whenever the query throws; the exception is only logged at FINE.
     */
    public static Long getMickeyUserID(String userName, String domainName) {
    	try {
    		Criteria crt = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
    		crt = crt.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),	domainName, 0));
    		DataObject obj = PersistenceDBUtil.getPersistence().get("AaaLogin", crt);
    		return (Long)obj.getFirstValue("AaaLogin", "USER_ID");
    	} catch (Exception exp) {
    		LOGGER.log(Level.FINE, "Unable to find User Role", exp);
    	}
    	return null;
    }

    /**
     * A technician with full data access gets a database count of host groups. On the admin server
     * the count is filtered by ID against MANAGEDSERVER_INITIAL_CRUNCHER; elsewhere the criteria
     * stays null. Other technicians get the size of their allowed-group set. The argument is cast
     * to Long, so callers must pass a Long.
     */
    public static long getGroupCount(Object userId) throws Exception{
    	UserAccessResource resource = UserAccessResource.getUserAccessResource((Long)userId);
    	if (resource.checkItHasFullDataAccess()) {
    		Criteria criteria = null;
			if (ServerDetailsBean.getInstance().isAdminServer()) {
				criteria = new Criteria(Column.getColumn("HostGroup", "ID"),MANAGEDSERVER_INITIAL_CRUNCHER,5);
			}
    		return DBUtil.getCountLong("HostGroup",criteria);
    	}
    	return resource.getAllAllowedGroups().size();
    }

    /**
     * Joins contact info to the user-contact mapping for the user. It returns the value at column
     * index 2 of the first AaaContactInfo row found.
     */
    public static String getTechnicianEmail(Long userId) throws Exception{
    	Table table = Table.getTable("AaaContactInfo");
		SelectQueryImpl sql = new SelectQueryImpl(table);
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		String[] cols1 = { "CONTACTINFO_ID" };
		String[] cols2 = { "CONTACTINFO_ID" };
		sql.addJoin(new Join(table, Table.getTable("AaaUserContactInfo"), cols1, cols2, 2));
		sql.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
		DataObject obtained =  PersistenceDBUtil.getPersistence().get(sql);
		return (String) obtained.getFirstValue("AaaContactInfo", 2);
	}

    /**
     * Full data access returns true without checking groups. Otherwise one allowed group inside
     * the collector's block is enough. Example: collectorStartID 3000000000 admits groups
     * 3000000001 through 4000000000. Group 3000000000 is rejected because the lower bound is
     * exclusive. Any exception is printed and the result is false.
     */
    public static boolean isTechnicianPermittedForCollector(Long userId, Long collectorStartID) {
    	try {
    		UserAccessResource resource = UserAccessResource.getUserAccessResource(userId);
    		if (resource.checkItHasFullDataAccess()) {
    			return true;
    		} else {
    			Set<Long> allGroups = resource.getAllAllowedGroups();
    			Iterator<Long> iterator = allGroups.iterator();
    			Long groupID;
    			while(iterator.hasNext()){
    				groupID = iterator.next();
    				if (groupID > collectorStartID && groupID <= (collectorStartID+ MANAGEDSERVER_INITIAL_CRUNCHER)) {
    					return true;
    				}
    			}
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return false;
    }

    /**
     * Counts import-history rows for one schedule run and returns the count as a Long typed as
     * Object.
     */
    public static Object getImportedTechnicianCount(Object schedulehistoryID) {
	Criteria criteria = new Criteria (Column.getColumn("ELAUserScheduleImportHistory", "SCHEDULE_HISTORY_ID"),schedulehistoryID,0);
	return DBUtil.getCountLong("ELAUserScheduleImportHistory", criteria);
    }

    /**
     * Copies the domain and login name from the AaaLogin row onto the properties. With no matching
     * row the properties are left unchanged. Exceptions are only printed.
     */
    public static void loadTechnicianNamingInfo(TechnicianProperties userProperties) {
	try {
	    Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userProperties.getUserID(),0);
	    DataObject dobj = PersistenceDBUtil.getPersistence().get("AaaLogin", criteria);
	    if (!dobj.isEmpty()) {
		Row loginDetails = dobj.getFirstRow("AaaLogin");
		userProperties.setDomainName((String) loginDetails.get("DOMAINNAME"));
		userProperties.setTechnicianName((String) loginDetails.get("NAME"));
	    }
	} catch (Exception exp) {
	    exp.printStackTrace();
	}

    }

    /**
     * Returns AaaUser.FIRST_NAME for the user, or null if the query throws.
     */
    public static String getUserType(Long userID) {
    	try {
    		Criteria crt = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
    		DataObject obj = PersistenceDBUtil.getPersistence().get("AaaUser",crt);
    		return (String)obj.getFirstValue("AaaUser", "FIRST_NAME");
    	} catch (Exception exp) {
    		LOGGER.log(Level.FINE, "Unable to find User Role", exp);
    	}
    	return null;
    }

    /**
     * Like isOperator and isGuest, this asks the user's access resource whether it holds one role
     * ID. A BaseStatusCode is printed and the result is false.
     */
    public static boolean isAdministrator(Long userId) {
        try {
            return UserAccessResource.getUserAccessResource(userId).isUserInRole(RoleInfoUtil.getAdministratorRoleId());
        } catch (BaseStatusCode baseStatusCode) {
            baseStatusCode.printStackTrace();
        }
        return false;
    }

    public static boolean isOperator(Long userId) {
	try {
	    return UserAccessResource.getUserAccessResource(userId).isUserInRole(RoleInfoUtil.getOperatorRoleId());
	} catch (BaseStatusCode baseStatusCode) {
	    baseStatusCode.printStackTrace();
	}
	return false;
    }

    public static boolean isGuest(Long userId) {
	try {
	    return UserAccessResource.getUserAccessResource(userId).isUserInRole(RoleInfoUtil.getGuestRoleId());
	} catch (BaseStatusCode baseStatusCode) {
	    baseStatusCode.printStackTrace();
	}
	return false;
    }

    /**
     * Fetches the user together with contact, login, account and delegated-role rows in one
     * DataObject. getTechinicianDetailsJSON and getUserName both read from it.
     */
    public static DataObject getTechinicianDetailsDO(Long userID) throws DataAccessException{
	List<String> tablesList = Arrays.asList("AaaUser", "AaaUserContactInfo", "AaaContactInfo", "AaaLogin", "AaaAccount", "ADSTechnicianDelegatedRoles", "ADSRoles");
	Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
	return PersistenceDBUtil.getPersistence().get(tablesList, criteria);
    }

    /**
     * Keys are locale IDs written as strings, and values are the stored display-name keys
     * translated through the bundle for the given locale. An empty table yields an empty object.
     * Example: rows (-1, k1) and (3, k2) give {"0": translated k1, "3": translated k2}.
     */
    public static JSONObject getLanguageDetailsJSON(Locale locale)throws DataAccessException, JSONException
    {
    	JSONObject languageDetails = new JSONObject();
    	ProductBundle bundle = ProductBundle.getInstance();
    	ResourceBundle rb = bundle.getBundle(locale);
    	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("EventlogLocaleDetails"));
    	query.addSelectColumn(Column.getColumn("EventlogLocaleDetails", "*"));
    	query.addSortColumn(new SortColumn(Column.getColumn("EventlogLocaleDetails", "LOCALE_ID"), true));
    	DataObject dataObj = DataAccess.get(query);
    	if(!dataObj.isEmpty())
    	{
    		Iterator it = dataObj.getRows("EventlogLocaleDetails");
    		while(it.hasNext())
    		{
    			Row row = (Row) it.next();
    			Long localeId = (Long) row.get("LOCALE_ID");
    			// Mapping -1 to "0" matches getTechinicianDetailsJSONLocaleAndTime, which also
    			// turns a current locale of "-1" into "0".
    			languageDetails.put(String.valueOf(localeId == -1L ? 0L : localeId), rb.getString(row.get("LOCALE_DISPLAY_NAME").toString()));
    		}
    	}
    	return languageDetails;
    }

    public static JSONObject getTechinicianDetailsJSON(Long userID) throws DataAccessException, JSONException, BaseStatusCode{
	DataObject dobj = getTechinicianDetailsDO(userID);
	JSONObject technicianDetails = new JSONObject();
	technicianDetails.put("TECHNICIAN_NAME", dobj.getFirstValue("AaaLogin", "NAME"));
	technicianDetails.put("TECHNICIAN_EMAIL", dobj.getFirstValue("AaaContactInfo", "EMAILID"));

	Iterator<?> roles = dobj.getRows("ADSRoles");
	StringBuilder builder = new StringBuilder();
	JSONArray roleIds = new JSONArray();
	ProductBundle bundle = ProductBundle.getInstance();
	roles.forEachRemaining((itr) -> {
	    Row role = (Row) itr;
	    // Each translated role name is followed by a comma, and the deleteCharAt below removes the
	    // last one. Example: roles X and Y build "X,Y," and end as "X,Y".
	    builder.append(bundle.getString((String) role.get("ROLE_NAME"))).append(",");
	    roleIds.put(role.get("ROLE_ID"));
	});
	builder.deleteCharAt(builder.length() - 1);
	technicianDetails.put("TECHNICIAN_ROLE", builder.toString());
	technicianDetails.put("ROLE_ID_LIST", roleIds);
	// A local account gets IS_LOCAL_TECHNICIAN and any other account gets TECHNICIAN_DOMAIN, so
	// only one of the two keys is ever present.
	if(dobj.getFirstValue("AaaLogin", "DOMAINNAME").toString().equals(LOCAL_DOMAIN)){
	    technicianDetails.put("IS_LOCAL_TECHNICIAN", Boolean.TRUE);
	}else{
	    technicianDetails.put("TECHNICIAN_DOMAIN", dobj.getFirstValue("AaaLogin", "DOMAINNAME"));
	}
	UserAccessResource resource = UserAccessResource.getUserAccessResource(userID);
	// userID is unboxed here and compared by value with the cached default IDs.
	technicianDetails.put("IS_DEFAULT_TECHNICIAN", userID == adminUserID || userID == guestUserID);
	// A full-access technician gets ISALLGROUPS and no GROUP_ID_LIST; a restricted one gets only
	// the list.
	if(resource.checkItHasFullDataAccess()){
	    technicianDetails.put("ISALLGROUPS", Boolean.TRUE);
	}else{
	    technicianDetails.put("GROUP_ID_LIST", new JSONArray(resource.getAllAllowedGroups()));
	}
	return technicianDetails;
    }

    /**
     * Builds on getTechinicianDetailsJSON by adding the two-factor flag, the language map for the
     * locale and the current locale ID.
     */
    public static JSONObject getTechinicianDetailsJSONLocaleAndTime(Long userID, Locale locale,String currentLocaleID) throws DataAccessException, JSONException, BaseStatusCode {
    	 JSONObject technicianDetails = getTechinicianDetailsJSON(userID);
    	 technicianDetails.put("IS_TFA_ENABLED",ADSTwoFactorHandler.isTwoFactorAuthEnabled());
    	 technicianDetails.put("LANGUAGE_DETAILS",getLanguageDetailsJSON(locale));
    	 // When the system property isDemo parses as true, the locale is forced to "0". Otherwise
    	 // "-1" becomes "0" so it matches a key from getLanguageDetailsJSON, and any other ID
    	 // passes through unchanged.
    	 if(Boolean.parseBoolean(System.getProperty("isDemo"))){
    		 technicianDetails.put("CURRENT_LOCALE","0");
    	 }
    	 else{
    		 technicianDetails.put("CURRENT_LOCALE","-1".equals(currentLocaleID)?"0":currentLocaleID);
    	 }
    	 return technicianDetails;
       }
    /**
     * Matches discovered users by account name within one domain, then uses the Criteria overload
     * to build the JSON.
     */
    public static JSONArray getDiscoveredUserDetails(Long domainId, String[] userNames) throws DataAccessException, JSONException {
	Criteria criteria = new Criteria(Column.getColumn("ELADomainUserDetails", "SAMACCOUNTNAME"), userNames, 8);
	criteria = criteria.and(new Criteria(Column.getColumn("ELADomainUserDetails", "DOMAIN_ID"), domainId, 0));
	return getDiscoveredUserDetails(criteria);
    }

    /**
     * Matches discovered users by object GUID, with no domain filter.
     */
    public static JSONArray getDiscoveredUserDetails(String[] objectGuids) throws DataAccessException, JSONException {
	Criteria criteria = new Criteria(Column.getColumn("ELADomainUserDetails", "OBJECT_GUID"), objectGuids, 8);
	return getDiscoveredUserDetails(criteria);
    }

    /**
     * Each matching row becomes an object with NAME, USERPRINCIPALNAME and EMAIL_ID. No match
     * yields an empty array.
     */
    public static JSONArray getDiscoveredUserDetails(Criteria criteria) throws DataAccessException, JSONException {
	JSONArray array = new JSONArray();
	DataObject dobj = PersistenceDBUtil.getPersistence().get("ELADomainUserDetails", criteria);
	Iterator<?> itr = dobj.getRows("ELADomainUserDetails");
	while (itr.hasNext()) {
	    JSONObject details = new JSONObject();
	    Row row = (Row) itr.next();
	    details.put("NAME", row.get("SAMACCOUNTNAME"));
	    details.put("USERPRINCIPALNAME", row.get("USERPRINCIPALNAME"));
	    details.put("EMAIL_ID", row.get("EMAIL_ID"));
	    array.put(details);
	}
	return array;
    }

    /**
     * Returns false as soon as any ID equals the cached admin ID, the cached guest ID or the
     * current user. Called with no IDs, it returns true. Example: current user 7 with IDs (12, 7)
     * gives false.
     */
    public static boolean isAllowedRoleUpdateOrDelete(Long currentUser,Long ... userIds) {
	for (Long id : userIds) {
	    if ( id == adminUserID || id == guestUserID || id.longValue() == currentUser.longValue() ) return Boolean.FALSE;
	}
	return Boolean.TRUE;
    }

    /**
     * A local account always returns the bare login name. For another domain with the flag set,
     * the result is the domain, a backslash with a space on each side, then the name, e.g. "CORP \
     * jdoe".
     */
    public static String getUserName(Long userId,boolean userNameWithDomain) throws DataAccessException {
	String userName = null;
	DataObject dataObject = getTechinicianDetailsDO(userId);
	userName = (String)dataObject.getFirstValue("AaaLogin", "NAME");
	if (userNameWithDomain && !dataObject.getFirstValue("AaaLogin", "DOMAINNAME").toString().equals(LOCAL_DOMAIN)) {
		userName = dataObject.getFirstValue("AaaLogin", "DOMAINNAME") + " \\ " + userName;
	}
	return userName;
    }

    /**
     * Works in two phases. First it disables the requested users selected by the nonAdminUser
     * criteria. Then it disables requested administrators while keeping at least one enabled and
     * never touching the current user. It finishes with one audit entry naming every disabled
     * login.
     */
    public static void disableUsers(Long[] userIdList,Long currentLoginID,boolean isCentralisedRequest) throws DataAccessException {
	Criteria usersCriteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"),userIdList,8);
	Criteria adminUser = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), RoleInfoUtil.getAdministratorRoleId(), 0);
	Criteria nonAdminUser = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), RoleInfoUtil.getAdministratorRoleId(), 1);
	Criteria active = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE",	0);
	Iterator<?> itr;
	Row row;
	Set<String> userUpdated = new HashSet<>();


	DataObject dobjNonAdmin = PersistenceDBUtil.getPersistence().get( Arrays.asList("AaaUser", "AaaUserStatus","AaaLogin", "ADSTechnicianDelegatedRoles", "ADSRoles"), usersCriteria.and(nonAdminUser));

	itr = dobjNonAdmin.getRows("AaaUserStatus");
	while(itr.hasNext()) {
		row = (Row) itr.next();
		Row loginRow = dobjNonAdmin.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"),row.get("USER_ID"), 0));
		// Status changes are made on rows in the DataObject and saved by a single update call
		// below. That call uses the persistence selected by isCentralisedRequest.
		row.set("STATUS", "DISABLED");
		dobjNonAdmin.updateRow(row);
		// Names go into a HashSet, so each appears once and the comma-joined audit text has no
		// fixed order.
		userUpdated.add(loginRow.get("NAME").toString());
	    }
	PersistenceDBUtil.getPersistence(isCentralisedRequest).update(dobjNonAdmin);

	// Disable Administrators, always keeping at least one enabled
	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
	query.addJoin(new Join("AaaUser", "AaaUserStatus",
		new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
	query.addJoin(new Join("AaaUser","ADSTechnicianDelegatedRoles", new String[] { "USER_ID" },new String[] { "USER_ID" }, 2));
	query.addJoin(new Join("ADSTechnicianDelegatedRoles","ADSRoles", new String[] { "ROLE_ID" },new String[] { "ROLE_ID" }, 2));
	// The count covers every active row matching the adminUser criteria, not only the requested
	// users. The loop below uses it to stop before the last active one.
	query.addSelectColumn(Column.getColumn(null, "*").count());
	query.setCriteria(adminUser.and(active));
	long enabledAdminCout = DBUtil.getTotalCount(query);
	DataObject dobjAdmin = PersistenceDBUtil.getPersistence().get( Arrays.asList("AaaUser", "AaaUserStatus","AaaLogin", "ADSTechnicianDelegatedRoles", "ADSRoles"), usersCriteria.and(adminUser));
	itr = dobjAdmin.getRows("AaaUserStatus");
	// Example: active administrators A and B are both requested by user C. A is disabled and the
	// count drops to 1, so the loop ends and B stays active. Before each administrator is
	// disabled, that user's access cache is removed.
	while(itr.hasNext() && enabledAdminCout > 1L) {
		row = (Row) itr.next();
		// currentLoginID is compared with USER_ID, so callers pass a user ID. The Long is unboxed,
		// so the comparison is by value.
		if(currentLoginID != (long)row.get("USER_ID")) {
			UserAccessResource.removeUserCache((long) row.get("USER_ID"));
			Row loginRow = dobjAdmin.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"),row.get("USER_ID"), 0));
			row.set("STATUS", "DISABLED");
			dobjAdmin.updateRow(row);
			userUpdated.add(loginRow.get("NAME").toString());
			enabledAdminCout-- ;
		}
	    }
	// The update is called even when the loop changed no row.
	PersistenceDBUtil.getPersistence(isCentralisedRequest).update(dobjAdmin);
	// updating audit.
	new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN,ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_TECHNICIAN",String.join(",", userUpdated),"ads.technician_audit.success.message").commitEntry();
    }

    /**
     * Sets every listed user to ACTIVE in one bulk update, with no role or default-account checks.
     * It then reads back their login names for the audit entry.
     */
    public static void enableUsers(Long[] userIdList,boolean isCentralisedRequest) throws DataAccessException {
	List<String> userUpdated = new ArrayList<>();
	Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"),userIdList, 8);
	DataBaseReqestProcessor.executeUpdateQuery("AaaUserStatus", "STATUS", "ACTIVE",
		criteria,new boolean[] { isCentralisedRequest });
	// Read after the update, using the same ID criteria, so the audit lists every listed user that
	// has a login row.
	DataObject dataObject = PersistenceDBUtil.getPersistence().get(Arrays.asList("AaaUser", "AaaUserStatus","AaaLogin"), criteria);
	Iterator<?> itrAdmin = dataObject.getRows("AaaLogin");
	while(itrAdmin.hasNext()) {
		Row row = (Row) itrAdmin.next();
		userUpdated.add(row.get("NAME").toString());
	    }
	new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN,ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_TECHNICIAN",String.join(",", userUpdated),"ads.technician_audit.success.message").commitEntry();
    }

    /**
     * Removes from the requested groups every group set that some system-generated view already
     * covers in full, and returns the rest. The list is changed as views are processed, so an
     * earlier removal can stop a later view from matching.
     */
    public static  Long[]  checkOtherTechnicianAndgetValidgroups(DataObject existingResource,Long ... requestedGrp) throws DataAccessException {
	List<Long> requestedList = new LinkedList<>(Arrays.asList(requestedGrp));
	Criteria criteria = new Criteria( Column.getColumn("ELATechnicianViewConfig", "IS_SYSTEMGENERATED") , Boolean.TRUE,0);
	Iterator<?> itr = existingResource.getRows("ELATechnicianViewConfig" , criteria);

	while(itr.hasNext()) {

	    Row row=(Row)itr.next();
	    Criteria viewIDCriteria = new Criteria(Column.getColumn("ELAViewGroupMapping", "VIEW_ID"), row.get("VIEW_ID"), 0);
	    Iterator<?> group = existingResource.getRows("ELAViewGroupMapping", viewIDCriteria);
	    int totalHitcount = 0;
	    List<Long> configuredGroup = new ArrayList<Long>();
	    while (group.hasNext()) {
		Long groupID = (Long) ((Row) group.next()).get("GROUP_ID");
		if (requestedList.contains(groupID)) {
		    totalHitcount++;
		}
		configuredGroup.add(groupID);
	    }
	    // Example: requested [10,20,30] and a view mapping {10,20} give two hits for two groups,
	    // leaving [30]. A later view mapping {30,40} gets one hit of two and is ignored. A view
	    // with no groups matches trivially but removes nothing.
	    if (totalHitcount == configuredGroup.size()) requestedList.removeAll(configuredGroup);
	}

	return requestedList.toArray(new Long[requestedList.size()]);
    }

    /**
     * Only a technician without full data access has the groups added to the default view mapping;
     * for anyone else the call does nothing.
     */
    public static void handleNewGroupUpdateFromGrpMgmnt(UserAccessResource access,Long ... groupID) throws DataAccessException, JSONException, BaseStatusCode {
	if (!access.checkItHasFullDataAccess()) {
	    DataObject dobj = ELARoleInfoUtil.getTechnicianGroupMapping(access.getUserID(), RoleInfoUtil.DEFAULT_VIEW_ID);
	    ELADynamicResourceHandler.handleAddorDeleteGroupID(dobj, groupID, null);
	}
    }

    /**
     * Passes the IDs as deletions only, with null for additions.
     */
    public static void handleDeleteGroupFromGroupMgmnt(DataObject dobj,Long ... groupID) throws DataAccessException, JSONException, BaseStatusCode {
	ELADynamicResourceHandler.handleAddorDeleteGroupID(dobj, null, groupID);
    }

    /**
     * Compares the requested group set with the groups of the default view. Example: existing
     * {1,2,3} and requested {2,3,4} give new {4}; the groups left in existing, here {1}, become
     * deletions.
     */
    public static void handleDeviceGroupUpdate(TechnicianProperties userProperties) throws DataAccessException, JSONException, BaseStatusCode {
	Set<Long> mofdifiedList = new HashSet<>(Arrays.asList(userProperties.getGroupIDList()));
	DataObject dobj = ELARoleInfoUtil.getTechnicianGroupMapping(userProperties.getUserID(), null);
	Iterator<?> deviceGroupInfo = ELARoleInfoUtil.getTechnicianSelectedViewGroupMapping(dobj,  RoleInfoUtil.DEFAULT_VIEW_ID);
	Set<Long> existingGroupList = new HashSet<>();
	Set<Long> newGroupList = new HashSet<>();
	while (deviceGroupInfo.hasNext()) {
	    Row row = (Row) deviceGroupInfo.next();
	    existingGroupList.add((Long) row.get("GROUP_ID"));
	}

	for (Iterator<Long> itr = mofdifiedList.iterator(); itr.hasNext();) {
	    Long id = itr.next();
	    if (existingGroupList.contains(id)) {
		existingGroupList.remove(id);
	    } else {
		newGroupList.add(id);
	    }
	}
	Long[] newIDs = newGroupList.toArray(new Long[newGroupList.size()]);
	Long[] deletedIds = existingGroupList.toArray(new Long[existingGroupList.size()]);

	handleAddOrUpdateGroupMapping(userProperties.getUserID(), dobj, newIDs, deletedIds);

    }

    /**
     * Applies the additions and deletions, then mirrors the result into UserResourceView.
     * Exceptions are printed and not rethrown, so a failure leaves UserResourceView unchanged and
     * handleDeviceGroupUpdate still returns normally.
     */
    private static void handleAddOrUpdateGroupMapping(Long userID, DataObject dobj, Long[] newIDs, Long[] deletedIds) {
	try {
	    DataObject result = ELADynamicResourceHandler.handleAddorDeleteGroupID(dobj, newIDs, deletedIds);
	    applyUserResourceViewConfiguration(result, userID);
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
    }

    /**
     * The handler rebuilds the mapping for the given group IDs. The resulting DataObject is then
     * mirrored into UserResourceView.
     */
    public static void changeDynamicResourceToOperatorAccess(TechnicianProperties userProperties) throws DataAccessException, BaseStatusCode, JSONException {
	DataObject dobj = ELARoleInfoUtil.getTechnicianGroupMapping(userProperties.getUserID(), null);
	DataObject result = ELADynamicResourceHandler.changeDynamicResourceToOperatorAccess(dobj, userProperties.getGroupIDList());
	applyUserResourceViewConfiguration(result, userProperties.getUserID());
    }

    /**
     * Opens the All Devices view to "1=1" before the handler switches the dynamic resources to
     * admin access.
     */
    public static void changeDynamicResourceToAdminAccess(TechnicianProperties userProperties) throws DataAccessException, BaseStatusCode {
	updateAdminResourceView(userProperties);
	ELADynamicResourceHandler.changeDynamicResourceToAdminAccess(userProperties.getUserID());
    }

    /**
     * A missing row, a null EMBER_CONFIGCACHE or unparsable JSON each give an empty object. Parse
     * errors are also printed.
     */
    public static JSONObject getCachedGlobalData(Long loginID) throws JSONException,DataAccessException {
	JSONObject cache = new JSONObject();
	try {
	 Row row = getUserPersonalInfo(loginID);
	    if (row != null) {
		String globalData = (String) row.get("EMBER_CONFIGCACHE");
		if (globalData != null) {
		cache = new JSONObject(globalData);
	    }
	    }
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return cache;
    }

    /**
     * Stores the whole JSON as text in the column that getCachedGlobalData parses back. An empty
     * flag array is passed to the bulk update.
     */
    public static void commitGlobalData(JSONObject json, Long loginID) throws DataAccessException {
	Criteria criteria = new Criteria(Column.getColumn("EventlogUsersPersonal", "LOGIN_ID"), loginID,0);
	DataBaseReqestProcessor.executeUpdateQuery("EventlogUsersPersonal", "EMBER_CONFIGCACHE", json.toString(),criteria, new boolean[] {});
    }

    /**
     * Any exception during the query gives null instead of propagating.
     */
    public static Row getUserPersonalInfo(Long loginID) throws DataAccessException{
	try {
	Criteria criteria = new Criteria(Column.getColumn("EventlogUsersPersonal", "LOGIN_ID"), loginID,0);
	    DataObject dobj = PersistenceDBUtil.getPersistence().get("EventlogUsersPersonal", criteria);
	    return dobj.getFirstRow("EventlogUsersPersonal");
	} catch (Exception exp) {
	   return null;
	}
    }

    /**
     * Follows the user through login and account to the password tables and returns the first
     * PASSWORD value.
     */
    private static String getPasswordHashForUser(Long userID) throws DataAccessException {
		List<String> tablesList = Arrays.asList("AaaUser", "AaaLogin", "AaaAccount", "AaaAccPassword", "AaaPassword");
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
		DataObject dobj = PersistenceDBUtil.getPersistence().get(tablesList, criteria);
		return (String)dobj.getFirstValue("AaaPassword", "PASSWORD");
    }

    /**
     * The admin ID comes from getMickeyAdminID, so a failed lookup checks user 1. Any exception,
     * such as a missing hash, is printed and gives false.
     */
    public static boolean doesAdminHaveDefPassword() {
    	try {
    		return getPasswordHashForUser(getMickeyAdminID()).equals(DEFAULT_ADMIN_PASSWORD_HASH);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }

	/**
	 * The criteria is null, so every AaaUser row is counted.
	 */
	public static  int getNumberOfUsers(){
		return  DBUtil.getCountInt("AaaUser", (Criteria) null);
	}

    /**
     * True only when a login row matches both the exact name and the domain.
     */
    public static boolean isTechnicianExists(String name, String domainFlatName) {
    	Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), name, 0);
    	criteria = criteria.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, 0);
    	return DBUtil.getCountInt("AaaLogin", criteria) > 0;
    }

    /**
     * Converts the JSON array of distinguished names to strings and returns their primary group
     * tokens.
     */
    public static JSONArray findScheduledInformation(JSONArray groupInfo) throws DataAccessException, BaseStatusCode, JSONException {
	return getGroupPrimaryTokens(JSONUtil.toStringArray(groupInfo));
    }

    /**
     * No match for a non-empty list throws status 7427. No match for an empty list returns null.
     * Otherwise each matched row becomes an object with its distinguished name, primary group
     * token and OPERATION "OR".
     */
    public static JSONArray getGroupPrimaryTokens(String[] dn) throws DataAccessException, BaseStatusCode, JSONException{
	Criteria criteria = new Criteria(Column.getColumn("ELADomainGroupDetails", "DISTINGUISHEDNAME"), dn, 8);
	DataObject dobj = PersistenceDBUtil.getPersistence().get("ELADomainGroupDetails", criteria);
	if (dobj.isEmpty()){
	    if (dn.length !=0){
		throw BaseStatusCode.getBaseStatusCode(7427);
    }
	return null;
	}
	JSONArray array = new JSONArray();
	Iterator<?> itr = dobj.getRows("ELADomainGroupDetails");
	while (itr.hasNext()) {
	    JSONObject details = new JSONObject();
	    Row row = (Row) itr.next();
	    details.put("DISTINGUISHEDNAME", row.get("DISTINGUISHEDNAME"));
	    details.put("PRIMARY_GROUP_TOKEN", row.get("PRIMARY_GROUP_TOKEN"));
	    details.put("OPERATION", "OR");
	    array.put(details);
	}
	return array;
    }

    /**
     * Finds users imported under the history row's schedule configuration whose status is ACTIVE,
     * and marks them DISABLED in memory only. It returns null when nothing matches or anything
     * throws.
     */
    public static DataObject getDisabledDomainUsersDO(Row historyInfo) {
	try {
	    // The value is parsed from its string form, so a number or a numeric string works.
	    // Anything else is caught and yields null.
	    Long scheduleConfigID = Long.parseLong(historyInfo.get("SCHEDULE_CONFIG_ID").toString());
	    Criteria criteria = new Criteria(Column.getColumn("ELADiscoveryScheduleHistory", "SCHEDULE_CONFIG_ID"),scheduleConfigID, 0);
	    criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"),"ACTIVE", 0));
	    DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList("ELADiscoveryScheduleHistory", "ELAUserScheduleImportHistory","AaaUser", "AaaLogin", "AaaUserStatus"), criteria);
	    if (dobj.isEmpty()) return null;
	    Iterator<?> iterator = dobj.getRows("AaaUserStatus");
	    while (iterator.hasNext()) {
		Row row = (Row) iterator.next();
		row.set("STATUS", "DISABLED");
		dobj.updateRow(row);
	    }
	    return dobj;
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return null;

    }

    /**
     * Sets the named login's status row back to ACTIVE inside the given DataObject without saving.
     * If anything fails, it prints the error and returns dobj with no further change.
     */
    public static DataObject enablePresentUserDO(String name, DataObject dobj) {
	try {
	    Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), name, 0);
	    Join join = new Join("AaaLogin", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2);
	    Row row = dobj.getRow("AaaUserStatus", criteria, join);
	    row.set("STATUS", "ACTIVE");
	    dobj.updateRow(row);
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return dobj;
    }

    /**
     * Same selection as getDisabledDomainUsersDO, but the config ID is passed without parsing. An
     * empty DataObject is returned rather than null.
     */
    public static DataObject disableCurrentActiveTechnican(Row historyInfo) {
	try {
	    Criteria criteria = new Criteria(Column.getColumn("ELADiscoveryScheduleHistory","SCHEDULE_CONFIG_ID"), historyInfo.get("SCHEDULE_CONFIG_ID"),0);
	    criteria = criteria.and((new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE",0)));
	    DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList("ELADiscoveryScheduleHistory","ELAUserScheduleImportHistory", "AaaUser", "AaaLogin", "AaaUserStatus"), criteria);
	    Iterator<?> iterator = dobj.getRows("AaaUserStatus");
	    while (iterator.hasNext()) {
		Row row = (Row) iterator.next();
		row.set("STATUS", "DISABLED");
		dobj.updateRow(row);
	    }
	    return dobj;
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return null;
    }

    /**
     * Like enablePresentUserDO but returns nothing. It skips a null DataObject or a name with no
     * status row, and edits dobj in place.
     */
    public static void enablePresentUserInDO(String name,DataObject dobj) {
	if (dobj != null) {
	    try {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), name,0);
		Join join = new Join("AaaLogin", "AaaUserStatus",new String[] { "USER_ID" }, new String[] { "USER_ID" },2);
		Row row = dobj.getRow("AaaUserStatus", criteria, join);
		if (row != null) {
		    row.set("STATUS", "ACTIVE");
		    dobj.updateRow(row);
	    }

	    } catch (Exception exp) {
		exp.printStackTrace();
	    }
	}
    }

    /**
     * Invalidate all active sessions of the given users
     *
     * @param userIds IDs of the users
     */
    public static void inValidateAllActiveSessions(Long... userIds) {
    	// First closes each user's sessions, logging failures per user and moving on. It then logs
    	// out any sessions still ACTIVE one by one. A failed session query skips that second pass,
    	// and the outer catch logs it.
    	try {
    		//close all sessions of each user
    		for (Long userId : userIds) {
    			try {
    				AuthUtil.closeAllSessions(userId);
    			} catch (Exception e) {
    				LOGGER.info("Exception occurred while invalidating userId : " + userId + " session." + e.getMessage());
    			}
    		}

    		//log out the remaining active account sessions
    		List<Long> sessionIdList = getActiveSessionIds(userIds);
    		for (Long sessionId : sessionIdList) {
    			try {
    				PAM.logout(sessionId);
    			} catch (LoginException e) {
    				LOGGER.info("Exception occurred while invalidating technician session " + sessionId + " ." + e.getMessage());
    			}
    		}
    	} catch (DataAccessException e) {
    		LOGGER.info("Unable to retrieve active sessions." + e.getMessage());
    	}
    }

    /**
     * Walks user to login to account to session, and keeps only ACTIVE sessions belonging to the
     * given user IDs.
     */
    private static List<Long> getActiveSessionIds(Long[] userId) throws DataAccessException {
    	List<Long> sessionIdList = new ArrayList<>();

    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
    	selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
    	selectQuery.addJoin(new Join("AaaLogin", "AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
    	selectQuery.addJoin(new Join("AaaAccount", "AaaAccSession", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
    	selectQuery.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
    	selectQuery.setCriteria((new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId,8)).and(new Criteria(Column.getColumn("AaaAccSession","STATUS"), "ACTIVE", 0)));

    	DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
    	Iterator rows = dataObject.getRows("AaaAccSession");
    	while (rows.hasNext()) {
    		Row row = (Row) rows.next();
    		sessionIdList.add((Long)row.get("SESSION_ID"));
    	}
    	return sessionIdList;
    }

    /**
     * Selects the user's UserResourceView row named "All Devices".
     */
    @Deprecated
    private static Criteria getDefaultResourceViewCriteria(long userID) {
	Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), Long.valueOf(userID), 0);
	return criteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_NAME"), "All Devices", 0));
    }

    /**
     * Writes "1=1" as VIEW_RESOURCE, the same value applyUserResourceViewConfiguration stores for
     * full-access views.
     */
    @Deprecated
    static void updateAdminResourceView(TechnicianProperties userProperties) throws DataAccessException {
	DataBaseReqestProcessor.executeUpdateQuery("UserResourceView", "VIEW_RESOURCE", "1=1", getDefaultResourceViewCriteria(userProperties.getUserID()), new boolean[] {});
    }

    /**
     * For each view config row, finds the UserResourceView row with the same VIEW_NAME. Full
     * access stores "1=1"; otherwise it stores the mapped group IDs joined by commas. All changes
     * are saved in one update at the end.
     */
    @Deprecated
    static void applyUserResourceViewConfiguration(DataObject dobj, Long userID) throws DataAccessException, JSONException {
	Iterator<?> itr = dobj.getRows("ELATechnicianViewConfig");
	Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, 0);
	DataObject depricatedTableDO = PersistenceDBUtil.getPersistence().get("UserResourceView", criteria);
	String resourceView = null;
	while (itr.hasNext()) {
	    Row row = (Row) itr.next();
	    Criteria viewNameCriteria = new Criteria(Column.getColumn("UserResourceView", "VIEW_NAME"), row.get("VIEW_NAME"), 0);
	    Row depricatedresource = depricatedTableDO.getRow("UserResourceView", viewNameCriteria);
	    if ((Boolean) row.get("IS_FULLACCESS")) {
		resourceView = "1=1";
	    } else {
		Criteria viewIDCriteria = new Criteria(Column.getColumn("ELAViewGroupMapping", "VIEW_ID"), row.get("VIEW_ID"), 0);
		Iterator<?> groupMapping = dobj.getRows("ELAViewGroupMapping", viewIDCriteria);
		StringBuffer buffer = new StringBuffer();
		while (groupMapping.hasNext()) {
		    Row mappingGroup = (Row) groupMapping.next();
		    // A comma goes only between IDs, so groups 5, 7 and 9 give "5,7,9".
		    if ((buffer.length() == 0)) {
			buffer.append(mappingGroup.get("GROUP_ID").toString());
			continue;
		    }
		    buffer.append(",").append(mappingGroup.get("GROUP_ID").toString());
		}
		resourceView = buffer.toString();
	    }
	    // A restricted view with no mapped groups is stored as "-2" instead of an empty string.
	    if (resourceView.length() == 0) resourceView = "-2";
	    depricatedresource.set("VIEW_RESOURCE", resourceView);
	    depricatedTableDO.updateRow(depricatedresource);
	}
	PersistenceDBUtil.getPersistence().update(depricatedTableDO);
    }

    /**
     * Returns "-" for an id of 0 or below, or when the query throws DataAccessException. Otherwise
     * it returns the first matching login name.
     */
    public static String getUserName(long id) {
	String name = "-";
	if (id > 0) {
	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
	query.addSelectColumn(Column.getColumn(null, "*"));
	Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),Long.valueOf(id), 0);
	query.setCriteria(criteria);
	DataObject doo = null;
	try {
	    doo =PersistenceDBUtil.getPersistence().get(query);
	    Row row = doo.getFirstRow("AaaLogin");
	    name = row.get("NAME").toString();
	} catch (DataAccessException e) {
	}
	}
	return name;
    }

    /**
     * Finds the view mapped to the collector. Technicians who are neither administrators nor the
     * guest use the default admin's view; everyone else uses their own. Any exception is printed
     * and the result is null.
     */
    public static Long getUserViewID(long collectorID, long userID) {
	Long viewId = null;
	try {
	    SelectQueryImpl select = new SelectQueryImpl(new Table("CollectorToURVMapping"));
	    String[] jCols = { "VIEW_ID" };
	    select.addSelectColumns(Arrays.asList(Column.getColumn("UserResourceView", "VIEW_ID"),Column.getColumn("UserResourceView", "USER_ID")));
	    select.addSelectColumns(Arrays.asList(Column.getColumn("CollectorToURVMapping", "VIEW_ID"),Column.getColumn("CollectorToURVMapping", "CID")));
	    select.addJoin(new Join("CollectorToURVMapping", "UserResourceView", jCols, jCols, 2));
	    Criteria criteria= null;
	// The guest check calls getMickeyGuestID, which queries on each call. The admin ID comes from
	// the static cache.
	if (!TechnicianUtil.isAdministrator(userID) && userID != TechnicianUtil.getMickeyGuestID()) {
	    criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), TechnicianUtil.getDefaultAdminUserID(), 0);
	} else {
	    criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID,	0);
	}
	criteria = criteria.and(new Criteria(Column.getColumn("CollectorToURVMapping", "CID"), collectorID,	0));
	    select.setCriteria(criteria);
	    DataObject dobj = PersistenceDBUtil.getPersistence().get(select);
	    viewId = (Long) dobj.getFirstValue("UserResourceView", "VIEW_ID");
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return viewId;
    }

    public static void enableInitialADLogin() {
        // Checking for whether AD user is imported . If it is imported there is no
        // need to enable AD Authentication .
        if (!AuthenticationUtil.isADuserImported()) AuthenticationUtil.enableADAuth();
    }

    private static final String RADIUS_TECHNICIAN_NAME_EXCLUDE_PATTERN = "^[^&#\\/]+$";

    /**
     * Never returns false: a name that fails the pattern throws status 7427. With RADIUS enabled,
     * @ and \ are also allowed. An empty name always fails because the pattern needs at least one
     * character. The pattern is checked against the HTML-escaped form of the name.
     */
    public static boolean isValidtechnicianName(String technicianName) throws BaseStatusCode {
        String excludePattern = AuthenticationUtil.isRadiusEnabled() ? RADIUS_TECHNICIAN_NAME_EXCLUDE_PATTERN : TECHNICIAN_NAME_PATTERN;
        if (!Pattern.matches(excludePattern, SecurityUtil.escapeHTMLTags(technicianName))) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }

    public static final String ROLES_ARRAY = "ROLES_ARRAY";
    public static final String IS_ADMIN = "IS_ADMIN";

    public static void publishTechnicianSyncModules() {
         // Proceeds only while the product parameter is missing or exactly "false".
         String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
         if(isTechSyncComplete == null || isTechSyncComplete.equals("false")) {
             try {
                new Thread(()->{
                    LOGGER.info("Publishing Technician Sync Modules after upgrade starts");
                    // The flag is set to "true" at the start of the thread, before publishing. A
                    // later call therefore starts no new publish, whatever happens to this one.
                    CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE", "true");
                    DBSyncModulesContainer.publishExistingData("TechnicianRoleSync", "DelegationSync","TechnicianSync");
                    DBSynchronizer.syncWithSubscribers();
                    LOGGER.info("Publishing Technician Sync Modules after upgrade completed");
                }).start();
             } catch (Exception e) {
                LOGGER.info("Publishing Technician Sync Modules after upgrade fails");
                e.printStackTrace();
             }
         }
    }

    /**
     * Does nothing unless FORCE_DEFAULT_PASSWORD_RESET is enabled. Then it enables or disables the
     * reset scheduler, found by name, according to status, and stores the same value as
     * ACCESS_TO_PRODUCT_DISABLED.
     */
    public static void updateAccessRestrictionStatus(Boolean status) throws Exception{
        if(FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")) {
            CommonUtil.enableDisableScheduler(PersistenceUtil.getIDByNameForSchedule(ForcePasswordResetUtil.getResetPasswordParamValue("SCHEDULER_NAME")),status);
            ForcePasswordResetUtil.setResetPasswordParamValue(CommonUtil.getProductId().toString(),"ACCESS_TO_PRODUCT_DISABLED",status.toString());
        }
    }

    /**
     * Any exception is logged at SEVERE with the action name and gives false.
     */
    public static boolean hasAccessforAction(Long userId, String action) {
    	boolean hasAccess = false;
    	try {
    		hasAccess = UserAccessResource.getUserAccessResource(userId).isValidAction(action);
    	} catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while checking user has access for this action. Action Name:{0}", action);
    		LOGGER.log(Level.SEVERE, "Exception : ", e);
    	}
    	return hasAccess;
    }
}
