/*
 * Lists the location entries of one FIM template. selectColumnsForTable reads five columns from
 * FIM_TemplateRequest, getDefaultCriteria keeps only the rows whose TEMPL_ID matches the TEMPL_ID
 * request parameter, and rows are sorted by LOC_ID.
 */
package com.calvodex.itsf.common.settings.fim.table;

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
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONException;

public class FIMTemplateDetailsModel extends ClientTableDBModel {

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		// With no TEMPL_ID in the request this is null, and the null is still used as the criteria
		// value rather than the condition being skipped.
		Object templId = tableRequestHandler.getOptObject("TEMPL_ID", null);
		// The table is filtered only by this condition, so the request decides which template's
		// entries are listed.
		Criteria criteria =  new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), templId, 0);
		return criteria;
	}
	
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return new SortColumn(Column.getColumn("FIM_TemplateRequest", "LOC_ID"), true);
	}
	
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FIM_TemplateRequest"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "LOC_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "INCL_LOC"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "USERNAME"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "ISINCLUDE"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "FILETYPE"));
		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		// The query is set on the adapter before the base method runs, and the cast requires the
		// adapter to be a ClientTableDBDataAdapter.
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
}
