/*
 * Supplies the listing query and row styling for the syslog listener port table.
 * selectColumnsForTable builds a query on SysLogListenerPorts that reads ID, ENABLED and ISDEFAULT
 * and leaves out TLS rows. It gives that query and its criteria to the DB data adapter before
 * handing control to the base model. getDefaultSortColumn supplies ID ordering, and
 * customizeSearchResults tags each disabled row in the returned JSON so the client can style it.
 */
package com.calvodex.itsf.common.settings.portconfig.table.model;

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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked","rawtypes"})
public class PortconfigurationEmberTableModel extends ClientTableDBModel{
	
	private static final Logger LOGGER = Logger.getLogger(PortconfigurationEmberTableModel.class.getName());

	public PortconfigurationEmberTableModel() {
		
	}
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
			// The adapter passed in must be a ClientTableDBDataAdapter, or the casts below throw
			// ClassCastException.
			SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("SysLogListenerPorts"));
			selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPorts", "ID", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPorts", "ENABLED", "ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPorts","ISDEFAULT", "ISDEFAULT"));
			// 1 = not equal: every protocol except TLS
			Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"),"TLS", 1);
			selectQuery.setCriteria(criteria);

			((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
			((ClientTableDBDataAdapter)tableDataAdapter).addCriteria(criteria); //For Column filtering
			// This runs only after the adapter holds this query and criteria, so whatever the base
			// model does with the adapter starts from them.
			super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
	
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) {
		// ID is the ordering this model supplies as its default.
		return new SortColumn(Column.getColumn("SysLogListenerPorts", "ID"), true);
	}
	
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		try {
			// A null array is returned as is. optBoolean gives false when the ENABLED key is
			// missing, so such rows are tagged too. For example, a row with
			// SysLogListenerPorts_ENABLED false gains CUSTOM_CLASSES "disabledRow", and a row with
			// true is left unchanged.
			if(resultJsonArray != null) {
				for (int i = 0; i < resultJsonArray.length(); i++) {
					JSONObject curr = resultJsonArray.getJSONObject(i);
					if( !curr.optBoolean("SysLogListenerPorts_ENABLED") ) {
						// put replaces any CUSTOM_CLASSES value the row already carried.
						curr.put("CUSTOM_CLASSES", "disabledRow");
					}
				}
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets the array with only the
			// rows tagged before the failure.
			LOGGER.log(Level.SEVERE, "Exception occured while Portconfiguration TableModel customizeSearchResults:", e);
		}
		return resultJsonArray;
	}
}
