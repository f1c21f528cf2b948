/*
 * Serves a paged or searched list of ownership accounts read from the RAOwnershipAccountDetails
 * table, sorted by risk score, as a JSON response. The request's DATA_OBJECT parameter supplies a
 * mode and either a search text or an index and page size. In "full" mode it also counts all
 * accounts and the accounts of each of three account sources, returned under DATA_SOURCE. Each row
 * becomes a record with the owner name, risk score, a localized account source label and the
 * account ID, and a NO_USER_LIST flag tells whether any rows came back.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipAnalysisHandler;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RADataSearch {
	/**
	 * volatile makes the double-checked locking in getInstance hand other threads a fully
	 * constructed instance, not a partly built one.
	 */
	private static volatile RADataSearch instance = null;

	public static RADataSearch getInstance() {
		if (instance == null) {
			synchronized (RADataSearch.class) {
				if (instance == null) {
					instance = new RADataSearch();
				}
			}
		}
		return instance;
	}

	public void fetchUserData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// "mode" must be present, because org.json's get throws when a key is missing.
		JSONObject page = new JSONObject(request.getParameter("DATA_OBJECT"));
		String mode = page.get("mode").toString();
		Integer index = 0;
		Integer startValue = 0, noOfRecords = 0;
		String searchString = "";
		Table baseTable = Table.getTable("RAOwnershipAccountDetails");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		// With search text the query gets no range, so every match is returned; without it, index
		// and noOfRecords must both be present and set the page.
		if (page.has("searchData")) {
			searchString = page.get("searchData").toString();
			// Each backslash in the search text is doubled before it reaches the contains
			// criteria, so "a\b" becomes "a\\b".
			searchString = searchString.replace("\\", "\\\\");
		} else {
			index = (Integer) page.get("index");
			startValue = index;
			noOfRecords = (Integer) page.get("noOfRecords");
			// Range takes the starting index and the number of rows; for example index 20 with
			// noOfRecords 10 asks for ten rows starting at 20.
			Range rangeObj = new Range(startValue, noOfRecords);
			sq.setRange(rangeObj);
		}
		JSONObject resultObj = new JSONObject();
		JSONArray resultArray = new JSONArray();
		JSONObject count = new JSONObject();
		JSONObject account_source = new JSONObject();
		account_source.put("ACCOUNT_SOURCE", "0");
		account_source.put("ACCOUNT_SOURCE", "1");
		account_source.put("ACCOUNT_SOURCE", "2");
		Criteria crt = new Criteria();
		sq.addSelectColumn(Column.getColumn(null, "*"));
		// false requests descending order, so the highest risk scores come first.
		sq.addSortColumn(new SortColumn("RAOwnershipAccountDetails", "RISK_SCORE", false));

		try {
			if (mode.equalsIgnoreCase("full")) {
				// A separate query is used for the counts so that the page range set on sq does
				// not limit them.
				SelectQuery sq1 = new SelectQueryImpl(baseTable);
				sq1.addSelectColumn(Column.getColumn(null, "*").count());
				// The total is taken before any criteria is attached to sq1, so "all" counts every
				// row in the table.
				count.put("all", QueryUtil.getCount(sq1));
				for (int i = 0; i < 3; i++) {
					// Each pass sets the source to "0", "1" or "2" and stores that source's count
					// under the same key, replacing the criteria of the previous pass.
					account_source.put("ACCOUNT_SOURCE", i + "");
					crt = FrameworkTableUtil.getSearchCriteria(account_source, "RAOwnershipAccountDetails");
					sq1.setCriteria(crt);
					count.put(i + "", QueryUtil.getCount(sq1));
				}
				resultObj.put("DATA_SOURCE", count);
			} else if (mode.equalsIgnoreCase("search")) {
				// 12 is the "contains" comparator
				crt = new Criteria(new Column("RAOwnershipAccountDetails", "DISPLAY_NAME"), searchString, 12);
				sq.setCriteria(crt);
			}
			// In "full" mode, or any mode other than "search", sq has no criteria, so this returns
			// the requested page of all accounts.
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator iter = dataObj.getRows("RAOwnershipAccountDetails");
			while (iter.hasNext()) {
				JSONObject eachOwnerRecord = new JSONObject();
				Row accountRow = (Row) iter.next();
				// The source is matched against the three OwnershipAnalysisHandler constants; a
				// row whose source matches none of them gets no ACCOUNT_SOURCE key in its record.
				Integer accountSource = (Integer) accountRow.get("ACCOUNT_SOURCE");
				// Both counts are written as fixed zeros for every record.
				eachOwnerRecord.put("FILES_COUNT", 0L);
				eachOwnerRecord.put("VIOLATIONS_COUNT", 0);
				eachOwnerRecord.put("OWNER_NAME", (String) accountRow.get("DISPLAY_NAME"));
				eachOwnerRecord.put("RISK_SCORE", (Integer) accountRow.get("RISK_SCORE"));

				if (accountSource.equals(OwnershipAnalysisHandler.LOCAL_OBJECT)) {
					eachOwnerRecord.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.local_account"));
				} else if (accountSource.equals(OwnershipAnalysisHandler.AD_OBJECT)) {
					eachOwnerRecord.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.active_directory"));
				} else if (accountSource.equals(OwnershipAnalysisHandler.O365_OBJECT)) {
					eachOwnerRecord.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.azuread"));
				}
				eachOwnerRecord.put("ACCOUNT_ID", (Object) accountRow.get("ACCOUNT_ID"));
				resultArray.put(eachOwnerRecord);
			}
			resultObj.put("USER_LIST", resultArray);
			// NO_USER_LIST is true only when the query returned no rows.
			if (resultArray.length() == 0) {
				resultObj.put("NO_USER_LIST", true);
			} else {
				resultObj.put("NO_USER_LIST", false);
			}
		} catch (Exception e) {
			// After an exception the response is still sent with whatever resultObj holds, which
			// may lack USER_LIST and NO_USER_LIST.
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, resultObj.toString());
	}
}
