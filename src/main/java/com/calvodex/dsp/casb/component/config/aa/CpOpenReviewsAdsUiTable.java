/*
 * Serves a paged UI table of review batches from CASBDomainsReviewList for one review type.
 * loadResult reads the request JSON and keeps its time zone in a thread-local for the length of
 * the call. It maps CATEGORY_TYPE to a type code, then filters, counts, pages and runs the query
 * that selectColumnsForTable put on the adapter. getOpenReviewDetails turns each row into a JSON
 * object. That object holds the review ID, a date string derived from it, the domain list from
 * AppManager's cache, a localized status, and HTML continue and delete buttons whose enabled state
 * follows the status.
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
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpOpenReviewsAdsUiTable extends ClientTableDBModel {

	private final static Logger LOGGER = Logger.getLogger("CPLogger");

	private final static String TABLE_NAME_PREFIX = "CASBDomainsReviewList_";

	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter)
					throws BaseStatusCode, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CASBDomainsReviewList"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler clientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder clientResponseBuilder) throws BaseStatusCode, JSONException {
		JSONArray reviewList = new JSONArray();
		try {
			JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));
			// The thread-local time zone is cleared in the finally block even when loading fails,
			// so the thread carries no leftover value into later work.
			CasbTechnicianTimeZone.setInThreadLocal(request.optString("TIME_ZONE"));
			String baseroute = request.optString("CATEGORY_TYPE");
			// Only a case-insensitive "appauthorized" selects "aa", and every other value,
			// including an absent key, selects "ab": "AppAuthorized" gives "aa", "appbanned" gives
			// "ab".
			String type = baseroute.equalsIgnoreCase("appauthorized") ? "aa" : "ab";
			SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
			Criteria crit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_TYPE"), type, QueryConstants.EQUAL);
			// setCriteria replaces any criteria already on the query, so the review type is the
			// only filter, and it is set before the count so the total covers just that type.
			selectQuery.setCriteria(crit);

			long totalCount = DBUtilHandler.getTotalCount(selectQuery, "CASBDomainsReviewList", "UNIQUE_ID", true);
			clientResponseBuilder.setTotalCount(totalCount);
			selectQuery.setRange(new Range(clientTableRequestHandler.getOffset(), clientTableRequestHandler.getLimit()));
			LOGGER.log(Level.INFO, "Casb - BannedApplications - loadResult :: Formed Query : {0}", selectQuery);
			DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
			Iterator<?> reviewIterator = dataObject.getRows("CASBDomainsReviewList");
			while (reviewIterator.hasNext()) {
				Row reviewRow = (Row) reviewIterator.next();
				JSONObject review = getOpenReviewDetails(reviewRow, type);
				reviewList.put(review);
			}
			clientResponseBuilder.setResponse(reviewList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		} finally {
			CasbTechnicianTimeZone.clearFromThreadLocal();
		}
		return reviewList;
	}

	/**
	 * Localized labels are looked up again for each row; the returned object carries the ID, time,
	 * apps, status and the two button HTML strings.
	 */
	private JSONObject getOpenReviewDetails(Row reviewRow, String type) throws Exception {
		JSONObject review = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		String continueStr = rb.getString("dsp.webgateway.config.application_edit.openreviews.continue");
		String deleteStr = rb.getString("dsp.webgateway.config.application_edit.openreviews.delete");
		String continue_btn_enabled = "<button class='btn btn-primary'>" + continueStr + "</button>";
		String del_btn_enabled = "<button class='btn btn-default'>" + deleteStr + "</button>";
		String continue_btn_disabled = "<button class='btn btn-primary' disabled>" + continueStr + "</button>";
		String del_btn_disabled = "<button class='btn btn-default' disabled>" + deleteStr + "</button>";
		// The cache key joins the review ID and type code, for example REVIEW_ID 1700 with type
		// "aa" gives "1700_aa"; the ID is also passed separately to
		// AppManager.getReviewDomainListFromCache.
		String key = reviewRow.get("REVIEW_ID") + "_" + type;
		String reviewID = reviewRow.get("REVIEW_ID").toString();
		review.put("CASBDomainsReviewList_ID", reviewID);
		// REVIEW_ID is cast to Long and also serves as the review time, so the column must hold a
		// Long or a ClassCastException ends in status 65535.
		review.put("CASBDomainsReviewList_TIME", CasbCommonUtils.convertToDateStr((Long) reviewRow.get("REVIEW_ID")));
		review.put("CASBDomainsReviewList_APPS", AppManager.getReviewDomainListFromCache(key, reviewID));
		// REVIEW_STATUS holds an i18n key: the raw key picks the buttons, while its localized text
		// is what the table shows.
		String status_in_i18n = reviewRow.get("REVIEW_STATUS").toString();
		String status = rb.getString(status_in_i18n);
		Object failure_reason = reviewRow.get("FAILURE_REASON");

		// Completed reviews enable both buttons. Failed ones append " : " and FAILURE_REASON to
		// the status, disable continue and keep delete enabled, so FAILURE_REASON must be set on
		// failed rows. Any other status disables both.
		if (status_in_i18n.equalsIgnoreCase("dsp.webgateway.config.application_edit.completed")) {
			review.put("CASBDomainsReviewList_CONTINUE_ACTION", continue_btn_enabled);
			review.put("CASBDomainsReviewList_DELETE_ACTION", del_btn_enabled);
		} else if (status_in_i18n.equalsIgnoreCase("dsp.webgateway.config.application_edit.failure")) {
			status = status + " : " + failure_reason.toString();
			review.put("CASBDomainsReviewList_CONTINUE_ACTION", continue_btn_disabled);
			review.put("CASBDomainsReviewList_DELETE_ACTION", del_btn_enabled);
		} else {
			review.put("CASBDomainsReviewList_CONTINUE_ACTION", continue_btn_disabled);
			review.put("CASBDomainsReviewList_DELETE_ACTION", del_btn_disabled);
		}
		review.put("CASBDomainsReviewList_STATUS", status);
		return review;
	}

}
