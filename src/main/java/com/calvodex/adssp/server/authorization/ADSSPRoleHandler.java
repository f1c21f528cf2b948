/*
 * Decides what a signed-in user may see and do: it classifies a login as super admin, operator,
 * self-service domain user or technician, builds that login's tab list and permitted action ids,
 * and answers later permission checks. At login, getRoles filters the role names found for a
 * directory user. getAAADetails then merges role tables, policy flags, license state and session
 * attributes into a Hashtable keyed by names such as AVAILABLE_TABS, ACTION_IDS_OF_USER and
 * FEATURE_BASED_ACTION_ID. It calls setSUProps before getSelfServiceTabs, which reads the
 * isPhotoEnabled session value setSUProps stores and appends to the shared FEATURE_BASED_ACTION_ID
 * list. Later checks read a Hashtable with the same keys from the ADMP_AAA_DETAILS session
 * attribute. Most methods catch every exception, print it and return false, null or an empty
 * result instead of throwing.
 */
package com.calvodex.adssp.server.authorization;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.api.idmf.IDMCAPDataProviderImpl;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.TabCustomization;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSSPRoleHandler {

    /**
     * Same value as ROLE_SUPER_ADMIN below; role lists are matched against this exact string, case
     * included.
     */
    public static final String SUPER_ADMIN = "Super Admin";
    private static Logger logger = Logger.getLogger(ADSSPRoleHandler.class.getName());

    /**
     * Login id of the default admin account, looked up once by isDefaultAdmin and then kept for
     * the life of the class; no code here clears or refreshes it.
     */
    private static Long defaultAdminLoginId = null;

    /**
     * Reads the roles mapped to this login from the technician tables and is true only for Super
     * Admin, so an Operator login gets false here even though isTechnician(ArrayList) would accept
     * it.
     */
    public static boolean isAdminUser(Long loginId){
        ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
        if(adsspRoles.contains(SUPER_ADMIN))
            return true;
        else
            return false;
    }

    /**
     * Works purely on the in-memory role list, usually the ROLES session attribute; either admin
     * role qualifies, and a null list throws.
     */
    public static boolean isTechnician(ArrayList adsspRoles){
        if (adsspRoles.contains(SUPER_ADMIN) || adsspRoles.contains(ROLE_OPERATOR))
            return true;
        else
            return false;
    }

    public static boolean isOperator(ArrayList adsspRoles) {
        return adsspRoles.contains(ROLE_OPERATOR);
    }

    public static boolean isSuperAdmin(ArrayList adsspRoles) {
        return adsspRoles.contains(SUPER_ADMIN);
    }

    /**
     * In-memory counterpart of isDomainUser(Long): true when the role list holds the self-service
     * portal role, whatever other roles it also holds.
     */
    public static boolean isDomainUser(ArrayList adsspRoles) {
        if(adsspRoles.contains(ROLE_SELF_SERVICE))
            return true;
        else
            return false;
    }
    
    /**
     * Takes the roles from the session of the request bound to the current thread, so it only
     * works inside request handling where IDMThreadLocal has a current request.
     */
    public static boolean isLocalUserPermissionEnabled(){
    	HttpSession session = IDMThreadLocal.getCurrentRequest().getSession();
    	return isLocalUserPermissionEnabled((ArrayList)session.getAttribute("ROLES"));
    }
    
    /**
     * Needs both the global local-user feature switch and the literal "localusers.domain" entry in
     * the role list; a null list yields false rather than an exception.
     */
    public static boolean isLocalUserPermissionEnabled(ArrayList adsspRoles){
    	return ADSSPPersUtil.isLocalUserFeatureEnabled() && adsspRoles !=null && adsspRoles.contains("localusers.domain");
    }

    /**
     * Resolves the login id from name and domain first, so an unknown user depends on what
     * getLoginId returns for it.
     */
    public static boolean isTechnician(String loginName, String domainName) {

        Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
        return isTechnician(loginId);
    }

    /**
     * Queries the user-role mapping with the same filter as isDomainUserTechnician(Long, String),
     * but without that method's domain check or exception handling.
     */
    public static boolean isTechnician(Long loginId) {
        Criteria loginIDMatchCrit = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"),loginId, 0);
        loginIDMatchCrit = loginIDMatchCrit.and(new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"),getRoleIdForRole(ROLE_SELF_SERVICE), 1));
        return DBUtil.isRowExist("ADMPUsersRoleMapping",loginIDMatchCrit,PersistenceFactory.SSPPersistenceBean.Cached);
    }
    
    /**
     * True only when an AaaLogin row ties this login id to the fixed built-in authentication
     * domain name, meaning a product-local account rather than a directory account. A null id, no
     * matching row or any exception all give false.
     */
    public static boolean isADSSPUser(Long loginId){
    	try{
	    	if(loginId == null){
	    		return false;
	    	}
	    	logger.log(Level.INFO, "isADSSPUser Called , loginId is "+loginId);
	        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), "ADSelfService Plus Authentication", 0));
			DataObject dbobj = CommonUtil.getPersistence().get("AaaLogin", criteria);
			if(! dbobj.isEmpty()){
				return true;
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	logger.log(Level.INFO, "It is not adssp user");
		return false;
    }
    
    /**
     * The first call finds the login whose NAME is the configured default admin name in the
     * built-in domain, matched case-insensitively, and caches its id. If no such row exists the
     * cache stays null, the equals call throws, and the catch logs it and returns false; the
     * lookup is then tried again on the next call.
     */
    public static Boolean isDefaultAdmin(Long loginId){
    	try{
    		if(defaultAdminLoginId == null){
    			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), TechnicianUtil.getDefaultAdminName(), 0,false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "ADSelfService Plus Authentication", 0,false));
    			Row row = DBUtil.getFirstRow("AaaLogin", c);
    			if(row != null){
    				defaultAdminLoginId = (Long) row.get("LOGIN_ID");
    			}
    		}
    		return defaultAdminLoginId.equals(loginId);
    	}catch(Exception ex){
    		logger.log(Level.SEVERE, ":: Exception in the isDefaultAdmin::"+ex.getMessage(), ex);
    	}
    	return false;
    }
    
    /**
     * Fills in a missing domain from the login id, then rejects built-in-domain accounts. When a
     * role list is supplied it decides from that list alone, for example Operator gives true.
     * Otherwise it falls back to the database check.
     */
    public static boolean isDomainUserTechnician(Long loginId, String domainName, ArrayList adsspRoles){
        try{
            if(domainName == null || domainName.equals("")){
                domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
            }
            if(domainName == null || domainName.equals("ADSelfService Plus Authentication")){
                    return false;
            }

            if(adsspRoles == null || adsspRoles.size() == 0){
                return isDomainUserTechnician(loginId, domainName);
            }else{
                return isTechnician(adsspRoles);
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Database form of isDomainUser: true when a mapping row links this login to the self-service
     * portal role id. The role id is resolved by name on every call.
     */
    public static boolean isDomainUser(Long loginId){
    	try{
            Criteria loginIDMatchCrit = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"),loginId, 0);
            loginIDMatchCrit = loginIDMatchCrit.and(new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"),getRoleIdForRole(ROLE_SELF_SERVICE), 0));
            return DBUtil.isRowExist("ADMPUsersRoleMapping",loginIDMatchCrit,PersistenceFactory.SSPPersistenceBean.Cached);
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }

    /**
     * Uses the credential of the current authenticated thread, so it fails outside an
     * authenticated request.
     */
    public static Boolean isDefaultAdmin() {
        return ADSSPRoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getLoginId());
    }

    public static JSONArray getTabsForRole(Long loginId) {
        return getTabsForRole(loginId, null);
    }

	/**
	 * Builds the tab list from the tabs table joined to role permissions and then to the user-role
	 * mapping, so a tab appears once for each mapped role that permits it, ordered by PRIORITY_ID
	 * ascending. Display names are resolved through the default resource bundle. Any failure
	 * yields whatever was collected so far, usually an empty array.
	 */
	public static JSONArray getTabsForRole(Long loginId, Long policyId) {
		JSONArray tabList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Properties productDetails = LicenseUtil.getProductDetails();
			String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
			Table table = new Table(ADMP_TOTAL_TABS_TABLE);
			Table joinTable = new Table(ADSSP_ROLE_PERMISSION_TABLE);
			Table userRolesTable = new Table("ADMPUsersRoleMapping");
			Join join = new Join(table, joinTable, new String[] { ACTION_ID }, new String[] { ACTION_ID }, 2);
			Join roleJoin = new Join(joinTable, userRolesTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
			SelectQuery query = new SelectQueryImpl(table);
			Column idColumn = new Column("ADMPUsersRoleMapping", "LOGIN_ID");
			Column tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE, "PRIORITY_ID");
			Criteria criteria = new Criteria(idColumn, loginId, 0);
			// The self-service tab is hidden for built-in-domain accounts and whenever no usable
			// policy exists, a null id or -1. For example, a directory user with policy 5 keeps
			// it, while the same user with policy -1 does not.
			if (domainName == null || domainName.equals("ADSelfService Plus Authentication") || policyId == null || policyId == -1) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, ACTION_ID), SELF_SERVICE_TAB, 1));
				// Support tab is also hidden when rebranding is enabled
				if (Boolean.parseBoolean(productDetails.getProperty("product.rebranding_enabled","false"))) {
					criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, ACTION_ID), SUPPORT_TAB, 1));
				}
			}
			query.setCriteria(criteria);
			query.addJoin(join);
			query.addJoin(roleJoin);
			query.addSelectColumn(idColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_ID"));
			query.addSelectColumn(tabsPriorityColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_DISPLAY_NAME"));
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_URL"));
			query.addSortColumn(new SortColumn(tabsPriorityColumn, true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject tabDetail = new JSONObject();
				tabDetail.put("TAB_DISPLAY_NAME", rb.getString(dataSet.getValue("TAB_DISPLAY_NAME").toString()));
				tabDetail.put("TAB_ID", dataSet.getValue("TAB_ID").toString());
				tabDetail.put("TAB_URL", dataSet.getValue("TAB_URL").toString());
				tabList.put(tabDetail);
			}
			// Reordering is applied only in the single-component free-tool case; otherwise
			// arrangeTabs returns this same array.
			tabList = arrangeTabs(tabList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return tabList;
	}

    /**
     * Picks a resource bundle before delegating: the user's own locale id, else the locale of
     * login 1 when the user has none, else locale id 0. Unlike the other overloads it returns
     * null, not an empty array, when something throws.
     */
    public static JSONArray getTabsForRole(Long loginId, Long policyId, ArrayList adsspRoles) {

        try{
            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
            if ((localeId == -1) && (!loginId.equals(1L))){
                localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
            }
            // Fall back to locale id 0 when no locale is found
            if ((localeId == -1)) {
                 localeId = 0L;
            }
            Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            return getTabsForRole(loginId, policyId, adsspRoles, rb);

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Same query shape as the two-argument overload, but it can filter by role name instead of by
	 * login. TAB_DISPLAY_NAME is stored as the raw value from the table, without a lookup in rb.
	 */
	public static JSONArray getTabsForRole(Long loginId, Long policyId, ArrayList adsspRoles, ADSSPResourceBundle rb) {
		JSONArray tabList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Properties productDetails = LicenseUtil.getProductDetails();
			String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
			Table table = new Table(ADMP_TOTAL_TABS_TABLE);
			Table joinTable = new Table(ADSSP_ROLE_PERMISSION_TABLE);
			SelectQuery query = new SelectQueryImpl(table);

			Criteria criteria = null;
			Join join = new Join(table, joinTable, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2);
			query.addJoin(join);
			// With no session roles, permissions come from the user's stored role mappings.
			// Otherwise the query joins ADMPRoles and matches ADMP_ROLE_NAME against every name in
			// the list, so roles removed from the session by getRoles no longer grant tabs.
			if ((adsspRoles == null) || (adsspRoles.size() == 0)) {
				Table userRolesTable = new Table("ADMPUsersRoleMapping");
				Join roleJoin = new Join(joinTable, userRolesTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
				query.addJoin(roleJoin);
				Column idColumn = new Column("ADMPUsersRoleMapping", "LOGIN_ID");
				criteria = new Criteria(idColumn, loginId, 0);
				query.addSelectColumn(idColumn);
			} else {
				Table rolesTable = new Table("ADMPRoles");
				Join roleJoin = new Join(joinTable, rolesTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
				query.addJoin(roleJoin);
				Column roleNameColumn = new Column("ADMPRoles", "ADMP_ROLE_NAME");
				criteria = new Criteria(roleNameColumn, adsspRoles.toArray(), 8);
				query.addSelectColumn(roleNameColumn);
			}
			Column tabsPriorityColumn;
			// In the free-tool module only rows flagged SHOW_IN_FREE_TOOL are kept, and they are
			// ordered by a separate priority column.
			if (LicenseUtil.isFreeToolModule()) {
				tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE, "FREE_TOOL_PRIORITY_ID");
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, "SHOW_IN_FREE_TOOL"), true, 0));
			} else {
				tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE, "PRIORITY_ID");
			}
			// Must come after the criteria above is built, because it extends that criteria with
			// and(); criteria is never null at this point since both role branches assign it.
			if (domainName == null || domainName.equals("ADSelfService Plus Authentication") || policyId == null || policyId == -1) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, ACTION_ID), SELF_SERVICE_TAB, 1));
				// Support tab is also hidden when rebranding is enabled
				if (Boolean.parseBoolean(productDetails.getProperty("product.rebranding_enabled","false"))) {
					criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, ACTION_ID), SUPPORT_TAB, 1));
				}
			}
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_ID"));
			query.addSelectColumn(tabsPriorityColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_DISPLAY_NAME"));
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_URL"));
			query.addSortColumn(new SortColumn(tabsPriorityColumn, true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                    JSONObject tabDetail = new JSONObject();
                    tabDetail.put("TAB_DISPLAY_NAME", dataSet.getValue("TAB_DISPLAY_NAME").toString());
                    tabDetail.put("TAB_ID", dataSet.getValue("TAB_ID").toString());
                    tabDetail.put("TAB_URL", dataSet.getValue("TAB_URL").toString());
                    tabList.put(tabDetail);
            }
            tabList = arrangeTabs(tabList);
        }catch (Exception e) {
                e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return tabList;
    }
	
    /**
     * Only when the license is a free tool with exactly one purchased component of the name tested
     * below does this build a new array in the fixed order given. Any tab whose TAB_ID is not in
     * that order is dropped, and a listed id with no tab is skipped. In every other case the input
     * array is returned unchanged; if the license lookup throws, an empty array is returned.
     */
    public static JSONArray arrangeTabs(JSONArray tabList)
    {
    	JSONArray newTabList = new JSONArray();
    	try
    	{
    		
    		ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
			if(LicenseManager.getInstance().isFreeTool() && compList!=null && compList.size() == 1 && compList.get(0).equalsIgnoreCase("ExpiryNotifier"))
			{
				String[] tabOrder      = {"dashboard","configuration", "reports", "admin", "idm-applications", "support"};
				// Tabs are picked by exact TAB_ID match and only the first match per name is kept,
				// so the result follows tabOrder rather than the query's priority order.
				for (String tabName : tabOrder) 
				{
					for(int i=0;i<tabList.length();i++)
					{
						JSONObject tabProp = tabList.getJSONObject(i);
						if(tabProp.optString("TAB_ID").equals(tabName))
						{
							newTabList.put(tabProp);
							break;
						}
					}
				}
			}
			else
				newTabList = tabList;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return newTabList;
    }
    /**
     * Returns the role ids mapped to the login. When the lookup returns null, it substitutes a
     * one-element list holding 1L, the value of SUPER_ADMIN_ROLE_ID. An exception leaves the
     * result null.
     */
    public static List getRoleIdForUser(Long loginId){

        List roleIDList = null;
        try{
            Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
            roleIDList = DBUtil.getColumnValues("ADMPUsersRoleMapping", "ADMP_ROLE_ID", criteria);
            if(roleIDList == null) {
            	roleIDList = new ArrayList();
            	roleIDList.add(1L);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return roleIDList;
    }

    /**
     * Builds the self-service tabs for a policy-bound session. Each feature the policy allows and
     * the license covers adds its tab's priority and id, and some also append an action id to
     * aaaDetails' FEATURE_BASED_ACTION_ID list. That list must already be stored by the caller.
     * With no POLICY_ID in the session the result stays empty.
     */
    public static JSONArray getSelfServiceTabs(JSONObject requestObject, Hashtable aaaDetails) {

        JSONArray tabs = new JSONArray();
        try {
        	HttpSession session = (HttpSession) requestObject.get("SESSION");
        	String priority = "0";
        	String isDefault = "true";
        	Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        	Long policyId = (Long) session.getAttribute("POLICY_ID");
        	if (policyId != null) {
        		// Falls back from the security layer's current request to the thread-local one.
        		// With neither, isMobile is false and the policy permissions are fetched for a
        		// non-mobile session.
        		HttpServletRequest request = SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : (IDMThreadLocal.getCurrentRequest()!= null?IDMThreadLocal.getCurrentRequest():null);
        		boolean isMobile = request != null?((request.getHeader("User-Agent") != null && MobileUtil.isUserAgentMobile(request.getHeader("User-Agent").toLowerCase())) || MobileUtil.isMobileAccess(request)) : false;
        		JSONObject permit = PolicyHandler.getUserPermissionsfromPId(policyId, loginId, isMobile);
        		Boolean grpSubscribe = false;
        		Boolean linkAccounts = false;
        		Boolean selfUpdate = false;
        		Boolean changePwd = false;
        		
        		// Without a permission object every feature flag stays false, so only the
        		// enrollment and request tabs below can still be added.
        		if (permit != null) {
            		policyId = (Long) permit.get("POLICY_ID");
                    selfUpdate = (Boolean) permit.get("SELF_UPDATE");
                    changePwd = (Boolean) permit.get("CHANGE_PASSWORD");
                    grpSubscribe = (Boolean) permit.get("MY_GROUP");
                    linkAccounts = (Boolean) permit.get("MAPPED_APP_ACCOUNTS");
        		}
                
                ArrayList<String> priorityList = new ArrayList<String>();
                JSONObject jsonProp = TabCustomization.getTabDetailsForPolicy(policyId);
                JSONObject json = new JSONObject();
                boolean isDefaultAvailable = false;
		// A policy with no customized tab details falls back to the default domain-user tab set,
		// so the getJSONObject lookups below expect each tab id to exist in one of the two.
		boolean isTabReorderEnabled = jsonProp.length() > 0;
                if(!isTabReorderEnabled){
                   jsonProp = TabCustomization.getDUTabs();
                }
                boolean isDUPurchased   = LicenseManager.getInstance().isModuleLicensed( "DirectoryUpdate" );
                Boolean isUserLicensed = LicenseUtil.isUserLicensedForSSPR(loginId);
                if (selfUpdate && isDUPurchased && isUserLicensed) {
                	isDefaultAvailable = jsonProp.getJSONObject(Long.toString(TabCustomization.MYINFO_TAB_ID)).optBoolean("IS_DEFAULT");
                    priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.MYINFO_TAB_ID)).optLong("PRIORITY"));
                    json.put(priority, TabCustomization.MYINFO_TAB_ID);
                    priorityList.add(priority);
                    // Reads the flag setSUProps stored in the session, so setSUProps must have run
                    // earlier for this session; the photo update action is added only together
                    // with the my-info tab.
                    if ((Boolean)session.getAttribute( "isPhotoEnabled" )) {
                        Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.PHOTO_UPDATE);
                        if(actionId != null) {
                            List featureBasedActionIds = (List)aaaDetails.get("FEATURE_BASED_ACTION_ID");
                            featureBasedActionIds.add(actionId);
                        }
                    }
                }
                if (changePwd && isDUPurchased && isUserLicensed) {
                	isDefaultAvailable = isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.CHANGE_PWD_TAB_ID)).optBoolean("IS_DEFAULT");
                    priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.CHANGE_PWD_TAB_ID)).optLong("PRIORITY"));
                    json.put(priority, TabCustomization.CHANGE_PWD_TAB_ID);
                    priorityList.add(priority);
                }

                JSONObject enrollmentDetails = new JSONObject();
                if(LicenseUtil.isPSSModulePurchased() && EnrollmentHandler.isEnrollmentEnabled(policyId, loginId)) {
                    JSONObject jobject = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"ENROLLMENT");
                     // PERMIT_QA_CONFIG arrives as a string and is parsed here, so a non-numeric
                     // or missing value throws and ends the whole method with the tabs built so
                     // far, which is none.
                     Long permitQAR = new Long((String)jobject.get("PERMIT_QA_CONFIG"));
                     
                     EnrollmentToken prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId,policyId,requestObject);
                    
                    // The enrollment tab is shown when the flag is 0, or when a product enrollment
                    // token exists and reports the user as not yet enrolled.
                    if ((permitQAR == 0 || (prodEnrollmentToken != null && !prodEnrollmentToken.isEnrolled())) ) {
                    	isDefaultAvailable = isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.ENROLLMENT_TAB_ID)).optBoolean("IS_DEFAULT");
                    	priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.ENROLLMENT_TAB_ID)).optLong("PRIORITY"));
                        json.put(priority, TabCustomization.ENROLLMENT_TAB_ID);
                        priorityList.add(priority);
                    }
                }
                
                if (grpSubscribe && LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate") && isUserLicensed) {
                	isDefaultAvailable = isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.MY_GROUP_TAB_ID)).optBoolean("IS_DEFAULT");
                	priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.MY_GROUP_TAB_ID)).optLong("PRIORITY"));
                   json.put(priority, TabCustomization.MY_GROUP_TAB_ID);
                    priorityList.add(priority);
                    Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.GROUP_SUB);
                    if(actionId != null) {
                        List featureBasedActionIds = (List)aaaDetails.get("FEATURE_BASED_ACTION_ID");
                        featureBasedActionIds.add(actionId);
                    }
                }
                // The linked-accounts tab needs both the policy flag and at least one licensed
                // application for this user.
                if (linkAccounts && LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId)).length() > 0) {
                	isDefaultAvailable = isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.LINK_ACCOUNT_TAB_ID)).optBoolean("IS_DEFAULT");
                	priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.LINK_ACCOUNT_TAB_ID)).optLong("PRIORITY"));
                    json.put(priority, TabCustomization.LINK_ACCOUNT_TAB_ID);
                    priorityList.add(priority);
                    Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.IAM_DOMAIN_USER_ACCESS);
                    if(actionId != null) {
                        List featureBasedActionIds = (List)aaaDetails.get("FEATURE_BASED_ACTION_ID");
                        featureBasedActionIds.add(actionId);
                    }
                }
                JSONObject workflowConfig = WorkflowConfigHandler.getWorkflowConfiguration(policyId,null);
                // Unlike the configured tabs, the requests tab gets a fixed priority of 8 and its
                // details are inserted into jsonProp here. It never contributes to
                // isDefaultAvailable.
                if(workflowConfig.has("configurations")&&WorkFlowRequestHandler.hasRequests(loginId)&&isUserLicensed){
                    priority = Long.toString(8L);
                   json.put(priority, TabCustomization.MY_REQUEST_TAB_ID);
                    JSONObject tabDetails = new JSONObject();
                    tabDetails.put("TAB_DISPLAY_NAME", "adssp.domain_user.requests.heading");
                    tabDetails.put("IS_DEFAULT",false);
                    tabDetails.put("DU_TAB_URL", "selfservice.my-request");
                    tabDetails.put("PRIORITY", priority);
                    tabDetails.put("TECHNICIAN_TAB_URL", "selfservice.my-request");
                    tabDetails.put("TAB_NAME", "MyRequest");
                    tabDetails.put("TAB_ID", TabCustomization.MY_REQUEST_TAB_ID);
                    jsonProp.put(Long.toString(TabCustomization.MY_REQUEST_TAB_ID), tabDetails);
                    priorityList.add(priority);
                    Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.WORKFLOW_REQUEST);
                    if(actionId != null) {
                        ((List)aaaDetails.get("FEATURE_BASED_ACTION_ID")).add(actionId);
                    }
                }
                // Priorities are sorted as strings, so "10" sorts before "8". If two tabs share a
                // priority, the later put in json replaces the earlier one, and the repeated key
                // then emits that later tab twice.
                Collections.sort(priorityList);
                for (String key : priorityList) {
                	String value = String.valueOf(json.getLong(key));
                    JSONObject tabDetails = (JSONObject) jsonProp.get(value);
                    JSONObject prop = new JSONObject();
                    prop.put("TAB_ID", tabDetails.optString("DU_TAB_URL", null));
                    prop.put("TAB_DISPLAY_NAME", tabDetails.optString("TAB_DISPLAY_NAME", null));
                    prop.put("SELF_SERVICE_TAB_ID", tabDetails.optString("TAB_ID"));
                    // If any included tab is flagged default in its configuration, each tab keeps
                    // its own IS_DEFAULT string. Otherwise only the first tab in sorted order gets
                    // "true". For example, tabs at priorities "1" and "3" with no default flags
                    // yield "true" then "false".
                    prop.put("IS_DEFAULT", isDefaultAvailable ? tabDetails.optString("IS_DEFAULT", null) : isDefault);
                    tabs.put(prop);
                    isDefault = "false";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabs;
    }
	/**
	 * Assembles the authorization data for a logged-in row. Domain users and domain-user
	 * technicians get layout properties, feature action ids and self-service tabs. Others get
	 * directory-search and two-factor setup. Both paths then share the domain and
	 * authentication-mode action filters. On an exception the keys already stored are returned
	 * with the rest missing.
	 */
	public static Hashtable getAAADetails(Row row,ADSSPResourceBundle rb,Long policyId,HttpSession session)
	{
		Hashtable aaaDetails = new Hashtable();
		try{
			
			Long loginId = (Long)row.get("LOGIN_ID");
			ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
			String domainName = (String)session.getAttribute("DOMAIN_NAME");
			Boolean isDomainUser = ADSSPRoleHandler.isDomainUser(loginId);
			Boolean isDomainUserTechnician = ADSSPRoleHandler.isDomainUserTechnician(loginId, domainName,adsspRoles);
			boolean isUserHasEnrollPermission=false; 
			// The enrollment permission is taken from the session only for domain users;
			// technicians and admins keep it false, which only matters in the domain-user branch
			// below.
			if(isDomainUser && session.getAttribute("HAS_ENROLLMENT_PERMISSION")!= null)
			{
				isUserHasEnrollPermission= (Boolean) (session.getAttribute("HAS_ENROLLMENT_PERMISSION"));
			}
			// Must run before getSelfServiceTabs below, because setSUProps stores the
			// isPhotoEnabled session attribute that method unboxes.
			if(isDomainUser || isDomainUserTechnician){
				setSUProps(loginId,policyId,domainName,aaaDetails,session,rb);
			}

			ArrayList moduleExpiryDetails = new ArrayList();
			JSONArray tabList = getTabsForRole(loginId,policyId,adsspRoles,rb);
			Long[] ids=null;
			ArrayList actionIdsForRole = new ArrayList();
			if(adsspRoles != null &&  adsspRoles.size() != 0)
				actionIdsForRole = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
			else
				actionIdsForRole = TechnicianUtil.getActionIdsOfRoles(loginId);

			if(isDomainUser || isDomainUserTechnician){
				List featureBasedActionIds = PrivilegeAuthorizer.getAllowedActionsIdsForPolicy(policyId);
				if(featureBasedActionIds == null){
					featureBasedActionIds = new ArrayList();
				}
				Long actionId = null;
				actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.ENROLLMENT);
				// Without enrollment permission the enrollment action is removed from both the
				// feature list and the role list. With it, the action is added once to the feature
				// list.
				if(!isUserHasEnrollPermission)
				{
					featureBasedActionIds.remove(actionId);
					actionIdsForRole.remove(actionId);
				}
				else
				{
					if(!featureBasedActionIds.contains(actionId))
					{
						featureBasedActionIds.add(actionId);
					}
				}
				if(Boolean.valueOf(String.valueOf(session.getAttribute("USER_DISCLAIMER_ENABLE_STATUS")))){
					Long actionIdUD = null;
					actionIdUD = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.USER_DISCLAIMER);
					if(actionIdUD != null){
						featureBasedActionIds.add(actionIdUD);
					}
				}
				// This list must be stored here before getSelfServiceTabs is called, because that
				// method reads FEATURE_BASED_ACTION_ID back from aaaDetails and appends the photo
				// update, group subscription, linked account and my-requests action ids to it.
				aaaDetails.put("FEATURE_BASED_ACTION_ID", featureBasedActionIds);
                // Requires ROLES in the session to be non-null at this point; a null list throws
                // here and the method returns without AVAILABLE_TABS or ACTION_IDS_OF_USER.
                if (adsspRoles.contains(ROLE_SELF_SERVICE)) {
                    JSONObject requestObject = new JSONObject();
                    if (loginId != null) {
                        requestObject.put("ADMP_SESSION_LOGIN_ID", loginId);
                    }
                    requestObject.put("SESSION", session);
                    JSONArray availableSSTabs = getSelfServiceTabs(requestObject, aaaDetails);
                    aaaDetails.put("AVAILABLE_SS_TABS", availableSSTabs);
                    session.setAttribute("IS_DOMAIN_USER", true);
                }
			}
			else
			{
				DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
				// Only search profile 1 is checked; when it is disabled the directory search
				// action is also removed from the user's role actions.
				if(!dirSearchInstance.isSearchProfileEnabled(1L))
				{
					aaaDetails.put("DIR_SEARCH_ENABLED" , false);
					Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.DIR_SEARCH);
					actionIdsForRole.remove(actionId);
				}
				else
				{
					aaaDetails.put("DIR_SEARCH_ENABLED" , true);
				}
				// Two-factor setup is skipped only for the default admin when the default-admin
				// bypass is on, or when the policy has no login identity details. Otherwise the
				// product enrollment token is fetched and stored in the session for later steps.
				final boolean isTFAEnabled = ((!isDefaultAdmin(loginId)) || (IDMCAPDataProviderImpl.isDefaultAdminMFAByPassEnabled()==false)) && !MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "PRODUCT", true).isEmpty();

				if(isTFAEnabled){
					JSONObject requestObject = new JSONObject();
					EnrollmentToken prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId,policyId,requestObject);
					session.setAttribute("ENROLLMENT_TOKEN", prodEnrollmentToken);
				}
			}
			
            // Applies to both branches: logins outside the product's own domain lose the admin
            // password action.
            if(!com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName)){
                Long actionId = PrivilegeAuthorizer.Handler.getActionId(PrivilegeAuthorizer.PERMISSION.ADMIN_PASSWORD);
                actionIdsForRole.remove(actionId);
            }
            
            // An MDM authentication mode cuts the role actions down to the single action id
            // listed, removing every other entry.
            if(session.getAttribute("AUTH_MODE")!=null && session.getAttribute("AUTH_MODE").equals("MDM")){
            	actionIdsForRole.retainAll(Arrays.asList(new Long[]{105L}));
            }
            aaaDetails.put("AVAILABLE_TABS",tabList);
            aaaDetails.put("ACTION_IDS_OF_USER", actionIdsForRole);
            aaaDetails.put("OUs", new ArrayList());
        }catch(Exception e){
            e.printStackTrace();
        }
        return aaaDetails;
    }
    /**
     * Loads the policy's self-update layout when one exists, a layout id of 0 meaning none. It
     * stores the layout, its action ids and its mandatory attribute LDAP names in aaaDetails, and
     * sets the photo and force-update session attributes. Without a layout nothing is stored at
     * all.
     */
    public static void setSUProps(Long loginId,Long policyId,String domainName,Hashtable aaaDetails,HttpSession session,ADSSPResourceBundle rb){
    	try{
    		Long[] ids=null;
    		boolean forceUpdate = false;
    		 ArrayList list = new ArrayList();
             JSONObject layoutDetails = new JSONObject();
             Long layoutId = SULayoutHandler.getLayoutID(policyId);
             
             if(layoutId != 0){
                 JSONObject layoutProps = new JSONObject();
                 layoutProps.put("LAYOUT_ID",layoutId);
                 layoutProps.put("ADMIN_VIEW",false);
                 layoutProps.put("DOMAIN_NAME",domainName);
                 layoutProps.put("LOGIN_ID",loginId);
                 layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps,rb);
                 JSONArray acList = layoutDetails.optJSONArray("actionList");
                 
                 JSONObject nonCustomFields = layoutDetails.getJSONObject("nonCustomFields");
             
                 // Presence of these numeric keys in nonCustomFields is what turns force-update
                 // and photo support on. The photo attribute becomes jpegPhoto only when the
                 // second key is present with value "1", and thumbnailPhoto otherwise.
                 forceUpdate = nonCustomFields.has(Integer.valueOf(1958).toString());
                 String jpegPhotoAttrib = Integer.toString(1957);
                 boolean isJPEGPhoto = nonCustomFields.has(jpegPhotoAttrib);
                 String photoAttrib = (isJPEGPhoto && nonCustomFields.optString(jpegPhotoAttrib,null).equals("1"))? "jpegPhoto" :"thumbnailPhoto";
                 boolean isPhotoEnabled = nonCustomFields.has(Integer.toString(1956));
                 session.setAttribute("photoAttrib", photoAttrib);
                 session.setAttribute("isPhotoEnabled", isPhotoEnabled);
                 
                 // Each actionList entry is cast straight to Long, so a null actionList or a
                 // non-Long entry throws and leaves ACTION_TEXT and the later keys unset.
                 ids=new Long[acList.length()];
                 for(int i=0;i<acList.length();i++){
                     ids[i]=(Long)acList.get(i);
                 }
         	     aaaDetails.put("ACTION_TEXT",ids);
                 ArrayList attribList = UserUtil.getAttributeDetailsForActionIds(com.calvodex.adssp.server.util.CommonUtil.jsonArrayToArrayList(layoutDetails.optJSONArray("mandatoryAttribs")));
                 for(Object hash : attribList){
                     String ldapName = (String) ((Hashtable)hash).get("ATTRIB_LDAP_NAME");
                     list.add(ldapName);
                 }
                 aaaDetails.put("LAYOUTDETAILS",layoutDetails);
                  aaaDetails.put("MANDATORY_FIELDS",list);
                  if(session != null)
                  {
                	  String forceSelfUpdate = "false";
   
                	  String userDN = (String) session.getAttribute("USER_DN"); 
                  // FORCE_UPDATE becomes "true" as soon as one mandatory attribute has no value
                  // list in the user's directory properties. Otherwise it stays "false", including
                  // whenever force-update is off.
                  if (forceUpdate) {
                	  // Force the update when any mandatory attribute has no value
                	  Properties	userDetails = ADHandler.getObjectProperties(domainName, 1L, userDN, list);
                	  for(Object value : list)
 					 {
 						 ArrayList vlist = (ArrayList)userDetails.get(value);
 							if(vlist == null)
 							{
 								forceSelfUpdate = "true";
 								break;
 							}
 					 }
                  }
                  session.setAttribute("FORCE_UPDATE" ,forceSelfUpdate );
                  }
                  aaaDetails.put("IS_FORCE_UPDATE_ENABLED", forceUpdate);
             }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the action ids permitted for the role that lie within the given action id bounds.
     */
    public static Long[] getModifyIds(Long roleId, Integer[] bets) {
        Long[] ids = null;
        ArrayList<Long> list = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(new Column("ADMPRolePermissions", "ADMP_ROLE_ID"),roleId, 0);
            criteria = criteria.and(new Criteria(new Column("ADMPRolePermissions", "ACTION_ID"),bets, 14));
            DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions", criteria);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("ADMPRolePermissions");
                Row r = null;
                while (it.hasNext()) {
                    r = (Row) it.next();
                    Long id = (Long) r.get("ACTION_ID");
                    list.add(id);
                }
            }
            ids = list.toArray(new Long[list.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }
    
    /**
     * For each row of the given table whose column equals policyId, it adds a Hashtable holding
     * that row's ACTION_ID to methodDetailsList and also returns the ids as an array. The caller's
     * list is changed in place, and it may be partly filled if an exception stops the loop.
     */
    public static Long[] getActions(Long policyId,ArrayList<Hashtable> methodDetailsList, String tableName, String columnName ){
    	Long[] ret = new Long[0];
    	try{
    		Criteria criteria = new Criteria(new Column(tableName, columnName), policyId, 0);
    		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
    		if(! dataObject.isEmpty()){
    			ArrayList list = new ArrayList();
    			Iterator iterator = dataObject.getRows(tableName);
    			Row row = null;
    			while(iterator.hasNext()){
    				row = (Row) iterator.next();
    				Hashtable hashtable = new Hashtable();
    				hashtable.put(ACTION_ID, row.get(ACTION_ID));
    				methodDetailsList.add(hashtable);
    				list.add(row.get(ACTION_ID));
    			}
    			ret = new Long[list.size()];
    			for(int i=0 ; i<list.size();i++){
    				ret[i] = (Long) list.get(i);
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return ret;
    }

    /**
     * Looks the id up by exact role name each time; an unknown name yields whatever getColumnValue
     * returns for no match.
     */
    public static Long getRoleIdForRole(String roleName){
        return (Long) DBUtil.getColumnValue("ADMPRoles", "ADMP_ROLE_ID", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), roleName, 0));
    }

    /**
     * Resolves the domain from the login id, then applies the database check below.
     */
    public static boolean isDomainUserTechnician(Long loginId){
    	String domainName = DomainHandler.getDomainName(loginId,"LOGIN_ID");
    	return isDomainUserTechnician(loginId,domainName);
    }

    /**
     * Built-in-domain or unknown-domain accounts are never technicians here. Otherwise it asks
     * whether a role-mapping row with the role-id filter used in isTechnician(Long) exists for the
     * login.
     */
    public static boolean isDomainUserTechnician(Long loginId, String domainName){

        try{
            if(domainName == null || domainName.equals("ADSelfService Plus Authentication")){
                return false;
            }
            Criteria loginIDMatchCrit = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"),loginId, 0);
            loginIDMatchCrit = loginIDMatchCrit.and(new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"),getRoleIdForRole(ROLE_SELF_SERVICE), 1));
            return DBUtil.isRowExist("ADMPUsersRoleMapping",loginIDMatchCrit,PersistenceFactory.SSPPersistenceBean.Cached);
        }catch(Exception e){
             e.printStackTrace();
             return false;
        }
    }

    /**
     * True when the self-service portal role holds a permission row for this action id.
     */
    public static boolean isEndUserActions(Long actionId) {

        Criteria actionIDMatchCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"),actionId, 0);
        actionIDMatchCrit = actionIDMatchCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"),getRoleIdForRole(ADSSPRoleHandler.ROLE_SELF_SERVICE), 0));
        return DBUtil.isRowExist("ADSSPRolePermissions",actionIDMatchCrit,PersistenceFactory.SSPPersistenceBean.Cached);
    }
    
    /**
     * Product-local accounts may act on any policy. Others only on a policy whose domain equals
     * their own, ignoring case; a null policy is refused. For example, a directory user in one
     * domain is refused a policy bound to another domain.
     */
    public static boolean isOperationAllowed(Long policyId){
    	try{
    		Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
    		if(isADSSPUser(currentLoginId)){
    			return true;
    		}
    		if(policyId == null){
    			return false;
    		}
    		String domainName = DomainHandler.getDomainNameFromPolicyId(policyId);
        	return domainName != null && domainName.equalsIgnoreCase(DomainHandler.getDomainName(currentLoginId));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Allowed for a local-user domain when local-user permission is on, for a product-local
     * account on any other domain, or when the domain equals the caller's own, ignoring case. Each
     * alternative is checked in that order.
     */
    public static boolean isOperationAllowed(String domainName){
    	try{
    		Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
			Boolean isLocalUserDomain = com.calvodex.adssp.server.util.CommonUtil.isLocalUserDomain(domainName);
			return  (isLocalUserDomain && isLocalUserPermissionEnabled()) || 
					(!isLocalUserDomain && isADSSPUser(currentLoginId)) ||
					(domainName != null && domainName.equalsIgnoreCase(DomainHandler.getDomainName(currentLoginId)));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }

    /**
     * Filters the role names found for a directory user. Mobile requests, IP-restricted admin
     * login and access restriction strip the admin, operator and local-user roles, and a missing
     * policy strips the self-service role. An empty result throws, and the catch below rewraps
     * that exception with the same message key.
     */
    public static ArrayList getRoles(HttpServletRequest request, Long policyId, String samAccName, String domainName, ArrayList groupsGUID) throws ADSSPException {
        ArrayList list = TechnicianUtil.getRolesForDomainUser(samAccName, domainName, groupsGUID);
        Boolean isUserAllowedToAccessAdminPage = LoginUtil.isUserAllowedToAccessAdminPage(request,null);

        try{
            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            boolean isAccessRestricted = adsobject.getProductDataProviderImpl().isAccessRestricted(samAccName, domainName);
            boolean isIPRestricted = "true".equalsIgnoreCase( ADSSPPersUtil.getSyMParameter( "IP_RESTRICT_ADMIN_LOGIN" ) ) && !(isUserAllowedToAccessAdminPage);
            logger.log(Level.INFO, "getRoles Called , isUserAllowedToAccessAdminPage : "+isUserAllowedToAccessAdminPage);
            if((MobileUtil.isMobile(request)|| MobileUtil.isMobileRequest(request)) || isIPRestricted || isAccessRestricted){
                logger.log(Level.INFO, "getRoles Called , going to remove roles");
                list.remove(ADSSPRoleHandler.SUPER_ADMIN);
                list.remove(ADSSPRoleHandler.ROLE_OPERATOR);
                list.remove("localusers.domain");
            }
            if (policyId == null) {
                list.remove(ADSSPRoleHandler.ROLE_SELF_SERVICE);
            }
            // For example, a mobile login whose only role is Super Admin ends with an empty list
            // and, not being access-restricted, gets "adssp.login.restricted". An
            // access-restricted user without IP restriction instead gets the key asking them to
            // complete admin security actions.
            if (list.size() == 0) {
                if (isAccessRestricted && !isIPRestricted) {
                	throw new ADSSPException("adssp.login.page.complete_admin_security_actions");
                } else {
                	throw new ADSSPException("adssp.login.restricted");
                }
            }else{
                return list;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in the getRoles"+e.getMessage());
            throw new ADSSPException(e.getMessage());
        }
    }

    /**
     * Returns the live list stored in the session's details when present, so callers that modify
     * it change the session copy; otherwise it returns a fresh empty list.
     */
    public static ArrayList getRoleActions(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
        return aaaDetails != null && aaaDetails.containsKey("ACTION_IDS_OF_USER")?(ArrayList) aaaDetails.get("ACTION_IDS_OF_USER"):new ArrayList();

    }

    /**
     * The default admin passes every action check before the session's action list is consulted.
     */
    public static boolean isActionIdPresentForUser(HttpServletRequest request, Long actionId) {
        if( ADSSPRoleHandler.isDefaultAdmin() ) {
            return true;
        }
        List actionsIdList = getRoleActions(request);
        return actionsIdList.contains(actionId);
    }
    /**
     * Checks the role-permission table directly rather than the session, so it reflects stored
     * permissions even before a user's session is rebuilt.
     */
    public static boolean isActionIdPresentForRole(Long roleId,Long actionId){
    	
    	Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleId, 0);
    	permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionId, 0));
    	
    	return DBUtil.isRowExist("ADSSPRolePermissions", permissionCrit);
    }
    /**
     * Precedence is Operator, then Super Admin, then self-service; a list holding both admin roles
     * yields the operator role id, and a list with none of them yields null.
     */
    public static Long getRoleId(HttpServletRequest request){
        Long roleId = null;
        ArrayList roles = (ArrayList)request.getSession().getAttribute("ROLES");
        if (ADSSPRoleHandler.isOperator(roles)) {
               roleId = ADSSPRoleHandler.getRoleIdForRole(ROLE_OPERATOR);
        } else if (ADSSPRoleHandler.isSuperAdmin(roles)) {
               roleId = ADSSPRoleHandler.getRoleIdForRole(ADSSPRoleHandler.SUPER_ADMIN);
        } else if (ADSSPRoleHandler.isDomainUser(roles)) {
               roleId = ADSSPRoleHandler.getRoleIdForRole(ADSSPRoleHandler.ROLE_SELF_SERVICE);
        }
        return roleId;
    }

    /**
     * Compares tabId with each entry's SELF_SERVICE_TAB_ID read through optLong, which gives 0 for
     * a missing or non-numeric value.
     */
    public static void removeFromAvailableTabs(Long tabId,JSONArray availableTabs){
        for(int i=0;i<availableTabs.length();i++){
                JSONObject tab=availableTabs.getJSONObject(i);
                if(tabId.equals(tab.optLong("SELF_SERVICE_TAB_ID"))){
                    availableTabs.remove(i);
                }
        }
    }

    /**
     * Copies the policy's configured details for the tab into the same shape getSelfServiceTabs
     * produces and appends it. A tab id absent from the policy's customization throws from
     * getJSONObject.
     */
    public static void addToAvailableTabs(Long policyId,Long tabId,JSONArray availableTabs){
        JSONObject tabDetails = TabCustomization.getTabDetailsForPolicy(policyId).getJSONObject(Long.toString(tabId));
        JSONObject tab = new JSONObject();
        tab.put("TAB_ID", tabDetails.optString("DU_TAB_URL", null));
        tab.put("TAB_DISPLAY_NAME", tabDetails.optString("TAB_DISPLAY_NAME", null));
        tab.put("SELF_SERVICE_TAB_ID", tabDetails.optString("TAB_ID"));
        tab.put("IS_DEFAULT", tabDetails.optString("IS_DEFAULT", null));
        availableTabs.put(tab);
    }

    /**
     * Rebuilds AVAILABLE_TABS from the session's login, policy and roles, but only when a
     * non-empty tab list already exists. The cached AVAILABLE_LHS_MENUS entry is dropped together
     * with the rebuild. ADMP_AAA_DETAILS must be present, since there is no null check here.
     */
    public static void updateTabsForCurrentUser(HttpServletRequest request){
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
        JSONArray availableTabs = (JSONArray)aaaDetails.get("AVAILABLE_TABS");
        if(availableTabs != null && availableTabs.length() > 0){
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
            aaaDetails.put("AVAILABLE_TABS",getTabsForRole(loginId,policyId,adsspRoles));
            aaaDetails.remove("AVAILABLE_LHS_MENUS");
            session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);
        }
    }
    /**
     * Compile-time constants declared after their first use; being static final strings and ints
     * they are usable anywhere in the class.
     */
    public static final String ADMP_TOTAL_TABS_TABLE = "ADMPTotalTabs";
    public static final String ADSSP_ROLE_PERMISSION_TABLE = "ADSSPRolePermissions";
    public static final String ADSSP_OPERATIONS_TABLE = "ADSSPOperations";
    public static final String ACTION_VS_POLICIES_TABLE = "ADSSPActionsVsPolicies";
    public static final String ROLE_SELF_SERVICE = "SelfService Portal";
    public static final String ROLE_OPERATOR = "Operator";
    public static final String ROLE_SUPER_ADMIN = "Super Admin";
    public static final String ACTION_ID = "ACTION_ID";
    
    public static final Long SUPER_ADMIN_ROLE_ID = 1L;
    public static final Long OPERATOR_ROLE_ID = 2L;
    public static final Long DOMAIN_USER_ROLE_ID = 10000L;
    public static final String DEFAULT_ADMIN_NAME = "admin";
    /**
     * Compared against the ACTION_ID column of the tabs table when hiding the self-service and
     * support tabs in getTabsForRole.
     */
    public static final int SELF_SERVICE_TAB = 27;
	public static final int SUPPORT_TAB = 21;
    
}
