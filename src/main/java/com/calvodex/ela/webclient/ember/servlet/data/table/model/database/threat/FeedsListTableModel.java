/*
 * Drives the threat feeds table. Default criteria pick feeds either by an explicit FEED_ID list or
 * by owning server, optionally narrowed by enabled state, and rows sort by feed name. Unless the
 * request carries PARTIAL, postAction also counts all feeds and enabled feeds for SERVER_ID and
 * adds both counts to the response.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.threat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class FeedsListTableModel extends BaseClientDBTableModel {
    
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler) {
        Criteria criteria = null;
        // FEED_ID takes precedence; when it is present, SERVER_ID and IS_ENABLED are ignored. The
        // values returned by getCustomValues form one criteria with comparator 8 on FEEDS_ID.
        if(requestHandler.containsParameter("FEED_ID")) {
            List<?> feedIds;
            feedIds= requestHandler.getCustomValues("FEED_ID", "ThreatFeeds", "FEEDS_ID", true);
            criteria= new Criteria(Column.getColumn("ThreatFeeds", "FEEDS_ID"), feedIds.toArray(new Object[feedIds.size()]), 8);
        }
        else if(requestHandler.containsParameter("SERVER_ID")) {
            try {
                criteria= new Criteria(Column.getColumn("ThreatServers", "ID"), requestHandler.getLong("SERVER_ID"), 0);
                // IS_ENABLED is ANDed onto the server criteria. If reading it fails, the
                // server-only criteria built just above is still returned, whereas a bad SERVER_ID
                // leaves null.
                if(requestHandler.containsParameter("IS_ENABLED")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "IS_FEED_ENABLED"), requestHandler.getBoolean("IS_ENABLED"), 0));
                }
            }
            catch (BaseStatusCode baseStatusCode) {
                Logger.getLogger(FeedsListTableModel.class.getName()).log(Level.SEVERE,"Invalid Parameters:", baseStatusCode);
            }
        }
        else {
            // With neither parameter, the method logs and returns null.
            Logger.getLogger(FeedsListTableModel.class.getName()).log(Level.SEVERE,"Invalid Parameters: ServerId does not exist");
        }
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ThreatFeeds", "NAME"), true);
    }

    @Override
    protected void postAction(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Only the presence of PARTIAL matters, not its value.
        boolean partial = requestHandler.containsParameter("PARTIAL");
        if(!partial) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID").count());
            // Counts FEEDS_ID over ThreatServers joined to ThreatFeeds on ID = SERVER_ID with join
            // type 2. Unlike getDefaultCriteria, a missing or bad SERVER_ID here throws
            // BaseStatusCode to the caller.
            selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), requestHandler.getLong("SERVER_ID"), 0);
            selectQuery.setCriteria(criteria);
            Long allFeedsCount = DBUtil.getTotalCount(selectQuery);
            // The same query object is reused, with its criteria replaced by the server filter
            // ANDed with IS_FEED_ENABLED true. The second count is therefore a subset of the
            // first, for example 12 feeds with 5 enabled.
            criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "IS_FEED_ENABLED"), true, 0));
            selectQuery.setCriteria(criteria);
            Long enabledCount = DBUtil.getTotalCount(selectQuery);
            try {
                responseBuilder.addKeyPair("enabledCount", enabledCount);
                responseBuilder.addKeyPair("allFeedsCount", allFeedsCount);
            }
            catch(JSONException e) {
                // A failure adding either count surfaces as status code 7429.
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
        }
    }
}
