/*
 * Backs a discovery table of domain computers keyed by DOMAIN_ID, in a variant whose conflict
 * query looks at log collectors tied to the FIM SL ids. selectColumnsForTable installs a base
 * query on ELADomainComputerDetails holding only OBJECT_GUID before the base class runs. preAction
 * reports the domain's discovery status, and getFilterCriteria narrows rows by the OS option, OU,
 * OBJECTROOT_DN pattern and domain. customizeSearchResults builds a log-collector query and passes
 * it with the rows to CommonUtil.findConflictOverDiscoveryObject, matching on DNS_NAME.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles discovery table related operations like
 * 1. Customizing search results in table
 * 2. Providing default column
 * 3. Providing default criteria
 * 4. pre-action
 */
public class FIMDomainDiscoveryTableModel extends ClientTableDBModel {

    public void preAction(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        JSONObject discoveryStatus = DomainHandler.getObjectsDiscoveryStatus(1, 3, domainID, elarequestHandler.getLocale());
        responseBuilder.setStatus(discoveryStatus);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Only OBJECT_GUID is selected here, aliased as OBJECT_GUID. The query must be set on the
        // adapter before super.selectColumnsForTable, which receives the same adapter.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID", "OBJECT_GUID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    public JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        // The query starts from ELALogCollectors and reaches Hosts by comparing MACHINE_IDENTITY
        // with NODE_INFO_ID. From Hosts it joins ELANetworkNodeInfo on NODE_INFO_ID and
        // HostDetails on HOST_ID, and every column of the four tables is selected.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));

        query.addJoin(new Join("ELALogCollectors", "Hosts", new String[] {"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        query.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[]{"HOST_ID"}, 2));

        // Collectors count when their node's DOMAIN_ID is the requested one or null, and their
        // HostDetails SLID is among AgentUtil.getSLIdsForFIM(). toArray turns that result into the
        // array passed with comparator code 8.
        Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","DOMAIN_ID"), domainID, 0);
        defaultCriteria = defaultCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0));
        defaultCriteria = defaultCriteria.and(new Criteria(Column.getColumn("HostDetails","SLID"), AgentUtil.getSLIdsForFIM().toArray(), 8));

        query.setCriteria(defaultCriteria);

        // The conflict query is compared through Hosts.DNS_NAME, while rows are still read through
        // ELADomainComputerDetails_NAME. The returned array becomes the method's result.
        Column condnColum = Column.getColumn("Hosts","DNS_NAME");
        return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELADomainComputerDetails_NAME", "DNS_NAME", condnColum , query);
    }

    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // The null default covers a missing OS_TYPE. toString means any value type is accepted,
        // not only strings.
        Object osFilterObj  = requestHandler.getOptObject("OS_TYPE",null);
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        Criteria selectCriteria = null;

        if(osFilterObj != null){
            selectCriteria = getOSBasedCriteria(osFilterObj.toString());
        }

        if(selectCriteria == null){
            // This fallback OS term, OS_TYPE against 2817 with code 1, is used when no option was
            // given or it named neither SERVER nor WORKSTATION.
            selectCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2817), 1);
        }

        Criteria ouBasedFilter = requestHandler.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");

        if(ouBasedFilter != null){
            selectCriteria = selectCriteria.and(ouBasedFilter);
        }

        // These two terms are always ANDed last, after any OU filter. Every row is therefore
        // limited to the requested domain and the OBJECTROOT_DN pattern test.
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", 3));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, 0));
        return selectCriteria;
    }

    /**
     * Search and default sort both use the computer NAME column, not the OBJECT_GUID selected
     * above.
     */
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ELADomainComputerDetails", "NAME");
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ELADomainComputerDetails", "NAME"), true);
    }

    /**
     * Maps SERVER to 2561 and WORKSTATION to 2576, ignoring case. Anything else gives null, which
     * getFilterCriteria replaces with its default.
     */
    private Criteria getOSBasedCriteria(String osFilter){
        Criteria selectCriteria = null;
        if(osFilter.equalsIgnoreCase("SERVER")){
            selectCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2561),0);
        }
        else if(osFilter.equalsIgnoreCase("WORKSTATION")){
            selectCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2576),0);
        }
        return selectCriteria;
    }
}
