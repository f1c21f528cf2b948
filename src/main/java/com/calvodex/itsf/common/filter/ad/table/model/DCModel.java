/*
 * Supplies the domain-controller list for the object filter from the same computer-details table
 * the other computer tabs use, joined to ITSFNetworkNodeDomainMap. getFilterCriteria narrows rows
 * by OS_TYPE and by USERACCOUNTCONTROL bit masks, then adds the shared domain and deleted-object
 * criteria. The query is set on the data adapter before the superclass runs, and postProcessResult
 * tags every row as a Domain Controller.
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
import com.calvodex.itsf.common.filter.ad.ObjectFilterHandlerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class DCModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(DCModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME));
        selectQuery.addSelectColumn(Column.getColumn(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, ObjectFilterHandlerConstants.SEARCHBY_NAME));
        selectQuery.addSelectColumn(Column.getColumn(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, "DISTINGUISHEDNAME"));

        // Join with ITSFNetworkNodeDomainMap on object guid and domain id
        Join compToITSFNetNodeDomainMapJoin = new Join(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, "ITSFNetworkNodeDomainMap",
                new String[] {"OBJECT_GUID", "DOMAIN_ID"},
                new String[] {"OBJECT_GUID", "DOMAIN_ID"},
                2);
        selectQuery.addJoin(compToITSFNetNodeDomainMapJoin);
        // The criteria name only columns of the base table; a null result from getFilterCriteria
        // is set as the query's criteria.
        selectQuery.setCriteria(getFilterCriteria(requestHandler, (ClientTableDBRequestHandler)tableRequestHandler));

        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);

        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    /**
     * Builds (OS_TYPE check AND (mask A OR mask B)), then setDomainFilterCriteria ANDs on the
     * deleted-objects exclusion and, unless DOMAIN_ID is All_Domains, the domain match. A
     * JSONException from reading the request is logged at INFO and yields null.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        Criteria crit;

        try {
            crit = new Criteria(Column.getColumn(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, "OS_TYPE"),
                    2561 , 0);

            // USERACCOUNTCONTROL must contain all bits of either mask
            Criteria dcCheckCrit = new Criteria(Column.createFunction("BIT_AND", new Object[] { Column.getColumn(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, "USERACCOUNTCONTROL"), 532480 }), 532480 , 0);

            // Example: a USERACCOUNTCONTROL of 532512 ANDed with 532480 gives 532480, so the first
            // mask matches. A value of 4096 ANDed with 67112960 gives 4096, not the mask, so the
            // second does not.
            dcCheckCrit = dcCheckCrit.or(new Criteria(Column.createFunction("BIT_AND", new Object[] { Column.getColumn(ObjectFilterHandlerConstants.DC_SEARCHTABLENAME, "USERACCOUNTCONTROL"), 67112960 }), 67112960 , 0));

            // requestHandler to have domainId
            crit = ObjectFilterDomainCriteria.setDomainFilterCriteria(requestHandler, crit.and(dcCheckCrit),
                    ObjectFilterHandlerConstants.DC_SEARCHTABLENAME);

            return crit;
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting DC data : ", e);
        }
        return null;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        // Rows gain ELADomainComputerDetails_OBJECTTYPE set to Domain Controller. Because the
        // table name is shared, the computers model writes this same key with a different value.
        ObjectFilterHandler.processObjectType(resultJSONArray, ObjectFilterHandlerConstants.OBJECTTYPE_DC,
                ObjectFilterHandlerConstants.DC_SEARCHTABLENAME);
        return super.postProcessResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder, resultJSONArray);
    }
}
