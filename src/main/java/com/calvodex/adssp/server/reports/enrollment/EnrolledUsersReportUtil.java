/*
 * Builds and runs the database queries behind the enrollment report. It counts and lists enrolled
 * users, both for AD domains, which are joined to a per-domain users table, and for non-AD
 * domains, which use the login table alone. It also prepares bulk disenrollment from uploaded
 * values. getSQForEnrolledUsers and getSQForADSSPEnrolledUsers build the shared base query: the
 * login join, domain filter, search terms, and status and enrollment-type criteria. The count,
 * list and disenroll methods then add their own select columns, grouping, sorting and range before
 * executing. Secondary email and mobile values are read per user through getMailMobileData.
 * Disenrollment first builds a value-to-users map with getEnrolledUsersListForDisenroll, then
 * getUsersForDisenrollment matches uploaded values against it and pages the result with
 * getDisEnrolledUsers.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.CustomTOTPAuthenticator;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers. Constants such as DISENROLL_ATTRIBUTES, ADSSP_DISENROLL_ATTRIBUTES,
 * ENROLLMENT_TYPE_IDS and USERS_TABLE_COLUMNS, and the field disenrollSampleData, are not declared
 * here and are inherited through EnrollmentReportHandler.
 */
public class EnrolledUsersReportUtil extends EnrollmentReportHandler {

	private static Logger logger = Logger.getLogger(EnrolledUsersReportUtil.class.getName());

