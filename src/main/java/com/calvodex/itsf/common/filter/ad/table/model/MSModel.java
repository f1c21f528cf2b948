/*
 * Lists domain computers labelled "Member Server" for a client table. selectColumnsForTable builds
 * a query over ELADomainComputerDetails joined to ITSFNetworkNodeDomainMap, sets the criteria from
 * getFilterCriteria, stores the query on the DB data adapter and then calls the superclass.
 * postProcessResult runs ObjectFilterHandler.processObjectType on the rows before the superclass
 * post-processes them. It matches WSModel except for the OS_TYPE value and the label.
 */
package com.calvodex.itsf.common.filter.ad.table.model;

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
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.filter.ad.ObjectFilterDomainCriteria;
import com.calvodex.itsf.common.filter.ad.ObjectFilterHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class MSModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(MSModel.class.getName());

    /**
     * The request handler and data adapter must be the DB variants, or the casts throw
     * ClassCastException.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException { 
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DISTINGUISHEDNAME"));
        // The key arrays pair by position, so a computer row links to a map row only when both
        // OBJECT_GUID and DOMAIN_ID agree.
        Join compToITSFNetNodeDomainMapJoin=new Join("ELADomainComputerDetails","ITSFNetworkNodeDomainMap",new String[] {"OBJECT_GUID","DOMAIN_ID"},new String[] {"OBJECT_GUID","DOMAIN_ID"},2);
        selectQuery.addJoin(compToITSFNetNodeDomainMapJoin);
        selectQuery.setCriteria(getFilterCriteria(requestHandler,(ClientTableDBRequestHandler)tableRequestHandler));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        // This runs last, after the adapter already holds the finished query.
        super.selectColumnsForTable(requestHandler,tableRequestHandler,tableDataAdapter);
    }
    
    /**
     * On JSONException this logs at INFO and returns null, and selectColumnsForTable passes that
     * null straight to setCriteria.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2561, 0);
            // BIT_AND reduces USERACCOUNTCONTROL to its 4096 bit before the comparison, so 4128
            // reduces to 4096 and 32 reduces to 0, and no other bit affects this test.
            Criteria msWsCheckCrit = new Criteria(Column.createFunction("BIT_AND",new Object[] {Column.getColumn("ELADomainComputerDetails", "USERACCOUNTCONTROL"),4096}),4096,0);
            // The two tests are joined with and, and setDomainFilterCriteria receives the combined
            // criteria for this table.
            return ObjectFilterDomainCriteria.setDomainFilterCriteria(requestHandler,crit.and(msWsCheckCrit),"ELADomainComputerDetails");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting member server data : ", e);
        }
        return null;
    }
    
    /**
     * processObjectType gets the array before the superclass does, and the superclass result is
     * what gets returned.
     */
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        ObjectFilterHandler.processObjectType(resultJSONArray,"Member Server","ELADomainComputerDetails");
        return super.postProcessResult(requestHandler,tableRequestHandler,tableDataAdapter,responseBuilder,resultJSONArray);
    }
}
