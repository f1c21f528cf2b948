/*
 * Lists the computers discovered in one domain, reading from ELADomainComputerDetails.
 * selectColumnsForTable gives the data adapter a base query on that table that selects
 * OBJECT_GUID, but only when the adapter has no query yet, and then hands off to the parent.
 * getFilterCriteria limits rows to the request's DOMAIN_ID, the optional OS_TYPE and any
 * organizational-unit filter, and adds a pattern condition on OBJECTROOT_DN. getOSBasedCriteria
 * supplies the OS condition and is reused by the subclass. preAction sets the response status from
 * the discovery status of the requested domain.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.Serializable;

import org.json.JSONException;

/**
 * DomainDiscoveryTableModel extends this class and calls both selectColumnsForTable and
 * getFilterCriteria through super, so changes here also affect that table.
 */
public class BaseDomainDiscoveryTableModel extends ClientTableDBModel implements Serializable
{
    /**
     * Default constructor
     */
    public BaseDomainDiscoveryTableModel()
    {
    }

        @Override
        public void selectColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ClientTableDataAdapter tableDataAdapter ) throws BaseStatusCode, JSONException {
           // The query is built on every call but is installed only when the adapter has none, so
           // a query set earlier by a subclass stays in place.
           SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
           selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails","OBJECT_GUID","OBJECT_GUID"));
           if (((ClientTableDBDataAdapter)tableDataAdapter).getSelectQuery() == null) {

               ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
           }
           // The parent is called last so it works on whichever query the adapter now holds.
           super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
       }
    
     protected Criteria getFilterCriteria(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        // OS_TYPE is optional and can be any object; only its string form is used, and it is
        // matched in getOSBasedCriteria.
        final Object osType     = tableRequestHandler.getOptObject("OS_TYPE", null);
        Long         domainID = tableRequestHandler.getLong("DOMAIN_ID");
            
        Criteria criteria = null;
        if (osType != null)
        {
            criteria = getOSBasedCriteria(osType.toString());
        }

        // When OS_TYPE is missing or not recognized, an OS_TYPE condition against 2817 is used
        // instead, so criteria is never null for the and() calls below.
        if (criteria == null)
        {
             criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2817), 1);
        }
        
        // A null result means no OU filter applies, and the condition is skipped.
        final Criteria ouCriteria = tableRequestHandler.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");
        if (ouCriteria != null)
        {
            criteria = criteria.and(ouCriteria);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, 0));
        // OBJECTROOT_DN is compared against the wildcard pattern *CN=Deleted Objects*, whatever
        // the other filters are.
        criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", 3));
        return criteria;
    }
     
     /**
      * Matching ignores case, so "server" and "Server" both give OS_TYPE 2561, and "workstation"
      * gives 2576. Any other value returns null so the caller can apply its default. osType must
      * not be null, and both callers check for that.
      */
     protected Criteria getOSBasedCriteria(final String osType)
    {
        if (osType.equalsIgnoreCase("SERVER"))
        {
            return new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2561), 0);
        }
        if (osType.equalsIgnoreCase("WORKSTATION"))
        {
            return new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2576), 0);
        }
        return null;
    }
    
        /**
         * Free-text search and the default ordering (below) both use the computer NAME column.
         */
        protected Column getDefaultSearchColumn(final ClientRequestHandler clientRequestHandler,
                final ClientTableDBRequestHandler requestHandler) {
            return Column.getColumn("ELADomainComputerDetails", "NAME");
        }

    protected SortColumn getDefaultSortColumn(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler requestHandler)
    {
        return new SortColumn(Column.getColumn("ELADomainComputerDetails", "NAME"), true);
    }
        
        

    /**
     * DOMAIN_ID must be present because it is unboxed with longValue(). The status built from it
     * replaces the response status.
     */
    public void preAction(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        final Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
        responseBuilder.setStatus(ImplProvider.getDiscoveryImpl().getObjectsDiscoveryStatus(1, 3, domainID.longValue(), requestHandler.getLocale()));
    }
    
    
}
