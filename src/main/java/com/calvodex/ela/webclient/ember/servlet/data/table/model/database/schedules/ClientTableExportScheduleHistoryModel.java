/*
 * Serves the history of export schedules. It builds a query over ExportScheduleHistory that
 * selects HISTORY_ID and EXPORT_ID and installs it on the adapter before the base class processes
 * columns. Rows are optionally limited to one EXPORT_ID and are ordered by end time, latest first.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.schedules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.ELAClientTableDBModel;

import org.json.JSONException;

public class ClientTableExportScheduleHistoryModel extends ELAClientTableDBModel {

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleHistory"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

		// With no EXPORT_ID parameter the method returns null; with one, the rows are limited to
		// that export's history.
		Criteria criteria = null;

		if (tableRequestHandler.containsParameter("EXPORT_ID")) {
			criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"), tableRequestHandler.getOptLong("EXPORT_ID", null), 0);
		}

		return criteria;
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// False makes the sort descending, so the most recently finished export comes first.
		return new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_END_TIME"), false);
	}

}
