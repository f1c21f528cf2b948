/*
 * Serves a table of devices tied to a log collector. The query starts at the collector and follows
 * its configured log collection to formats, format details and category, then to the device host
 * with its node info, details and group mapping. selectColumnsForTable installs that query before
 * delegating to the parent. getDefaultCriteria takes its filter wholly from
 * getAssociatedDevicesCriteria. customizeSearchResults sets LOCAL_DEVICE on every row, true only
 * when the row's node is the collector's own node, and it needs the request's COLLECTOR_ID option.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCAssociatedDeviceDataModel extends NodeListDataModel implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(LCAssociatedDeviceDataModel.class.getName());
    
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException{
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELAConfiguredLogCollection", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
        // Hosts is reached through ELAConfiguredLogFormats.DEVICE_ID, so each row pairs a
        // configured format with the host named in that format's DEVICE_ID.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts" , "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts" , "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts" , "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 2));
        selectQuery.addJoin(new Join("HostGroupMapping" , "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2));

        // The _1 and _2 alias suffixes keep the same column from two joined tables apart, for
        // example COLLECTOR_ID from both the collector and the configured collection.
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","COLLECTOR_ID", "COLLECTORID_1"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection","COLLECTOR_ID", "COLLECTORID_2"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection","FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID_1"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID_2"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory","CATEGORY_NAME"));

        selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_ID", "HOST_ID_1"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID", "NODE_INFO_ID_1"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails","HOST_ID","HOST_ID_2"));

        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID"));
        
        selectQuery.addSelectColumn(Column.getColumn("HostGroup","ID", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","STATUS", "LCSTATUS"));
        
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }
    
    /**
     * No parent criteria are combined here, so the filter is exactly what
     * getAssociatedDevicesCriteria returns, including null.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        Criteria criteria=ImplProvider.getAgentTableDataImpl().getAssociatedDevicesCriteria(clientRequestHandler, requestHandler);
        return criteria;
    }    
    
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            // The ID is read through toString and Long.valueOf, so a number or a numeric string
            // both work. A non-numeric value throws and ends in the status-code error below.
            Long colId = Long.valueOf(tableRequestHandler.getObject("COLLECTOR_ID").toString());
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorNodeInfo(colId);
            for (int i = 0; i < resultJsonArray.length(); i++) {
                final JSONObject row = resultJsonArray.getJSONObject(i);
                // Rows without a node ID default to -1. The nodeId>0 test marks those, and any
                // other non-positive ID, as not local without touching lcDetails. For example,
                // with node 42 and collector serial 42 the row is true, and with a missing node
                // the row is false.
                Long nodeId = row.optLong("ELANetworkNodeInfo_NODE_INFO_ID",-1L);
                if(nodeId>0L && lcDetails.getDeviceInfo().getSerialID().equals(nodeId)) {
                    row.put("LOCAL_DEVICE", true);
                } else {
                    row.put("LOCAL_DEVICE", false);
                }
            }
            return resultJsonArray;
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while finalizing search response for table 574 with message {0}", e.getMessage());
            throw BaseStatusCode.getBaseStatusCode(0xFFFF);
        }
    }
}
