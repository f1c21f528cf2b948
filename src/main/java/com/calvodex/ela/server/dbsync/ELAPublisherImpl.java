/*
 * Turns persisted table changes into sync events for hosts, domains, credentials, mail settings,
 * logins, user status, host groups and collector tables, and hands every other table to the parent
 * publisher. Each published row follows the same call order: createRow opens a pending row for a
 * module, addColumn appends columns to it, and addRowtoEvent emits it. Host paths read a copy of
 * the cached host entry through getHostProperties, then derive host type, workgroup status,
 * credentials, category, product and license columns from it. Domain paths add controller lists
 * and credentials, and login paths add role and device-group delegation collected by one joined
 * query.
 */
package com.calvodex.ela.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryListener;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.StringUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAPublisherImpl extends PublisherImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Module names keyed by table name, read once at class load; a table missing from the
	 * container yields a null module name.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	static {
		// Loads the device cache once so that getHostProperties finds entries on its first call; a
		// failure is only printed, and host properties then come back empty until a later reload.
		try {
			HostDBHandler.reloadDeviceCache();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes one whole row, choosing its handling by the row's original table name, compared
	 * ignoring case except for HostGroup and AaaUserStatus in the later branches.
	 */
	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();

		String tableName = row.getOriginalTableName();

		if (tableName.equalsIgnoreCase("Hosts")) {
			Long host_id = (Long) row.get("HOST_ID");
			String moduleName = tableModuleMap.get(tableName);
			// An empty result here, for a host not in the cache, makes the row publish without
			// workgroup, category or cached host-name handling.
			Properties prop = getHostProperties(host_id);

			// The properties are copied before the cache entry is dropped, so the columns below
			// still see the host's cached data for operation index 3.
			if (operation == 3) {

				if (isWorkgroupServer(prop)) {
					// Properties.replace changes only a key that exists, so a workgroup host with
					// DOMAIN_NAME "-" becomes "WorkGroup" and later takes the DOMAIN_NAME branch,
					// while one with no DOMAIN_NAME key stays a workgroup host and gets
					// credentials.
					prop.replace("DOMAIN_NAME", "WorkGroup");
				}
				HostDBHandler.deleteHostsCache(host_id);

			}

			out.log(Level.FINE, "EVENTLOG Publishing Row :" + row);

			createRow(moduleName, operation);

			for (Object columnName : row.getColumns()) {

				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,
						columnName.toString());
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);

					// The row's HOST_NAME is swapped for the cached short name; the original value
					// still comes from the row.
					if (column.optString("NAME", null).equals("HOST_NAME")
							&& prop.containsKey("HOST_NAME")) {
						String syncValue = prop.getProperty(column.optString("NAME", null));
						addColumn(column.optString("NAME", null), syncValue,
								column.optString("ORIGINAL_VALUE", null));
					} else {
						addColumn(column.optString("NAME", null), column.optString("VALUE", null),
								column.optString("ORIGINAL_VALUE", null));
					}
				}

			}

			if (isWorkgroupServer(prop)) {

				// Method to add workgroup credentials.
				addWorkgroupDetails(host_id);

			} else {
				String domainName = prop.getProperty("DOMAIN_NAME");
				if (domainName != null) {

					addColumn("DOMAIN_NAME", domainName, domainName);
				}

			}

			if(prop.containsKey("CATEGORY_NAME")) {
				
				if (prop.containsKey("CATEGORY_ID")) {
					addColumn("CATEGORY_ID", prop.getProperty("CATEGORY_ID"), prop.getProperty("CATEGORY_ID"));
				}
				
				addColumn("CATEGORY_NAME", prop.getProperty("CATEGORY_NAME"), prop.getProperty("CATEGORY_NAME"));
				addColumn("CATEGORY_TYPE", prop.getProperty("CATEGORY_TYPE"), prop.getProperty("CATEGORY_TYPE"));
			}

			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), null);
			addColumn("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null);

			addColumn("LICENSE_CODE", LicenseManager.getLicenseCode(), null);
			// Defaults fill gaps in the cache entry: status "1" when LOG_COLLECTION_STATUS is
			// absent and "0" when ISINHERITED is absent.
			addColumn("HOST_STATUS", prop.getProperty("LOG_COLLECTION_STATUS", "1"), null);
			addColumn("HOST_TYPE", getHostType(prop), null);
			addColumn("DEVICE_TYPE", prop.getProperty("TYPE"), null);
			addColumn("ISINHERITED", prop.getProperty("ISINHERITED", "0"), null);

			addRowtoEvent();
		}

		else if (tableName.equalsIgnoreCase(ADSDomainHandler.tableName)) {
			String moduleName = tableModuleMap.get(tableName);

			List<Object> columnList = (List) row.getColumns();

			createRow(moduleName, operation);

			String domain_Name = (String) row.get("DOMAIN_NAME");

			for (Object columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,
						columnName.toString());
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);

					addColumn(column.optString("NAME", null), column.optString("VALUE", null),
							column.optString("ORIGINAL_VALUE", null));
				}
			}

			// The discovery cache is tried first; only when converting it gives null is the list
			// rebuilt from the domain handler.
			String dcList = StringUtil.listToString(DomainDiscoveryListener.getDCCache(domain_Name));
			if (dcList == null) {
				dcList = getDCList(domain_Name);
			}
			addColumn("DCList", dcList, null);
			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), null);
			addColumn("SOURCE_PRODUCT", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null);

			setCredentialDetails(row);

			addRowtoEvent();
		} else if (tableName.equalsIgnoreCase("HostDetails")) {
			out.log(Level.FINE, "Skipping Add HostDetails module ");
		}

		else if (tableName.equalsIgnoreCase("ADSMailSettings")) {
			// The clone keeps the caller's row untouched when CONNECTION_SECURITY_ID is cleared
			// below.
			Row newRow = (Row) row.clone();
			JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
			String fromId = ProductBundle.getInstance().getRebrandingString("Default_FromMail");
			Iterator keys = jSecurityIDs.keys();

			String connectionSecurityID = null;

			// Takes the first key whose value is "NO"; if none exists the id stays null, so the
			// comparison below never matches and the security id is kept.
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (jSecurityIDs.optString(key, null).equals("NO")) {
					connectionSecurityID = key;
					break;
				}
			}

			if (row.get("CONNECTION_SECURITY_ID").toString().equals(connectionSecurityID)) {
				newRow.set("CONNECTION_SECURITY_ID", null);
			}

			// The row is published only when a mail server is configured and both the sender and
			// admin addresses differ from the built-in defaults; any other combination is skipped.
			if (!(com.adventnet.sa.server.util.CommonUtil.isMailServerConfigured()
					&& !row.get("FROM_MAIL_ID").toString().equalsIgnoreCase(fromId)
					&& !row.get("ADMIN_MAIL_ID").toString().equalsIgnoreCase("default-admin@product.example"))) {
				out.log(Level.FINE, "Skipping default mail configuration from syncing");

			} else {
				super.addRow(newRow);

			}
		} else if (tableName.equalsIgnoreCase("AaaLogin")) {
			String moduleName = tableModuleMap.get(tableName);
			String domainName = (String) row.get("DOMAINNAME");

			// Except for operation indexes 3 and -1, logins in the application's own domain are
			// dropped entirely.
			if (operation != 3 && operation != -1) {
				if (domainName.equals(com.calvodex.ads.fw.common.util.CommonUtil.getApplicationDomainName())) {
					return;
				}
			}

			List<String> columnList = row.getColumns();

			// Operation index -1 is sent as 2; every other index passes through unchanged.
			createAndAddColumns(row, moduleName, columnList, (operation == -1) ? 2 : operation);

			if (domainName.equals(com.calvodex.ads.fw.common.util.CommonUtil.getApplicationDomainName())) {
				addColumn("IS_PRODUCT_USER", "true", null);
			}

			Long loginID = (Long) row.get("USER_ID");

			// When no managed server is found, the opened row is never emitted, so the login
			// change is not published.
			if (operation != 3) {
				try {
					handleTechnicianSync(loginID);
					addRowtoEvent();
				} catch (DistributedSystemException.ManagedServerNotFoundException e) {
					out.log(Level.INFO, "Skipping Technician sync - Manage Server not configured ", e);
				}
			}

			else {
				addRowtoEvent();
			}

		} else if (ServerDetailsBean.getInstance().isAdminServer() && tableName.equals("HostGroup")) {
			String moduleName = tableModuleMap.get(tableName);
			createRow(moduleName, operation);
			addColumn("NAME", gethostgroupNameforSync(row, null, Boolean.FALSE), null);
			addRowtoEvent();
		} else if (tableName.equalsIgnoreCase("Collectors")
				|| tableName.equalsIgnoreCase("ASCollectorDomainMapping")
				|| tableName.equalsIgnoreCase("DeviceStatus")
				|| tableName.equalsIgnoreCase("DeletedDevices")
				|| tableName.equalsIgnoreCase("ELAWorkgroupConfiguration")
				|| tableName.equalsIgnoreCase("ELAWorkgroupComputerDetails")
				|| tableName.equalsIgnoreCase("ELADomainComputerDetails")
				|| tableName.equalsIgnoreCase("ELAOuContainerGeneralDetails")) {

			// Collector and discovery tables send their mapped columns plus the product name;
			// DeviceStatus also carries sequence number and license code.
			String moduleName = tableModuleMap.get(tableName);

			createRow(moduleName, operation);

			for (Object columnName : row.getColumns()) {

				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,
						columnName.toString());
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);

					addColumn(column.optString("NAME", null), column.optString("VALUE", null),
							column.optString("ORIGINAL_VALUE", null));

				}

			}

			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), null);

			if (tableName.equalsIgnoreCase("DeviceStatus")) {
				addColumn("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null);

				addColumn("LICENSE_CODE", LicenseManager.getLicenseCode(), null);
			}

			addRowtoEvent();
		} else if (tableName.equalsIgnoreCase("AaaUserStatus")) {

			// Added user status rows are not published

		} else {
			super.addRow(row);
		}

	}

	/**
	 * Appends login details to the already opened row: IS_PRODUCT_USER is "true" only for the
	 * application's own domain, followed by NAME and DOMAINNAME from the AaaLogin row for the
	 * user.
	 */
	private void handleTechnicianStatusSync(Long userId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);

		DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence(new boolean[0])
				.get("AaaLogin", criteria);
		Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");

		String domainName = (String) aaaLoginRow.get("DOMAINNAME");

		addColumn("IS_PRODUCT_USER",
				(domainName.equals(com.calvodex.ads.fw.common.util.CommonUtil.getApplicationDomainName()))
						? "true"
						: "false",
				null);

		addColumn("NAME", (String) aaaLoginRow.get("NAME"), null);
		addColumn("DOMAINNAME", (String) aaaLoginRow.get("DOMAINNAME"), null);


	}

	/**
	 * Reads either the current or the original NAME; on the admin server it appends the managed
	 * server name, looked up from the group ID when not passed, so "Servers" under "MS1" becomes
	 * "Servers(MS1)". On other servers the plain name is returned.
	 */
	private String gethostgroupNameforSync(Row hostGroupRow, String managedServerName, boolean isOrginalValueRequired)
			throws DataAccessException, DistributedSystemException.ManagedServerNotFoundException {

		String hostGroupName = (String) ((isOrginalValueRequired) ? (String) hostGroupRow.getOriginalValue("NAME")
				: hostGroupRow.get("NAME"));
		if (ServerDetailsBean.getInstance().isAdminServer()) {
			Long hostGrupId = (Long) hostGroupRow.get("ID");

			if (managedServerName == null) {
				managedServerName = DistributedSystemUtil.AdminServerUtil
						.getManagedServerNameFromHostGroupId(hostGrupId);
			}
			hostGroupName = hostGroupName + "(" + managedServerName + ")";
		}
		return hostGroupName;
	}

	/**
	 * For Windows hosts the SUBTYPE chooses the code: a server subtype gives "101" when the host
	 * name appears inside a domain controller name, otherwise "201" (also when no domain is
	 * known); a subtype containing "wks" gives "301". Any other host keeps its TYPE text.
	 */
	private String getHostType(Properties prop) {
		String subType = prop.getProperty("SUBTYPE", null);
		String type = prop.getProperty("TYPE", null);
		String hostType = type;

		if (type != null && type.equalsIgnoreCase("windows")) {

			if (subType != null) {
				if (subType.toLowerCase().contains("server")) {

					String hostName = prop.getProperty("HOST_NAME").toLowerCase();
					String domainName = prop.getProperty("DOMAIN_NAME");
					if (domainName != null) {

						List<String> dcList = ADSDomainHandler.getDCList(domainName);

						boolean isDC = false;

						for (String dc : dcList) {

							// The test is a lowercase substring match, so host "dc01" matches
							// controller "DC01.corp.local" and yields "101".
							if (dc.toLowerCase().contains(hostName)) {

								hostType = "101";
								isDC = true;
								break;
							}

						}

						if (!isDC) {
							hostType = "201";
						}
					} else {
						hostType = "201";
					}
				} else if (subType.toLowerCase().contains("wks")) {

					hostType = "301";
				}

			}

		}

		return hostType;
	}

	/**
	 * True only when TYPE matches the Windows category ignoring case, SUBTYPE contains "server" or
	 * "wks", and DOMAIN_NAME is absent, empty or "-"; a missing TYPE or SUBTYPE gives false, as
	 * does an empty property set.
	 */
	private boolean isWorkgroupServer(Properties prop) {

		String subType = prop.getProperty("SUBTYPE", null);

		String hostType = prop.getProperty("TYPE", null);

		String domainName = prop.getProperty("DOMAIN_NAME", null);

		if (subType == null || hostType == null) {

			return false;
		}

		return (("-".equalsIgnoreCase(domainName) || domainName == null || "".equals(domainName))
				&& hostType.equalsIgnoreCase(DeviceCategory.WINDOWS.getCategoryName())
				&& (subType.toLowerCase().contains("server")
						|| subType.toLowerCase().contains("wks")));

	}

	private static String getDCList(String domainName) {
		List<String> dcList = ADSDomainHandler.getDCList(domainName);
		return StringUtil.listToString(dcList);
	}

	/**
	 * Always adds DOMAIN_NAME "WorkGroup" for a non-null host, then prefers the host's own
	 * credential, whose password is passed as returned, over the workgroup credential, whose
	 * password is decrypted first. A failure is logged, and columns already added stay on the row.
	 */
	private void addWorkgroupDetails(Long host_id) {

		if (host_id == null) {
			return;
		}

		try {

			Row row1 = HostDBHandler.getHostDetailsRow(host_id);
			Long workgroup_id = DeviceUtil.getWorkgroupIdFromDeviceId(host_id);
			HostCredential credential = null;
			String password = null;
			addColumn("DOMAIN_NAME", "WorkGroup", null);

			if (row1 != null && row1.get("CREDENTIAL_ID") != null) {

				credential = HostCredentialHandler.getADSCredential((Long) row1.get("CREDENTIAL_ID"));

				password = credential.getPassword();
			} else if (workgroup_id != null) {

				credential = HostCredentialHandler.getCredentialFromWrkGrupID(workgroup_id);

				if (credential.getPassword() != null) {
					EnDecryptImplSingleton.getInstance();
					password = CryptoUtil.decrypt(credential.getPassword());
				} else {
					password = null;
				}

			}

			if (credential != null) {

				addColumn("USERNAME", credential.getUserName(), null);

				addColumn("PASSWORD", password, null);
			}
		} catch (Exception e) {
			out.info("Exception while setting workgroup credentials : " + e.toString());
		}

	}

	/**
	 * Domain rows carry "UserName" and "Password" in this casing; both are empty strings when the
	 * domain has no credential ID.
	 */
	private void setCredentialDetails(Row row) {

		try {

			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if (credentialId != null) {

				HostCredential credential = HostCredentialHandler.getADSCredential(credentialId);

				addColumn("UserName", credential.getUserName(), null);
				addColumn("Password", credential.getPassword(), null);
			} else {
				addColumn("UserName", "", null);
				addColumn("Password", "", null);
			}
		} catch (Exception e) {
			out.severe("Exception in elapublisher set crdentials:" + e);
		}
	}

	/**
	 * Returns false only when a host details row exists with ISINHERITED equal to 1; a missing row
	 * or any exception leaves it true.
	 */
	private boolean isCanbePublished(Long host_id) {

		boolean canbePublished = true;

		try {

			Row row = HostDBHandler.getHostDetailsRow(host_id);

			if (row != null) {

				canbePublished = ((Integer) row.get("ISINHERITED")) != 1;
			}

		} catch (Exception e) {

		}

		return canbePublished;

	}

	/**
	 * Falls back to "1" when the host details lookup fails with a data access error.
	 */
	private String getLogCollectionStatus(Long host_id) {

		try {

			return findLogCollectionStatus(HostDBHandler.getHostDetailsRow(host_id));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		return "1";
	}

	/**
	 * A stored status of 0 or 1017970 maps to "0", and any other number to "1"; a missing column
	 * counts as 0 and gives "0", while a missing row gives "1".
	 */
	private String findLogCollectionStatus(Row row) {

		if (row != null) {
			Object collection_status = row.get("LOG_COLLECTION_STATUS");
			int status = (collection_status != null) ? Integer.parseInt(collection_status.toString()) : 0;

			return (status == 0 || status == 1017970) ? "0" : "1";
		} else {
			return "1";
		}

	}

	/**
	 * Publishes a change limited to the listed columns; several branches add to columnList, so the
	 * caller's list is changed by this call.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		String tableName = row.getOriginalTableName();
		out.log(Level.FINE, "EVENTLOG Publishing Row :" + row);

		int operation = row.getOperationIndex();

		if (tableName.equalsIgnoreCase("HostDetails") || tableName.equalsIgnoreCase("Hosts")) {

			String moduleName = tableModuleMap.get(tableName);

			// Reloads the cache on every host update so the properties reflect the current device
			// data.
			HostDBHandler.reloadDeviceCache();

			Long hostId = (Long) row.get("HOST_ID");

			Properties prop = getHostProperties(hostId);

			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);

			for (String uniqueColumn : uniqueColumns) {

				if (!columnList.contains(uniqueColumn)) {
					columnList.add(uniqueColumn);
				}

			}

			// A credential change on a workgroup host is sent with operation index 1 instead of
			// the row's own index.
			if (columnList.contains("CREDENTIAL_ID") && isWorkgroupServer(prop)) {
				operation = 1;
			}

			createAndAddColumns(row, moduleName, columnList, operation);

			addHostDetails(row, prop, tableName);

			// Workgroup credentials are not sent for inherited hosts; the HOST_ID lookup uses get
			// because getHostProperties stores that value as a Long.
			if (isWorkgroupServer(prop) && isCanbePublished(hostId)) {

				addWorkgroupDetails((Long) prop.getOrDefault("HOST_ID", null));
			}

			if (prop.containsKey("CATEGORY_NAME")) {

				if (prop.containsKey("CATEGORY_ID")) {
					// toString is used because cached values need not be Strings, which
					// getProperty would return as null.
					addColumn("CATEGORY_ID", prop.get("CATEGORY_ID").toString(), prop.get("CATEGORY_ID").toString());
				}

				addColumn("CATEGORY_NAME", prop.get("CATEGORY_NAME").toString(),
						prop.get("CATEGORY_NAME").toString());
				addColumn("CATEGORY_TYPE", prop.get("CATEGORY_TYPE").toString(),
						prop.get("CATEGORY_TYPE").toString());

			}

			// The row's TYPE wins over the cached TYPE when the update carries one.
			String hostType = (row.get("TYPE") == null) ? prop.getProperty("TYPE") : row.get("TYPE").toString();

			addColumn("DEVICE_TYPE", hostType, null);

			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), null);

			addColumn("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null);

			addColumn("LICENSE_CODE", LicenseManager.getLicenseCode(), null);

			// Flags a device-type update only when TYPE is among the changed columns and the
			// cached type is Windows.
			if (columnList.contains("TYPE") && prop.containsKey("TYPE")
					&& DeviceCategory.WINDOWS.getCategoryName().equalsIgnoreCase(prop.getProperty("TYPE"))) {
				addColumn("IS_DEVICE_TYPE_UPDATE", "true", "true");
			}

			addRowtoEvent();

		} else if (tableName.equalsIgnoreCase(ADSDomainHandler.tableName)
				|| tableName.equalsIgnoreCase("ADSCredentials")) {
			// Domain and credential changes share one module; a copy of the column list is used,
			// so the caller's list is not changed here.
			HostCredential credential = null;

			List<String> newColumnList = new ArrayList<>();

			newColumnList.addAll(columnList);

			boolean isCredentialUpdate = (tableName.equalsIgnoreCase("ADSCredentials")
					|| columnList.contains("CREDENTIAL_ID"));

			Row domainRow;

			if (isCredentialUpdate) {

				// For credential changes the domain owning the credential supplies the columns; if
				// no domain uses it, nothing is opened or published.
				Long credentialId = (Long) row.get("CREDENTIAL_ID");

				domainRow = DomainSyncHandler.getDomainDetailsFromCredentialId(credentialId);

				if (domainRow == null) {
					return;
				}

				credential = HostCredentialHandler.getADSCredential(credentialId);

				newColumnList.addAll(domainRow.getColumns());
			} else {
				domainRow = row;
			}

			String moduleName = tableModuleMap.get(ADSDomainHandler.tableName);

			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);

			for (String uniqueColumn : uniqueColumns) {

				if (!newColumnList.contains(uniqueColumn)) {
					newColumnList.add(uniqueColumn);
				}

			}

			// The three authentication columns travel together: if any one is present, all three
			// are added, so a password change also sends IS_AUTHENTICATION_REQUIRED and
			// USER_DISTINGUISHED_NAME.
			String[] authColumns = { "IS_AUTHENTICATION_REQUIRED", "USER_DISTINGUISHED_NAME", "PASSWORD" };

			boolean containsAuthChanges = false;

			for (String authColumn : authColumns) {

				if (newColumnList.contains(authColumn)) {
					containsAuthChanges = true;
					break;
				}

			}

			if (containsAuthChanges) {
				for (String authColumn : authColumns) {

					if (!newColumnList.contains(authColumn)) {
						newColumnList.add(authColumn);
					}

				}
			}

			// Columns are read from domainRow, which for a credential change is the domain row and
			// not the credential row.
			createAndAddColumns(domainRow, moduleName, newColumnList, operation);

			addColumn("DCList", getDCList(domainRow.get("DOMAIN_NAME").toString()), null);
			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), null);

			// Credential changes then append an authentication flag and the credential's user name
			// and password to the same row.
			if (isCredentialUpdate) {

				addColumn("IS_AUTHENTICATION_REQUIRED", "true", null);
				addColumn("USER_NAME", credential.getUserName(), null);
				addColumn("PASSWORD", credential.getPassword(), null);
			}
			addRowtoEvent();

		} else if (tableName.equalsIgnoreCase("ADSCredentials")) {

			String moduleName = tableModuleMap.get(tableName);

			Properties prop = checkIfWorkgroupCredential(row);

			if (prop != null) {
				createAndAddColumns(row, moduleName, columnList, operation);

				addHostDetails(row, prop, "ADSCredentials");
				addRowtoEvent();
			}

		} else if (tableName.equalsIgnoreCase("Collectors")
				|| tableName.equalsIgnoreCase("ASCollectorDomainMapping")
				|| tableName.equalsIgnoreCase("DeviceStatus")
				|| tableName.equalsIgnoreCase("DeletedDevices")
				|| tableName.equalsIgnoreCase("ELAWorkgroupConfiguration")
				|| tableName.equalsIgnoreCase("ELAWorkgroupComputerDetails")
				|| tableName.equalsIgnoreCase("ELADomainComputerDetails")
				|| tableName.equalsIgnoreCase("ELAOuContainerGeneralDetails")) {

			String moduleName = tableModuleMap.get(tableName);

			// Collector tables always send their unique columns so the receiving side can identify
			// the row.
			List<String> uniqueCols = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			if (uniqueCols != null && uniqueCols.size() > 0) {
				columnList.addAll(uniqueCols);
			}

			createAndAddColumns(row, moduleName, columnList, operation);

			addColumn("PRODUCT_NAME", CommonUtil.getProductName(), CommonUtil.getProductName());

			addRowtoEvent();
		}

		else if (ServerDetailsBean.getInstance().isAdminServer() && tableName.equals("HostGroup")) {

			String moduleName = tableModuleMap.get(tableName);
			createRow(moduleName, operation);
			Long hostGrupId = (Long) row.get("ID");
			try {
				// One managed-server lookup serves both the current and original names; when none
				// is found the opened row is not emitted.
				String managedServerName = DistributedSystemUtil.AdminServerUtil
						.getManagedServerNameFromHostGroupId(hostGrupId);
				addColumn("NAME", gethostgroupNameforSync(row, managedServerName, Boolean.FALSE),
						gethostgroupNameforSync(row, managedServerName, Boolean.TRUE));
				addRowtoEvent();
			} catch (DistributedSystemException.ManagedServerNotFoundException e) {
				out.log(Level.INFO, "Skipping Device Group sync - Manage Server not configured ", e);

			}

		}

		else if (tableName.equals("AaaUserStatus")) {

			// User status updates send the new status together with the login details from
			// handleTechnicianStatusSync.
			String moduleName = tableModuleMap.get(tableName);

			createRow(moduleName, operation);

			Long userId = (Long) row.get("USER_ID");

			addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"), null);

			handleTechnicianStatusSync(userId);

			addRowtoEvent();

		}

		else if (tableName.equals("ELANetworkNodeInfo")) {

			// NAME is always added before the parent handles this table.
			columnList.add("NAME");
			super.addRow(row, columnList);
		}

		else {
			super.addRow(row, columnList);
		}

	}

	/**
	 * Collects a technician's role names and delegated device groups with one query that joins the
	 * user to login, view configuration, view-group mapping, host groups, delegated roles, roles
	 * and user status for this user ID. For roles ["Operator"] and group "Servers" under "MS1" on
	 * the admin server, RoleDetails is ["Operator"] and DelegationDetails is {"Device
	 * Group":["Servers(MS1)"]}.
	 */
	private void handleTechnicianSync(Long userID) throws Exception {

		JSONArray rolesArray = new JSONArray();
		JSONArray delegationArray = new JSONArray();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery
				.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("AaaUser", "ELATechnicianViewConfig", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("ELATechnicianViewConfig", "ELAViewGroupMapping", new String[] { "VIEW_ID" },
				new String[] { "VIEW_ID" }, 1));
		selectQuery.addJoin(new Join("ELAViewGroupMapping", "HostGroup", new String[] { "GROUP_ID" }, new String[] { "ID" },
				1));
		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" },
				new String[] { "ROLE_ID" }, 1));

		selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);

		selectQuery.addSelectColumn(Column.getColumn("HostGroup", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "*"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence(new boolean[0])
				.get(selectQuery);

		Iterator iterator = dataObject.getRows("ADSRoles");
		iterator.forEachRemaining(itr -> rolesArray.put(((Row) itr).get("ROLE_NAME")));

		iterator = dataObject.getRows("HostGroup");

		while (iterator.hasNext()) {

			Row row = (Row) iterator.next();

			// On the admin server each group needs a managed server lookup; a failure propagates
			// to addRow, which then drops the login row.
			delegationArray.put(gethostgroupNameforSync(row, null, Boolean.FALSE));
		}

		Row aaauserStatusRow = dataObject.getFirstRow("AaaUserStatus");
		addColumn("TECHNICIAN_STATUS", (String) aaauserStatusRow.get("STATUS"), null);

		// DelegationDetails is added only when at least one group is found, while RoleDetails is
		// always added, as "[]" when there are no roles.
		if (delegationArray.length() > 0) {

			addColumn("DelegationDetails", new JSONObject().put("Device Group", delegationArray).toString(), null);
		}
		addColumn("RoleDetails", rolesArray.toString(), null);

	}

	/**
	 * Appends host identity columns from the cached properties: optional name fields only when
	 * present, DOMAIN_NAME even when null, and HOST_STATUS only when a host ID is known from the
	 * properties or the row.
	 */
	private void addHostDetails(Row row, Properties prop, String tableName) throws Exception {
		
		String hostName = prop.getProperty("HOST_NAME");
		if (hostName != null) {
			addColumn("HOST_NAME", hostName, hostName);
		}
		
		String domainName = prop.getProperty("DOMAIN_NAME");
		

		addColumn("DOMAIN_NAME", domainName, null);

		String displayName = prop.getProperty("DISPLAY_NAME");
		if (displayName != null) {
			addColumn("DISPLAY_NAME", displayName, null);
		}

		String dnsFullName = prop.getProperty("DNS_FULLNAME");
		if (dnsFullName != null) {
			addColumn("DNS_FULLNAME", dnsFullName, null);
		}

		String dnsName = prop.getProperty("DNS_NAME");
		if (dnsName != null) {
			addColumn("DNS_NAME", dnsName, null);
		}

		String hostIpAddress = prop.getProperty("HOST_IPADDRESS");
		if (hostIpAddress != null) {
			addColumn("HOST_IPADDRESS", hostIpAddress, null);
		}

		addColumn("HOST_TYPE", getHostType(prop), null);

		addColumn("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null);

		addColumn("LICENSE_CODE", LicenseManager.getLicenseCode(), null);

		Long hostId = (prop.containsKey("HOST_ID")) ? (Long) prop.get("HOST_ID")
				: (Long) row.get("HOST_ID");

		if (hostId != null) {

			addColumn("HOST_STATUS", getLogCollectionStatus(hostId), null);
		}
		// For credential rows, USER_NAME and PASSWORD are copied from the credential row itself.
		if (tableName.equalsIgnoreCase("ADSCredentials")) {
			addColumn("USER_NAME", row.get("USER_NAME").toString(), null);
			addColumn("PASSWORD", row.get("PASSWORD").toString(), null);

		}

	}

	/**
	 * Returns the host properties, with DOMAIN_NAME set to "WorkGroup", only when the credential
	 * belongs to a workgroup host; otherwise, or on any error, returns null so that nothing is
	 * published.
	 */
	private Properties checkIfWorkgroupCredential(Row row) throws Exception {

		try {
			if (row.get("CREDENTIAL_ID") == null) {
				return null;
			}
			
			Long credentialId = (Long) row.get("CREDENTIAL_ID");

			Long hostId = HostDBHandler.getHostIdFromCredentialId(credentialId);
			HostDBHandler.reloadDeviceCache();
			Properties prop = getHostProperties(hostId);

			if (!isWorkgroupServer(prop)) {

				return null;
			}

			prop.put("DOMAIN_NAME", "WorkGroup");

			return prop;

		} catch (Exception e) {
			out.log(Level.INFO, "Error while workgroup server check - {0}", e);

		}

		return null;
	}

	/**
	 * Builds the name and value pair for one mapped column: the current and original values both
	 * pass through the container's value conversion as strings, and the result is named by
	 * MODULE_COLUMN_NAME. A null becomes the text "null", so callers receive that string and not a
	 * null; IS_UNIQUE defaults to false.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();

		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));

		Object value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));

		String stringValue = (value == null) ? null : value.toString();

		value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),
				columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);

		stringValue = (originalValue == null) ? null : originalValue.toString();

		originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),
				columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);

		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));

		if (value != null) {
			result.put("VALUE", value.toString());
		} else {
			result.put("VALUE", JSONObject.NULL.toString());
		}
		if (originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL.toString());
		}

		result.put("IS_UNIQUE", columnSyncDetails.optBoolean("IS_UNIQUE"));

		return result;
	}

	/**
	 * Opens the pending row and adds every listed column that has sync details for the row's
	 * table; columns without details are skipped silently.
	 */
	private void createAndAddColumns(Row row, String moduleName, List<String> columnList, int operation)
			throws Exception {
		String tableName = row.getOriginalTableName();

		createRow(moduleName, operation);

		for (String columnName : columnList) {

			JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
			if (columnSyncDetails != null) {
				JSONObject column = constructColumn(row, columnSyncDetails);

				addColumn(column.optString("NAME", null), column.optString("VALUE", null),
						column.optString("ORIGINAL_VALUE", null));
			}

		}
	}

	/**
	 * Returns a copy of the cached entry with HOST_NAME shortened and HOST_ID added as a Long, or
	 * an empty set for an uncached host. If shortening throws, the exception is logged and the
	 * copy is returned with the raw HOST_NAME and no HOST_ID.
	 */
	public static Properties getHostProperties(Long hostID) {

		Properties prop = new Properties();
		try {

			if (HostDBHandler.hostNameVsTypeMap.containsKey(hostID)) {

				prop.putAll(HostDBHandler.hostNameVsTypeMap.get(hostID));

				if (prop.containsKey("HOST_NAME")) {

					prop.put("HOST_NAME", gethostNameFromHostName(prop.getProperty("HOST_NAME")));
				}

				prop.put("HOST_ID", hostID);

			}
		} catch (Exception e) {
			out.info("Exception at ELAPublisherImpl.getHostProperties : " + e.getMessage());

		}

		return prop;
	}

	private static String gethostNameFromHostName(String hostDNsName) throws Exception {

		if (!InetAddressHandler.isValidInet4Address(hostDNsName)) {

			return checkForDNSSuffix(hostDNsName);
		} else {
			InetAddress address = InetAddressHandler.getInetAddress(hostDNsName);
			String hostName = address.getHostName();
			if (!InetAddressHandler.isValidInet4Address(hostName)) {
				return checkForDNSSuffix(hostName);
			} else {
				throw new Exception(
						"Unable to resolve Host Name " + " " + hostName + " hence cannot be synced with ADAP");
			}
		}

	}

	/**
	 * Keeps the text before the first dot, so "web01.corp.local" gives "web01" and "web01" is
	 * returned unchanged.
	 */
	private static String checkForDNSSuffix(String hostName) {
		if (hostName.indexOf(".") != -1) {
			return hostName.substring(0, hostName.indexOf("."));
		} else {
			return hostName;
		}

	}



}
