/*
 * Serves a paged UI table of authorized-service rows and answers two lookups that turn IDs into
 * service names. The table steps share one SelectQuery held on the adapter. selectColumnsForTable
 * creates it over CASBAuthorizedServices, and the criteria and sort steps hand the adapter to
 * AdsUiTableManager. loadResult then reads the query back, counts, pages and runs it, and keys
 * each row's JSON by table-prefixed column names. The static lookups build their own queries and
 * return a JSON array rendered as a string.
 */
package com.calvodex.dsp.casb.component.config.aa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpAuthorizedAppsAdsUiTable extends ClientTableDBModel {

	private final static Logger LOGGER = Logger.getLogger("CPLogger");

	private final static String TABLE_NAME_PREFIX = "CASBAuthorizedServices_";

	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter)
					throws BaseStatusCode, JSONException {
		// The query must be placed here before loadResult, which fetches it back from the adapter;
		// the cast assumes a ClientTableDBDataAdapter and otherwise throws ClassCastException.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CASBAuthorizedServices"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder clientResponseBuilder) throws JSONException, BaseStatusCode {

		AdsUiTableManager.addCriteria(clientRequestHandler, clientTableDataAdapter);
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter)
					throws BaseStatusCode, JSONException {

		// Sorting is left to AdsUiTableManager, given this table name and the SERVICE_NAME column.
		AdsUiTableManager.addSortColumns(clientRequestHandler, clientTableDataAdapter, "CASBAuthorizedServices", "SERVICE_NAME");
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder clientResponseBuilder) throws BaseStatusCode, JSONException {
		JSONArray aaList = new JSONArray();
		try {
			SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
			// Counting before setRange makes the total cover every matching row, not just the
			// page: with 57 matches and a limit of 10, the total reported is 57 while only 10 rows
			// are fetched.
			long totalCount = DBUtilHandler.getTotalCount(selectQuery, "CASBAuthorizedServices", "UNIQUE_ID", true);
			clientResponseBuilder.setTotalCount(totalCount);
			selectQuery.setRange(new Range(clientTableRequestHandler.getOffset(), clientTableRequestHandler.getLimit()));
			LOGGER.log(Level.INFO, "Casb - BannedApplications - loadResult :: Formed Query : {0}", selectQuery);
			DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
			Iterator<?> aaIterator = dataObject.getRows("CASBAuthorizedServices");
			while (aaIterator.hasNext()) {
				JSONObject aa = new JSONObject();
				Row aaRow = (Row) aaIterator.next();

				// UNIQUE_ID, SERVICE_NAME and SERVICE_IP are read with toString, so a null in any
				// of them raises NullPointerException, which the catch below reports as status
				// 65535.
				aa.put("CASBAuthorizedServices_UNIQUE_ID", aaRow.get("UNIQUE_ID").toString());
				aa.put("CASBAuthorizedServices_SERVICE_NAME", aaRow.get("SERVICE_NAME").toString());
				aa.put("CASBAuthorizedServices_SERVICE_IP", aaRow.get("SERVICE_IP").toString());

				// Nullable columns show "-" instead; a present category ID is turned into its
				// display string by the AdapterThreatFeedsBase implementation that ImplSwitcher
				// returns.
				Object primaryCategory = aaRow.get("PRIMARY_CATEGORY");
				String category = primaryCategory != null ? ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(primaryCategory.toString()) : "-";
				aa.put("CASBAuthorizedServices_PRIMARY_CATEGORY", category);
				String reputation = aaRow.get("REPUTATION") != null ? aaRow.get("REPUTATION").toString() : "-";
				aa.put("CASBAuthorizedServices_REPUTATION", reputation);

				aaList.put(aa);
			}
			clientResponseBuilder.setResponse(aaList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return aaList;
	}

	/**
	 * Parses the request's string form as a JSON object whose "list" array holds UNIQUE_ID values,
	 * runs one lookup per ID and returns the names in list order as a JSON array string. Repeated
	 * IDs give repeated names, an empty list gives an empty array, and a missing or non-array
	 * "list" throws out of the method.
	 */
	public static Object getDomainNamesForDomainIds(Object request) throws Exception {
		JSONObject requestObj = new JSONObject(request.toString());
		JSONArray list = (JSONArray) requestObj.get("list");
		JSONArray domainList = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			Criteria crit = new Criteria(Column.getColumn("CASBAuthorizedServices", "UNIQUE_ID"), list.get(i), QueryConstants.EQUAL);
			DataObject dObj = DBUtils.getPersistence().get("CASBAuthorizedServices", crit);
			Row row = dObj.getRow("CASBAuthorizedServices");
			String domainName = row.get("SERVICE_NAME").toString();
			domainList.put(domainName);
		}
		return domainList.toString();
	}
	/**
	 * Returns, as a JSON array string, the SERVICE_NAME of every CASBDomainsReview row whose
	 * REVIEW_ID equals the request's "reviewId", compared in its string form; no match yields an
	 * empty array.
	 */
	public static Object getDomainNamesForReviewId(Object request) throws Exception {
		JSONObject requestObj = new JSONObject(request.toString());
		String reviewId = requestObj.get("reviewId").toString();
		JSONArray domainList = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CASBDomainsReview"));
		sq.setCriteria(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject fsObj = DBUtils.getPersistence().get(sq);
		Iterator rowIterator = fsObj.getRows("CASBDomainsReview");
		while(rowIterator.hasNext()){
			Row row = (Row)rowIterator.next();
			domainList.put(row.get("SERVICE_NAME").toString());
		}

		return domainList.toString();
	}

}
