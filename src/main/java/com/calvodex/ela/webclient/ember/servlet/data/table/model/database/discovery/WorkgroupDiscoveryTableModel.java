/*
 * Serves the table of computers discovered in one workgroup. preAction attaches that workgroup's
 * discovery status. getFilterCriteria keeps ELAWorkgroupComputerDetails rows for the requested
 * WORKGROUP_ID, with no OU filter, unlike the domain models. customizeSearchResults runs on every
 * request, querying node, host and host detail rows limited to the Windows device category. It
 * hands those and the page's rows to CommonUtil.findConflictOverDiscoveryObject.
 * IISWorkgroupDiscoveryTableModel extends this class and replaces that last step.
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

public class WorkgroupDiscoveryTableModel extends BaseClientDBTableModel {

    @Override
    protected void preAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        // Here the codes are 2 and 8 and the id is WORKGROUP_ID, where the domain models pass 1
        // and a DOMAIN_ID.
        responseBuilder.setStatus(DomainHandler.getObjectsDiscoveryStatus(2, 8, workgroupId, elarequestHandler.getLocale()));
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        // The workgroup id is matched against the ELANetworkNodeInfo DOMAIN_ID column.
        Criteria c1 = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), workgroupId, 0);
        // OR-ed with a null-valued HostDetails.WORKGROUP_ID criterion.
        Criteria criteria = c1.or(new Criteria(Column.getColumn("HostDetails", "WORKGROUP_ID"), null,0) );
        // The AND is applied to the already OR-ed criteria, giving (id match OR null workgroup)
        // AND Windows TYPE. For example, a host with no workgroup but a non-Windows TYPE is
        // excluded.
        Criteria defaultCriteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0));

        SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        // The "*" columns pull every column of ELANetworkNodeInfo, Hosts and HostDetails into the
        // result.
        query1.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
        query1.addSelectColumn(Column.getColumn("Hosts","*"));
        query1.addSelectColumn(Column.getColumn("HostDetails","*"));
        // Both joins are needed because the criteria read columns from all three tables.
        query1.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        query1.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        query1.setCriteria(defaultCriteria);

        Column condnColum = Column.getColumn("ELANetworkNodeInfo", "NAME");
        // The helper gets each row's ELAWorkgroupComputerDetails_NAME key, the NAME column name
        // and ELANetworkNodeInfo.NAME as the condition column. Its result replaces the rows.
        return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "NAME", condnColum, query1);
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        // Only the workgroup id filters rows here. No OU criteria are added.
        return new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID"), workgroupId, 0);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("ELAWorkgroupComputerDetails","NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // Sort and search both default to NAME.
        return new SortColumn(Column.getColumn("ELAWorkgroupComputerDetails","NAME"),true);
    }
}
