/*
 * Serves the table of users discovered in one domain. preAction adds the domain's user discovery
 * status. getFilterCriteria keeps ELADomainUserDetails rows for the requested DOMAIN_ID inside the
 * request's OU filter. customizeSearchResults resolves the domain's flat name and queries AaaLogin
 * rows under that DOMAINNAME. It then passes the page's rows and that query to
 * CommonUtil.findConflictOverDiscoveryObject. If that step throws, the rows are returned
 * unchanged.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDiscoveryTableModel extends BaseClientDBTableModel {

    @Override
    protected void preAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long domainID = requestHandler.getLong("DOMAIN_ID");
        // Same DomainHandler call as the group and OU models, with the fixed codes 1 and 101.
        responseBuilder.setStatus(DomainHandler.getObjectsDiscoveryStatus(1, 101, domainID, elarequestHandler.getLocale()));
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long domainID   = requestHandler.getLong("DOMAIN_ID");
        try {
            // Domain details come back as JSON from ADSDomainHandler. If the call returned null,
            // the next line would throw and fall into the catch below.
            JSONObject doaminDetails = ADSDomainHandler.getDomainDetailsFromID(domainID);
            // optString falls back to null when DOMAIN_FLAT_NAME is absent. The criterion then
            // compares DOMAINNAME with null instead of failing here.
            Criteria defaultCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), doaminDetails.optString("DOMAIN_FLAT_NAME", null), 0);

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            // Only LOGIN_ID, DOMAINNAME and NAME are selected from AaaLogin.
            query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin","DOMAINNAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
            query.setCriteria(defaultCriteria);

            Column condnColum = Column.getColumn("AaaLogin", "NAME");
            // Rows are keyed by ELADomainUserDetails_SAMACCOUNTNAME, not by the NAME column used
            // for search and sort. The helper also gets the NAME column name and AaaLogin.NAME.
            return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELADomainUserDetails_SAMACCOUNTNAME", "NAME", condnColum, query);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return resultJsonArray;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        Long domainID    = requestHandler.getLong("DOMAIN_ID");
        Criteria criteria      = new Criteria(Column.getColumn("ELADomainUserDetails", "DOMAIN_ID"), domainID, 0);
        // The OU filter from the request is built over OBJECTROOT_DN and AND-ed onto the domain
        // match.
        return criteria.and(requestHandler.getSQLOUFilterCriteria("ELADomainUserDetails","OBJECTROOT_DN"));
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ELADomainUserDetails","NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Sort and search both default to NAME.
        return new SortColumn(Column.getColumn("ELADomainUserDetails","NAME"),true);
    }
}
