/*
 * Builds the default filter for tables of host groups and their hosts, sorted by group name and
 * searched by host name. getDefaultCriteria starts with an access restriction. An explicit
 * GROUP_ID parameter wins; otherwise delegation data limits HostGroup.ID to the allowed groups,
 * unless the user has full data access. Optional request flags then AND in device-type,
 * discovered-MySQL and user-filter conditions. checkISAllowedAccess separately checks any
 * requested GROUP_ID against the groups delegated to the user.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.DeviceTableFilterUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GroupBasedTableModel extends BaseClientDBTableModel {

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, EmberTableRequestHandler tableRequestHandler) {
        return Column.getColumn("Hosts", "NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("HostGroup", "NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // This stays null when no restriction applies, so each later step checks for null before
        // calling and().
        Criteria criteria = null;
        if (requestHandler.containsParameter("GROUP_ID")) {
            // An explicit GROUP_ID replaces the delegation checks below instead of being combined
            // with them. checkISAllowedAccess is where those ids are checked against delegation.
            criteria = requestHandler.getSQLCustomCriteria("GROUP_ID", "HostGroup", "ID", true);
        }
        else if(ServerDetailsBean.getInstance().isDistributedSetup() && !(ServerDetailsBean.getInstance().isAdminServer())) {

            // On a distributed, non-admin server, an admin-server access map in the session takes
            // precedence over the local delegation lookup.
            String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");

            if (adminServerID != null) {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());

                Object checkThis = accessMap != null ? accessMap.get("GROUPID") : null;
                // A GROUPID entry that is a Set is resolved to concrete group ids. A missing
                // entry, or one of another type, falls back to the full-data-access check.
                if (checkThis != null && checkThis instanceof Set) {
                    Set<Object> allowedGroups    = DelegationUtil.getResolvedGroupsList((Set) checkThis, elarequestHandler);
                    // If the resolved set is empty, the id array is empty and the criterion is
                    // built with no ids.
                    criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(new Long[allowedGroups.size()]), 8);
                }
                else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                    Set<Long> allowedGroups = DelegationUtil.getAllAllowedGroups(elarequestHandler);
                    criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(new Long[allowedGroups.size()]), 8);
                }
            }
            else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                Set<Long> allowedGroups = DelegationUtil.getAllAllowedGroups(elarequestHandler);
                criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(new Long[allowedGroups.size()]), 8);
            }
        }
        else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
            Set<Long> allowedGroups = DelegationUtil.getAllAllowedGroups(elarequestHandler);
            criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(new Long[allowedGroups.size()]), 8);
        }

        // The Windows, Unix and extended-application Windows types are OR-ed together. That group
        // is then AND-ed with any access criterion, so access limits stay in force.
        if (requestHandler.getOptBoolean("WINDOWS_AND_UNIX_ONLY")) {
            Criteria deviceTypeCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
            deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNIX.getCategoryName(), 0));
            deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), 0));
            if (criteria == null) criteria = deviceTypeCrit;
            else criteria = criteria.and(deviceTypeCrit);
        }

        if (requestHandler.getOptBoolean("IGNORE_DISCOVERED_MYSQL_SERVERS")) {
            try {
                // Discovered instances are excluded only when the discovery status code differs
                // from 1. Exceptions are printed, and the query goes ahead without this filter.
                if(MySQLDiscoveryHandler.getInstatnce().getMySQLDiscoveryStatus().getOrgStatusCode() != 1L) {
                    Set<String> discoveredInstances = MySQLUtil.getAllDiscoveredInstances();
                    if(discoveredInstances != null && !discoveredInstances.isEmpty()) {
                        Criteria mysqlCriteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), discoveredInstances.toArray(), 9);
                        if(criteria == null) {
                            criteria = mysqlCriteria;
                        }
                        else {
                            criteria = criteria.and(mysqlCriteria);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestHandler.containsParameter("FILTER_ID")) {
            try {
                // FILTER_ID must hold a JSONObject. A cast failure, or a failure in any helper, is
                // printed and leaves criteria as it was after the last completed step.
                JSONObject filters = (JSONObject) requestHandler.getObject("FILTER_ID");
                criteria = DeviceTableFilterUtil.addSubTypeFilterCriteria(filters, criteria);
                criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                // The TYPE filter is mapped to HostDetails.TYPE, matching the TYPE string filter
                // declared in GroupBasedTableStructureModel.
                criteria = addFilterCriteria(filters, "TYPE", "HostDetails", "TYPE", criteria);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return criteria;
    }

    @Override
    protected boolean checkISAllowedAccess(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        if (super.checkISAllowedAccess(elarequestHandler, requestHandler)) {
            Object groupID = requestHandler.getOptObject("GROUP_ID", null);
            // A missing or empty GROUP_ID means the table is not scoped to particular groups, so
            // the base access check alone decides.
            if (groupID == null || "".equals(groupID.toString())) {
                return true;
            }
            // GROUP_ID is split on commas into Long values, so several groups are checked in one
            // isGroupDelegated call.
            Long[] deviceIds = StringUtil.stringToLongArray(groupID.toString(), ",");
            return DelegationUtil.isGroupDelegated(elarequestHandler, deviceIds);
        }
        return false;
    }

}
