/*
 * Lists file-analysis server configurations for an EmberTable grid, one map per
 * DspFileAnalysisServerConfig row, and counts the rows that the same filter matches. getData and
 * getCount both take their filter from getSearchCriteria. getData then adds the sort and page from
 * the EmberTable and turns each kept row into a map with a localized machine-type label. It also
 * looks up each server's file-analysis agent to report its status and severity.
 */
package com.calvodex.dsp.fileanalysis.objects.embertable.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ModuleIDConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfiguredServerEmberTable implements DefaultEmberTable {

    /**
     * Kept volatile so that, with the double-checked locking in getInstance, other threads see the
     * instance only after its construction completes.
     */
    private static volatile ConfiguredServerEmberTable instance = null;
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Creates the shared instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static ConfiguredServerEmberTable getInstance() {
        if (instance == null) {
            synchronized (ConfiguredServerEmberTable.class) {
                if (instance == null) {
                    instance = new ConfiguredServerEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        // The bundle supplies the localized machine-type labels and the agent-not-installed text
        // used for every row.
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonData = emberTable.getClientInput();
        ArrayList<HashMap<String, Object>> serversList = new ArrayList<>();
        try {
            SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspFileAnalysisServerConfig"));
            // getCount builds its filter with the same method, so the page and the total are cut
            // by the same criteria.
            Criteria searchCriteria = getSearchCriteria(jsonData, emberTable);
            configuredServerQuery.setCriteria(searchCriteria);
            SortColumn sortColumn = emberTable.getSortColumn("DspFileAnalysisServerConfig");
            if (sortColumn != null) {
                configuredServerQuery.addSortColumn(sortColumn);
            }
            // Only the requested page is read; when a sort column is given, the page is taken from
            // the sorted order.
            configuredServerQuery.setRange(emberTable.getRange());
            configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
            Iterator rowIterator = fsObj.getRows("DspFileAnalysisServerConfig");
            while (rowIterator.hasNext()) {
                Row serverRow = (Row) rowIterator.next();
                HashMap<String, Object> serverMap = new HashMap<>();
                serverMap.put("SERVER_NAME", serverRow.get("SERVER_NAME"));
                serverMap.put("FILE_SERVER_ID", serverRow.get("FILE_SERVER_ID"));
                serverMap.put("OBJECT_GUID", serverRow.get("OBJECT_GUID"));
                boolean agentInstalled = true;
                serverMap.put("MONITOR_TYPE", agentInstalled ? "agent" : "agentless");
                serverMap.put("STATUS", serverRow.get("STATUS"));
                serverMap.put("EVENT_FETCH_TIME", serverRow.get("EVENT_FETCH_TIME"));
                serverMap.put("FAP_SERVER_SYNC", serverRow.get("FAP_SERVER_SYNC"));
                serverMap.put("IS_ENABLED", serverRow.get("IS_ENABLED"));
                // Unboxed by the modulo test below, so a row whose MACHINE_TYPE is null throws.
                // That ends the loop through the outer catch and returns only the rows added
                // before it.
                Integer currentMachineType = (Integer) serverRow.get("MACHINE_TYPE");
                String machineType = null;
                // Only rows whose type is divisible by 2, 7 or 11 get into the list. Type 7 passes
                // and is labelled workgroup_server, and type 9 fails all three tests and is
                // skipped. Type 4 passes but matches no branch, so its MACHINE_TYPE entry is null.
                if ((currentMachineType % 2 == 0) || (currentMachineType % 7 == 0) || (currentMachineType % 11 == 0)) {
                    if (((Integer) serverRow.get("MACHINE_TYPE")) == 2) {
                        machineType = rb.getString("fap.config.server.machine_type.file_server");
                    } else if (((Integer) serverRow.get("MACHINE_TYPE")) == 3) {
                        machineType = rb.getString("fap.config.server.machine_type.cluster_node");
                        continue;
                    } else if (((Integer) serverRow.get("MACHINE_TYPE")) == 5) {
                        machineType = rb.getString("fap.config.server.machine_type.cluster_server");
                    } else if (((Integer) serverRow.get("MACHINE_TYPE")) == 7) {
                        machineType = rb.getString("fap.config.server.machine_type.workgroup_server");
                    } else if (((Integer) serverRow.get("MACHINE_TYPE")) == 11) {
                        machineType = rb.getString("fap.config.server.machine_type.workstation");
                    }
                    serverMap.put("MACHINE_TYPE", machineType);
                    
                    //getting the agent info of server
                    String status = new String();
                    // Severity stays 0 unless an agent status is read, so servers without a
                    // readable agent report 0 alongside the not-installed text.
                    Integer severity = 0;
                    //fetching agent status
                    Long agentId = null;
                    // The agent ID is found from the server's FILE_SERVER_ID; with no server
                    // object, agentId stays null and the row gets the not-installed text.
                    FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject((Long) serverRow.get("FILE_SERVER_ID"));
                    if (cObj != null) {
                        agentId = cObj.getAgentID();
                    }
                    if (agentId != null) {
                        try {
                            serverMap.put("AGENT_ID", agentId);
                            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
                            AgentStatus agentStatus = agentObject.getStatus(ModuleIDConstants.FILE_ANALYSIS);
                            status = agentStatus.getStatus();
                            severity = agentStatus.getSeverity();
                        } catch (Exception e) {
                            // A failure for one agent is logged and reported as not installed
                            // instead of ending the loop. AGENT_ID stays in the row, and severity
                            // stays 0 because its assignment is the last step.
                            logger.log(Level.SEVERE, "Exception while getting agent object ", e);
                            status = (String) rb.getObject("fap.config.manage_agent.error.agent_not_installed");
                        }
                    } else {
                        status = (String) rb.getObject("fap.config.manage_agent.error.agent_not_installed");
                    }
                    serverMap.put("AGENT_INFO", status);
                    serverMap.put("SEVERITY", severity);
                    serversList.add(serverMap);
                }
            }
        } catch (Exception ex) {
            // Any other failure ends the loop; the rows built so far are returned rather than the
            // exception being thrown.
            ex.printStackTrace();
        }
        return serversList;
    }

    /**
     * Counts FILE_SERVER_ID over the filter from getSearchCriteria with no range, giving the total
     * across all pages.
     */
    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspFileAnalysisServerConfig"));
        Criteria searchCriteria = getSearchCriteria(jsonData, emberTable);
        configuredServerQuery.setCriteria(searchCriteria);
        configuredServerQuery.addSelectColumn(new Column("DspFileAnalysisServerConfig", "FILE_SERVER_ID").count());
        int count = QueryUtil.getCount(configuredServerQuery);
        return count;
    }

    /**
     * Builds the filter shared by getData and getCount. A DOMAIN_ID in the client input gives a
     * SOURCE_ID criterion on that value, and its absence gives a MACHINE_TYPE criterion on 7. The
     * EmberTable's own search criteria, when present, are ANDed on, so DOMAIN_ID 12 plus a name
     * search yields the SOURCE_ID criterion on 12 AND that search.
     */
    private Criteria getSearchCriteria(JSONObject jsonData, EmberTable emberTable) throws Exception {
        Criteria customCriteria = null;
        Long domainId = null;
        if (jsonData.has("DOMAIN_ID")) {
            // getLong throws when DOMAIN_ID cannot be read as a number; getData then returns an
            // empty list while getCount passes the exception on.
            domainId = jsonData.getLong("DOMAIN_ID");
        }
        if (domainId != null) {
            customCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SOURCE_ID"), domainId, 0);
        } else {
            customCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), 7, 0);
        }
        Criteria criteria = emberTable.getSearchCriteria("DspFileAnalysisServerConfig");
        if (criteria != null && customCriteria != null) {
            customCriteria = customCriteria.and(criteria);
        } else if (criteria != null) {
            customCriteria = criteria;
        }
        return customCriteria;
    }
}
