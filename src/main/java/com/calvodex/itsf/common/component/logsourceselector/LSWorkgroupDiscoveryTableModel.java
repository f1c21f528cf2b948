/*
 * Table model for the log-source selector's list of workgroup computers, drawn from
 * ELAWorkgroupComputerDetails. Rows are filtered by the requested workgroup and, optionally, by a
 * list of computer names, with NAME as the default search and sort column. preAction sets the
 * discovery status for the workgroup. customizeSearchResults first passes the rows through
 * ITSFCommonUtil.findConflictOverDiscoveryObject against ELANetworkNodeInfo names, then through
 * the application-specific customisation in ApplicationDataAPI. Unlike the domain model, it has no
 * OS-type, OU, deleted-object or application GUID filtering.
 */
package com.calvodex.itsf.common.component.logsourceselector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.application.api.ApplicationDataAPI;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class LSWorkgroupDiscoveryTableModel extends ClientTableDBModel implements Serializable {

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
		// WORKGROUP_ID is the only column added to the base query; the parent call handles the
		// rest of the column selection.
		selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID", "WORKGROUP_ID"));

		// A select query already set on the adapter wins, and this one is only the fallback.
		if (((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery() == null) {
			((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		}
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
	
	public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder)
			throws BaseStatusCode {
		Long workgroupId = tableRequestHandler.getLong("WORKGROUP_ID");
		// Discovery status is looked up with the constants 2 and 8 and the workgroup id, and the
		// result replaces the response status.
		responseBuilder.setStatus(ImplProvider.getDiscoveryImpl().getObjectsDiscoveryStatus(2, 8, workgroupId, requestHandler.getLocale()));
	}
	
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
  	  Column condnColum = Column.getColumn("ELANetworkNodeInfo", "NAME");
  	  // Rows are matched through their ELAWorkgroupComputerDetails_NAME value and the NAME key
  	  // against the ELANetworkNodeInfo NAME column, with null as the last argument. The returned
  	  // array replaces the input before the application step.
  	  resultJsonArray = ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "NAME", condnColum, null);
  	  return  ApplicationDataAPI.customizeAppSearchResult(requestHandler, tableRequestHandler, resultJsonArray);
     }

	protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		Long workgroupId = tableRequestHandler.getLong("WORKGROUP_ID");
		// WORKGROUP_ID is read with getLong, and every result is limited to that single workgroup.
		Criteria criteria = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID"), workgroupId, QueryConstants.EQUAL); // No I18N
		if (tableRequestHandler.containsParameter("DEVICES_ARRAY")) {
			// The cast expects a JSON array. When the value is null, only the workgroup condition
			// applies.
			JSONArray wgNames = (JSONArray) tableRequestHandler.getOptObject("DEVICES_ARRAY", null); // No I18N
			if (wgNames != null) {
				// JSONUtil.toList turns the array into a list, whose elements become the values of
				// an IN match on the computer NAME column.
				criteria = criteria.and(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), JSONUtil.toList(wgNames).toArray(), QueryConstants.IN); // No I18N
			}
		}
		return criteria;
	}

	protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
		return Column.getColumn("ELAWorkgroupComputerDetails", "NAME");
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
		return new SortColumn(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), true);
	}

}
