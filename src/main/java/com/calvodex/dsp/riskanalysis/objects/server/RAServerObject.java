/*
 * Wraps one RASERVERCONFIG row and exposes its columns, the server roles derived from it, and
 * share, update and delete operations for that server. Most getters read the row directly, while
 * the DNS name and the domain name are looked up once and cached. MACHINE_TYPE is treated as a
 * product of factors, and each role check tests divisibility by one of them. updateMachineType
 * writes changes through RAServerObjectUtil so the row and the table stay in step. Share changes
 * resolve the requested objects to monitor IDs through RAFileServerManager before RASharesHandler
 * stores them.
 */
package com.calvodex.dsp.riskanalysis.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAServerObject {

    protected static Logger logger = Logger.getLogger(RAServerObject.class.getName());

    /**
     * Stays null after the no-argument constructor, and every method that reads a column then
     * throws NullPointerException.
     */
    private Row computerObjRow = null;
    private String domainName = null;
    private String serverDNSName = null;
    private Long agentID = null;

    public Row getComputerObjectRow() {
        return computerObjRow;
    }

    public Long getDomainID() {
        return (Long) computerObjRow.get("SOURCE_ID");
    }

    public String getserverDNSName() {
        // The name is cached only once it is non-null, so a null lookup is repeated on the next
        // call.
        if (serverDNSName == null) {
            serverDNSName = RAServerObjectUtil.getServerFQDN(getObjectGUID());
        }
        return serverDNSName;
    }

    public String getDomainName() {
        // Starts from SERVER_NAME and is replaced by the name looked up by SOURCE_ID only when
        // isDomainServer holds.
        if (domainName == null) {
            domainName = getAuditServerName();
            if (isDomainServer()) {
                domainName = DomainDetailsAPI.getDomainName(getDomainID());
            }
        }
        return domainName;
    }

    public Long getAgentID() {
        return agentID;
    }

    public Long getAuditServerID() {
        return (Long) computerObjRow.get("FILE_SERVER_ID");
    }

    public String getAuditServerName() {
        return (String) computerObjRow.get("SERVER_NAME");
    }

    public String getObjectGUID() {
        return (String) computerObjRow.get("OBJECT_GUID");
    }

    public static Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return (Boolean) computerObjRow.get("IS_ENABLED");
    }

    public boolean isAgentInstalled() {
        return false;
    }

    public int getMachineType() {
        return (Integer) computerObjRow.get("MACHINE_TYPE");
    }

    public ArrayList<HashMap<String, Object>> getMonitorObjectDetails() {
        return RASharesHandler.getMonitorObjects(getAuditServerID(), 1, null, null, Boolean.FALSE);
    }

    public ArrayList<HashMap<String, Object>> getExcludeDetails() {
        return null;
    }

    public JSONObject getServerInfoAsJSON() {
        return computerObjRow.getAsJSON();
    }

    public HashMap<String, Object> getServerInfo() throws Exception {
        HashMap<String, Object> server_map = new HashMap<>();
        server_map.put("FILE_SERVER_ID", getAuditServerID());
        server_map.put("SERVER_NAME", getAuditServerName());
        server_map.put("MESSAGE", computerObjRow.get("MESSAGE"));
        server_map.put("SOURCE_ID", getDomainID());
        return server_map;
    }

    public RAServerObject() {
    }

    public RAServerObject(Row computerRow) {
        this.computerObjRow = computerRow;
    }

    public int deleteServer() throws Exception {
        int status = deleteAuditServer();
        return status;
    }

    /**
     * The wrapped row gets the new value only after the table update succeeds, so the role checks
     * stay consistent with the table. Returns 1, or -1 on failure.
     */
    protected int updateMachineType(int machineType) {
        return RAServerObjectUtil.updateServerObject(computerObjRow, "MACHINE_TYPE", machineType);
    }

    /**
     * Replaces the shares when SHARE_ACTION is "UPDATE" in any case, and adds them otherwise. The
     * message compares the sent and resolved counts: 3 sent and 3 resolved gives SUCCESS_MESSAGE,
     * and 3 sent and 2 resolved gives WARNING_MESSAGE. Any exception, a missing key included, is
     * logged, and the map comes back with whatever was put so far, possibly empty.
     */
    public HashMap<Object, Object> updateServerShares(JSONObject jsonData) {
        HashMap<Object, Object> messageMap = new HashMap<>();
        try {
            String shareAction = jsonData.get("SHARE_ACTION").toString();
            AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONArray objectArray = jsonData.getJSONArray("OBJECT_ARRAY");
            JSONArray shareJsonArray = new JSONArray(RAFileServerManager.getInstance().getMonitorObjectIDList(getDomainID(), getAuditServerName(), objectArray));
            int finalSharesize = shareJsonArray.length();
            int shareMapStatus = 0;
            if (shareAction.equalsIgnoreCase("UPDATE")) {
                ArrayList<Long> shareList = new ArrayList<>(finalSharesize);
                for(int i = 0; i < finalSharesize; i++) {
                    shareList.add(shareJsonArray.getLong(i));
                }
                shareMapStatus = RASharesHandler.updateServerShares(getAuditServerID(), shareList);
            } else {
                shareMapStatus = RASharesHandler.addServerShares(getAuditServerID(), shareJsonArray);
            }
            if (objectArray.length() == finalSharesize) {
                messageMap.put("SUCCESS_MESSAGE", RB.getString("fap.server.shares.server_share_configured_successfully"));
            } else if (finalSharesize < objectArray.length()) {
                messageMap.put("WARNING_MESSAGE", RB.getString("fap.server.shares.server_share_not_configured_properly"));
            }
            messageMap.put("SHARE_MAPPING_STATUS", shareMapStatus);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while initialising server", ex);
        }
        return messageMap;
    }

    public JSONObject syncAgent(Long configID) {
        JSONObject jObj = new JSONObject();
        return jObj;
    }

    /**
     * The complement of isWorkGroupServer: type 14 is a workgroup server and type 6 is a domain
     * server.
     */
    public boolean isDomainServer() {
        return (((Integer) computerObjRow.get("MACHINE_TYPE")) % 7) != 0;
    }

    public boolean isClusterCAPServer() {
        return (getMachineType() % 5) == 0;
    }

    public boolean isClusterNode() {
        return (getMachineType() % 3) == 0;
    }

    /**
     * Roles are factors, so several can hold at once: type 6 makes isFileServer and isClusterNode
     * true and isClusterCAPServer false.
     */
    public boolean isFileServer() {
        return (getMachineType() % 2) == 0;
    }

    public boolean isWorkGroupServer() {
        return (getMachineType() % 7) == 0;
    }

    public boolean isWorkstation() {
        return (getMachineType() % 11) == 0;
    }

    public HashSet<String> getShareDrives() {
        return RASharesHandler.getShareDrives(getAuditServerID());
    }

    public void toggleProfileConfiguration() {
    }

    /**
     * A server that is not a cluster node loses its RASERVERCONFIG rows. A cluster node keeps its
     * row and has 2 divided out of MACHINE_TYPE, so type 6 becomes 3: the server stays a cluster
     * node but stops being a file server. Returns 1 when nothing throws.
     */
    public int deleteAuditServer() throws Exception {
        boolean prefixDelete = Boolean.TRUE;
        if (!isClusterNode()) {
            if (prefixDelete) {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RASERVERCONFIG", "FILE_SERVER_ID"), getAuditServerID(), 0));
            }
        } else {
            RAServerObjectUtil.deleteFileServerConfiguration(getAuditServerID());
            updateMachineType((getMachineType() / 2));
        }
        if (prefixDelete) {
            return 1;
        }
        return 0;
    }
}
