/*
 * Serves a paged UI table of the domains in one review, drawn from CASBDomainsReview.
 * selectColumnsForTable puts a select-all query on the adapter, and the criteria and sort steps
 * hand that adapter to AdsUiTableManager. loadResult takes the query back, narrows it to the
 * review named in the request, then counts, pages and runs it. Each row becomes a JSON object
 * keyed by table-prefixed column names.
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

public class CpDomainsReviewAdsUiTable extends ClientTableDBModel {

	private final static Logger LOGGER = Logger.getLogger("CPLogger");

	private final static String TABLE_NAME_PREFIX = "CASBDomainsReview_";

	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter)
					throws BaseStatusCode, JSONException {
		// loadResult depends on this query being on the adapter; a different adapter type fails
		// the cast with ClassCastException.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CASBDomainsReview"));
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
		AdsUiTableManager.addSortColumns(clientRequestHandler, clientTableDataAdapter, "CASBDomainsReview", "SERVICE_NAME");

	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder clientResponseBuilder) throws BaseStatusCode, JSONException {
		JSONArray reviewList = new JSONArray();
		try {
			SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
			// The "request" parameter must be JSON with a numeric "ID"; if it is absent or not a
			// number, the JSONException is caught below and surfaces as status 65535.
			JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));
			Long reviewID = request.getLong("ID");
			// The review filter is ANDed onto any criteria already on the query so earlier filters
			// still apply, or set alone when there are none; it must be in place before the count
			// so the total covers only this review.
			Criteria criteria = selectQuery.getCriteria();
			if (criteria != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewID, QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
			} else {
				selectQuery.setCriteria(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewID, QueryConstants.EQUAL));
			}
			// Counting before setRange gives the review's full row total, for example 57, even
			// when the page fetches only the limit, for example 10.
			long totalCount = DBUtilHandler.getTotalCount(selectQuery, "CASBDomainsReview", "UNIQUE_ID", true);
			clientResponseBuilder.setTotalCount(totalCount);
			selectQuery.setRange(new Range(clientTableRequestHandler.getOffset(), clientTableRequestHandler.getLimit()));
			LOGGER.log(Level.INFO, "Casb - BannedApplications - loadResult :: Formed Query : {0}", selectQuery);
			DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
			Iterator<?> reviewIterator = dataObject.getRows("CASBDomainsReview");
			while (reviewIterator.hasNext()) {
				JSONObject review = new JSONObject();
				Row reviewRow = (Row) reviewIterator.next();

				// These three columns are read with toString, so a null value throws and ends in
				// status 65535, while category and reputation fall back to "-" when null.
				review.put("CASBDomainsReview_UNIQUE_ID", reviewRow.get("UNIQUE_ID").toString());
				review.put("CASBDomainsReview_SERVICE_NAME", reviewRow.get("SERVICE_NAME").toString());
				review.put("CASBDomainsReview_SERVICE_IP", reviewRow.get("SERVICE_IP").toString());

				Object primaryCategory = reviewRow.get("PRIMARY_CATEGORY");
				// A category ID is converted to its display string by the AdapterThreatFeedsBase
				// implementation that ImplSwitcher provides.
				String category = primaryCategory != null ? ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(primaryCategory.toString()) : "-";
				review.put("CASBDomainsReview_PRIMARY_CATEGORY", category);
				String reputation = reviewRow.get("REPUTATION") != null ? reviewRow.get("REPUTATION").toString() : "-";
				review.put("CASBDomainsReview_REPUTATION", reputation);

				reviewList.put(review);
			}
			clientResponseBuilder.setResponse(reviewList);
		} catch (Exception e) {
			// Any failure is logged with its stack trace and rethrown as BaseStatusCode 65535.
			LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return reviewList;
	}
}
