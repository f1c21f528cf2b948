/*
 * Bridges the agent-sync update adapter to the LCUpdateRequestManager singleton, forwarding
 * per-device, per-category and modified-data updates. An IllegalAccessException from the manager
 * is printed and not rethrown, so callers of these methods do not see it. The class also starts an
 * LCUpdateTask on request and passes collector update triggers to RLCBaseCommandHandler.
 */
package com.calvodex.ela.server.logcollection.logcollector.impl;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.logcollection.logcollector.LCUpdateTask;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCBaseCommandHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.LCUpdateAdapter;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.HashSet;

public class OPLCUpdateImpl implements LCUpdateAdapter{

	@Override
	public void handleUpdateRequest(Long deviceID, LCModifiedOperation lcOperation, LCModifiedCategory lcCategory) {
		try {
			LCUpdateRequestManager.getInstance().handleUpdateRequest(deviceID, lcOperation, lcCategory);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleUpdateRequest(Long deviceIDArr[], LCModifiedOperation lcOperation, LCModifiedCategory lcCategory) {
		
	}

	@Override
	public void handleUpdateRequest(LCModifiedData modifiedData) {
		try {
			LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void handleFilterSyncUpdateRequest(HashSet<Long> filterSet, LCModifiedOperation lcOperation)
			throws DataAccessException {
		try {
			// Each filter ID is sent as its own FILTER-category request with the same operation.
			// An empty set sends nothing. An IllegalAccessException ends the loop, so later IDs
			// are not sent.
			for(Long filterId : filterSet) {
				LCUpdateRequestManager.getInstance().handleUpdateRequest(filterId, lcOperation, LCModifiedCategory.FILTER);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call creates and starts a new LCUpdateTask.
	 */
	public void startLCUpdatetask() {
		(new LCUpdateTask()).start();
	}

	@Override
	public void triggerCollectorUpdateRequest(Long collectorID) {
		try {
			// Any exception from the trigger is printed and swallowed.
			RLCBaseCommandHandler.triggerCollectorUpdateRequest(collectorID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
