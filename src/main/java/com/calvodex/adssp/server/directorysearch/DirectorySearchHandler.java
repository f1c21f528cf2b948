/*
 * Reads and writes search-profile settings for a directory search feature and answers whether
 * search, the org chart, photos and anonymous search are on for a given profile or policy. Profile
 * settings live in ADSMSearchProfile, with child rows for object classes, display columns, search
 * criteria, domain/OU scope, anonymous-enabled domains and policy mappings.
 * setSearchProfileDetails is the save path: it merges the submitted form with the saved profile,
 * rewrites each child table, then refreshes privileges through PrivilegeAuthorizer. The read
 * methods combine those rows into JSON for the UI. The static helpers at the end build and walk
 * DirectoryObject OU trees for the domain/OU picker.
 */
package com.calvodex.adssp.server.directorysearch;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single shared instance serves every caller through getInstance. Most public methods catch
 * their own exceptions, log them, and return a default or partial value instead of throwing.
 */
public class DirectorySearchHandler implements DirectorySearchConstants {
	
	private static Logger 			logger					= Logger.getLogger(DirectorySearchHandler.class.getName());
	/**
	 * The field is volatile so that the double-checked locking in getInstance publishes a fully
	 * built instance to other threads.
	 */
	private static volatile DirectorySearchHandler handler 	= null;
	
	/**
	 * The singleton holds this field, so it keeps whichever session the last call to
	 * getSearchProfileDetails(spId, request) stored. getSearchDomainsAndOus reads it to check the
	 * IS_FROM_SEARCH flag and then removes that flag.
	 */
	HttpSession session = null;
	
	/**
	 * This array and supportedObjClassDisp are parallel: index 0, 1 and 2 pair an object class
	 * with its resource key. getSearchBoxProps finds the display key through this index, so both
	 * arrays must keep the same order and length.
	 */
	public static String[]		supportedObjClass 			= { "user", "contact", "group" };
	public static String[]		supportedObjClassDisp		= { "adssp.admin.common.text.users", "adssp.admin.common.text.contacts", "adssp.admin.common.text.groups" };
	/**
	 * Maps each text-match mode to its resource key. getSearchBoxProps puts this same object into
	 * every result it returns, so changing it in one result changes it for every caller.
	 */
	public static JSONObject 	searchType			  		= new JSONObject();
	/**
	 * Accepts either a name that starts with a letter and continues with letters, digits and
	 * hyphens, or a dotted numeric OID. Either form may be followed by ";option" segments. Because
	 * parentheses, "=", "*" and spaces cannot match, a name that passes can be placed inside a
	 * filter template without changing the template's structure.
	 */
	private static final Pattern	LDAP_ATTRIBUTE_DESCRIPTION	= Pattern.compile("^(?:[A-Za-z][A-Za-z0-9-]*|[0-9]+(?:\\.[0-9]+)*)(?:;[A-Za-z0-9-]+)*$");
	ADSSPResourceBundle			rb							= ResourceBundleMgr.getInstance().getBundle();

	static {
		// The try is there because JSONObject.put declares a checked exception. If a put fails,
		// the error is logged and searchType keeps whatever entries were added before the failure.
		try {
			searchType.put("contains", "adssp.login.esearch.txt_contains");
			searchType.put("startsWith", "adssp.login.esearch.txt_startswith");
			searchType.put("endsWith", "adssp.login.esearch.txt_endswith");
			searchType.put("equal", "adssp.login.esearch.txt_equals");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in static block:DirectorySearchHandler"+e.getMessage(), e);
		}
	}
	
	private DirectorySearchHandler() {
	}

