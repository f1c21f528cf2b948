/*
 * Computes licensed capacities from a license JSON and compares them with configured log-source
 * counts read from the database. License limits sit under a "COMPONENT_DETAILS" object whose
 * entries are JSON text; findDeviceCount sums named count keys across LICENSE_DEVICEKEYS, while
 * findOtherDetails and get fetch single string values. Configured counts are built as SelectQuery
 * and Criteria objects, counted through DBUtil or the persistence layer, and clamped at zero by
 * getValidCount. Several host counts depend on the version that getLicenseVersion derives from
 * LicenseHandler's cached license, which decides whether SQL Server hosts are subtracted and how
 * applications are counted.
 */
package com.calvodex.ela.server.common.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.fim.constants.FIMConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and constants, so it is used without creating an instance.
 */
final class LicenseUtil {
	/*Can be pass to the int variable*/
	public static final int MAX_LOGSOURCE = Integer.MAX_VALUE;

	/**
	 * Trial caps: every one is Integer.MAX_VALUE except cloud accounts and S3 sources, which are
	 * capped at 3.
	 */
	public static final int MAX_WINDOWS_SERVER_TRIAL = Integer.MAX_VALUE;
	public static final int MAX_WINDOWS_WORKSTATION_TRIAL = Integer.MAX_VALUE;
	public static final int MAX_SYSLOG_DEVICE_TRIAL = Integer.MAX_VALUE;
	public static final int MAX_APPLICATION_TRIAL = Integer.MAX_VALUE;
	public static final int MAX_CLOUD_ACCOUNTS_TRIAL = 3;
	public static final int MAX_S3_SOURCES_TRIAL = 3;

	/**
	 * Free-edition caps; getFreeEditionLogsource returns MAX_FREE_LOGSOURCE, and cloud and S3
	 * sources get zero.
	 */
	public static final int MAX_FREE_LOGSOURCE = 5;
	public static final int MAX_FREE_CLOUD_ACCOUNTS = 0;
	public static final int MAX_FREE_S3_SOURCES_TRIAL = 0;

	/**
	 * requestType values read by addCriteriaBasedOnRequest: 1 keeps HostDetails rows with
	 * ISINHERITED 1, 2 keeps rows with ISINHERITED 0, and ALL_DEVICE or any other value adds no
	 * ISINHERITED filter.
	 */
	public static final int SYNCEDDEVICE = 1;
	public static final int NONSYNCEDDEVICE = 2;
	public static final int ALL_DEVICE = 0;

	/**
	 * Component keys looked up inside COMPONENT_DETAILS; with a single entry, findDeviceCount
	 * reads one component and the loop in getLicenseVersion returns on its first pass.
	 */
	private static final String[] LICENSE_DEVICEKEYS = {"NA"};
	private static final String LICENSE_THREAT_ANALYTICS_KEY = "AdvancedThreatAnalytics";
	private static final String LICENSE_CONFIGURATION_KEY = "ELAConfigurations";
	private static final String LICENSE_AMS_KEY = "AMS";
	private static final String LICENSE_AMS_EXPIRYDATE_KEY = "Expiry";
	private static final String LICENSE_DETAILS = "LicenseDetails";
	private static final String LICENSE_ID = "LicenseID";
	private static final String LICENSEWORKSTATION_COUNTKEY = "NumberOfWorkStations";
	private static final String LICENSE_WINDOWSSERVER_COUNTKEY = "NumberOfServers";
	private static final String LICENSE_SYSLOGSERVER_COUNTKEY = "NumberOfSyslogDevices";
	private static final String LICENSE_APPLICATION_COUNTKEY = "NumberOfApplications";
	/**
	 * Fallback count key: getnoOfLogSources reads it only when the per-type keys sum to zero, and
	 * an "unlimited" value here makes getLicenseVersion return VERSION5.
	 */
	private static final String DEFAULTLICENSEDEVICEKEY = "NumberOfHosts";
	private static final String LICENSE_SITE_COUNTKEY = "NumberOfIISSites";
	private static final String LICENSE_SQLSERVERS_COUNTKEY = "NumberOfSQLServers";
	private static final String LICENSE_LINUXFIMSERVERS_COUNTKEY = "NumberOfLinuxFIMServers";
	private static final String LICENSE_WINDOWSFIMSERVERS_COUNTKEY = "NumberOfWindowsFIMServers";