	/**
	 * Counts enrolled users of the domain in reportData. It wraps the base enrollment query as a
	 * derived table and selects COUNT(*) over it. Exceptions are printed and swallowed, so a
	 * failed query returns 0 rather than throwing.
	 */
	public static int getEnrolledUsersCount(JSONObject reportData) throws Exception {
		int count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery subQuery = null;
			String domainName = (String) reportData.get("DOMAIN_NAME");

			// Non-AD domains have no per-domain users table, so the query that joins only the
			// login table is used for them.
			if (CommonUtil.isNonADDomain(domainName)) {
				subQuery = getSQForADSSPEnrolledUsers(reportData);
			} else {
				String usersTable = DomainUtil.getDomainUserTableName(domainName);
				subQuery = getSQForEnrolledUsers(usersTable, reportData);
			}
			// Selecting only LOGIN_ID with DISTINCT collapses the extra rows that one-to-many
			// joins (secondary contacts, question maps) can add, so each user is counted once.
			subQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			subQuery.setDistinct(Boolean.TRUE);

			// The outer query counts the rows of RESULT_TABLE, that is, distinct login ids, rather
			// than the joined rows of the inner query.
			DerivedTable resultTable = new DerivedTable("RESULT_TABLE", subQuery);
			SelectQuery resultQuery = new SelectQueryImpl(resultTable);
			Column countColumn = Column.getColumn(null, "*");
			resultQuery.addSelectColumn(countColumn.count());

			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			logger.log(Level.INFO, "getEnrolledUsersCount method called ");
			dataSet = relApi.executeQuery(resultQuery, connection);
			// A single row is expected; if more came back, the last value would be kept.
			while (dataSet.next()) {
				count = (Integer) dataSet.getValue(1);
			}
			logger.log(Level.INFO, "Total Enrolled Users :: " + count + " ::For Domain :: " + domainName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return count;
	}

	/**
	 * Runs the base enrollment query with the column named by DISENROLL_BASEDON, the user's name
	 * and the login id. getUsersDataFromDB then turns the rows into one case-insensitive map from
	 * attribute value to account names, appended to the returned list. The map is built only when
	 * the key is one of the disenroll attributes allowed for this domain kind; otherwise, or on
	 * failure, the list comes back empty.
	 */
	public static ArrayList getEnrolledUsersListForDisenroll(JSONObject reportData) throws Exception {

		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			String domainName = (String) reportData.get("DOMAIN_NAME");
			String disEnrollKey = reportData.optString("DISENROLL_BASEDON", null);
			Boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
			SelectQuery sq = null;
			if (isNonADDomain) {
				sq = getSQForADSSPEnrolledUsers(reportData);
				// For non-AD domains the login NAME serves both as a possible match value and as
				// the name reported for the user.
				sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			} else {
				String usersTable = DomainUtil.getDomainUserTableName(domainName);
				sq = getSQForEnrolledUsers(usersTable, reportData);
				// secondary email and mobile are not columns of the users table; they are read separately
				if (!(disEnrollKey.equals("SECONDARY_EMAIL") || disEnrollKey.equals("SECONDARY_MOBILE"))) {
					sq.addSelectColumn(Column.getColumn(usersTable, disEnrollKey));
				}
				// SAM_ACCOUNT_NAME is the column getUsersDataFromDB reports as the user's name for
				// AD domains.
				sq.addSelectColumn(Column.getColumn(usersTable, "SAM_ACCOUNT_NAME"));
			}
			// USER_LOGIN_ID is needed so that getUsersDataFromDB can fetch secondary contacts per
			// user when the key is a secondary attribute.
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery(sq, connection);

			// Only membership matters here; the index is compared with -1 and not used otherwise.
			int attributeIndex = Arrays.asList((isNonADDomain) ? ADSSP_DISENROLL_ATTRIBUTES : DISENROLL_ATTRIBUTES).indexOf(disEnrollKey);
			if (attributeIndex != -1) {
				// Maps each disenroll key value to the enrolled user names having it
				getUsersDataFromDB(reportData, dataSet, list);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getEnrolledUsersListForDisenroll ", e);
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}

	/**
	 * Builds one report page, or the full export, of enrolled AD users. The base query gets the
	 * selected attribute columns, optional grouping, a sort and a range. Each row becomes a JSON
	 * object from ReportUtil.getResultSet, enriched with secondary contacts, a status key and the
	 * backup-code flag. Date format and resource bundle come from requestObj when it has entries,
	 * otherwise from getCustomDateFormat(1) and the default bundle.
	 */
	public static ArrayList getEnrolledUsersList(JSONObject reportData, JSONObject requestObj) throws Exception {
		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject customDateFormat = new JSONObject();
		ADSSPResourceBundle rb = null;
		String loginName = reportData.optString("LOGIN_USER_NAME");
		boolean isBackupCodeEnabled = requestObj.optBoolean("IS_BACKUP_CODE_ENABLED", false);
		boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(requestObj.optLong("LOGIN_ID"));
		if ((requestObj != null) && (requestObj.length() > 0)) {
			customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
			rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		} else {
			customDateFormat = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1));
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		// The chosen format is stored in reportData, which is handed to ReportUtil.getResultSet
		// for every row.
		reportData.put("CUSTOM_DATE_FORMAT", customDateFormat);
		try {
			Boolean isExport = reportData.optBoolean("EXPORT", false);
			String exportType = reportData.optString("REPORT_TYPE");
			String domainName = (String) reportData.get("DOMAIN_NAME");
			String usersTable = DomainUtil.getDomainUserTableName(domainName);
			SelectQuery sq = getSQForEnrolledUsers(usersTable, reportData);
			// The group table is joined in getSQForEnrolledUsers under the same flag; its
			// DISPLAY_NAME is selected under the name PRIMARY_GROUP_ID.
			if (reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true")) {
				sq.addSelectColumn(Column.getColumn(DomainUtil.getDomainGroupTableName(domainName), "DISPLAY_NAME", "PRIMARY_GROUP_ID"));
			}
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
			JSONArray selectedAttributeListArray = reportData.optJSONArray("ATTRIBUTE_LIST");
			ArrayList secondaryAttributes = new ArrayList();
			String sortColumn = (String) reportData.get("SORT_COLUMN");
			String sortTable = usersTable;
			// Adds a select column for each selected attribute. Entries removed from the array are
			// also no longer passed to getResultSet. After a remove, i-- keeps the loop on the
			// element that shifted into slot i. With [MAIL, SECONDARY_EMAIL, MOBILE],
			// SECONDARY_EMAIL is removed at i=1, i drops to 0, and the next pass handles MOBILE at
			// i=1.
			for (int i = 0; i < selectedAttributeListArray.length(); i++) {
				JSONObject columValues = (JSONObject) selectedAttributeListArray.get(i);
				String attribColumnName = columValues.optString("ATTRIB_COLUMN_NAME");
				String tableName = columValues.optString("TABLE_NAME");

				// OBJECT_GUID is selected once after the loop and PRIMARY_GROUP_ID above, so they
				// are skipped here but stay in the array for getResultSet.
				if (attribColumnName.equals("OBJECT_GUID") || attribColumnName.equals("PRIMARY_GROUP_ID")) {
					continue;
				} else if (attribColumnName.equals("MFA_BACKUP_CODE")) {
					// MFA_BACKUP_CODE has no column to select and is dropped from the attribute
					// list.
					selectedAttributeListArray.remove(i);
					i--;
					continue;
				}
				// These attributes exist in different table, so run a different query
				if (attribColumnName.equalsIgnoreCase("SECONDARY_EMAIL") || attribColumnName.equalsIgnoreCase("SECONDARY_MOBILE")) {
					secondaryAttributes.add(attribColumnName);
					selectedAttributeListArray.remove(i);
					i--;
					continue;
				}
				sq.addSelectColumn(Column.getColumn(tableName, attribColumnName));
				// Sorting on a selected attribute uses that attribute's own table instead of the
				// users table.
				if (sortColumn.equalsIgnoreCase(attribColumnName)) {
					sortTable = tableName;
				}
			}
			// OBJECT_GUID is always selected, because every result object carries it.
			sq.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			boolean sortType = (boolean) reportData.get("ASCENDING");
			String searchString = (String) reportData.get("SEARCH_STRING");
			// This condition matches the one under which getSQForEnrolledUsers joins the two
			// secondary contact aliases. Grouping then keeps one row per user while the sort uses
			// MIN over contact values. Every non-aggregated selected column must be grouped, which
			// is why each remaining attribute is added below.
			if (((sortColumn != null) && (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE"))) || ((searchString != null) && (searchString.contains("SECONDARY_EMAIL") || searchString.contains("SECONDARY_MOBILE")))) {
				// Group By is needed only if secondary attributes present
				sq.addGroupByColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
				sq.addGroupByColumn(Column.getColumn("AaaLogin", "NAME"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"));
				sq.addGroupByColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
				for (int i = 0; i < selectedAttributeListArray.length(); i++) {
					JSONObject columValues = (JSONObject) selectedAttributeListArray.get(i);
					String tableName = columValues.optString("TABLE_NAME");
					String attribColumnName = columValues.optString("ATTRIB_COLUMN_NAME");
					sq.addGroupByColumn(Column.getColumn(tableName, attribColumnName));
				}
				if (reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true")) {
					sq.addGroupByColumn(Column.getColumn(DomainUtil.getDomainGroupTableName(domainName), "DISPLAY_NAME"));
				}
			}
			// These three sort columns belong to SSPUserPropertyMap and not to the users table.
			if (sortColumn.equals("ENROLLED_TIME")) {
				sortTable = "SSPUserPropertyMap";
			} else if (sortColumn.equals("MODIFIED_TIME")) {
				sortTable = "SSPUserPropertyMap";
			} else if (sortColumn.equals("REGISTRATION_STATUS")) {
				sortTable = "SSPUserPropertyMap";
			}
			// A secondary contact sort orders users by their smallest contact value from the
			// joined alias table. This aggregate depends on the GROUP BY added above under the
			// same condition.
			if (sortColumn.equals("SECONDARY_EMAIL")) {
				Column secondaryMailColumn = Column.createFunction("MIN", new Object[] { Column.getColumn("SECONDARY_MAIL_TABLE", "REGISTERED_CONTACT_VALUE") });
				secondaryMailColumn.setType(-15);
				secondaryMailColumn.setColumnAlias("SECONDARY_MAIL");
				sq.addSortColumn(new SortColumn(secondaryMailColumn, sortType, false, false));
			} else if (sortColumn.equals("SECONDARY_MOBILE")) {
				Column secondaryMobileColumn = Column.createFunction("MIN", new Object[] { Column.getColumn("SECONDARY_MOBILE_TABLE", "REGISTERED_CONTACT_VALUE") });
				secondaryMobileColumn.setType(-15);
				secondaryMobileColumn.setColumnAlias("SECONDARY_MOBILE");
				sq.addSortColumn(new SortColumn(secondaryMobileColumn, sortType, false, false));
			} else {
				sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), (boolean) reportData.get("ASCENDING")));
				// Users sharing a REGISTRATION_STATUS are further ordered by
				// IS_PARTIALLY_ENROLLED, which decides the status shown for the row.
				if (sortTable.equalsIgnoreCase("SSPUserPropertyMap") && sortColumn.equalsIgnoreCase("REGISTRATION_STATUS")) {
					sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, "IS_PARTIALLY_ENROLLED"), (boolean) reportData.get("ASCENDING")));
				}
			}
			// Only non-export requests are paged; an export reads every matching row. START_INDEX
			// and NO_OF_OBJECTS must then be present as ints.
			if (!((boolean) reportData.get("EXPORT"))) {
				int startIndex = (int) reportData.get("START_INDEX");
				int numOfObjects = (int) reportData.get("NO_OF_OBJECTS");
				sq.setRange(new Range(startIndex, numOfObjects));
			}
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			logger.log(Level.INFO, "getEnrolledUsersList method called:" + relApi.getSelectSQL(sq));
			dataSet = relApi.executeQuery(sq, connection);
			while (dataSet.next()) {
				JSONObject resultObj = ReportUtil.getResultSet(selectedAttributeListArray, dataSet, reportData, rb);
				resultObj.put("OBJECT_GUID", dataSet.getString("OBJECT_GUID"));
				// Secondary contacts cost one extra lookup per row, and are fetched only when such
				// an attribute was selected.
				if ((!(secondaryAttributes.size() == 0)) && (secondaryAttributes != null)) {
					// Secondary data has to be added here
					Hashtable mailMobData = getMailMobileData(dataSet.getAsLong("USER_LOGIN_ID"), (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE")) && (boolean) reportData.get("ASCENDING"));
					if (secondaryAttributes.contains("SECONDARY_EMAIL")) {
						// LinkedHashSet drops repeated contacts but keeps first-seen order, so
						// "a@x,b@x,a@x" becomes "a@x,b@x".
						Set<String> duplicatesRemoved = new LinkedHashSet<>(Arrays.asList(((String) mailMobData.get("MAIL")).split(",")));
						String secMailListString = String.join(",", duplicatesRemoved);
						boolean addMoreSecMail = ((duplicatesRemoved.size() > 1) && (secMailListString.length() > 10));
						// With no contacts, MAIL is "" and the full value becomes "-", while the
						// short value stays "" because splitting "" yields one empty element.
						resultObj.put("SECONDARY_EMAIL", ("".equals((String) mailMobData.get("MAIL"))) ? "-" : secMailListString);
						resultObj.put("SEC_EMAIL_COLUMN_VALUE", (addMoreSecMail) ? secMailListString.substring(0, 10) + "..." : secMailListString);
						resultObj.put("IS_MORE_SEC_MAIL", addMoreSecMail);
					}
					if (secondaryAttributes.contains("SECONDARY_MOBILE")) {
						Set<String> duplicatesRemoved = new LinkedHashSet<>(Arrays.asList(((String) mailMobData.get("MOBILE")).split(",")));
						String secMobListString = String.join(",", duplicatesRemoved);
						boolean addMoreSecMobile = ((duplicatesRemoved.size() > 1) && (secMobListString.length() > 10));
						resultObj.put("SECONDARY_MOBILE", ("".equals((String) mailMobData.get("MOBILE"))) ? "-" : secMobListString);
						resultObj.put("SEC_MOBILE_COLUMN_VALUE", (addMoreSecMobile) ? secMobListString.substring(0, 10) + "..." : secMobListString);
						resultObj.put("IS_MORE_SEC_MOBILE", addMoreSecMobile);
					}
				}
				// The raw status is replaced by a resource key, chosen by IS_PARTIALLY_ENROLLED
				// being 1.
				if (resultObj.has("REGISTRATION_STATUS")) {
					resultObj.put("REGISTRATION_STATUS", (dataSet.getInt("IS_PARTIALLY_ENROLLED") == 1) ? "adssp.reports.enroll.status.partial" : "adssp.reports.enroll.status.fully_enrolled");
				}
				if (resultObj.has("AUTHENTICATOR_NAME")) {
					resultObj.put("TOTP_AUTH_NAME", ("".equals(resultObj.optString("AUTHENTICATOR_NAME"))) ? "-" : resultObj.optString("AUTHENTICATOR_NAME"));
				}
				resultObj.put("IS_PARTIALLY_ENROLLED", dataSet.getInt("IS_PARTIALLY_ENROLLED"));
				// The generate-backup-code option needs the feature enabled. It is shown for ADSSP
				// users on every row, and for others only on rows that are not their own account,
				// compared by SAM_ACCOUNT_NAME.
				resultObj.put("SHOW_GENERATE_BACKUP_CODE", isBackupCodeEnabled && (isADSSPUser || ! loginName.equals(dataSet.getAsString("SAM_ACCOUNT_NAME"))));
				if (isExport) {
					// Exported values are escaped against spreadsheet formula injection according
					// to the export type.
					CommonUtil.escapeFormulaInjectionInJson(resultObj, exportType);
				}
				list.add(resultObj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in  getEnrolledUsersList  Method  ", e);
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		logger.log(Level.INFO, "getEnrolledUsersList method Ends with count of :: " + list.size());
		return list;
	}

	/**
	 * Reads the disenroll-key value of each row into a TreeMap with case-insensitive keys, mapping
	 * each value to the account names that hold it. The map is appended to list once all rows are
	 * read, and not at all if an exception occurs. For mobile values "111,222" on user A and "222"
	 * on user B, the map is 111→[A], 222→[A,B].
	 */
	public static void getUsersDataFromDB(JSONObject reportData, DataSet dataSet, ArrayList list) {
		Map<String, ArrayList> usersDisEnrollBasedProp = new TreeMap<String, ArrayList>(String.CASE_INSENSITIVE_ORDER);
		try {

			String domainName = reportData.optString("DOMAIN_NAME");

			// SAM_ACCOUNT_NAME is used when the request names no key.
			String disEnrollBasedKey = reportData.optString("DISENROLL_BASEDON", "SAM_ACCOUNT_NAME");

			// The reported name column follows the domain kind and matches the columns selected in
			// getEnrolledUsersListForDisenroll.
			String columnName = (CommonUtil.isNonADDomain(domainName)) ? "NAME" : "SAM_ACCOUNT_NAME";

			while (dataSet.next()) {

				String disEnrollbasedValue = null;
				if (disEnrollBasedKey.equals("SECONDARY_EMAIL") || disEnrollBasedKey.equals("SECONDARY_MOBILE")) {
					// Secondary contacts come from their own table, joined comma-separated. A user
					// with none yields "", not null, so that user is not skipped; their name is
					// stored under the empty key.
					Hashtable mailMobData = getMailMobileData(dataSet.getAsLong("USER_LOGIN_ID"), true);
					disEnrollbasedValue = (String) mailMobData.get(disEnrollBasedKey.equals("SECONDARY_EMAIL") ? "MAIL" : "MOBILE");
				} else {
					disEnrollbasedValue = (String) dataSet.getValue(disEnrollBasedKey);
				}
				// users without a value for the disenroll key cannot be matched
				if (disEnrollbasedValue == null) {
					continue;
				}
				// Name-based keys hold one value per user, so the list is replaced rather than
				// extended. A later row whose value differs only in case overwrites the earlier
				// one.
				if (disEnrollBasedKey.equals("NAME") || disEnrollBasedKey.equals("SAM_ACCOUNT_NAME")) {
					ArrayList disEnrollKeyValue = new ArrayList();
					disEnrollKeyValue.add((String) dataSet.getValue(columnName));
					usersDisEnrollBasedProp.put(disEnrollbasedValue, disEnrollKeyValue);
				} else {
					// Other keys may hold several comma-separated values. Each part is a separate
					// key, and users sharing a part accumulate in its list.
					String[] disEnrollbasedValueArray = disEnrollbasedValue.split(",");
					for (int i = 0; i < disEnrollbasedValueArray.length; i++) {
						ArrayList disEnrollKeyValue = new ArrayList();
						if (usersDisEnrollBasedProp.containsKey(disEnrollbasedValueArray[i])) {
							disEnrollKeyValue = (ArrayList) usersDisEnrollBasedProp.get(disEnrollbasedValueArray[i]);
							disEnrollKeyValue.add((String) dataSet.getValue(columnName));
							usersDisEnrollBasedProp.put(disEnrollbasedValueArray[i], disEnrollKeyValue);
						} else {
							disEnrollKeyValue.add((String) dataSet.getValue(columnName));
							usersDisEnrollBasedProp.put(disEnrollbasedValueArray[i], disEnrollKeyValue);
						}
					}
				}
			}
			list.add(usersDisEnrollBasedProp);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUsersDataFromDB", e);
		}
	}

	/**
	 * Builds one report page, or the full export, of enrolled users for non-AD domains from the
	 * login-only base query. Each row gets formatted times, a status key, the TOTP authenticator
	 * name, the enrollment type, the backup-code flag and the secondary contacts listed in
	 * SECONDARY_ATTRIBUTES. Unlike getEnrolledUsersList, it does not store CUSTOM_DATE_FORMAT in
	 * reportData.
	 */
	public static ArrayList getEnrolledADSSPUsersList(JSONObject reportData, JSONObject requestObj) throws Exception {

		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject customDateFormat = new JSONObject();
		ADSSPResourceBundle rb = null;
		String loginName = reportData.optString("LOGIN_USER_NAME");
		if ((requestObj != null) && (requestObj.length() > 0)) {
			customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
			rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		} else {
			customDateFormat = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1));
			rb = ResourceBundleMgr.getInstance().getBundle();
		}

		try {
			// In local user domains, the backup-code option, when enabled, is offered on every
			// row.
			boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(reportData.optString("DOMAIN_NAME"));
			SelectQuery sq = getSQForADSSPEnrolledUsers(reportData);
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLED_TIME"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "MODIFIED_TIME"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"));

			String sortColumn = (String) reportData.get("SORT_COLUMN");
			String sortTable = "AaaLogin";
			String searchString = (String) reportData.get("SEARCH_STRING");
			// This condition matches the one under which getSQForADSSPEnrolledUsers joins the
			// secondary contact aliases. The grouped columns are exactly the non-aggregated
			// columns selected above, as the MIN sort requires.
			if (((sortColumn != null) && (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE"))) || ((searchString != null) && (searchString.contains("SECONDARY_EMAIL") || searchString.contains("SECONDARY_MOBILE")))) {
				// Group By is needed only if secondary attributes present
				sq.addGroupByColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
				sq.addGroupByColumn(Column.getColumn("AaaLogin", "NAME"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLED_TIME"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "MODIFIED_TIME"));
				sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			}
			boolean sortType = (boolean) reportData.get("ASCENDING");
			if (sortColumn.equals("ENROLLED_TIME")) {
				sortTable = "SSPUserPropertyMap";
			} else if (sortColumn.equals("MODIFIED_TIME")) {
				sortTable = "SSPUserPropertyMap";
			} else if (sortColumn.equals("REGISTRATION_STATUS")) {
				sortTable = "SSPUserPropertyMap";
			}
			// Sorting on a secondary contact uses the smallest contact value per user, relying on
			// the grouping above.
			if (sortColumn.equals("SECONDARY_EMAIL")) {
				Column secondaryMailColumn = Column.createFunction("MIN", new Object[] { Column.getColumn("SECONDARY_MAIL_TABLE", "REGISTERED_CONTACT_VALUE") });
				secondaryMailColumn.setType(-15);
				secondaryMailColumn.setColumnAlias("SECONDARY_MAIL");
				sq.addSortColumn(new SortColumn(secondaryMailColumn, sortType, false, false));
			} else if (sortColumn.equals("SECONDARY_MOBILE")) {
				Column secondaryMobileColumn = Column.createFunction("MIN", new Object[] { Column.getColumn("SECONDARY_MOBILE_TABLE", "REGISTERED_CONTACT_VALUE") });
				secondaryMobileColumn.setType(-15);
				secondaryMobileColumn.setColumnAlias("SECONDARY_MOBILE");
				sq.addSortColumn(new SortColumn(secondaryMobileColumn, sortType, false, false));
			} else {
				sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), (boolean) reportData.get("ASCENDING")));
			}
			// Ties on REGISTRATION_STATUS are ordered by IS_PARTIALLY_ENROLLED, which decides the
			// status text.
			if (sortTable.equalsIgnoreCase("SSPUserPropertyMap") && sortColumn.equalsIgnoreCase("REGISTRATION_STATUS")) {
				sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, "IS_PARTIALLY_ENROLLED"), (boolean) reportData.get("ASCENDING")));
			}
			// Only non-export requests are limited to START_INDEX and NO_OF_OBJECTS.
			if (!((boolean) reportData.get("EXPORT"))) {
				int startIndex = (int) reportData.get("START_INDEX");
				int numOfObjects = (int) reportData.get("NO_OF_OBJECTS");
				sq.setRange(new Range(startIndex, numOfObjects));
			}
			boolean isBackupCodeEnabled = requestObj.optBoolean("IS_BACKUP_CODE_ENABLED", false);
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			logger.log(Level.INFO, "getEnrolledADSSPUsersList method called:" + relApi.getSelectSQL(sq));
			dataSet = relApi.executeQuery(sq, connection);
			// reportData must carry SECONDARY_ATTRIBUTES as an ArrayList, which the cast and the
			// contains calls below depend on. An empty list shows no secondary columns.
			List secondaryAttributes = (ArrayList) reportData.opt("SECONDARY_ATTRIBUTES");
			while (dataSet.next()) {
				JSONObject p = new JSONObject();
				// Two lookups per row find the user's TOTP enrollment configuration and then its
				// authenticator name. An empty name is shown as "-".
				Long configId = CustomTOTPAuthenticator.getAuthConfigId(dataSet.getAsLong("USER_LOGIN_ID"), "SSPCustomTOTPEnrollment");
				JSONObject totpConfig = MFAConfigurationHandler.getConfiguration(configId, "SSPCustomTOTPConfiguration");
				p.put("NAME", dataSet.getString("NAME"));
				// A zero timestamp is shown as the not-available resource key instead of a
				// formatted date.
				p.put("ENROLLED_TIME", (Long.valueOf(dataSet.getLong("ENROLLED_TIME")).longValue() == 0) ? "adssp.reports.adreport.status.NA" : TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(dataSet.getLong("ENROLLED_TIME")), customDateFormat, rb));
				p.put("MODIFIED_TIME", (Long.valueOf(dataSet.getLong("MODIFIED_TIME")).longValue() == 0) ? "adssp.reports.adreport.status.NA" : TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(dataSet.getLong("MODIFIED_TIME")), customDateFormat, rb));
				p.put("REGISTRATION_STATUS", (dataSet.getInt("IS_PARTIALLY_ENROLLED") == 1) ? "adssp.reports.enroll.status.partial" : "adssp.reports.enroll.status.fully_enrolled");
				p.put("IS_PARTIALLY_ENROLLED", dataSet.getInt("IS_PARTIALLY_ENROLLED"));
				p.put("TOTP_AUTH_NAME", ("".equals(totpConfig.optString("AUTHENTICATOR_NAME"))) ? "-" : totpConfig.optString("AUTHENTICATOR_NAME"));
				p.put("ENROLLMENT_TYPE", dataSet.getAsLong("ENROLLMENT_TYPE"));
				// Outside local user domains the option is shown only on rows that are neither the
				// viewer's own account, compared by NAME, nor login id 1.
				p.put("SHOW_GENERATE_BACKUP_CODE", isBackupCodeEnabled && (isLocalUserDomain || (!loginName.equals(dataSet.getAsString("NAME")) && !dataSet.getAsLong("USER_LOGIN_ID").equals(Long.valueOf(1)))));
				// Contacts are fetched for every row, even when no secondary attribute is
				// selected. Ascending order is used only for an ascending secondary sort.
				Hashtable mailMobData = getMailMobileData(dataSet.getAsLong("USER_LOGIN_ID"), (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE")) && (boolean) reportData.get("ASCENDING"));
				if (secondaryAttributes.contains("SECONDARY_EMAIL")) {
					Set<String> duplicatesRemoved = new LinkedHashSet<>(Arrays.asList(((String) mailMobData.get("MAIL")).split(",")));
					String secMailListString = String.join(",", duplicatesRemoved);
					boolean addMoreSecMail = ((duplicatesRemoved.size() > 1) && (secMailListString.length() > 10));
					p.put("SECONDARY_EMAIL", ("".equals((String) mailMobData.get("MAIL"))) ? "-" : secMailListString);
					p.put("SEC_EMAIL_COLUMN_VALUE", (addMoreSecMail) ? secMailListString.substring(0, 10) + "..." : secMailListString);
					p.put("IS_MORE_SEC_MAIL", addMoreSecMail);
				}
				if (secondaryAttributes.contains("SECONDARY_MOBILE")) {
					Set<String> duplicatesRemoved = new LinkedHashSet<>(Arrays.asList(((String) mailMobData.get("MOBILE")).split(",")));
					String secMobListString = String.join(",", duplicatesRemoved);
					boolean addMoreSecMobile = ((duplicatesRemoved.size() > 1) && (secMobListString.length() > 10));
					p.put("SECONDARY_MOBILE", ("".equals((String) mailMobData.get("MOBILE"))) ? "-" : secMobListString);
					p.put("SEC_MOBILE_COLUMN_VALUE", (addMoreSecMobile) ? secMobListString.substring(0, 10) + "..." : secMobListString);
					p.put("IS_MORE_SEC_MOBILE", addMoreSecMobile);
				}
				list.add(p);
				// The flag is left in reportData whenever the account named admin appears in the
				// fetched rows.
				if (dataSet.getAsString("NAME").equals("admin")) {
					reportData.put("IS_DEFAULT_ADMIN_IN_RESULT", true);
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		logger.log(Level.INFO, "getEnrolledADSSPUsersList method Ends with count of :: " + list.size());
		return list;
	}

	/**
	 * Loads every verification contact of one login id, sorts them by contact value in the given
	 * direction, and joins them into comma-separated MAIL and MOBILE strings. Any row whose mode
	 * is not MAIL, ignoring case, goes to MOBILE. Both keys are always present, holding "" when
	 * there are none or on failure. Ascending rows (MAIL,b@x), (MOBILE,123), (MAIL,a@x) give MAIL
	 * "a@x,b@x" and MOBILE "123".
	 */
	public static Hashtable getMailMobileData(Long loginId, Boolean isAscending) {
		Hashtable result = new Hashtable();
		String mailString = "";
		String mobileString = "";
		try {
			Criteria c = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPVerificationCodeEnrollment", c);
			if (!dataObject.isEmpty()) {
				// The sort runs on the fetched DataObject in memory, so the joined order follows
				// isAscending.
				dataObject.sortRows("SSPVerificationCodeEnrollment", new SortColumn[] { new SortColumn(Column.getColumn("SSPVerificationCodeEnrollment", "REGISTERED_CONTACT_VALUE"), isAscending) });
				Iterator iterator = dataObject.getRows("SSPVerificationCodeEnrollment");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					if (((String) row.get("CONTACT_MODE")).equalsIgnoreCase("MAIL")) {
						if (mailString.length() > 0) {
							mailString += ",";
						}
						mailString += ((String) row.get("REGISTERED_CONTACT_VALUE"));
					} else {
						if (mobileString.length() > 0) {
							mobileString += ",";
						}
						mobileString += ((String) row.get("REGISTERED_CONTACT_VALUE"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		result.put("MAIL", mailString);
		result.put("MOBILE", mobileString);
		return result;
	}

	/**
	 * Builds the base query for AD domains. SSPUserPropertyMap is joined to AaaLogin and, unless
	 * the domain is an ADSSP domain, to the users table by NAME = SAM_ACCOUNT_NAME. Optional joins
	 * follow the request flags. The criteria combine domain name, OU, search terms, status and
	 * type, and an optional login id filter. No select columns are added, so callers add their
	 * own. On an exception, the query is returned as built so far, possibly without criteria.
	 */
	public static SelectQuery getSQForEnrolledUsers(String usersTable, JSONObject reportData) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
		try {
			String domainName = (String) reportData.get("DOMAIN_NAME");
			String groupTableName = DomainUtil.getDomainGroupTableName(domainName);
			String searchString = reportData.optString("SEARCH_STRING", "");
			JSONArray ouList = reportData.optJSONArray("OU_LIST");
			// The default enrollment-type value is the same one
			// getAllStatusSelectedEnrollmentTypesCrit falls back to.
			Long selectedEnrollmentTypes = reportData.optLong("SELECTED_ENROLLMENT_TYPES", 2097150L);

			sq.addJoin(new Join(Table.getTable("SSPUserPropertyMap"), Table.getTable("AaaLogin"), new String[] { "USER_LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
			if (!CommonUtil.isADSSPDomain(domainName)) {
				sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTable), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, 2));
			}
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
			// Custom attribute details are joined only when the report has a nonzero custom
			// attribute count.
			if (reportData.optInt("CUSTOM_ATTRIB_COUNT") != 0) {
				sq.addJoin(new Join(Table.getTable(usersTable), Table.getTable("ADSMUserCustomDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1));
			}
			String sortColumn = reportData.optString("SORT_COLUMN", null);
			// The two TOTP tables are joined only under this flag, and the TOTP_AUTH_NAME search
			// term below filters on the joined configuration table.
			if (reportData.optString("TOTP_AUTH_NAME").equalsIgnoreCase("true")) {
				sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomTOTPEnrollment"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
				sq.addJoin(new Join(Table.getTable("SSPCustomTOTPEnrollment"), Table.getTable("SSPCustomTOTPConfiguration"), new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 1));
			}
			if (reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true")) {
				Criteria groupCrit = new Criteria(Column.getColumn(usersTable, "PRIMARY_GROUP_ID"), Column.getColumn(groupTableName, "GROUP_ID"), 0);
				sq.addJoin(new Join(usersTable, usersTable, groupTableName, groupTableName, groupCrit, 1));
			}
			// The verification table is joined twice under two aliases, one limited to MAIL rows
			// and one to MOBILE rows, so each can be sorted or searched separately. The list
			// methods group by user under this same condition.
			if (((sortColumn != null) && (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE"))) || ((searchString != null) && (searchString.contains("SECONDARY_EMAIL") || searchString.contains("SECONDARY_MOBILE")))) {
				Criteria secMailCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("SECONDARY_MAIL_TABLE", "LOGIN_ID"), 0);
				secMailCrit = secMailCrit.and(new Criteria(Column.getColumn("SECONDARY_MAIL_TABLE", "CONTACT_MODE"), "MAIL", 0));
				sq.addJoin(new Join("AaaLogin", "AaaLogin", "SSPVerificationCodeEnrollment", "SECONDARY_MAIL_TABLE", secMailCrit, 1));

				Criteria secMobCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("SECONDARY_MOBILE_TABLE", "LOGIN_ID"), 0);
				secMobCrit = secMobCrit.and(new Criteria(Column.getColumn("SECONDARY_MOBILE_TABLE", "CONTACT_MODE"), "MOBILE", 0));
				sq.addJoin(new Join("AaaLogin", "AaaLogin", "SSPVerificationCodeEnrollment", "SECONDARY_MOBILE_TABLE", secMobCrit, 1));
			}
			// OU_LIST must be present. An empty array means no OU restriction; otherwise
			// INHERIT_CHILD_OUS, true by default, decides whether child OUs are included.
			if (!ouList.isEmpty()) {
				crit = crit.and(OUUtil.getOUCriteria(usersTable, ouList, reportData.optBoolean("INHERIT_CHILD_OUS", true)));
			}
			if ((searchString != null) && !searchString.equals("")) {

				String[] splittedSearchStr = searchString.split(Pattern.quote("||"));
				for (String param : splittedSearchStr) {
					String searchByTable = null;
					String[] searchArr = param.split("=", 2);
					// The one-argument URLDecoder.decode uses the platform default charset.
					searchArr[1] = URLDecoder.decode(searchArr[1]);

					// A question search joins both the built-in and the custom question maps for
					// the login, then adds the question criteria built from the value.
					if ("QUESTION_TEXT".equalsIgnoreCase(searchArr[0])) {
						sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPBuildInQAMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 1));
						sq.addJoin(new Join(Table.getTable("SSPBuildInQAMap"), Table.getTable("SSPSecretQues"), new String[] { "QUESTION_ID" }, new String[] { "QUESTION_ID" }, 1));
						sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomQAMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 1));
						Criteria searchCrit = SecurityQAReportHandler.getQuestionsCriteria(searchArr[1]);
						crit = crit.and(searchCrit);
					} else if ("SAM_ACCOUNT_NAME".equalsIgnoreCase(searchArr[0]) && reportData.has("IS_SEC_QUE_REPORT")) {
						crit = crit.and(getSearchCriteria(usersTable, param));
					} else if ("TOTP_AUTH_NAME".equalsIgnoreCase(searchArr[0]) && (!"".equalsIgnoreCase(searchArr[1]))) {
						// The escaped value is wrapped in * wildcards so that it can match
						// anywhere in the authenticator name. An empty value adds no criterion.
						crit = crit.and(new Criteria(Column.getColumn("SSPCustomTOTPConfiguration", "AUTHENTICATOR_NAME"), "*" + QueryUtil.mickeyCriteriaEscape(searchArr[1]) + "*", 2, false));
					} else if ("PRIMARY_GROUP_ID".equalsIgnoreCase(searchArr[0])) {
						crit = crit.and(getSearchCriteria(groupTableName, param));
					} else {
						// Every other key is looked up in ATTRIBUTE_LIST to find which table holds
						// its column.
						searchByTable = ReportUtil.getTableNameForSearchString(searchArr[0], reportData.optJSONArray("ATTRIBUTE_LIST"));
						crit = crit.and(getSearchCriteria(searchByTable, param));
					}
				}
			}
			// Status and enrollment-type criteria are always added, so an unfiltered request still
			// limits the result to enrolled users.
			crit = crit.and(getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
			if (!(reportData.optString("disenrollTechnicianID", "")).equals("")) {
				// When disenrollTechnicianID is set, an extra criterion on AaaLogin LOGIN_ID
				// against that value is added.
				crit = crit.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Object[] { reportData.get("disenrollTechnicianID") }, 9, false);
			}
			sq.setCriteria(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSQForEnrolledUsers method   ", e);
		}
		return sq;
	}

	/**
	 * Builds the base query for non-AD domains. SSPUserPropertyMap is joined to AaaLogin only,
	 * filtered by domain name, search terms, status and type, and the optional login id filter.
	 * Search keys other than questions and secondary contacts name AaaLogin columns and are
	 * matched with wildcards. On an exception, the query built so far is returned.
	 */
	public static SelectQuery getSQForADSSPEnrolledUsers(JSONObject reportData) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
		try {
			String domainName = (String) reportData.get("DOMAIN_NAME");
			String searchString = reportData.optString("SEARCH_STRING", "");
			Long selectedEnrollmentTypes = reportData.optLong("SELECTED_ENROLLMENT_TYPES", 2097150L);
			sq.addJoin(new Join(Table.getTable("SSPUserPropertyMap"), Table.getTable("AaaLogin"), new String[] { "USER_LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));

			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
			String sortColumn = reportData.optString("SORT_COLUMN", null);
			if (((sortColumn != null) && (sortColumn.equals("SECONDARY_EMAIL") || sortColumn.equals("SECONDARY_MOBILE"))) || ((searchString != null) && (searchString.contains("SECONDARY_EMAIL") || searchString.contains("SECONDARY_MOBILE")))) {
				Criteria secMailCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("SECONDARY_MAIL_TABLE", "LOGIN_ID"), 0);
				secMailCrit = secMailCrit.and(new Criteria(Column.getColumn("SECONDARY_MAIL_TABLE", "CONTACT_MODE"), "MAIL", 0));
				sq.addJoin(new Join("AaaLogin", "AaaLogin", "SSPVerificationCodeEnrollment", "SECONDARY_MAIL_TABLE", secMailCrit, 1));

				Criteria secMobCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("SECONDARY_MOBILE_TABLE", "LOGIN_ID"), 0);
				secMobCrit = secMobCrit.and(new Criteria(Column.getColumn("SECONDARY_MOBILE_TABLE", "CONTACT_MODE"), "MOBILE", 0));
				sq.addJoin(new Join("AaaLogin", "AaaLogin", "SSPVerificationCodeEnrollment", "SECONDARY_MOBILE_TABLE", secMobCrit, 1));
			}
			if ((searchString != null) && !searchString.equals("")) {
				// StringTokenizer treats each '|' as a delimiter, so "||" separates terms and
				// empty tokens are skipped.
				StringTokenizer st = new StringTokenizer(searchString, "||");
				while (st.hasMoreTokens()) {
					String param = st.nextToken();
					String[] arr = param.split("=");
					arr[1] = URLDecoder.decode(arr[1]);
					// This method's question key is QUESTION, while getSQForEnrolledUsers uses
					// QUESTION_TEXT.
					if ("QUESTION".equalsIgnoreCase(arr[0])) {
						sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPBuildInQAMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 1));
						sq.addJoin(new Join(Table.getTable("SSPBuildInQAMap"), Table.getTable("SSPSecretQues"), new String[] { "QUESTION_ID" }, new String[] { "QUESTION_ID" }, 1));
						sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomQAMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 1));
						Criteria searchCrit = SecurityQAReportHandler.getQuestionsCriteria(arr[1]);
						crit = crit.and(searchCrit);
					} else if (arr[0].equalsIgnoreCase("SECONDARY_EMAIL") || arr[0].equalsIgnoreCase("SECONDARY_MOBILE")) {
						crit = crit.and(getSearchCriteria("SECONDARY_MAIL_TABLE", param));
					} else {
						crit = crit.and(new Criteria(Column.getColumn("AaaLogin", arr[0]), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false));
					}
				}
			}
			crit = crit.and(getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
			if (!(reportData.optString("disenrollTechnicianID", "")).equals("")) {
				crit = crit.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Object[] { reportData.get("disenrollTechnicianID") }, 9, false);
			}
			sq.setCriteria(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return sq;
	}

	/**
	 * Combines the enrollment-status criterion with the enrollment-type criterion. If neither
	 * status flag is set, both are assumed. Both flags give REGISTRATION_STATUS 1 only, and a
	 * single flag adds an IS_PARTIALLY_ENROLLED test. A null or non-positive type value is
	 * replaced by the default before the type criterion is built. When that returns null, the
	 * status criterion is used alone.
	 */
	public static Criteria getAllStatusSelectedEnrollmentTypesCrit(Long selectedEnrollmentTypes, JSONObject reportData) {
		Criteria finalCriteria = null;
		try {
			boolean selectFullyEnrolledUsers = reportData.optBoolean("SELECT_FULLY_ENROLLED_USERS", false);
			boolean selectPartiallyEnrolledUsers = reportData.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS", false);
			if (selectFullyEnrolledUsers == false && selectPartiallyEnrolledUsers == false) {
				selectPartiallyEnrolledUsers = true;
				selectFullyEnrolledUsers = true;
			}
			if (selectedEnrollmentTypes == null || selectedEnrollmentTypes <= 0) {
				selectedEnrollmentTypes = 2097150L;
			}
			if (selectFullyEnrolledUsers && selectPartiallyEnrolledUsers) {
				finalCriteria = getCriteriaForEnrolledUsers();
			} else if (selectPartiallyEnrolledUsers) {
				finalCriteria = getCriteriaForPartiallyEnrolledUsers();
			} else {
				finalCriteria = getCriteriaForFullyEnrolledUsers();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllStatusSelectedEnrollmentTypesCrit method", e);
		}
		Criteria enrollmentTypeCrit = getSelectedEnrollmentTypesCrit(selectedEnrollmentTypes);
		return (enrollmentTypeCrit != null) ? (enrollmentTypeCrit.and(finalCriteria)) : finalCriteria;
	}

	/**
	 * Matches every user whose REGISTRATION_STATUS is 1, whatever their partial flag.
	 */
	public static Criteria getCriteriaForEnrolledUsers() {
		return new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), Integer.valueOf(1), 0);
	}

	/**
	 * Adds IS_PARTIALLY_ENROLLED = 0 to the enrolled test.
	 */
	public static Criteria getCriteriaForFullyEnrolledUsers() {
		return getCriteriaForEnrolledUsers().and(new Criteria(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"), Integer.valueOf(0), 0));
	}

	/**
	 * Adds IS_PARTIALLY_ENROLLED = 1 to the enrolled test.
	 */
	public static Criteria getCriteriaForPartiallyEnrolledUsers() {
		return getCriteriaForEnrolledUsers().and(new Criteria(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"), Integer.valueOf(1), 0));
	}

	/**
	 * Builds an OR of per-type criteria for every id in ENROLLMENT_TYPE_IDS whose bits are all
	 * contained in the selection. 0x1ffffeL equals 2097150L, so when every bit of that mask is
	 * selected, no criterion is built and null is returned. For a selection of 6, ids 2 or 4 would
	 * match and 8 would not.
	 */
	public static Criteria getSelectedEnrollmentTypesCrit(Long selectedEnrollTypes) {
		Criteria crit = null;
		try {
			if ((selectedEnrollTypes & 0x1ffffeL) != 2097150L) {
				for (long typeId : ENROLLMENT_TYPE_IDS) {
					// The id equal to the whole mask is never turned into a criterion of its own.
					if (((typeId & selectedEnrollTypes) == typeId) && typeId != 2097150L) {
						if (crit == null) {
							crit = getenrollmentTypeCrit(typeId);
						} else {
							crit = crit.or(getenrollmentTypeCrit(typeId));
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Excepiton in getSelectedEnrollmentTypesCrit method ", e);
		}
		return crit;
	}

	/**
	 * Matches users whose ENROLLMENT_TYPE, combined with the id through the AND_OPERATOR function,
	 * equals the id. This means every bit of the id must be set. ENROLLMENT_TYPE 14 matches id 4
	 * (14 & 4 = 4) but not id 1 (14 & 1 = 0).
	 */
	public static Criteria getenrollmentTypeCrit(long selEnrollmentType) {
		Criteria enrollmentTypeCrit = null;
		try {
			Column enrollmentType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), selEnrollmentType });
			enrollmentType.setType(-5);
			enrollmentTypeCrit = new Criteria(enrollmentType, Long.valueOf(selEnrollmentType), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enrollmentTypeCrit;
	}

	/**
	 * Matches each uploaded value against the map in the first element of enrolledUsersList, as
	 * built by getEnrolledUsersListForDisenroll, whose keys compare case-insensitively. A value
	 * mapped to several users is a conflict; one mapped to exactly one user selects that user
	 * once; an unknown value is non-enrolled. The sorted names and per-user parameters are stored
	 * in the session, and the first 25 are put into result with the counts.
	 */
	public static JSONObject getUsersForDisenrollment(HttpServletRequest request, String disenrollAttribute, List csvData, List enrolledUsersList, String domainName) {
		JSONObject result = new JSONObject();
		try {
			JSONObject userParamMap = new JSONObject();
			JSONObject conflictData = new JSONObject();
			List usersToBeDisEnrolled = new ArrayList();
			List nonEnrolledData = new ArrayList();
			// The AD attribute list is checked first, and replaced by the non-AD list for non-AD
			// domains.
			int attributeIndex = Arrays.asList(DISENROLL_ATTRIBUTES).indexOf(disenrollAttribute);
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			if (CommonUtil.isNonADDomain(domainName)) {
				attributeIndex = Arrays.asList(ADSSP_DISENROLL_ATTRIBUTES).indexOf(disenrollAttribute);
				// The default admin account is reported as a conflict instead of being disenrolled
				if (csvData.contains("admin") && !isLocalUserDomain) {
					conflictData.put("admin", new ArrayList());
				}

			}
			if (attributeIndex != -1) {
				for (int i = 0; i < csvData.size(); i++) {
					String csvValue = (String) csvData.get(i);
					// enrolledUsersList must be non-empty with a TreeMap as its first element.
					TreeMap<String, ArrayList> enrolledUsersObject = (TreeMap<String, ArrayList>) enrolledUsersList.get(0);

					// A value already recorded as conflicting or non-enrolled is not examined
					// again, so duplicates in the upload are reported once.
					if (!conflictData.has(csvValue) && !nonEnrolledData.contains(csvValue)) {
						if (enrolledUsersObject.containsKey(csvValue)) {
							if ((enrolledUsersObject.get(csvValue) != null) && (enrolledUsersObject.get(csvValue).size() > 1)) {
								// The conflict entry gets its own copy of the matching names.
								conflictData.put(csvValue, new ArrayList(enrolledUsersObject.get(csvValue)));
							} else if ((enrolledUsersObject.get(csvValue) != null) && (enrolledUsersObject.get(csvValue).size() == 1)) {
								ArrayList samValues = enrolledUsersObject.get(csvValue);
								String samName = (String) samValues.get(0);

								// The value maps to exactly one user
								if (usersToBeDisEnrolled.contains(samName)) {
									JSONObject userParams = (JSONObject) userParamMap.get(samName);
									// Update the user's entry only if the value differs from the one already stored
									boolean flag = false;
									for (int l = 0; l < userParams.length(); l++) {
										if (userParams.optString(disenrollAttribute, null).equalsIgnoreCase(csvValue)) {
											flag = true;
											break;
										}
									}
									if (!flag) {
										if (!disenrollAttribute.equalsIgnoreCase(DISENROLL_ATTRIBUTES[0])) {
											userParams.put("SAM_ACCOUNT_NAME", samName);
										}
										userParams.put(disenrollAttribute, csvValue);
										userParams.put("IS_SELECTED", true);
									}
								} else {
									// A user is added to the disenroll list the first time any of
									// their values matches. The entry holds the matched value and
									// IS_SELECTED true, plus SAM_ACCOUNT_NAME unless the attribute
									// is the first of DISENROLL_ATTRIBUTES.
									usersToBeDisEnrolled.add(samName);
									JSONObject userParams = new JSONObject();
									if (!disenrollAttribute.equalsIgnoreCase(DISENROLL_ATTRIBUTES[0])) {
										userParams.put("SAM_ACCOUNT_NAME", samName);
									}
									userParams.put(disenrollAttribute, csvValue);
									userParams.put("IS_SELECTED", true);
									userParamMap.put(samName, userParams);
								}
							}
						} else {
							nonEnrolledData.add(csvValue);
						}
					}
				}
			}
			// The default admin account is never disenrolled
			if (CommonUtil.isADSSPDomain(domainName) && usersToBeDisEnrolled.contains("admin")) {
				usersToBeDisEnrolled.remove("admin");
				userParamMap.remove("admin");
			}
			if (usersToBeDisEnrolled.size() > 0) {
				// The session keeps this sorted list itself, so any page taken from it with
				// getDisEnrolledUsers follows the same order.
				Collections.sort(usersToBeDisEnrolled);
				request.getSession().setAttribute("DISENROLL_USERS_SAM_NAMES", usersToBeDisEnrolled);
				request.getSession().setAttribute("DISENROLL_USERS_OBJECT", userParamMap);
				// The first page covers indices 0 to 24, since END_INDEX is exclusive.
				getDisEnrolledUsers(usersToBeDisEnrolled, userParamMap, result, new JSONObject().put("START_INDEX", 0).put("END_INDEX", 25));
			} else {
				// With nobody to disenroll, only the status key is set, and the session is left
				// untouched.
				result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.no_enrolled_users");
			}
			result.put("CONFLICT_DATA", conflictData);
			result.put("NON_ENROLLED_DATA", nonEnrolledData);
			result.put("TOTALCOUNT", usersToBeDisEnrolled.size());
			// The conflict count adds conflicting values and non-enrolled values together.
			result.put("CONFLICT_DATA_SIZE", conflictData.length() + nonEnrolledData.size());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
		}
		return result;
	}

	/**
	 * Sends the given names to the log forwarder in batches of 300 per message, each with domain,
	 * action, current time and status. j is the exclusive end of the current batch. 650 names give
	 * three messages, covering 0–299, 300–599 and 600–649. An empty array sends nothing.
	 */
	public static void writeDisEnrollDataToLog(String domainName, Object[] usersToBeDisEnrolled, String action, String status) {
		try {
			System.currentTimeMillis();
			TimeZoneUtil.getPresentDateTime(new JSONObject(), null);
			int i = 0;
			int j = 300;
			while (i < usersToBeDisEnrolled.length) {
				JSONArray jsonArray = new JSONArray();
				int k = 0;
				for (; (i < usersToBeDisEnrolled.length) && (i < j); i++) {
					jsonArray.put(k++, usersToBeDisEnrolled[i]);
				}
				JSONObject jsonLog = new JSONObject();
				jsonLog.put("DOMAIN_NAME", domainName);
				jsonLog.put("USERS_LIST", jsonArray.toString());
				jsonLog.put("ACTION_NAME", action);
				jsonLog.put("TIME", System.currentTimeMillis());
				jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(), null));
				jsonLog.put("STATUS", status);
				LogForwarderAPI.getInstance().sendMessage(jsonLog);
				j += 300;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the selected type ids into one value. When the all-types value appears, it is added and
	 * the loop stops, so later ids are ignored; [2097150, 8] gives 2097150. Addition matches a
	 * bitwise OR only for ids sharing no bits, and a repeated id is counted twice, so [4, 4] gives
	 * 8.
	 */
	public static long getSelectedEnrollmentTypes(long[] selectedEnrollmentTypeArr) {
		long selectedEnrollmentType = 0;
		for (int i = 0; i < selectedEnrollmentTypeArr.length; i++) {
			if (selectedEnrollmentTypeArr[i] == 2097150L) {
				selectedEnrollmentType += 2097150L;
				break;
			}
			selectedEnrollmentType += selectedEnrollmentTypeArr[i];
		}
		return selectedEnrollmentType;
	}

	/**
	 * Resets both status flags to false, then sets each given status name to true as a key of
	 * requestObj. Only the names SELECT_PARTIALLY_ENROLLED_USERS and SELECT_FULLY_ENROLLED_USERS
	 * are read back by getAllStatusSelectedEnrollmentTypesCrit, which treats both false as both
	 * selected.
	 */
	public static void setSelectedEnrollmentTypes(String[] selectedEnrollmentStatusArr, JSONObject requestObj) {
		try {
			requestObj.put("SELECT_PARTIALLY_ENROLLED_USERS", false);
			requestObj.put("SELECT_FULLY_ENROLLED_USERS", false);
			for (int i = 0; i < selectedEnrollmentStatusArr.length; i++) {
				requestObj.put(selectedEnrollmentStatusArr[i], true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists enrollment types as CLIENT_VALUE name and SERVER_VALUE id pairs, leaving out ids
	 * passed in authsToExeclude. The id and name arrays are chosen by domain kind (ADSSP, local
	 * user, otherwise AD) and are paired by index, so each chosen pair must have equal length.
	 */
	public static JSONArray getEnrollmentFilterOptions(String domainName, Long... authsToExeclude) {
		JSONArray enrollmentTypeOptions = new JSONArray();
		try {
			// contains works on the autoboxed long because the excluded ids are Long values.
			List<Long> autoEnrollmentAuthList = Arrays.asList(authsToExeclude);
			long[] enrollmentAuthIdsList = CommonUtil.isADSSPDomain(domainName) ? SSP_ENROLLMENT_TYPE_IDS : CommonUtil.isLocalUserDomain(domainName) ? LOCAL_USER_ENROLLMENT_TYPE_IDS : ENROLLMENT_TYPE_IDS;
			String[] enrollmentTypeNamesList = CommonUtil.isADSSPDomain(domainName) ? SSP_ENROLLMENT_TYPE_NAMES : CommonUtil.isLocalUserDomain(domainName) ? LOCAL_USER_ENROLLMENT_TYPE_NAMES : ENROLLMENT_TYPE_NAMES;
			for (int i = 0; i < enrollmentAuthIdsList.length; i++) {
				if (!autoEnrollmentAuthList.contains(enrollmentAuthIdsList[i])) {
					JSONObject enrollmentType = new JSONObject();
					enrollmentType.put("CLIENT_VALUE", enrollmentTypeNamesList[i]);
					enrollmentType.put("SERVER_VALUE", enrollmentAuthIdsList[i]);
					enrollmentTypeOptions.put(enrollmentType);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception In getEnrollmentFilterOptions ::", e);
		}
		return enrollmentTypeOptions;
	}

	/**
	 * Fills the shared static disenrollSampleData once. For each attribute it holds a header label
	 * followed by two sample values. It returns that list for the given attribute, or null for an
	 * unknown attribute or on failure.
	 */
	public static JSONArray getDisenrollHeaderData(String disenrollAttribute) {
		try {
			if (disenrollSampleData == null) {
				disenrollSampleData = new JSONObject();
				disenrollSampleData.put(DISENROLL_ATTRIBUTES[0], Arrays.asList(new String[] { "sAMAccountName", "Jordan", "Casey" }));
				disenrollSampleData.put(DISENROLL_ATTRIBUTES[1], Arrays.asList(new String[] { "mobile", "5550100001", "5550100002" }));
				disenrollSampleData.put(DISENROLL_ATTRIBUTES[2], Arrays.asList(new String[] { "mail", "jordan@mail.example", "casey.lee@mail.example" }));
				disenrollSampleData.put(DISENROLL_ATTRIBUTES[3], Arrays.asList(new String[] { "secondaryEmail", "jordan@mail.example", "casey.lee@mail.example" }));
				disenrollSampleData.put(DISENROLL_ATTRIBUTES[4], Arrays.asList(new String[] { "secondaryMobile", "5550100003", "5550100004" }));
				disenrollSampleData.put(ADSSP_DISENROLL_ATTRIBUTES[0], Arrays.asList(new String[] { "NAME", "Jordan", "Casey" }));
			}
			if (!disenrollSampleData.has(disenrollAttribute)) {
				return null;
			}
			// The cast holds because JSONObject.put wraps a Collection as a JSONArray.
			return (JSONArray) disenrollSampleData.get(disenrollAttribute);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the login names of the domain with REGISTRATION_STATUS 1. The names are read from
	 * the DataObject that the persistence layer fetches for the same query.
	 */
	public static String[] getEnrolledUsers(String domainName) {
		String[] users = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), new Integer(1), 0));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 2));
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			logger.log(Level.INFO, "getEnrolledUsers method called");
			dataSet = relApi.executeQuery(sq, connection);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				ArrayList list = new ArrayList();
				Iterator it = obj.getRows("AaaLogin");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					list.add((String) r.get("NAME"));
				}
				users = (String[]) (String[]) list.toArray(new String[list.size()]);
				logger.log(Level.INFO, "getEnrolledUsers method ends with count :: " + list.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		// The result is never null; with no users or on failure, it is a one-element array holding
		// "".
		if (users == null) {
			users = new String[] { "" };
		}
		return users;
	}

	/**
	 * Returns the OBJECT_GUID of every users-table row that also has an entry in
	 * StaleAccountUsers. No stale users gives an empty array; the one-element array holding ""
	 * appears only when an exception prevents the array from being built.
	 */
	public static String[] getStaleUsers(String usersTable) {
		String[] staleusers = null;
		ArrayList staleList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("StaleAccountUsers"));
			Join j = new Join(Table.getTable("StaleAccountUsers"), Table.getTable(usersTable), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			sq.addSelectColumn(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			sq.addJoin(j);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(usersTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					staleList.add((String) r.get("OBJECT_GUID"));
				}
			}
			staleusers = (String[]) (String[]) staleList.toArray(new String[staleList.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (staleusers == null) {
			staleusers = new String[] { "" };
		}
		return staleusers;
	}

	/**
	 * Same as getStaleUsers but returns each matched user's DN_STRING. An empty match gives an
	 * empty array, and a failure gives a one-element array holding "".
	 */
	public static String[] getStaleUsersDN(String usersTable) {
		String[] staleusers = null;
		ArrayList staleList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("StaleAccountUsers"));
			Join j = new Join(Table.getTable("StaleAccountUsers"), Table.getTable(usersTable), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			sq.addSelectColumn(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(usersTable, "DN_STRING"));
			sq.addJoin(j);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(usersTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					staleList.add((String) r.get("DN_STRING"));
				}
			}
			staleusers = (String[]) (String[]) staleList.toArray(new String[staleList.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (staleusers == null) {
			staleusers = new String[] { "" };
		}
		return staleusers;
	}

	/**
	 * Counts the rows of the base enrollment query that belong to the given account names. The
	 * count goes on the NAME column for non-AD domains and on USERS_TABLE_COLUMNS[0] of the users
	 * table for AD domains. It returns 0 when no row comes back or the query fails.
	 */
	public static int getNoOfDomainUserInResult(String domainName, Object[] samAccountNames, JSONObject reportData) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selectQuery = null;
			String domainUserTable = "";
			Boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
			if (isNonADDomain) {
				domainUserTable = "AaaLogin";
				selectQuery = getSQForADSSPEnrolledUsers(reportData);
			} else {
				domainUserTable = DomainUtil.getDomainUserTableName(domainName);
				selectQuery = getSQForEnrolledUsers(domainUserTable, reportData);
			}
			Column countColumn = Column.getColumn(null, "*");
			selectQuery.addSelectColumn(countColumn.count());
			Criteria crit = null;
			if (isNonADDomain) {
				crit = selectQuery.getCriteria().and(new Criteria(Column.getColumn(domainUserTable, "NAME"), samAccountNames, 8, false));
				crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
			} else {
				crit = selectQuery.getCriteria().and(new Criteria(Column.getColumn(domainUserTable, USERS_TABLE_COLUMNS[0]), samAccountNames, 8, false));
			}
			selectQuery.setCriteria(crit);
			connection = (RelationalAPI.getInstance()).getConnection();
			dataSet = (RelationalAPI.getInstance()).executeQuery(selectQuery, connection);
			if (!dataSet.next()) {
				return 0;
			}
			return (Integer) dataSet.getValue(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return 0;
	}

	/**
	 * Copies the slice from START_INDEX up to END_INDEX, bounded by the list size, into result.
	 * The names go into ORDERED_SAM_ACCOUNT_NAMES and a name-to-parameters object into
	 * USERS_TO_BE_DISENROLLED. START 25 and END 50 with 30 users give indices 25–29. Missing
	 * indices read as 0, so the page is empty.
	 */
	public static void getDisEnrolledUsers(List usersToBeDisEnrolled, JSONObject userParamMap, JSONObject result, JSONObject navigationParams) {
		try {
			ArrayList usersToBeDisEnrolledNamesList = new ArrayList();
			JSONObject usersToBeDisEnrolledNamesProp = new JSONObject();
			for (int i = navigationParams.optInt("START_INDEX"); (i < navigationParams.optInt("END_INDEX")) && (i < usersToBeDisEnrolled.size()); i++) {
				String disEnrollSamName = (String) usersToBeDisEnrolled.get(i);
				usersToBeDisEnrolledNamesList.add(disEnrollSamName);
				usersToBeDisEnrolledNamesProp.put(disEnrollSamName, userParamMap.get(disEnrollSamName));
			}
			result.put("ORDERED_SAM_ACCOUNT_NAMES", usersToBeDisEnrolledNamesList);
			result.put("USERS_TO_BE_DISENROLLED", usersToBeDisEnrolledNamesProp);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getDisEnrolledUsers :: ", e);
		}
	}

	/**
	 * Pairs usersList[i] with usersIsSelectedArr[i] up to the shorter length, and sets IS_SELECTED
	 * in place on that user's parameter object, such as the one kept in the session. A name with
	 * no entry raises an exception that is logged, and the remaining entries are left unchanged.
	 */
	public static void setSelectedUsers(JSONObject usersToBeDisEnrolledObject, JSONArray usersList, JSONArray usersIsSelectedArr) {
		try {
			for (int i = 0; (i < usersList.length()) && (i < usersIsSelectedArr.length()); i++) {
				JSONObject usersProp = usersToBeDisEnrolledObject.optJSONObject(usersList.getString(i));
				usersProp.put("IS_SELECTED", usersIsSelectedArr.getBoolean(i));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setSelectedUsers :: ", e);
		}
	}

	/**
	 * Maps each enrolled account name of the domain to its ENROLLMENT_TYPE. An empty userNames
	 * array returns every account in the domain. For AD domains the users-table join keeps only
	 * accounts that have a users-table row. A name returned twice keeps the later value.
	 */
	public static JSONObject getUsersEnrollmentTypeValue(String[] userNames, String domainName) {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject usersVsEnrollmentType = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
			selectQuery.addJoin(new Join(Table.getTable("SSPUserPropertyMap"), Table.getTable("AaaLogin"), new String[] { "USER_LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
			if (CommonUtil.isADDomain(domainName)) {
				String usersTable = DomainUtil.getDomainUserTableName(domainName);
				selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTable), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, 2));
			}
			selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
			if (userNames.length > 0) {
				selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, 8, false)));
			}
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"));
			connection = (RelationalAPI.getInstance()).getConnection();
			dataSet = (RelationalAPI.getInstance()).executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				usersVsEnrollmentType.put(dataSet.getAsString(1), dataSet.getAsLong(2));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUsersEnrollmentTypeValue :: ", e);
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return usersVsEnrollmentType;
	}
}