	/**
	 * Uses double-checked locking: the unsynchronized null test skips the lock once the instance
	 * exists, and the second test inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static DirectorySearchHandler getInstance() {
		if (handler == null) {
			synchronized (DirectorySearchHandler.class) {
				if (handler == null) {
					handler = new DirectorySearchHandler();
				}
			}
		}
		return handler;
	}
	
	/**
	 * Returns true only when the license check passes and the profile's IS_ENABLED column is "1".
	 * Without the license, isEnabled stays "" and the result is false. If an exception occurs, it
	 * is logged and the value computed so far is returned.
	 */
	public Boolean isSearchProfileEnabled(Long spId){
		Boolean isEnabledBool = false;
		try{
			String isEnabled="";
			if(LicenseUtil.isDirUpdPurchased()){
				isEnabled = getReqValues("IS_ENABLED",spId);			
			}
			isEnabledBool = "1".equals(isEnabled);
			// The same-forest restriction applies only to a logged-in user whose domain
			// isADSSPDomain rejects. For such a user, when SHOW_SAME_FOREST_USERS_ONLY is "1", the
			// profile also needs at least one configured domain from the current forest.
			if(AuthUtil.getUserCredential() != null && !CommonUtil.isADSSPDomain(AuthUtil.getUserCredential().getDomainName())) {
				if(isEnabledBool && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")){
					isEnabledBool = isUserDomainEligible(spId);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in isSearchProfileEnabled"+e.getMessage(), e);
		}
		return isEnabledBool;
	}
	
	/**
	 * Resolves the policy and login to a profile through getSearchProfileId. A null profile means
	 * search is off.
	 */
	public boolean isSearchProfileEnabled(Long policyId, Long loginId){
		Long searchProfileId = getSearchProfileId(policyId, loginId);
		return (searchProfileId != null) ? isSearchProfileEnabled(searchProfileId) : false;
	}
	
	/**
	 * Reads the action IDs cached in the session under ADMP_AAA_DETAILS. Domain users are checked
	 * against FEATURE_BASED_ACTION_ID and all other roles against ACTION_IDS_OF_USER. A missing
	 * details table, missing key or empty list all give false without calling PrivilegeAuthorizer.
	 */
	public boolean isDirSearchEnabled(HttpServletRequest request, Long loginId) {
		if (request.getSession() != null) {
			HttpSession session = request.getSession();
			ArrayList roles = (ArrayList) session.getAttribute("ROLES");
			Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
			if (aaaDetails != null) {
				ArrayList actionsIdList = null;
				if (ADSSPRoleHandler.isDomainUser(roles)) {
					actionsIdList = aaaDetails.containsKey("FEATURE_BASED_ACTION_ID") ? (ArrayList) aaaDetails.get("FEATURE_BASED_ACTION_ID") : null;
				} else {
					actionsIdList = aaaDetails.containsKey("ACTION_IDS_OF_USER") ? (ArrayList) aaaDetails.get("ACTION_IDS_OF_USER") : null;
				}
				// isAllowedAction is called only when the list has at least one entry.
				return ((actionsIdList != null) && actionsIdList.size() > 0) ? PrivilegeAuthorizer.isAllowedAction(actionsIdList, PrivilegeAuthorizer.PERMISSION.DIR_SEARCH) : false;
			}
		}
		return false;
	}
	
	public boolean isOrgChartEnabled(Long policyId, Long loginId){
		Long searchProfileId = getSearchProfileId(policyId, loginId);
		return (searchProfileId != null) ? isOrgChartEnabled(searchProfileId) : false;
	}
	
	/**
	 * The policy mapping comes first; otherwise profile 1 is the fallback for users that
	 * isADSSPUser accepts. The else-if also runs when a mapping was found, so an anonymous caller
	 * (null loginId) gets profile 1 whenever profile 1 allows login-page search. For example,
	 * policy 7 mapped to profile 3 with loginId null and anonymous search on returns 1, not 3.
	 */
	public Long getSearchProfileId(Long policyId, Long loginId) {
		Long searchProfileId = getPolicySearchProfileId(policyId);
		if(searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId)) {
			searchProfileId = 1L;
		}
		else if(loginId == null && isAnanomousESearchEnabled(1L)) {
			searchProfileId = 1L;
		}
		return searchProfileId;
	}
	
	/**
	 * Follows the same rules as isSearchProfileEnabled but reads ENABLE_OU_CHART, so the chart can
	 * be off while search is on. The same-forest check runs only if the chart flag is already
	 * true.
	 */
	public Boolean isOrgChartEnabled(Long spId){
		boolean isEnabled = false;
		try{
			if(LicenseUtil.isDirUpdPurchased()){
				String isEnabledStr = getReqValues("ENABLE_OU_CHART",spId);
				isEnabled = "1".equals(isEnabledStr);
			}
			if(AuthUtil.getUserCredential() != null && !CommonUtil.isADSSPDomain(AuthUtil.getUserCredential().getDomainName())) {
				if(isEnabled && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")){
					isEnabled = isUserDomainEligible(spId);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in isOrgChartEnabled"+e.getMessage(), e);
		}
		return isEnabled;
	}
	
	/**
	 * Anonymous search needs both IS_ENABLED and SHOW_ON_LOGIN_PAGE to be "1". Unlike the other
	 * checks, it does not look at forest membership.
	 */
	public Boolean isAnanomousESearchEnabled(Long spId){
		boolean isAnanomousESearchEnabled = false;
		try{
			if(LicenseUtil.isDirUpdPurchased()){
				String showOnLoginPage = getReqValues("SHOW_ON_LOGIN_PAGE", spId);
				String isEnabledStr = getReqValues("IS_ENABLED",spId);
				isAnanomousESearchEnabled = "1".equals(isEnabledStr) && "1".equals(showOnLoginPage);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in isAnanomousESearchEnabled"+e.getMessage(), e);
		}
		return isAnanomousESearchEnabled;
	}
	
	/**
	 * Without the license, photos are reported as enabled. With it, only a stored DISABLE_PHOTO of
	 * "0" enables them. Nothing is caught here, so a null column value from getReqValues reaches
	 * the caller as an exception.
	 */
	public Boolean isPhotoEnabled(Long spId) {
		if(LicenseUtil.isDirUpdPurchased()){
			return getReqValues("DISABLE_PHOTO",spId).equals("0");
		}
		return true;
	}
	
	/**
	 * Does not check the license. When photos are on, SHOW_JPEGPHOTO "1" selects jpegPhoto and any
	 * other value selects thumbnailPhoto. Null means photos are disabled or the column could not
	 * be read.
	 */
	public String getPhotoAttrib(Long spId) {
		String disablePhoto = getReqValues("DISABLE_PHOTO",spId);
		if("0".equals(disablePhoto)) {
			String jpegPhoto = getReqValues("SHOW_JPEGPHOTO",spId);
			if("1".equals(jpegPhoto)) { // if not return photoAttr as thumbnailPhoto
				return "jpegPhoto";
			}
			else {
				return "thumbnailPhoto";
			}
		}
		return null;
	}
	
	/**
	 * Reads one column from the profile row whose SEARCH_PROFILE_ID equals the given ID. Any
	 * failure is logged and gives null, so callers that compare with "1".equals(...) treat a
	 * failure as "off".
	 */
	public String getReqValues(String columnName,Long searchProfileId){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), searchProfileId, 0);
			return (String)DBUtil.getColumnValue("ADSMSearchProfile", columnName, c);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in getReqValues"+e.getMessage(), e);
			return null;
		}
	}
	
	public JSONObject getSearchProfileDetails(Long spId) {
		return getSearchProfileDetails(spId, true);
	}
	
	/**
	 * Stores the request's existing session, without creating one, in the shared session field
	 * before the full-detail load. This lets getSearchDomainsAndOus see the IS_FROM_SEARCH flag.
	 */
	public JSONObject getSearchProfileDetails(Long spId, HttpServletRequest request) {
		session = request.getSession(false);
		return getSearchProfileDetails(spId, true);
	}

	/**
	 * Builds one JSON object from the profile row's columns plus one entry per object class, keyed
	 * by OBJECT_CLASS, for example "user". Each entry holds the class's LDAP criteria, its enabled
	 * flag, its ID, and its display columns and search criteria in PRIORITY order. With
	 * isFullDetailsNeeded set to false, the result stops there. Otherwise it also gets every
	 * selectable attribute, the mapped policy IDs, and the domain/OU scope. Any exception leaves a
	 * partly filled object.
	 */
	public JSONObject getSearchProfileDetails(Long spId, Boolean isFullDetailsNeeded) {
		JSONObject searchProfProp = new JSONObject();
		try {
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");
			Criteria givenSearchProfileCrit = new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), spId, 0);
			DataObject dataObject = DBUtil.getPersistence().get(tablesList, givenSearchProfileCrit);
			// The profile row's columns are copied to the top level of the result, so keys such as
			// IS_ENABLED and SHOW_SAME_FOREST_USERS_ONLY sit next to the per-class entries.
			DBUtil.getRowData(dataObject, "ADSMSearchProfile", searchProfProp);
			
			// Criteria and display rows for the whole profile are loaded once here, already sorted
			// by PRIORITY. The loop below then filters them in memory by OBJECT_ID instead of
			// querying the database once per class.
			DataObject sCDObj = getSearchProfileCriteriaObject(spId);
			DataObject dCDObj = getSearchProfileDisplayObject(spId);
			
			Iterator iterator = dataObject.getRows("SSPSPObjects");

			while (iterator.hasNext()) {
				JSONObject objProp = new JSONObject();
				Row objRow = (Row) iterator.next();
				String isObjEn = (String) objRow.get("IS_ENABLED");
				objProp.put("OBJECT_LDAP_CRITERIA", objRow.get("LDAP_CRITERIA"));
				objProp.put("IS_OBJECT_ENABLED", isObjEn);
				String objectClass = (String)objRow.get("OBJECT_CLASS");
				Long objId = (Long)objRow.get("OBJECT_ID");
				objProp.put("OBJECT_ID", objId);

				List domainObjectList = new ArrayList();
				domainObjectList.add(dCDObj);
				domainObjectList.add(sCDObj);
				// The three arrays line up with domainObjectList by index: index 0 is the
				// display-column rows and index 1 is the search-criteria rows. Reordering any one
				// of them mixes the two lists.
				String[] tableName = { "SSPSPDisplayColumn", "SSPSPSearchCriteria" };
				String[] columnListKey = { "SEL_DIS_COLS", "SEL_SEA_CRIS" };
				String[] columnDetailsKey = { "SEL_DIS_COLS_DET", "SEL_SEA_CRIS_DET" };

				// Given display rows with PRIORITY 1 "Name" and 2 "Mail" for this class,
				// SEL_DIS_COLS becomes ["Name","Mail"] and SEL_DIS_COLS_DET holds the two full
				// rows in the same order.
				for (int i = 0; i < tableName.length; i++) {
					ArrayList<String>	dCs	 			=	new ArrayList<String>();
					ArrayList<JSONObject> dCDetails     =	new ArrayList<JSONObject>();
					Criteria c = new Criteria(Column.getColumn(tableName[i],"OBJECT_ID"), objId, 0);
					DataObject columnListObject = (DataObject) domainObjectList.get(i);
					Iterator it = columnListObject.getRows(tableName[i],c);
					while (it.hasNext()) {
						Row row = (Row) it.next();
						JSONObject eachProp = DBUtil.getRowAsJSON(row);
						// A row without a display name adds null to the names list, so the names
						// list and the details list always have the same length.
						String disName = eachProp.optString("ATTRIB_DISP_NAME",null);
						dCs.add(disName);
						dCDetails.add(eachProp);
					}
					objProp.put(columnListKey[i], dCs);
					objProp.put(columnDetailsKey[i], dCDetails);
				}
				searchProfProp.put(objectClass,objProp);
			}
			
			// Returning here skips the attribute catalog query, the policy lookup and the
			// domain/OU query.
			if(isFullDetailsNeeded == false) {
				return searchProfProp;
			}
			
			searchProfProp.put("ALL_OBJECT_ATTRIBUTES", getAllAttributes(new String[]{ "user", "contact", "group"}));
			searchProfProp.put("MAPPED_POLICY", getSearchProfilePolicyId(spId));
			getSearchDomainsAndOus(searchProfProp, spId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSearchProfileDetails"+e.getMessage(), e);
		}
		return searchProfProp;
	}
	
