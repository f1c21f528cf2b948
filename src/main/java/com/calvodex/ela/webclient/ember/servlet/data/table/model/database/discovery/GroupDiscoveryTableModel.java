/*
 * Serves the table of groups discovered in one domain, built on BaseClientDBTableModel. preAction
 * attaches the domain's group discovery status to the response. getFilterCriteria limits
 * ELADomainGroupDetails rows to the requested DOMAIN_ID and the request's OU filter. The search
 * and sort defaults both use the group NAME column. preAction and getFilterCriteria each read
 * DOMAIN_ID from the request on their own.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class GroupDiscoveryTableModel extends BaseClientDBTableModel {

    @Override
    protected void preAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        // The status comes from DomainHandler with the fixed codes 1 and 102, the domain id and
        // the client's locale. The user and OU models make the same call with other codes.
        responseBuilder.setStatus(DomainHandler.getObjectsDiscoveryStatus(1, 102, domainID, elarequestHandler.getLocale()));
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        Long domainID    = requestHandler.getLong("DOMAIN_ID");
        Criteria criteria      = new Criteria(Column.getColumn("ELADomainGroupDetails", "DOMAIN_ID"), domainID, 0);
        // The OU part is built by the request handler over this table's OBJECTROOT_DN column and
        // AND-ed onto the domain match.
        return criteria.and(requestHandler.getSQLOUFilterCriteria("ELADomainGroupDetails","OBJECTROOT_DN"));
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ELADomainGroupDetails","NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // The default sort is on the same NAME column that search defaults to.
        return new SortColumn(Column.getColumn("ELADomainGroupDetails","NAME"),true);
    }
}
