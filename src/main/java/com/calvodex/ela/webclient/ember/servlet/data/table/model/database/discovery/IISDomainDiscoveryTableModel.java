/*
 * Narrows the domain computer discovery table for IIS web server setup. It inherits everything
 * from DomainDiscoveryTableModel except customizeSearchResults, which it replaces without calling
 * the superclass version. When the request's isRadioDisabled flag is true, it builds a query over
 * configured web servers and their hosts in the domain. It then passes the page's rows and that
 * query to CommonUtil.findConflictOverDiscoveryObject. Otherwise the rows are returned unchanged.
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

public class IISDomainDiscoveryTableModel extends DomainDiscoveryTableModel {

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long domainID   = requestHandler.getLong("DOMAIN_ID");
        boolean isRadioDisabled = requestHandler.getBoolean("isRadioDisabled");
        // With the flag false no query is built, so this step touches neither the database nor the
        // rows.
        if(isRadioDisabled) {
            Criteria c1 = new Criteria(Column.getColumn("ELANetworkNodeInfo","DOMAIN_ID"), domainID, 0);
            // A second criterion on the same column with a null value is OR-ed in, widening the
            // match beyond the requested domain id.
            Criteria criteria = c1.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null,0) );
            SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));
            // The joins run from WebServerConfiguration to ELAConfiguredLogFormats, then to Hosts,
            // then to ELANetworkNodeInfo. The last join is needed because the DOMAIN_ID criteria
            // sit on ELANetworkNodeInfo.
            query1.addJoin(new Join("WebServerConfiguration", "ELAConfiguredLogFormats", new String[]{"APPID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            query1.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
            query1.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
            query1.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME"));
            query1.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query1.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            query1.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            query1.setCriteria(criteria);

            Column condnColum = Column.getColumn("Hosts", "DNS_NAME");
            // The helper gets each row's ELADomainComputerDetails_NAME key, the DNS_NAME column
            // name and Hosts.DNS_NAME. The array it returns becomes the table's rows.
            return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELADomainComputerDetails_NAME", "DNS_NAME", condnColum, query1);
        }
        return resultJsonArray;
    }

}