	/**
	 * Loads the profile's search-criteria rows sorted by ascending PRIORITY, filtered by profile
	 * and by a condition on ATTRIB_LDAP_NAME against msDS-ResultantPSO. getSearchBoxProps applies
	 * the same two conditions.
	 */
	private DataObject getSearchProfileCriteriaObject(Long spId) throws Exception {
		Criteria colCri = new Criteria(Column.getColumn("SSPSPSearchCriteria","SEARCH_PROFILE_ID"), spId, 0);
		colCri = colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"), "msDS-ResultantPSO", 1));
		SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
		sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"), true));
		sq.setCriteria(colCri);
		return DBUtil.getPersistence().get(sq);
	}
	
	private DataObject getSearchProfileDisplayObject(Long spId) throws Exception {
		Criteria colCri = new Criteria(Column.getColumn("SSPSPDisplayColumn","SEARCH_PROFILE_ID"), spId, 0);
		SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDisplayColumn"));
		sq.addSelectColumn(Column.getColumn("SSPSPDisplayColumn", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDisplayColumn", "PRIORITY"), true));
		sq.setCriteria(colCri);
		return DBUtil.getPersistence().get(sq);
	}

	/**
	 * For each class name, asks DirectoryObjectAPI for its ObjectClass and uses its start and end
	 * range to select attribute IDs through getReportDisplayNames. If an exception occurs, the
	 * classes already processed stay in the table.
	 */
	public Hashtable getAllAttributes(String[] objClasses) {
		Hashtable objAttributes = new Hashtable();
		try {
			for (int j = 0; j < objClasses.length; j++) {
				ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass(objClasses[j]);
				Integer startRange = obj.getStartRange();
				Integer endRange = obj.getEndRange();
				objAttributes.put(objClasses[j], getReportDisplayNames(startRange, endRange));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllAttributes"+e.getMessage(), e);
		}
		return objAttributes;
	}
	
	/**
	 * Adds two keys to searchProfProp. DOMAIN_VS_OUS maps each domain to the OU DNs stored for the
	 * profile. DOMAIN_VS_OUS_DETAILS maps each domain to an array of {DISTINGUISHED_NAME, NAME,
	 * OBJECT_GUID} from the joined OU details. Domain-root selections appear there with only their
	 * DN. searchProfProp must already contain SHOW_SAME_FOREST_USERS_ONLY; if it does not, the
	 * equals call below throws, the error is logged, and neither key is added.
	 */
	public void getSearchDomainsAndOus(JSONObject searchProfProp, Long spId) {
		try {
			JSONObject domainVsOus = new JSONObject();
			JSONObject domainVsOusDetails = new JSONObject();
			ArrayList forestDomains = new ArrayList();
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"), spId, 0);
			String showOnlyForestUsers =  searchProfProp.optString("SHOW_SAME_FOREST_USERS_ONLY",null);

			// The flag is read from the shared session field. An exception while reading it counts
			// as "not set".
			Boolean isFromEmpSearchConfig = false;
			try{
				isFromEmpSearchConfig = ((session != null) && (session.getAttribute("IS_FROM_SEARCH") != null));
			}
			catch (Exception e) {
				isFromEmpSearchConfig = false;
			}
			
			// When same-forest filtering is on and the call did not come with IS_FROM_SEARCH, only
			// rows for current-forest domains are kept. If the forest list is empty, no domain
			// filter is added.
			if (showOnlyForestUsers.equals("1") && !isFromEmpSearchConfig) {
				forestDomains = DomainHandler.getForestDomainNames();
				if (!forestDomains.isEmpty()) {
					crit = crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs","DOMAIN_NAME"), forestDomains.toArray(new String[forestDomains.size()]), 8));
				}
			} 
			
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs", "*"));
			sq.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDomainOUs","DOMAIN_NAME"), true));
			sq.addJoin(new Join("SSPSPDomainOUs","ADSMOUDetails",new String[] { "OU_DISTINGUISHED_NAME" }, new String[] { "DISTINGUISHED_NAME" }, 1));
			// With no logged-in credential, the extra join to SSPDirSearchUnauthEnabledDomains
			// limits the rows to domains enabled for anonymous search.
			if(AuthUtil.getUserCredential()==null) {
				sq.addJoin(new Join("SSPSPDomainOUs","SSPDirSearchUnauthEnabledDomains",new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_NAME" }, 2));	
			}
			sq.setCriteria(crit);
			DataObject obj = DBUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				// Rows are grouped by the DOMAIN_NAME column of ADSMOUDetails. Each domain's array
				// is created on first sight and then appended to.
				Iterator iterator = obj.getRows("ADSMOUDetails");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					String ouDN = (String) r.get("DISTINGUISHED_NAME");
					String ouName = (String) r.get("NAME");
					String objGUID = (String) r.get("OBJECT_GUID");
					if (!domainVsOusDetails.has(domainName)) {
						domainVsOusDetails.put(domainName, new JSONArray());
					}
					JSONArray prevList = (JSONArray) domainVsOusDetails.get(domainName);
					JSONObject jObj = new JSONObject();
					jObj.put("DISTINGUISHED_NAME", ouDN);
					jObj.put("NAME", ouName);
					jObj.put("OBJECT_GUID", objGUID);
					prevList.put(jObj);
				}
				// Caches each domain's default naming context so that it is looked up once per
				// domain rather than once per row.
				Hashtable domainDNMap = new Hashtable();
				Iterator iterator1 = obj.getRows("SSPSPDomainOUs");
				while (iterator1.hasNext()) {
					Row r = (Row) iterator1.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					String ouDN = (String) r.get("OU_DISTINGUISHED_NAME");

					if (!domainDNMap.containsKey(domainName)) {
						String domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT"); 
						domainDNMap.put(domainName, domainDN);
					}
					String domainDN = (String) domainDNMap.get(domainName);
					// A stored DN that equals the domain's naming context, compared
					// case-insensitively, is a whole-domain selection with no ADSMOUDetails row.
					// It is therefore added to the details list with only its DN. For example,
					// "DC=corp,DC=local" for domain corp.local gives
					// {DISTINGUISHED_NAME:"DC=corp,DC=local"}.
					if (ouDN.equalsIgnoreCase(domainDN)) {
						if (!domainVsOusDetails.has(domainName)) {
							domainVsOusDetails.putOpt(domainName, new JSONArray());
						}
						JSONArray prevList = (JSONArray) domainVsOusDetails.get(domainName);
						JSONObject jObj = new JSONObject();
						jObj.put("DISTINGUISHED_NAME", ouDN);
						prevList.put(jObj);
					}

					if (!domainVsOus.has(domainName)) {
						domainVsOus.putOpt(domainName, new ArrayList());
					}
					ArrayList prevList = (ArrayList) domainVsOus.get(domainName);
					prevList.add(ouDN);
				}
			}
			// putOpt is used, so an empty query still produces two empty objects.
			searchProfProp.putOpt("DOMAIN_VS_OUS_DETAILS", domainVsOusDetails);
			searchProfProp.putOpt("DOMAIN_VS_OUS", domainVsOus);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getSearchDomainsAndOus",e);
		} finally {
			try {
				// The flag is cleared in the finally block, so it affects only the one call that
				// sees it, even when the query fails.
				if((session != null) && (session.getAttribute("IS_FROM_SEARCH") != null)){
					session.removeAttribute("IS_FROM_SEARCH");
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, e.getMessage());
			}
		}
	}
	
	/**
	 * Turns off an enabled profile that has no domain/OU scope rows or no policy mapping rows. A
	 * disabled profile is left as it is. If the profile row does not exist, the resulting
	 * exception is logged and nothing changes.
	 */
	public static void checkAndDisableSearchProfile(Long spId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), spId, 0);
			DataObject upDO = DBUtil.getDataObject("ADSMSearchProfile", c);
			Row spRow = upDO.getRow("ADSMSearchProfile");
			String isEnabled = (String) spRow.get("IS_ENABLED");
			if ("1".equals(isEnabled)) {
				Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"), spId, 0);
				DataObject obj = DBUtil.getDataObject("SSPSPDomainOUs", crit);

				Criteria crit2 = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping","SEARCH_PROFILE_ID"), spId, 0);
				DataObject obj2 = DBUtil.getDataObject("SSPSearchProfileVsPolicyMapping", crit2);
				// Disabling requires only one of the two child sets to be empty; for example, a
				// profile with OUs but no mapped policy is switched to "0".
				if (obj.isEmpty() || obj2.isEmpty()) {
					spRow.set("IS_ENABLED", "0");
					upDO.updateRow(spRow);
					DBUtil.getPersistence().update(upDO);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkAndDisableSearchProfile"+e.getMessage(), e);
		}
	}
	
	/**
	 * Runs only when the profile has no domain/OU scope. It stores the first configured domain
	 * whose IS_DEFAULT_DOMAIN is "true", using that domain's key as the whole-domain DN, and maps
	 * the profile to that domain's policies. The loop stops after the first default domain; if
	 * none matches, nothing is written.
	 */
	public static void updateDefaultSearchDomainAndPolicy(Long spId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"), spId, 0);
			DataObject obj = DBUtil.getDataObject("SSPSPDomainOUs", crit);
			if(obj.isEmpty()) {
				JSONObject dns = DomainHandler.getConfiguredDomains();
				Iterator dnsIterator = dns.keys();
				while(dnsIterator.hasNext()) {
					String dn = (String) dnsIterator.next();
					JSONObject p = (JSONObject) dns.get(dn);
					// optString returns "" for a missing key, so a domain without the flag never
					// matches.
					if(p.optString("IS_DEFAULT_DOMAIN").equals("true")) {
						String domainName = p.optString("DOMAIN_NAME");
						DataObject addDO = DBUtil.getPersistence().constructDataObject();
						Row r = new Row("SSPSPDomainOUs");
							r.set("SEARCH_PROFILE_ID", spId);
							r.set("DOMAIN_NAME", domainName);
							// The map key is stored as the OU DN, which makes the scope the whole
							// domain.
							r.set("OU_DISTINGUISHED_NAME", dn);
						addDO.addRow(r);	
						DBUtil.getPersistence().add(addDO);
						
						ArrayList dnList = new ArrayList();
						dnList.add(dn);
						Hashtable ret = new Hashtable();
						ret.put(domainName, dnList);
						
						JSONArray policyIDs = PolicyHandler.getDomainPolicyIDs(domainName);
						// Both flags check whether any profile row has the value 1, not only the
						// row for spId.
						Boolean isDirSearchEnabled = DBUtil.isRowExist("ADSMSearchProfile", new Criteria(Column.getColumn("ADSMSearchProfile", "IS_ENABLED"), 1, 0));
						Boolean isOrgChartEnabled = DBUtil.isRowExist("ADSMSearchProfile", new Criteria(Column.getColumn("ADSMSearchProfile", "ENABLE_OU_CHART"), 1, 0));
						setSearchProfilePolicyMap(spId, policyIDs, isDirSearchEnabled, isOrgChartEnabled);
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updateDefaultSearchDomainAndPolicy"+e.getMessage(), e);
		}
	}
	
	/**
	 * Returns one JSON entry per attribute in ADSMAttributeDetails that has a matching
	 * ADSMTotalReports row. Each entry holds its ID, display name, LDAP name, column name, table
	 * name and relational type. Attributes named msDS-ResultantPSO, in any case, are skipped. When
	 * several rows share a display name, only the first row read is kept. The connection and data
	 * set are closed in the finally block on every path.
	 */
	public ArrayList getReportDisplayNames(Integer startRange, Integer endRange) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList allAttList = new ArrayList();
		ArrayList uniAttName = new ArrayList();
		try {
			Table baseTable = new Table("ADSMAttributeDetails");
			Table joinTable = new Table("ADSMTotalReports");
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			Criteria c = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), 10001, 4);
			// The two ATTRIB_ID conditions use the class's start and end range, so each object
			// class gets its own slice of the attribute table.
			c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange, 4);
			c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange, 6);
			sq.setCriteria(c);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				String disName = (String) dataSet.getValue("ATTRIB_DISP_NAME");
				String ldapName = (String) dataSet.getValue("ATTRIB_LDAP_NAME");
				// uniAttName holds the display names already taken and is searched linearly. A
				// duplicate display name with a different LDAP name is dropped.
				if (!uniAttName.contains(disName) && !ldapName.equalsIgnoreCase("msDS-ResultantPSO")) {
					JSONObject prop = new JSONObject();
					prop.put("ATTRIB_ID", (Integer) dataSet.getValue("ATTRIB_ID"));
					prop.put("ATTRIB_DISP_NAME", disName);
					prop.put("ATTRIB_LDAP_NAME", (String) dataSet.getValue("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", (String) dataSet.getValue("ATTRIB_COLUMN_NAME"));
					prop.put("TABLE_NAME", (String) dataSet.getValue("TABLE_NAME"));
					prop.put("RELATIONAL_TYPE", (Integer) dataSet.getValue("RELATIONAL_TYPE"));
					allAttList.add(prop);
					uniAttName.add(disName);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getReportDisplayNames"+e.getMessage(), e);
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return allAttList;
	}
	
	/**
	 * Lists the OBJECT_CLASS values of the profile's object rows in the order they are read. The
	 * list is empty if the profile has none or the query fails.
	 */
	public ArrayList getObjectClassValues(Long searchProfileId) {
		ArrayList list = new ArrayList();
		try {
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");
			DataObject dataObject = DBUtil.getPersistence().get(tablesList,new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), searchProfileId, 0));
			Iterator it = dataObject.getRows("SSPSPObjects");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				list.add(r.get("OBJECT_CLASS"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getObjectClassValues"+e.getMessage(), e);
		}
		return list;
	}
	
	public JSONObject getSearchBoxProps() {
		return getSearchBoxProps(1L, null);
	}
	
	public JSONObject getSearchBoxPropsForEnabled() {
		Criteria enabledCriteria = new Criteria(Column.getColumn("SSPSPObjects", "IS_ENABLED"), 1, 0);
		return getSearchBoxProps(1L, enabledCriteria);
	}
	
	/**
	 * Builds the search-box model. searchType holds the match modes, and each object class gets
	 * {SEARCH_COLUMNS:[{attribId:dispName},...], DISPLAY_NAME:resourceKey}, with columns in
	 * ascending PRIORITY order. The result is null if the query fails before the object is
	 * created, and partial if it fails part way through.
	 */
	public JSONObject getSearchBoxProps(Long spId, Criteria isEnabledCriteria) {
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject searchBoxProps = null;
		try {
			Criteria colCri = new Criteria(Column.getColumn("SSPSPSearchCriteria","SEARCH_PROFILE_ID"), spId, 0);
			colCri = colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"), "msDS-ResultantPSO", 1));
			
			if(isEnabledCriteria != null) {
				colCri = colCri.and(isEnabledCriteria);
			}
			
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"));
			sq.addSelectColumn(Column.getColumn("SSPSPObjects", "OBJECT_CLASS"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"), true));
			sq.addJoin(new Join("SSPSPSearchCriteria", "SSPSPObjects", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
			sq.setCriteria(colCri);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);

			searchBoxProps	=	new JSONObject();
			searchBoxProps.put("searchType", searchType);

			// The rows (user, 3, "Name") then (user, 7, "Mail") give user ->
			// {SEARCH_COLUMNS:[{"3":"Name"},{"7":"Mail"}],
			// DISPLAY_NAME:"adssp.admin.common.text.users"}.
			while (dataSet.next()) {
				String objectClass = (String) dataSet.getValue("OBJECT_CLASS");
				JSONArray columnsList = new JSONArray();
				// The class entry is rebuilt on every row, but it reuses the existing
				// SEARCH_COLUMNS array, so columns build up across rows.
				if (searchBoxProps.has(objectClass)) {
					JSONObject searchObjCLass = searchBoxProps.getJSONObject(objectClass);
					columnsList = searchObjCLass.getJSONArray("SEARCH_COLUMNS");
				}

				JSONObject columnValue = new JSONObject();
				String columnID = String.valueOf(dataSet.getValue("ATTRIB_ID"));
				String columnDispName = (String) dataSet.getValue("ATTRIB_DISP_NAME");

				columnValue.put(columnID, columnDispName);
				columnsList.put(columnValue);

				JSONObject searchObjectClass = new JSONObject();
				searchObjectClass.put("SEARCH_COLUMNS", columnsList);
				// A class that is not in supportedObjClass gets index -1, and the array access
				// throws. The error is caught below and the object built so far is returned.
				searchObjectClass.put("DISPLAY_NAME", supportedObjClassDisp[Arrays.asList(supportedObjClass).indexOf(objectClass)]);

				searchBoxProps.put(objectClass, searchObjectClass);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSearchBoxProps"+e.getMessage(), e);
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return searchBoxProps;
	}
	
	/**
	 * True only when the forest list is not empty and the profile has at least one scope row for a
	 * forest domain. Exceptions go to the calling enable checks, which catch them.
	 */
	private boolean isUserDomainEligible(Long spId) throws Exception {
		boolean isEligible = false;
		ArrayList forestDomains = DomainHandler.getForestDomainNames();
		if(!forestDomains.isEmpty()) {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs", "*"));
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"), spId, 0);
			crit = crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs","DOMAIN_NAME"), forestDomains.toArray(new String[forestDomains.size()]), 8));
			sq.setCriteria(crit);
			DataObject obj = DBUtil.getPersistence().get(sq);
			if(!obj.isEmpty()) {
				isEligible = true;		
			}
		}
		return isEligible;
	}
	
	/**
	 * Writes IS_ENABLED as given. When the value is "0", ENABLE_OU_CHART is also cleared, so
	 * switching a profile back on does not restore the org chart.
	 */
	public static void toggleSearchProfileState(Long spId, String toggleTo) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), spId, 0);
			DataObject dataObj = DBUtil.getDataObject("ADSMSearchProfile", crit);
			Row row = dataObj.getFirstRow("ADSMSearchProfile");
			row.set("IS_ENABLED", toggleTo);
			// equalsIgnoreCase on a null value throws, the error is logged, and nothing is saved.
			if(toggleTo.equalsIgnoreCase("0")) {
				row.set("ENABLE_OU_CHART", toggleTo);
			}
			dataObj.updateRow(row);
			DBUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in toggleSearchProfileState"+e.getMessage(), e);
		}
	}
	
	/**
	 * Checks SSPSPDomainOUs across all profiles with no criteria. Profile 1 is disabled only when
	 * the whole table is empty.
	 */
	public static void checkSPDomainsAvailable() {
		try {
			DataObject dataObj = DBUtil.getDataObject("SSPSPDomainOUs", (Criteria) null);
			if(dataObj.isEmpty()) {
				toggleSearchProfileState(1L, "0");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkSPDomainsAvailable"+e.getMessage(), e);
		}
	}
	
	/**
	 * Deletes the ADSMUserReportResult rows for one report generation ID.
	 */
	public static void deleteSearchResultAudit(Long genId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), genId, 0);
			DBUtil.delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in deleteSearchResultAudit"+e.getMessage(), e);
		}
	}
	
	/**
	 * Each parameter becomes "1" only when Boolean.valueOf reads it as true, which means the text
	 * "true" in any case. A missing parameter, or text such as "1" or "yes", stores "0".
	 * IS_ENABLED is not set here.
	 */
	public void fillSearchProfileRow(HttpServletRequest request, Row spRow) {
		Boolean enableOuChart			=	Boolean.valueOf(request.getParameter("ENABLE_OU_CHART"));
		Boolean hideUnmanagedUsers		=	Boolean.valueOf(request.getParameter("HIDE_UNMANAGED_USERS"));
		Boolean hideDisabledUsers		=	Boolean.valueOf(request.getParameter("HIDE_DISABLED_USERS"));
		Boolean showOnLoginPage			=	Boolean.valueOf(request.getParameter("SHOW_ON_LOGIN_PAGE"));
		Boolean disablePhoto			=	Boolean.valueOf(request.getParameter("DISABLE_PHOTO"));
		Boolean showJpegphoto			=	Boolean.valueOf(request.getParameter("SHOW_JPEGPHOTO"));
		Boolean showSameForestUsersOnly	=	Boolean.valueOf(request.getParameter("SHOW_SAME_FOREST_USERS_ONLY"));
		
		spRow.set("ENABLE_OU_CHART", (enableOuChart ? "1" : "0"));
		spRow.set("HIDE_UNMANAGED_USERS", (hideUnmanagedUsers ? "1" : "0"));
		spRow.set("HIDE_DISABLED_USERS", (hideDisabledUsers ? "1" : "0"));
		spRow.set("SHOW_ON_LOGIN_PAGE", (showOnLoginPage ? "1" : "0"));
		spRow.set("DISABLE_PHOTO", (disablePhoto ? "1" : "0"));
		spRow.set("SHOW_JPEGPHOTO", (showJpegphoto ? "1" : "0"));
		spRow.set("SHOW_SAME_FOREST_USERS_ONLY", (showSameForestUsersOnly ? "1" : "0"));		
	}

	/**
	 * Saves the profile edit form. For a domain other than the fixed authentication domain, the
	 * saved profile 1 is merged with the request. Policies this admin cannot see and other
	 * domains' OUs are kept, and the admin's own selections replace their share. Then the profile
	 * row, the domain/OU and anonymous-domain rows, each class's display and criteria rows, and
	 * the policy map are written in that order. The finally block updates the session's
	 * directory-search permission even when the save fails part way; a failure before the flag is
	 * computed leaves it false.
	 */
	public void setSearchProfileDetails(HttpServletRequest request) {
		Boolean enableDirSearchPermission = false;
		try{
			JSONObject domainVsOusDetails = new JSONObject(request.getParameter("DOMAIN_VS_OUS_DETAILS"));
			JSONArray selectedPolicyIdArr = new JSONArray(request.getParameter("selectedPolicy"));
			Boolean isEsearchEnabled = Boolean.valueOf(request.getParameter("IS_ENABLED"));
			JSONArray unAuthDomains = new JSONArray(request.getParameter("UNAUTH_ENABLED_DOMAINS"));
			String domainName = AuthUtil.getUserCredential().getDomainName();
			// Any other domain name takes the merge path below. The fixed authentication domain
			// writes the submitted values directly, and its permission follows IS_ENABLED.
			if (!"ADSelfService Plus Authentication".equals(domainName)) {		
				JSONObject savedSearchProfile = getInstance().getSearchProfileDetails(1L);
				String isEnabled = savedSearchProfile.optString("IS_ENABLED", null);
				JSONObject savedDomainVsOusDetails = savedSearchProfile.getJSONObject("DOMAIN_VS_OUS_DETAILS");
				JSONArray savedMappedPolicy = savedSearchProfile.getJSONArray("MAPPED_POLICY");
				ArrayList policyIds = PolicyHandler.getPolicyIds();
				JSONArray finalMappedPolicy = new JSONArray();
				Long loggedInUserPolicyId = (Long)request.getSession().getAttribute("POLICY_ID");
				// Saved policies are carried over only when the profile was enabled, and only if
				// PolicyHandler.getPolicyIds does not list them. The listed policies are then
				// rebuilt from the request.
				if ("1".equals(isEnabled)) {
					for(int i = 0; i < savedMappedPolicy.length(); i++) {
						Long policyId = savedMappedPolicy.getLong(i);
						if (!policyIds.contains(policyId)) {
							finalMappedPolicy.put(policyId);
						}
					}
				}
				// A selected policy is kept only if it appears in policyIds. For example, saved
				// [4,9] with policyIds [4,5] and selected [5] gives [9,5]. The permission flag
				// turns on when the session's own POLICY_ID is among the kept selections.
				for(int i = 0; i < selectedPolicyIdArr.length(); i++) {
					Long policyId = selectedPolicyIdArr.getLong(i);
					if (policyIds.contains(policyId)) {
						finalMappedPolicy.put(policyId);
						if (policyId.equals(loggedInUserPolicyId)) {
							enableDirSearchPermission = true;
						}
					}
				}
				selectedPolicyIdArr = finalMappedPolicy;
				// Only this admin's domain entry is replaced; other domains' saved entries stay.
				// For example, saved {a:..., b:...} submitted from domain a with search off leaves
				// {b:...}.
				if("1".equals(isEnabled)) {
					savedDomainVsOusDetails.remove(domainName);
				} else {
					savedDomainVsOusDetails = new JSONObject();
				}
				if(isEsearchEnabled && domainVsOusDetails.has(domainName)) {
					savedDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));
				}
				domainVsOusDetails = savedDomainVsOusDetails;
				// The profile stays enabled while any domain still has scope. Disabling from one
				// domain therefore turns search off only when no other domain is left.
				isEsearchEnabled = savedDomainVsOusDetails.length() > 0;
				enableDirSearchPermission &= isEsearchEnabled;
			}else{
				enableDirSearchPermission = isEsearchEnabled;
			}
			JSONObject user = new JSONObject(request.getParameter("user"));
			JSONObject contact = new JSONObject(request.getParameter("contact"));
			JSONObject group = new JSONObject(request.getParameter("group"));
			
			Hashtable objClass = new Hashtable();
			objClass.put("USER", user);
			objClass.put("CONTACT", contact);
			objClass.put("GROUP", group);

			Long spId = Long.parseLong(request.getParameter("SEARCH_PROFILE_ID"));
			Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), spId, 0);
			DataObject upDO = DBUtil.getDataObject("ADSMSearchProfile", c);
			Row spRow = upDO.getRow("ADSMSearchProfile");
			String showJPEG = Boolean.valueOf(request.getParameter("SHOW_JPEGPHOTO")) ? "1" : "0";
			
			// When the stored SHOW_JPEGPHOTO differs from the submitted one, the temp photos
			// folder under product.home, or server.home when product.home is unset, is deleted. A
			// failure is logged and the save continues.
			if(!((String)spRow.get("SHOW_JPEGPHOTO")).equalsIgnoreCase(showJPEG)){
				try {
					String productHome = System.getProperty("product.home");
					if (productHome == null) {
						productHome = System.getProperty("server.home");
					}
					String fileName = productHome + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator + "photos" +File.separator;
					FileUtils.deleteDirectory(new File(fileName));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in setSearchProfileDetails"+e.getMessage(), e);
				}
			}

			// The row is filled here but written only after the domain scope and the anonymous
			// domains are saved, because SHOW_ON_LOGIN_PAGE below depends on the anonymous-domain
			// rows.
			fillSearchProfileRow(request, spRow);
			spRow.set("IS_ENABLED", (isEsearchEnabled ? "1" : "0"));
			
			setSearchDomainsAndOus(domainVsOusDetails, spId);
			setDSUnAuthDomain(unAuthDomains,spId);
			// For domain users, SHOW_ON_LOGIN_PAGE follows whether any anonymous-enabled domain
			// row now exists, not the submitted checkbox.
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			if(ADSSPRoleHandler.isDomainUser(loginId)){
				spRow.set("SHOW_ON_LOGIN_PAGE", (DBUtil.isRowExist("SSPDirSearchUnauthEnabledDomains", null) ? "1" : "0"));
			}
			
			upDO.updateRow(spRow);
			DBUtil.getPersistence().update(upDO);
			
			// New display and criteria rows from all three classes collect in addDO and are added
			// together after the updates to the object rows.
			DataObject addDO = DBUtil.getPersistence().constructDataObject();
			Set<String> keys = objClass.keySet();
			// All SSPSPObjects rows are loaded, and each class's row is found by OBJECT_ID. An
			// unknown OBJECT_ID makes rObj null, and the save stops in the catch block.
			DataObject spObjectsDO = DBUtil.getDataObject("SSPSPObjects", (Criteria) null);
			for (String key : keys) {
				JSONObject obj = (JSONObject) objClass.get(key);

				JSONArray spDisplayColumnDetails = obj.getJSONArray("SEL_DIS_COLS_DET");
				JSONArray spSearchCriteriaDetails = obj.getJSONArray("SEL_SEA_CRIS_DET");
				String isObjEnabled = obj.optString("IS_OBJECT_ENABLED",null);
				Long objId = obj.getLong("OBJECT_ID");
				
				Criteria crit = new Criteria(Column.getColumn("SSPSPObjects","OBJECT_ID"), objId, 0); 
				Row rObj = spObjectsDO.getRow("SSPSPObjects",crit);
				rObj.set("IS_ENABLED", isObjEnabled);
				spObjectsDO.updateRow(rObj);

				// Display columns are replaced: the class's rows for this profile are deleted
				// immediately, and the new rows are inserted only when addDO is added at the end.
				Criteria delDispCrit = new Criteria(Column.getColumn("SSPSPDisplayColumn", "OBJECT_ID"), objId, 0);
				delDispCrit = delDispCrit.and(new Criteria(Column.getColumn("SSPSPDisplayColumn", "SEARCH_PROFILE_ID"), spId, 0));
				DBUtil.delete(delDispCrit);
				
				for (int i = 0; i < spDisplayColumnDetails.length(); i++) {
					JSONObject spDispColDetail = spDisplayColumnDetails.getJSONObject(i);
					Row rDC = new Row("SSPSPDisplayColumn");
						rDC.set("SEARCH_PROFILE_ID", spId);
						rDC.set("OBJECT_ID", objId);
						rDC.set("ATTRIB_ID", spDispColDetail.get("ATTRIB_ID"));
						rDC.set("ATTRIB_LDAP_NAME", spDispColDetail.optString("ATTRIB_LDAP_NAME",null));
						rDC.set("ATTRIB_DISP_NAME", spDispColDetail.optString("ATTRIB_DISP_NAME",null));
						rDC.set("PRIORITY", spDispColDetail.optString("PRIORITY",null));
					addDO.addRow(rDC);
				}
				
				Criteria delSearchCrit = new Criteria(Column.getColumn("SSPSPSearchCriteria", "OBJECT_ID"), objId, 0);
				delSearchCrit = delSearchCrit.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"), spId, 0));
				DBUtil.delete(delSearchCrit);
				
				for (int i = 0; i < spSearchCriteriaDetails.length(); i++) {
					Object object = spSearchCriteriaDetails.get(i);
					if (object instanceof JSONObject) {
						JSONObject spSearchCritDetail = (JSONObject) object;
						String ldapName = spSearchCritDetail.optString("ATTRIB_LDAP_NAME",null);
						// Entries that are not JSON objects, and names that fail
						// isValidAttributeDescription, are skipped. Skipped entries are not stored
						// as criteria.
						if (!isValidAttributeDescription(ldapName)) {
							logger.log(Level.WARNING, "Invalid LDAP attribute name in search criteria, skipped");
							continue;
						}
						Row rSC = new Row("SSPSPSearchCriteria");
							rSC.set("SEARCH_PROFILE_ID", spId);
							rSC.set("OBJECT_ID", objId);
							rSC.set("ATTRIB_ID", spSearchCritDetail.get("ATTRIB_ID"));
							rSC.set("ATTRIB_LDAP_NAME", ldapName);
							rSC.set("ATTRIB_DISP_NAME", spSearchCritDetail.get("ATTRIB_DISP_NAME"));
							// For example, the name mail gives the template
							// "(mail=%searchString%)", with %searchString% left as literal text
							// for later substitution.
							rSC.set("LDAP_CRITERIA", "(" + ldapName + "=" + "%searchString%" + ")");
							rSC.set("PRIORITY", spSearchCritDetail.get("PRIORITY"));
						addDO.addRow(rSC);
					} 
				}
			}
			// The object-row updates are written before the new child rows are inserted, and the
			// policy map is written last.
			DBUtil.getPersistence().update(spObjectsDO);
			DBUtil.getPersistence().add(addDO);
			setSearchProfilePolicyMap(spId, selectedPolicyIdArr, isEsearchEnabled,Boolean.valueOf(request.getParameter("ENABLE_OU_CHART")));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setSearchProfileDetails"+e.getMessage(), e);
		}finally{
			// Runs in every case, so the session permission reflects the flag as computed even
			// after an exception. The org chart permission is changed only when directory search
			// was granted.
			PrivilegeAuthorizer.Handler.addOrRemoveDirSearchPermission(request,enableDirSearchPermission);
			if(enableDirSearchPermission){
				PrivilegeAuthorizer.Handler.addOrRemovePermission(request, PrivilegeAuthorizer.PERMISSION.DIR_ORG_CHART, Boolean.valueOf(request.getParameter("ENABLE_OU_CHART")));
			}
		}
	}

	/**
	 * Null is rejected before matching. The pattern must match the whole string, so text such as
	 * "mail)(x" fails.
	 */
	private static boolean isValidAttributeDescription(String name) {
		return name != null && LDAP_ATTRIBUTE_DESCRIPTION.matcher(name).matches();
	}

	/**
	 * Replaces the profile's scope rows with the submitted map {domain: {OU_DN_LIST:[dn,...]}},
	 * adding one row per DN. The delete runs first and is not undone if building the new rows
	 * throws, so a malformed map leaves the profile with no scope rows.
	 */
	public void setSearchDomainsAndOus(JSONObject domainVsOusDetails, Long spId) {
		try {
			Criteria c = new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"), spId, 0);
			DBUtil.delete(c);
			DataObject addDO = DBUtil.getPersistence().constructDataObject();
			Iterator<String> keys = domainVsOusDetails.keys();
			while (keys.hasNext()) {
				String domainName = keys.next();
				JSONObject ouDetailsObject = domainVsOusDetails.getJSONObject(domainName);
				// Each domain value must be an object holding OU_DN_LIST. Any other shape throws
				// and stops the loop.
				JSONArray ouDetails = ouDetailsObject.getJSONArray("OU_DN_LIST");
				for (int i = 0; i < ouDetails.length(); i++) {
					Row r = new Row("SSPSPDomainOUs");
						r.set("SEARCH_PROFILE_ID", spId);
						r.set("DOMAIN_NAME", domainName);
						r.set("OU_DISTINGUISHED_NAME", ouDetails.get(i));
					addDO.addRow(r);
				}
			}
			DBUtil.getPersistence().add(addDO);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setSearchDomainsAndOus"+e.getMessage(), e);
		}
	}
	
	/**
	 * Replaces the profile's policy mapping with one row per array entry, then resets directory
	 * search access. Access is always removed first. When search is enabled, DIR_SEARCH and then
	 * DIR_ORG_CHART (following isOrgChartEnabled) are granted to exactly the listed policies.
	 */
	public static void setSearchProfilePolicyMap(Long spId, JSONArray policyIdArr, Boolean isDirSearchEnabled, Boolean isOrgChartEnabled) {
		try {
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping","SEARCH_PROFILE_ID"), spId, 0);
			DBUtil.delete(c);
			
			DataObject addDO = DBUtil.getPersistence().constructDataObject();
			List<Long> policyIdsList = new ArrayList<Long>();
			for(int i =0 ; i< policyIdArr.length() ; i++){
				Row r = new Row("SSPSearchProfileVsPolicyMapping");
				r.set("SEARCH_PROFILE_ID",spId);
				// IDs are read with getInt, so each entry must be a number that converts to an
				// int. A non-numeric entry throws after the old rows are deleted and before any
				// new rows are added.
				Integer policyId = policyIdArr.getInt(i);
				r.set("POLICY_ID",policyId.longValue());
				addDO.addRow(r);
				policyIdsList.add(policyId.longValue());
			}
			DBUtil.getPersistence().add(addDO);

			// isDirSearchEnabled is unboxed here, so a null argument throws and the error is
			// caught below.
			if (!isDirSearchEnabled) {
				PrivilegeAuthorizer.Handler.removeDirSearchAccess();
			} else {
				PrivilegeAuthorizer.Handler.removeDirSearchAccess();//Refreshing permissions i.e., removing if any stale entries
				
				PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.DIR_SEARCH, policyIdsList, isDirSearchEnabled); 
				PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.DIR_ORG_CHART, policyIdsList, isOrgChartEnabled);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setSearchProfilePolicyMap"+e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the POLICY_ID values mapped to the profile, in the order they are read. The array is
	 * empty when there are none or the query fails.
	 */
	public JSONArray getSearchProfilePolicyId(Long spId) {
		JSONArray policyIdArr = new JSONArray();
		try {
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping","SEARCH_PROFILE_ID"), spId, 0);
			DataObject dataObject = DBUtil.getDataObject("SSPSearchProfileVsPolicyMapping",c);
			Iterator it = dataObject.getRows("SSPSearchProfileVsPolicyMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				policyIdArr.put(r.get("POLICY_ID"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSearchProfilePolicyId"+e.getMessage(), e);
		}
		return policyIdArr;
	}
	
	/**
	 * If several mapping rows exist for the policy, the first row's profile is used. The result is
	 * null when none exists or the lookup fails.
	 */
	public Long getPolicySearchProfileId(Long policyId) {
		Long searchProfileId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping","POLICY_ID"), policyId, 0);
			DataObject dataObject = DBUtil.getDataObject("SSPSearchProfileVsPolicyMapping",c);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("SSPSearchProfileVsPolicyMapping");
				searchProfileId = (Long) r.get("SEARCH_PROFILE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getPolicySearchProfileId"+e.getMessage(), e);
		}
		return searchProfileId;
	}
	
	/**
	 * Collects the domains that are both allowed for the current login and anonymous-enabled for
	 * the profile, then converts them to display names in domainList order. Without a logged-in
	 * credential, the lookup throws and is logged, and the empty list converts to an empty result.
	 */
	public static List getUnAuthDomains(Long searchProfileId, JSONArray domainList) {
		List unAuthDomainList = new ArrayList();
		try {
			ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
			Criteria unauthDomainCriteria = new Criteria(Column.getColumn("SSPDirSearchUnauthEnabledDomains", "DOMAIN_NAME"), allowedDomainList.toArray(), 8);
			unauthDomainCriteria = unauthDomainCriteria.and(new Criteria(Column.getColumn("SSPDirSearchUnauthEnabledDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0));
			
			DataObject unAuthDO = DBUtil.getDataObject("SSPDirSearchUnauthEnabledDomains", unauthDomainCriteria);
			if (!unAuthDO.isEmpty()) {
				Iterator<Row> unAuthRows = unAuthDO.getRows("SSPDirSearchUnauthEnabledDomains");

				while (unAuthRows.hasNext()) {
					Row unAuthRow = unAuthRows.next();
					String domainName = (String) unAuthRow.get("DOMAIN_NAME");
					unAuthDomainList.add(domainName);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUnAuthDomains"+e.getMessage(), e);
		}
		return getUnAuthDomainDisplayName(domainList, unAuthDomainList);
	}

	/**
	 * Rewrites anonymous-enabled domains only inside the current login's allowed domains. Rows for
	 * those domains are removed and rows are added back for each submitted domain in the allowed
	 * list. Submitted domains outside that list are ignored. A single update call writes the
	 * deletes and the adds together.
	 */
	public void setDSUnAuthDomain(JSONArray unAuthDomains,Long spId) {
		try {
			ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
			
			Criteria unauthDomainCriteria = new Criteria(Column.getColumn("SSPDirSearchUnauthEnabledDomains", "SEARCH_PROFILE_ID"), spId, 0);
			unauthDomainCriteria = unauthDomainCriteria.and(new Criteria(Column.getColumn("SSPDirSearchUnauthEnabledDomains", "DOMAIN_NAME"), allowedDomainList.toArray(), 8));
			
			DataObject dataObject = DBUtil.getDataObject("SSPDirSearchUnauthEnabledDomains", unauthDomainCriteria);
			
			// Rows for the profile that fall outside the admin's allowed domains were never
			// loaded, so this delete leaves them in place.
			Criteria deleteCriteria = new Criteria(Column.getColumn("SSPDirSearchUnauthEnabledDomains", "DOMAIN_NAME"), allowedDomainList.toArray(), 8);
			dataObject.deleteRows("SSPDirSearchUnauthEnabledDomains", deleteCriteria);
			
			// For example, allowed [a,b], stored {a}, and submitted [b,c] gives stored {b}: a is
			// removed, b is added, and c is ignored.
			for (int unAuthIndex = 0; unAuthIndex < unAuthDomains.length(); unAuthIndex++) {
				String domainName = unAuthDomains.optString(unAuthIndex);
				if (allowedDomainList.contains(domainName)) {
					Row unAuthRow = new Row("SSPDirSearchUnauthEnabledDomains");
					unAuthRow.set("SEARCH_PROFILE_ID", spId);
					unAuthRow.set("DOMAIN_NAME", domainName);
					dataObject.addRow(unAuthRow);
				}

			}
			DBUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setDSUNAuthDomain"+e.getMessage(), e);
		}
	}
	
	/**
	 * Keeps the DOMAIN_DISPLAY_NAME of each domainList entry whose DOMAIN_NAME appears in
	 * unauthDomainList, in domainList order. An entry missing either key makes the method return
	 * null.
	 */
	private static List getUnAuthDomainDisplayName(JSONArray domainList, List unauthDomainList) {
		try {
			List unAuthDN = new ArrayList();
			for (int i = 0; i < domainList.length(); i++) {
				String name = (String) ((JSONObject) domainList.get(i)).get("DOMAIN_NAME");
				String domainDisplayName = (String) ((JSONObject) domainList.get(i)).get("DOMAIN_DISPLAY_NAME");
				if (unauthDomainList.contains(name)) {
					unAuthDN.add(domainDisplayName);
				}
			}
			return unAuthDN;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUnAuthDomainDisplayName"+e.getMessage(), e);
		}
		return null;
	}


	/**
	 * Returns a copy of the list without any entry whose lowercase text ends with another entry's
	 * lowercase text, so only the outermost OUs remain. The argument is not modified.
	 */
	public static ArrayList getParentOUs (ArrayList ouList){

		ArrayList list = (ArrayList)ouList.clone();
		for(int i=0;i<list.size();i++){
			String ouName1 = (String)list.get(i);
			ouName1 = ouName1.toLowerCase();
			for(int j=i+1;j<list.size();j++){
				String ouName2 = (String)list.get(j);
				ouName2 = ouName2.toLowerCase();
				// Given ["OU=A,OU=B,DC=x","OU=B,DC=x"], index 0 ends with index 1, so it is
				// removed. i then goes back to -1, the outer loop moves to 0 again, and the result
				// is ["OU=B,DC=x"]. In the else branch j is removed and i is decremented so that
				// entry i is checked again against the shifted list. Of two equal entries, one is
				// kept.
				if(ouName1.endsWith(ouName2)){
					list.remove(i);
					i--;
					break;
				}
				else if(ouName2.endsWith(ouName1)){
					list.remove(j);
					i--;
					break;
				}
			}
		}
		return list;
	}	
	
	/**
	 * With no OU list, returns the domain tree from ADHandler rooted at rootPath. Otherwise it
	 * builds a root domainDNS node named after the domain, with one container child per outermost
	 * selected OU, using details from OUUtil. Children are keyed by OBJECT_GUID when isGuidPassed
	 * is "true" in any case, and by DN otherwise. Their own children stay null until they are
	 * expanded.
	 */
	public static DirectoryObject getDirectoryObject (String domainName, Long loginId, String rootPath, ArrayList ouList, String isGuidPassed) throws Exception {

		DirectoryObject object = null;
		try {
			if(ouList == null || ouList.size() == 0) {
				object = (DirectoryObject) ADHandler.getDomainObject(domainName, loginId, rootPath, isGuidPassed);
				return object;
			}
			object = new DirectoryObject();
			
			// Reducing to the outermost OUs first keeps an OU from appearing both as a root child
			// and again inside its parent's subtree.
			ArrayList ous = getParentOUs(ouList);
			
			ArrayList ouProps = OUUtil.getOUProps(domainName,ous);
			Properties childs = new Properties();
			for(int i=0;i< ouProps.size();i++){
				Properties properties = (Properties)ouProps.get(i);
				DirectoryObject child = new DirectoryObject();
				child.setName(properties.getProperty("OU_NAME"));
				child.setRelativeName(properties.getProperty("DISTINGUISHED_NAME"));
				child.setGuid(properties.getProperty("OBJECT_GUID"));
				child.setObjectClass("organizationalUnit");
				child.setIsLeaf(false);
				child.setIsContainer(true);
				// A null isGuidPassed throws here when an OU list is given. The same key choice is
				// used later when getObject matches nodes.
				String key = isGuidPassed.equalsIgnoreCase("true")?properties.getProperty("OBJECT_GUID"):properties.getProperty("DISTINGUISHED_NAME");
				childs.put(key, child);
			}
			object.setName(domainName);
			object.setRelativeName(rootPath);
			object.setObjectClass("domainDNS");
			object.setChildObjects(childs);
			object.setIsLeaf(false);
			object.setIsContainer(true);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occurred:-",e);
			// The new exception carries only the original message, not the original exception as
			// its cause.
			throw new Exception(e.getMessage());
		}
		return object;
	}
	
	/**
	 * Searches the tree depth first and returns the first node whose key matches dn, ignoring
	 * case. Children are visited in the Properties enumeration order and each child is searched
	 * before its siblings. Returns null when no node matches or the node has no children.
	 */
	public static DirectoryObject getObject(DirectoryObject object,String dn){
		
		Properties childObjects = object.getChildObjects();
		DirectoryObject ret=null;
		if(childObjects!=null){
			for(Enumeration en = childObjects.keys();en.hasMoreElements();){
				String key = (String)en.nextElement();
				DirectoryObject obj = (DirectoryObject)childObjects.get(key);
				if(key.equalsIgnoreCase(dn)){
					return obj;
				}else{
					ret = getObject(obj, dn);
					if(ret!=null){
						return ret;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Expands a node on demand. When the node keyed by dn exists and its children are still null,
	 * its children are fetched from ADHandler and attached. The tree passed in is changed in
	 * place. A node that already has children, even an empty set, is not fetched again.
	 */
	public static void getDirectoryObject(DirectoryObject object,String dn,Properties selectedDomain,Long loginId,String isGuidPassed){
		
		try{
			DirectoryObject directoryObject = getObject(object, dn);
			// An unknown dn gives null, and the call does nothing.
			if(directoryObject!=null && directoryObject.getChildObjects()==null){
				DirectoryObject childObject = (DirectoryObject)ADHandler.getDomainObject(selectedDomain.getProperty("DOMAIN_NAME"),loginId,dn, isGuidPassed);
				directoryObject.setChildObjects(childObject.getChildObjects());
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception Occurred:-",e);
		}
	}	
	
	
	/**
	 * Same as the list version, with duplicates collapsed and no order guaranteed.
	 */
	public static HashSet<String> getOpenNodes(Set<String> selOUs){
		return new HashSet<String>(getOpenNodes(new ArrayList<String>(selOUs)));
	}
	
	/**
	 * Returns every ancestor OU suffix of each selected DN, without the DN itself, so those tree
	 * nodes can be shown expanded. Repeated suffixes are added once. A DN with fewer than two
	 * "OU=" parts adds nothing. A null list gives an empty list.
	 */
	public static ArrayList<String> getOpenNodes(ArrayList<String> selOUs) {
		ArrayList<String> openNode = new ArrayList<String>();
		try {
			if(selOUs == null) {
				return openNode;
			}
			for(String dN:selOUs) {
				// The split uses the exact, case-sensitive text "OU=". For "OU=C,OU=B,OU=A,DC=x"
				// it gives ["","C,","B,","A,DC=x"], with length 4, so the loop below runs twice.
				String[] dNArr = dN.split("OU=");
				if(dNArr.length>2) {
					//first entry will be empty ie seperator
					//second entry will be child
					int cI=dN.length();
					for(int j = 2; j<dNArr.length; j++) {
						// Each pass searches backward from just before the previous match. For the
						// example, the first pass adds "OU=A,DC=x" and the second adds
						// "OU=B,OU=A,DC=x", and "OU=C,..." is never added.
						int ouIndex = dN.lastIndexOf("OU=",cI);
						String dNStr = dN.substring(ouIndex,dN.length());
						if(!openNode.contains(dNStr)) {
							openNode.add(dNStr);
						}
						cI = ouIndex-1;
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return openNode;
	}
}
