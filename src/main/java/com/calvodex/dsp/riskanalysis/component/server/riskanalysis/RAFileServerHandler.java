/*
 * Answers license and lookup questions about file servers and reads the report list. Both license
 * methods read the licensed server count from the license property. They then walk the audit
 * server IDs from RAFileServerManager and count enabled servers that are not cluster servers,
 * stopping the count once it reaches the license. getServerInfo and getFileserverRow each look up
 * one server object by ID, and getReportConf turns the DspReports rows into a JSON array. No state
 * is shared between calls apart from the logger.
 */
package com.calvodex.dsp.riskanalysis.component.server.riskanalysis;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.dsp.riskanalysis.objects.server.RAServerObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAFileServerHandler {

	private static Logger logger = Logger.getLogger("ReportLogger");
	private static final String OLD_RA_MODULE_NAME = "DataDiscovery";
	private static final String OLD_LICENSE_NO_OF_SERVERS = "NumberOfServers";
	private static final String RA_MODULE_NAME = "DataDiscovery";
	private static final String DATA_LIMIT = "DataLimit";

	/**
	 * Counts the enabled, non-cluster file servers against the licensed number
	 * of servers. Servers beyond the licensed count are only logged.
	 */
	public static boolean updateFileServerLicense() {
		// Only server based licensing limits the number of file servers.
		if (!LicenseUtil.isRiskAnalysisServerBased()) {
			return true;
		}
		String noOfServers = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS);
		// Integer.parseInt throws NumberFormatException when the property is null or not a number,
		// and nothing here catches it.
		int licenseCount = Integer.parseInt(noOfServers);
		Integer licensedServers = 0;
		Long[] serverIDLongArray = RAFileServerManager.getInstance().getAuditServerIds();
		if (serverIDLongArray != null) {
			for (Long serverID : serverIDLongArray) {
				RAServerObject auditServerObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
				// Once the count equals the license, each remaining server only logs, so the count
				// never goes past the license. With a license of 2 and three enabled servers A, B
				// and C, A and B are counted and C only logs.
				if (licenseCount <= licensedServers) {
					// Licensed server count already reached for this server.
					logger.log(Level.INFO, "Need to Implement the functionality");
				} else if (auditServerObj.isEnabled() && !auditServerObj.isClusterCAPServer()) {
					licensedServers++;
				}
			}
		}
		// The result is true on every path, whatever the count is.
		return true;
	}

	/**
	 * Returns true while the enabled, non-cluster file servers stay below the
	 * licensed number of servers, so another server can still be added.
	 */
	public static boolean checkFileServerLicense() {
		// Only server based licensing limits the number of file servers.
		if (!LicenseUtil.isRiskAnalysisServerBased()) {
			return true;
		}
		String noOfServers = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS);
		int licenseCount = Integer.parseInt(noOfServers);
		Integer licensedServers = 0;
		Long[] serverIDLongArray = RAFileServerManager.getInstance().getAuditServerIds();
		if (serverIDLongArray != null) {
			for (Long serverID : serverIDLongArray) {
				RAServerObject cObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
				// A server whose object has isEnabled false or isClusterCAPServer true is skipped
				// and does not use up a license slot.
				if (licenseCount <= licensedServers) {
					// Added servers exceed the license limit.
					logger.log(Level.SEVERE, "licenseCount<=licensedServers");
				} else if (cObj.isEnabled() && !cObj.isClusterCAPServer()) {
					licensedServers++;
				}
			}
		}
		// With a license of 3, two counted servers give true and three give false. A license of 0
		// gives false, because 0 < 0 fails.
		if (licensedServers < licenseCount) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the server's fields into a map under column-style keys. A null ID returns null. If
	 * the lookup or a getter throws, the exception is logged and the map is returned as far as it
	 * was filled, which is empty when the server object is null.
	 */
	public static HashMap<String, Object> getServerInfo(Long serverID) {
		HashMap<String, Object> serverMap = null;
		try {
			if (serverID != null) {
				RAServerObject auditServerObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
				serverMap = new HashMap<String, Object>();
				serverMap.put("isDomainServer", auditServerObj.isDomainServer());
				serverMap.put("SERVER_NAME", auditServerObj.getAuditServerName());
				serverMap.put("FILE_SERVER_ID", auditServerObj.getAuditServerID());
				serverMap.put("IS_ENABLED", auditServerObj.isEnabled());
				serverMap.put("SOURCE_ID",auditServerObj.getDomainID());
				serverMap.put("DNS_NAME",auditServerObj.getserverDNSName());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in Gettind File Server Info", ex);
		}
		return serverMap;
	}

	public static Row getFileserverRow(Object serverId) {

		// The cast throws ClassCastException unless serverId is a Long, and the method returns
		// null when no server object exists for that ID.
		RAServerObject auditServerObj = RAFileServerManager.getInstance().getAuditComputerObject((Long) serverId);
		if (auditServerObj != null) {
			return auditServerObj.getComputerObjectRow();
		}
		return null;
	}

	public static JSONArray getReportConf() {
		JSONArray reportInfo = new JSONArray();
		try {
			// Passes a null Criteria, so the rows of DspReports are read without a filter.
			DataObject dataObject = CommonUtil.getPersistence().get("DspReports", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator =  dataObject.getRows("DspReports");
				while(iterator.hasNext()){
					Row row = iterator.next();
					JSONObject reports = new JSONObject();
					reports.put("report_id",row.get("REPORT_ID"));
					reports.put("report_name", row.get("REPORT_NAME"));
					// Each report becomes one object holding only report_id and report_name.
					reportInfo.put(reports);
				}
				logger.log(Level.INFO,reportInfo.toString());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Get Report Conf", e);
		}
		// The array is empty when the table has no rows or the read fails.
		return reportInfo;
	}
}
