/*
 * Handles a collector node that gathers events for one or more NetApp servers, whose IDs it
 * caches. It cannot be initialized as a file server. Its sync payload bundles the sync details of
 * each NetApp server it serves.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.calvodex.dsp.fileaudit.component.netapp.NetappUtil;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetappCollectorServer extends MachineTypeObject {

	private ArrayList<Long> netappServerIds = null;

	public NetappCollectorServer(AuditServerObject auditServerObj) {
		super(auditServerObj);
		netappServerIds = NetappUtil.getNetappServerIds(auditServerObj.getAuditServerID());
	}

	/**
	 * Drops one NetApp server by deleting this collector's configuration for it and removing the
	 * ID from the cache; the Long argument makes remove match by value, not by index.
	 */
	public int removeNetappServer(Long serverID) throws Exception {
		NetappUtil.deleteCollectorConfiguration(auditServerObject.getAuditServerID(), serverID);
		netappServerIds.remove(serverID);
		return 1;
	}

	public ArrayList<Long> getNetappServerIDs() {
		return netappServerIds;
	}

	@Override
	public HashMap<Object, Object> initializeFileServer(JSONObject jsonData) throws Exception {
		throw new Exception("File server initialization not applicable for Netapp collector node server");
	}

	@Override
	public int getMachineType() {
		return 17;
	}
	
	@Override
	public int delete() throws Exception {
		 // Deletes all of this collector's configuration, then rereads the NetApp IDs it serves;
		 // if any remain it returns 1 and keeps the machine type, otherwise the base delete
		 // divides out type 17.
		 int status = 1;
		NetappUtil.deleteCollectorConfiguration(auditServerObject.getAuditServerID());
		netappServerIds = NetappUtil.getNetappServerIds(auditServerObject.getAuditServerID());
		if(netappServerIds.size()>0){
			return status;
		}
		return super.delete();
	}

	@Override
	public Long[] getAuditServerIDs() {
		Long[] arr = null;
		arr = new Long[netappServerIds.size()];
		netappServerIds.toArray(arr);
		return arr;
	}

	@Override
	public Long[] getAgentIDs() {
		return new Long[]{auditServerObject.getAuditServerID()};
	}

	@Override
	public JSONObject getSyncDetails(AuditConfigurationSyncQuery syncInfo) throws Exception {
		JSONObject netappSyncDetail = new JSONObject();
		JSONArray serverIds = new JSONArray();
		for (Long serverID : netappServerIds) {
			AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverID);
			// Skips IDs whose server is gone or no longer carries the NetApp type 13. Each
			// remaining server's details are scoped to its ID, get this collector's configuration
			// added, and are keyed by the ID as a string.
			if (obj == null || !obj.checkMachineType(13))
				continue;
			NetappAuditServer machineObj = ((NetappAuditServer) obj.getMachineTypeObject(13));
			JSONObject syncDetail = machineObj.getSyncDetails(syncInfo.withServerID(serverID));
			syncDetail.put("collectorConfiguration",machineObj.getCollectorDetail(auditServerObject.getAuditServerID()));
			netappSyncDetail.put(serverID.toString(), syncDetail);
			serverIds.put(serverID);
		}
		JSONObject syncDetail = new JSONObject();
		syncDetail.put("NETAPP_IDS", serverIds);
		syncDetail.put("NETAPP_CONFIGURATION", netappSyncDetail);
		return syncDetail;
	}

}
