/*
 * Manages vCenter log sources, keeping two record sets in step: the device and its VCENTER
 * log-format configuration, handled through DeviceAPI, and the AddOnHosts, AddOnHostDetails and
 * AddOnHostGroup rows that hold the connection settings. Adding registers the device first and
 * then uses the identity it returns (name, IP, configured device id) to fill the AddOnHosts rows.
 * Editing reads those rows back, and updating rewrites them while pushing the new interval into
 * the format configuration. Deleting removes the format configuration, its schedule and the
 * AddOnHosts row. Verifying only opens and closes a vSphere session and stores nothing.
 */
package com.calvodex.ela.server.settings.vcenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.vmware.vim25.mo.ServiceInstance;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state; every method works from the JSON it is given and the persistence layer,
 * so the shared instance can serve all callers.
 */
public class VCenterManager {

	private static final Logger LOGGER = Logger.getLogger(VCenterManager.class.getName());
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static VCenterManager instance = null;

	private VCenterManager() {
	}

	/**
	 * The instance is checked again inside the class lock, so two threads racing past the first
	 * null check still create only one manager.
	 */
	public static VCenterManager getInstance() {

		if (instance == null) {
			synchronized (VCenterManager.class) {
				if (instance == null) {
					instance = new VCenterManager();
				}
			}
		}
		return instance;
	}
	/**
	 * Returns false when a vCenter row already points at the same configured device, and true
	 * after the group and host rows are written. Any failure from device registration or format
	 * configuration propagates as an exception instead of a false result.
	 */
	public Boolean addVCenter(JSONObject vCenterDetails, Long userID) throws Exception {
		Boolean isAdded = Boolean.TRUE;
		VCenterDetails vcenterDetails = new VCenterDetails(vCenterDetails);
		String hostName = vcenterDetails.getDevice();
		JSONObject deviceAddReq = new JSONObject();
		// The name goes under both key spellings because the device-add request is read through
		// more than one key.
		deviceAddReq.put("DEVICENAME", hostName);
		deviceAddReq.put("DEVICE_NAME", hostName);
		deviceAddReq.put("PASSWORD", vcenterDetails.getPassword());
		deviceAddReq.put("USERNAME", vcenterDetails.getLoginName());
		deviceAddReq.put("LOGSOURCE_INFO", new JSONArray().put(new JSONObject().put("NAME", hostName)));
		deviceAddReq.put("DEVICE_CATEGORY", DeviceCategory.UNKNOWN.getCategoryName());
		deviceAddReq.put("DEVICE_SOURCE_ID", 6);
		deviceAddReq.put("MON_INTERVAL", vcenterDetails.getMonitorInterval());
		// The returned LogSourceInfo is the source of truth from here on: its resolved IP and name
		// replace the user-entered values before anything is stored.
		LogSourceInfo logsourceInfo = DeviceAPI.addNewDevice(deviceAddReq, DeviceCategory.UNKNOWN, userID);
		vcenterDetails.setIpAddress(logsourceInfo.getLogsourceIdentityInfo().getIpaddress());
		vcenterDetails.setDevice(logsourceInfo.getLogsourceIdentityInfo().getName());
		JSONObject device = new JSONObject();
		device.put("DEVICE_NAME", logsourceInfo.getLogsourceIdentityInfo().getName());
		device.put("OBJECT_GUID", logsourceInfo.getLogsourceIdentityInfo().getGuid());
		device.put("DOMAIN_ID", logsourceInfo.getLogsourceIdentityInfo().getDomainID());
		device.put("WORKGROUP_ID", logsourceInfo.getLogsourceIdentityInfo().getWorkgroupID());
		// Builds the LOGSOURCE_INFO entry from the registered device's identity; the node id is
		// then added to its first element so the format configuration attaches to this exact node.
		JSONArray logSourceInfoArr = DeviceUtil.loadDeviceDetailsFromJSON(device);
		logSourceInfoArr.getJSONObject(0).put("NODE_INFO_ID", logsourceInfo.getLogsourceIdentityInfo().getSerialID());
		
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("LOGSOURCE_INFO", logSourceInfoArr);
		deviceInfo.put("LOG_FORMAT", LogFormats.VCENTER.getFormatName());
		deviceInfo.put("PRE_DNS_VERIFICATION", false);
		deviceInfo.put("MON_INTERVAL", vcenterDetails.getMonitorInterval());
		DeviceAPI.addformatConfigure(deviceInfo, DeviceCategory.UNKNOWN, UserAccessResource.getUserAccessResource(userID), LogFormats.VCENTER.getFormatName());
		
		// The configured device id becomes AddOnHosts.HOSTID and is the key checkAlreadyAdded
		// counts on.
		vcenterDetails.setAssociatedDeviceID(logsourceInfo.getConfiguredDeviceID());
		LOGGER.log(Level.INFO, "Resolved Host details are HostIp : "+ logsourceInfo.getLogsourceIdentityInfo().getIpaddress() +" hostName is : "+hostName +" associateHostId is : "+ logsourceInfo.getConfiguredDeviceID());
		// The duplicate check runs only after device registration and format configuration, so
		// those two calls happen even when the method ends up returning false.
		if(checkAlreadyAdded(vcenterDetails)) {
			isAdded = Boolean.FALSE;
		} else { 
			// addGroup must run before addHost, because addHost maps the host to a group only if a
			// group with this type name can be read back.
			addGroup(vcenterDetails);
			addHost(vcenterDetails);
		}
		return isAdded;
	}
	