	/**
	 * Format identities that getConfiguredGeneralApplications filters on and that
	 * getConfiguredIISApplications, getConfiguredSQLApplications and getConfiguredSites match.
	 */
	private static final String IIS_WEB_FORMAT = "iis_w3cweb";
	private static final String IIS_FTP_FORMAT = "iis_w3cftp";
	private static final String MSSQL = "MSSQL";
	/**
	 * Value compared against ELAImportLogConfigurations.IMPORT_STATUS in getConfiguredSites.
	 */
	private static final Long IMPORT_DISABLED=12193L;


	/**
	 * Component and count key for cloud accounts; the value is read as text and parsed in
	 * getNoOfCloudAccounts.
	 */
	private static final String LICENSE_CLOUDACCOUNTS = "Cloud Accounts";
	private static final String LICENSE_CLOUDACCOUNTS_COUNTKEY = "NumberOfCloudAccounts";

	/**
	 * SupportType and Type name the component and parameter for getSupportType; showServerReports
	 * is read from the ELAConfigurations component.
	 */
	private static final String SUPPORT_TYPE = "SupportType";
	private static final String TYPE = "Type";
	private static final String AD_REPORTS_STATUSKEY = "showServerReports";

	private static final Logger LOGGER = Logger.getLogger(LicenseUtil.class.getName());

