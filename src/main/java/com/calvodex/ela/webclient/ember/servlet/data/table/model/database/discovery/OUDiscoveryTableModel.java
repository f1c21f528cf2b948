/*
 * Serves the table of organizational units and containers discovered in one domain. preAction puts
 * the domain's OU discovery status on the response. getFilterCriteria keeps
 * ELAOuContainerGeneralDetails rows for the requested DOMAIN_ID within the request's OU filter.
 * Search and sort default to the NAME column. It follows the same pattern as the group and user
 * models, differing in table and status code.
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

public class OUDiscoveryTableModel extends BaseClientDBTableModel {

    @Override
    protected void preAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        // The status comes from DomainHandler with the fixed codes 1 and 7, the domain id and the
        // client's locale.
        responseBuilder.setStatus(DomainHandler.getObjectsDiscoveryStatus(1, 7, domainID, elarequestHandler.getLocale()));
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        Long domainID    = requestHandler.getLong("DOMAIN_ID");
        Criteria criteria      = new Criteria(Column.getColumn("ELAOuContainerGeneralDetails","DOMAIN_ID"), domainID, 0);
        // The request handler builds the OU filter over OBJECTROOT_DN, and it is AND-ed with the
        // domain match.
        return criteria.and(requestHandler.getSQLOUFilterCriteria("ELAOuContainerGeneralDetails","OBJECTROOT_DN"));
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ELAOuContainerGeneralDetails","NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Sort and search both default to NAME.
        return new SortColumn(Column.getColumn("ELAOuContainerGeneralDetails","NAME"),true);
    }
}
