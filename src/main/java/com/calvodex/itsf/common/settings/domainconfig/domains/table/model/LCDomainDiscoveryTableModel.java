/*
 * Supplies the log-collector variant of the domain discovery table: which query and default
 * criteria feed its rows, how the rows are adjusted before display, and which selected hosts the
 * post action reports back. Query building and criteria come from the domain-config implementation
 * returned by ImplProvider, and the superclass finishes column selection once the query is set.
 * Search results first pass through the shared domain-config processing, then a conflict check
 * against existing log-collector hosts, then per-row cleanup. The post action echoes the selection
 * as CHECKED, optionally dropping hosts that the database already links to another collector.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

public class LCDomainDiscoveryTableModel extends BaseDomainDiscoveryTableModel implements Serializable{
        
    private static final Logger LOGGER = Logger.getLogger(LCDomainDiscoveryTableModel.class.getName());
   
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The query must be installed on the adapter before the superclass runs, because the
        // superclass selects columns against whatever query the adapter holds.
        SelectQuery selectQuery = ImplProvider.getDomainConfigTableDataImpl().getLCDomainDevicesQuery();
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
         super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return ImplProvider.getDomainConfigTableDataImpl().getLCDomainDevicesCriteria(clientRequestHandler, requestHandler);
    }

    /**
     * Rows come back in the array this method returns, which may be a different instance from the
     * one passed in, since the shared processing step returns its own array.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
        resultJsonArray = ImplProvider.getDomainConfigTableDataImpl().customProcessDomainConfigResponse(requestHandler,(ClientTableDBRequestHandler) tableRequestHandler, resultJsonArray,"ELADomainComputerDetails_NAME",domainID);
        
        // This query feeds only the conflict check below; it lists collectors with their host,
        // network node and host details so discovered names can be matched against hosts already
        // known.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
        query.addJoin(new Join("ELALogCollectors", "Hosts", new String[] {  "MACHINE_IDENTITY" },  new String[] { "NODE_INFO_ID" }, 2));       
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[]{ "NODE_INFO_ID" }, 2));
        query.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[]{ "HOST_ID" }, 2));
        try {
            // Hosts whose node has no domain yet are kept alongside those of the requested domain.
            // If building the criteria fails, the error is logged and the query runs without
            // criteria.
            Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0);
            defaultCriteria = defaultCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0));
            query.setCriteria(defaultCriteria);            
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        Column condnColum = Column.getColumn("Hosts", "DNS_NAME");     
        // Discovered names in ELADomainComputerDetails_NAME are compared with the DNS_NAME of the
        // hosts the query returns.
        ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray,"ELADomainComputerDetails_NAME","DNS_NAME",condnColum,query);
        try {
            for(int i = 0; i < resultJsonArray.length(); i++){
                JSONObject temp = resultJsonArray.getJSONObject(i);
                // A row with no collector type counts as native, so it also loses its network node
                // name.
                Long type = temp.optLong("ELALogCollectors_TYPE_ID", LCCommonDataProvider.getNativeCollectorTypeID());
                if(type.equals(LCCommonDataProvider.getNativeCollectorTypeID())){
                    temp.remove("ELANetworkNodeInfo_NAME");
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultJsonArray;
    }

    // Drops the selected hosts that are already bound to a collector other than the default native one
    private JSONArray filterSelectedRows(JSONArray selectedRowsArray){
        // An empty selection is returned as the same instance, with no query run.
        if(selectedRowsArray.length() < 1){
            return selectedRowsArray;
        }
        JSONArray filteredRows = new JSONArray();
        
        try{
            String[] selectedRowsStr = new String[selectedRowsArray.length()];
            // The set collapses duplicate host names, and because it is a HashSet the output order
            // need not match the input order.
            Set<String> selectedRows = new HashSet<String>();
            Set<String> associatedRows = new HashSet<String>();
            for(int i = 0;i < selectedRowsArray.length();i++){
                selectedRowsStr[i] = selectedRowsArray.optString(i, null);
                selectedRows.add(selectedRowsArray.optString(i, null));
            }
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[]{ "HOST_ID" }, 2));
            // The match is on HOST_NAME, so the selected values are treated as host names.
            Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), selectedRowsStr, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), 1).and(new Criteria(Column.getColumn("HostDetails", "SLID"), null, 1)));
            query.setCriteria(criteria);
            DataObject dataObject =PersistenceHandler.getPersistence().get(query);
           
            Iterator it = dataObject.getRows("Hosts");
            while(it.hasNext()){
                Row r = (Row) it.next();
                associatedRows.add((String) r.get("HOST_NAME"));
            }
            // What remains are the selected names that no matching host row claimed; for a
            // selection of a, b, a where only b matches, the result holds a single a.
            selectedRows.removeAll(associatedRows);
            for(String row : selectedRows){
                filteredRows.put(row);
            }
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }    
        return filteredRows;   
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // The flag is read with an optional getter, so a request without it keeps the selection
        // unfiltered.
        boolean skipAlreadyAssociated = tableRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");
        JSONArray selectedRows = null;
        try{
            selectedRows = new JSONArray(tableRequestHandler.getString("SELECTED"));
            // An empty selection adds no CHECKED value to the response at all.
            if(selectedRows.length() >0){
                if(skipAlreadyAssociated){
                    responseBuilder.appendValue("CHECKED",filterSelectedRows(selectedRows));
                }else{
                    responseBuilder.appendValue("CHECKED",selectedRows);
                }
            }
        }catch(JSONException exception){
            LOGGER.log(Level.FINE, exception.getMessage(), exception);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
