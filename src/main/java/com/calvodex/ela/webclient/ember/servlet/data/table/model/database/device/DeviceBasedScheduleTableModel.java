/*
 * Lists table-export schedules. getDefaultSelectQuery joins the schedule table to its export
 * configuration and task input. getDefaultCriteria keeps configurations with TABLE_ID 8000 and,
 * for non-administrators, only schedules the user authored. That criteria reads a configuration
 * column, so it depends on the join in the select query.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class DeviceBasedScheduleTableModel extends BaseClientDBTableModel
{
   

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
	{
		// Filters on a column of ELAExportScheduleConfigurations, which is reachable only through
		// the EXPORT_ID join added in getDefaultSelectQuery.
		Criteria criteria = new Criteria(Column.getColumn("ELAExportScheduleConfigurations", "TABLE_ID"), Integer.valueOf(8000), 0);
		// Administrators see every matching schedule; other users see only rows whose AUTHOR
		// equals their user ID.
		if (!elarequestHandler.isAdministrator())
		{
			Criteria userCrit = new Criteria(Column.getColumn("ELATableExportSchedules", "AUTHOR"), (Object) elarequestHandler.getUserID(), 0);
			if (criteria == null)
			{
				criteria = userCrit;
			}
			else
			{
				criteria = criteria.and(userCrit);
			}
		}
		return criteria;
	}


	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler)
	{
		// Orders schedules by their display name.
		return new SortColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"), true);
	}


	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		// Both joins key on the schedule table: EXPORT_ID links the configuration and SCHEDULE_ID
		// links the task input. The three selected ID columns get aliases so they keep distinct
		// names in the result.
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
		selectQuery.addJoin(new Join("ELATableExportSchedules", "ELAExportScheduleConfigurations", new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, 2));
		selectQuery.addJoin(new Join("ELATableExportSchedules", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID", "TABLE_EXPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "CONFIG_ID", "TABLE_EXPORTCONF_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
		return selectQuery;
	}
	
}
