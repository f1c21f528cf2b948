/*
 * Provides the ApplicationUtilAdapter behaviour for application log sources. getAppCriteria limits
 * queries on ELAConfiguredLogFormats.DEVICE_ID to the devices the requesting user may see.
 * getLastMsgTime reads the end time of the import-audit row that sorts first for the matching
 * formats. The collector methods return fixed values or do nothing, and no method keeps state.
 */
package com.calvodex.ela.server.logsource.application.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.application.adapters.ApplicationUtilAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OPApplicationUtilImpl implements ApplicationUtilAdapter {

    @Override
    public Criteria getAppCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, Criteria criteria) {
        String DEVICE_ID = "DEVICE_ID";
        Criteria appCriteria = null;
        if (tableRequestHandler.containsParameter(DEVICE_ID)) {
            Set<Object> set = new HashSet<>(tableRequestHandler.getCustomValues(DEVICE_ID, "ELAConfiguredLogFormats", "DEVICE_ID", true));
            // The requested ids go through getResolvedDeviceList, and the criteria uses the set it
            // returns rather than the raw request values.
            Set<Object> resolved = DelegationUtil.getResolvedDeviceList(set, requestHandler);
            appCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), resolved.toArray(new Object[resolved.size()]), 8);
        } else if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
            Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(requestHandler.getRequest().getSession());
            Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
            // Only a Set stored under HOSTID is used; a missing map, a missing key or any other
            // type falls through to the full-access check.
            if (checkThis != null && (checkThis instanceof Set)) {
                Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set<Object>) checkThis, requestHandler);
                appCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevice.toArray(new Object[allowedDevice.size()]), 8);
            } else if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)) {
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(requestHandler);
                appCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), 8);
            }
        } else if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)) {
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(requestHandler);
            appCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), 8);
        }
        // With no incoming criteria, the device criteria is returned as is, which is null when no
        // filter was built; otherwise the two are joined with and.
        return criteria == null ? appCriteria : criteria.and(appCriteria);
    }

    @Override
    public String getLastMsgTime(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        // Links each configured format to its import source on FORMAT_CONFIG_ID equal to APP_ID,
        // then to that source's audit rows on SOURCE_ID.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAImportSourceConfigurations", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APP_ID"}, 1));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1));
        SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit", "AUDIT_ID"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty() && dataObject.containsTable("ELAImportLogAudit")) {
            Iterator iterator = dataObject.getRows("ELAImportLogAudit");
            if (iterator.hasNext()) {
                Row importAuditRow = (Row) iterator.next();
                // If the first audit row lacks LOG_END_TIME, the method returns null without
                // checking later rows; otherwise the millisecond value is formatted with the
                // display date format.
                if (importAuditRow.get("LOG_END_TIME") != null) {
                    long lastMsgTime = (long) importAuditRow.get("LOG_END_TIME");
                    return DateFormatUtil.convertTimeStampToDate(lastMsgTime, DateFormatUtil.getDisplayDateformat());
                }
            }
        }
        // Null also covers an empty result or one with no audit rows.
        return null;
    }

    @Override
    public Long getAvailableCollectors(Long collectorId) {
        // Always returns null, so no alternative collector is offered.
        return null;
    }

    @Override
    public boolean isCollectorLive(Long collectorId) {
        // Always reports the collector as not live.
        return false;
    }

    @Override
    public void handleCollectorChange(Long collectorID, Long deviceID, LCPlatforms platform) {
    }

    @Override
    public void notifyAgents(Long deviceID, Long oldColId, Long newColId) {
    }

    @Override
    public DataObject getCategoriesToDeviceDO(Long... reportId) {
        // Returns null whatever report ids are passed.
        return null;
    }

}
