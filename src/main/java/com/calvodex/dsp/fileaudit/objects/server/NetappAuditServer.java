/*
 * Handles a NetApp storage server that is audited through collector servers and a vserver fpolicy.
 * Its agents are the collector servers found for its ID. Shares are added from the request's
 * shareList, and enable, disable and delete act on the fpolicy before the shared base behaviour.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.calvodex.dsp.fileaudit.component.netapp.NetappUtil;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappCollector;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappVserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class NetappAuditServer extends MachineTypeObject {

	private ArrayList<Long> collectorServerIDs = null;
	private NetappVserver netappVServer = null;

	public NetappAuditServer(AuditServerObject auditServerObj) {
		super(auditServerObj);
		// Collector IDs and the vserver are resolved once at construction; a vserver
		// initialization failure is only logged, so the object is still built.
		collectorServerIDs = NetappUtil.getNetappCollectorServerIds(auditServerObj.getAuditServerID());
		netappVServer = new NetappVserver(auditServerObj.getAuditServerID(), auditServerObj.getAuditServerName());
		try {
			netappVServer.initialize();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occured while initializing NetappVserver-" + auditServerObj.getAuditServerName(), ex);
		}
	}

	public ArrayList<Long> getCollectorServerIDs() {
		return collectorServerIDs;
	}

	public NetappVserver getNetappVserverObj() {
		return netappVServer;
	}

	@Override
	protected HashMap<Object, Object> addShares(JSONObject jsonData) throws Exception {
		logger.log(Level.INFO, "[ADD-SHARE] - Started");
		HashMap<Object, Object> returnList = new HashMap<Object, Object>();
		// A status of 1 from the share handler yields SUCCESS_MESSAGE and any other value yields
		// WARNING_MESSAGE; a missing shareList throws from getJSONArray.
		int status = FAPSharesHandler.addServerShares(auditServerObject.getAuditServerID(), jsonData.getJSONArray("shareList"), null);
		if (status == 1) {
			returnList.put("SUCCESS_MESSAGE", "fap.server.shares.server_share_configured_successfully");
		} else {
			returnList.put("WARNING_MESSAGE", "fap.server.shares.server_share_not_configured_properly");
		}
		return returnList;
	}

	@Override
	public Long[] getAuditServerIDs() {
		return new Long[] { auditServerObject.getAuditServerID() };
	}

	@Override
	public Long[] getAgentIDs() {
		Long[] arr = null;
		arr = new Long[collectorServerIDs.size()];
		collectorServerIDs.toArray(arr);
		return arr;
	}

	@Override
	public int getMachineType() {
		return 13;
	}

	/**
	 * Builds one collector's sync block from the vserver's entry for that collector, tagged with
	 * this NetApp server's ID, name and enabled flag; NetappCollectorServer attaches it under
	 * collectorConfiguration.
	 */
	protected JSONObject getCollectorDetail(Long collectorServerId) throws Exception {
		JSONObject collectorObj = new JSONObject();
		NetappCollector collector = netappVServer.getcollector(collectorServerId);
		collectorObj = collector.getCollectorSyncDetail();
		collectorObj.put("netappServerId", auditServerObject.getAuditServerID());
		collectorObj.put("netappServerName", auditServerObject.getAuditServerName());
		collectorObj.put("isEnabled", auditServerObject.isEnabled());

		return collectorObj;
	}

	@Override
	public int delete() throws Exception {
		// The fpolicy teardown is best effort: a failure is logged and the server's configurations
		// and machine type are still removed.
		try {
			netappVServer.disableFpolicy();
			netappVServer.deletePolicy();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error occured while disabling and deleting fpolicy-", ex);
		}
		deleteServerBasedConfigurations();
		return super.delete();
	}

	@Override
	public int enable() throws Exception {
		// A fpolicy failure returns 2 without calling the base method; on success the base status
		// 1 is returned.
		try {
			netappVServer.enableFpolicy();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error occured while Enabling fpolicy-", ex);
			return 2;
		}
		 return super.enable();
	
	}

	@Override
	public int disable() throws Exception {
		// Uses the same status rule as enable: 2 on an fpolicy failure, otherwise the base status.
		try {
			netappVServer.disableFpolicy();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error occured while disabling fpolicy-", ex);
			 return 2;
		}
		return super.disable();
	}

}
