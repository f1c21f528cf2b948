/*
 * Builds read-only snapshots of configured devices from persisted rows. A host row supplies the
 * ID, the sync flag and the source product, and its linked network-node row supplies the identity.
 * The bulk loader and the single-ID lookup both fetch rows through the persistence layer and pass
 * each host/node pair to the two-row factory. Because the constructor is private, that factory is
 * the only place instances are created.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DeviceInfo {

    private NetworkNodeInfo deviceIdentity = null;
    private Long deviceID = null;
    private List<Long> configuredLogFormat = null;
    private boolean isSynced = false;
    private String sourceProduct = null;

    //Constructor
    private DeviceInfo() {

    }

    /**
     * Loads every row of the three tables in one call with no criteria, then matches each host to
     * its node row by NODE_INFO_ID within that in-memory result. A host with no matching node row
     * makes the factory return null, and that null goes into the set. The class defines no equals
     * or hashCode, so the set keeps one entry per instance.
     */
    public static Set<DeviceInfo> getConfiguredDeviceInfo() throws DataAccessException {
        Set<DeviceInfo> deviceInfoSet = new HashSet<>();
        List<String> tableList = Arrays.asList("Hosts", "ELAConfiguredLogFormats", "ELANetworkNodeInfo");
        DataObject dobj = PersistenceHandler.getPersistence().get(tableList, (Criteria) null);
        Iterator<?> itr = dobj.getRows("Hosts");
        while (itr.hasNext()) {
            Row deviceRow = (Row) itr.next();
            Criteria nodeInfoCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), deviceRow.get("NODE_INFO_ID"), QueryConstants.EQUAL);
            Row nodeInfoRow = dobj.getRow("ELANetworkNodeInfo", nodeInfoCriteria);
            deviceInfoSet.add(get(deviceRow, nodeInfoRow));
        }
        return deviceInfoSet;
    }

    /**
     * Fetches the host with this HOST_ID together with its related node rows. Returns null when
     * nothing matches; otherwise pairs the first host row with the first node row.
     */
    public static DeviceInfo get(Long deviceID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceID, QueryConstants.EQUAL);
        DataObject dobj = PersistenceHandler.getPersistence().get(Arrays.asList("Hosts", "ELANetworkNodeInfo"), criteria);
        if (!dobj.isEmpty()) {
            Row deviceRow = dobj.getFirstRow("Hosts");
            return get(deviceRow, dobj.getFirstRow("ELANetworkNodeInfo"));
        }
        return null;
    }

    /**
     * Returns null unless both rows are given. ISSYNCED must be non-null, because unboxing a null
     * Boolean into setSynced throws NullPointerException.
     */
    public static DeviceInfo get(Row deviceRow, Row nodeInfoRow) throws DataAccessException {
        if (deviceRow != null && nodeInfoRow != null) {
            DeviceInfo info = new DeviceInfo();
            info.setDeviceID((Long) deviceRow.get("HOST_ID"));
            info.setDeviceIdentity(NodeCacheHandler.getNetworkNodeInfoRecord(nodeInfoRow));
            info.setSynced((Boolean) deviceRow.get("ISSYNCED"));
            info.setSourceProduct((String) deviceRow.get("SOURCE_PRODUCT"));
            return info;
        }
        return null;
    }

    public NetworkNodeInfo getDeviceIdentity() {
        return deviceIdentity;
    }

    private void setDeviceIdentity(NetworkNodeInfo deviceIdentity) {
        this.deviceIdentity = deviceIdentity;
    }

    public static DeviceInfo get(String deviceIdentity) {
        return null;
    }

    public Long getDeviceID() {
        return deviceID;
    }

    private void setDeviceID(Long deviceID) {
        this.deviceID = deviceID;
    }

    public List<Long> getConfiguredLogFormat() {
        return this.configuredLogFormat;
    }

    private void setConfiguredLogFormat(List<Long> configuredLogFormat) {
        this.configuredLogFormat = configuredLogFormat;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    public String getSourceProduct() {
        return sourceProduct;
    }

    public void setSourceProduct(String sourceProduct) {
        this.sourceProduct = sourceProduct;
    }
}
