/*
 * Manages Windows workgroup rows in ELAWorkgroupConfiguration: adding, reading, changing
 * credentials, listing, deleting and restarting discovery. Some reads join the credentials table
 * and throw when nothing matches; others read the table directly, log any error and return empty
 * results. Credentials are stored only as an id, which ADSDomainHandler.getCredentialId returns
 * for a username, password and workgroup name. Deletion is refused while network nodes still
 * reference the workgroup. Otherwise it cancels the workgroup's discovery, removes the row and
 * requests a host database sync. Data-access failures become BaseStatusCode errors with fixed
 * numeric codes.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers;

import static com.calvodex.itsf.common.settings.domainconfig.workgroups.constants.WorkgroupDiscoveryConstants.WINDOWS_WORKGROUP_CONFIGURATION;
import static com.calvodex.itsf.common.settings.domainconfig.workgroups.constants.WorkgroupDiscoveryConstants.WINDOWS_WORKGROUP_DISCOVERY;
import static com.calvodex.itsf.common.settings.domainconfig.workgroups.constants.WorkgroupDiscoveryConstants.WORKGROUP_COMPUTERS;
import static com.calvodex.itsf.common.settings.domainconfig.workgroups.constants.WorkgroupDiscoveryConstants.WORKGROUP_NAME;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.constants.WorkgroupDiscoveryConstants;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for workgroup elements
 */

public class WorkgroupHandler {
	private static final Logger LOGGER = Logger.getLogger(WorkgroupHandler.class.getName());

	/**
	 * Reads the WORKGROUP_NAME, USERNAME, PASSWORD and IS_AUTH_REQUIRED properties. A missing
	 * IS_AUTH_REQUIRED value, or any value other than "true" (case-insensitive), parses as false.
	 */
	public static void updateWorkgroup(Properties properties) throws BaseStatusCode {
		try {
			String workgroupName = properties.getProperty(WORKGROUP_NAME);
			String username = properties.getProperty("USERNAME");
			String password = properties.getProperty("PASSWORD");
			Boolean authenticationRequired = Boolean.parseBoolean(properties.getProperty("IS_AUTH_REQUIRED"));

			Row row = new Row(WINDOWS_WORKGROUP_CONFIGURATION);
			row.set(WORKGROUP_NAME, workgroupName);
			// Existence check before the update. An unknown name throws status 7430, the same code
			// this method uses for data-access failures.
			DataObject dataObject = PersistenceHandler.getPersistence().get(WINDOWS_WORKGROUP_CONFIGURATION, row);

			if (dataObject.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(7430);
			}

			UpdateQuery updateQuery = new UpdateQueryImpl(WINDOWS_WORKGROUP_CONFIGURATION);
			updateQuery.setCriteria(new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, WORKGROUP_NAME), workgroupName, 0));
			updateQuery.setUpdateColumn("IS_AUTHENTICATION_REQUIRED", authenticationRequired);

