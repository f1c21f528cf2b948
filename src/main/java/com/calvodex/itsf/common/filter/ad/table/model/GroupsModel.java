/*
 * Supplies the group list for the object filter. selectColumnsForTable queries NAME and
 * DISTINGUISHEDNAME from ELADomainGroupDetails under criteria from getFilterCriteria and sets that
 * query on the data adapter before calling the superclass. postProcessResult marks every row as a
 * Group. The criteria carry no group-specific conditions, only the shared domain and
 * deleted-object rules.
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
import com.calvodex.itsf.common.filter.ad.ObjectFilterHandlerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupsModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(GroupsModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME));
        selectQuery.addSelectColumn(Column.getColumn(ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME, ObjectFilterHandlerConstants.SEARCHBY_NAME));
        selectQuery.addSelectColumn(Column.getColumn(ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME, "DISTINGUISHEDNAME"));

        // Casting fails with ClassCastException unless the handler and adapter are the DB
        // variants; the query reaches the adapter before the superclass method runs.
        selectQuery.setCriteria(getFilterCriteria(requestHandler, (ClientTableDBRequestHandler)tableRequestHandler));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);

        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }


    /**
     * With null as the existing criteria, the result is the deleted-objects exclusion alone when
     * DOMAIN_ID is All_Domains, and that exclusion ANDed with a DOMAIN_ID match otherwise.
     * Malformed request JSON or a missing DOMAIN_ID is logged at INFO and yields null, which is
     * then set as the query's criteria.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        Criteria crit;

        try {
            // requestHandler to have domainId
            crit = ObjectFilterDomainCriteria.setDomainFilterCriteria(requestHandler, null,
                    ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME);

            return crit;
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting groups data : ", e);
        }
        return null;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        // Each row gets ELADomainGroupDetails_OBJECTTYPE set to Group before the superclass
        // processes the array.
        ObjectFilterHandler.processObjectType(resultJSONArray, ObjectFilterHandlerConstants.OBJECTTYPE_GROUP,
                ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME);
        return super.postProcessResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder, resultJSONArray);
    }
}