	/**
	 * Counts enabled collections of configured formats whose FORMAT_IDENTITY matches one of
	 * dataSourceTypes, joining formats to their collection rows and format details. A
	 * DataAccessException is rethrown as RuntimeException, so callers see a failure rather than a
	 * zero count.
	 */
	public static int getConfiguredDataSources(String[] dataSourceTypes) {
		int count =  0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
			selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
					new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
			
			selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), LogCollectionStatus.ENABLED.getStatus(), 0);
			// This criterion names ELALogFormatDetails before the join to that table is added on
			// the next line; both only take effect when the query runs below.
			criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), dataSourceTypes, 8));
			selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
			// Counts the ELAConfiguredLogCollection rows in the result, so one format with several
			// enabled collection rows adds one per row.
			count = getValidCount(dataObject.size("ELAConfiguredLogCollection"));
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
		
		return count;
	}
	/**
	 * Ordered license versions; isLicenseGreater is true when the incoming version is at or above
	 * the target, so VERSION7 against VERSION7 gives true and VERSION5 against VERSION7 gives
	 * false.
	 */
	public static enum TempLicenseVersion{VERSION1, VERSION2,VERSION3,VERSION4,VERSION5,VERSION6,VERSION7,VERSION8,VERSION9;
		public static boolean isLicenseGreater(TempLicenseVersion incomingLicense ,TempLicenseVersion targetLicense){
			return getValue(incomingLicense) >= getValue(targetLicense);
		}

		/**
		 * Maps each constant to its number, VERSION1 to 1 up to VERSION9 to 9, which is what
		 * isLicenseGreater compares.
		 */
		private static int getValue(TempLicenseVersion version) {
			switch(version)
			{
			case VERSION1:
				return 1;
			case VERSION2:
				return 2;
			case VERSION3:
				return 3;
			case VERSION4:
				return 4;
			case VERSION5:
				return 5;
			case VERSION6:
				return 6;
			case VERSION7:
				return 7;
			case VERSION8:
				return 8;
			case VERSION9:
				return 9;
			}
			return MAX_FREE_LOGSOURCE;
		}
	}

	public static int getFreeEditionLogsource(){
		return MAX_FREE_LOGSOURCE;
	}

	/**
	 * Picks a version from which count keys the component carries, testing the newest keys first,
	 * so a component holding both NumberOfSQLServers and NumberOfServers yields VERSION7. An
	 * "unlimited" NumberOfHosts wins over all of them and yields VERSION5, which callers treat
	 * like version 7 and above. Any exception is printed and VERSION1 is returned.
	 */
	public static TempLicenseVersion getLicenseVersion(JSONObject licenseDetails){
		try{
			JSONObject components=licenseDetails.getJSONObject("COMPONENT_DETAILS");
			for (String element : LICENSE_DEVICEKEYS) {
				// A missing or non-JSON component makes this constructor throw, and the catch
				// below turns that into VERSION1.
				JSONObject jsonObj = new JSONObject(components.optString(element, null));
				// The isNull check comes first, so optString here never returns null and
				// equalsIgnoreCase cannot fail on it.
				if (!jsonObj.isNull(DEFAULTLICENSEDEVICEKEY) && jsonObj.optString(DEFAULTLICENSEDEVICEKEY, null).equalsIgnoreCase("unlimited")) {
					return TempLicenseVersion.VERSION5;//Non version check
				}else if (!jsonObj.isNull(LICENSE_WINDOWSFIMSERVERS_COUNTKEY)) {
					return TempLicenseVersion.VERSION9;
				}else if (!jsonObj.isNull(LICENSE_LINUXFIMSERVERS_COUNTKEY)) {
					return TempLicenseVersion.VERSION8;
				}else if (!jsonObj.isNull(LICENSE_SQLSERVERS_COUNTKEY)) {
					return TempLicenseVersion.VERSION7;
				}else if (!jsonObj.isNull(LICENSE_SITE_COUNTKEY)) {
					return TempLicenseVersion.VERSION6;
				}else if (!jsonObj.isNull(LICENSE_SYSLOGSERVER_COUNTKEY)) {
					return TempLicenseVersion.VERSION4;
				}else if (!jsonObj.isNull(LICENSE_APPLICATION_COUNTKEY)) {
					return TempLicenseVersion.VERSION3;
				}else if (!jsonObj.isNull(LICENSE_WINDOWSSERVER_COUNTKEY)) {
					return TempLicenseVersion.VERSION2;
				}else{
					return TempLicenseVersion.VERSION1;
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}

		return TempLicenseVersion.VERSION1;
	}

	/**
	 * True for VERSION7, VERSION8, VERSION9 and VERSION5; the license is read from
	 * LicenseHandler's cache on every call.
	 */
	private static boolean isVersion7AboveOrFreeVersionCheck() {
		TempLicenseVersion currVersion = getLicenseVersion(LicenseHandler.getInstance().getLicenseCache());
		return TempLicenseVersion.isLicenseGreater(currVersion, TempLicenseVersion.VERSION7) ||
				currVersion == TempLicenseVersion.VERSION5;
	}

	/**
	 * Counts application sources in one of three ways by license version: version 7 and above or
	 * VERSION5 add enabled SQL Servers and sites; VERSION6 adds sites and MSSQL formats; lower
	 * versions add half the IIS formats and the MSSQL formats.
	 */
	private static int getApplicationCountForLicense() {
		TempLicenseVersion currVersion = getLicenseVersion(LicenseHandler.getInstance().getLicenseCache());
		int deviceTotalCount = 0;
		if (TempLicenseVersion.isLicenseGreater(currVersion, TempLicenseVersion.VERSION7) ||
				currVersion == TempLicenseVersion.VERSION5) {
			deviceTotalCount=deviceTotalCount + (getConfiguredSQLServers() + getConfiguredSites());
		}else {
			if(TempLicenseVersion.isLicenseGreater(currVersion, TempLicenseVersion.VERSION6)) {
				deviceTotalCount=deviceTotalCount +  ( getConfiguredSites() + getConfiguredSQLApplications());
			}else {
				// Integer division halves the IIS count, so 5 IIS web and FTP formats count as 2
				// and 1 counts as 0.
				deviceTotalCount=deviceTotalCount +  ( getConfiguredIISApplications() / 2 + getConfiguredSQLApplications());
			}
		}
		return deviceTotalCount;
	}

	/**
	 * Counts distinct configured formats that have an enabled SQLServerDetails row, joined to
	 * HostDetails so the caller's host criteria can narrow the result; a null crit counts across
	 * all hosts. Any exception is printed and 0 is returned, which leaves the callers' subtraction
	 * unchanged.
	 */
	public static int getDevicesRunningSQLServers(Criteria crit) {
		int count = 0;
		SelectQuery sq;
		try {
			sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));

			sq.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" },
					new String[] { "HOST_ID" }, 1));
			sq.addJoin(new Join("ELAConfiguredLogFormats", "SQLServerDetails", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "APPID" }, 1));

			sq.addSelectColumn(
					Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID").distinct().count());
			Criteria enabledCriteria = new Criteria(Column.getColumn("SQLServerDetails", "IS_ENABLED"), true,
					0);
			if (crit != null) {
				enabledCriteria = crit.and(enabledCriteria);
			}
			sq.setCriteria(enabledCriteria);

			// The single selected column is a distinct count of FORMAT_CONFIG_ID, so a format
			// matched through several rows counts once.
			count = getValidCount(DBUtil.getTotalIntCountNonMickey(sq));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Sums seven per-type count keys, Windows FIM servers not among them; only when that sum is 0
	 * does it fall back to NumberOfHosts. For example, 10 servers and 5 syslog devices give 15,
	 * and a license carrying only NumberOfHosts of 25 gives 25.
	 */
	public static int getnoOfLogSources(JSONObject licenseDetails)throws JSONException {
		int count = findDeviceCount(licenseDetails,LICENSE_WINDOWSSERVER_COUNTKEY, LICENSEWORKSTATION_COUNTKEY, 
				LICENSE_SYSLOGSERVER_COUNTKEY, LICENSE_APPLICATION_COUNTKEY, LICENSE_SITE_COUNTKEY, 
				LICENSE_SQLSERVERS_COUNTKEY, LICENSE_LINUXFIMSERVERS_COUNTKEY);
		if(count == 0)
			count = findDeviceCount(licenseDetails,DEFAULTLICENSEDEVICEKEY);
		return count;
	}
	/**
	 * Licensed Windows servers plus syslog devices, and also applications when isAppincluded is
	 * true.
	 */
	public static int getnoOfDeviceFromLicense(JSONObject licenseDetails, boolean isAppincluded)throws JSONException {
		return isAppincluded ? findDeviceCount(licenseDetails, 
				LICENSE_WINDOWSSERVER_COUNTKEY, LICENSE_SYSLOGSERVER_COUNTKEY, LICENSE_APPLICATION_COUNTKEY)
				:findDeviceCount(licenseDetails, 
						LICENSE_WINDOWSSERVER_COUNTKEY, LICENSE_SYSLOGSERVER_COUNTKEY);
	}
	/**
	 * The base host filter matches SUBTYPE against the "*WKS*" pattern or a null SUBTYPE. With
	 * applications included, the total is filtered hosts plus configured applications, minus SQL
	 * Server hosts on version 7 and above or VERSION5, plus getApplicationCountForLicense;
	 * otherwise only filtered hosts are counted.
	 */
	public static int getConfiguredDeviceSourceCount(int requestType, boolean isAppincluded){

		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SUBTYPE"),
				"*WKS*", 3);
		criteria = criteria
				.or(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), null,
						0));
		int deviceTotalCount = 0;
		if(isAppincluded) {
			criteria = addCriteriaBasedOnRequest(requestType, criteria);
		
			deviceTotalCount =  getValidCount(DBUtil.getCountInt("HostDetails", criteria))
					+ getConfiguredApplications();
			if (isVersion7AboveOrFreeVersionCheck() ) {
				// The subtraction reuses the same host criteria, so only SQL Server formats on
				// hosts already counted are taken off.
				deviceTotalCount -= getValidCount(getDevicesRunningSQLServers(criteria));
			}
			deviceTotalCount=deviceTotalCount + getApplicationCountForLicense();
		}else {
			deviceTotalCount = getValidCount(DBUtil.getCountInt("HostDetails", addCriteriaBasedOnRequest(requestType, criteria)));
		}
		return deviceTotalCount;
	}

	/**
	 * Counts configured formats whose category name equals category. When both comparator and
	 * logFormats are given, FORMAT_IDENTITY is also tested against logFormats with that
	 * comparator; a null comparator leaves only the category test, as getConfiguredMEApplications
	 * and getConfiguredAddons use it.
	 */
	private static int getConfiguredLogSourcesCount(String category,Integer comparator,String... logFormats){
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));

		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), category,  0);
		if(comparator!=null && logFormats!=null )
			criteria=criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), logFormats, comparator));
		selectQuery.setCriteria(criteria);
		return getValidCount(DBUtil.getTotalIntCount(selectQuery));
	}

	public static int getnoOfApplications(JSONObject licenseDetails) throws JSONException{
		return findDeviceCount(licenseDetails, LICENSE_APPLICATION_COUNTKEY);
	}
	/**
	 * General application formats plus formats in the ME_APPLICATION category.
	 */
	public static int getConfiguredApplications() {
		return getConfiguredGeneralApplications() + getConfiguredMEApplications();
	}
	/**
	 * APPLICATION-category formats tested against the IIS, MSSQL and SNMP identities with
	 * comparator 9, while the IIS and SQL counters below test subsets of the same identities with
	 * comparator 8.
	 */
	public static int getConfiguredGeneralApplications() {
		return getConfiguredLogSourcesCount("APPLICATION",9,
				LicenseUtil.IIS_WEB_FORMAT,LicenseUtil.IIS_FTP_FORMAT,LicenseUtil.MSSQL,LogFormats.SNMP.getFormatName());
	}
	public static int getConfiguredMEApplications() {
		return getConfiguredLogSourcesCount("ME_APPLICATION",null);
	}

	/**
	 * Adds three counts, each clamped separately: AddOnHosts rows and VulnAppDetails rows, both
	 * counted with no criteria, and configured SECURITYAPP-category formats.
	 */
	public static int getConfiguredAddons() {
		return getValidCount(DBUtil.getCountInt("AddOnHosts", null))
				+ getConfiguredLogSourcesCount("SECURITYAPP",null)
				+ getValidCount(DBUtil.getCountInt("VulnAppDetails", null));
	}
	
	public static int getConfiguredIISApplications() {
		return getConfiguredLogSourcesCount("APPLICATION",8, LicenseUtil.IIS_WEB_FORMAT,LicenseUtil.IIS_FTP_FORMAT);
	}

	public static int getnoOfSites(JSONObject licenseDetails) throws JSONException
	{
		return findDeviceCount(licenseDetails, LICENSE_SITE_COUNTKEY);
	}
	/**
	 * Sums enabled IIS sites and import configurations whose parser format is an IIS web or FTP
	 * format, with IMPORT_STATUS tested against IMPORT_DISABLED; the two parts are clamped
	 * separately.
	 */
	public static int getConfiguredSites() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogConfigurations"));
		selectQuery.addJoin(new Join("ELAImportLogConfigurations", "Parser_Locale2FormatMapping", new String[]{"FORMAT_LOCALE_MAP_ID"}, new String[]{"LOCALEMAP_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_LogFormats", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ELAImportLogConfigurations", "IMPORT_STATUS"), IMPORT_DISABLED, 1)
				.and(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), new String[]{IIS_WEB_FORMAT,IIS_FTP_FORMAT}, 8)));
		// This criteria applies only to the IISConfiguredSites count, not to the import query
		// built above.
		Criteria criteria=new Criteria(Column.getColumn("IISConfiguredSites", "STATUS"), true, 0);
		return getValidCount(DBUtil.getCountInt("IISConfiguredSites", criteria))+
				getValidCount(DBUtil.getTotalIntCount(selectQuery));
	}
	public static int getConfiguredSQLApplications() {
		return getConfiguredLogSourcesCount("APPLICATION",8,LicenseUtil.MSSQL);
	}

	public static int getnoOfSQLServers(JSONObject licenseDetails) throws JSONException{
		return findDeviceCount(licenseDetails, LICENSE_SQLSERVERS_COUNTKEY);
	}

	/**
	 * Counts distinct configured formats with an enabled SQLServerDetails row; unlike
	 * getDevicesRunningSQLServers, it has no HostDetails join, so no host filter applies.
	 */
	public static int getConfiguredSQLServers() {
		SelectQuery sql;
		sql = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		sql.addJoin(new Join("ELAConfiguredLogFormats", "SQLServerDetails", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "APPID" }, 1));
		sql.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID").distinct().count());
		sql.setCriteria(new Criteria(Column.getColumn("SQLServerDetails", "IS_ENABLED"), true, 0));
		return getValidCount(DBUtil.getTotalIntCountNonMickey(sql));
	}
	
	public static int getnoOfLinuxFIMServers(JSONObject licenseDetails) throws JSONException
	{
		return findDeviceCount(licenseDetails, LICENSE_LINUXFIMSERVERS_COUNTKEY);
	}
	public static int getnoOfWindowsFIMServers(JSONObject licenseDetails) throws JSONException
	{
		return findDeviceCount(licenseDetails, LICENSE_WINDOWSFIMSERVERS_COUNTKEY);
	}
	
	/**
	 * Counts configured FIM formats whose last collection status equals the enabled status, with
	 * host TYPE tested against the Windows category using comparator 1. The count is not distinct,
	 * so a format with several matching collection rows adds one per row.
	 */
	public static int getConfiguredLinuxFIMServers() {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));

		sql.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", 
				new String[] { "DEVICE_ID"}, new String[] { "HOST_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", 
				new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.INNER_JOIN));

		sql.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID").count());
		
		Criteria fimStatusCrt = new Criteria(Column.getColumn("HostDetails", "TYPE"),
				DeviceCategory.WINDOWS.getCategoryName(), 1);
		fimStatusCrt = fimStatusCrt.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"),
				LogFormats.FIM.getFormatName(), 0));
		fimStatusCrt = fimStatusCrt.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"),
				LogCollectionStatus.ENABLED.getStatus(), 0));
		
		sql.setCriteria(fimStatusCrt);

		return getValidCount(DBUtil.getTotalIntCountNonMickey(sql));
	}
	
	/**
	 * Counts ITSFIMStoreConfig rows with the FILE_SERVER device role whose linked collection's
	 * last status equals the enabled status.
	 */
	public static int getConfiguredWindowsFIMServers() {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ITSFIMStoreConfig"));

		sql.addJoin(new Join("ITSFIMStoreConfig", "ELAConfiguredLogCollection", 
				new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("ITSFIMStoreConfig", "COLLECTION_CONFIG_ID").count());
		
		Criteria fimStatusCrt = new Criteria(Column.getColumn("ITSFIMStoreConfig", "DEVICE_ROLE"),
				FIMConstants.DeviceRole.FILE_SERVER.getRoleId(), 0);
		fimStatusCrt = fimStatusCrt.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"),
				LogCollectionStatus.ENABLED.getStatus(), 0));
		
		sql.setCriteria(fimStatusCrt);
		return getValidCount(DBUtil.getTotalIntCountNonMickey(sql));
	}
	
	public static int getnoOfWindowsServerDevices(JSONObject licenseDetails) throws JSONException{
		return findDeviceCount(licenseDetails, LICENSE_WINDOWSSERVER_COUNTKEY);
	}
	
	/**
	 * Counts Windows hosts whose SUBTYPE matches the "*WKS*" pattern under comparator 3 or is
	 * null, plus the request filters, then takes off SQL Server hosts on version 7 and above or
	 * VERSION5.
	 */
	public static int getConfiguredWindowsServers(int requestType) {
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
		Criteria type = new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 3);
		type = type.or(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), null, 0));
		criteria = addCriteriaBasedOnRequest(requestType, criteria.and(type));
		int deviceCount = getValidCount(DBUtil.getCountInt("HostDetails", criteria));
		if (isVersion7AboveOrFreeVersionCheck() ) {
			deviceCount -= getValidCount(getDevicesRunningSQLServers(criteria));
		}
		return deviceCount;
	}
	public static int getnoOfWindowsWorkstations(JSONObject licenseDetails) throws JSONException{
		return findDeviceCount(licenseDetails, LICENSEWORKSTATION_COUNTKEY);
	}
	
	/**
	 * Like getConfiguredWindowsServers but tests SUBTYPE against the same pattern with comparator
	 * 2 and has no null-SUBTYPE branch.
	 */
	public static int getConfigureWindowsWorkstations(int requestType) {
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*",  2));
		criteria = addCriteriaBasedOnRequest(requestType, criteria);
		int deviceCount = getValidCount(DBUtil.getCountInt("HostDetails", criteria));
		if (isVersion7AboveOrFreeVersionCheck() ) {
			deviceCount -= getValidCount(getDevicesRunningSQLServers(criteria));
		}
		return deviceCount;
	}
	/**
	 * Returns 0 when the Cloud Accounts component or its count is absent; a non-numeric value
	 * makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static int getNoOfCloudAccounts(JSONObject licenseDetails){
		String count= findOtherDetails(licenseDetails,LICENSE_CLOUDACCOUNTS,
				LICENSE_CLOUDACCOUNTS_COUNTKEY);
		return count != null ? Integer.parseInt(count) : 0;
	}
	public static int getnoOfNonCategorizedDevices(JSONObject licenseDetails) throws JSONException{
		return findDeviceCount(licenseDetails, LICENSE_SYSLOGSERVER_COUNTKEY);
	}
	/**
	 * The two public overloads differ only in the comparator, 8 or 9, used to test
	 * HostDetails.TYPE against types.
	 */
	public static int getConfiguredSourceCount(int requestType, DeviceCategory...types){
		return getConfiguredSourceCount(requestType, 8, types);
	}
	public static int getConfiguredSourceCount_reverse(int requestType, DeviceCategory...types){
		return getConfiguredSourceCount(requestType, 9, types);
	}
	
	/**
	 * With null or empty types, no TYPE filter is added and only the request filters apply; SQL
	 * Server hosts are then taken off for version 7 and above or VERSION5.
	 */
	private static int getConfiguredSourceCount(int requestType, int codn, DeviceCategory...types){
		Criteria criteria = null;
		if(types != null && types.length > 0){
			criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), types, codn);
		}
		criteria = addCriteriaBasedOnRequest(requestType, criteria);
		
		int deviceCount = getValidCount(DBUtil.getCountInt("HostDetails", criteria));
		if (isVersion7AboveOrFreeVersionCheck()) {
			deviceCount -= getValidCount(getDevicesRunningSQLServers(criteria));
		}
		return deviceCount;
	}


	/**
	 * getJSONObject throws JSONException to the caller when COMPONENT_DETAILS is missing;
	 * otherwise the counts of each component in LICENSE_DEVICEKEYS are summed.
	 */
	private static int findDeviceCount(JSONObject licenseDetails, String... keyList) throws JSONException
	{

		JSONObject components = licenseDetails.getJSONObject("COMPONENT_DETAILS");
		Integer deviceCount = 0;

		for (int index = 0; index < LICENSE_DEVICEKEYS.length; index ++)
		{
			deviceCount += getChildComponentCount(components, LICENSE_DEVICEKEYS[index], keyList);
		}
		return deviceCount;
	}
	/**
	 * Adds each present count key; keys that are absent or JSON null are skipped, and "unlimited"
	 * adds Integer.MAX_VALUE. For example, NumberOfServers 10 and NumberOfSyslogDevices 5 give 15.
	 * Any exception, such as a non-JSON component or a non-numeric value, is printed and the sum
	 * reached so far is returned, so 10 followed by an unreadable value gives 10.
	 */
	private static int getChildComponentCount(JSONObject obj,String compKey,String[] countKeys) throws JSONException

	{
		int device_count = 0;
		try
		{
			if (obj.has(compKey))
			{
				JSONObject jsonObj = new JSONObject(obj.optString(compKey, null));

				for (String key : countKeys) {
					if (!jsonObj.isNull(key)) {
						if (jsonObj.optString(key, null).equalsIgnoreCase("unlimited")) {
							device_count += Integer.MAX_VALUE;
						} else {
							device_count += jsonObj.getInt(key);
						}
					}
				}
			}
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return device_count;
	}
	/**
	 * Every request tests HostDetails.TYPE against the UNKNOWN, UNKNOWNCATEGORY,
	 * EXTENDED_APPL_WINDOWS, EXTENDED_APPL_SYSLOG, INTERNAL and THREAT categories and
	 * LOG_COLLECTION_STATUS against 0, all with comparator 1, then adds the ISINHERITED filter for
	 * requestType. A non-null parent criteria is ANDed in front; a null parent returns these
	 * filters alone.
	 */
	private static Criteria addCriteriaBasedOnRequest(int requestType,
			Criteria parentCriteria) {
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWN.getCategoryName(), 1);
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 0,
				1));
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWNCATEGORY.getCategoryName(), 1));
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), 1));
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), 1));
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.INTERNAL.getCategoryName(), 1));
		criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.THREAT.getCategoryName(), 1));
		switch (requestType) {
		case SYNCEDDEVICE: {
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 1, 0));
			break;
		}

		case NONSYNCEDDEVICE: {
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 0, 0));

			break;
		}

		default: {
			break;
		}
		}
		if (parentCriteria != null) {
			return parentCriteria.and(criteria);
		}
		return criteria;
	}
	/**
	 * Clamps negative counts to zero, so -1 becomes 0 and 7 stays 7.
	 */
	private static int getValidCount(int number) {
		if (number < 0) {
			return 0;
		}
		return number;
	}

	/**
	 * Reads showServerReports from ELAConfigurations; Boolean.valueOf is true only for "true" in
	 * any case, so an absent value gives false.
	 */
	public static boolean isADReportsEnabled(JSONObject licenseDetails)throws JSONException
	{
		String paramvalue=findOtherDetails(licenseDetails, LICENSE_CONFIGURATION_KEY, AD_REPORTS_STATUSKEY);
		return Boolean.valueOf(paramvalue);
	}

	//Getting input parameter
	public static String getLicenseCategory(JSONObject licenseDetails)
	{
		// These getters read top-level keys through get, so each returns null when its key is
		// absent or JSON null.
		return get(licenseDetails,"LICENSE_TYPE");
	}
	public static String getLicenseType(JSONObject licenseDetails){
		return get(licenseDetails,"LICENSE_TYPE_CODE");
	}
	public static String getCompanyName(JSONObject licenseDetails)
	{
		return get(licenseDetails,"LICENSE_TO");
	}
	public static String getNumberOfDays(JSONObject licenseDetails)
	{
		return get(licenseDetails,"DAYS_TO_EXPIRE");
	}
	public static String getProductVersion(JSONObject licenseDetails)
	{
		return get(licenseDetails,"VERSION");
	}
	public static String getProductName(JSONObject licenseDetails)
	{
		return get(licenseDetails,"PRODUCT_NAME");
	}
	public static String getProductBuildNumber(JSONObject licenseDetails)
	{
		return get(licenseDetails,"BUILD_NO");
	}
	public static String getPrimaryEmailID(JSONObject licenseDetails)
	{
		return get(licenseDetails,"LICENSE_MAIL_ID");
	}
	public static String getLicenseExpiryDateString(JSONObject licenseDetails)
	{
		return get(licenseDetails,"EXPIRY_DATE");
	}
	public static String getLicensedUserEmail(JSONObject licenseDetails) {
		return get(licenseDetails,"LICENSE_MAIL_ID");
	}
	/**
	 * Reads country from the top-level LicenseDetails object; when that object is missing the
	 * exception is printed and null is returned.
	 */
	public static String getLicensedUserCountry(JSONObject licenseDetails) {
		try {
			JSONObject license = licenseDetails.getJSONObject(LICENSE_DETAILS);
			return get(license,"country");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return null;

	}
	public static String getAMSExpiryDateString(JSONObject licenseDetails) throws JSONException{
		return findOtherDetails(licenseDetails, LICENSE_AMS_KEY, LICENSE_AMS_EXPIRYDATE_KEY);
	}
	/**
	 * Parses the AMS expiry as yyyy-MM-dd; a parse failure is logged at INFO and null is returned,
	 * as it is when the value is absent.
	 */
	public static Date getAMSExpiryDate(JSONObject licenseDetails) throws JSONException{
		String expiryDate = findOtherDetails(licenseDetails, LICENSE_AMS_KEY, LICENSE_AMS_EXPIRYDATE_KEY);
		if(expiryDate == null)
			return null;
		Date date = null;
		try{
			// A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
			// across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.parse(expiryDate);
		}catch(Exception exp){
			LOGGER.log(Level.INFO,"In getAMSExpiryDate() method. Error occurred while parsing expiryDate: "+expiryDate);
		}
		return date;
	}
	public static String getSupportType(JSONObject licenseDetails)
	{
		return findOtherDetails(licenseDetails, SUPPORT_TYPE, TYPE);
	}
	/**
	 * Tries "MMM dd, yyyy" first and then "yyyy MM dd"; if both fail, each failure is logged and
	 * null is returned. Month names under MMM are parsed in the default locale.
	 */
	public static Date getLicenseExpiryDate(JSONObject licenseDetails){
		String expiryDate =  get(licenseDetails,"EXPIRY_DATE");
		if(expiryDate == null)
			return null;
		Date date = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			try{
				date = sdf.parse(expiryDate);
			}catch(Exception exp){
				LOGGER.log(Level.INFO,"Trial 1 - In getLicenseExpiryDate() method. Error occurred while parsing expiryDate: "+expiryDate);
				sdf = new SimpleDateFormat("yyyy MM dd");//e.g. 2013 06 21
				date = sdf.parse(expiryDate);
			}
		}catch(Exception exp){
			LOGGER.log(Level.INFO,"Trial 2 - In getLicenseExpiryDate() method. Error occurred while parsing expiryDate: "+expiryDate);
		}
		return date;
	}
	static boolean isAdvanceThreatAnalyticsEnabled(JSONObject licenseDetails)throws JSONException
	{
		// The component and the parameter inside it share the AdvancedThreatAnalytics key.
		String paramvalue=findOtherDetails(licenseDetails, LICENSE_THREAT_ANALYTICS_KEY, LICENSE_THREAT_ANALYTICS_KEY);
		return Boolean.valueOf(paramvalue);
	}

	static String getLicenseId(JSONObject licenseDetails)throws JSONException{
		return findOtherDetails(licenseDetails, LICENSE_DETAILS, LICENSE_ID);
	}

	/**
	 * Throws JSONException when COMPONENT_DETAILS is missing; a missing component or parameter
	 * gives null.
	 */
	private static String findOtherDetails(JSONObject licenseDetails,String componentKey,String paramKey) throws JSONException
	{
		JSONObject components = licenseDetails.getJSONObject("COMPONENT_DETAILS");
		return getLicenseDetails(components, componentKey, paramKey);
	}

	/**
	 * Components hold JSON text that is parsed on each call, so a non-JSON component throws
	 * JSONException to the caller. The value comes back as text, so numbers are returned as
	 * strings.
	 */
	private static String getLicenseDetails(JSONObject obj,String compKey,String paramKey) throws JSONException

	{
		String reqValue = null;
		if (obj.has(compKey))
		{
			JSONObject jsonObj = new JSONObject(obj.optString(compKey, null));
			if(!jsonObj.isNull(paramKey))
			{
				reqValue = jsonObj.optString(paramKey, null);
			}
		}
		return reqValue;
	}
	/**
	 * Returns null for an absent or JSON-null key; optString turns other values, numbers included,
	 * into their string form.
	 */
	private static String get(JSONObject licenseDetails,String key) {
		if (licenseDetails.isNull(key))
		{
			return null;
		}else
		{
			try {
				return licenseDetails.optString(key, null);
			} catch (Exception exp) {
				return null;
			}
		}
	}
}
