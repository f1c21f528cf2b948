/*
 * Finds the export handler for a report or view, runs a report's search and turns the results into
 * export lines. The handler lookup reads the HANDLER_CLASS type detail and has ReportsFactory
 * create the instance. Search responses come either from ReportsQueryBuilder with
 * ReportsQueryExecutor or from a DataFetchAdapter, which defaults to ELAReportsDataFetchAdapter.
 * For summary exports, getSummaryRows chooses a converter path and convertToExportSummaryStyle
 * formats the rows it returns. The CSV helpers share one convention: headers are keyed by position
 * strings "1" to n that hold column names, and each line is wrapped as {"data": line}.
 */
package com.calvodex.ela.server.adsreports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.query.ESResponseConverter;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportUtil {

	/**
	 * Read once, when the class loads; Boolean.parseBoolean gives false for a missing setting or
	 * for any text other than "true" in any case.
	 */
	public static final boolean CSV_EXPORT_SUMMARY = Boolean.parseBoolean((String)CommonUtil.getSysConfiguration("CSV_Summary"));
	public static final boolean CSV_EXPORT_HEADERS = Boolean.parseBoolean((String)CommonUtil.getSysConfiguration("CSV_Export_Headers"));
	/**
	 * The statuses that count as finished: COMPLETED, FAILED and STOPPED.
	 */
	public static final Set<ExportStatusUpdater.EXPORT_STATUS> EXPORT_COMPLETE_STATUSES= EnumSet.of(ExportStatusUpdater.EXPORT_STATUS.COMPLETED, ExportStatusUpdater.EXPORT_STATUS.FAILED, ExportStatusUpdater.EXPORT_STATUS.STOPPED);

	/**
	 * Resolves the view type's HANDLER_CLASS name and creates that handler; getReport does the
	 * same from the report type details.
	 */
	public static ExportHandler getView(Long viewId) throws Exception {
		String handlerClass = (String) ViewsUtil.getViewTypeDetails(viewId, "HANDLER_CLASS");
		return getResponseTransformer(handlerClass);
	}

	/**
	 * The cast throws ClassCastException if the configured class is not an ExportHandler.
	 */
	private static ExportHandler getResponseTransformer(String handlerClassName)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, DataAccessException {
		return (ExportHandler) ReportsFactory.getInstance().getHandlerInstance(handlerClassName);
	}

	public static ExportHandler getReport(Long reportId) throws Exception {
		String report = (String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS");
		return getResponseTransformer(report);
	}

	/**
	 * Adds an optional header line and then one data line to the caller's array, and returns that
	 * same array so lines build up across calls.
	 */
	public static JSONArray getCSVDataFromData(JSONArray jsonArray, JSONObject exportData, JSONObject headers, boolean isHeaderRequied) throws Exception {
		if (isHeaderRequied) {
			jsonArray.put(getCSVHeaders(headers));
		}
		jsonArray.put(getCSVData(exportData, headers));
		return jsonArray;
	}

	/**
	 * Builds one CSV data line from exportData, in the order of the headers.
	 * 
	 * @param exportData
	 * @param headers
	 * @throws JSONException
	 */
	public static JSONObject getCSVData(JSONObject exportData, JSONObject headers) throws JSONException {
		StringBuilder data = new StringBuilder();
		// Positions run from 1 to headers.length(); for example {"1":"Time","2":"User"} reads
		// exportData "Time" and then "User", and exportData.get throws JSONException if a named
		// column is absent.
		for (int pos = 1; pos <= headers.length(); pos++) {
			Object value = exportData.get(headers.optString("" + pos));
			// Only strings are CSV-escaped, which quotes them when they hold a comma, quote or
			// line break; other values are appended through their string form.
			if (value instanceof String) {
				value = StringEscapeUtils.escapeCsv((String) value);
			}
			// Every value is followed by a comma, and the trailing one is cut off by
			// toStrWithoutLastChar.
			data.append(value).append(",");
		}
		return new JSONObject().put("data", toStrWithoutLastChar(data));
	}

	/**
	 * Builds the CSV header line from the headers.
	 * 
	 * @param headers
	 */
	public static JSONObject getCSVHeaders(JSONObject headers) {
		StringBuilder csvHeader = new StringBuilder();
		for (int pos = 1; pos <= headers.length(); pos++) {
			csvHeader.append(headers.optString("" + pos)).append(",");
		}
		return new JSONObject().put("data", toStrWithoutLastChar(csvHeader));
	}

	/**
	 * Drops the trailing comma; a builder of length 0 or 1 gives an empty string, so a single
	 * empty column yields "" rather than ",".
	 */
	private static String toStrWithoutLastChar(StringBuilder sb) {
		if (sb.length() > 1) {
			return sb.substring(0, sb.length() - 1);
		}
		return "";
	}

	public static String getDisplayName(ELAReports elaReports) throws Exception {
		return (String) elaReports.getI18n().handleGetObject(elaReports.getDisplayName());
	}
	
	/**
	 * Adds the selected view tab's TITLE to the translated report name, for example "Report -
	 * Tab"; a null, zero or negative tab ID leaves the plain name.
	 */
	public static String getDisplayNameForView(ELAReports elaReports) throws Exception {
		String reportTitle = (String) elaReports.getI18n().handleGetObject(elaReports.getDisplayName());
		Long viewTabId = elaReports.getViewTabId();
		if(viewTabId != null && viewTabId > 0) {
			String viewTitle = ViewsUtil.getViewTabs(elaReports.getReportId(), new Long[] { viewTabId }).getJSONObject(0).getString("TITLE");
			reportTitle = reportTitle+" - "+viewTitle;
		}
		return reportTitle;
	}

	/**
	 * Builds the query text from the report and runs it over the report's start and end time, with
	 * the from and to paging bounds and the report's sort field and order.
	 */
	@SuppressWarnings("deprecation")
	public static SearchResponse getSearchResponse(ELAReports elaReports, int from, int to) throws JSONException, DataAccessException {
		String query = ReportsQueryBuilder.getQuery(elaReports).toString();
		return ReportsQueryExecutor.executeQuery(query, null, elaReports.getStartTime(), elaReports.getEndTime(), from, to, "session", false, elaReports.getReportName(), elaReports.isWaitForUnarchive(), elaReports.getSortField(), elaReports.getSortOrder());
	}

	/**
	 * The adapter builds the query and then runs it, and the result is cast to SearchResponse.
	 */
	public static SearchResponse getSearchResponse(ELAReports elaReports, DataFetchAdapter adapter) throws Exception {
		Object query = adapter.constructQuery(elaReports);
		return (SearchResponse) adapter.executeQuery(query, elaReports);
	}

	public static SearchResponse getSearchResponse(ELAReports elaReports) throws Exception {
		return getSearchResponse(elaReports, new ELAReportsDataFetchAdapter());
	}

	public static JSONArray getSummaryExportData(ELAReports reports, DataFetchAdapter adapter, String fileType,JSONObject exportHeaders) throws Exception {
		JSONArray rows = getSummaryRows(reports, adapter);
		return convertToExportSummaryStyle(rows, fileType, exportHeaders);
	}

	/**
	 * Returns an empty array when the response has no aggregations.
	 */
	public static JSONArray getSummaryRows(ELAReports reports, DataFetchAdapter adapter) throws Exception {
		SearchResponse response = getSearchResponse(reports, adapter);
		JSONArray rows = new JSONArray();
		if (response.getAggregations() == null) return rows;
		// With no data fields, the aggregation named "AGGREGATION" is flattened by row fields,
		// together with the total hit count.
		if (reports.getdataFields() == null || reports.getdataFields().isEmpty()) {
			// summary with no columns
			rows=  new ESResponseConverter().toSummaryStyle((MultiBucketsAggregation) response.getAggregations().get("AGGREGATION"), reports.getRowFields(), 0, response.getHits().totalHits, reports);
		} else {
			// The ROWS of getReportData are used only when there is more than one aggregation,
			// more than one row field and more than one data field; otherwise toSummaryStyle
			// converts the whole response.
			if (response.getAggregations().asList().size() > 1 && reports.getRowFields().size() > 1 && reports.getdataFields().size() > 1) {
				rows = ESResponseConverter.getReportData(reports, response).getJSONArray("ROWS");
			} else {
				rows = new ESResponseConverter().toSummaryStyle(response, reports);
			}
		}
		return rows;
	}

	/**
	 * Each input row is an array of cell objects that each carry "VALUE", read in header order.
	 * CSV output starts with a header line and quotes every value; other types give one object per
	 * row keyed by header name.
	 */
	public static JSONArray convertToExportSummaryStyle(JSONArray rows, String fileType, JSONObject headers) {
		JSONArray data = new JSONArray();
		boolean isCSV = fileType != null && fileType.equalsIgnoreCase("CSV");
		if(isCSV) data.put(getCSVHeaders(headers));
		for (int rowCount = 0; rowCount < rows.length(); rowCount++) {
			JSONArray jsonArray = rows.getJSONArray(rowCount);
			JSONObject row = new JSONObject();
			StringBuilder sb = new StringBuilder();
			// The index is the column position, and the header key is index + 1 because headers
			// are keyed from "1"; a row with fewer cells than headers throws JSONException.
			for (int headerSize = 0; headerSize < headers.length(); headerSize++) {
				Object value = jsonArray.getJSONObject(headerSize).get("VALUE");
				if (isCSV) {
					sb.append("\"").append(value).append("\",");
				} else {
					row.put(headers.optString("" + (headerSize + 1)), value);
				}
			}
			// For CSV, the empty keyed object is replaced by the {"data": line} form.
			if (isCSV) row = new JSONObject().put("data", toStrWithoutLastChar(sb));
			data.put(row);
		}
		return data;
	}

	/**
	 * Reads the SPLIT_EXPORT_REPORT flag from FwReportsVsEla, joined to FwReports on REPORT_ID; it
	 * returns false when no FwReportsVsEla row comes back.
	 */
	public static boolean isSplitSummaryExport(long reportId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
		selectQuery.addJoin(new Join("FwReports", "FwReportsVsEla", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsVsEla", "SPLIT_EXPORT_REPORT"));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		Row row = dataObject.getRow("FwReportsVsEla");
		if (row != null) {
			return (boolean) row.get("SPLIT_EXPORT_REPORT");
		}
		return false;
	}

	/**
	 * Day entries are 1-based numeric strings, with 1 = sun through 7 = sat; {"2","4"} gives the
	 * translated mon and wed names joined by ", ". Null or seven or more entries give the
	 * translated "All". A non-numeric entry throws NumberFormatException, and an entry outside
	 * 1..7 throws ArrayIndexOutOfBoundsException.
	 */
	public static String covertToDisplayFormat(String[] daysSelected,ADSResourceBundle bundle) throws Exception {
		String selectedDays = (String) bundle.handleGetObject("All");
		if (daysSelected != null && daysSelected.length < 7) {
			String[] days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
			ArrayList<String> selectedDays1 = new ArrayList<>();
			for (String day : daysSelected) {
				String selectedDay = (String) bundle.handleGetObject("ads.common.text." + days[Integer.parseInt(day) - 1]);
				selectedDays1.add(selectedDay);
			}
			selectedDays = String.join(", ", selectedDays1);
		}
		return selectedDays;
	}

	/**
	 * The display name of a predefined field is a resource key and is translated; if the lookup
	 * throws, the raw key is returned. Other fields return their name as stored.
	 */
	public static String getDisplayName(ADSResourceBundle i18n, ReportsFieldInfo reportsFieldInfo) {
		if (reportsFieldInfo.isPredefined()) {
			try {
				return (String) i18n.handleGetObject(reportsFieldInfo.getDisplayName());
			} catch(Exception e) {
				//Do nothing;
			}
		}
		return reportsFieldInfo.getDisplayName();
	}

}
