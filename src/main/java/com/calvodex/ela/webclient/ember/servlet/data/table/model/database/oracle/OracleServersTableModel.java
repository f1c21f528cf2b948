/*
 * Builds the query and filter for a table of Oracle log sources. getDefaultSelectQuery joins
 * application resources to their format, host and host-detail rows and selects ids, host display
 * name, syslog port, type and last-message times. getDefaultCriteria keeps rows whose format
 * description is "oracle Logs" and, unless the user has full data access, limits them to the hosts
 * that user may see. getDefaultSortColumn orders rows by host display name. The three overrides
 * share no fields.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.oracle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * Class used to create Query for fetching servers from Database.
 */
public class OracleServersTableModel extends ClientTableDBModel {



    @Override
    public SelectQuery getDefaultSelectQuery(){

        // AppResources names its host key HOSTID while Hosts and HostDetails use HOST_ID, so this
        // array serves both sides of the Hosts-to-HostDetails join and only the right side of the
        // AppResources join.
        String[] hostID ={"HOST_ID"};

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppResources"));
        // All three joins are inner joins, so a resource with no matching format, host or
        // host-detail row is left out of the table.
        selectQuery.addJoin(new Join("AppResources" , "FormatDetails" , new String[]{"FORMATID"}, new String[]{"FORMATID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppResources" , "Hosts" , new String[]{"HOSTID"}, hostID,Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts" , "HostDetails" , hostID, hostID,Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("AppResources", "APPID"));
        selectQuery.addSelectColumn(Column.getColumn("FormatDetails", "FORMATID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));

        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SYSLOG_PORT"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID"));
        // Both the host-level LAST_MSG_TIME and the resource-level LAST_MESSAGE_TIME are selected,
        // so each row carries both timestamps.
        selectQuery.addSelectColumn(Column.getColumn("AppResources", "LAST_MESSAGE_TIME"));//No I18N
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(final ClientRequestHandler clientRequestHandler,
                                          final ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Restricting to Oracle log sources the user is allowed to access
            com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler emberClientRequestHandler = null;
            try {
                // Wraps the framework request and response in the ember handler, which gives
                // session access and is the handler type the DelegationUtil checks below take.
                emberClientRequestHandler = new com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler(clientRequestHandler.getRequest(),clientRequestHandler.getResponse());
            } catch (ServletException e) {
                e.printStackTrace();
            }
            // The base filter matches the format description text exactly, so only resources whose
            // format is described as "oracle Logs" qualify before any host restriction is added.
            Criteria criteria = new Criteria(Column.getColumn("FormatDetails", "FORMATDESC"), "oracle Logs", QueryConstants.EQUAL);
            // On a distributed setup that is not the admin server, host access can come from a
            // session attribute; otherwise only the full-data-access check in the else branch
            // applies.
            if(ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
                String adminServerID = (String) emberClientRequestHandler.getSessionAttribute("adminServerAccessMap");
                if(adminServerID != null) {
                    // The access map is read from the session, and its HOSTID entry is used only
                    // when it is a Set.
                    Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(emberClientRequestHandler.getSession());
                    Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
                    if (checkThis != null && checkThis instanceof Set) {
                        Set<Object> allowedDevice =  DelegationUtil.getResolvedDeviceList((Set) checkThis, emberClientRequestHandler);
                        // Resolves the session's host set and ANDs an IN filter on
                        // AppResources.HOSTID; for a resolved set {101, 102} the filter becomes
                        // FORMATDESC = 'oracle Logs' AND HOSTID IN (101, 102).
                        criteria = criteria.and(new Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevice.toArray(new Object[allowedDevice.size()]), QueryConstants.IN));
                    } else {
                        // Without a usable host set in the session, this falls back to the same
                        // rule as the other branches: users with full data access see every Oracle
                        // source, others only their allowed devices.
                        if (!DelegationUtil.checkItHasFullDataAccess(emberClientRequestHandler) ) {
                            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(emberClientRequestHandler);
                            criteria = criteria.and(new Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), QueryConstants.IN));
                        }
                    }
                } else{
                    // No adminServerAccessMap attribute in the session, so access is decided by
                    // the user's delegation alone.
                    if (!DelegationUtil.checkItHasFullDataAccess(emberClientRequestHandler) ) {
                        Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(emberClientRequestHandler);
                        criteria = criteria.and(new Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), QueryConstants.IN));
                    }
                }



            } else {
                        // Non-distributed setups and the admin server use only the delegation
                        // check, with no session-based host set.
                        if (!DelegationUtil.checkItHasFullDataAccess(emberClientRequestHandler) ) {
                            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(emberClientRequestHandler);
                            criteria = criteria.and(new Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), QueryConstants.IN));
                        }
            }


        return criteria;
    }
    protected SortColumn getDefaultSortColumn(final ClientRequestHandler clientRequestHandler,
                                              final ClientTableDBRequestHandler tableRequestHandler) {
        // Rows are ordered by the host display name, with true passed as the ordering flag.
        return new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true);
    }
}
