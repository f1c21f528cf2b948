/*
 * Backs the log collector list table by supplying its select query, platform criteria,
 * request-driven filters, per-row listener port details and a list of collectors with actions
 * under way. selectColumnsForTable installs the agent query, and the two criteria methods decide
 * which collectors appear. getFilterCriteria combines collector id, port and protocol, and status,
 * domain, workgroup and device group filters into one Criteria. customizeSearchResults then
 * enriches each result row with listener port state. After the response is built, postAction scans
 * it for collectors whose status is a scheduled or running action and returns their ids as
 * LIVE_LIST.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCDataModel extends NodeListDataModel implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(LCDataModel.class.getName());
    /**
     * Response-row key whose value is a JSON object; postAction reads its STATUS_CODE.
     */
    private static final String LOGCOLLECTOR_STATUS = "ELALogCollectors_STATUS";
    /**
     * Response-row key holding the collector id, read in customizeSearchResults and postAction.
     */
    private static final String LOGCOLLECTOR_ID = "ELALogCollectors_COLLECTOR_ID";
    public static final int STOPPED = 1;
    /**
     * Status filter values that addStatusFilterCriteria expands into whole status groups rather
     * than a single status.
     */
    public static final int INSTALLFAILED = 3;
    public static final int OTHERFAILURE = 5;


    /**
     * The adapter is cast to the DB adapter, so any other adapter type fails with
     * ClassCastException.
     */
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(AgentUtil.getAgentManagementSelectQuery());
        // The agent management query is set before delegating to the superclass, so the superclass
        // call sees it on the adapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // The PLATFORM request parameter picks the platform; only collectors whose PLATFORM column
        // equals its platform name pass, on top of the shared agent management criteria.
        LCPlatforms platform = LCPlatforms.getPlatform(requestHandler.getString("PLATFORM"));
        return AgentUtil.getAgentManagementCriteria().and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), platform.getPlatFormName(), 0));
    }

    /**
     * Returns null when no filter parameter applies, leaving only the default criteria in effect.
     */
    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try {
            Object collectorID = requestHandler.getOptObject("COLLECTOR_ID", null);
            Object coll = requestHandler.getOptObject("COLLECTOR_CRITERIA", null);
            Object port = requestHandler.getOptObject("PORT", null);
            Object protocol = requestHandler.getOptObject("PROTOCOL", null);
            String collector = "";
            String portStr = "";
            String protocolStr = "";
            // Port-based filtering needs all three parameters; the collector ids are then taken
            // from the port mappings and replace any COLLECTOR_ID parameter.
            if(coll != null && port != null && protocol != null){
                collector = coll.toString();
                portStr = port.toString();
                protocolStr = protocol.toString();
                collectorID = getCollectors(portStr, protocolStr);
            }
            if (collectorID != null) {
                Long colID[] = new Long[0];
                // An empty id string, as getCollectors returns when no mapping rows exist, gives
                // an empty array instead of being parsed.
                if (!collectorID.equals("")) {
                    colID = StringUtil.stringToLongArray(collectorID.toString(), ",");
                }
                // Without COLLECTOR_CRITERIA, or with "associated_collectors", the ids are matched
                // with comparator 8. "unassociated_collectors" uses comparator 9 on the same
                // array.
                if (coll == null || (coll != null && "associated_collectors".equals(collector))) {
                    criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, 8);
                }
                else if (coll != null && "unassociated_collectors".equals(collector)) {
                    criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, 9);
                }
            }
            // Each filter group is ANDed onto whatever criteria the id step produced, in the order
            // status, domains, workgroups, device groups.
            if (requestHandler.containsParameter("FILTER_ID")) {
                try {
                    JSONObject filters = (JSONObject) requestHandler.getObject("FILTER_ID");
                    criteria = addStatusFilterCriteria(filters,criteria);
                    criteria = addFilterCriteria(filters, "DOMAINS", "ELANetworkNodeInfo", "DOMAIN_ID", criteria);
                    criteria = addFilterCriteria(filters, "WORKGROUPS", "ELANetworkNodeInfo", "WORKGROUP_ID", criteria);
                    criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting criteria for Agent List Table: ", e);
        }
        return criteria;
    }
    
    /**
     * Joins the COLLECTOR_ID of every listener port mapping row for the given protocol and port
     * into a comma-separated string. For example, mapping rows with ids 4 and 7 give "4,7", and no
     * rows give "".
     */
    public static String getCollectors(String port, String protocol) throws DataAccessException{
        String collectors = "";
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol , 0);
        criteria = criteria.and(Column.getColumn("SysLogListenerPorts", "PORT"), port , 0);
        SelectQueryImpl selectQuery = ManageSyslogListenerPort.getSelectQueryForListenerPorts(criteria);
        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        Iterator<?> itr = dObj.getRows("SysLogListenerPortsCollectorMapping");
        Row row ;
        while(itr.hasNext()){
            row = (Row) itr.next();
            // The first id is added without a separator so the string never starts with a comma.
            if(collectors.equals("")){
                collectors = collectors + row.get("COLLECTOR_ID").toString();
            }
            else{
                collectors = collectors + "," + row.get("COLLECTOR_ID").toString();
            }
        }
        return collectors;
    }
    
    /**
     * Rows are changed in place and the same array is returned. On any exception the error is
     * logged and the rows processed so far keep their additions.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            for(int i=0; i < resultJsonArray.length(); i++) {
                JSONObject currentObj = resultJsonArray.getJSONObject(i);
                if (currentObj.has(LOGCOLLECTOR_ID)) {
                    // Port details are added only when the request names both PORT and PROTOCOL;
                    // otherwise rows pass through unchanged.
                    if(tableRequestHandler.containsParameter("PORT") && tableRequestHandler.containsParameter("PROTOCOL")) {
                        String port = tableRequestHandler.getString("PORT");
                        String protocol = tableRequestHandler.getString("PROTOCOL");
                        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"), port , 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol , 0));
                        // One persistence query runs per result row, matching port, protocol and
                        // this row's collector id.
                        criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"), (Long) currentObj.get(LOGCOLLECTOR_ID) , 0));
                        SelectQueryImpl query = ManageSyslogListenerPort.getSelectQueryForListenerPorts(criteria);
                        DataObject dataObject = PersistenceHandler.getPersistence().get(query);
                        if(!dataObject.isEmpty()){
                            Row row = dataObject.getFirstRow("SysLogListenerPortsCollectorMapping");
                            Row portsRow = dataObject.getFirstRow("SysLogListenerPorts");
                            // Read-only users get no check flags at all. For others, a default
                            // port's row is marked checked-and-disabled, and a non-default port's
                            // row is marked checked.
                            if (!UserHandler.isReadOnlyUser()) {
                                if ((Boolean) portsRow.get("ISDEFAULT")) {
                                    currentObj.put("isCheckedDisabled", true);
                                } else {
                                    currentObj.put("isChecked", true);
                                }
                            }
                            // The mapping STATUS is turned into localized text: 2 gives the
                            // in-progress text, 0 gives the listening text, and any other value
                            // gives the not-listening text.
                            if(((Long)row.get("STATUS")) == 2){
                                currentObj.put("SysLogListenerPortsCollectorMapping_STATUS", I18N.getInstance().getBundle().getString("itsf.listenerPorts.status.inProgress"));
                            }
                            else if(((Long)row.get("STATUS")) == 0){
                                currentObj.put("SysLogListenerPortsCollectorMapping_STATUS", I18N.getInstance().getBundle().getString("itsf.listenerPorts.status.listening"));
                            }
                            else{
                                currentObj.put("SysLogListenerPortsCollectorMapping_STATUS", I18N.getInstance().getBundle().getString("itsf.listenerPorts.status.notListening"));
                            }
                        }
                        else{
                            // A collector with no mapping for this port and protocol shows "-" as
                            // its status.
                            currentObj.put("SysLogListenerPortsCollectorMapping_STATUS","-");
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while LC DataModel customizeSearchResults:", e);
        }

        return resultJsonArray;
    }

    /**
     * Builds an OR of the selected status values and ANDs it onto the given criteria. For example,
     * STATUS [3, 1] becomes (status in the install-failed group) OR (status equal to the status
     * for 1). A missing or empty STATUS array returns the criteria unchanged.
     */
    private Criteria addStatusFilterCriteria(JSONObject filters,Criteria criteria) {
        if(filters.has("STATUS")){
            try {
                JSONArray groupFilter = filters.getJSONArray("STATUS");
                if (groupFilter.length() > 0) {
                    Criteria filterCriteria = null;
                    for (int i = 0; i < groupFilter.length(); i++) {
                        Criteria temp;
                        switch (groupFilter.getInt(i)) {
                            case INSTALLFAILED:
                                temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"),
                                        LCStatus.getStatusArray(LCStatus.StatusGroup.INSTALL_FAILED), 8);
                                break;
                            case OTHERFAILURE:
                                temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"),
                                        LCStatus.getStatusArray(LCStatus.StatusGroup.OTHER_FAILURE), 8);
                                break;
                            // Any other filter value is treated as a single status code and looked
                            // up through LCStatus.
                            default:
                                temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"),
                                        LCStatus.getLogCollectorStatus(groupFilter.getInt(i)).getStatus(), 0);
                        }
                        if (filterCriteria != null) {
                            filterCriteria = filterCriteria.or(temp);
                        } else {
                            filterCriteria = temp;
                        }
                    }
                    if (criteria != null) {
                        criteria = criteria.and(filterCriteria);
                    } else {
                        criteria = filterCriteria;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception at addStatusFilterCriteria(): ",e);
            }
        }
        return criteria;
    }

    /**
     * Runs after the table response is built. A malformed row raises JSONException, which is
     * logged and rethrown as status code 7427.
     */
    @Override
    public void postAction(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler,ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            /** Collects the IDs of log collectors whose status shows an action in progress
             *  and adds them to the response as "LIVE_LIST" **/
            ArrayList<Long> liveCollectors = new ArrayList<>();
            JSONObject responseJson = responseBuilder.getResponseJson();

            // With no "response" array there are no rows to scan, and LIVE_LIST is left out of the
            // response.
            if (responseJson.isNull("response")){
                return;
            }

            JSONArray rows = responseJson.getJSONArray("response");

            for (int index=0; index<rows.length(); index++){
                JSONObject row = rows.getJSONObject(index);
                JSONObject colStatus = row.optJSONObject(LOGCOLLECTOR_STATUS);
                // Rows without a status object or a STATUS_CODE are skipped.
                if (colStatus != null){
                    if (colStatus.has("STATUS_CODE")){
                        LCStatus status = LCStatus.getLogCollectorStatus(colStatus.optInt("STATUS_CODE"));
                        // Only these scheduled, started or requested action states count as live.
                        // Settled states such as running, stopped or failed are not listed.
                        if (status == LCStatus.FORCEUPGRADESCHEDULED
                                || status == LCStatus.INSTALLACTIONSTARTED
                                || status == LCStatus.INSTALLSCHEDULED
                                || status == LCStatus.RESTARTACTIONSCHEDULED
                                || status == LCStatus.RESTARTACTIONSTARTED
                                || status == LCStatus.UPGRADEACTIONSTARTED
                                || status == LCStatus.UPGRADEREQUESTRAISED
                                || status == LCStatus.UPGRADESCHEDULED
                                || status == LCStatus.STARTACTIONSCHEDULED
                                || status == LCStatus.STOPSCHEDULED
                                || status == LCStatus.STARTING
                                || status == LCStatus.STOPACTIONSTARTED
                                || status == LCStatus.UNINSTALLACTIONSTARTED
                                || status == LCStatus.UNINSTALLSCHEDULED){
                            // A qualifying row without a collector id makes getLong throw, which
                            // ends in status code 7427.
                            liveCollectors.add(row.getLong(LOGCOLLECTOR_ID));
                        }
                    }
                }
            }

            responseBuilder.addKeyPair("LIVE_LIST", liveCollectors);

        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception at postAction(): ",e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }


    }
}
