/*
 * Changes FIM state for a batch of collectors given as a JSON array of IDs. Enabling and disabling
 * first rewrite LAST_COLLECTION_STATUS on every FIM collection row through changeStatus. Each
 * collector then gets a technician audit entry and an LCModifiedData update request. Deleting
 * removes auto-added notification devices, deletes FIM formats and agent rows through deleteFrom,
 * sends a DISABLE update and audit per collector, and uninstalls the Linux collectors in one
 * batch. getStatus reads the status of a single collector. None of the three batch methods reads
 * its platform argument.
 */
package com.calvodex.ela.server.fim.manage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ela.server.fim.constants.FIMConstants;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditActions;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditModules;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class FIMStatusManager

{
	/**
	 * The status update for all IDs is written in a single persistence call before the loop. If an
	 * audit or update request later throws, every status is already changed and the remaining
	 * collectors get no audit or update.
	 */
	public static void enableFIM(JSONArray collectorIDs, String platform)throws Exception
	{
		// IDs become strings for the IN criteria and are parsed back with Long.valueOf in the
		// loop. A non-numeric ID such as "abc" therefore throws NumberFormatException only after
		// the status rows were updated.
		String[] collectorIDStr = JSONUtil.toStringArray(collectorIDs);
		changeStatus(FIMConstants.ENABLE_FIM,collectorIDStr);
		for (String collectorId : collectorIDStr) {
			LCDetails lcDetails=ITSFLogCollectorUtil.getCollectorDetails(Long.valueOf(collectorId));
			new ELATechnicianAuditEntry(AuditModules.FIM,AuditActions.ENABLE,"AUDIT_ENABLE_FIM",lcDetails.getDeviceInfo().getDisplayname(),"ads.technician_audit.success.message").commitEntry();
			Long deviceId=ITSFLogCollectorUtil.getCollectorHostId(Long.valueOf(collectorId));
			// The update request is keyed by the collector's host device ID, and the collector ID
			// is attached separately.
			LCModifiedData modifiedData=new LCModifiedData(deviceId, LCModifiedCategory.FIM,LCModifiedOperation.ENABLE);
			modifiedData.setCollectorId(Long.valueOf(collectorId));
			LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
		}
	}
	/**
	 * Mirrors enableFIM, writing the DISABLED status and sending the DISABLE audit action and
	 * operation.
	 */
	public static void disableFIM(JSONArray collectorIDs, String platform)	throws Exception
	{
		String[] collectorIDStr = JSONUtil.toStringArray(collectorIDs);
		FIMStatusManager.changeStatus(FIMConstants.DISABLE_FIM, collectorIDStr);
		for (String collectorId : collectorIDStr) {
			LCDetails lcDetails=ITSFLogCollectorUtil.getCollectorDetails(Long.valueOf(collectorId));
			new ELATechnicianAuditEntry(AuditModules.FIM,AuditActions.DISABLE, "AUDIT_DISABLE_FIM",lcDetails.getDeviceInfo().getDisplayname(),"ads.technician_audit.success.message").commitEntry();
			Long deviceId=ITSFLogCollectorUtil.getCollectorHostId(Long.valueOf(collectorId));
			LCModifiedData modifiedData=new LCModifiedData(deviceId, LCModifiedCategory.FIM,LCModifiedOperation.DISABLE);
			modifiedData.setCollectorId(Long.valueOf(collectorId));
			LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);

		}

	}

	/**
	 * The order of steps is notification cleanup, then database deletes, then per-collector
	 * updates and audits, then the uninstall. Because deleteFrom runs the FIM format delete on
	 * every call, that delete runs again with the second table.
	 */
	public static void deleteFIM(JSONArray collectorIDs, String platform) throws Exception
	{
			String[] collectorIDStr = JSONUtil.toStringArray(collectorIDs);
			NotificationManager.getInstance().removeAutoAddedFIMDevice(collectorIDStr);
			// Deletes the collectors' FIM formats, then the rows of the named table whose AGENT_ID
			// is in the list.
			deleteFrom("FIM_AgentRequest", collectorIDStr);
			deleteFrom("FIM_AgentTemplateMapping", collectorIDStr);
		
				List<LCDetails> linuxFimList=new ArrayList<LCDetails>();
				for (String collectorId : collectorIDStr) {
					Long deviceId=ITSFLogCollectorUtil.getCollectorHostId(Long.valueOf(collectorId));
					// Deletion is announced to the collector with the DISABLE operation, the same
					// one disableFIM sends.
					LCModifiedData modifiedData=new LCModifiedData(deviceId, LCModifiedCategory.FIM,LCModifiedOperation.DISABLE);
					modifiedData.setCollectorId(Long.valueOf(collectorId));
					LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
					LCDetails lcDetails=ITSFLogCollectorUtil.getCollectorDetails(Long.valueOf(collectorId));
					new ELATechnicianAuditEntry(AuditModules.FIM,AuditActions.DELETE,"AUDIT_DELETE_FIM",lcDetails.getDeviceInfo().getDisplayname(),"ads.technician_audit.success.message").commitEntry();
					// Only collectors whose platform resolves to LINUX are collected. uninstall is
					// called once after the loop, even when the list is empty.
					if(LCPlatforms.getPlatform(lcDetails.getPlatForm()).equals(LCPlatforms.LINUX)){
						linuxFimList.add(lcDetails);
					}
				}
					RLCollectorHandler.getInstance().uninstall(linuxFimList);
	}
	/**
	 * Uses the same joins and FIM filter as changeStatus, for one collector. Returns
	 * LAST_COLLECTION_STATUS from the first matching row, or 0 when no row matches or any
	 * exception occurs (its stack trace is printed). OPFIMImpl.getFIMDetail treats any nonzero
	 * value as FIM being present.
	 */
	public static int getStatus(long collector_id)
	{
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
			selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			selectQuery.addJoin(new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },new String[] { "FORMAT_CONFIG_ID" },Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails", new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" },Join.INNER_JOIN));
			// The FORMAT_IDENTITY "FIM" filter keeps the collector's other log collections out of
			// the result.
			Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"),"FIM", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTOR_ID"),collector_id, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			Persistence persistence = PersistenceDBUtil.getPersistence();
			DataObject doo = persistence.get(selectQuery);
			if(doo.isEmpty())
			{
				return 0;
			}
			else
			{
				return (Integer)doo.getFirstValue("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}	
	}

	/**
	 * Loads every FIM collection row for the given collectors through an IN filter, sets the
	 * status on each and writes them all in one update. A collector without a FIM row is skipped
	 * without error.
	 */
	private static void changeStatus(boolean status,String[] agent_IdArr) throws Exception 
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },new String[] { "FORMAT_CONFIG_ID" },Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails", new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" },Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"),"FIM", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTOR_ID"),agent_IdArr, QueryConstants.IN));
		selectQuery.setCriteria(criteria);
		Persistence persistence = PersistenceDBUtil.getPersistence();
		DataObject doo = persistence.get(selectQuery);
		Iterator itr = doo.getRows("ELAConfiguredLogCollection");
		while(itr.hasNext())
		{
			Row hRow = (Row) itr.next();
			hRow.set("LAST_COLLECTION_STATUS",status?LogCollectionStatus.ENABLED.getStatus():LogCollectionStatus.DISABLED.getStatus());
			// Marks the row as changed in the DataObject so that persistence.update writes it.
			doo.updateRow(hRow);

		}
		persistence.update(doo);
	}

	/**
	 * The format delete ignores tableName and reaches COLLECTOR_ID by joining the format's device
	 * through Hosts and ELANetworkNodeInfo to ELALogCollectors. Only the second step uses
	 * tableName, fetching its rows by AGENT_ID.
	 */
	private static void deleteFrom(String tableName,String[] agent_IdArr) throws Exception 
	{

		DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
		deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" },new String[] { "HOST_ID" },Join.INNER_JOIN));
		deleteQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" },new String[] { "NODE_INFO_ID" },Join.INNER_JOIN));
		// Matches the node-info ID to the collector's MACHINE_IDENTITY, which ties a format's
		// device to the collector that owns it.
		deleteQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[] { "NODE_INFO_ID" },new String[] { "MACHINE_IDENTITY" },Join.INNER_JOIN));
		deleteQuery.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails", new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" },Join.INNER_JOIN));
		Criteria fimCriteria = new Criteria(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"),"FIM", QueryConstants.EQUAL);
		fimCriteria = fimCriteria.and(new Criteria(Column.getColumn("ELALogCollectors","COLLECTOR_ID"),agent_IdArr, QueryConstants.IN));
		deleteQuery.setCriteria(fimCriteria);

		Persistence persistence = PersistenceDBUtil.getPersistence();
		persistence.delete(deleteQuery);
		// Matched rows are deleted one at a time, each in its own delete call.
		DataObject doo = persistence.get(tableName,new Criteria(new Column(tableName,"AGENT_ID"),agent_IdArr, QueryConstants.IN));
		Iterator itr = doo.getRows(tableName);
		while(itr.hasNext())
		{
			Row slRow = (Row) itr.next();
			persistence.delete(slRow);

		}

	}
}
