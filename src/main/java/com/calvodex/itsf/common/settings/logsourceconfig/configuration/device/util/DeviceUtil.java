package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.client.component.handler.ComponentSpecificationHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.net.InetAddress;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This Class consists of utility methods for the management of all kinds of Devices
 *
 *
 */
public class DeviceUtil {

	private static final Logger LOGGER = Logger.getLogger(DeviceUtil.class.getName());



	/**
	 * Delegates with a null category, so the identity is matched on name, IP address or FQDN with
	 * no device type restriction.
	 */
	@Deprecated
	public static Long getDeviceID(String identity) throws DataAccessException {
		return getDeviceID(identity, null);
	}

	/**
	 * 
	 * @param identity identity of the device, can be name,ipaddress or fqdn
	 * @param category category to restrict the search to, may be null
	 * @return HOST_ID of the matching device or null
	 * @throws DataAccessException 
	 */
	@Deprecated
	public static Long getDeviceID(String identity, DeviceCategory category) throws DataAccessException {
		// The identity is compared for equality with each of the three node columns in turn, so a
		// value that is one device's name and another device's IP address matches both; only the
		// first HOST_ID found is returned.
		Criteria nameCriteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity,0);
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));

		// With a category the type filter is ANDed onto the name match: an extended Windows
		// application category also accepts plain Windows hosts, any syslog category widens to
		// every syslog type plus the extended syslog application type, and every other category
		// must match TYPE exactly.
		if( category != null ){
			if( category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS) ) {
				nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(), 0).
						or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(),
								0)));
			} else if(DeviceCategory.isSyslogDevice(category)) {
				nameCriteria = nameCriteria.and(getSyslogCriteria().or(new Criteria(Column.getColumn("HostDetails", "TYPE"), 
						DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), 0)));
			}else{
				nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(), 0));
			}
		}

		List<String> tables = Arrays.asList("ELANetworkNodeInfo","Hosts","ELAConfiguredLogFormats");

		// The fetch is driven by the table list and criterion; a result without any Hosts rows is
		// treated as no match and the method returns null instead of an ID.
		DataObject obj=PersistenceHandler.getPersistence().get(tables, nameCriteria);
		if(obj.containsTable("Hosts")){
			return (Long) (obj.getFirstValue("Hosts", "HOST_ID"));
		}
		return null;
	}

	public static HostCredential getCredential(String hostName) throws DataAccessException {

		// Only an exact match on the node NAME is used here, unlike the identity lookups above
		// that also try IP address and FQDN; the chain of joins walks node, host, host details and
		// finally the credential row referenced by the host details.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));

		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts",
				new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] {
				"HOST_ID" }, 2));
		selectQuery.addJoin(new Join("HostDetails", "ADSCredentials", new String[] { TableNameConstants.HostDetails.CREDENTIAL_ID },
				new String[] { "CREDENTIAL_ID" }, 2));


		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCredentials","*"));

		Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), hostName, 0);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

		if (!dataObject.isEmpty()) {

			// Only the first credential row is used, so when several hosts share the node name the
			// credential of whichever row comes first is returned; with no node or no credential
			// row the method returns null.
			Iterator credentialsIterator = dataObject.getRows("ADSCredentials");
			if(credentialsIterator.hasNext()){
				Row deviceDetailsRow = (Row) credentialsIterator.next();
				String username = (String ) deviceDetailsRow.get("USER_NAME");
				String password = (String ) deviceDetailsRow.get("PASSWORD");
				String domain = (String ) deviceDetailsRow.get("DOMAIN_NAME");
				HostCredential credential = null;
				// The stored DOMAIN_NAME may be null, and the credential is built from the user
				// name, password, that domain and the host name that was searched for.
				if(domain != null){
					credential = HostCredentialHandler.getCustomCredential(username, password, domain, hostName);			  	
				}
				else {
					credential = HostCredentialHandler.getCustomCredential(username, password, null, hostName);			  			   
				}
				return credential;						
			}
		}		
		return null;
	}

	/**
	 * Uses HOST_NAME as the field, so the map goes from HOST_ID to host name.
	 */
	public static Map<Long, String> getDeviceNamesFromDeviceIDs(Long[] hostId) throws DataAccessException {
		return getDeviceNamesFromDeviceIDs(hostId,"HOST_NAME");
	}

	/***
	 * return the value of the given field for the hostIDs given as input parameter
	 **/
	@Deprecated
	public static Map<Long, String> getDeviceNamesFromDeviceIDs(Long[] hostId, String fieldName) throws DataAccessException {
		// The array overload of getDeviceDetailsDO matches every given ID; the loop then builds
		// one entry per Hosts row.
		DataObject dataObject = getDeviceDetailsDO(hostId);

		Map<Long, String> temp = new HashMap<>();
		Iterator<?> rows = dataObject.getRows("Hosts");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// Keys are HOST_ID values, so each host appears once; the value is whatever the named
			// Hosts column holds, cast to String, which means fieldName must be a text column of
			// Hosts.
			temp.put((Long) row.get("HOST_ID"), (String) row.get(fieldName));
		}

		return temp;
	}


	/**
	 * Check whether a host exists with the given value in the given column
	 * @param deviceName
	 * @param column - Column to match the device name against
	 * @return HOST_ID if device is available or -1 otherwise
	 * @throws DataAccessException
	 */
	public static Long getDeviceId(String deviceName, Column column) throws DataAccessException {
		// Only the Hosts table is queried, so the given column must belong to Hosts; the first
		// matching row supplies the ID.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
		query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		query.setCriteria(new Criteria(column, deviceName, 0));

		DataObject hostDO = PersistenceHandler.getPersistence().get(query);
		if (!hostDO.isEmpty()) {
			Iterator<?> iterator = hostDO.getRows("Hosts");
			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// The ID goes through a string and NumberUtils.toLong, which yields 0 rather than
				// throwing if the text is not a number; when no row matches the method returns -1.
				String deviceId = String.valueOf(row.get("HOST_ID"));  
				return NumberUtils.toLong(deviceId);
			}
		}

		return -1L;
	}


	/**
	 * 
	 * @param nodeId
	 * @param format
	 * @return HOST_ID of the device with the given node having the given format configured
	 * @throws DataAccessException
	 */
	public static Long getDeviceId(Long nodeId, LogFormats format) throws DataAccessException {
		// Finds a host on the given network node that has a configured log format row whose
		// FORMAT_ID equals the format's ID; when several hosts qualify, the first HOST_ID in the
		// result is returned.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 2));
		
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"), nodeId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), format.getFormatID(), 0));

		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));

		return (Long) PersistenceHandler.getPersistence().get(selectQuery).getFirstValue("Hosts", "HOST_ID");		
	}

	/**
	 *
	 * This method will return the DataObject fetching the details of the Device with the given name in the given domain
	 *
	 * @param domainID
	 * @param identity
	 * @return dataObject contains matching entries for the given device
	 * @throws DataAccessException
	 */
	public static DataObject getDeviceDetailsDO(Long domainID,String identity) throws DataAccessException {
		// Builds (NAME or IPADDRESS or FQDN equals identity) and then ANDs the domain condition
		// onto the whole group, so the domain restriction applies to all three alternatives.
		Criteria nameCriteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity,0);
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));
		nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0));
		// Passing true adds the domain table to the fetched tables, so the returned object also
		// carries the domain rows of the matching node.
		return getDeviceDetailsDO(nameCriteria,true);		
	}
	
	/**
	 *
	 * This method will return the DataObject fetching the details of the Device with the given name
	 *
	 * @param identity
	 * @return dataObject contains matching entries for the given device
	 * @throws DataAccessException
	 */
	public static DataObject getDeviceDetailsDO(String identity) throws DataAccessException {
		Criteria nameCriteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity,0);
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));
		return getDeviceDetailsDO(nameCriteria);
	}

	/**
	 *
	 * This method will return the DataObject fetching the details of the Device with the given name
	 *
	 * @param identity
	 * @param category
	 * @return dataObject contains matching entries for the given device
	 * @throws DataAccessException
	 */
	public static DataObject getDeviceDetailsDO(String identity, DeviceCategory category) throws DataAccessException {
		// The category is dereferenced whenever isSyslogDevice returns false, so a null category
		// fails here; syslog and extended syslog application categories both match every syslog
		// type plus the extended syslog application type.
		Criteria nameCriteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity,0);
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));

		if(DeviceCategory.isSyslogDevice(category) || category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
			nameCriteria = nameCriteria.and(getSyslogCriteria().or(new Criteria(Column.getColumn("HostDetails", "TYPE"), 
					DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), 0)));
		}else{
			nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(),	0));
		}

		return getDeviceDetailsDO(nameCriteria);				
	}

	/**
	 * The caller's criterion is ANDed onto the name, IP address or FQDN match, letting callers
	 * narrow the identity lookup by any column of the fetched tables.
	 */
	public static DataObject getDeviceDetailsDO(String identity, Criteria criteria) throws DataAccessException {
		Criteria nameCriteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity,0);
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
		nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));

		return getDeviceDetailsDO(nameCriteria.and(criteria));
	}

	public static DataObject getDeviceDetailsDO(Criteria criteria) throws DataAccessException {
		return getDeviceDetailsDO(criteria,false);
	}

	/**
	 * Every getDeviceDetailsDO overload ends here; it fetches ELANetworkNodeInfo, Hosts and
	 * HostDetails, plus the domain table when domainNeeded is true, for rows matching the
	 * criterion.
	 */
	public static DataObject getDeviceDetailsDO(Criteria criteria,boolean domainNeeded) throws DataAccessException {
		ArrayList<String> tables = new ArrayList<String>(Arrays.asList("ELANetworkNodeInfo","Hosts","HostDetails"));
		if(domainNeeded) {
			tables.add(ADSDomainHandler.tableName);
		}
		DataObject obj=PersistenceHandler.getPersistence().get(tables, criteria);
		// A result with no Hosts rows is turned into null, so callers must check for null rather
		// than for an empty DataObject.
		return obj.containsTable("Hosts") ? obj : null;
	}
	
	public static DataObject getDeviceDetailsDO(Criteria criteria, String mappingTable) throws DataAccessException {
		// Same as the overload above, with one extra caller-named table fetched alongside the
		// three device tables; the null-on-no-host rule is the same.
		ArrayList<String> tables = new ArrayList<String>(Arrays.asList("ELANetworkNodeInfo","Hosts","HostDetails", mappingTable));
		DataObject obj=PersistenceHandler.getPersistence().get(tables, criteria);
		return obj.containsTable("Hosts") ? obj : null;
	}

	/**
	 * Get device details dataobject for the deviceID.
	 * @param deviceID to fetch details
	 * @return dataObject contains matching entries for the given device
	 * @throws DataAccessException
	 */
	public static DataObject getDeviceDetailsDO(Long deviceID) throws DataAccessException {
		// Looks up a single host by its primary key and returns null when that HOST_ID does not
		// exist.
		Criteria nameCriteria=new Criteria( Column.getColumn("Hosts","HOST_ID"), deviceID, 0);
		return getDeviceDetailsDO(nameCriteria);				
	} 


	/**
	 *Get device details dataobject for the deviceID array.
	 * @param deviceID to fetch details
	 * @return dataObject contains matching entries for the given device
	 * @throws DataAccessException
	 */
	public static DataObject getDeviceDetailsDO(Long[] deviceID) throws DataAccessException {
		// The array form of the criterion matches any of the listed HOST_IDs, so the result can
		// hold rows for several devices.
		Criteria nameCriteria=new Criteria( Column.getColumn("Hosts","HOST_ID"), deviceID, 8);
		return getDeviceDetailsDO(nameCriteria);				
	}   

	/**
	 *
	 * This method is used to return the Log collection Status of the Device
	 *
	 * @param status
	 * @return LogCollectionStatus
	 */
	public static LogCollectionStatus getLogCollectionStatus(Object status) {
		// The status is read through its text form, so Integer, Long or numeric String values all
		// work; a null status, or one that fails to parse or convert, falls back to ENABLED, for
		// example "abc" throws NumberFormatException and yields ENABLED.
		try {
			return status != null ? LogCollectionStatus.getStatus(Integer.valueOf(status.toString())) : LogCollectionStatus.ENABLED;
		} catch (Exception exp) {
			LOGGER.fine("Exception in logcollection status conversion : "+exp);
			return LogCollectionStatus.ENABLED;
		}

	}

	/**
	 *
	 * This method is used to return the Log collection Status of the Device
	 *
	 * @param deviceDetails
	 * @return LogCollectionStatus
	 */
	public static LogCollectionStatus getLogCollectionStatus(Row deviceDetails) {
		try {
			// A null row gives ENABLED, and so does a row whose LOG_COLLECTION_STATUS is null,
			// because the toString call then throws inside the try and the catch returns the
			// default.
			return deviceDetails != null ? LogCollectionStatus.getStatus(Integer.valueOf(deviceDetails.get("LOG_COLLECTION_STATUS").toString())) : LogCollectionStatus.ENABLED;
		} catch (Exception exp) {
			LOGGER.fine("Exception in logcollection status conversion : "+exp);
			return LogCollectionStatus.ENABLED;
		}

	}

	/**
	 *
	 * This method is used to return the Category of the Device
	 *
	 * @param category
	 * @return DeviceCategory
	 */
	public static DeviceCategory getDeviceCategory(Object category) {
		// Any null or unconvertible category defaults to SYSLOG, not to an unknown category;
		// getMonInterval and getAllDeviceData rely on this when the TYPE value is missing.
		try {
			if(category != null){
				return DeviceCategory.getCategory(category.toString());
			}
		} catch (Exception exp) {
			LOGGER.fine("Exception in getDeviceCategory conversion : "+exp);
		}
		return DeviceCategory.SYSLOG;

	}

	public static DeviceCategory getDeviceCategoryFromDeviceID(Long deviceID) throws DataAccessException {
		// Reads TYPE from the first HostDetails row of the device and converts it with
		// DeviceCategory.getCategory, without the SYSLOG fallback used by
		// getDeviceCategory(Object).
		DataObject obj = getDeviceDetailsDO(deviceID);
		return DeviceCategory.getCategory((String) obj.getFirstRow("HostDetails").get("TYPE"));
	}



	/**
	 * Pre- process the DEVICE_NAME provide in the JSONObject
	 * Removing the white space around the device names and validate input
	 * @param reqJsonObject
	 * @return device details JSONArray
	 * @throws JSONException
	 */
	public static JSONArray loadDeviceDetailsFromJSON(JSONObject reqJsonObject) throws BaseStatusCode,JSONException{
		// Builds one JSON object per requested device, each with at least a trimmed NAME, from
		// whichever input form the request uses.
		JSONArray array = new JSONArray();
		// CUSTOM_DEVICE_DETAILS takes priority: when it is present and not null it is used as it
		// stands, and DEVICE_NAME and the historic collection keys are not read at all.
		if( !reqJsonObject.isNull("CUSTOM_DEVICE_DETAILS")){
			array = reqJsonObject.getJSONArray("CUSTOM_DEVICE_DETAILS");
		}else{
			if(!reqJsonObject.isNull("DEVICE_NAME") ){
				// DEVICE_NAME is a comma separated list; blank entries are dropped by
				// getValidDeviceName but keep their position, so the OBJECT_GUID list is indexed
				// by raw position, for example names "a,,b" with GUIDs "g1,g2,g3" give a with g1
				// and b with g3.
				String normalDevice[] = reqJsonObject.optString("DEVICE_NAME", null).split(",");
				String objectGuid[] = new String[0];
				if(reqJsonObject.has("OBJECT_GUID")){
					objectGuid = reqJsonObject.getString("OBJECT_GUID").split(",");
				}
				String name;
				for(int index = 0 ; index < normalDevice.length ; index++){
					name = getValidDeviceName(normalDevice[index]);
					if(name != null){
						JSONObject json = (new JSONObject()).put("NAME", name.trim());
						// Domain membership is decided in order: an explicit DOMAIN_ID, with the
						// positional OBJECT_GUID if any, then an explicit WORKGROUP_ID, and
						// otherwise a discovery lookup in fillDiscoveredDomainInfo, which reads
						// the NAME key set just above because the new object has no DEVICE_NAME.
						if(reqJsonObject.has("DOMAIN_ID")){
							if(objectGuid.length>0){
								json.put("OBJECT_GUID", objectGuid[index]);
							}
							json.put("DOMAIN_ID", reqJsonObject.getLong("DOMAIN_ID"));
						} else if(reqJsonObject.has("WORKGROUP_ID")) {
							json.put("WORKGROUP_ID", reqJsonObject.getLong("WORKGROUP_ID"));
						} else{
							fillDiscoveredDomainInfo(json);
						}
						array.put(json);
					}
				}
			}
			// Historic collection devices come from a second comma separated list, each flagged
			// with ISHISTORICCOLLECTION and given a time period type and value; TIMEPERIODINPUT is
			// read with get and String.valueOf, so it may be a number or a string.
			if( !reqJsonObject.isNull("DEVICE_NAME_HISTORICCOLLECTION")){
				String historicCollection[] = reqJsonObject.optString("DEVICE_NAME_HISTORICCOLLECTION", null).split(",");
				String timePeriodInput[] = String.valueOf(reqJsonObject.get("TIMEPERIODINPUT")).split(",");
				String timePeriodType[] = reqJsonObject.getString("TIMEPERIODTYPE").split(",");
				JSONArray historicDeviceGuid = null;
				if(reqJsonObject.has("HISTORIC_OBJECT_GUID")){
					historicDeviceGuid = reqJsonObject.getJSONArray("HISTORIC_OBJECT_GUID");
				}
				String name;
				for( int i =0; i<historicCollection.length; i++){
					name = String.valueOf(historicCollection[i]);
					name = getValidDeviceName(name);
					if(name != null){
						JSONObject jobj = new JSONObject();
						jobj.put("NAME", name.trim());
						jobj.put("ISHISTORICCOLLECTION", true);
						// One period value and one period type given for several devices are
						// applied to all of them; otherwise the i-th value and type go to the i-th
						// device, for example names "a,b,c" with input "7" and type "DAYS" give
						// all three DAYS and 7, while "a,b" with "7,30" and "DAYS,HOURS" pair them
						// by position.
						if(historicCollection.length > timePeriodInput.length && historicCollection.length > timePeriodType.length && timePeriodInput.length == 1 && timePeriodType.length == 1){
							jobj.put("HISTORY_TIME_PERIOD", String.valueOf(timePeriodType[0]));
							jobj.put("HISTORY_TIME_PERIOD_VALUE", String.valueOf(timePeriodInput[0]));
						}
						else{
							jobj.put("HISTORY_TIME_PERIOD", String.valueOf(timePeriodType[i]));
							jobj.put("HISTORY_TIME_PERIOD_VALUE", String.valueOf(timePeriodInput[i]));
						}
						if(historicDeviceGuid != null){
							// HISTORIC_OBJECT_GUID is a JSON array, unlike the comma separated
							// OBJECT_GUID above, and it is indexed by the same raw position as the
							// historic names.
							jobj.put("OBJECT_GUID", historicDeviceGuid.getString(i));
						}
						array.put(jobj);
					}
				}
			}
		}
		// Whatever path built the array, an empty result raises status code 7427, so a caller only
		// ever gets back an array with at least one device.
		if(array.length() == 0){
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return array;
	}

	/**
	 * This method return device name after trim with white space
	 * @param name
	 * @return device name
	 */
	private static String getValidDeviceName(String name){
		// Returns the trimmed name, or null for a null, empty or whitespace-only input, for
		// example "  pc1 " becomes "pc1" and "   " becomes null.
		if(name != null){
			name = name.trim();
			if(!name.isEmpty()){
				return name.trim();
			}
		}
		return null;
	}

	/**
	 * update the OS,DOMAIN_ID,WORKGROUP_ID,FQDN information to the device details
	 * @param info
	 * @throws JSONException
	 */
	public static void updateExtendedInformation(JSONArray info) throws JSONException{
		// getDeviceNameSet also rewrites each NAME in place to its trimmed form, so the per-device
		// lookups below compare against the same normalised names that went into the bulk queries.
		Set<String> deviceName = getDeviceNameSet(info);
		// Both tables are fetched once for all names and each device is then matched in memory
		// with getRow, which avoids one query per device.
		Criteria domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails","NAME"), deviceName.toArray(),8);
		Criteria workGrpCriteria = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails","NAME"), deviceName.toArray(),8);
		try {
			DataObject domainDo = PersistenceHandler.getPersistence().get("ELADomainComputerDetails", domainCriteria);
			DataObject workGrpDo = PersistenceHandler.getPersistence().get("ELAWorkgroupComputerDetails", workGrpCriteria);
			JSONObject device;
			// The domain pass runs first for every device and sets DOMAIN_ID from any matching
			// domain computer row; the workgroup pass that follows only touches devices that still
			// lack DOMAIN_ID, so a domain match always wins over a workgroup match.
			for(int index = 0 ; index< info.length(); index++){
				device = info.getJSONObject(index);
				domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails","NAME"), device.optString("NAME", null),0);
				loadedExtendedInformation(domainDo.getRow("ELADomainComputerDetails",domainCriteria),device);
			}
			for(int index = 0 ; index< info.length(); index++){
				device = info.getJSONObject(index);
				if(!device.has("DOMAIN_ID") || device.get("DOMAIN_ID") == null) {
					workGrpCriteria = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails","NAME"), device.optString("NAME", null),0);
					loadedExtendedInformation(workGrpDo.getRow("ELAWorkgroupComputerDetails",workGrpCriteria),device);
				}
			}
		} catch (DataAccessException e) {
			// A database failure is logged and the devices processed so far keep their updates
			// while the rest stay unchanged.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * update the discovered domain information of the devices from the given domains
	 * @param info
	 * @param domainIdSet
	 * @throws JSONException
	 */
	public static void updateExtendedInformation(JSONArray info, Set<Long> domainIdSet) throws JSONException{
		// Names are normalised in place as in the overload above; a null domainIdSet means the
		// bulk query is not restricted by domain.
		Set<String> deviceName = getDeviceNameSet(info);
		Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails","NAME"), deviceName.toArray(),8);
		if(domainIdSet != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails","DOMAIN_ID"), domainIdSet.toArray(),8));
		}
		try {
			DataObject dobj = PersistenceHandler.getPersistence().get("ELADomainComputerDetails", criteria);
			JSONObject device;
			Long domainID;
			for(int index = 0 ; index< info.length(); index++){
				device = info.getJSONObject(index);
				// Devices that already carry WORKGROUP_ID are skipped; for the others the
				// in-memory match uses the name and, when the device already has DOMAIN_ID, also
				// that domain, with -1 standing for no domain.
				if(!device.has("WORKGROUP_ID")) {
					criteria = new Criteria(Column.getColumn("ELADomainComputerDetails","NAME"), device.optString("NAME", null),0);
					domainID = device.optLong("DOMAIN_ID", -1);
					if(domainID != -1) {
						criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails","DOMAIN_ID"), domainID ,0));
					}
					loadedExtendedInformation(dobj.getRow("ELADomainComputerDetails",criteria),device);
				}
			}
		} catch (Exception exp){
			LOGGER.info("Unable to find device discovered information");
		}
	}
	
	/**
	 * Wraps a single domain ID in a set so the lookup is limited to that domain.
	 */
	public static void updateExtendedInformation(JSONArray info, Long domainID) throws JSONException{
		Set<Long> domainIdSet = new HashSet<>();
		domainIdSet.add(domainID);
		updateExtendedInformation(info, domainIdSet);
	}
	
	/**
	 * Assign the given workgroup to the devices not belonging to a domain
	 * @param info
	 * @param workGroupID
	 * @throws JSONException
	 */
	public static void fillWorkgroupInfo(JSONArray info, Long workGroupID) throws JSONException{		
		// Devices that already have DOMAIN_ID are left untouched, including their NAME; every
		// other device gets its NAME trimmed and the given workgroup assigned, even if it had a
		// different WORKGROUP_ID before.
		JSONObject json;
		String name;
		for(int index = 0 ; index < info.length() ; index++){
			json = info.getJSONObject(index);
			if(!json.has("DOMAIN_ID")) {
				name = getValidDeviceName(json.optString("NAME", null));
				json.put("NAME", name);
				json.put("WORKGROUP_ID", workGroupID);
			}
		}
	}


	private static void loadedExtendedInformation(Row row, JSONObject device) throws JSONException{

		// A null row means the device was not found in the discovery data and nothing is changed.
		if(row!=null){
			String osValue = row.get("OPERATINGSYSTEM")==null ? null : row.get("OPERATINGSYSTEM").toString();
			try{
				// 2576 is the OS type of workstations
				Long osType = row.get("OS_TYPE")==null ? 2576L : (Long)row.get("OS_TYPE");
				// A missing OS_TYPE is treated like the workstation type, so the suffix " WKS" is
				// added, for example "Windows 10" becomes "Windows 10 WKS" and a null
				// OPERATINGSYSTEM becomes "WKS"; if OS_TYPE is not a Long the cast throws and OS
				// is not set.
				if(osType == 2576L){
					osValue = osValue==null ? "WKS" : osValue+" WKS";
				}
				device.put("OS", osValue);
			} catch(Exception exp){
				LOGGER.info("Unable to find device OS type : "+row.get("NAME")+"   osValue : "+osValue);
			}

			// The kind of row decides what is copied: a domain computer row supplies DOMAIN_ID
			// and, when present, its DNS_NAME as FQDN, while a workgroup computer row supplies
			// WORKGROUP_ID.
			if(row.getTableName().equals("ELADomainComputerDetails")){
				device.put("DOMAIN_ID", row.get("DOMAIN_ID"));
				String dnsName = (String) row.get("DNS_NAME");
				if(dnsName != null){
					device.put("FQDN", dnsName);
				}
			}else if(row.getTableName().equals("ELAWorkgroupComputerDetails")){
				device.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
			}
		}
	}

	/**
	 * Parse the value of operating system
	 * @param os
	 * @return formatted operating system value
	 */
	public static String getWindowsOSFormattedString(String os){
		// The check is case-insensitive because of toUpperCase, for example "Windows Server 2019"
		// is returned unchanged, "Windows 11" becomes "Windows 11 WKS" and null becomes "WKS".
		if(os != null){
			if(os.toUpperCase().contains("SERVER")){
				return os;
			}else{
				return os+" WKS";
			}
		}
		return "WKS";
	}

	/**
	 * Get unique set of device Name from the input
	 * @param deviceDetails
	 * @return unique device name list
	 * @throws JSONException
	 */
	private static Set<String> getDeviceNameSet(JSONArray deviceDetails) throws JSONException{
		// Besides collecting the distinct trimmed names, this writes the trimmed NAME back into
		// each object, so callers get normalised input as a side effect; a blank name is added to
		// the set as null.
		Set<String> nameSet = new HashSet<>();
		String name;
		JSONObject json;
		for(int index = 0; index < deviceDetails.length(); index++){
			json = deviceDetails.getJSONObject(index);
			name = getValidDeviceName(json.optString("NAME", null));
			nameSet.add(name);
			json.put("NAME", name);
		}
		return nameSet;
	}

	/*****
	 * This method check the connection status of given device.
	 * In addition it update the network node status to the internal cache
	 * @param deviceInfo NetworkNodeInfo object of the device
	 * @return true if the given device is in connectable state else throw error code.
	 * @throws BaseStatusCode 
	 */
	public static boolean checkDeviceStatus(NetworkNodeInfo deviceInfo ) throws BaseStatusCode{

		// A node that already has an IP address is accepted without resolving its name; the method
		// either returns true or throws, so it never returns false.
		if(deviceInfo.getIpaddress()!=null){
			return true;
		}
		// Resolution goes by node name; a failed lookup raises status code 7946, and a successful
		// one is passed to NodeCacheHandler so the cached node status follows the resolved
		// address.
		InetAddress  addr = InetAddressHandler.getInetAddress(deviceInfo.getName());
		if(addr == null){
			throw BaseStatusCode.getBaseStatusCode(7946);
		}
		NodeCacheHandler.checkAndChangeNodeStatus(deviceInfo, addr);
		return true;
	}

	/**
	 * Update existing device to select the domain id . If possible
	 */
	public static void startDeviceDomainIDMigration() {
		// Runs only when domains are known, and the domain-name pass runs before the device-name
		// pass; because the second pass also requires both DOMAIN_ID and WORKGROUP_ID to be null,
		// nodes fixed by the first pass are not looked at again.
		JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
		try {
			if(domainDetails.length() > 0){
				startMigrationFromExistingDomainName(domainDetails);
				startMigrationFromExistingDeviceName();
			}else{
				LOGGER.info("No matching domains discovered");
			}
		} catch (Exception exp) {
			// Failures are printed and swallowed, so a migration problem never reaches the caller.
			exp.printStackTrace();
		}
	}

	private static void startMigrationFromExistingDomainName(JSONArray domainDetails){
		// Each domain is handled in its own try, so an error for one domain does not stop the
		// remaining domains from being migrated.
		for(int index = 0; index < domainDetails.length() ; index++ ){
			JSONObject domain;

			try {
				domain = domainDetails.getJSONObject(index);
				// The credential DOMAIN_NAME of a device is compared with the domain's DOMAIN_NAME
				// and, when set, its flat name and DNS name; the three alternatives are grouped
				// before the AND conditions below are applied.
				Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"), domain.optString("DOMAIN_NAME", null), 0, false);
				if(!domain.isNull("DOMAIN_FLAT_NAME")){
					criteria =criteria.or(new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"),domain.optString("DOMAIN_FLAT_NAME", null), 0, false));
				}
				if(!domain.isNull("DOMAIN_DNS_NAME")){
					criteria =criteria.or(new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"),domain.optString("DOMAIN_DNS_NAME", null), 0, false));
				}
				// Only Windows nodes that have neither a domain nor a workgroup are candidates, so
				// nodes already assigned are never overwritten by this pass.
				criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), null, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0));

				SelectQuery sq = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
				sq.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));
				sq.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] {
						"HOST_ID" }, 2));
				sq.addJoin(new Join("HostDetails", "ADSCredentials", new String[] { TableNameConstants.HostDetails.CREDENTIAL_ID },
						new String[] { "CREDENTIAL_ID" }, 2));
				sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));

				sq.setCriteria(criteria);

				DataObject dObj = PersistenceHandler.getPersistence().get(sq);
				Iterator rows = dObj.getRows("ELANetworkNodeInfo");

				// Only the node rows are changed; all rows for one domain are marked updated and
				// then saved in a single update call.
				while(rows.hasNext()){
					Row row = (Row) rows.next();
					row.set("DOMAIN_ID",domain.getLong("DOMAIN_ID"));
					dObj.updateRow(row);
				}
				PersistenceHandler.getPersistence().update(dObj);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	private static void startMigrationFromExistingDeviceName(){
		try {
			// Finds every Windows node still lacking both DOMAIN_ID and WORKGROUP_ID and asks the
			// discovery tables where each belongs by its node name.
			ArrayList<String> tableList = new ArrayList<String>();
			tableList.add("ELANetworkNodeInfo");
			tableList.add("Hosts");
			tableList.add("HostDetails");
			Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), null, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0));

			DataObject deviceDO = PersistenceHandler.getPersistence().get(tableList,criteria);
			String deviceName;

			Iterator itr = deviceDO.getRows("ELANetworkNodeInfo");
			while(itr.hasNext()){
				Row deviceRow = (Row) itr.next();
				deviceName = (String) deviceRow.get("NAME");


				JSONObject jsonObject = new JSONObject();
				fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", deviceName));
				// A discovered domain takes precedence over a workgroup; a node found in neither
				// keeps both columns null.
				if(!jsonObject.isNull("DOMAIN_ID")){
					deviceRow.set("DOMAIN_ID",jsonObject.get("DOMAIN_ID"));
					deviceDO.updateRow(deviceRow);
				}else if(!jsonObject.isNull("WORKGROUP_ID")){
					deviceRow.set("WORKGROUP_ID",jsonObject.get("WORKGROUP_ID"));
					deviceDO.updateRow(deviceRow);
				}
			}
			// All changed rows are saved in one update at the end, so an exception before this
			// point discards every change made in this pass.
			PersistenceHandler.getPersistence().update(deviceDO);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/***
	 * This method update the matching domain id & object guid to the corresponding host name
	 * To use this method you must pass the input params as, { "DEVICE_NAME" : "name"}
	 * @param reqJsonObject contains key - device name
	 * @throws BaseStatusCode
	 */
	public static void fillDiscoveredDomainInfo(JSONObject reqJsonObject) throws BaseStatusCode{
		// DEVICE_NAME is used when present and NAME otherwise, with an empty string when both are
		// missing; DNS_NAME defaults to the device name, so without DNS_NAME the two DNS
		// conditions compare the same value.
		try {
			String deviceName = reqJsonObject.optString("DEVICE_NAME",reqJsonObject.optString("NAME"));
			String dnsName = reqJsonObject.optString("DNS_NAME",deviceName);

			// The domain computer lookup accepts a match on NAME equal to the device name, or on
			// DNS_NAME equal to either the device name or the DNS name.
			Criteria dnsCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), dnsName, 0, false);
			Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceName, 0, false);
			criteria = criteria.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), deviceName, 0, false));
			criteria = criteria.or(dnsCriteria);

			DataObject dataObject = PersistenceHandler.getPersistence().get("ELADomainComputerDetails", criteria);

			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ELADomainComputerDetails");
				// By default the first matching row supplies DOMAIN_ID; when the request carries
				// FQDN and a row matches by DNS_NAME, that row is used instead and its OBJECT_GUID
				// is also copied, so OBJECT_GUID is only set in this FQDN case.
				if(reqJsonObject.has("FQDN") && dataObject.getRow("ELADomainComputerDetails", dnsCriteria )!= null){
					row = dataObject.getRow("ELADomainComputerDetails", dnsCriteria );
					reqJsonObject.put("OBJECT_GUID", row.get("OBJECT_GUID"));
				}
				reqJsonObject.put("DOMAIN_ID", row.get("DOMAIN_ID"));
			}else{
				// The workgroup table is consulted only when no domain computer row matched, and
				// only by exact NAME, so a device is given a domain or a workgroup but not both.
				Criteria criteria1 = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), deviceName, 0);
				DataObject dataObject1 = PersistenceHandler.getPersistence().get("ELAWorkgroupComputerDetails", criteria1);
				if(!dataObject1.isEmpty()){
					Row row = dataObject1.getFirstRow("ELAWorkgroupComputerDetails");
					reqJsonObject.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
				}
			}

		} catch (Exception exp) {
			// Exceptions are printed and not rethrown, so the request object is simply left
			// without DOMAIN_ID or WORKGROUP_ID when a lookup fails.
			exp.printStackTrace();
		}
	}
	public static void updateExistingDevicesForAddedDomain(JSONObject domainDetails){
		// Runs the domain-name migration pass for just the given domain, so existing Windows nodes
		// whose credentials name that domain pick up its DOMAIN_ID.
		startMigrationFromExistingDomainName(new JSONArray().put(domainDetails));

	}
	/***
	 * return the device IDs of the given domain 
	 * @param domainID
	 * @return device IDs or null on failure
	 */
	public static Long[] getDomainDeviceIDs(Long domainID) {
		// Collects HOST_ID for every host whose network node has the given DOMAIN_ID; a failure is
		// logged and null is returned instead of an empty array.
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
			Join join = new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
			sq.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID"));
			sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
			sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","DOMAIN_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0);
			sq.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.getPersistence().get(sq);
			return ITSFDBUtil.collectIDListfromDO(dobj, "Hosts", "HOST_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
	/***
	 * return the device IDs of the given workgroup 
	 * @param workGroupID
	 * @return device IDs or null on failure
	 */
	public static Long[] getWorkGroupDeviceIDs(Long workGroupID) {
		// Same as the domain variant, keyed on the node's WORKGROUP_ID, and it also returns null
		// on failure.
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
			Join join = new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
			sq.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID"));
			sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
			sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), workGroupID, 0);
			sq.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.getPersistence().get(sq);
			return ITSFDBUtil.collectIDListfromDO(dobj, "Hosts", "HOST_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}


	public static boolean isEvtSourceConfigurable(Long devID){
		// A host counts as configurable only when its HostDetails row is Windows, has no
		// SYSLOG_PORT and has one of these four log collection statuses; all conditions are ANDed
		// and the count just has to be positive.
		int[] status = {LogCollectionStatus.ENABLED.getStatus(), LogCollectionStatus.SCANNING.getStatus(), 
				LogCollectionStatus.SCHEDULE.getStatus(), LogCollectionStatus.PING.getStatus()};
		Criteria crit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), devID, 0);
		crit = crit.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0));
		crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, 0));
		crit = crit.and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), status, 8));
		return ImplProvider.getDBUtilImpl().getCountInt("HostDetails", crit) > 0 ;
	}

	/**
	 * This method is used to fetch the credential details and name of the given device
	 * @param deviceID 
	 * @return The Device details containing the credential details, DOMAIN_NAME and DEVICE_NAME.
	 * @throws DataAccessException 
	 * @throws JSONException 
	 * */
	public static Map<String, String> getDeviceBasicDetails(Long deviceID) throws DataAccessException, JSONException{
		// Returns an empty map when the device has no details; getDeviceDetailsDO returns null
		// rather than an empty object when the host does not exist.
		Map<String, String> deviceBasicInfo = new HashMap<String, String>();

		DataObject dobj = DeviceUtil.getDeviceDetailsDO(deviceID);
		if(!dobj.isEmpty()){
			// The credential is looked up by the host's DNS_NAME, then dnsName is reused for the
			// node column named by the WINLOGSERVER_NAMESPACEPARAM setting, and that later value
			// fills DEVICE_NAME and, when the credential gave none, DOMAIN_NAME.
			String dnsName = (String) dobj.getFirstValue("Hosts", "DNS_NAME");
			HostCredential credential = DeviceUtil.getExistingCredential(dnsName);
			String nameSpaceParam = (String)ITSFCommonUtil.getLogCollectorConfiguration("WINLOGSERVER_NAMESPACEPARAM");
			dnsName = (String) dobj.getFirstValue("ELANetworkNodeInfo", nameSpaceParam);
			HostCredentialHandler.addToMap(credential, deviceBasicInfo);
			if(deviceBasicInfo.get("DOMAIN_NAME") == null){
				deviceBasicInfo.put("DOMAIN_NAME", dnsName);
			}
			deviceBasicInfo.put("DEVICE_NAME",dnsName);
		}
		return deviceBasicInfo;
	}

	/**
	 * Return criteria to fetch all syslog devices
	 * Note: This would not consider ESXi as syslog device
	 * @return Criteria
	 */
	public static Criteria getSyslogCriteria(){
		// Matches HostDetails rows whose TYPE is any of the syslog category names, using the array
		// form of the criterion.
		return  new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.getSyslogCategoryname(), 8);
	}

	/**
	 * Return criteria to fetch all syslog devices
	 * Note: This would consider ESXi as syslog device
	 * @return Criteria
	 */
	public static Criteria getAllSyslogCriteria(){
		// Extends the syslog criterion with an OR on the ESXI category so those hosts are included
		// as well.
		Criteria esxiCric = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.ESXI.getCategoryName(), 0);
		return  getSyslogCriteria().or(esxiCric);
	}

	/**
	 * Return criteria to fetch all other devices and 
	 * Note: This would consider ESXi as ESXi device / ESXi server is not considered as syslog device in the product criteria
	 * @return Criteria
	 */
	public static Criteria getOtherDevicesCriteria(){
		// Uses the list from getOtherDeviceExcludeCategoryname with comparator 9, where
		// getSyslogCriteria uses comparator 8 with its list.
		return  new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.getOtherDeviceExcludeCategoryname(), 9);
	}

	/**
	 *  Returns the id of the existing windows host matching
	 *  the given host address / host name / host fully qualified domain name
	 * @param hostName
	 * @param deviceCategory
	 * @return HOST_ID or null if no such host exists
	 */
	public static Long getExistingWindowsHostId(String hostName, DeviceCategory deviceCategory) {

		// The host name is compared with the IP address, full DNS name, host name and DNS name
		// columns, and so is the short name derived from it by getNameFromFQDN, so either the full
		// or the short form can find the host.
		try{
			Criteria hostCrtiteria = new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), hostName, 0);
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),hostName, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_NAME"),hostName, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),hostName, 0));

			// Also match the name part of the given FQDN
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_NAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));

			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_IPADDRESS"),InetAddressHandler.getNameFromFQDN(hostName), 0));

			// Only Windows and extended Windows application hosts qualify, whatever category the
			// caller passes; the type group is ANDed onto the whole name group.
			Criteria windowsCriteria =new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
			Criteria extendedWindowsCriteria =new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), 0);
			windowsCriteria = windowsCriteria.or(extendedWindowsCriteria);
			Criteria finalCriteria = hostCrtiteria.and(windowsCriteria);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
			selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
			selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" },2));
			selectQuery.setCriteria(finalCriteria);

			DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
			// No Hosts rows in the result means no such host and null is returned; otherwise the
			// first matching HOST_ID is used, and a database error is logged and also yields null.
			if(!dataObject.containsTable("Hosts")){
				return null;
			} 	
			return (Long)dataObject.getFirstValue("Hosts", "HOST_ID");

		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
			LOGGER.log(Level.INFO,"There is not existing syslog host with name "+hostName);

		}

		return null;
	}

	/**
	 *  Returns the id of the existing host of the given category matching
	 *  the given host address / host name / host fully qualified domain name
	 * @param hostName
	 * @param fqdn
	 * @param deviceCategory
	 * @return HOST_ID or null if no such host exists
	 */
	public static Long getExistingSyslogHostId(String hostName,String fqdn, DeviceCategory deviceCategory) {

		// Builds the same name and short-name alternatives as the Windows lookup and adds the
		// separate fqdn argument against the same four Hosts columns.
		try{
			Criteria hostCrtiteria = new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), hostName, 0);
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),hostName, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_NAME"),hostName, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),hostName, 0));

			// Also match the name part of the given FQDN
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_NAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));

			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),InetAddressHandler.getNameFromFQDN(hostName), 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_IPADDRESS"),InetAddressHandler.getNameFromFQDN(hostName), 0));

			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),fqdn, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_NAME"),fqdn, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),fqdn, 0));
			hostCrtiteria =  hostCrtiteria.or( new Criteria(Column.getColumn("Hosts","HOST_IPADDRESS"),fqdn, 0));

			Criteria finalCriteria ;
			// A syslog category matches any syslog type; any other category must match TYPE
			// exactly, so deviceCategory must not be null on that path.
			if(DeviceCategory.isSyslogDevice(deviceCategory)){
				finalCriteria = hostCrtiteria.and(DeviceUtil.getSyslogCriteria());
			}else{
				finalCriteria = hostCrtiteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), deviceCategory.getCategoryName(), 0));
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
			selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
			selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" },2));
			selectQuery.setCriteria(finalCriteria);

			DataObject dataObject =  PersistenceHandler.getPersistence().get(selectQuery);
			if(!dataObject.containsTable("Hosts")){
				return null;
			} 	
			return (Long)dataObject.getFirstValue("Hosts", "HOST_ID");

		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE, "There is not existing syslog host with name "+hostName, e );

		}

		return null;
	}

	public static Long getExistingApplication(long deviceID, String formatName){
		// Starts from the query and criterion supplied by LogFormatHandler and narrows them to the
		// device and the format identity, joining in the configured format rows to read
		// FORMAT_CONFIG_ID.
		try{
			SelectQuery sq = LogFormatHandler.getApplicationSQ();
			Criteria criteria = sq.getCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID,0));
			criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), formatName,0));
			sq.addJoin(new Join("ELALogFormatDetails", "ELAConfiguredLogFormats", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
			sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
			sq.setCriteria(criteria);
			DataObject dObj = PersistenceHandler.getPersistenceLite().get(sq);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("ELAConfiguredLogFormats");
				// The first configured format row wins; when nothing matches or the query fails,
				// the method falls through and returns -1.
				return  (Long) row.get("FORMAT_CONFIG_ID");
			}
		}catch(DataAccessException e){
			LOGGER.log(Level.WARNING,"Exception in getExistingApplication", e);
		}
		LOGGER.log(Level.INFO,"There is no existing app with deviceId "+deviceID);
		return -1L;
	}

	/**
	 *
	 * @param dataObject - dataObject containing 'Hosts' and 'HostDetails' tables
	 * @param distinctColumn - pick distinctColumn from the 'Hosts' table
	 * @return Map of the distinctColumn value to the host and host details values of the first host having it
	 * @throws DataAccessException
	 */
	public static Map<Object, JSONObject> getDistinctHostDetails (DataObject dataObject, String distinctColumn) throws DataAccessException {
		// Groups hosts by the value of one Hosts column and keeps only the first host seen for
		// each value; a HashMap is used, so hosts whose value is null share the null key.
		Map<Object, JSONObject> hostDetails = new HashMap<>();
		Iterator hostIter = dataObject.getRows("Hosts");
		while (hostIter.hasNext()) {
			Row hostRow = (Row) hostIter.next();
			// The HostDetails row is looked up through the host row, and its columns are written
			// after the Hosts columns, so for a column name present in both the HostDetails value
			// wins.
			Row hostDetailsRow = dataObject.getRow("HostDetails", hostRow);
			Object val = hostRow.get(distinctColumn);
			// If building the JSON fails the lambda returns null, and computeIfAbsent then records
			// no entry, so a later host with the same value gets another chance to fill it.
			hostDetails.computeIfAbsent(val, (key) -> {
				try {
					JSONObject jsonObject = new JSONObject();
					for (Object column: hostRow.getColumns()) {
						jsonObject.put((String)column,hostRow.get((String)column));
					}
					for (Object column: hostDetailsRow.getColumns()) {
						jsonObject.put((String)column,hostDetailsRow.get((String)column));
					}
					return jsonObject;
				} catch (JSONException e) {
					LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
				}
				return null;
			});
		}
		return hostDetails;
	}

	/**
	 * 
	 * @param dnsName
	 * @return hostIds collection of the dns name
	 */
	public static Set<Long> getDeviceIds(String dnsName) {
		// Uses the name, IP address or FQDN match of getDeviceDetailsDO, so the set can hold
		// several host IDs; a missing device or a database error gives an empty set.
		Set<Long> deviceIdSet = new HashSet<>();
		try {
			DataObject dataObject = DeviceUtil.getDeviceDetailsDO(dnsName);
			if(dataObject != null) {
				if(dataObject.containsTable("Hosts")) {
					Iterator<?> rows = dataObject.getRows("Hosts");
					while(rows.hasNext()) {
						Row row = (Row) rows.next();
						deviceIdSet.add((Long) row.get("HOST_ID"));
					}
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}		
		return deviceIdSet;
	}
	
	public static List<Long> getDeviceIds(List<String> objectGUID, Long domainID) {
		List<Long> deviceIdList = new ArrayList<>();
		try {
			// Finds hosts whose node is mapped to one of the given object GUIDs inside the given
			// domain; the list is empty on no match or on a logged database error.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
			selectQuery.addJoin(new Join("Hosts", "ITSFNetworkNodeDomainMap",new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"},2));
			selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap","*"));
			Criteria criteria = new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"), objectGUID.toArray(new String[objectGUID.size()]),8);
			criteria = criteria.and(new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "DOMAIN_ID"), domainID,0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
			if(dataObject != null) {
				if(dataObject.containsTable("Hosts")) {
					Iterator<?> rows = dataObject.getRows("Hosts");
					while(rows.hasNext()) {
						Row row = (Row) rows.next();
						deviceIdList.add((Long) row.get("HOST_ID"));
					}
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}		
		return deviceIdList;
	}

	public static void setDeviceImage(Long deviceID,DeviceCategory category){
		try {
			// Stores the category's image value in the host's IMAGE column; a database error is
			// only logged.
			Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, 0);
			DataBaseReqestProcessor.executeUpdateQuery("HostDetails", "IMAGE", category.getImage(), criteria);
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
	}

	public static HashMap<Long, JSONObject> getDeviceImageAndTypeMap(Long[] deviceIDs){
		// The map stays null, not empty, when no HostDetails rows match or the query fails, so
		// callers must handle null; otherwise each HOST_ID maps to an object holding its IMAGE and
		// TYPE.
		HashMap<Long, JSONObject> deviceIdMap= null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceIDs, 8);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "IMAGE"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

			if(dataObject.containsTable("HostDetails")){

				deviceIdMap = new HashMap<>();

				Iterator<Row> deviceDetailsRows = dataObject.getRows("HostDetails");

				while(deviceDetailsRows.hasNext()){
					Row deviceDetailRow = deviceDetailsRows.next();
					JSONObject deviceObject = new JSONObject();
					try {
						deviceObject.put("IMAGE", deviceDetailRow.get("IMAGE"));
						deviceObject.put("TYPE", deviceDetailRow.get("TYPE"));
						deviceIdMap.put((Long)(deviceDetailRow.get("HOST_ID")), deviceObject);

					} catch (JSONException e) {
						LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
					}
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.INFO, "Exception while getting image path : ",e);
		}
		return deviceIdMap;
	}
	/**
	 * Returns device locale based on deviceId
	 * 
	 * @param deviceId
	 * @return Locale
	 */
	@SuppressWarnings("unchecked")
	public static Locale getDeviceLocale(Long deviceId) {
		// Serves from the shared cache map first; only on a miss is HostDetails queried, through
		// the lite persistence handle.
		Map deviceLocaleCache=null;
		Locale locale=null;
		deviceLocaleCache = (HashMap<Long, Locale>) CacheHandler.get("deviceLocaleCache");
		if(deviceLocaleCache!=null){
			locale =(Locale) deviceLocaleCache.get(deviceId);
			if(locale!=null){
				return locale;
			}
		}
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId,
				0);
		try {
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("HostDetails", criteria);
			 // LocaleUtils turns a stored value such as "en_US" into a Locale and returns null for
			 // a null value; a malformed value makes it throw IllegalArgumentException, which this
			 // method does not catch.
			 locale = LocaleUtils.toLocale((String) dataObject.getFirstValue("HostDetails", "LOCALE"));
			// Only non-null locales are cached, so a device without LOCALE is queried again on
			// every call; the map is created when absent and stored back into CacheHandler each
			// time.
			if(locale!=null){
				if(deviceLocaleCache==null){
					deviceLocaleCache=new HashMap<Long, Locale>();
				}
				deviceLocaleCache.put(deviceId,locale);
				CacheHandler.put("deviceLocaleCache",deviceLocaleCache);
			}
			return locale;
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
	
	
	/**
	 * Checks if the given ID is valid or not
	 * 
	 * @param id
	 * @return boolean
	 */
	public static boolean isValidId(Long id) {
		// True only for a non-null, strictly positive ID, so null, 0 and -1 all give false.
		if (id == null) {
			return false;
		} else if (id > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static Long getDomainIdFromDeviceId(long deviceId) throws DataAccessException{
		// Returns null when the host does not exist; an existing node whose DOMAIN_ID is null also
		// yields null.
		Criteria idCri = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, 0);
		List<String> tables = Arrays.asList("ELANetworkNodeInfo","Hosts","HostDetails");
		DataObject obj = PersistenceHandler.getPersistence().get(tables, idCri);
		if(obj.containsTable("ELANetworkNodeInfo")){
			return (Long) obj.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID");
		}
		return null;
	}
	public static Long getDomainIdFromDeviceName(String name) throws DataAccessException{
		// Looks the name up in the domain computer table by NAME or DNS_NAME and returns the first
		// row's DOMAIN_ID, or -1 when there is none; getExistingCredential depends on the -1.
		Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), name, 0,false);
		criteria = criteria.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), name, 0,false));
		DataObject dataObject = PersistenceHandler.getPersistence().get("ELADomainComputerDetails", criteria);
		Iterator<?> itr = dataObject.getRows("ELADomainComputerDetails");
		if(itr.hasNext()){
			Row row = (Row) itr.next();
			return (Long) row.get("DOMAIN_ID");
		}
		return -1L;
	}
	
	public static Long getWorkgroupIdFromDeviceName(String name) throws DataAccessException{
		// Matches the workgroup computer table by NAME only and returns -1 when the name is not
		// found.
		Criteria criteria = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), name, 0,false);
		DataObject dataObject = PersistenceHandler.getPersistence().get("ELAWorkgroupComputerDetails", criteria);
		Iterator<?> itr = dataObject.getRows("ELAWorkgroupComputerDetails");
		if(itr.hasNext()){
			Row row = (Row) itr.next();
			return (Long) row.get("WORKGROUP_ID");
		}
		return -1L;
	}
	public static Long getWorkgroupIdFromDeviceId(long deviceId) throws DataAccessException{
		// Mirrors getDomainIdFromDeviceId but reads WORKGROUP_ID; null means either no host or no
		// workgroup on the node.
		Criteria idCri = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, 0);
		List<String> tables = Arrays.asList("ELANetworkNodeInfo","Hosts","HostDetails");
		DataObject obj = PersistenceHandler.getPersistence().get(tables, idCri);
		if(obj.containsTable("ELANetworkNodeInfo")){
			return (Long) obj.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID");
		}
		return null;
	}

	public static String getGUID(String deviceName, String dnsName, Long domainId) throws DataAccessException {		
		String guid = null;

		// Builds (NAME matches or, when dnsName is given, DNS_NAME matches), then ANDs the
		// optional domain condition onto that group.
		Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceName, 0,false);
		Criteria dnsCriteria = null;
		if(dnsName != null){
			dnsCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), dnsName, 0,false);
			criteria = criteria.or(dnsCriteria);
		}
		if(domainId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainId, 0));
		}
		// Adds a condition on OBJECTROOT_DN against the "*CN=Deleted Objects*" pattern with
		// comparator 3 for every lookup.
		criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*",3));

		DataObject dao = PersistenceHandler.getPersistence().get("ELADomainComputerDetails", criteria);
		if(dao!=null && dao.containsTable("ELADomainComputerDetails")){
			Row row = dao.getFirstRow("ELADomainComputerDetails");
			guid = (String)row.get("OBJECT_GUID");
			// The first matching row gives the GUID, but when several rows match and a DNS name
			// was supplied, the row matching that DNS name is preferred; null is returned when no
			// row matches.
			if((dao.size("ELADomainComputerDetails")>1) && (dnsCriteria != null)){
				row = dao.getRow("ELADomainComputerDetails", dnsCriteria);
				if(row != null){
					guid = (String)row.get("OBJECT_GUID");
				}
			}
		}
		return guid;
	}

	public static HostCredential getExistingCredential(String deviceName) throws DataAccessException, JSONException{
		// A stored credential counts only when it has a user name; otherwise the device's
		// discovered domain credential is tried, then its workgroup credential, each tagged with
		// the device name as machine name.
		HostCredential credential = DeviceUtil.getCredential(deviceName);
		if(credential != null && credential.getUserName() != null){
			return credential;
		}else {
			Long domainId = DeviceUtil.getDomainIdFromDeviceName(deviceName);
			// The -1 returned for an unknown name fails this test, so the workgroup path is
			// reached only when the name is not in the domain computer table.
			if(domainId>0){
				HostCredential dcredential =  HostCredentialHandler.getCredentialFromDomainID(domainId);
				dcredential.setMachineName(deviceName);
				return dcredential;
			}else {
				Long workgroupId = DeviceUtil.getWorkgroupIdFromDeviceName(deviceName);
				if(workgroupId>0){
					HostCredential wcredential =  HostCredentialHandler.getCredentialFromWrkGrupID(workgroupId);
					wcredential.setMachineName(deviceName);
					return  wcredential;
				}
			}
		}
		return null;
	}

	public static String getDeviceName(Long linkedDeviceId) throws DataAccessException, BaseStatusCode {
		Criteria deviceIdCriteria =new Criteria(Column.getColumn("Hosts", "HOST_ID"),linkedDeviceId,0);
		// Returns HOST_NAME of the given host; String.valueOf makes a null column come back as the
		// text "null", and a missing host raises status code 7940.
		DataObject dataObject = PersistenceHandler.getPersistence().get("Hosts", deviceIdCriteria);
		if(!dataObject.isEmpty()){
			Iterator deviceIterator = dataObject.getRows("Hosts");
			if(deviceIterator.hasNext()){
				Row deviceRow=(Row)deviceIterator.next();
				return String.valueOf(deviceRow.get("HOST_NAME"));
			}
		}
		throw BaseStatusCode.getBaseStatusCode(7940);
	}

	public static ArrayList<Long> getDeviceIdList(String deviceName) throws DataAccessException{
		// A host matches when the name equals any of HOST_NAME, HOST_IPADDRESS, DNS_NAME,
		// DNS_FULLNAME or DISPLAY_NAME; the list holds every match in result order, and is empty
		// when nothing matches.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
		query.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), deviceName, 0);
		criteria =criteria.or( new Criteria(Column.getColumn("Hosts","HOST_IPADDRESS"),deviceName, 0));
		criteria =criteria.or( new Criteria(Column.getColumn("Hosts","DNS_NAME"),deviceName, 0));
		criteria =criteria.or( new Criteria(Column.getColumn("Hosts","DNS_FULLNAME"),deviceName, 0));
		criteria =criteria.or( new Criteria(Column.getColumn("Hosts","DISPLAY_NAME"),deviceName, 0));
		query.setCriteria(criteria);

		DataObject hostDO = PersistenceHandler.getPersistence().get(query);
		ArrayList<Long> deviceIds = new ArrayList<Long>();
		if(!hostDO.isEmpty()){
			Iterator<?> iterator = hostDO.getRows("Hosts");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				deviceIds.add((Long)(row.get("HOST_ID")));
			}	
		}

		return deviceIds;
	}

	public static Long getDeviceId(String deviceName) throws DataAccessException{
		// No sort is applied, so the first ID is the first row the query returned; -1 means no
		// host matched.
		ArrayList<Long> deviceIds = getDeviceIdList(deviceName);
		if(deviceIds.size()>0){
			return deviceIds.get(0);
		}
		return -1L;
	}

	/**
	 * Get unique id of a device origin type for specified source Id.
	 * @param sourceId - device origin type Id.
	 * @return unique id 
	 */
	public static Long getUniqueSourceId(Integer sourceId){
		// Returns UNIQUE_ID of the first origin type row with the given SOURCE_ID, and -1 when
		// there is none or the query fails.
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ElaDeviceOriginType"));
			selectQuery.addSelectColumn(Column.getColumn("ElaDeviceOriginType", "SOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ElaDeviceOriginType", "UNIQUE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ElaDeviceOriginType", "SOURCE_ID"), sourceId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ElaDeviceOriginType");
				return (Long)row.get("UNIQUE_ID");
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
		return -1L;
	}
	public static JSONObject getAllDevicedetails(Locale locale){
		JSONObject resultDevices = new JSONObject();
		JSONArray devices = new JSONArray();
		JSONArray allDevices = new JSONArray();
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
			// The whole DeviceTypeDetails table is loaded and then filtered in memory with this
			// GROUP_ID condition using comparator 6.
			Criteria deviceCriteria = new Criteria(Column.getColumn("DeviceTypeDetails", "GROUP_ID"), Integer.valueOf(4), 6);
			DataObject deviceObj = PersistenceHandler.getPersistence().get("DeviceTypeDetails", (Criteria)null);
			Iterator<?> devicesItr = deviceObj.getRows("DeviceTypeDetails",deviceCriteria);
			while(devicesItr.hasNext()){
				Row deviceRow = (Row) devicesItr.next();
				// Every row that passes the filter is listed in ALL_DEVICES, but only GROUP_ID 2
				// and 3 rows become selectable entries, minus the one DEVICE_NAME excluded below,
				// each with a localised title from its DISPLAY_NAME key.
				allDevices.put(deviceRow.get("DEVICE_NAME"));
				if((((Integer)deviceRow.get("GROUP_ID")) == 2) || (((Integer)deviceRow.get("GROUP_ID")) == 3)){
					if(!deviceRow.get("DEVICE_NAME").toString().equalsIgnoreCase("IBM AS/400")){
						JSONObject device = new JSONObject();
						device.put("title", resourceBundle.getString(deviceRow.get("DISPLAY_NAME").toString()));
						device.put("value", deviceRow.get("DEVICE_NAME"));
						// Only the Unix entry gets an explicit disabled flag of false; other
						// entries carry no disabled key.
						if(deviceRow.get("DEVICE_NAME").toString().equalsIgnoreCase("Unix")){
							device.put("disabled", false);
						}
						devices.put(device);
					}
				}
			}
			// The supported encodings and time zone list are added after the devices; an exception
			// anywhere is logged and the object is returned with whatever keys were set before it.
			resultDevices.put("ALL_DEVICES",allDevices);
			resultDevices.put("DEVICE_DETAILS",devices);
			resultDevices.put("SUPPORTED_ENCODINGS", FileEncodingUtil.getAllSupportedFileEncodings());
			resultDevices.put("TIME_ZONE_LIST", TimeZoneUtil.getTimeZoneListJsonArray());

		}catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception occured in getAllDevicedetails  with message:"+e.getMessage());
		}
		return resultDevices;
	}

	public static String getHostType(Long instrumentId){
		// Reads FORMAT_IDENTITY from the format details row of the given ID.
		Row row = ITSFFormatUtil.getFormatDetails(instrumentId);
		return (String) row.get("FORMAT_IDENTITY");
	}
	public static LCStatus getLocalCollectorStatus(){
		// Reports the status of the built-in native collector, which getDeviceStatus uses for
		// every Unix device.
		Long localCollectorId = LCCommonDataProvider.getInbuildNativeCollector();
		return ITSFLogCollectorUtil.getCollectorInfo(localCollectorId).getCollectorStatus();
	}
	public static int findDeviceType(String deviceName,String username,String password){
		return ImplProvider.getLSConfigImpl().findDeviceType(deviceName,username,password);
	}

	/**
	 * Get device status and message pair
	 * @param hostId
	 * @return status map
	 */
	public static HashMap<String,Object> getDeviceStatus(long hostId){

		// Starts with STATUS 0 and the display text of status code 0, which is what the caller
		// gets back if the query fails.
		HashMap<String,Object> statusMap = new HashMap<>();

		// Default status
		statusMap.put("STATUS", 0);
		statusMap.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(0).getDisplayText());

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		// HostDetails.SLID is joined to the collector's COLLECTOR_ID, so the collector status read
		// below belongs to the collector assigned to this host.
		selectQuery.addJoin(new Join("Hosts", "HostDetails",new String[] { "HOST_ID" }, new String[] { "HOST_ID" },2));
		selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors",new String[] { "SLID" }, new String[] { "COLLECTOR_ID" },2));

		selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","*"));

		selectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId,0));

		try {
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);

			Long statusCode;
			boolean isLiveCollection = false;
			try{
				// A missing or non-Long STATUS is read as 0, which the later status chain treats
				// as no stored error.
				statusCode = (Long) dataObject.getFirstValue("HostDetails", "STATUS");
			}catch(Exception e){
				statusCode = 0L;
				LOGGER.log(Level.FINE,"Exception in data conversion");
			}
			// Live collection means a numeric SYSLOG_PORT is set; Unix devices are forced to live
			// below regardless of the port.
			isLiveCollection = isLiveLogCollection(dataObject.getFirstValue("HostDetails", "SYSLOG_PORT"));
			DeviceCategory category = DeviceUtil.getDeviceCategory(dataObject.getFirstValue("HostDetails", "TYPE"));
			LogCollectionStatus logCollectionstatus = DeviceUtil.getLogCollectionStatus(dataObject.getFirstValue("HostDetails", "LOG_COLLECTION_STATUS"));
			LCStatus logCollectorStatus = null;
			// Collector status is only looked at when log collection is not disabled, so a
			// disabled device can never be reported as having its collector down.
			if(logCollectionstatus != LogCollectionStatus.DISABLED) {
				if(DeviceCategory.UNIX == category){
					logCollectorStatus = DeviceUtil.getLocalCollectorStatus();
					isLiveCollection = true;
				}else{
					logCollectorStatus =  LCStatus.getLogCollectorStatus((Integer)dataObject.getFirstValue("ELALogCollectors", "STATUS"));
				}
			}
			boolean isCollectorDown = false;
			if(logCollectorStatus != null){
				isCollectorDown = LCStatus.isCollectorDownStatus(logCollectorStatus);
			}

			// The upgrade-failed and waiting-for-upgrade flags are passed as false here, so only
			// convertToErrorStatusWithLink can produce those two statuses; the decommission flag
			// comes from LOG_COLLECTION_STATUS.
			statusMap = getDeviceStatus(statusCode,isCollectorDown,isLiveCollection,false/*is upgrade failed*/,false,logCollectionstatus,logCollectorStatus,category,DeviceUtil.getIsDecommissionedDevice(dataObject.getFirstValue("HostDetails", "LOG_COLLECTION_STATUS")));
		} catch (DataAccessException e) {
			LOGGER.log(java.util.logging.Level.SEVERE,e.getMessage(),e);
		}

		return statusMap;
	}

	public static boolean isLiveLogCollection(Object syslogPort){
		try{
			// True only when the value's text is a number, for example "6000" gives true and "abc"
			// or null give false.
			return (syslogPort != null && NumberUtils.isNumber(syslogPort.toString()));
		}catch(Exception e){
			LOGGER.log(Level.FINE,"Exception in parameter convertion");
		}
		return false;
	}

	public static HashMap<String,Object> getDeviceStatus(Long statusCode, boolean isCollectorDown,
			boolean isLiveCollection, boolean isUpgradeFailed,
			boolean isWaitingForUpgrade,LogCollectionStatus logCollectionstatus, 
			LCStatus logCollectorStatus, DeviceCategory category, boolean isDecommissionedDevice){

		HashMap<String,Object> status = new HashMap<String,Object>();

		// The first matching condition decides the status, in this order: decommissioned, upgrade
		// failed, collector down, upgrade needed, collector not communicating, waiting for
		// upgrade, cloud account categories, unknown category, then the log collection status
		// cases and finally the stored status code.
		if(isDecommissionedDevice){
			status.put("STATUS", 1);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.decommissioned");
		}
		// If log collector is in upgrade failure state
		else if(isUpgradeFailed){
			status.put("STATUS", 1003001);
			status.put("STATUS_MSG", "itsf.remotecollector.status.logcollectorupgradefailed");
			status.put("UPGRADE_FAILED", "true");
		}
		// If log collector machine is down
		else if (isCollectorDown) {
			status.put("STATUS", 12313);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.agent.agentdown");
		}
		// When collector is in upgrade state till restart
		else if (logCollectorStatus == LCStatus.UPGRADE_NEEDED) {
			status.put("STATUS", 1003003);
			status.put("STATUS_MSG", "itsf.remotecollector.status.logcollectorupgradeneeded");
		}
		else if (logCollectorStatus == LCStatus.AGENT_NOT_COMMUNICATING) {
			status.put("STATUS", 1014324);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.agent.agentnotcommunicating");
		}
		else if(isWaitingForUpgrade){
			status.put("STATUS", 4097);
			status.put("STATUS_MSG", "itsf.remotecollector.status.waitingupgrade");
		}
		// Cloud applications has their own customized status
		else if(DeviceCategory.AWS.equals(category) ||
				DeviceCategory.M365.equals(category) ||
				DeviceCategory.SALESFORCE.equals(category)){
			// For the cloud categories only these four log collection statuses set a status; any
			// other status leaves the returned map empty.
			if(logCollectionstatus == LogCollectionStatus.CONNECTION_FAILED){
				status.put("STATUS", 1);
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.cloudaccount.connectionfailed");
			}else if(logCollectionstatus == LogCollectionStatus.DEVICE_NOT_MONITORED){
				status.put("STATUS", 1);
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.cloudaccount.notmonitored");
			}else if(logCollectionstatus == LogCollectionStatus.FAILURE){
				status.put("STATUS", 1);
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.cloudsource.failed");
			}else if(logCollectionstatus == LogCollectionStatus.ENABLED){
				status.put("STATUS", 0);
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.event.succcess");
			}
		}
		// If the device category is unknown
		else if(category.equals(DeviceCategory.UNKNOWN) || category.equals(DeviceCategory.UNKNOWNCATEGORY)){
			// Unknown categories get STATUS 9500 with no STATUS_MSG.
			status.put("STATUS", 9500);
		}
		else if(logCollectionstatus == LogCollectionStatus.DEVICE_NOT_MONITORED){
			status.put("STATUS", 1);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.device.notmonitored");
		}
		else if(logCollectionstatus == LogCollectionStatus.DISABLED){
			// A disabled Unix or syslog device is also marked with CONFIGURE_LOGFWD false.
			if(category.equals(DeviceCategory.UNIX) || category.equals(DeviceCategory.SYSLOG)){
				status.put("CONFIGURE_LOGFWD", "false");
			}
			status.put("STATUS", 1);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.device.disabled");
		}
		else if(logCollectionstatus == LogCollectionStatus.SCANNING){
			status.put("STATUS", 0);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.devicescanning");
		}
		else if(logCollectionstatus == LogCollectionStatus.PING){
			status.put("STATUS", 0);
			status.put("STATUS_MSG", "itsf.statuscode.displaytext.deviceping");
		}
		else if(logCollectionstatus == LogCollectionStatus.CONFIGURE_LOGFWD){
			// Sets CONFIGURE_LOGFWD true with status 6658 and no message.
			status.put("CONFIGURE_LOGFWD", "true");
			status.put("STATUS", 6658);
		}
		else if(statusCode != 0 && logCollectionstatus != LogCollectionStatus.DEVICE_MONITORING){
			// A non-zero stored code is reported as it is unless the device is in
			// DEVICE_MONITORING, for example code 7000 with ENABLED gives STATUS 7000, while 7000
			// with DEVICE_MONITORING falls through to the success branch with STATUS 0; this
			// STATUS is a Long, the others are Integers.
			status.put("STATUS", statusCode);
		}
		// Success cases
		else {
			// A live device gets the listening message and CONFIGURE_LOGFWD false, any other
			// device the plain success message.
			status.put("STATUS", 0);
			if(isCollectorDown && isLiveCollection){
				status.put("STATUS", 12313);
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.agent.agentdown");
			}else if(isLiveCollection){
				status.put("CONFIGURE_LOGFWD", "false");
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.event.listening");
			}else {
				status.put("STATUS_MSG", "itsf.statuscode.displaytext.event.succcess");
			}
		}

		return status;
	}


	public static void updateDuplicateIpDevices(NetworkNodeInfo info) {
		try {
			// Selects refresh-enabled nodes whose IPADDRESS or FQDN equals the given node's IP
			// address, grouping the two alternatives before the AND, and hands them to the monitor
			// implementation to update their addresses; errors are only logged.
			Criteria criteria =new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), info.getIpaddress(), 0);
			criteria = criteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), info.getIpaddress(), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"), true, 0));
			DataObject dobj = ImplProvider.getMonitorImpl().getUpdateIpDeviceDo(criteria);
			ImplProvider.getMonitorImpl().updateIpAddress(dobj);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
		}
	}

	public static boolean IsNumOfRealTimeDevicesInLimit(Long[] newRealTimeDevices) throws Exception {	
		// Groups the new devices by the collector that collects their logs and checks each
		// collector on its own; an empty grouping returns true.
		HashMap<Long, List<Long>> CollectorToDevices = ITSFLogCollectorUtil.getLogCollectingCollectorIDsFromHostIDs(newRealTimeDevices);
		for (Map.Entry<Long, List<Long>> mapElement : CollectorToDevices.entrySet()) 
		{ 
			Long collectorId = (Long)mapElement.getKey(); 
			List<Long> deviceList = (List<Long>) mapElement.getValue();
			int realTimeDevices = 0;

			for(Long deviceId:deviceList)
				if(isRealTimeDevice(deviceId))
					realTimeDevices++;

			// The projected count is the collector's current real-time stores plus the new devices
			// not already real-time, for example 48 existing and 5 requested of which 2 are
			// already real-time gives 48 + 3 = 51, compared with rtDeviceLimitInaCollector.
			int n =  getCountOfRealTimeDeviceInLC(collectorId)+(deviceList.size()-realTimeDevices);
			LOGGER.log(Level.INFO,"Count of real time device for Server for collector id"+collectorId+" : "+n);
			// Returns false as soon as one collector would go over its limit, leaving the
			// remaining collectors unchecked.
			if(n > LCCommonDataProvider.rtDeviceLimitInaCollector)
				return false;
		}
		return true;
	}


	public static int getCountOfRealTimeDeviceInLC(long collectorID) throws Exception{

		// Counts event log store rows in real-time mode whose collection runs on the given
		// collector; it counts store rows, so one device with several real-time stores counts more
		// than once.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAEventLogStoreConfig"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig","*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection","*"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","*"));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAConfiguredLogCollection",new String[] { "STORE_ID" }, new String[] { "COLLECTION_CONFIG_ID" },2));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors",new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" },2));

		Criteria crit = new Criteria(Column.getColumn("ELAEventLogStoreConfig", "EVT_COLL_MODE"),LCCommonDataProvider.EventCollectionMode.REALTIME.getValue(),0);
		crit = crit.and(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID,0));
		selectQuery.setCriteria(crit);

		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

		// A zero or negative size from the DataObject is reported as 0.
		return dataObject.size("ELAEventLogStoreConfig")<=0?0:dataObject.size("ELAEventLogStoreConfig");
	}

	public static boolean isRealTimeDevice(Long deviceId) throws DataAccessException{
		// Follows the device's configured formats to their collection configs and event log
		// stores; only one store row is examined, and the device is real-time when that row's
		// EVT_COLL_MODE equals the real-time mode value.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAEventLogStoreConfig"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig","*"));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAConfiguredLogCollection",new String[] { "STORE_ID" }, new String[] { "COLLECTION_CONFIG_ID" },2));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats",new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" },2));
		Criteria criteria =new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId,0);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
		if(!dataObject.isEmpty()){
			Row row = dataObject.getRow("ELAEventLogStoreConfig");
			int type = (int) row.get("EVT_COLL_MODE");
			if(type == LCCommonDataProvider.EventCollectionMode.REALTIME.getValue()){
				return true;
			}
		}
		return false;
	}


	/**
	 * Every device must allow the conversion; the loop stops at the first one that does not.
	 */
	public static boolean isRealTimeConversionAllowed(Long[] deviceIds) throws Exception{
		for(long deviceid:deviceIds)
			if(!DeviceUtil.isRealTimeConversionAllowed(deviceid))
				return false;
		return true;
	}

	public static boolean isRealTimeConversionAllowed(Long deviceId) throws Exception{
		// A device that is already real-time is always allowed; otherwise it is allowed only when
		// its HostDetails row has a LAST_SCAN_TIME, and a device with no HostDetails row is
		// allowed as well.
		if(!isRealTimeDevice(deviceId)){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_SCAN_TIME", "DEVICEDETAILS_LAST_SCAN_TIME"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId,0));
			DataObject syslogFilterDO = DBHandler.getPersistenceObject().get(selectQuery);
			if(!syslogFilterDO.isEmpty()){
				Row syslogFilterRow = syslogFilterDO.getFirstRow("HostDetails");
				if(syslogFilterRow.get("LAST_SCAN_TIME") == null){
					return false;
				}
				else{
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Method to get all hosts IDs.
	 * @return All hosts IDs as Set<Long>
	 */
	public static Set<Long> getAllHostsIDs() throws DataAccessException{
		// A null criterion fetches every Hosts row, so this loads the full table to collect the
		// IDs.
		Set<Long> hostIDs = new HashSet<>();

		DataObject dobj = PersistenceHandler.getPersistence().get("Hosts",(Criteria)null);
		Iterator<?> itr = dobj.getRows("Hosts");
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			hostIDs.add((Long) row.get("HOST_ID"));
		}
		return hostIDs;
	}

	/**
	 * Checks whether the given log collection status denotes a decommissioned device
	 * @param statusCode
	 * @return true if the device is decommissioned
	 */
	public static boolean getIsDecommissionedDevice(Object statusCode){
		// The argument is the LOG_COLLECTION_STATUS value as passed by getDeviceStatus and
		// convertToErrorStatusWithLink, and it must be an Integer for the cast; only the value
		// 1017970 gives true.
		if((Integer)statusCode == 1017970){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * To get Devices under given log collector type
	 * @param collectorType
	 * @return device IDs
	 */
	public static List<Long> getDeviceIDFromCollector(long collectorType){
		// Collects HOST_ID for every host whose assigned collector (SLID) has the given collector
		// TYPE_ID; a database error is printed and the list returned empty.
		List<Long> deviceIDs=new ArrayList<Long>();
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("HostDetails"));
			query.addSelectColumn(Column.getColumn("HostDetails","*"));
			query.addSelectColumn(Column.getColumn("ELALogCollectors","*"));
			query.addJoin(new Join("HostDetails","ELALogCollectors",new String[]{"SLID"},new String[]{"COLLECTOR_ID"},2));
			Criteria collTypeCrt=new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),collectorType,0);
			query.setCriteria(collTypeCrt);
			DataObject dataObj=PersistenceHandler.getPersistence().get(query);
			Iterator iter=dataObj.getRows("HostDetails");
			while(iter.hasNext()) {
				Row r=(Row)iter.next();
				deviceIDs.add((Long)(r.get("HOST_ID")));
			}	
		}
		catch(DataAccessException ex) {
			ex.printStackTrace();
		}
		return deviceIDs;
	}

	/**
	 * Checks whether the given string is a valid fully qualified domain name.
	 *
	 * @param fqdnToCheck
	 *            the fully qualified domain name to check.
	 * @param requireTLD
	 *            if true a dot inside the domain name has to exist and the
	 *            strings behind the last dot. (Top-level domain)
	 * @param allowUnderScores
	 *            if true, every part of the domain can contain underscores.
	 * @return true if fqdnToCheck is a valid fully qualified domain name
	 */
	public static boolean isValidFQDN(String fqdnToCheck, Boolean requireTLD, boolean allowUnderScores) {
		// A null name is rejected at once; any exception inside the checks, such as an empty
		// string or a null requireTLD, is caught and also gives false.
		if (fqdnToCheck == null) {
			return false;
		}

		try {
			fqdnToCheck = fqdnToCheck.toLowerCase();

			// The name is lowercased and one trailing dot removed before it is split into labels,
			// for example "Host.Example.com." becomes the labels host, example and com.
			String formattedFqdnToCheck = removeOptionalTrailingDot(fqdnToCheck);

			ArrayList<String> parts = new ArrayList<>(Arrays.asList(formattedFqdnToCheck.split("\\.")));
			String tld;
			if (requireTLD) {
				tld = parts.remove(parts.size() - 1);
				// With requireTLD the last label is removed and must be two or more letters
				// (non-ASCII allowed) or an "xn" label, and at least one other label must remain,
				// so "localhost" fails while "host.example.com" passes.
				if (parts.isEmpty()//implies that there is only one part, and that's the tld
						|| !tld.matches("^([a-z\u00A1-\uFFFF]{2,}|xn[a-z0-9-]{2,})$")) {
					return false;
				}
			}

			for (String part : parts) {
				if (allowUnderScores) {
					// With underscores allowed a label may not contain a double underscore, and
					// single underscores are removed before the character check, so "my_host" is
					// checked as "myhost"; without the option any underscore fails the check
					// below.
					if (part.contains("__")) {
						return false;
					}
					part = part.replace("_", "");
				}

				// Each label must be non-empty and use only lowercase letters, digits, hyphens or
				// characters from U+00A1 up, so an empty label from "a..b" fails here.
				if (!part.matches("^[a-z\u00A1-\uFFFF0-9-]+$")) {
					return false;
				}

				// Full-width characters
				if (part.matches("[\uFF01-\uFF5E]")) {
					// matches compares the whole label, so this rejects a label made of exactly
					// one full-width character.
					return false;
				}

				// labels must not start or end with a dash
				if (part.charAt(0) == '-' // means name cannot start with dash
						|| part.charAt(part.length() - 1) == '-') {// name cannot end with dash
					// A label may not begin or end with a hyphen, for example "-abc" and "abc-"
					// both fail.
					return false;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception when checking if {0} is FQDN", fqdnToCheck);
			return false;
		}

		return true;
	}

	/**
	 *
	 * @param fqdnToCheck
	 *            If it ends with DOT, it will remove it. If not. It will return the same value.
	 * @return The un-dottified fqdn
	 */
	public static String removeOptionalTrailingDot(String fqdnToCheck) {
		// The input must be non-empty: charAt on an empty string throws, which isValidFQDN catches
		// and turns into false.
		if (fqdnToCheck.charAt(fqdnToCheck.length() - 1) == '.') {//it is an optional trailing dot
			return fqdnToCheck.substring(0, fqdnToCheck.length() - 1);
		}
		return fqdnToCheck;
	}

	public static boolean isLocalCollector(String machineUUID) {

		// Collectors are joined to the network node that hosts them through MACHINE_IDENTITY equal
		// to NODE_INFO_ID.
		SelectQuery query=new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","MACHINE_UUID"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","COLLECTOR_ID"));
		query.addSelectColumn(Column.getColumn("ELALogCollectors","TYPE_ID"));
		query.addSelectColumn(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"));

		query.addJoin(new Join("ELALogCollectors","ELANetworkNodeInfo",
				new String[]{"MACHINE_IDENTITY"},new String[]{"NODE_INFO_ID"},2));

		// True when at least one collector of the native collector type runs on a node whose
		// MACHINE_UUID equals the given value.
		Criteria collTypeCrt=new Criteria(Column.getColumn("ELALogCollectors","TYPE_ID"),LCCommonDataProvider.getNativeCollectorTypeID(), 0);
		collTypeCrt = collTypeCrt.and(new Criteria(Column.getColumn("ELANetworkNodeInfo","MACHINE_UUID"), machineUUID,0));
		query.setCriteria(collTypeCrt);

		if(ImplProvider.getDBUtilImpl().getTotalCount(query)>0){
			return true;
		}
		return false;
	}

	/**
	 * Retrieves all device data with their details and agent status
	 *
	 * @param allowedDevices   set of allowed device IDs
	 * @param additionalCriteria
	 * @return JSONArray containing device data
	 * @throws Exception if an error occurs while retrieving device data
	 */
	public static JSONArray getAllDeviceData(Set<Long> allowedDevices, Criteria additionalCriteria) throws Exception {

		JSONArray deviceData = new JSONArray();

		// Host, node, details, collector and collector type are joined from Hosts, and the
		// collector is tied to a node through MACHINE_IDENTITY equal to NODE_INFO_ID, so a
		// collector here is one running on the device itself.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo",
				new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 1));
		selectQuery.addJoin(
				new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors",
				new String[] { "NODE_INFO_ID" }, new String[] { "MACHINE_IDENTITY" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorType",
				new String[] { "TYPE_ID" }, new String[] { "TYPE_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
		selectQuery.addSelectColumn(
				Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "OS"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorType", "TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"));
		// Results are ordered by the Hosts DISPLAY_NAME ascending, while the DISPLAY_NAME written
		// to the output comes from the node's DISPLAYNAME.
		selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", Boolean.TRUE.booleanValue()));
		Criteria deviceCriteria = null;
		// restrict to the allowed device ids
		if (allowedDevices != null) {
			// A null set means no ID restriction; the extra criterion is ANDed on when both are
			// given, and with neither the query has no criterion and returns every host.
			deviceCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), allowedDevices.toArray(),
					8);
		}
		if (additionalCriteria != null) {
			if(deviceCriteria != null){
				deviceCriteria = deviceCriteria.and(additionalCriteria);
			}else{
				deviceCriteria =additionalCriteria;
			}

		}
		selectQuery.setCriteria(deviceCriteria);

		try {
			DataObject deviceDataObject = DBHandler.getPersistenceObject().get(selectQuery);

			Iterator<Row> deviceRows = deviceDataObject.getRows("Hosts");

			while (deviceRows.hasNext()) {
				Row deviceRow = deviceRows.next();
				Long hostId = (Long) deviceRow.get("HOST_ID");
				Long nodeId = (Long) deviceRow.get("NODE_INFO_ID");
				JSONObject deviceJson = new JSONObject();
				deviceJson.put("HOST_ID", hostId);

				// Getting the device type from the host details record
				Row deviceDetailsRow = deviceDataObject.getRow("HostDetails",
						new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0));
				// TYPE is added only when the host has a details row; the node fields and ICON are
				// added only when the node row exists.
				if (deviceDetailsRow != null) {
					String deviceType = (String) deviceDetailsRow.get("TYPE");
					deviceJson.put("TYPE", deviceType);
				}

				// Getting the display name, name, ip address and os from the network node info record
				Row nodeInfoRow = deviceDataObject.getRow("ELANetworkNodeInfo",
						new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeId, 0));

				if (nodeInfoRow != null) {

					deviceJson.put("DISPLAY_NAME", nodeInfoRow.get("DISPLAYNAME"));
					deviceJson.put("HOST_NAME", nodeInfoRow.get("NAME"));
					deviceJson.put("IP_ADDRESS", nodeInfoRow.get("IPADDRESS"));
					deviceJson.put("OS", nodeInfoRow.get("OS"));
					// A missing TYPE makes getDeviceCategory fall back to SYSLOG, so such a device
					// gets the syslog icon.
					DeviceCategory category = DeviceUtil.getDeviceCategory(deviceDetailsRow != null ? deviceDetailsRow.get("TYPE") : null);
					deviceJson.put("ICON",category.getImage());


					Row logCollectorRow = deviceDataObject.getRow("ELALogCollectors",
							new Criteria(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"),
									nodeInfoRow.get("NODE_INFO_ID"), 0));
					// IS_AGENT_INSTALLED is written only as true; when no collector row or no
					// matching collector type is found, the key is absent rather than false.
					if (logCollectorRow != null) {
						// An agent is installed when the collector of the device is not a local collector
						Criteria criteria = new Criteria(
								Column.getColumn("ELALogCollectorType", "TYPE_ID"),
								logCollectorRow.get("TYPE_ID"), 0);
						// The collector type row must match the collector's TYPE_ID and be checked
						// against the two local collector category identities with comparator 9.
						criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectorType",
								"CATEGORY_IDENTITY"), new String[] { "LOCALNATIVECOLLECTOR", "LOCALJDKCOLLECTOR" },
								9));
						Row logCollectorType = deviceDataObject.getRow("ELALogCollectorType", criteria);
						if (logCollectorType != null) {
							deviceJson.put("IS_AGENT_INSTALLED", Boolean.TRUE);
						}
					}
				}

				deviceData.put(deviceJson);
			}

			return deviceData;

		} catch (DataAccessException dae) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception while getting all device data : ", dae);
		}
		// A database error is logged and turned into status code 7429, so the method never returns
		// null.
		throw BaseStatusCode.getBaseStatusCode(7429);
	} 
	public static Object getMonInterval(Object interval, Object deviceCategory, Boolean isLiveDevice, String constMonInt, String constMin, String constRealTime) {
		// An UNKNOWN category gives constMonInt, a non-live device gives the trimmed interval
		// followed by constMin, for example interval 30 and "mins" give "30 mins", and a live
		// device gives constRealTime; a null deviceCategory maps to SYSLOG, not UNKNOWN.
		Object monInt = null;
		String monInterval = String.valueOf(interval).trim();
		Object category = DeviceUtil.getDeviceCategory(deviceCategory);
		if (category == DeviceCategory.UNKNOWN) {
			monInt = constMonInt;
		} else if (!isLiveDevice) {
			monInt = monInterval + " " + constMin;
		} else {
			monInt = constRealTime;
		}
		return monInt;
	}
	public static String getNextScanTime(Object nextScanTime, Object monInterval,Object lastScanTime,Object type,TimeZone timeZone,String displaytext,Format timeFormat,Boolean isLiveDevice)	{
		// A stored next scan time wins and is read as epoch milliseconds; the text "null", an
		// empty value or "-" counts as not set.
		String nextScan = String.valueOf(nextScanTime).trim();
		String scanTime = null;
		if(nextScan.equals("null") || nextScan.isEmpty() || nextScan.equals("-")){
			// Without an interval or last scan time the result is displaytext for a non-live
			// Windows device and null for anything else.
			if(monInterval ==null || lastScanTime == null)
			{
				if("Windows".equalsIgnoreCase(String.valueOf(type)) && !isLiveDevice )
					scanTime = displaytext;
			}
			else{
				// Otherwise the next scan is the last scan plus the interval in minutes, for
				// example a last scan value of 0 and interval 60 give 3,600,000 milliseconds,
				// formatted with timeFormat.
				Calendar resultTime = new GregorianCalendar();
				resultTime.setTimeZone(timeZone);
				resultTime.setTime(new Date(Long.parseLong(lastScanTime.toString())));
				long time = Long.parseLong(monInterval.toString());
				resultTime.add(Calendar.MINUTE, (int)time);
				scanTime = timeFormat.format(resultTime.getTime());
			}
		}else{
			Date date = new Date(Long.parseLong(nextScan));
			scanTime = timeFormat.format(date);
		}
		return scanTime;
	}

	public static String getLastMsgTimeFormat(Object unixValue,Format timeFormat) {
		// The value is read as epoch milliseconds by new Date(long); the text "null", an empty
		// value or "-" gives null instead of a formatted time.
		String unixSeconds = String.valueOf(unixValue).trim();
		if(!unixSeconds.equals("null") && !unixSeconds.isEmpty() && !unixSeconds.equals("-")){
			Date date = new Date(Long.parseLong(unixSeconds));
			return timeFormat.format(date);
		}
		return null;	
	}

	public static Object convertToErrorStatusWithLink(Object obj, Object statusParam,LCStatus logCollectorStatus, DeviceCategory category,Boolean isLiveCollection,Locale locale) {

		ResponseBuilder builder = new ResponseBuilder();
		Long statusCode;
		try{
			// Anything that does not parse as a Long, including a null obj, is treated as status
			// code 0.
			statusCode = Long.valueOf(obj.toString());
		}catch(Exception e){
			statusCode = 0L;
			LOGGER.log(Level.FINE,"Exception in data conversion");
		}
		LogCollectionStatus logCollectionstatus = getLogCollectionStatus(statusParam);

		boolean isCollectorDown = false;
		boolean isWaitingForUpgrade = false;
		boolean isUpgradeFailed = false;
		// Collector down, waiting for upgrade and upgrade failed are only derived when the
		// collector status is known and log collection is not disabled, so a disabled device never
		// gets these states.
		if(logCollectorStatus != null && logCollectionstatus != LogCollectionStatus.DISABLED){
			isCollectorDown = LCStatus.isCollectorDownStatus(logCollectorStatus);
			isWaitingForUpgrade = LCStatus.isUpgradeStatus(logCollectorStatus);
			isUpgradeFailed = LCStatus.isUpgradeFailed(logCollectorStatus);
		}

		HashMap<String, Object> statusMap = DeviceUtil.getDeviceStatus(statusCode,isCollectorDown,isLiveCollection.booleanValue(),isUpgradeFailed, isWaitingForUpgrade,logCollectionstatus,logCollectorStatus,category,getIsDecommissionedDevice(statusParam));

		Object status = statusMap.get("STATUS");
		Object status_msg = statusMap.get("STATUS_MSG");
		Object upgrade_status =  statusMap.getOrDefault("UPGRADE_FAILED",null);
		Object logfwd_status =  statusMap.getOrDefault("CONFIGURE_LOGFWD",null);

		try {

			if(status != null){
				// getDeviceStatus stores Integer codes for its fixed cases and the raw Long code
				// for stored errors, so both types are handled when building the base status.
				builder.setStatus(status instanceof Integer ? BaseStatusCode.getBaseStatusCode((int)status) : BaseStatusCode.getBaseStatusCode((Long)status));
			}
			if(status_msg != null){
				builder.setCustomStatusMsg((String)status_msg);
			}
			// An upgrade failure adds an empty TB_SHOOTING_LINK and UPGRADE_FAILED;
			// CONFIGURE_LOGFWD is added only when there is no upgrade failure.
			if(upgrade_status != null){
				builder.addKeyPair("TB_SHOOTING_LINK", "");
				builder.addKeyPair("UPGRADE_FAILED", upgrade_status.toString());
			}else if(logfwd_status != null){
				builder.addKeyPair("CONFIGURE_LOGFWD", logfwd_status.toString());
			}
		} catch (JSONException e) {
			LOGGER.log(java.util.logging.Level.FINE,"Exception in status update: ",e);
		}
		// The message keys set above are resolved for the given locale when the response JSON is
		// built.
		return builder.resolveStatusMsg(locale).getResponseJson();	
	}

	public static Object getNextScanTime(DeviceCategory category, LogCollectionStatus logCollectionstatus,
			Object collectorID, Boolean isLiveCollection, Calendar resultDate, SimpleDateFormat dateFormat,
			Object lastScanTime, Object monInterval,Locale locale,String appType) throws JSONException {

		ResponseBuilder builder = new ResponseBuilder();

		// An unknown category or a disabled device only gets a fixed message; neither reads the
		// scan times.
		if(category == DeviceCategory.UNKNOWN){
			builder.setCustomStatusMsg("itsf.statuscode.displaytext.device.unknown.getnextscantime");
		}else if(logCollectionstatus == LogCollectionStatus.DISABLED){
			builder.setCustomStatusMsg("itsf.statuscode.displaytext.device.disabled.nextscan");
		}else if(isLiveCollection == true){
			// A live device gets PINGNOW unless its collector is known and is both primary and
			// remote.
			if(collectorID == null || !LCCommonDataProvider.isPrimaryCollector((Long)collectorID) || !LCCommonDataProvider.isRemoteCollector((Long)collectorID)){
				builder.addKeyPair("PINGNOW", "true");
			}
			builder.setCustomStatusMsg("itsf.statuscode.displaytext.device.live.nextscan");
		}
		else{
			// For a scheduled device on a primary collector, SCANNOW and APP_SCANNOW are offered,
			// and APP_SCANNOW is turned off when appType names a format that is not an extended
			// application.
			if(collectorID != null && LCCommonDataProvider.isPrimaryCollector((Long)collectorID)){
					builder.addKeyPair("SCANNOW", "true");
					builder.addKeyPair("APP_SCANNOW", "true");
					if(appType != null && !LogFormats.getFormat(appType).isExtendedApplication()){
						builder.addKeyPair("APP_SCANNOW", "false");
					}
			}
			try {
				// The last scan time is read as epoch milliseconds, with null meaning 0; text that
				// is not a number is parsed with dateFormat instead, and a failure there leaves
				// resultDate unchanged.
				long dateInMilliSec = 0L;
				if(lastScanTime != null){
					dateInMilliSec = Long.parseLong(lastScanTime.toString());
				}
				resultDate.setTimeInMillis(dateInMilliSec);
			}catch(NumberFormatException e){
				try{
					resultDate.setTime(dateFormat.parse(lastScanTime.toString()));
				}catch(ParseException e1){
					LOGGER.log(java.util.logging.Level.FINE,"Exception while calculating next scan time");
				}
			} catch (Exception e) {
				LOGGER.log(java.util.logging.Level.FINE,"Exception while calculating next scan time interval");
			}
			// monInterval must be an integer string, because a null or non-integer value makes
			// parseInt throw here, outside any try block.
			resultDate.add(Calendar.MINUTE, Integer.parseInt(monInterval.toString()));
			try{
				// A computed time that is not in the future, such as a null last scan plus 60
				// minutes, gives the generic next scan message; otherwise the date is formatted,
				// and the caller's dateFormat keeps resultDate as its calendar after the call.
				if(resultDate.getTimeInMillis() <= System.currentTimeMillis()){
					builder.setCustomStatusMsg("itsf.statuscode.displaytext.devicenextscanstatus");
				}else{
					dateFormat.setCalendar(resultDate);
					builder.setCustomStatusMsg( dateFormat.format(resultDate.getTime()));
				}
			}catch(Exception exp){
				LOGGER.log(java.util.logging.Level.FINE,"Exception while calculating next scan time status update");
			}
		}
		return builder.resolveStatusMsg(locale).getResponseJson();		
	}
	/**
	 * Method to get DeviceIDs using Corresponding Object GUid and domain id
	 */
	public static HashMap<String, Long> getDeviceIDFromGUIDs(String[] objectGUID, Long domainid) throws DataAccessException {
		// Uses the variant that does not require the device to have a collector of its own.
		return getDeviceIDFromGUIDs(objectGUID, domainid, false);
	}
	/**
	 * Method to get DeviceIDs using Corresponding Object GUid and domain id
	 * 
	 * @param objectGUID
	 * @param domainid
	 * @param checkAgentConfigured if true, only devices having a log collector are fetched
	 * @return GUID VS ID map
	 * @throws DataAccessException
	 */
	public static HashMap<String, Long> getDeviceIDFromGUIDs(String[] objectGUID, Long domainid,boolean checkAgentConfigured) throws DataAccessException {

		// Builds a map from object GUID to HOST_ID for hosts mapped to the given GUIDs in the
		// given domain; with checkAgentConfigured the extra join keeps only nodes that host a
		// collector.
		HashMap<String, Long> objGUIDVsIdMap = new HashMap<String, Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFNetworkNodeDomainMap"));

		selectQuery.addJoin(new Join("ITSFNetworkNodeDomainMap", "Hosts", new String[] { "NODE_INFO_ID" },
				new String[] { "NODE_INFO_ID" }, 2));
		if(checkAgentConfigured) {
			selectQuery.addJoin(new Join("ITSFNetworkNodeDomainMap", "ELALogCollectors", new String[] { "NODE_INFO_ID" },
					new String[] { "MACHINE_IDENTITY" }, 2));
		}
		selectQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"));
		selectQuery	.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));

		Criteria criteria = new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"), objectGUID, 8);
		criteria = criteria.and(new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "DOMAIN_ID"),domainid, 0));

		selectQuery.setCriteria(criteria);
		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

		Iterator<Row> iterator = dataObject.getRows("Hosts");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			// Each host's GUID is found by matching its NODE_INFO_ID against the fetched mapping
			// rows; if two hosts share a GUID, the later one replaces the earlier in the map.
			Row domainRow = dataObject.getRow("ITSFNetworkNodeDomainMap", new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", 
					"NODE_INFO_ID"), row.get("NODE_INFO_ID"), 0));			
			objGUIDVsIdMap.put((String) domainRow.get("OBJECT_GUID"), (Long) row.get("HOST_ID"));
		}
		return objGUIDVsIdMap;
	}
	
	/**
	 * Method to get DeviceIDs using Corresponding name and workgroup id
	 * 
	 * @param deviceName
	 * @param workgroupID
	 * @return Device name VS ID map
	 * @throws DataAccessException
	 */
	public static HashMap<String, Long> getDeviceIDForWorkgroupDevices(String[] deviceName, Long workgroupID) throws DataAccessException {
		// Uses the variant that does not require the device to have a collector of its own.
		return getDeviceIDForWorkgroupDevices(deviceName, workgroupID, false);
	}

	/**
	 * Method to get DeviceIDs using Corresponding name and workgroup id
	 * 
	 * @param deviceName
	 * @param workgroupID
	 * @param checkAgentConfigured - if true, only devices having a log collector are fetched
	 * @return Device name VS ID map
	 * @throws DataAccessException
	 */
	public static HashMap<String, Long> getDeviceIDForWorkgroupDevices(String[] deviceName, Long workgroupID,boolean checkAgentConfigured) throws DataAccessException {

		// Matches node NAME against any of the given names within the workgroup; with
		// checkAgentConfigured only nodes hosting a collector are kept.
		HashMap<String, Long> deviceNameVsIdMap = new HashMap<String, Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));

		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" },
				new String[] { "NODE_INFO_ID" }, 2));
		if(checkAgentConfigured) {
			selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[] { "NODE_INFO_ID" },
					new String[] { "MACHINE_IDENTITY" }, 2));
		}
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
		selectQuery	.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "FQDN"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME"));
		
		Criteria nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","NAME"), deviceName, 8,false);
		nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"),workgroupID, 0));
		selectQuery.setCriteria(nameCriteria);
		
		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

		Iterator<Row> iterator = dataObject.getRows("Hosts");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			// Keys come from the Hosts HOST_NAME, not from the node NAME that was searched, so a
			// key can differ from the requested name, and hosts sharing a host name keep only the
			// last ID seen.
			deviceNameVsIdMap.put((String) row.get("HOST_NAME"), (Long) row.get("HOST_ID"));
		}
		return deviceNameVsIdMap;
	}
	
	public static DeviceCategory getDeviceCategory(Long deviceID){
		try {
			// Returns the category from the host's TYPE; a database error is logged and gives
			// UNKNOWNCATEGORY.
			Criteria criteria =new Criteria(Column.getColumn("HostDetails", "HOST_ID"),deviceID, 0);
			DataObject dataObj = PersistenceHandler.getPersistence().get("HostDetails", criteria);
			Row deviceDetails = dataObj.getRow("HostDetails");
			return DeviceCategory.getCategory((String)deviceDetails.get("TYPE"));	
		} catch (DataAccessException exp) {
			LOGGER.log(java.util.logging.Level.WARNING, "Error while fetching device category for device id - {0}, {1}", 
					new Object[]{deviceID, exp.getMessage()});
		}
		return DeviceCategory.UNKNOWNCATEGORY;
	}
	
	public static Object convertDeviceType(String deviceCategory) {
		// A null type gives null; otherwise the category is folded to the name used for display,
		// so extended Windows shows as Windows, extended syslog as syslog and UNKNOWN as
		// UNKNOWNCATEGORY, and that name is looked up in the default resource bundle.
		if(deviceCategory == null) return null;
		DeviceCategory category = DeviceCategory.getCategory(deviceCategory);
		try {
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
			String categoryName;
			if (category.equals(DeviceCategory.UNKNOWN)) {
				categoryName = DeviceCategory.UNKNOWNCATEGORY.getCategoryName();
			} else if(category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS )) {
				categoryName = DeviceCategory.WINDOWS.getCategoryName();
			} else if(category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG )) {
				categoryName = DeviceCategory.SYSLOG.getCategoryName();
			} else {
				categoryName = category.getCategoryName();
			}
			return adsResourceBundle.getString(categoryName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", e);
		}
		// Reached only when the bundle lookup throws; the failure is logged and null returned.
		return null;
	}
	
	public static boolean isCollectorHandlingRequired() throws DataAccessException{
		// Reads the COLLECTOR_HANDLING flag from the component specification of the "ALL" page and
		// defaults to false when the flag is absent.
		Long pageId = ComponentSpecificationHandler.pageIdFromPageName("ALL");
        JSONObject result = ComponentSpecificationHandler.getSpecificationValueByPageId(pageId);
        return result.optBoolean("COLLECTOR_HANDLING",false);
	}
	
	/**
	 * Returns map with key as format config id and value as device name 
	 * @param formatConfgiIds
	 * @return mapper
	 * @throws DataAccessException
	 */
	public static Map<Long, String> getDeviceNamesFromFormatConfigIDs(Long[] formatConfgiIds) throws DataAccessException {
		// Joins configured formats to Hosts through DEVICE_ID equal to HOST_ID for the given
		// format config IDs.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] {"DEVICE_ID"}, new String[] {"HOST_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"),formatConfgiIds,8);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
		selectQuery.addSelectColumn(new Column("Hosts", "*"));
		DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
		Iterator hostItr  = dataObject.getRows("Hosts");
		Iterator appItr  = dataObject.getRows("ELAConfiguredLogFormats");
		HashMap<Long, String> deviceNameVsIdMap = new HashMap<>();
		// The Hosts and configured-format rows are walked side by side and paired by position, and
		// the loop stops when either list runs out.
		while(hostItr.hasNext() && appItr.hasNext()) {
			Row hostRow = (Row)hostItr.next(); 
			Row appRow = (Row)appItr.next();
			deviceNameVsIdMap.put((Long)appRow.get("FORMAT_CONFIG_ID"), (String)hostRow.get("HOST_NAME"));
		}
		return deviceNameVsIdMap;
	}
	
	/*
	 * Returns the query joining the hosts with their device config params
	 */
	public static SelectQueryImpl getDeviceConfigQuery() {
		// Returns an unexecuted query joining Hosts to their config params rows with all columns
		// of both selected; callers add their own criteria before running it.
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts","ITSDeviceConfigParams", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ITSDeviceConfigParams", "*"));
		return selectQuery;
	}
}
