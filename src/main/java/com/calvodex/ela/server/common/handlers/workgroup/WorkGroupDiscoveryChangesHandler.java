/*
 * Applies discovery changes for one workgroup: the caller sets the workgroup ID, then
 * handleChanges runs deletes, inserts and updates in that order. Updates are limited to rows in
 * the object type's table whose WORKGROUP_ID matches. The device change and rename hooks do
 * nothing, and the temp table is named from the source table and the workgroup ID.
 */
package com.calvodex.ela.server.common.handlers.workgroup;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesHandler;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil;

import java.sql.SQLException;

public class WorkGroupDiscoveryChangesHandler extends DiscoveryChangesHandler
{
	/**
	 * Stays 0 until setWorkgroupId is called; handleChanges and createTempTable both read it, so
	 * it must be set first.
	 */
	private long workgroupId;

	public void setWorkgroupId(long workgroupId)
	{
		this.workgroupId = workgroupId;
	}
	
	public WorkGroupDiscoveryChangesHandler(String tableName)
	{
		this.tableName = tableName;
	}
	
	public void handleChanges(int objectType)
	{
		handleDeletes(objectType, null, null, workgroupId);
		handleInserts(objectType, null, null);
		handleUpdates(objectType, new Criteria(Column.getColumn(DiscoveryChangesUtil.getTableForObjectType(objectType), "WORKGROUP_ID"), workgroupId, QueryConstants.EQUAL));
	}

	// Workgroup discovery does not handle device changes
	@Override
	protected void handleDeviceChanges(int objectType, DataObject computerDetailsDO)
	{
	}

	@Override
	protected void handleDeviceRename(DataObject dataObject, String name) throws DataAccessException
	{
	}

	@Override
	public void createTempTable() throws MetaDataException, DataAccessException, SQLException
	{
		// For example, table X with workgroup 12 gives Xdtemp12, keeping each workgroup's temp
		// table separate.
		tempTableName = tableName + "dtemp" + String.valueOf(workgroupId);
		com.calvodex.ela.server.common.handlers.DiscoveryChangesUtil.createTempTable(tableName, tempTableName);
	}
}
