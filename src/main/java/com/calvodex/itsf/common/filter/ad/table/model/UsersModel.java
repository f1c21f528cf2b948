/*
 * Lists domain users for a client table. selectColumnsForTable builds a query over
 * ELADomainUserDetails, sets the criteria from getFilterCriteria, stores the query on the DB data
 * adapter and then calls the superclass. postProcessResult runs
 * ObjectFilterHandler.processObjectType on the rows with the label "User" before the superclass
 * post-processes them.
 */
package com.calvodex.itsf.common.filter.ad.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class UsersModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(UsersModel.class.getName());

    /**
     * The request handler and data adapter must be the DB variants, or the casts throw
     * ClassCastException. SAMACCOUNTNAME is selected ahead of NAME and DISTINGUISHEDNAME, while
     * the OU and computer models select only those two.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException { 
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainUserDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainUserDetails", "SAMACCOUNTNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainUserDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainUserDetails", "DISTINGUISHEDNAME"));
        selectQuery.setCriteria(getFilterCriteria(requestHandler,(ClientTableDBRequestHandler)tableRequestHandler));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        // This is called only after the adapter holds the finished query.
        super.selectColumnsForTable(requestHandler,tableRequestHandler,tableDataAdapter);
    }
    
    /**
     * On JSONException this logs at INFO and returns null, and selectColumnsForTable passes that
     * null straight to setCriteria.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        try {
            // The SAMACCOUNTNAME test against "$" with comparator 11 is negated, so a row is kept
            // only when that test fails. The negated criteria is what setDomainFilterCriteria
            // receives.
            Criteria criteria = new Criteria(new Column("ELADomainUserDetails", "SAMACCOUNTNAME"), "$", 11).negate();
            return ObjectFilterDomainCriteria.setDomainFilterCriteria(requestHandler, criteria, "ELADomainUserDetails");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting users data : ", e);
        }
        return null;
    }
    
    /**
     * processObjectType sees the array before the superclass, whose result is returned.
     */
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        ObjectFilterHandler.processObjectType(resultJSONArray,"User","ELADomainUserDetails");
        return super.postProcessResult(requestHandler,tableRequestHandler,tableDataAdapter,responseBuilder,resultJSONArray);
    }
}
