/*
 * Workgroup variant of the IIS computer table. It inherits preAction, filtering, search and sort
 * from WorkgroupDiscoveryTableModel. It replaces customizeSearchResults without calling super, so
 * the parent's Windows-host query never runs here. When isRadioDisabled is true, it queries web
 * servers and their hosts for the requested workgroup and hands rows and query to
 * CommonUtil.findConflictOverDiscoveryObject. Otherwise the rows pass through untouched.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;

import org.json.JSONArray;

public class IISWorkgroupDiscoveryTableModel extends WorkgroupDiscoveryTableModel {

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        boolean isRadioDisabled = requestHandler.getBoolean("isRadioDisabled");
        if(isRadioDisabled) {
            // WORKGROUP_ID is read only inside this branch, so a request with the flag false needs
            // no workgroup id for this step.
            Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
            Criteria c1 = new Criteria(Column.getColumn("HostDetails","WORKGROUP_ID"), workgroupId, 0);
            // A null-valued criterion on the same column is OR-ed in, so the match is wider than
            // the single workgroup id.
            Criteria criteria = c1.or(new Criteria(Column.getColumn("HostDetails", "WORKGROUP_ID"), null,0) );

            SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));
            // Unlike the domain variant, the chain stops at Hosts and HostDetails. The workgroup
            // criteria sit on HostDetails, so no ELANetworkNodeInfo join is needed.
            query1.addJoin(new Join("WebServerConfiguration", "ELAConfiguredLogFormats", new String[]{"APPID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            query1.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
            query1.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME"));
            query1.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query1.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            query1.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            query1.setCriteria(criteria);

            Column condnColum = Column.getColumn("Hosts", "DNS_NAME");
            // The row key is ELAWorkgroupComputerDetails_NAME, the column name passed is
            // HOST_NAME, and the condition column is Hosts.DNS_NAME.
            return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "HOST_NAME", condnColum, query1);
        }
        return resultJsonArray;
    }

}
