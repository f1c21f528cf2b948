/*
 * Implements HostDBAdapter without holding state of its own. Most host-cache, deletion, update and
 * filter calls are forwarded unchanged to static HostDBHandler methods. Distributed-server
 * questions are passed to DistributedSystemProperties and ManagedServerSyncScheduler. A few
 * methods answer locally: IP refresh, the decommission flag on a mapping row and its matching
 * criteria, and device log lines.
 */
package com.adventnet.sa.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.CustomAlertProfile;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.ManagedServerSyncScheduler;
import com.calvodex.itsf.common.util.HostDBAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class OPHostDBImpl implements HostDBAdapter{

    public boolean addOrUpdateHostsCache(DataObject dobj) {
        return HostDBHandler.addOrUpdateHostsCache(dobj);
    }

    public void synchronizeNow(String s) {
        HostDBHandler.synchronizeNow(s);
    }

    public DataObject getDeleteDataObject(String hostIds, boolean... forceDecomission) throws Exception {
        return HostDBHandler.getDeleteDataObject(hostIds, forceDecomission);
    }

    @Override
    public DataObject getDeleteDataObject(Long[] hostIds, boolean... forceDecomission) throws Exception {
         return HostDBHandler.getDeleteDataObject(hostIds, forceDecomission);
    }

    public void updateHost(DataObject normalDevice, Row row, Integer integer, boolean... multiple) throws Exception {
        HostDBHandler.updateHost(normalDevice, row, integer, multiple);
    }

    public boolean updateHostTypeInHostsCache(String type, long deviceid) throws DataAccessException {
        return HostDBHandler.updateHostTypeInHostsCache(type, deviceid);
    }

    public JSONArray getFilterForDevice(Long deviceId) throws DataAccessException, JSONException {
        return HostDBHandler.getFilterForDevice(deviceId);
    }

    public void syncDeviceAllocation() {
        // Starts an immediate managed-server sync, tagged as a device-allocation request.
        ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
    }

    public boolean isManagedServer() {
        return DistributedSystemProperties.getInstance().isManagedServer();
    }

    @Override
    public boolean isIpRefreshNeeded() {
        // Returns true unconditionally, so callers are always told an IP refresh is needed.
        return true;
    }
    
    @Override
    public void updateMappingRowForDecommission(Row row , long domainId){
        // domainId is not read; only IS_DECOMMISSIONED is set on the given row, and nothing here
        // saves the row.
        row.set("IS_DECOMMISSIONED", Boolean.TRUE);
    }
    
    @Override
    public  Criteria getDecommissionedCriteriaForMapTable(){
        // Selects map rows whose IS_DECOMMISSIONED is true, the same flag
        // updateMappingRowForDecommission sets.
        return new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "IS_DECOMMISSIONED"), Boolean.TRUE, 0);
    }
    
    @Override
    public void deviceLogger(String loggerName, Level level, String methodName, String[] message) {
    	Logger logger = Logger.getLogger(loggerName);
    	StringBuilder logMessage = new StringBuilder(methodName);
    	for (String msg : message) {
    		// Each part is followed by " :" with no gap after methodName, so methodName "scan"
    		// with parts {"a","b"} logs "scana :b :".
    		logMessage.append(msg + " :");
        }
    	logger.log(level, logMessage.toString());
    }

	@Override
	public void populateHostToGroupMap() {
		CustomAlertProfile.populateHostToGroupMap();
		
	}
}