			// When authentication is off, only the flag is written and the stored CREDENTIAL_ID is
			// left as it was.
			if (authenticationRequired) {
				Long credentialId = ADSDomainHandler.getCredentialId(username, password, workgroupName);
				updateQuery.setUpdateColumn("CREDENTIAL_ID", credentialId);
			}
			PersistenceHandler.getPersistenceLite().update(updateQuery);

		}
		catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7430);
		}
	}

	/**
	 * Logs an unknown name and returns null instead of throwing. Otherwise it returns the
	 * WORKGROUP_ID of the first matching row.
	 */
	public static Long getWorkgroupID(String workgroupName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, WORKGROUP_NAME), workgroupName, 0);
		DataObject dobj = PersistenceHandler.getPersistence().get(WINDOWS_WORKGROUP_CONFIGURATION, crit);
		if (dobj.isEmpty()) {
			LOGGER.info("Unknown Workgroup  : " + workgroupName);
			return null;
		}
		return (Long) dobj.getFirstValue(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_ID");
	}

	/**
	 * Removes configuration details for a Windows workgroup
	 *
	 * @param workgroupId
	 * @throws Exception
	 */

	public static void deleteWorkgroup(Long workgroupId) throws Exception {
		Persistence persistenceLite = PersistenceHandler.getPersistenceLite();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), workgroupId, 0);
			DataObject dataObject = persistenceLite.get("ELANetworkNodeInfo", criteria);
			// Any ELANetworkNodeInfo row with this workgroup id blocks deletion with status 7941,
			// before anything is changed.
			if (!dataObject.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(7941);
			}
			Row row = new Row(WINDOWS_WORKGROUP_CONFIGURATION);
			row.set("WORKGROUP_ID", workgroupId);
			// The details are read before the delete because the name is needed to cancel
			// discovery. For an unknown id this throws status 7940, and nothing is cancelled or
			// deleted.
			JSONObject workgroupDetails = getWorkgroupDetails(workgroupId);
			// remove workgroup details from deq
			ImplProvider.getDiscoveryImpl().cancelDiscovery(workgroupDetails.getString("WORKGROUP_NAME"));
			// finally remove from database
			persistenceLite.delete(row);
			// call hostdb sync
			ImplProvider.getHostDBImpl().synchronizeNow("Syncing deleted workgroups with Log360");
		}
		catch (DataAccessException e) {
			// A DataAccessException from any step above is reported as status 7429.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}
	/**
	 * Returns configuration details for the given workgroup
	 *
	 * @param workgroupId
	 * @throws Exception
	 */
	public static JSONObject getWorkgroupDetails(Long workgroupId) throws Exception {
		// Lookup by id; it shares the joined query and the not-found behaviour of the private
		// overload.
		Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_ID"), workgroupId, 0);
		return getWorkgroupDetails(criteria);
	}

	public static JSONObject getWorkgroupDetails(String workgroupName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_NAME"), workgroupName, 0);
		return getWorkgroupDetails(criteria);

	}

	/**
	 * Joins the credentials table on CREDENTIAL_ID so that the result can carry USER_NAME. The
	 * resulting JSON keys are bare column names with no table prefix.
	 */
	private static JSONObject getWorkgroupDetails(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(WINDOWS_WORKGROUP_CONFIGURATION));
		selectQuery.addJoin(
				new Join(WINDOWS_WORKGROUP_CONFIGURATION, ADSDomainHandler.credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));
		selectQuery.setCriteria(criteria);
		ArrayList<Column> columnList = new ArrayList<Column>();
		columnList.add(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_ID"));
		columnList.add(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_NAME"));
		columnList.add(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "IS_AUTHENTICATION_REQUIRED"));
		columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"));
		columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "USER_NAME"));
		selectQuery.addSelectColumns(columnList);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_ID"), true));
		// Only the first returned row is used, and ascending WORKGROUP_ID order decides which row
		// that is when the criteria match several.
		LinkedList<HashMap<Column, Object>> result = DBDataSource.getRows(selectQuery, 0, 1);
		JSONObject workGroupDetails = new JSONObject();
		if (result.size() > 0) {
			HashMap<Column, Object> hashMap = result.getFirst();
			Set<Column> keySet = hashMap.keySet();
			for (Column column : keySet) {
				workGroupDetails.put(column.getColumnName(), hashMap.get(column));
			}
			return workGroupDetails;

		}
		else {
			// No match throws status 7940; the public overloads never return an empty object.
			throw BaseStatusCode.getBaseStatusCode(7940);
		}

	}

	/**
	 * Starts the workgroup discovery again
	 */
	public static boolean reloadWorkgroupDetails() throws BaseStatusCode {
		try {
			// Any exception while starting discovery becomes status 7432; on success the method
			// always returns true.
			DiscoveryHandler.startWorkGroupDiscovery(true);
		}
		catch (Exception e) {
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
		return (true);
	}

	/**
	 * Rediscovers the computers of the workgroup with the given id
	 *
	 * @param workgroupId
	 */
	public static boolean reloadWorkgroupDevices(Long workgroupId) throws BaseStatusCode {
		try {
			// The id is turned into a name through the joined lookup, so an unknown id also ends
			// as status 7432. The two trailing constants are the workgroup-computers and
			// Windows-workgroup discovery codes.
			DiscoveryHandler.startWindowsObjectDiscovery(getWorkgroupDetails(workgroupId).get(WORKGROUP_NAME).toString(), true, true, WORKGROUP_COMPUTERS,
					WINDOWS_WORKGROUP_DISCOVERY);
		}
		catch (Exception e) {
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
		return (true);
	}

	/**
	 * Returns the id, name, path and auth flag as strings and skips null columns. An unknown name,
	 * or a logged exception, gives an empty object.
	 */
	public static JSONObject getWorkGroupDetailsJSON(String workgroup) {
		JSONObject workgrpDetails = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, WORKGROUP_NAME), workgroup, 0);
		try {
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(WINDOWS_WORKGROUP_CONFIGURATION, criteria);
			if (!dobj.isEmpty() && dobj.containsTable(WINDOWS_WORKGROUP_CONFIGURATION)) {
				Row row = dobj.getFirstRow(WINDOWS_WORKGROUP_CONFIGURATION);
				if (row.get("WORKGROUP_ID") != null) {
					workgrpDetails.put("WORKGROUP_ID", row.get("WORKGROUP_ID").toString());
				}
				if (row.get("WORKGROUP_NAME") != null) {
					workgrpDetails.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME").toString());
				}
				if (row.get("WORKGROUP_PATH") != null) {
					workgrpDetails.put("WORKGROUP_PATH", row.get("WORKGROUP_PATH").toString());
				}
				if (row.get("IS_AUTHENTICATION_REQUIRED") != null) {
					workgrpDetails.put("IS_AUTHENTICATION_REQUIRED", row.get("IS_AUTHENTICATION_REQUIRED").toString());
				}
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return workgrpDetails;
	}

	/**
	 * Reads the table directly without the credentials join and returns every column of the first
	 * row. A missing row or an error gives an empty object instead of status 7940.
	 */
	public static JSONObject getWorkGroupDetails(Long workgroup) {
		JSONObject workgroupDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_ID"), workgroup, 0);
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(WINDOWS_WORKGROUP_CONFIGURATION, criteria);
			Row row = dobj.getFirstRow(WINDOWS_WORKGROUP_CONFIGURATION);
			if (row == null) {
				return workgroupDetails;
			}
			return row.getAsJSON();
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return workgroupDetails;
	}

	/*
	 * Get the workgroup details
	 */
	public static Properties getWorkGroupDetails(String workgroup) {
		Properties workgrpDetails = new Properties();
		Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_NAME"), workgroup, 0);
		try {
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(WINDOWS_WORKGROUP_CONFIGURATION, criteria);
			if (!dobj.isEmpty() && dobj.containsTable(WINDOWS_WORKGROUP_CONFIGURATION)) {
				Row row = dobj.getFirstRow(WINDOWS_WORKGROUP_CONFIGURATION);
				if (row.get("CREDENTIAL_ID") != null) {
					JSONObject credential = ADSDomainHandler.getCredential((Long) row.get("CREDENTIAL_ID"));
					if (credential != null) {
						if (credential.has("USER_NAME")) {
							workgrpDetails.setProperty("USERNAME", credential.getString("USER_NAME"));
						}
						if (credential.has("PASSWORD")) {
							workgrpDetails.setProperty("PASSWORD", credential.getString("PASSWORD"));
						}
					}
				}
				if (row.get("WORKGROUP_ID") != null) {
					workgrpDetails.setProperty("WORKGROUP_ID", row.get("WORKGROUP_ID").toString());
				}
				if (row.get("WORKGROUP_NAME") != null) {
					workgrpDetails.setProperty("WORKGROUP_NAME", row.get("WORKGROUP_NAME").toString());
				}
				if (row.get("WORKGROUP_PATH") != null) {
					workgrpDetails.setProperty("WORKGROUP_PATH", row.get("WORKGROUP_PATH").toString());
				}
				if (row.get("IS_AUTHENTICATION_REQUIRED") != null) {
					workgrpDetails.setProperty("IS_AUTHENTICATION_REQUIRED", row.get("IS_AUTHENTICATION_REQUIRED").toString());
				}
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return workgrpDetails;
	}

	/**
	 * Inserts only when no row has this name; an existing row is not changed. Returns true both
	 * when the row is added and when it already exists, and false only after a logged exception.
	 */
	public static boolean checkAndADDWorkgroupDetails(Properties workgroupDetails) {
		boolean status = false;
		String workGroupName = workgroupDetails.getProperty("WORKGROUP_NAME");
		LOGGER.info("Started configuration for workgroup : " + workGroupName);
		try {
			Criteria criteria = new Criteria(Column.getColumn(WINDOWS_WORKGROUP_CONFIGURATION, "WORKGROUP_NAME"), workGroupName, 0);
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(WINDOWS_WORKGROUP_CONFIGURATION, criteria);
			if (dobj.isEmpty()) {
				// add new row
				Row row = createWorkGroupRow(workgroupDetails);
				// The fetched DataObject is empty here, so adding the row and updating it inserts
				// exactly one new workgroup.
				dobj.addRow(row);
				PersistenceHandler.getPersistenceLite().update(dobj);
				status = true;
			}
			else {
				status = true;
				LOGGER.info("Selected workgroup already exists");
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return status;
	}

	/**
	 * The auth flag must equal "true" (case-insensitive). Any other value leaves both
	 * IS_AUTHENTICATION_REQUIRED and CREDENTIAL_ID unset on the new row.
	 */
	private static Row createWorkGroupRow(Properties workgroupDetails) {
		String workGroupName = workgroupDetails.getProperty("WORKGROUP_NAME");
		Row row = new Row(WINDOWS_WORKGROUP_CONFIGURATION);
		row.set("WORKGROUP_NAME", workGroupName);
		row.set("WORKGROUP_PATH", workgroupDetails.getProperty("WORKGROUP_PATH"));
		if (workgroupDetails.containsKey("IS_AUTHENTICATION_REQUIRED")
				&& workgroupDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("TRUE")) {
			row.set("IS_AUTHENTICATION_REQUIRED", Boolean.TRUE);
			String userName = workgroupDetails.getProperty("USERNAME");
			String password = workgroupDetails.getProperty("PASSWORD");
			Long credentialId = ADSDomainHandler.getCredentialId(userName, password, workGroupName);
			row.set("CREDENTIAL_ID", credentialId);
		}
		// Called before the insert, so the first workgroup stored becomes the default.
		Boolean isDefault = checkISDefaultWorkgroup();
		LOGGER.info("Isdefault workgroup : + " + isDefault);
		row.set("IS_DEFAULT_WORKGROUP", isDefault);
		// Starts with the same success key that getDomainStatus turns into STATUS_CODE 0.
		row.set("STATUS_MESSAGE", "ads.domain_confg.native.success");
		return row;
	}

	/**
	 * Counts every row, since the criteria are null. Example: count 0 returns TRUE and count 3
	 * returns FALSE. If counting throws, the error is logged and TRUE is returned.
	 */
	private static Boolean checkISDefaultWorkgroup() {
		Boolean result = Boolean.TRUE;
		try {
			int count = ImplProvider.getDBUtilImpl().getCountInt(WINDOWS_WORKGROUP_CONFIGURATION, null);
			LOGGER.info("Existing workgroups count : " + count);
			if (count > 0) {
				result = Boolean.FALSE;
			}
		}
		catch (Exception xp) {
			LOGGER.log(Level.SEVERE, xp.getMessage(), xp);
		}
		return result;
	}

	/**
	 * Returns information for all workgroups present in the database
	 *
	 * @throws BaseStatusCode
	 */

	public static JSONArray getAllWorkGroup() throws BaseStatusCode {
		// Selects only the id and name of every workgroup; an empty table gives an empty array.
		Table table = Table.getTable(WINDOWS_WORKGROUP_CONFIGURATION);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
		selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), WorkgroupDiscoveryConstants.WINDOWS_WORKGROUP_DELETE_CRITERIA_COLUMN));
		selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "WORKGROUP_NAME"));

		JSONArray workgroupJsonArray = new JSONArray();
		try {
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
			Iterator<?> rowIterator = dataObject.getRows(table.getTableName());
			while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				JSONObject newDomainObject = new JSONObject();
				newDomainObject.put(WorkgroupDiscoveryConstants.WINDOWS_WORKGROUP_DELETE_CRITERIA_COLUMN, row.get(WorkgroupDiscoveryConstants.WINDOWS_WORKGROUP_DELETE_CRITERIA_COLUMN));
				newDomainObject.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
				workgroupJsonArray.put(newDomainObject);
			}
			return workgroupJsonArray;
		}
		catch (DataAccessException e) {
			// Database read failures are reported as status 7429, the same code deleteWorkgroup
			// uses.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		catch (JSONException e) {
			// Failures while building the JSON are reported separately as status 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
