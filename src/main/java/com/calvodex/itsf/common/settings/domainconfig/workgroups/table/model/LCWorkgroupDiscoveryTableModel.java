/*
 * Extends the workgroup discovery table for log-collector setups. selectColumnsForTable installs a
 * device query from the domain-config implementation before the parent runs, and the parent keeps
 * it because it only fills an empty adapter. Search results are checked for conflicts with hosts
 * already known to log collectors. Rows tied to a collector that is not the native type get
 * "isCheckedDisabled". postAction echoes the client's selection back under "CHECKED", and can
 * first drop hosts already bound to a non-default collector through filterSelectedRows.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCWorkgroupDiscoveryTableModel extends WorkgroupDiscoveryTableModel implements Serializable
{
    private static final Logger LOGGER = Logger.getLogger(LCWorkgroupDiscoveryTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        // This query must be set before the super call, because the parent sets its own query only
        // when the adapter has none.
        SelectQuery selectQuery              = ImplProvider.getDomainConfigTableDataImpl().getLCWorkgroupDevicesQuery();

        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler,tableRequestHandler,tableDataAdapter);

    }

    /**
     * Base row criteria for the device query come from the same domain-config implementation that
     * built the query in selectColumnsForTable.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler requestHandler) throws BaseStatusCode
    {
        return ImplProvider.getDomainConfigTableDataImpl().getLCWorkgroupDevicesCriteria(clientRequestHandler,requestHandler);
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode
    {
        Long workgroupId    = tableRequestHandler.getLong("WORKGROUP_ID");
        // The provider post-processes the rows, using the computer-name key and the workgroup id,
        // before any conflict check runs on them.
        resultJsonArray     = ImplProvider.getDomainConfigTableDataImpl().customProcessDomainConfigResponse(requestHandler, (ClientTableDBRequestHandler) tableRequestHandler, resultJsonArray, "ELAWorkgroupComputerDetails_NAME", workgroupId);

        // This builds the lookup used for conflict detection: log collectors joined to their host,
        // the host's node info and the host details.
        SelectQueryImpl query  = new SelectQueryImpl(Table.getTable("ELALogCollectors"));

        query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
        // A collector is linked to its host by matching the collector's MACHINE_IDENTITY against
        // the host's NODE_INFO_ID.
        query.addJoin(new Join("ELALogCollectors","Hosts",new String[]{"MACHINE_IDENTITY"},new String[]{"NODE_INFO_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},Join.INNER_JOIN));
        Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"),workgroupId, QueryConstants.EQUAL);
        // Nodes with no workgroup at all are included alongside those in the requested workgroup.
        defaultCriteria=defaultCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"),null, QueryConstants.EQUAL));
        query.setCriteria(defaultCriteria);
        Column condnColum = Column.getColumn("Hosts", "DNS_NAME");
        // Row names under "ELAWorkgroupComputerDetails_NAME" are compared with Hosts.DNS_NAME. The
        // return value is not assigned, so the loop below sees resultJsonArray as this call leaves
        // it.
        ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "DNS_NAME", condnColum, query);
        try
        {
            for(int i=0;i<resultJsonArray.length();i++) {
                JSONObject temp = resultJsonArray.getJSONObject(i);
                // A row with no collector type falls back to the native type id, so it is handled
                // as native.
                Long type = temp.optLong("ELALogCollectors_TYPE_ID",LCCommonDataProvider.getNativeCollectorTypeID());
                if(type.equals(LCCommonDataProvider.getNativeCollectorTypeID())){
                    // Removing the node-info name from native rows keeps the check below from
                    // disabling them.
                    temp.remove("ELANetworkNodeInfo_NAME");
                }
                // Only rows that still carry a node-info name are disabled, which means rows of a
                // non-native collector type that have one. A native row always loses the key first
                // and stays selectable.
                if(temp.has("ELANetworkNodeInfo_NAME")) {
                    temp.put("isCheckedDisabled", true);
                }
            }
        }catch (Exception e){
            // A failure part way through is only logged, and the array is returned with the rows
            // processed so far.
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        return resultJsonArray;
    }

    /**
     * This method returns the selected host names minus those whose HostDetails SLID is set and
     * differs from the default native collector id. An empty input is returned unchanged.
     * Duplicates collapse and output order follows a HashSet, not the input. For example,
     * selecting [a, b, c] with b bound to another collector yields a and c in some order. Any
     * exception leaves the result empty.
     */
    private JSONArray filterSelectedRows(JSONArray selectedRowsArray)
    {
        if(selectedRowsArray.length()<1){
            return selectedRowsArray;
        }
        JSONArray filteredRows = new JSONArray();
        try
        {
            // The same names are kept twice: as an array for the IN criteria, and as a set for the
            // later removal.
            String[] selectedRowsStr        = new String[selectedRowsArray.length()];

            Set<String> selectedRows        = new HashSet<>();
            Set<String> associatedRows      = new HashSet<>();

            for(int i=0;i<selectedRowsArray.length();i++)
            {
                selectedRowsStr[i]=selectedRowsArray.getString(i);
                selectedRows.add(selectedRowsArray.getString(i));
            }

            SelectQueryImpl query  = new SelectQueryImpl(Table.getTable("Hosts"));
            query.addSelectColumn(Column.getColumn("HostDetails","*"));
            query.addSelectColumn(Column.getColumn("Hosts","*"));
            query.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},Join.INNER_JOIN));
            Criteria criteria               = new Criteria(Column.getColumn("Hosts","HOST_NAME"),selectedRowsStr,QueryConstants.IN);
            // The explicit not-null test keeps hosts without any SLID out of the associated set,
            // so they stay selectable.
            criteria                        = criteria.and(new Criteria(Column.getColumn("HostDetails","SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(),QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("HostDetails","SLID"), null, QueryConstants.NOT_EQUAL)));
            query.setCriteria(criteria);

            DataObject doo  = PersistenceHandler.getPersistence().get(query);

            // Only the Hosts rows are read, since HOST_NAME is the value that was matched.
            Iterator it     = doo.getRows("Hosts");

            while(it.hasNext())
            {
                Row r = (Row)it.next();

                associatedRows.add((String)r.get("HOST_NAME"));
            }

            selectedRows.removeAll(associatedRows);

            for(String row:selectedRows)
            {
                filteredRows.put(row);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        return filteredRows;
    }

    /**
     * "SELECTED" is expected to be a JSON array string. When it is empty, nothing is appended
     * under "CHECKED".
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        // This flag is read optionally, so a request without it passes the selection through
        // unfiltered.
        boolean skipAlreadyAssociated   = tableRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");

        try
        {
            JSONArray selectedRows      = new JSONArray(tableRequestHandler.getString("SELECTED"));

            if(selectedRows.length()>0)
            {
                if(skipAlreadyAssociated)
                {
                    responseBuilder.appendValue("CHECKED", filterSelectedRows(selectedRows));
                }else {
                    responseBuilder.appendValue("CHECKED", selectedRows);
                }
            }
        }
        catch(JSONException exception)
        {
            LOGGER.log(Level.INFO, exception.getMessage(), exception);
            // A malformed selection is logged at INFO and reported as a BaseStatusCode, not a
            // JSONException.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }


}
