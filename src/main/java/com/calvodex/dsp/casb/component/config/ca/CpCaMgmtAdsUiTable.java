/*
 * Backs a paged UI table that lists CA certificates. selectColumnsForTable builds a query on
 * DspWgCACertList, left-joined to the MITM and server config tables. The criteria and sort hooks
 * hand that query to AdsUiTableManager. loadResult reads the same query back from the adapter, so
 * it depends on selectColumnsForTable having set it. It counts all matches, applies the page
 * range, and turns each CA row into a JSON object with its id, certificate name and comma-joined
 * agent list.
 */
package com.calvodex.dsp.casb.component.config.ca;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.dsp.casb.component.config.ads_ui_table.AdsUiTableManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpCaMgmtAdsUiTable extends ClientTableDBModel {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Keys in each result object are this prefix plus the column name, for example
	 * DspWgCACertList_CA_ID.
	 */
	private static final String TABLE_NAME_PREFIX = "DspWgCACertList_";
	
	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgCACertList"));
		// join type 1: left join
		selectQuery.addJoin(new Join("DspWgCACertList", "DspWgMITMConfig", new String[] { "CA_ID" }, new String[] { "CA_ID" }, 1));
		// The second left join reaches the server config through SOURCE_ID, so CAs with no MITM
		// config or no server still appear.
		selectQuery.addJoin(new Join("DspWgMITMConfig", "DspWgServerConfig", new String[] { "SOURCE_ID" }, new String[] { "SOURCE_ID" }, 1));
		// Selects every column of the joined tables.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

		AdsUiTableManager.addCriteria(clientRequestHandler, clientTableDataAdapter);
	}// end of addCriteriaForTable

	@Override
	public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {

		AdsUiTableManager.addSortColumns(clientRequestHandler, clientTableDataAdapter, "DspWgCACertList", "CA_CERT_NAME");
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {

		JSONArray caList = new JSONArray();

		try {
			SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
			// Counted before the range is set, so the total covers every match, not just the
			// current page.
			long totalCount = DBUtilHandler.getTotalCount(selectQuery, "DspWgCACertList", "CA_ID", true);

			responseBuilder.setTotalCount(totalCount);
			// The range comes from the request's offset and limit; offset 20 with limit 10 returns
			// rows 21 to 30.
			selectQuery.setRange(new Range(baseClientTableRequestHandler.getOffset(), baseClientTableRequestHandler.getLimit()));

			LOGGER.log(Level.INFO, "Casb - CAManagement - loadResult :: Formed Query : {0}", selectQuery);
			DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
			Iterator<?> caIterator = dataObject.getRows("DspWgCACertList");
			while (caIterator.hasNext()) {
				JSONObject ca = new JSONObject();
				Row caRow = (Row) caIterator.next();
				// CA_ID goes through toString and parseLong to get a Long for the agent lookup.
				Long caId = Long.parseLong(caRow.get("CA_ID").toString());
				ca.put(TABLE_NAME_PREFIX + "CA_ID", caId.toString());
				ca.put(TABLE_NAME_PREFIX + "CA_CERT_NAME", caRow.get("CA_CERT_NAME").toString());
				List<String> agentList = WebGatewayUtil.getAgentList(caId);
				String agentListStr = "";
				// Joins agent names with commas and no trailing comma: [a, b, c] gives "a,b,c",
				// and an empty list gives an empty string.
				for (int i = 0; i < agentList.size(); i++) {
					agentListStr += agentList.get(i);
					if (i != (agentList.size() - 1)) {
						agentListStr += ",";
					}
				}
				// This key follows the joined server table's naming even though the value comes
				// from WebGatewayUtil, not from the query.
				ca.put("DspWgServerConfig_SERVER_LIST", agentListStr);
				caList.put(ca);
			}

			// The array is both set on the response and returned to the caller.
			responseBuilder.setResponse(caList);
		} catch (Exception e) {
			// Any failure, including a database error, is logged and rethrown as a generic
			// BaseStatusCode.
			LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

		return caList;
	}// end of loadResult

}
