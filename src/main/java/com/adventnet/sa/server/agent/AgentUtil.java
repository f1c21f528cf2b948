/*
 * Maps agent (collector) IDs to host IDs and device records, and pushes agent-supplied credentials
 * into device configuration, all through static methods that share one persistence handle. Most
 * lookups run a query on that handle and collect one ID column from the returned rows into a set,
 * so duplicates fold together. The Linux credential helpers read a syslog-device row into the same
 * upper-case keys that updateCredential reads, so their output can be fed back in. processZipLogs
 * scans the server data folder for collector zip archives and queues each one with its collector's
 * zip password.
 */
package com.adventnet.sa.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.ports.SyslogPorts;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.AddOrUpdateSyslogDevice;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentUtil {
	/**
	 * Fetched once when the class loads and used by every query method here, so all lookups go
	 * through the same persistence handle.
	 */
	private static final Persistence PERSISTENCE   = PersistenceDBUtil.getPersistence();
	/**
	 * Returns an empty string rather than null when the collector has no details, so callers can
	 * use the result without a null check.
	 */
	public static String getHostNameFromSLID(Long slId) {
		LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(slId);
		if(lcDetails != null) {
			return lcDetails.getDeviceInfo().getName();
		}
		return "";
	}

	/**
	 * Union of agents with FIM location requests and agents mapped to FIM templates; an agent in
	 * both appears once. If either query fails, the error is printed and whatever was gathered so
	 * far is returned, possibly an empty set.
	 */
	public static Set<Long> getSLIdsForFIM() {
		Set<Long>slIds = new HashSet<>();
		try {
			slIds.addAll(getSLIDsForFIMLocation());
			slIds.addAll(getSLIDsForFIMTemplate());
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return slIds;
	}
	
	
	/**
	 * Reads every row of FIM_AgentRequest without any filter and keeps each AGENT_ID.
	 */
	private static Set<Long>getSLIDsForFIMLocation() throws DataAccessException {
		Set<Long>slIds = new HashSet<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
		query.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
		DataObject doo = PERSISTENCE.get(query);
		Iterator iter = doo.getRows("FIM_AgentRequest");
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			slIds.add((Long) r.get("AGENT_ID"));
		}
		return slIds;
	}
	
	/**
	 * Works like the location lookup, but over FIM_AgentTemplateMapping.
	 */
	private static Set<Long>getSLIDsForFIMTemplate() throws DataAccessException  {
		Set<Long>slIds = new HashSet<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
		query.addSelectColumn(Column.getColumn("FIM_AgentTemplateMapping", "*"));
		DataObject doo = PERSISTENCE.get(query); 
		Iterator iter = doo.getRows("FIM_AgentTemplateMapping");
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			slIds.add((Long) r.get("AGENT_ID"));
		}
		return slIds;
	}

	/**
	 * Get all the registered hosts that has FIM log format
	 * @return HostIDs
	 * @throws DataAccessException
	 */
	public static Set<Long> getHostIdsForFIM() throws DataAccessException {
		return getHostIdsForFIM(null);
	}

	/**
	 * Walks from configured collections through their collectors and log formats to hosts and host
	 * details, keeping only formats whose FORMAT_ID is the FIM format. IDs are taken from the
	 * HostDetails rows, so a host is counted only if it has a HostDetails row.
	 */
	public static Set<Long> getHostIdsForFIM(Criteria additionalCriteria) throws DataAccessException {

		Set<Long> hostIDs = new HashSet<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));

		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0);
		// A null extra criteria leaves the FIM filter as it is; this is how both the no-argument
		// overload and a null from getDeviceTypeCriteriaForFIM are handled.
		if (additionalCriteria != null) {
			criteria = criteria.and(additionalCriteria);
		}
		selectQuery.setCriteria(criteria);
		DataObject dataObject = PERSISTENCE.get(selectQuery);
		@SuppressWarnings("unchecked")
		Iterator<Row> iter =  dataObject.getRows("HostDetails");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			hostIDs.add((Long) row.get("HOST_ID"));
		}
		return hostIDs;
	}


	/**GEt Hostid of SLIDS
	 * @param slIds
	 * @return hostIds
	 */
	public static Set<Long> getHostIdsFromSlids(Set<Long> slIds){
		try {
			// A data access failure is printed and gives an empty set instead of an exception.
			Long[] hostIds = RLCDataUtil.getAssociatedDeviceIDs(slIds.toArray(new Long[0]));
			return new HashSet<>(Arrays.asList(hostIds));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return new HashSet<>();
	}

	/**GEt Hostid
	 * @param agentId
	 * @return hostId
	 */
	public static Long getHostIdFromSlid(Long agentId) throws DataAccessException {
		return ITSFLogCollectorUtil.getCollectorHostId(agentId);
	}

	/**
	 * This method is used to get device credentials from agent registration fields.
	 * @param agentDetails agent registration details
	 */
	public static void updateCredential(JSONObject agentDetails) throws Exception {
		// Both keys must be present, or the method does nothing. The device is found by the
		// platform's default criteria plus an exact host name match.
		if (agentDetails.has("USERNAME") && agentDetails.has("PASSWORD")) {
			String deviceName = JSONUtil.getString(agentDetails,"DEVICENAME");
			String platform = JSONUtil.getString(agentDetails, "PLATFORM");
			LCPlatforms platforms  = LCPlatforms.getPlatform(platform);
			DataObject dataObject = DeviceUtil.getDeviceDetailsDO(LCPlatforms.getDefaultDeviceCriteria(platforms).and(new Criteria(Column.getColumn("Hosts", "HOST_NAME"), deviceName, 0)));
			long deviceID = (long) dataObject.getFirstValue("Hosts", "HOST_ID");
			// The found device's TYPE decides the category, which is written back into
			// agentDetails before either branch runs.
			if (deviceID != -1) {
				DeviceCategory category = DeviceCategory.getCategory((String) dataObject.getFirstValue("HostDetails", "TYPE"));
				agentDetails.put("DEVICE_CATEGORY", category.getCategoryName());
				// Linux devices are stored as syslog devices. The upper-case registration fields
				// are copied into the lower-camel keys that the syslog update reads, along with
				// the default syslog port and protocol. A missing or non-numeric PORT makes
				// parseInt throw before anything is saved.
				if (platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName())) {
					String username = JSONUtil.getString(agentDetails,"USERNAME");
					String password = JSONUtil.getString(agentDetails,"PASSWORD");
					agentDetails.put("deviceID", deviceID);
					agentDetails.put("deviceName", deviceName);
					agentDetails.put("sshPort", Integer.parseInt(agentDetails.optString("PORT", null)));
					agentDetails.put("syslogPort", SyslogPorts.getDefaultPortPair().getPort());
					agentDetails.put("syslogProtocol", SyslogPorts.getDefaultPortPair().getProtocol());
					agentDetails.put("username", username);
					agentDetails.put("password", password);
					AddOrUpdateSyslogDevice.updateSyslogDeviceTable(agentDetails);
					DeviceUtil.setDeviceImage(deviceID, DeviceCategory.UNIX);
				} else {
					agentDetails.put("NAME", deviceName);
					agentDetails.put("DEVICE_ID", deviceID);
					agentDetails.put("MONITORINTERVAL", dataObject.getFirstValue("HostDetails", "MON_INTERVAL"));
					DeviceUtil.setDeviceImage(deviceID, category);
					DeviceAPIClientAdapter.updateDevice(agentDetails,new ResponseBuilder(),category);
				}

			}
		}
	}

	/**
	 * An agent with no collector details is treated as Windows.
	 */
	public static String getAgentPlatform(long agentId) throws DataAccessException {

		LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(agentId);
		if(lcDetails != null) {
			return lcDetails.getPlatForm();
		}
		return LCPlatforms.WINDOWS.getPlatFormName();
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getLinuxDeviceCredentials(Long deviceId) {
		JSONObject agentDetails = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ZA_SYSLOG_DEVICES"));
			query.addSelectColumn(Column.getColumn("ZA_SYSLOG_DEVICES", "*"));
			query.addSelectColumn(Column.getColumn("Hosts", "*"));
			query.addJoin(new Join("ZA_SYSLOG_DEVICES", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
			query.setCriteria(new Criteria(Column.getColumn("ZA_SYSLOG_DEVICES", "DEVICE_ID"), deviceId, 0));
			DataObject doo = PERSISTENCE.get(query);
			if (!doo.isEmpty()) {
				Row credRow = doo.getFirstRow("ZA_SYSLOG_DEVICES");
				agentDetails.put("USERNAME", credRow.get("USERNAME"));
				agentDetails.put("PASSWORD", credRow.get("PASSWORD"));
				agentDetails.put("DEVICENAME", credRow.get("DEVICE_NAME"));
				agentDetails.put("PORT", Integer.toString((int) credRow.get("SSH_PORT")));
			}
		} catch (JSONException | DataAccessException e) {
			e.printStackTrace();
		}
		return agentDetails;
	}

	/**
	 * Resolves the agent to its host ID, reads that device's stored credentials, then adds SLID as
	 * a string, so agent 7 gives "7". On failure, the object built so far is returned.
	 */
	public static JSONObject getLinuxAgentCredentials(Long agentId) {
		JSONObject agentDetails = new JSONObject();   	
		try {
			long deviceId = getHostIdFromSlid(agentId);
			agentDetails = AgentUtil.getLinuxDeviceCredentials(deviceId);
			agentDetails.put("SLID", Long.toString(agentId));
		} catch (JSONException | DataAccessException e) {
			e.printStackTrace();
		}
		return agentDetails;
	}

	/**
	 * Returns null when no LINAGENT_VERSION entry exists or the read fails, so callers must handle
	 * a missing version.
	 */
	public static String getLinAgentVersion() {
		String id = null;
		try {
			DataObject doo = PERSISTENCE.get("SystemConfigurations",
					new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "LINAGENT_VERSION", 0));
			if (!doo.isEmpty()) {
				Row slRow = doo.getFirstRow("SystemConfigurations");
				id = (String) slRow.get("CONF_VALUE");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Matches a collector by comparing DEVICENAME with the node NAME. When the name resolves, the
	 * resolved IP and the resolved host name are also accepted as matches. Returns 0 when nothing
	 * matches; with several matches, the first collector row is used.
	 */
	public static long getAgentId(JSONObject agentDetails) throws Exception {
		long	slid = 0;
		String hostName = (String) agentDetails.get("DEVICENAME");
		InetAddress address = InetAddressHandler.getInetAddress(hostName);
		Criteria crt1 =  new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), hostName, 0);
		if(address != null) {
			String hostIP = address.getHostAddress();
			String inetName = address.getHostName();
			Criteria hostIpCrt = new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), hostIP, 0);
			Criteria inetNameCrt = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), inetName, 0);
			crt1 = crt1.or(hostIpCrt).or(inetNameCrt);
		}
		DataObject doo = PERSISTENCE.get(Arrays.asList(new String[] { "ELALogCollectors", "ELANetworkNodeInfo" }), crt1);
		if (!doo.isEmpty()) {
			Row hdRow = doo.getFirstRow("ELALogCollectors");
			slid = (long) hdRow.get("COLLECTOR_ID");
		} 
		return slid;
	}

	/**
	 * Collects agent IDs from two sources: the SLID recorded on each host's details, and the
	 * collector of every configured collection whose log format points at one of the hosts. If the
	 * second query fails, the IDs from the first are still returned.
	 */
	public static Set<Long> getSLIDsFromHostIds(Set<Long> hostIds) {

		Set<Long> slIds = new HashSet<>();
		try {
			Criteria crt = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostIds.toArray(new Long[hostIds.size()]),
					8);
			DataObject doo = PERSISTENCE.get("HostDetails", crt);
			Iterator iter = doo.getRows("HostDetails");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				slIds.add((Long) r.get("SLID"));
			}
			crt = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostIds.toArray(new Long[hostIds.size()]),
					8);
			DataObject dataObject = PERSISTENCE.get(Arrays.asList(new String[] { "ELAConfiguredLogFormats", "ELAConfiguredLogCollection" }), crt);
			iter = dataObject.getRows("ELAConfiguredLogCollection");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				slIds.add((Long) r.get("COLLECTOR_ID"));
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		return slIds;
	}

	/**
	 * Only the Windows and Linux platform names, compared without regard to case, produce a
	 * criteria on the collector platform. Any other value returns null, which getHostIdsForFIM
	 * accepts as no extra filter.
	 */
	public static Criteria getDeviceTypeCriteriaForFIM(String deviceTypeForFIM) throws Exception{

		Criteria deviceTypeCriteria = null;
		if (deviceTypeForFIM.equalsIgnoreCase(LCPlatforms.WINDOWS.getPlatFormName())) {
			deviceTypeCriteria = new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(),0);
		} else if (deviceTypeForFIM.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName())) {
			deviceTypeCriteria = new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.LINUX.getPlatFormName(),0);
		}
		return deviceTypeCriteria;
	}

	/**
	 * Returns quietly when the data folder is absent or cannot be listed. Any exception ends the
	 * scan with no output, so files after the failing one are not queued in that call.
	 */
	public static void processZipLogs() {
		try {
			File [] files = new File(System.getProperty("server.dir") + File.separator + "data").listFiles();
			if(files == null) {
				return;
			}
			
			// The map lives for one scan only, so a password changed between calls is read fresh
			// on the next call.
			HashMap<Long,String> passwordList = new HashMap<>();
			
			for(File file:files) {
				String fileName = file.getName();
				// Only names shaped like logdata_<collector>_...zip are handled; every other file
				// in the folder is skipped.
				if(!(fileName.startsWith("logdata_") && fileName.endsWith(".zip"))) {
					continue;
				}
				// The collector ID is the text between the first and second underscore, so
				// logdata_42_x.zip gives 42. A name with no second underscore, or non-numeric text
				// there, throws and ends the scan.
				long colID = Long.parseLong(fileName.substring(fileName.indexOf("_") + 1 , StringUtils.ordinalIndexOf(fileName, "_", 2)));
				String password = "";
				if (passwordList.containsKey(colID)) {
					password = passwordList.get(colID);
				}else {
					password = ITSFLogCollectorUtil.getCollectorDetails(colID).getZipPassword();
					passwordList.put(colID, password);//Caching the password in HashMap for further use purpose
				}
				
				// Each archive is handed to the shared queue with its full path and password; the
				// file itself is left in the folder by this method.
				DataQueueHandler.getInstance().addTask(file.getAbsolutePath(), password);
			}
			
		}catch(Exception e) {
			
		}
	}
}
