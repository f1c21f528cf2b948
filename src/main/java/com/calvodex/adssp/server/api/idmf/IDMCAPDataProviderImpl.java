/*
 * Supplies the host application's data to the conditional access framework: which policies apply
 * to the user recorded on the current request, audit columns showing who created and last modified
 * each policy, licensing state, which URIs skip the permission check, and how a denied request is
 * rendered. Policy matching reads attributes that setUserInfo must store on the same request
 * before getAssociatedUserDetails runs. Audit rows are written by setExtendedColumnsData and read
 * back through constructQuery, which limits some admins to policies they created. It also holds a
 * fixed default admin MFA trust policy and enables or disables the threat and geolocation update
 * schedule depending on whether any policy uses geolocation.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPExceptionParser;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.idmf.fw.conditionalaccess.CAPGeoLocationDataCollector;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPDataProviderInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPFactors;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessRequestWrapper;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPFactorAnalyzerInterface;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMCAPDataProviderImpl implements CAPDataProviderInterface {

	private static final Logger LOGGER = Logger.getLogger(IDMCAPDataProviderImpl.class.getName());

	/**
	 * Audit table keyed by POLICY_ID; setExtendedColumnsData writes it, and
	 * constructExtendedColumnsQuery joins it onto IDMFConditionalAccessPolicies.
	 */
	private static final String SSP_CA_AUDTI_TABLE = "SSPCAAuditReport";

	/**
	 * The *_BY columns hold login ids, while the *_USER_NAME and *_DOMAIN_NAME columns hold the
	 * credential's login and domain names as they were at write time.
	 */
	private static final String CREATED_BY = "CREATED_BY";
	private static final String MODIFIED_BY = "MODIFIED_BY";
	private static final String CREATED_USER_NAME = "CREATED_USER_NAME";
	private static final String CREATED_DOMAIN_NAME = "CREATED_DOMAIN_NAME";
	private static final String MODIFIED_USER_NAME = "MODIFIED_USER_NAME";
	private static final String MODIFIED_DOMAIN_NAME = "MODIFIED_DOMAIN_NAME";

	public enum FEATURES {
		POLICY_ASSOCIATION,NTLM_AUTH, PRODUCT_ACCESS_RESTRICTION
	}
	
	private static final String REQUEST_WRAPPER_IMPL_CLASS = "com.calvodex.adssp.server.api.idmf.CAEndPointRequestWrapper";

	/**
	 * Exact request URIs, checked both bare and with the context path prepended, for which
	 * getRequestWrapper returns a CAEndPointRequestWrapper; the static block below fills the set
	 * once.
	 */
	private static final HashSet<String> CUSTOM_IP_BASED_URLS = new HashSet<>();

	/**
	 * Built at class load, so constructFactorsMap runs during static initialization and must not
	 * depend on static fields declared after this line, which would still be null.
	 */
	private static final ConditionalAccessPolicy DEFAULT_ADMIN_MFA_TRUST_POLICY = new ConditionalAccessPolicy("5", "5", new CAPFactors(0, constructFactorsMap()));

	static {
		try {
			// Paths are stored without a context path; isCustomIPBasedUrl adds the context path
			// itself when comparing.
			CUSTOM_IP_BASED_URLS.add("/owa/RestAPI/WindowsLogonTFA");
			CUSTOM_IP_BASED_URLS.add("/ServletAPI/mfa/radius/preauth");
			CUSTOM_IP_BASED_URLS.add("/ServletAPI/mfa/radius/auth");
			CUSTOM_IP_BASED_URLS.add("/ServletAPI/mfa/radius/authstatus");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "IDMCAPDataProviderImpl :: CUSTOM_IP_BASED_URLS : Exception ::" + ex.getMessage(), ex);
		}
	}

	@Override
	public Hashtable getAssociatedUserDetails(HttpServletRequest request) {
		Hashtable userDetails = new Hashtable();
		try {
			String domainName = ((String) request.getAttribute("CA_DOMAIN_NAME"));
			String userOUDN = ((String) request.getAttribute("CA_USER_OU_DN"));
			ArrayList groupsDN = ((ArrayList) request.getAttribute("CA_GROUPS_DN"));
			if (domainName != null) {
				userDetails.put("DIRECTORY_NAME", domainName);
				userDetails.put(CAPPolicyAssignment.UI_CONSTANTS.USER_POLICIES.toString(), getAvailablePolicies(userOUDN, groupsDN, domainName).toArray());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getAssociatedUserDetails method ::" + ex.getMessage(), ex);
		}
		return userDetails;
	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest request) {
		try {
			return TimeZoneUtil.getTimeZone(1L);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getTimeZone method ::" + ex.getMessage(), ex);
		}
		return TimeZone.getDefault();
	}

	@Override
	public JSONArray getExtendedReportColumns() {
		JSONArray extendedColumns = new JSONArray();
		try {
			extendedColumns.put(new JSONObject()
					.put("COLUMN_NAME", MODIFIED_BY)
					.put("DISPLAY_NAME", "idmf.coditional_access.configuration.report_view.modified_by"));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getExtendedReportColumns method ::" + ex.getMessage(), ex);
		}
		return extendedColumns;
	}

	@Override
	public void constructExtendedColumnsQuery(SelectQuery selectQuery) {
		Join join = new Join("IDMFConditionalAccessPolicies", SSP_CA_AUDTI_TABLE, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
		selectQuery.addJoin(join);
		constructQuery(selectQuery);
	}

	/**
	 * Adds the owner filter only for a logged-in login that is an admin but not an ADSSP user; the
	 * filter is ANDed onto any criteria already present so earlier filters survive. With no
	 * credential the query is left unfiltered.
	 */
	private void constructQuery(SelectQuery selectQuery) {
		Credential userCredential = AuthUtil.getUserCredential();
		if (userCredential != null) {
			Long loginId = userCredential.getLoginId();
			if (loginId != null && ADSSPRoleHandler.isAdminUser(loginId) && (!ADSSPRoleHandler.isADSSPUser(loginId))) {
				Criteria criteria = selectQuery.getCriteria();
				// Keeps only audit rows whose CREATED_BY is the caller's login id.
				Criteria userCriteria = new Criteria(Column.getColumn(SSP_CA_AUDTI_TABLE, CREATED_BY), loginId, 0);
				selectQuery.setCriteria(criteria == null ? userCriteria : criteria.and(userCriteria));
			}
		}
		// The alias CA_AUDIT_POLICY_ID keeps this POLICY_ID apart from the joined policy table's
		// POLICY_ID column.
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, "POLICY_ID", "CA_AUDIT_POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, CREATED_BY));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, CREATED_USER_NAME));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, CREATED_DOMAIN_NAME));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, MODIFIED_BY));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, MODIFIED_USER_NAME));
		selectQuery.addSelectColumn(Column.getColumn(SSP_CA_AUDTI_TABLE, MODIFIED_DOMAIN_NAME));
	}

	@Override
	public DataObject getExtendedColumnsDataObject(int policyId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_CA_AUDTI_TABLE));
			constructQuery(selectQuery);
			return CommonUtil.getPersistenceLite().get(selectQuery);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getExtendedColumnsDataObject method ::" + ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public JSONObject getExtendedColumnsData(int policyId, DataObject dataObject, JSONObject policyDetail) {
		JSONObject extendedColumnsData = new JSONObject();
		try {
			Criteria policyCriteria = new Criteria(Column.getColumn(SSP_CA_AUDTI_TABLE, "POLICY_ID"), policyId, 0);
			Row row = dataObject.getRow(SSP_CA_AUDTI_TABLE, policyCriteria);
			if (row != null) {
				String modifiedUserName = (String)row.get(MODIFIED_USER_NAME);
				String modifiedDomainName = (String)row.get(MODIFIED_DOMAIN_NAME);
				extendedColumnsData.put(MODIFIED_BY, modifiedUserName+" ("+CommonUtil.adSelfServiceUserDomainNameTranslation(modifiedDomainName)+")");
				// Overwrites the numeric times inside the caller's own policyDetail with strings
				// formatted for the caller's time zone and locale, so the caller sees the change
				// through that object.
				policyDetail.put("MODIFIED_TIME", getParsedTime(policyDetail.getLong("MODIFIED_TIME")));
				policyDetail.put("CREATED_TIME", getParsedTime(policyDetail.getLong("CREATED_TIME")));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getExtendedColumnsData method ::" + ex.getMessage(), ex);
		}
		return extendedColumnsData;
	}

	@Override
	public boolean hasUpdatePermission(int policyId) {
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			if (ADSSPRoleHandler.isADSSPUser(loginId)) {
				return true;
			}
			Criteria userCriteria = new Criteria(Column.getColumn(SSP_CA_AUDTI_TABLE, CREATED_BY), loginId, 0);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn(SSP_CA_AUDTI_TABLE, "POLICY_ID"), policyId, 0));
			return DBUtil.isRowExist(SSP_CA_AUDTI_TABLE, userCriteria);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in hasUpdatePermission method ::" + ex.getMessage(), ex);
		}
		return false;
	}

	@Override
	public boolean isReorderAllowed() {
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		return ADSSPRoleHandler.isADSSPUser(loginId) && ADSSPRoleHandler.isAdminUser(loginId);
	}
	/**
	 * Resolves the locale from the login's stored locale id, then formats the time for that login.
	 */
	private String getParsedTime(Long time) {
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
		return TimeZoneUtil.getTimeInCustomFormat(time, loginId, ResourceBundleMgr.getInstance().getLocale(localeId));
	}

	@Override
	public void setExtendedColumnsData(Object policyId, boolean isCreate) {
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			String loginName = AuthUtil.getUserCredential().getLoginName();
			String domainName = AuthUtil.getUserCredential().getDomainName();
			DataObject dataObject;
			Row row;
			if (isCreate) {
				dataObject = new WritableDataObject();
				row = new Row(SSP_CA_AUDTI_TABLE);
				row.set("POLICY_ID", policyId);
				row.set(CREATED_BY, loginId);
				row.set(CREATED_USER_NAME, loginName);
				row.set(CREATED_DOMAIN_NAME, domainName);
			} else {
				Criteria rowCriteria = new Criteria(Column.getColumn(SSP_CA_AUDTI_TABLE, "POLICY_ID"), policyId, 0);
				dataObject = DBUtil.getDataObject(SSP_CA_AUDTI_TABLE, rowCriteria);
				// If the policy has no audit row, this step or the following set fails, so the
				// catch logs it and nothing is saved or rescheduled.
				row = dataObject.getFirstRow(SSP_CA_AUDTI_TABLE);
			}
			row.set(MODIFIED_BY, loginId);
			row.set(MODIFIED_USER_NAME, loginName);
			row.set(MODIFIED_DOMAIN_NAME, domainName);
			if (isCreate) {
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			checkAndRunIPThreatAndGeoScheduler();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in setExtendedColumnsData method ::" + ex.getMessage(), ex);
		}
	}

	/**
	 * Stores the user's directory details on the thread's current request under the CA_* keys that
	 * getAssociatedUserDetails reads; with no current request nothing is stored and that later
	 * lookup returns an empty table.
	 */
	public static void setUserInfo(String domainName, String userOUDN, ArrayList groupsDN) {
		try {
			HttpServletRequest currentRequest = IDMThreadLocal.getCurrentRequest();
			if (currentRequest != null) {
				currentRequest.setAttribute("CA_DOMAIN_NAME", domainName);
				currentRequest.setAttribute("CA_USER_OU_DN", userOUDN);
				currentRequest.setAttribute("CA_GROUPS_DN", groupsDN);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in setUserInfo method ::" + ex.getMessage(), ex);
		}
	}

	/**
	 * Unions the OU and group matches, so a policy found both ways appears once, then drops a
	 * policy only when it has LDAP criteria the user fails. Example: matches {3, 7}, policy 7
	 * returns PLDAPCriStatus true and status false, so the result is [3].
	 */
	private static List<Long> getAvailablePolicies(String userOUDN, ArrayList userGroups, String domainName) {
		List<Long> availablePolicies = new ArrayList<>();
		Set<Long> matchedPolicies = new HashSet<>();

		matchedPolicies.addAll(getOUMatchedPolicies(userOUDN, domainName));
		matchedPolicies.addAll(getGroupMatchedPolicies(userGroups, domainName));

		Iterator<Long> policiesIterator = matchedPolicies.iterator();

		while (policiesIterator.hasNext()) {
			Long policyId = policiesIterator.next();
			JSONObject ldapCriteriaStatus = PolicyHandler.checkPolicyLDAPCriteria(policyId, domainName, userOUDN);
			// optBoolean yields false for a missing key, so a result without PLDAPCriStatus always
			// keeps the policy.
			if (ldapCriteriaStatus.optBoolean("PLDAPCriStatus") && !ldapCriteriaStatus.optBoolean("status")) {
				continue;
			}
			availablePolicies.add(policyId);
		}
		return availablePolicies;
	}

	/**
	 * Loads the domain's OU-type criteria joined with their policy configuration, plus every
	 * SSPPolicyGeneral row, and keeps each policy whose stored OU DN permits the user's OU DN.
	 */
	private static Set<Long> getOUMatchedPolicies(String userOUDN, String domainName) {
		Set<Long> matchedPolicies = new HashSet<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"), domainName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"), "OU", 0, false));

			Join j = new Join(Table.getTable("PolicyCriteria"), Table.getTable("PolicyConfiguration"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
			query.addJoin(j);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY", true));
			DataObject polConDO = CommonUtil.getPersistenceLite().get(query);
			DataObject polGenDO = CommonUtil.getPersistenceLite().get("SSPPolicyGeneral", (Criteria) null);

			// The inheritance flag comes from SSPPolicyGeneral, so with no rows there no OU policy
			// is matched.
			if (!polGenDO.isEmpty()) {
				Iterator it = polConDO.getRows("PolicyCriteria");
				while (it.hasNext()) {
					Row polCriRow = (Row) it.next();
					Long policyId = (Long) polCriRow.get("POLICY_ID");
					// The stored DN is lowercased before comparison; a null DISTINGUISHED_NAME
					// throws, and the catch returns only the matches gathered so far.
					String ou = ((String) polCriRow.get("DISTINGUISHED_NAME")).toLowerCase();

					Row polGenRow = polGenDO.getRow("SSPPolicyGeneral", new Criteria(Column.getColumn("SSPPolicyGeneral", "POLICY_ID"), policyId, 0));
					// The third argument is true unless DONT_INHERIT_OUS is "1"; a policy without
					// an SSPPolicyGeneral row leaves polGenRow null and ends the loop in the
					// catch.
					if (PolicyHandler.isUserDNPermitted(ou, userOUDN, !polGenRow.get("DONT_INHERIT_OUS").equals("1"))) {
						matchedPolicies.add(policyId);
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getOUMatchedPolicies method ::" + ex.getMessage(), ex);
		}
		return matchedPolicies;
	}

	/**
	 * Matching is done by the query itself: GROUP-type criteria in the domain whose
	 * DISTINGUISHED_NAME is compared against the array of the user's group DNs. A null group list
	 * throws at toArray and returns an empty set; LDAP criteria are checked later by
	 * getAvailablePolicies.
	 */
	private static Set<Long> getGroupMatchedPolicies(ArrayList userGroups, String domainName) {
		Set<Long> matchedPolicies = new HashSet<>();
		try {
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"), domainName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"), userGroups.toArray(new String[userGroups.size()]), 8, false));
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"), "GROUP", 0, false));

			Join j = new Join(Table.getTable("PolicyCriteria"), Table.getTable("PolicyConfiguration"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("PolicyCriteria", "POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyCriteria", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID"));
			query.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY", true));
			query.addJoin(j);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);

			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("PolicyCriteria");
				while (it.hasNext()) {
					Row polCriRow = (Row) it.next();
					matchedPolicies.add((Long) polCriRow.get("POLICY_ID"));
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getGroupMatchedPolicies method ::" + ex.getMessage(), ex);
		}
		return matchedPolicies;
	}

	@Override
	public JSONObject getFeatureLicenseDetails() {
		JSONObject licenseDetails = new JSONObject();
		try {

			ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
			ADSSPResourceBundle adsspResourceBundle = rbMgr.getBundle(rbMgr.getLocale(rbMgr.getUserLocaleId(AuthUtil.getUserCredential().getLoginId())));
			LicenseManager licenseManager = LicenseManager.getInstance();
			String licenseWarning;
			if (licenseManager.isTrial() || (!licenseManager.isModuleLicensed("ConditionalAccess")) ) {
				licenseWarning = licenseManager.isTrial() ? adsspResourceBundle.getString("adssp.common.text.eval_profess") : adsspResourceBundle.getString("adssp.license.std.agent_logon_customization_tooltip");
				licenseDetails.put("LICENSE_WARNING", licenseWarning);
				licenseDetails.put("LICENSE_BUTTON_TEXT", adsspResourceBundle.getString("adssp.common.button.buy_now"));
				licenseDetails.put("SHOW_WARNING", true);
			} else {
				licenseDetails.put("SHOW_WARNING", false);
			}
			licenseDetails.put("LICENSE_BUTTON_LINK", "adssp.common.text.buynow_details_link");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getFeatureLicenseDetails method ::" + ex.getMessage(), ex);
		}
		return licenseDetails;
	}
	
	@Override
	public boolean isPermissionCheckNeeded(HttpServletRequest request, Integer featureId, String accessURI) {
		try {
			HttpSession session = request.getSession();
			if ((AuthUtil.getUserCredential() != null) || session.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
				return Boolean.FALSE;
			}
			if (accessURI.startsWith("/servlet/UpdateProductDetails") && ("remove".equals(request.getParameter("UPDATE_TYPE")))) {
				return Boolean.FALSE;
			}
			String useAgent = request.getHeader(ConditionalAccessRequestWrapper.CONTEXT_HEADERS.USER_AGENT.toString());
			if (accessURI.startsWith("/RestAPI/WindowsLogonTFA") || accessURI.startsWith("/RestAPI/logonagent/mfa/preauth")) {
				return false;
			}
			if (accessURI.startsWith("/RestAPI/PasswordSelfServiceAPI") && (useAgent == null || useAgent.equalsIgnoreCase("PwdSyncAgent") || useAgent.equalsIgnoreCase("ADSSPClientSoftware"))) {
				return false;
			}
			// Both alternatives require a missing user agent; a request to AuthenticationAPI
			// without an operation parameter throws here, and the catch returns true.
			if (((accessURI.startsWith("/RestAPI/AuthenticationAPI") && request.getParameter("operation").equalsIgnoreCase("isServerAlive")) || accessURI.contains("RestAPIResponse.jsp")) && useAgent == null) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in isPermissionCheckNeeded method ::" + ex.getMessage(), ex);
			return true;
		}
	}

	@Override
	public boolean isFeatureLicensed(Integer featureId) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isTrial() || licenseManager.isModuleLicensed("ConditionalAccess");
	}

	@Override
	public void handleErrorResponse(HttpServletRequest request, HttpServletResponse response, Integer featureId, String accessURI) {
		try {
			HttpSession session = request.getSession();
			String requestID = MFAUtil.getRequestIdFromSession(session);
			if ((requestID != null) && accessURI.startsWith("/ServletAPI/accounts/checkStatus")) {
				MobileOneAuthHandler.deleteRequest(requestID);
			}
			request.setAttribute("javax.servlet.error.exception", new IDMException(IDMErrorCode.ACCESS_DENIED));
			ADSSPExceptionParser parser = new ADSSPExceptionParser();
			parser.service(request, response);
			request.removeAttribute("javax.servlet.error.exception");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in handleErrorResponse method ::" + ex.getMessage(), ex);
		}
	}

	@Override
	public ConditionalAccessRequestWrapper getRequestWrapper(HttpServletRequest req) {
		ConditionalAccessRequestWrapper reqWrapper = null;
		if (isCustomIPBasedUrl(req)) {
			reqWrapper = new CAEndPointRequestWrapper(IDMThreadLocal.getCurrentRequest());
		}
		return reqWrapper;
	}
	
	/**
	 * Comparison is exact. Example: with context path /app, both /ServletAPI/mfa/radius/auth and
	 * /app/ServletAPI/mfa/radius/auth match, but /app/ServletAPI/mfa/radius/auth/x does not.
	 */
	private static boolean isCustomIPBasedUrl(HttpServletRequest req) {
		boolean isCustomURL = false;
		try {
			String contextPath = req.getContextPath() != null ? req.getContextPath() : "";
			String requestURI = req.getRequestURI();
			Iterator iterator = CUSTOM_IP_BASED_URLS.iterator();
			while (iterator.hasNext()) {
				final String url = (String) iterator.next();
				if ((requestURI != null) && (requestURI.equals(url) || requestURI.equals(contextPath+url))) {
					isCustomURL = true;
					break;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in isCustomIPBasedUrl method ::" + ex.getMessage(), ex);
		}
		return isCustomURL;
	}

	@Override
	public boolean isAuthorizedForAccessDevice(JSONObject attributes) {
		try {
			JSONArray selectedDomains = new JSONArray();
			JSONArray selectedDeviceTags = attributes.getJSONObject("FACTORS").getJSONObject("2").getJSONArray("TAGS");
			for (int i = 0; i < selectedDeviceTags.length(); i++) {
				JSONObject selectedDeviceGroups = selectedDeviceTags.getJSONObject(i).optJSONObject("SELECTED_DEVICE_GROUPS");
				if (selectedDeviceGroups != null) {
					for (String key : selectedDeviceGroups.keySet()) {
						selectedDomains.put(selectedDeviceGroups.getJSONObject(key).getString("DOMAIN_NAME"));
					}
				}
			}
			if (!PrivilegeAuthorizer.isAuthorizedDomains(selectedDomains)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ":: Exception in isAuthorizedForAccessDevice method ::" + ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Creates the loopback address analyzer by class name through CAPUtil with 5 as its
	 * constructor argument and registers it under the same key 5, giving the default policy a
	 * single factor group.
	 */
	private static HashMap<Integer, List<CAPFactorAnalyzerInterface>> constructFactorsMap() {
		HashMap<Integer, List<CAPFactorAnalyzerInterface>> mappedFactors = new HashMap<>();
		List<CAPFactorAnalyzerInterface> factorGroups = new ArrayList<>();
		factorGroups.add((CAPFactorAnalyzerInterface) CAPUtil.getInstance("com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPLoopBackAddressAnalyzer",new Class[]{Integer.class},new Object[]{Integer.valueOf(5)}));
		mappedFactors.put(5, factorGroups);
		return mappedFactors;
	}
	
	/**
	 * Returns the one shared instance built at class load.
	 */
	public static ConditionalAccessPolicy getDefaultAdminMFATrustPolicy() {
		return DEFAULT_ADMIN_MFA_TRUST_POLICY;
	}
	
	/**
	 * An unset or empty parameter counts as enabled; otherwise only "true", in any case, enables
	 * it. Even then the bypass also needs a current request and a match of the default trust
	 * policy.
	 */
	public static boolean isDefaultAdminMFAByPassEnabled() {
		String paramValue = ADSSPPersUtil.getSyMParameter("ADSSP_DEFAULT_ADMIN_MFA_BYPASS_ENABLED");
		boolean isMFAByPassEnabled = StrUtil.isEmpty(paramValue) ? true : Boolean.parseBoolean(paramValue);
		if (isMFAByPassEnabled && IDMThreadLocal.getCurrentRequest() != null) {
			return getDefaultAdminMFATrustPolicy().isMatches();
		}
		return false;
	}
	
	/**
	 * Disables the schedule when no policy uses geolocation. When one does and the schedule's
	 * admin status is disabled, it calls enableDisable, clears any pending async entry for that id
	 * and runs the task at once; an already enabled schedule is left alone. Exceptions here are
	 * not caught and reach the caller.
	 */
	public static void checkAndRunIPThreatAndGeoScheduler() {
		Long ipThreatAndGeoSchedulerId = SchedulerHandler.getSchedulerID("ThreatAndGeoDataUpdateSchedule");
		if (!CAPGeoLocationDataCollector.isGeoLocationEnabledForAnyPolicy()) {
			SchedulerHandler.disableScheduler(ipThreatAndGeoSchedulerId);
		} else if (SchedulerHandler.getTaskInputAdminStatus("ThreatAndGeoDataUpdateSchedule") == SchedulerHandler.ADMIN_STATUS_DISABLED) {
			SchedulerHandler.enableDisable(ipThreatAndGeoSchedulerId);
			SchedulerHandler.getInstance().removeAsyncSchedulerEntry(ipThreatAndGeoSchedulerId.toString());
			initiateUpdateTask(ipThreatAndGeoSchedulerId);
		}
	}
	
	/**
	 * A failure to start the run is only logged, so the caller carries on.
	 */
	public static void initiateUpdateTask(Long ipThreatAndGeoSchedulerId) {
		try {
			SchedulerHandler.getInstance().run(ipThreatAndGeoSchedulerId);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception while initiating ip threat scheduler" + ex.getMessage(), ex);
		}
	}
}
