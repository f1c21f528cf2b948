/*
 * Applies bulk settings to a list of devices in HostDetails, then queues a device update for each
 * id through the LC update implementation. Each update filters rows by host id plus a device type
 * rule, so the database change may cover fewer devices than the list, while the notification loop
 * covers every id. The syslog port and credential updates split non-AS400 hosts by whether
 * SYSLOG_PORT is set.
 */
package com.calvodex.itsf.common.settings.devicegroup.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceConfigUtil;

public  class ITSFExtendedDeviceActions {
    /**
     * Lowest accepted monitor interval; for a smaller value, such as 5, updateMonitorInterval does
     * nothing, with no error and no notification.
     */
    public static final long MIN_MONITORINTERVAL = 10;

    public static void updateMonitorInterval(Long[] deviceList, int monitorInterval) throws Exception {
        if (monitorInterval >= MIN_MONITORINTERVAL) {
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceList, QueryConstants.IN);
            Criteria type = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), QueryConstants.EQUAL);
            // The OR is built before it is joined to the host id criteria, so the update reads
            // HOST_ID IN list AND (TYPE is WINDOWS OR AS400).
            type = type.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AS400.getCategoryName(), QueryConstants.EQUAL));
            
            DataBaseReqestProcessor.executeUpdateQuery("HostDetails", "MON_INTERVAL", monitorInterval, criteria.and(type));
            for (Long deviceId : deviceList) {
                ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId, LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
            }
            // Receives the full device list, not only the Windows and AS400 rows changed above.
            AWSDataSourceHandler.updateDataSourcesInterval(deviceList,monitorInterval);
        }

    }

    /**
     * Writes nothing itself; it only queues a device update for each id.
     */
    public static void updateLogCollectionMode(Long[] deviceList) throws Exception {
        for (Long deviceId : deviceList) {
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId, LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
        }
    }

    public static void updateSysLogPort(Long[] deviceList, int syslogProt) throws Exception {
        // An invalid port throws status 9001 before any row is changed or any device is notified.
        if (!DeviceConfigUtil.isValidSyslogPort(syslogProt)) {
            BaseStatusCode bs = BaseStatusCode.getBaseStatusCode(9001);
            throw bs;

        }
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceList, QueryConstants.IN);
        Criteria type = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AS400.getCategoryName(),QueryConstants.NOT_EQUAL);
        // Only non-AS400 hosts that already have a syslog port get the new one; hosts with a null
        // port keep it null.
        type=type.and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, QueryConstants.NOT_EQUAL));
        DataBaseReqestProcessor.executeUpdateQuery("HostDetails", "SYSLOG_PORT", syslogProt, criteria.and(type));
        for (Long deviceId : deviceList) {
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId, LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
        }

    }

    public static void updateCredential(Long[] deviceList, HostCredential crd) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceList, QueryConstants.IN);
        Criteria type = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AS400.getCategoryName(), QueryConstants.NOT_EQUAL);
        // The opposite set to the syslog update: non-AS400 hosts whose SYSLOG_PORT is null.
        type=type.and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, QueryConstants.EQUAL));
        HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
        hostCredentialHandler.updateCredentialEntryForGroupHosts(crd, criteria.and(type));
        for (Long deviceId : deviceList) {
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId, LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
        }
    }

}
