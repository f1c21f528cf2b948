/*
 * Builds the query behind a device picker for import settings, starting from host groups and
 * joining group mappings, hosts, host details, network node info and log collectors.
 * selectColumnsForTable installs this query on the data adapter and only then hands over to the
 * parent group-based model. getDefaultCriteria takes whatever the parent returns and adds a
 * condition on HostDetails.TYPE against the AWS category name. getFilterCriteria contributes
 * nothing.
 */
package com.calvodex.itsf.common.settings.importlog.table.model;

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
import com.calvodex.itsf.common.settings.devicegroup.table.model.GroupBasedTableModel;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.Serializable;

import org.json.JSONException;

public class ImportDeviceFilterModel extends GroupBasedTableModel implements Serializable {

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {
        // A fresh query is built on every call, so no query state is shared between requests.
        SelectQuery selectQuery = getDefaultSelectQuery();
        ((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(clientRequestHandler, clientTableRequestHandler, clientTableDataAdapter);
    }

    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
        // In every join the two column arrays pair up by position, here HostGroup.ID with
        // HostGroupMapping.GROUPID; the last argument is the join-type code passed through
        // unchanged.
        selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, 1));
        selectQuery.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
        // HostDetails and ELANetworkNodeInfo both hang off Hosts, and ELALogCollectors in turn
        // hangs off HostDetails through SLID.
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID"));
        // The host id is exposed under the alias DEVICE_ID, while HostDetails.HOST_ID below is
        // selected under its own name.
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS"));
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        // The parent's criteria may be null, which is why the branch below exists.
        Criteria criteria = super.getDefaultCriteria(clientRequestHandler, clientTableDBRequestHandler);
        // The condition compares HostDetails.TYPE with the AWS category name, using comparator
        // code 1.
        Criteria deviceCategoryCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AWS.getCategoryName(), 1);
        if (criteria != null) {
            criteria.and(deviceCategoryCriteria);
        } else {
            // With no parent criteria, an identical TYPE condition becomes the whole criteria on
            // its own.
            criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AWS.getCategoryName(), 1);
        }
        return criteria;
    }

    /**
     * Ignores both handlers and returns null on every call.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) throws BaseStatusCode {
        return null;
    }
}