	/**
	 * Makes no change despite its name: it returns the stored settings for the vCenter id so a
	 * form can be filled in. The password is left out of the result.
	 */
	public JSONObject editVCenter(JSONObject vCenterDetails) throws JSONException, DataAccessException {
		VCenterDetails vcenterDetails = new VCenterDetails(vCenterDetails);
		return getVCenterDeviceDetails(vcenterDetails);
	}
	
	public void updateVCenter(JSONObject vCenterDetails) throws Exception {
		VCenterDetails vcenterDetails = new VCenterDetails(vCenterDetails);
		updateHost(vcenterDetails);
	}
	
	public void deleteVCenter(JSONObject vCenterDetails) throws DataAccessException, JSONException{
		// Each entry is an AddOnHosts HOST_ID; a single select fetches all requested hosts with
		// their details rows joined.
		String[] hostIds = JSONUtil.toStringArray(vCenterDetails.getJSONArray("VCENTER_IDS"));
		String[] hostIDColumn = {"HOST_ID"};
		DataObject hostDO;
		SelectQueryImpl addOnHostsSelectQuery = new SelectQueryImpl(Table.getTable("AddOnHosts"));
		addOnHostsSelectQuery.addSelectColumn(Column.getColumn("AddOnHosts", "*"));
		addOnHostsSelectQuery.addSelectColumn(Column.getColumn("AddOnHostDetails", "*"));
		addOnHostsSelectQuery.addJoin(new Join("AddOnHosts", "AddOnHostDetails", hostIDColumn, hostIDColumn, 1));
		addOnHostsSelectQuery.setCriteria(new Criteria(new Column("AddOnHosts", "HOST_ID"), hostIds, 8));
		hostDO = PersistenceDBUtil.getPersistence().get(addOnHostsSelectQuery);
		Row hRow;
		String hostName;
		Long hostId = null;
		Long scheduleId = null;
		Row deleteAddOnHostRow;
		Iterator hostItr = hostDO.getRows("AddOnHosts");
		while(hostItr.hasNext()){
			hRow = (Row) hostItr.next();
			hostName = (String) hRow.get("HOST_NAME");
			hostId = (Long) hRow.get("HOST_ID");
			// The schedule id must be read before the format configuration below is deleted, since
			// getScheduleId reaches the schedule by joining through ELAConfiguredLogFormats and
			// would find nothing afterwards.
			scheduleId = getScheduleId(hostName);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
			deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 2));
			// Limited to the VCENTER format on the host with this name, so other formats
			// configured on the same host stay in place.
			Criteria formatDeleteCriteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), hostName, 0);
			formatDeleteCriteria = formatDeleteCriteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.VCENTER.getFormatID(), 0));
			deleteQuery.setCriteria(formatDeleteCriteria);
			PersistenceDBUtil.getPersistence().delete(deleteQuery);
			// A null id means no schedule row was found or the lookup failed, so schedule deletion
			// is skipped and the host row is still removed.
			if(scheduleId != null) {
				ScheduleUtil.deleteSchedule(new JSONArray().put(scheduleId));
			}
			deleteAddOnHostRow = new Row("AddOnHosts");
			deleteAddOnHostRow.set("HOST_ID", hostId);
			PersistenceDBUtil.getPersistence().delete(deleteAddOnHostRow);	
			LOGGER.log(Level.INFO, "Delete Schedule task for vCenter host : " + hostId);
		}

	}
	
	/**
	 * Returns true only when the server answers a current-time request. Connection or login
	 * failures surface as RemoteException or MalformedURLException rather than as false.
	 */
	public Boolean verifyVCenter(JSONObject vCenterDetails) throws RemoteException, MalformedURLException {
		Boolean isVerified = Boolean.FALSE;
		VCenterDetails vcenterDetails = new VCenterDetails(vCenterDetails);
		
		String serviceURL = formURL(vcenterDetails);
		LOGGER.log(Level.INFO, "Service URL formed is : "+ serviceURL);
		LOGGER.log(Level.INFO, "Username : "+vcenterDetails.getLoginName());
		ServiceInstance si = new ServiceInstance(new URL(serviceURL), vcenterDetails.getLoginName(), vcenterDetails.getPassword(), true);
		if(null != si.currentTime()) {
			// Logs out right after the check so verifying leaves no open session behind.
			si.getServerConnection().logout();
			isVerified = Boolean.TRUE;
		}
		
		return isVerified;
	}

	private String formURL(VCenterDetails vCenterDetails) {
			Long port = vCenterDetails.getPort();
			String protocol = vCenterDetails.getProtocol();
			StringBuilder urlBuf = new StringBuilder(protocol);
			urlBuf.append("://"); //No I18N
			urlBuf.append(vCenterDetails.getDevice());
			// && binds tighter than ||, so this reads as (http and not 80) or (https and not 443);
			// any other protocol never gets a port appended.
			if (protocol.equals("http") && port != 80L || protocol.equals("https") && port != 443L) { //No I18N
				urlBuf.append(":").append(port); //No I18N
			}
			urlBuf.append("/").append(vCenterDetails.getApiFPIFolder());
			return urlBuf.toString();
	}
	/**
	 * Creates one AddOnHostGroup row named after the vCenter type. Any DataAccessException is
	 * logged and swallowed, so addVCenter continues to addHost whether or not the insert
	 * succeeded.
	 */
	private void addGroup(VCenterDetails vcenterDetails){
		try {
			String groupName = vcenterDetails.getTYPE();
			Row group = new Row("AddOnHostGroup");
			group.set("NAME", groupName); //No  I18N
			group.set("DESCRIPTION", ""); //No  I18N
			DataObject doo = PersistenceDBUtil.getPersistence().constructDataObject();
			doo.addRow(group);
			PersistenceDBUtil.getPersistence().add(doo);
		} catch (DataAccessException dae) {
			LOGGER.log(Level.INFO, "vCenter group is already available"); //No  I18N
			LOGGER.log(Level.INFO, dae.getMessage());
			
		}		
	}

	/**
	 * Resolves the device id for the stored device name; a lookup failure is logged and then
	 * rethrown unchanged to the caller.
	 */
	private Long addHostConfig(VCenterDetails vCenterDetails) throws DataAccessException{
		Long hostId = null;
		try {
			
			String hostName = vCenterDetails.getDevice();
			hostId= DeviceUtil.getDeviceId(hostName);
		}
		catch(DataAccessException e) {
			LOGGER.log(Level.INFO, "Associate Host is not present", e);
			throw e;
		}
		
		return hostId;
	}
	
	/**
	 * Writes the host row, its details row and, when the type's group exists, a group mapping row
	 * in a single add, so they are persisted together.
	 */
	private void addHost(VCenterDetails vcenterDetails) throws DataAccessException{
		DataObject db = PersistenceDBUtil.getPersistence().constructDataObject();
		Row hostRow = new Row("AddOnHosts");
		hostRow.set("HOST_IPADDRESS", vcenterDetails.getIpAddress());
		hostRow.set("HOST_NAME", vcenterDetails.getDevice());
		hostRow.set("DNS_NAME", vcenterDetails.getDevice());
		// HOSTID (the configured device id) is a separate column from HOST_ID, the key of the
		// AddOnHosts row itself.
		hostRow.set("HOSTID", vcenterDetails.getAssociatedDeviceID());
		Row vcenterDeviceDetails= new Row("AddOnHostDetails");
		// The details row and the mapping row take HOST_ID from the unsaved host row, which keeps
		// all three rows linked to the same host within this DataObject.
		vcenterDeviceDetails.set("HOST_ID", hostRow.get("HOST_ID"));
		// Setting the host type
		vcenterDeviceDetails.set("HOST_TYPE", vcenterDetails.getTYPE());
		// Setting the host name
		vcenterDeviceDetails.set("HOST_NAME", vcenterDetails.getDevice());
		// Setting the host ip address
		vcenterDeviceDetails.set("HOSTIP", vcenterDetails.getIpAddress());
		vcenterDeviceDetails.set("USERNAME", vcenterDetails.getLoginName());
		// Only the encrypted password is stored; updateHost encrypts again on every save.
		vcenterDeviceDetails.set("PASSWORD", CryptoUtil.encrypt(vcenterDetails.getPassword()));
		vcenterDeviceDetails.set("MON_INTERVAL", vcenterDetails.getMonitorInterval());
		vcenterDeviceDetails.set("LOG_COLLECTION_STATUS", vcenterDetails.getLogCollectionStatus());
		vcenterDeviceDetails.set("IMAGE",vcenterDetails.getIMAGE());
		vcenterDeviceDetails.set("PROTOCOL",vcenterDetails.getProtocol());
		vcenterDeviceDetails.set("PORT",vcenterDetails.getPort());
		db.addRow(hostRow);
		db.addRow(vcenterDeviceDetails);

		Criteria crt = new Criteria(Column.getColumn("AddOnHostGroup", "NAME"), vcenterDetails.getTYPE(), 0);// No I18N
		DataObject doo = PersistenceDBUtil.getPersistence().get("AddOnHostGroup", crt);
		Long id = null;
		// map the host to the group if it exists
		if (doo.getTableNames().size() > 0) {
			// Only the first matching group is used when more than one shares the name.
			id = (Long) doo.getFirstValue("AddOnHostGroup", "ID");

		}
		if (id != null) {
			Row hg = new Row("AddOnHostGroupMapping");
			hg.set("GROUPID", id);
			hg.set("HOSTID", hostRow.get("HOST_ID"));
			db.addRow(hg);
		}
		PersistenceDBUtil.getPersistence().add(db);
	}
	/**
	 * Reads the host and details rows for the vCenter id and returns only the fields the form
	 * needs, under VCENTER_ keys.
	 */
	private JSONObject getVCenterDeviceDetails(VCenterDetails vcenterDetails) throws JSONException, DataAccessException {
		SelectQueryImpl hostSql = new SelectQueryImpl(new Table("AddOnHosts"));
		hostSql.addSelectColumn(Column.getColumn("AddOnHosts", "*"));
		hostSql.addSelectColumn(Column.getColumn("AddOnHostDetails", "*"));
		hostSql.addJoin(new Join("AddOnHosts", "AddOnHostDetails", new String[] { "HOST_ID" },new String[] { "HOST_ID" }, 1));
		hostSql.setCriteria(new Criteria(Column.getColumn("AddOnHosts", "HOST_ID"), vcenterDetails.getVcenterID(), 0));
		DataObject hostDO = PersistenceDBUtil.getPersistence().get(hostSql);
		// Assumes the id exists: with no match these rows are absent and the get calls below
		// cannot produce a result.
		Row row = hostDO.getFirstRow("AddOnHosts");
		Row hostDetailsRow = hostDO.getFirstRow("AddOnHostDetails");
		JSONObject vcenterDeviceDetails = new JSONObject();
		vcenterDeviceDetails.put("VCENTER_DEVICE", row.get("HOST_NAME"));
		vcenterDeviceDetails.put("VCENTER_TYPE", hostDetailsRow.get("HOST_TYPE"));
		vcenterDeviceDetails.put("VCENTER_LOGIN_NAME", hostDetailsRow.get("USERNAME"));
		vcenterDeviceDetails.put("VCENTER_PORT", hostDetailsRow.get("PORT"));
		vcenterDeviceDetails.put("VCENTER_PROTOCOL", hostDetailsRow.get("PROTOCOL"));
		vcenterDeviceDetails.put("VCENTER_MONITOR_INTERVAL", hostDetailsRow.get("MON_INTERVAL"));
		return vcenterDeviceDetails;
	}
	
	/**
	 * Rewrites credentials, interval, port and protocol for the vCenter id, then sends the new
	 * interval into the VCENTER format configuration. It needs an existing group mapping row and a
	 * group named after the type; a group change is applied by repointing that one mapping row.
	 */
	private void updateHost(VCenterDetails vCenterDetails) throws Exception {
		Table table = new Table("AddOnHostDetails");
		SelectQueryImpl sql = new SelectQueryImpl(table);
		Column col = Column.getColumn("AddOnHostDetails", "HOST_ID");
		Criteria cri = new Criteria(col, vCenterDetails.getVcenterID(), 0);
		Join j = new Join(table, new Table("AddOnHosts"), new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2);
		Join j1 = new Join(new Table("AddOnHosts"), new Table("AddOnHostGroupMapping"),
				new String[] { "HOST_ID" }, new String[] { "HOSTID" }, 2);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("AddOnHostDetails", "*"));
		sql.addSelectColumn(Column.getColumn("AddOnHosts", "*"));
		sql.addSelectColumn(Column.getColumn("AddOnHostGroupMapping", "*"));
		sql.addJoin(j);
		sql.addJoin(j1);
		DataObject doo = PersistenceDBUtil.getPersistence().get(sql);
		Row r = doo.getFirstRow("AddOnHostDetails");
		Row hr = doo.getFirstRow("AddOnHosts");
		Row hgm = doo.getFirstRow("AddOnHostGroupMapping");
		DataObject dob = PersistenceDBUtil.getPersistence().get("AddOnHostGroup",
				new Criteria(Column.getColumn("AddOnHostGroup", "NAME"), vCenterDetails.getTYPE(), 0)); // No I18N

		Long id = (Long) dob.getFirstValue("AddOnHostGroup", "ID");
		// The stored DNS name replaces whatever device name came in, so the host can't be renamed
		// through an update.
		vCenterDetails.setDevice((String) hr.get("DNS_NAME"));
		// The interval is turned into a String here and parsed back into a Long when it is used
		// below, so both the format request and the details row get the same value.
		String mon_interval = Long.toString(vCenterDetails.getMonitorInterval());
		// Follows AddOnHosts.HOSTID to the Hosts row to get the node id, then reads the node's
		// name, site and serial id from the node cache.
		Long nodeInfoId = (Long) PersistenceDBUtil.getPersistence().get("Hosts",new Criteria(Column.getColumn("Hosts", "HOST_ID"), hr.get("HOSTID"),  0))
				.getFirstValue("Hosts", "NODE_INFO_ID");
		NetworkNodeInfo nodeinfo = NodeCacheHandler.getNetworkNodeInfo(nodeInfoId);
		JSONArray deviceDetails = new JSONArray();
		JSONObject reqJsonObject = new JSONObject();
		reqJsonObject.put("NAME", nodeinfo.getName());
		reqJsonObject.put("SITE_ID", nodeinfo.getSiteID());
		reqJsonObject.put("NODE_INFO_ID", nodeinfo.getSerialID());
		// LOGSOURCE_INFO is sent empty; the node is identified through NODE_INFO_ID and DEVICE_ID
		// instead.
		reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
		reqJsonObject.put("LOG_FORMAT", LogFormats.VCENTER.getFormatName());
		reqJsonObject.put("PRE_DNS_VERIFICATION", false);
		reqJsonObject.put("MON_INTERVAL", Long.valueOf(mon_interval));
		reqJsonObject.put("DEVICE_ID", DeviceUtil.getDeviceId(nodeinfo.getSerialID(),LogFormats.VCENTER));
		// The format configuration is updated before the local rows. If the later persistence
		// update fails, the format configuration has already been changed.
		DeviceAPIClientAdapter.updateFormatConfig(reqJsonObject, new ResponseBuilder(), DeviceCategory.UNKNOWN, LogFormats.VCENTER.getFormatName());
		r.set("USERNAME", vCenterDetails.getLoginName());
		r.set("PASSWORD", CryptoUtil.encrypt(vCenterDetails.getPassword()));
		r.set("MON_INTERVAL", new Long(mon_interval));
		r.set("PORT", vCenterDetails.getPort());
		r.set("PROTOCOL", vCenterDetails.getProtocol());
		hgm.set("GROUPID", id);
		hgm.set("HOSTID", hr.get("HOST_ID"));
		doo.updateRow(r);
		doo.updateRow(hr);
		doo.updateRow(hgm);
		// Persists the three changed rows of the joined DataObject in a single update call.
		PersistenceDBUtil.getPersistence().update(doo);
	}

	/**
	 * Treats a vCenter as already added when any AddOnHosts row has the same HOSTID, meaning it
	 * points at the same configured device, whatever name was typed.
	 */
	public boolean checkAlreadyAdded(VCenterDetails vCenterDetails) {			
		int count = DBUtil.getCountInt("AddOnHosts", new Criteria(Column.getColumn("AddOnHosts", "HOSTID"), vCenterDetails.getAssociatedDeviceID(), 0));
		return count > 0;
	}
	
	/**
	 * Follows host name to the VCENTER format configuration, then to its log collection and store
	 * configuration, and returns the SCHEDULE_ID of the first result. A DataAccessException is
	 * printed and yields null.
	 */
	private static Long getScheduleId(String hostName) {
		Long scheduleId = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 2));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELACommonJDKAPIstoreConfig", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "STORE_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), hostName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.VCENTER.getFormatID(), 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELACommonJDKAPIstoreConfig", "*"));
		
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			scheduleId = (Long) dataObject.getFirstValue("ELACommonJDKAPIstoreConfig", "SCHEDULE_ID");
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		return scheduleId;
	}

	/**
	 * Maps vCenter ids (AddOnHosts.HOST_ID) to their associated device ids (HOSTID). A null or
	 * empty argument returns an empty array without querying; ids with no row simply add nothing.
	 */
	public static JSONArray getHostIdFromVCenterIds(Long...vCenterIds) throws DataAccessException {
		JSONArray hostIds = new JSONArray();
		if (vCenterIds == null || vCenterIds.length == 0) {
			return hostIds;
		}
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOnHosts"));
		selectQuery.addSelectColumn(Column.getColumn("AddOnHosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AddOnHosts", "HOSTID"));
		Criteria criteria = new Criteria(Column.getColumn("AddOnHosts", "HOST_ID"), vCenterIds, 8);
		selectQuery.setCriteria(criteria);
	
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		// Checking both null and empty keeps the row iteration from running on a missing result.
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("AddOnHosts");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				hostIds.put(row.get("HOSTID"));
			}
		}
		return hostIds;
	}

}
