/*
 * Builds the collection settings for one host from a single database read: it widens the caller's
 * query to include HostDetails, fetches it, and copies values from the rows into a new
 * JDKCollectorConfigInfo. The credential and the node record are resolved through their handlers.
 * VCenterLogCollector calls it once per run.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.esxi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.jdk.JDKCollectorConfigInfo;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;

import org.json.JSONException;

public class ESXICollectorUtil {

    public static JDKCollectorConfigInfo getLogCollectionInfoFromDeviceTable(SelectQuery baseQuery) throws DataAccessException, JSONException {

        // Joins HostDetails on HOST_ID and selects all of its columns, so the device details row
        // is in the result; the base query must already cover the other tables read below.
        baseQuery.addJoin(new Join("Hosts","HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"},2));
        baseQuery.addSelectColumn(Column.getColumn("HostDetails","*"));

        DataObject dobj = PersistenceDBUtil.getPersistence().get(baseQuery);
        // With no matching rows the method returns null instead of a partial config, and callers
        // such as fetchVCenterLogs check for that.
        if(dobj.isEmpty()){
            return null;
        }
        Row configuredCollectionRow = dobj.getRow("ELAConfiguredLogCollection");
        Row configuredFormatRow = dobj.getRow("ELAConfiguredLogFormats");
        Row deviceDetails = dobj.getRow("HostDetails");
        Row nodeInfo = dobj.getRow("ELANetworkNodeInfo");

        JDKCollectorConfigInfo info = new JDKCollectorConfigInfo();

        info.setConfigRow(deviceDetails);
        info.setDeviceName((String) nodeInfo.get("NAME"));
        info.setCollectorID((Long) configuredCollectionRow.get("COLLECTOR_ID"));
        info.setDeviceID((Long) configuredFormatRow.get("DEVICE_ID"));
        info.setFormatID((Long) configuredFormatRow.get("FORMAT_ID"));
        info.setStoreID((Long) configuredCollectionRow.get("COLLECTOR_ID")); /* STORE ID --> COLLECTOR ID */

        // A credential id on the host details row takes precedence; without one, the handler
        // searches the whole fetched DataObject for a credential.
        if(deviceDetails.get("CREDENTIAL_ID")!=null) {
            info.setCredential(HostCredentialHandler.getADSCredential((Long) deviceDetails.get("CREDENTIAL_ID")));
        }else {
            info.setCredential(HostCredentialHandler.findCredential(dobj));
        }
        info.setNodeInfo(NodeCacheHandler.getNetworkNodeInfoRecord(nodeInfo));
        return info;
    }
}
