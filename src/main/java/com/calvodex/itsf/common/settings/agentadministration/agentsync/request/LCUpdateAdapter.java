/*
 * Declares the entry points that implementations provide for acting on modifications. These are
 * update requests for one device ID, for an array of device IDs or for a whole LCModifiedData
 * record, and a filter-sync request for a set of device IDs that may throw DataAccessException. It
 * also covers starting the update task and triggering an update for one collector ID.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.request;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.HashSet;

public interface LCUpdateAdapter {

    void handleUpdateRequest(Long deviceId, LCModifiedOperation operation, LCModifiedCategory category);
    void handleUpdateRequest(Long[] deviceIdList, LCModifiedOperation operation, LCModifiedCategory category);
    void handleUpdateRequest(LCModifiedData modifiedData);
    void handleFilterSyncUpdateRequest(HashSet<Long> deviceIdList, LCModifiedOperation operation) throws DataAccessException;
    void startLCUpdatetask();
    void triggerCollectorUpdateRequest(Long collectorId);

}
