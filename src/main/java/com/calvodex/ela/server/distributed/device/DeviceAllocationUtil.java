/*
 * Keeps each collector's domain, workgroup and workgroup-computer rows in line with line-delimited
 * JSON it sends, and removes derived data when a domain mapping goes away. The process methods
 * read one JSON object per line until a line starting with "CompletedProcessingFor" or the end of
 * the stream, and insert one row per object. When isMatchSync is set they also remove rows the
 * collector no longer reports. Each domain mapping carries a synced domain id that is shared by
 * collectors reporting the same naming context. Device-status updates and the deletion of
 * discovered computers and OUs are keyed by that synced id, and deletion is skipped for a synced
 * id that another collector still maps.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAllocationUtil {
	public static final Logger LOGGER = Logger.getLogger("Distributed");

	/**
	 * Upserts a mapping row keyed on collector id and naming context. If the row exists, only
	 * DOMAIN_ID is refreshed, and the names and synced id keep their first values. Otherwise a new
	 * row is filled, with the flat and DNS names falling back to domain_name. A missing domain_id
	 * makes getLong throw before anything is written.
	 */
	private static void insertMStoDomainMapping(long cid, JSONObject domainDetails) throws JSONException, DataAccessException {
		LOGGER.log(Level.INFO, "insertMStoDomainMapping: starts for collectorID:"+cid+" | domainName:"+domainDetails.optString("domain_name"));

		String domainName = domainDetails.optString("domain_name", null);
		long domainID = domainDetails.getLong("domain_id");
		// Missing keys give null here, so the lookup below then matches on a null naming context.
		String defaultNamingContext = domainDetails.optString("default_naming_context", null);
		Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cid, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL));

		DataObject dataObject = CommonUtil.getPersistenceLite().get("ASCollectorDomainMapping", cri);

		if(dataObject.size("ASCollectorDomainMapping") > 0) {
			Row row = dataObject.getFirstRow("ASCollectorDomainMapping");
			row.set("DOMAIN_ID", domainID);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		else {
			Row row = new Row("ASCollectorDomainMapping");
			DataAccess.generateValues(row);
			row.set("CID", cid);
			row.set("DOMAIN_ID", domainID);
			row.set("DOMAIN_NAME", domainName);
			row.set("DOMAIN_FLAT_NAME", domainDetails.optString("domain_flat_name", domainName));
			row.set("DOMAIN_DNS_NAME", domainDetails.optString("domain_dns_name", domainName));
			row.set("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
			// The synced id is resolved before the row is added, so the lookup only sees rows
			// already stored. Example: collector 1 already maps context X to synced id 500, so
			// collector 2 reporting X also gets 500.
			row.set("SYNCED_DOMAIN_ID", getSyncedDomainId(domainName, defaultNamingContext));

			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		LOGGER.log(Level.INFO, "insertMStoDomainMapping: ends for collectorID:"+cid+" | domainName:"+domainDetails.optString("domain_name"));

	}
	/**
	 * Always inserts a new row and never updates one. Repeated calls for the same workgroup
	 * therefore add duplicates unless the caller cleared the collector's rows first. JSON keys are
	 * the lowercase column names, e.g. "workgroup_id". Keys read by the one-argument optString
	 * come back as empty strings when absent, while CREDENTIAL_ID stays null.
	 */
	private static void insertWorkgroupMapping(long cid, JSONObject workgroupConfigurationDetails) throws JSONException, DataAccessException {
		LOGGER.log(Level.FINE, "insertWorkgroupMapping: starts for collectorID:"+cid+" | workgroupName:"+workgroupConfigurationDetails.optString("WORKGROUP_NAME".toLowerCase()));

		String domainName = workgroupConfigurationDetails.optString("WORKGROUP_NAME".toLowerCase(), null);
		long domainID = workgroupConfigurationDetails.getLong("WORKGROUP_ID".toLowerCase());

		Row row = new Row("ELAWorkgroupConfiguration");
		DataAccess.generateValues(row);
		row.set("CID", cid);
		row.set("WORKGROUP_ID", domainID);
		row.set("WORKGROUP_NAME", domainName);
		row.set("WORKGROUP_PATH", workgroupConfigurationDetails.optString("WORKGROUP_PATH".toLowerCase()));
		row.set("IS_AUTHENTICATION_REQUIRED", workgroupConfigurationDetails.optString("IS_AUTHENTICATION_REQUIRED".toLowerCase()));
		row.set("IS_DEFAULT_WORKGROUP", workgroupConfigurationDetails.optString("IS_DEFAULT_WORKGROUP".toLowerCase()));
		row.set("STATUS_MESSAGE", workgroupConfigurationDetails.optString("STATUS_MESSAGE".toLowerCase()));
		row.set("CREDENTIAL_ID", workgroupConfigurationDetails.optString("CREDENTIAL_ID".toLowerCase(), null));
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);

		LOGGER.log(Level.FINE, "insertWorkgroupMapping: ends for collectorID:"+cid+" | workgroupName:"+workgroupConfigurationDetails.optString("WORKGROUP_NAME".toLowerCase()));

	}
	/**
	 * Same plain-insert pattern as insertWorkgroupMapping, for one workgroup computer.
	 * workgroup_id is required; ipaddress and operatingsystem default to empty strings, and name
	 * and os_type default to null.
	 */
	private static void insertWorkgroupComputerDetails(long cid, JSONObject workgroupComputerDetails) throws JSONException, DataAccessException {
		LOGGER.log(Level.FINE, "insertWorkgroupComputerDetails: starts for collectorID:"+cid+" | workgroupComputerName:"+workgroupComputerDetails.optString("NAME".toLowerCase()));

		String Name = workgroupComputerDetails.optString("NAME".toLowerCase(), null);
		long workgroupID = workgroupComputerDetails.getLong("WORKGROUP_ID".toLowerCase());

		Row row = new Row("ELAWorkgroupComputerDetails");
		DataAccess.generateValues(row);
		row.set("CID", cid);
		row.set("NAME", Name);
		row.set("WORKGROUP_ID", workgroupID);
		row.set("IPADDRESS", workgroupComputerDetails.optString("IPADDRESS".toLowerCase()));
		row.set("OPERATINGSYSTEM", workgroupComputerDetails.optString("OPERATINGSYSTEM".toLowerCase()));
		row.set("OS_TYPE", workgroupComputerDetails.optString("OS_TYPE".toLowerCase(),null));
		WritableDataObject dataObject = new WritableDataObject();
		    dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);

		LOGGER.log(Level.FINE, "insertWorkgroupComputerDetails: ends for collectorID:"+cid+" | workgroupComputerName:"+workgroupComputerDetails.optString("NAME".toLowerCase()));

	}
	/**
	 * Looks for any mapping row with this naming context, from any collector, and reuses the first
	 * row's synced id. Only when no collector has reported the context does it fall back to
	 * generateSyncedDomainId.
	 */
	public static long getSyncedDomainId(String domainName, String defaultNamingContext) throws DataAccessException {
		long syncedDomainId;

		Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("ASCollectorDomainMapping", cri);
		if(!dao.isEmpty()){
			syncedDomainId = (long) dao.getFirstValue("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID");
		}
		else{
			// try to find synced Domain Id from ADSDomainConfiguration
			syncedDomainId = generateSyncedDomainId(domainName, defaultNamingContext);
		}

		return syncedDomainId;
	}
	/**
	 * Prefers the DOMAIN_ID of an ADSDomainConfiguration row that matches the domain name on any
	 * of its three name columns, or matches the naming context.
	 */
	private static long generateSyncedDomainId(String domainName, String defaultNamingContext) throws DataAccessException {
		long syncedDomainId;
		DataObject adsDomainDO = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", getADSDomainCriteria(domainName, defaultNamingContext));
		if(!adsDomainDO.isEmpty()) {
			syncedDomainId = (long) adsDomainDO.getFirstValue("ADSDomainConfiguration", "DOMAIN_ID");
		}
		else {
			// No configuration row matched: this row exists only so generateValues produces a
			// fresh DOMAIN_ID. It is never added to a DataObject or persisted here, so the
			// returned id has no configuration row behind it.
			Row row = new Row("ADSDomainConfiguration");
			DataAccess.generateValues(row);
			syncedDomainId = (long) row.get("DOMAIN_ID");
		}
		return syncedDomainId;
	}
	/**
	 * Builds one OR chain over four columns, so a single matching column is enough for a row to be
	 * selected.
	 */
	private static Criteria getADSDomainCriteria(String domainName, String defaultNamingContext) {
		Criteria cri = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
		cri = cri.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
		cri = cri.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		cri = cri.or(Column.getColumn("ADSDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL, false);
		return cri;
	}
	/**
	 * Reads the domain id from the payload path deleteActions[0].criteriaArray[0].columnValue.
	 * Only the first action and its first criterion are used.
	 */
	public static void deleteMStoDomainMapping(JSONObject obj, long cId) throws JSONException, DataAccessException {
		JSONArray actions = obj.getJSONArray("deleteActions");
		JSONObject action = actions.getJSONObject(0);
		JSONArray criteriaArray = action.getJSONArray("criteriaArray");
		JSONObject criteria = criteriaArray.getJSONObject(0);
		long domainId = criteria.getLong("columnValue");

		// Runs before the mapping delete because the cleanup resolves the synced id from this
		// collector's mapping row. Deleting the mapping first would leave it nothing to match.
		deleteSyncedDomainDevicesAndOUs(cId,domainId);
		CommonUtil.getPersistence(false).delete(
				new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));
	}
	/**
	 * Removes this collector's mappings whose DOMAIN_ID is not in the list. An empty list skips
	 * the NOT_IN filter and removes all of them. Example: list [1,2] against stored ids 1, 2 and 3
	 * removes only mapping 3.
	 */
	private static void deleteRedundantMStoDomainMapping(List<Long> domainIdList, long cId) throws DataAccessException {
		LOGGER.log(Level.INFO, "deleteRedundantMStoDomainMapping:: starts for collectorId:" + cId + " | domainIds:" + domainIdList);
		Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, QueryConstants.EQUAL);
		if(!domainIdList.isEmpty()) {
			cri = cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_ID"), domainIdList.toArray(new Long[0]), QueryConstants.NOT_IN));
		}
		DataObject dao = CommonUtil.getPersistenceLite().get("ASCollectorDomainMapping", cri);
		if(!dao.isEmpty()) {
			// Discovered devices and OUs of the outgoing mappings are removed while the mapping
			// rows still exist, for the same lookup reason as in deleteMStoDomainMapping.
			deleteSyncedDomainDevicesAndOUs(cId, DBUtil.getValuesFromDO(dao, "ASCollectorDomainMapping", "DOMAIN_ID"));
			CommonUtil.getPersistence(false).delete(cri);
		}
		LOGGER.log(Level.INFO, "deleteRedundantMStoDomainMapping:: ends for collectorId:" + cId);
	}
	/**
	 * Clears every workgroup row of the collector. The read first means no delete is issued when
	 * the collector has none.
	 */
	private static void deleteRedundantWorkgroupConfiguration(long cId) throws DataAccessException {
		LOGGER.log(Level.FINE, "deleteRedundantMStoDomainMapping:: starts for collectorId:" + cId);
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "CID"), cId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("ELAWorkgroupConfiguration", cri);
		if(!dao.isEmpty()) {
			CommonUtil.getPersistence(false).delete(cri);
		}
		LOGGER.log(Level.FINE, "deleteRedundantWorkgroupConfiguration:: ends for collectorId:" + cId);
	}
	/**
	 * Clears every workgroup computer row of the collector, in the same read-then-delete way.
	 */
	private static void deleteRedundantWorkgroupComputerDetails(long cId) throws DataAccessException {
		LOGGER.log(Level.FINE, "deleteRedundantMStoDomainMapping:: starts for collectorId:" + cId);
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "CID"), cId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("ELAWorkgroupComputerDetails", cri);
		if(!dao.isEmpty()) {
			CommonUtil.getPersistence(false).delete(cri);
		}
		LOGGER.log(Level.FINE, "deleteRedundantWorkgroupComputerDetails:: ends for collectorId:" + cId);
	}
	/**
	 * Consumes lines up to and including the marker line, which is never parsed. The reader is
	 * left just past it, so the caller can read the next section from the same stream. Every other
	 * line must be a complete JSON object.
	 */
	public static void processDomainMappingBuffer(BufferedReader reader, long cid, boolean isMatchSync) throws IOException, JSONException, DataAccessException {
		List<Long> domainIdList = new ArrayList<Long>();
	    String line;
	    while((line = reader.readLine()) != null && !line.startsWith("CompletedProcessingFor")) {
	    	JSONObject domainDetails = new JSONObject(line);
	    	insertMStoDomainMapping(cid,domainDetails);
	    	// The id is recorded only after its insert succeeds. If an exception stops the loop
	    	// midway, the earlier inserts remain and the cleanup below never runs.
	    	domainIdList.add(domainDetails.getLong("domain_id"));
	    }
	    // Cleanup waits until the whole section is read, so the list holds every domain the
	    // collector still reports.
	    if(isMatchSync) {
	    	deleteRedundantMStoDomainMapping(domainIdList, cid);
	    }
	}
	public static void processWorkgroupConfiguration(BufferedReader reader, long cid, boolean isMatchSync) throws IOException, JSONException, DataAccessException {
		// Clearing comes before reading because the inserts below never update existing rows.
		// Clearing afterwards would erase the rows just written, and skipping it leaves each
		// line's row beside earlier ones.
		if(isMatchSync) {
			deleteRedundantWorkgroupConfiguration(cid);
		}
		LOGGER.log(Level.INFO, "processWorkgroupConfiguration: starts for collectorID:"+cid);
		String line;
		while((line = reader.readLine()) != null && !line.startsWith("CompletedProcessingFor")) {
			JSONObject workGroupConfigurationDetails = new JSONObject(line);
			insertWorkgroupMapping(cid,workGroupConfigurationDetails);
		}
		LOGGER.log(Level.INFO, "processWorkgroupConfiguration: ends for collectorID:"+cid);
	}
	public static void processWorkgroupComputerDetails(BufferedReader reader, long cid, boolean isMatchSync) throws IOException, JSONException, DataAccessException {
		 // Cleared before the inserts for the same reason as in processWorkgroupConfiguration.
		 if(isMatchSync) {
			 deleteRedundantWorkgroupComputerDetails(cid);
		 }
		 LOGGER.log(Level.INFO, "processWorkgroupComputerDetails: starts for collectorID:"+cid);
		 String line;
		 while((line = reader.readLine()) != null && !line.startsWith("CompletedProcessingFor")) {
			 JSONObject workGroupComputerDetails = new JSONObject(line);
			 insertWorkgroupComputerDetails(cid,workGroupComputerDetails);
		 }
		 LOGGER.log(Level.INFO, "processWorkgroupComputerDetails: ends for collectorID:"+cid);
	}

	/**
	 * A null cId leaves the criteria null, so mappings of every collector are read. When several
	 * mappings share a synced id, the name from the last row iterated is kept.
	 */
	public static Map<Long, String> getSyncedDomainIdNameMap(Long cId) throws DataAccessException {
		Map<Long, String> map = new HashMap<Long, String>();
		Criteria cri = null;
		if(cId != null) {
			cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, QueryConstants.EQUAL);
		}
		DataObject dao = DataAccess.get("ASCollectorDomainMapping", cri);
		Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping");
		while(iter.hasNext()) {
			Row row = iter.next();
			map.put((Long)row.get("SYNCED_DOMAIN_ID"), (String)row.get("DOMAIN_NAME"));
		}
		return map;
	}
	/**
	 * Both filters are optional and are ANDed when both are given; with neither, the whole
	 * workgroup table is mapped.
	 */
	public static Map<Long, String> getWkgIdNameMap(Set<Long> wkgIds, Long collectorId) throws DataAccessException {
		Map<Long, String> map = new HashMap<Long, String>();
		Criteria cri = null;
		if(wkgIds != null) {
			cri = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_ID"), wkgIds.toArray(new Long[0]), QueryConstants.IN);
		}
		if(collectorId != null) {
			Criteria cri2 = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "CID"), collectorId, QueryConstants.EQUAL);
			cri = cri != null ? cri.and(cri2) : cri2;
		}
		DataObject dao = DataAccess.get("ELAWorkgroupConfiguration", cri);
		Iterator<Row> iter = dao.getRows("ELAWorkgroupConfiguration");
		while(iter.hasNext()) {
			Row row = iter.next();
			map.put((Long)row.get("WORKGROUP_ID"), (String)row.get("WORKGROUP_NAME"));
		}
		return map;
	}
	/**
	 * For each host in dao, works out its domain or workgroup, finds its DeviceStatus row for this
	 * collector, and copies the host's log-collection status and source id into it. Every lookup
	 * table is loaded once before the loop, and all status changes are written in one update at
	 * the end. Only HostDetails rows of type "Windows" decide which node-info rows and device
	 * names get loaded.
	 */
	public static void updateDeviceStatusInAdmin(DataObject dao, Long collectorId) throws DataAccessException {
		LOGGER.log(Level.INFO,"updateDeviceStatusInAdmin: starts for collectorId:"+collectorId);
		if(dao != null && dao.size("Hosts") > 0 && dao.size("HostDetails") > 0) {
			Criteria cri = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", QueryConstants.EQUAL, false);
			List<Object> deviceIds = DBUtil.getValuesFromDO(dao, "HostDetails", "HOST_ID", cri);
			cri = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIds.toArray(new Object[0]), QueryConstants.IN);
			Object[] nodeInfoIds = DBUtil.getValuesFromDO(dao, "Hosts", "NODE_INFO_ID", cri).toArray(new Object[0]);
			DataObject nodeInfoDO = getELANetworkNodeInfoDO(nodeInfoIds);
			cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeInfoIds, QueryConstants.IN);
			List<Object> deviceNames = DBUtil.getValuesFromDO(nodeInfoDO, "ELANetworkNodeInfo", "NAME", cri);
			DataObject statusDO = getDeviceStatusDO(deviceNames, collectorId);
			// Maps this collector's reported domain ids to synced ids. The values limit the
			// discovered-computer lookup to synced domains this collector maps.
			Map<Long,Long> domainVsSyncedDomainIdMap = getDomainSyncIdMap(collectorId,null);
			DataObject discoveredHostDO = getDomainDiscoveredDeviceDO(deviceNames, domainVsSyncedDomainIdMap.values());
			Map<Long,String> domainIdNameMap = DeviceAllocationUtil.getSyncedDomainIdNameMap(collectorId);
			Map<Long,String> wkgIdNameMap = getWkgIdNameMap(null,collectorId);
			Iterator<Row> iter = dao.getRows("Hosts");
			while(iter.hasNext()) {
				Row deviceRow = iter.next();
				Long deviceId = (Long) deviceRow.get("HOST_ID");
				cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), deviceRow.get("NODE_INFO_ID"), QueryConstants.EQUAL);
				Row nodeInfoRow = nodeInfoDO.getRow("ELANetworkNodeInfo", cri);
				cri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId, QueryConstants.EQUAL);
				Row detailsRow = dao.getRow("HostDetails", cri);
				String name = (String)nodeInfoRow.get("NAME");
				String guid= null,categoryName = null;
				Long categoryId = (Long) nodeInfoRow.get("DOMAIN_ID");
				String categoryType = "DOMAIN";
				// Turns the node's collector-side domain id into the synced id that the name map
				// and discovered rows are keyed by. Example: node DOMAIN_ID 7, mapping 7 to 500,
				// name map 500 to "corp", giving category id 500 and name "corp".
				if(categoryId != null) {
					categoryId = domainVsSyncedDomainIdMap.get(categoryId);
					categoryName = domainIdNameMap.get(categoryId);
				}
				// Checked after the domain branch, so a node with a workgroup id is treated as a
				// workgroup even when it also has a domain id.
				if(nodeInfoRow.get("WORKGROUP_ID") != null) {
					categoryType = "WORKGROUP";
					categoryId = (Long) nodeInfoRow.get("WORKGROUP_ID");
					categoryName = wkgIdNameMap.get(categoryId);
				}
				// The status row may be recorded under the category id or the category name; for
				// domains the GUID is added as a third alternative below.
				Criteria statusCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
				statusCri = statusCri.or(new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL, false));

				if(categoryType.equals("DOMAIN")) {
					// Discovered rows were loaded by synced domain id, so categoryId, now the
					// synced id, is what matches them.
					cri = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), categoryId, QueryConstants.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), name, QueryConstants.EQUAL, false));
					Row discoveredHostRow = discoveredHostDO.getRow("ELADomainComputerDetails", cri);
					guid = discoveredHostRow != null ? (String) discoveredHostRow.get("OBJECT_GUID") : null;
					if(guid != null) {
						statusCri = statusCri.or(new Criteria(Column.getColumn("DeviceStatus", "OBJECT_GUID"), guid, QueryConstants.EQUAL));
					}
				}
				// Each chained call wraps the criteria built so far, so this reads as (id OR name
				// OR guid) AND device name.
				statusCri = statusCri.and(new Criteria(Column.getColumn("DeviceStatus", "NAME"), name, QueryConstants.EQUAL, false));
				Row statusRow = statusDO.getRow("DeviceStatus", statusCri);
				// Hosts without an existing status row are skipped; no status row is created here.
				if(statusRow == null) {
					continue;
				}
				statusRow.set("DEVICE_STATUS", detailsRow.get("LOG_COLLECTION_STATUS"));
				statusRow.set("SOURCE_ID", detailsRow.get("DEVICE_SOURCE_ID"));
				statusRow.set("CID", collectorId);
				// A status code of 0 is stored for every status row matched here.
				statusRow.set("STATUS_CODE", 0L);
				statusRow.set("DEVICE_ID", deviceId);
				// A GUID already stored on the status row is kept; the discovered one only fills
				// an empty value.
				if((statusRow.get("OBJECT_GUID") == null) && (guid != null)) {
					statusRow.set("OBJECT_GUID", guid);
				}
				statusDO.updateRow(statusRow);
			}
			CommonUtil.getPersistence().update(statusDO);
			LOGGER.log(Level.INFO,"updateDeviceStatusInAdmin: ends for collectorId:"+collectorId);
		}
		else {
			LOGGER.log(Level.INFO,"updateDeviceStatusInAdmin: data object is null");
		}
	}

	/**
	 * Loads status rows for any of the device names that belong to this collector, so the loop
	 * above can match each host in memory.
	 */
	private static DataObject getDeviceStatusDO(List<Object> deviceNames, Long collectorId) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "NAME"), deviceNames.toArray(new Object[0]), QueryConstants.IN, false);
		cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "CID"), collectorId, QueryConstants.EQUAL));
		return CommonUtil.getPersistence().get("DeviceStatus", cri);
	}
	/**
	 * Selects only the GUID, name and domain columns needed for matching, limited to the given
	 * names within the given synced domains.
	 */
	private static DataObject getDomainDiscoveredDeviceDO(List<Object> deviceName, Collection<Long> domainIds) throws DataAccessException {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
		sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
		sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
		sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
		Criteria cri = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceName.toArray(new Object[0]), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainIds.toArray(new Long[0]), QueryConstants.IN));
		sql.setCriteria(cri);
		return CommonUtil.getPersistence().get(sql);
	}
	/**
	 * Maps DOMAIN_ID to SYNCED_DOMAIN_ID. Both filters are optional and are ANDed when given; with
	 * neither, every collector's mappings are returned.
	 */
	public static Map<Long,Long> getDomainSyncIdMap(Long collectorId, Set<Long> domainIds) throws DataAccessException {
		Map<Long,Long> map = new HashMap<Long, Long>();		
		Criteria cri = null;
		if(collectorId != null) {
			cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), collectorId, QueryConstants.EQUAL);
		}
		if(domainIds != null) {
			Criteria domainCri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_ID"), domainIds.toArray(new Long[0]), QueryConstants.IN);
			cri = cri != null ? cri.and(domainCri) : domainCri;
		}		
		DataObject dao = CommonUtil.getPersistenceLite().get("ASCollectorDomainMapping", cri);		
		Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping");
		while(iter.hasNext()) {
			Row row = iter.next();
			map.put((Long)row.get("DOMAIN_ID"), (Long)row.get("SYNCED_DOMAIN_ID"));
		}
		return map;
	}

	/**
	 * Wraps a single domain id so the array overload does the work.
	 */
	public static void deleteSyncedDomainDevicesAndOUs(Long cId, long domainId) {
		deleteSyncedDomainDevicesAndOUs(cId, new Long[] {domainId});
	}
	/**
	 * Loads the whole mapping table once, then filters it in memory both for this collector's rows
	 * and for other collectors' use of the same synced id. A null domainIds covers all of this
	 * collector's mappings. Exceptions are logged rather than thrown, so callers carry on with
	 * their own deletes even if this cleanup fails.
	 */
	public static void deleteSyncedDomainDevicesAndOUs(Long cId, Object[] domainIds) {
		try {
			LOGGER.log(Level.INFO,"deleteSyncedDomainDevicesAndOUs: for collector:"+cId+" starts");
			DataObject dao = CommonUtil.getPersistence().get("ASCollectorDomainMapping", (Criteria) null);
			if(!dao.isEmpty()) {
				List<Long> syncedDomainIdList = new ArrayList<Long>();
				Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, QueryConstants.EQUAL);
				if(domainIds != null) {
					cri = cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_ID"), domainIds, QueryConstants.IN));
				}
				Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping", cri);
				while(iter.hasNext()) {
					Row row = iter.next();
					Long syncedDomainId = (Long) row.get("SYNCED_DOMAIN_ID");
					Criteria cri2 = new Criteria(Column.getColumn("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID"), syncedDomainId, QueryConstants.EQUAL);
					cri2 = cri2.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, QueryConstants.NOT_EQUAL));
					Row row2 = dao.getRow("ASCollectorDomainMapping", cri2);
					// Only synced ids that no other collector maps are queued. Example: collectors
					// 1 and 2 both map synced id 500, so removing collector 1's domain leaves the
					// discovered computers and OUs of 500 in place.
					if(row2 == null) {
						syncedDomainIdList.add(syncedDomainId);
					}
					else {
						LOGGER.log(Level.INFO,"deleteSyncedDomainDevicesAndOUs: syncDomainId:"+syncedDomainId+" is used in another MS. Hence not deleting discovered devices");
					}
				}
				if(!syncedDomainIdList.isEmpty()) {
					deleteSyncedDomainDevicesAndOUs(syncedDomainIdList);
				}
			}
			else {
				LOGGER.log(Level.INFO,"deleteSyncedDomainDevicesAndOUs: collector domain mapping table is empty");
			}
		}
		catch(Exception ex) {
			DistributedSystemUtil.log(ex);
		}
		LOGGER.log(Level.INFO,"deleteSyncedDomainDevicesAndOUs: ends");
	}
	/**
	 * Each step catches its own exceptions, so a failed device delete does not stop the OU delete.
	 */
	public static void deleteSyncedDomainDevicesAndOUs(List<Long> syncedDomainIdList) {
		deleteSyncedDomainDevices(syncedDomainIdList);
		deleteSyncedOUs(syncedDomainIdList);
	}
	/**
	 * Deletes in bulk every discovered computer whose DOMAIN_ID is one of the synced ids.
	 */
	public static void deleteSyncedDomainDevices(List<Long> syncedDomainIdList) {
		LOGGER.log(Level.INFO,"deleteSyncedDomainDevices: for domainIds:"+syncedDomainIdList+" starts");
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ELADomainComputerDetails");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), syncedDomainIdList.toArray(new Long[0]), QueryConstants.IN));
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch(Exception ex) {
			DistributedSystemUtil.log(ex);
		}
		LOGGER.log(Level.INFO,"deleteSyncedDomainDevices: ends");
	}
	/**
	 * Deletes in bulk every OU container row whose DOMAIN_ID is one of the synced ids.
	 */
	public static void deleteSyncedOUs(List<Long> syncedDomainIdList) {
		LOGGER.log(Level.INFO,"deleteSyncedOUs: for domainIds:"+syncedDomainIdList+" starts");
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ELAOuContainerGeneralDetails");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"), syncedDomainIdList.toArray(new Long[0]), QueryConstants.IN));
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch(Exception ex) {
			DistributedSystemUtil.log(ex);
		}
		LOGGER.log(Level.INFO,"deleteSyncedOUs: ends");
	}
	/**
	 * Fetches all node-info rows for the given ids in one query, for in-memory lookup by
	 * updateDeviceStatusInAdmin.
	 */
	private static DataObject getELANetworkNodeInfoDO(Object[] nodeInfoIds) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeInfoIds, QueryConstants.IN);
		return CommonUtil.getPersistenceLite().get("ELANetworkNodeInfo", cri);
	}
}
