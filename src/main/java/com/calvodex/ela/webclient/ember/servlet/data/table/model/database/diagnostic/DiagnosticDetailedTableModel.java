/*
 * Serves a table of domain computers for a diagnostic view. selectColumnsForTable builds the base
 * query over ELADomainComputerDetails, adds the domain name from ADSDomainConfiguration and the
 * EPS value from DeviceLogFlowRate, and sets it on the adapter before the base class runs. The
 * other overrides supply the row criteria from the JSON request parameter, an optional OS filter,
 * and NAME as the default sort and search column.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.diagnostic;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticDetailedTableModel extends ClientTableDBModel {

    @Override
    public void selectColumnsForTable(
            ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler tableRequestHandler,
            ClientTableDataAdapter tableDataAdapter)
            throws BaseStatusCode, JSONException {

        // The query is stored on the adapter before super.selectColumnsForTable runs, so the base
        // call receives an adapter that already holds it.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OPERATINGSYSTEM"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DISTINGUISHEDNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"));
        // DOMAIN_NAME and EPS come from the two joined tables below, so the column list and the
        // joins must stay in step.
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceLogFlowRate", "EPS"));

        // ADSDomainConfiguration is matched on DOMAIN_ID and DeviceLogFlowRate on OBJECT_GUID. The
        // two joins use different join-type codes, 2 and 1.
        selectQuery.addJoin(new Join("ELADomainComputerDetails", "ADSDomainConfiguration",
                new String[] {"DOMAIN_ID"},
                new String[] {"DOMAIN_ID"},
                2));

        selectQuery.addJoin(new Join("ELADomainComputerDetails", "DeviceLogFlowRate",
                new String[] {"OBJECT_GUID"},
                new String[] {"OBJECT_GUID"},
                1));

        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("ELADomainComputerDetails", "NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // The parameter named request must hold a JSON object, and JSONObject.get throws if
        // DOMAIN_ID is absent. Because of toString, a numeric -1 and the string "-1" both count as
        // the value that skips the domain term.
        JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
        String domainID = request.get("DOMAIN_ID").toString();
        Criteria selectCriteria = null;
        // Example: DOMAIN_ID 5 gives a DOMAIN_ID criterion on "5" with code 0, which is ANDed with
        // the OS_TYPE and OBJECTROOT_DN terms below. DOMAIN_ID -1 leaves it out, so rows from
        // every domain remain.
        if(!domainID.equals("-1")) {
            selectCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails","DOMAIN_ID"),domainID,0);
        }
        if(selectCriteria == null){
            // Without a domain term only the two shared terms apply: OS_TYPE against 2817 with
            // code 1, and OBJECTROOT_DN against the pattern *CN=Deleted Objects* with code 3.
            return new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2817),1)
                    .and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", 3));

        }
        // The shared pair is ANDed as one group onto the domain term. The result is the no-domain
        // branch narrowed to the requested domain.
        return selectCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2817),1)
                .and(new Criteria(Column.getColumn("ELADomainComputerDetails","OBJECTROOT_DN"),"*CN=Deleted Objects*",3)));
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("ELADomainComputerDetails","NAME");
    }

    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // The OS_TYPE option is cast to String, so a non-string value throws ClassCastException.
        // Matching ignores case, so "server" and "Server" both give the 2561 criterion.
        String osFilter = (String) tableRequestHandler.getOptObject("OS_TYPE",null);
        if(osFilter!=null){
            if (osFilter.equalsIgnoreCase("SERVER")){
                return  new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2561),0);
            } else if (osFilter.equalsIgnoreCase("WORKSTATION")) {
                return new Criteria(Column.getColumn("ELADomainComputerDetails","OS_TYPE"),Integer.valueOf(2576),0);
            }
        }
        // An absent or unrecognised OS_TYPE returns null rather than a criterion.
        return null;
    }
}
