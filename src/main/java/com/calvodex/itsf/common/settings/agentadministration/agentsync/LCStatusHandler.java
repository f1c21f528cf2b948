/*
 * Writes collector status changes to the database through DataBaseReqestProcessor, in
 * ELALogCollectors for registered collectors and ITSPendingCollectors for pending ones. Updates to
 * ELALogCollectors are each followed by a push notification, and all but
 * updateCollectorStatusAndError also run the post action updateCollectorStatusAction with the
 * collector id and status. Pending-collector updates only write the table. The overloads that take
 * an error code or install type build a column map and hand it to the map overload, which does the
 * write, notification and post action.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LCStatusHandler {
	/**
	 * \desc To update LC status in bulk
	 */
	public static void updateCollectorStatus(List<LCDetails> collectorDetails , LCStatus status)  throws DataAccessException {
		// Each collector gets its own update, notification and post action; if one throws
		// DataAccessException, the collectors after it in the list are not updated.
		for (LCDetails lcdetails : collectorDetails) {
			updateCollectorStatus(lcdetails, status);
		}
	}
	/**
	 * \desc To update LC status
	 */
	public static void updateCollectorStatus(LCDetails lcdetails , LCStatus status) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), lcdetails.getCollector_id(), QueryConstants.EQUAL);
		DataBaseReqestProcessor.executeUpdateQuery("ELALogCollectors", "STATUS",  status.getStatus(), criteria);
		// Runs only after the update returns, so a failed write throws before any notification or
		// post action.
		ImplProvider.getNotificationImpl().sendPushNotification();
		ImplProvider.getPostActionsImpl().updateCollectorStatusAction(lcdetails.getCollector_id(), status);
	}
	/**
	 * \desc To update the pending collector status in bulk
	 */
	public static void updatePendingCollectorStatus(LCStatus status , JSONArray collectorIds) throws Exception {
		// Matches every pending row whose id is in the JSON array, after JSONUtil.toLongArray
		// turns it into a long array.
		Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "PENDING_COLLECTOR_ID"), JSONUtil.toLongArray(collectorIds), QueryConstants.IN);
		DataBaseReqestProcessor.executeUpdateQuery("ITSPendingCollectors", "STATUS",  status.getStatus(), criteria);
	}
	/**
	 * \desc To update all the pending status 
	 */
	public static void updateAllPendingCollectorStatus(LCStatus status ) throws Exception {
		// Passes a null criteria where updatePendingCollectorStatus passes an id filter.
		DataBaseReqestProcessor.executeUpdateQuery("ITSPendingCollectors", "STATUS",  status.getStatus(), null);
	}
	/**
	 * \desc To update LC status and Error code
	 */
	public static void updateCollectorStatus(LCDetails lcdetails , LCStatus status , Long errorcode)  throws DataAccessException {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("STATUS", status.getStatus());
		// A null error code leaves ERROR_CODE out of the map, so only STATUS is written.
		if(errorcode != null) {
			details.put("ERROR_CODE", errorcode);
		}
		updateCollectorStatus(lcdetails, details);
	}
	public static void updateCollectorStatusAndError(Long coldID , LCStatus status)  throws DataAccessException {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("STATUS", status.getStatus());
		// The error code comes from the status itself, and no post action is run afterwards.
		details.put("ERROR_CODE", status.getErrorCode());
		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), coldID, QueryConstants.EQUAL);
		DataBaseReqestProcessor.executeUpdateQuery("ELALogCollectors", details, criteria);
		ImplProvider.getNotificationImpl().sendPushNotification();
	}
	/**
	 * \desc To update LC status,Error and LC installed type
	 */
	public static void updateCollectorStatus(LCDetails lcdetails , LCStatus status , Long errorcode ,Integer installType) throws DataAccessException {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("STATUS", status.getStatus());
		if(errorcode != null) {
			details.put("ERROR_CODE", errorcode);
		}
		// A null install type leaves INSTALL_TYPE out of the map.
		if(installType != null) {
			details.put("INSTALL_TYPE", installType);
		}
		updateCollectorStatus(lcdetails, details);
	}
	/**
	 * \desc To update the given LC column values
	 */
	public static void updateCollectorStatus(LCDetails lcdetails , Map<String, Object> details) throws DataAccessException {
		 Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), lcdetails.getCollector_id(), QueryConstants.EQUAL);
		 DataBaseReqestProcessor.executeUpdateQuery("ELALogCollectors", details, criteria);
		 ImplProvider.getNotificationImpl().sendPushNotification();
		 // The post action's status is read back from the map's STATUS entry, so callers building
		 // their own map must store STATUS as an Integer or the cast throws ClassCastException.
		 ImplProvider.getPostActionsImpl().updateCollectorStatusAction(lcdetails.getCollector_id(), LCStatus.getLogCollectorStatus((Integer)details.get("STATUS")));
	}
	/**
	 * \desc To update the LC status
	 */
	public static void updateLCStatus(Long colID ,String statusStr) throws DataAccessException {
		// A non-numeric string such as "abc" makes Integer.parseInt throw NumberFormatException;
		// "2" becomes 2 and is then mapped to a status.
		LCStatus status = LCStatus.getLogCollectorStatus(Integer.parseInt(statusStr));
		updateLCStatus(colID, status);
	}
	
	public static void updateLCStatus(Long colID ,LCStatus status) throws DataAccessException {
		 Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, QueryConstants.EQUAL);
		 DataBaseReqestProcessor.executeUpdateQuery("ELALogCollectors", "STATUS",  status.getStatus(), criteria);
		 ImplProvider.getNotificationImpl().sendPushNotification();
		 ImplProvider.getPostActionsImpl().updateCollectorStatusAction(colID,status);
	}
}
