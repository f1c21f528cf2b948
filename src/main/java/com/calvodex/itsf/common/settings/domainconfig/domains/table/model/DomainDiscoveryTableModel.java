/*
 * Extends the base discovered-computer table by attaching each computer's managed host, if it has
 * one. selectColumnsForTable installs a query before the base class sees the adapter, so the base
 * keeps it. That query left-joins ELADomainComputerDetails to ITSFNetworkNodeDomainMap on
 * OBJECT_GUID and DOMAIN_ID, then to Hosts and HostDetails. getFilterCriteria adds a host
 * condition to the base filter. postAction adds a DISCOVERY_STATUS entry while discovery has
 * started for the domain. When the returned page is empty, it also counts matching computers and
 * adds STATUS_CODE "10010" if any exist.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.Serializable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainDiscoveryTableModel extends BaseDomainDiscoveryTableModel implements Serializable
{

    private static final Logger LOGGER = Logger.getLogger(DomainDiscoveryTableModel.class.getName());
    
    /**
     * Default constructor
     */
    public DomainDiscoveryTableModel()
    {
    }

    @Override
    public void selectColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
    {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID", "OBJECT_GUID"));
        // Left joins keep computers that have no node mapping or host. For those rows the Hosts
        // and HostDetails columns are null, and the filter below depends on that.
        selectQuery.addJoin(new Join(Table.getTable("ELADomainComputerDetails"), Table.getTable("ITSFNetworkNodeDomainMap"), new String[] { "OBJECT_GUID", "DOMAIN_ID" }, new String[] { "OBJECT_GUID", "DOMAIN_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("ITSFNetworkNodeDomainMap"), Table.getTable("Hosts"), new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.LEFT_JOIN));
        // The query is set before super runs, so the base class finds an adapter query and does
        // not replace it with its own query, which has no joins.
        if (((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery() == null) {
            ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        }
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getFilterCriteria(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        Criteria criteria =  super.getFilterCriteria(requestHandler, tableRequestHandler);
        // The null test on Hosts.NODE_INFO_ID matches computers that have no linked host through
        // the left joins. The or-branch compares HostDetails.TYPE with the WINDOWS category name.
        criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"), null, 0).or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 1)));  
 

        return criteria;
    }

    public void postAction(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        

        final Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
        final Object osType     = tableRequestHandler.getOptObject("OS_TYPE", null);
        
        boolean flag = ImplProvider.getDomainUtilImpl().isDomainDiscoveryStarted(domainID);
        
        // While discovery has started, DISCOVERY_STATUS carries STATUS_FLAG true and the code of
        // status 7682. The entry is added only if building the JSON succeeds.
        if(flag)
        {
            BaseStatusCode basestatuscode = BaseStatusCode.getBaseStatusCode(7682);
            JSONObject discoveryStatus = new JSONObject();
            try {
                discoveryStatus.put("STATUS_FLAG", true);
                discoveryStatus.put("STATUS_CODE", basestatuscode.getStatusCode());
                responseBuilder.addKeyPair("DISCOVERY_STATUS", discoveryStatus);

            } catch (JSONException ex) {
                
            }
            
            
        }
        // responseLen stays 0 when the response has no "response" key or cannot be parsed as an
        // object holding an array, so those cases also take the count path below.
        int responseLen = 0;
        try{
            if(new JSONObject(responseBuilder.getResponse()).has("response"))
            {
                responseLen =  new JSONArray(new JSONObject(responseBuilder.getResponse()).get("response").toString()).length();
            }
        }catch(Exception e){
            
        }
        
        // The count repeats the base OS, OU and domain conditions and adds the table's search
        // criteria. It leaves out the deleted-objects pattern and the host condition, so it can
        // find rows that the table query did not return.
        if(responseLen == 0)
        {
            try
            {
                Criteria criteria = null;
                if (osType != null)
                {
                    criteria = getOSBasedCriteria(osType.toString());
                }

                if (criteria == null)
                {
                     criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2817), 1);
                }

                // The cast assumes a DB request handler. A ClassCastException here, or any failure
                // in building or counting, is caught below and the response is left unchanged.
                final ClientTableDBRequestHandler tableRequestHandler1    = (ClientTableDBRequestHandler) tableRequestHandler;
                final Criteria        ouCriteria = tableRequestHandler1.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");

                if (ouCriteria != null)
                {
                    criteria = criteria.and(ouCriteria);
                }

                if(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria() != null)
                {
                    criteria = criteria.and(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria());
                }

                criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, 0));
                 
                final Long count = ImplProvider.getDBUtilImpl().getCountLong("ELADomainComputerDetails", criteria);
                // Example: the search matches 3 computers but the host condition removed all of
                // them from the page. responseLen is 0 and count is 3, so STATUS_CODE "10010" is
                // added.
                if (count>0)
                {
                    responseBuilder.addKeyPair("STATUS_CODE", "10010");
                }
            }
            catch(Exception exp)
            {
                LOGGER.info("Exception while checking the eladomaincomputerdetails count, exp ");
            }
        }
    }

}
