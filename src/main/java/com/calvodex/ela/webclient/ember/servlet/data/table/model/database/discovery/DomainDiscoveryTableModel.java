/*
 * Backs the discovery table of computers in one domain, identified by the DOMAIN_ID request value.
 * preAction puts the domain's objects discovery status on the response. getFilterCriteria builds
 * the row filter from the optional OS_TYPE option, an optional OU filter, the OBJECTROOT_DN
 * pattern and the domain. customizeSearchResults runs a second query over Windows network nodes
 * and passes it, with the result rows, to CommonUtil.findConflictOverDiscoveryObject, whose
 * returned array becomes the result. NAME is the default sort and search column.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles discovery table related operations like
 * 1. Customizing search results in table
 * 2. Providing default column
 * 3. Providing default criteria
 * 4. pre-action
 */
public class DomainDiscoveryTableModel extends BaseClientDBTableModel {

    @Override
    protected void preAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        // The arguments 1 and 3 go with a domain id here, while the workgroup model passes 2 and 8
        // with a workgroup id.
        JSONObject discoveryStatus = DomainHandler.getObjectsDiscoveryStatus(1, 3, domainID, elarequestHandler.getLocale());
        responseBuilder.setStatus(discoveryStatus);
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");

        // Nodes qualify when their DOMAIN_ID equals the requested domain or is null, and their
        // host TYPE is the Windows category name. The or is applied before the and, so the two
        // domain alternatives are grouped first and then narrowed by the type test.
        Criteria domainCrit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0);
        domainCrit = domainCrit.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0));
        domainCrit = domainCrit.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0));

        // ELANetworkNodeInfo joins Hosts on NODE_INFO_ID, and Hosts joins HostDetails on HOST_ID,
        // which lets the TYPE criterion on HostDetails apply. All columns of the three tables are
        // selected.
        SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] {"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        query.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        query.setCriteria(domainCrit);

        // Result rows are read through the key ELADomainComputerDetails_NAME, paired with the name
        // NAME and the node NAME column. The returned array, not the input, is what this method
        // returns.
        Column condnColum = Column.getColumn("ELANetworkNodeInfo","NAME");
        return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELADomainComputerDetails_NAME", "NAME", condnColum, query);
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        Object osFilterObj  = requestHandler.getOptObject("OS_TYPE",null);
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        Criteria selectCriteria = null;

        if(osFilterObj != null){
            // A value other than SERVER or WORKSTATION, ignoring case, makes getOSBasedCriteria
            // return null, which falls through to the default below.
            selectCriteria = getOSBasedCriteria(osFilterObj.toString());
        }

        if(selectCriteria == null){
            // The default OS term, OS_TYPE against 2817 with code 1, is the same term the
            // diagnostic model always applies.
            selectCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), Integer.valueOf(2817), 1);
        }

        // The OU filter is added only when the request handler produces one for OBJECTROOT_DN.
        Criteria ouBasedFilter = requestHandler.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");

        if(ouBasedFilter != null){
            selectCriteria = selectCriteria.and(ouBasedFilter);
        }

        // The deleted-objects pattern and the domain are ANDed last and unconditionally. Unlike
        // the diagnostic model, no DOMAIN_ID value lifts the domain restriction here.
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", 3));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, 0));
        return selectCriteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ELADomainComputerDetails", "NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ELADomainComputerDetails", "NAME"), true);
    }

    /**
     * Maps SERVER to OS_TYPE 2561 and WORKSTATION to 2576, ignoring case. Any other string returns
     * null.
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
