/*
 * Turns Elasticsearch hits into display rows for a raw-log report table. page first looks for a
 * cached response and otherwise builds a request through ESDataSource and runs it through
 * ReportsQueryExecutor. Each query carries the session id and report name from the setters, so
 * those are set before page or getTotalCount runs. getResultFromSearchResponse maps each hit to a
 * map keyed by the selected fields. transformData then rewrites every JSON row in place: it fills
 * threat alias fields, converts time, severity, host and format ids, masks credentials in the raw
 * log, formats numeric fields and turns empty values into "-".
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.log.converters.DeviceDisplayNameConverter;
import com.calvodex.ela.server.log.converters.FormatIDConverter;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.TimeConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.threat.constants.ThreatManagementConstants;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ESDataSource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsRawLogsDataAdapter extends ClientTableESDataAdapter{

	private static final Logger LOGGER = Logger.getLogger(ReportsRawLogsDataAdapter.class.getName());
	/**
	 * Only setWindows writes this flag; transformData picks the severity converter per row from
	 * the HOSTTYPE value instead.
	 */
	protected boolean isWindows;
	protected String reportName;
	protected String sessionId;

	public static final String REPORTS_RAWLOGS_TABLE_TIME = "ReportsRawLogsTable_TIME";
	public static final String REPORTS_RAWLOGS_TABLE_SEVERITY = "ReportsRawLogsTable_SEVERITY";
	public static final String REPORTS_RAWLOGS_TABLE_HOSTTYPE = "ReportsRawLogsTable_HOSTTYPE";
	public static final String REPORTS_RAWLOGS_TABLE_HOSTID = "ReportsRawLogsTable_HOSTID";
	public static final String REPORTS_RAWLOGS_TABLE_FORMATID = "ReportsRawLogsTable_FORMATID";

	public ReportsRawLogsDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) throws BaseStatusCode {
		super(tableIdentifier, locale, timeZone, dateFormat);
		FieldInfo<String> info = new FieldInfo();
		info.setFieldKey("RAWLOG");
		info.setFieldType("ReportsRawLogsTable");
		// Adds RAWLOG to the selected fields, so every search also returns the raw log text.
		this.selectFields.add(info);
	}

	@Override
	public LinkedList<HashMap<FieldInfo<String>, Object>> getResultFromSearchResponse(SearchResponse response){
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<>();
		Iterator hitIteratoritsIterator;
		// A null response gives an empty list rather than null.
		if (response != null) {
			hitIteratoritsIterator = response.getHits().iterator();
			 while(hitIteratoritsIterator.hasNext()) {
				SearchHit searchHit = (SearchHit) hitIteratoritsIterator.next();
				Map<String, Object> doc = searchHit.getSource();
				HashMap<FieldInfo<String>, Object> resultDoc = new HashMap<>();
				// For each selected field, UUID becomes index and id joined by "###" (index
				// "logs_1", id "abc" gives "logs_1###abc"). MSGFIELD takes the RAWLOG source value
				// when present. Any other field uses its own key and gets null when the source
				// lacks it.
				selectFields.stream()
					.forEach(field -> resultDoc.put(field, field.getFieldKey().equals("UUID") ? searchHit.getIndex()+"###"+searchHit.getId() : field.getFieldKey().equals("MSGFIELD") && doc.containsKey("RAWLOG") ? doc.get("RAWLOG") :doc.get(field.getFieldKey())));
				resultFromIndex.add(resultDoc);
			 }
		}
		return resultFromIndex;
	}

	public JSONArray transformData(JSONArray resultArray) throws JSONException {
		if(resultArray != null) {
			for(int i = 0 ; i < resultArray.length() ; i++) {
				JSONObject rowData = (JSONObject) resultArray.getJSONObject(i);
				// Alias fields are filled first, so the numeric formatting and "-" replacement
				// below also cover them.
				fetchAndAddCustomFields(rowData);
				if(rowData.has(REPORTS_RAWLOGS_TABLE_TIME)){
					rowData.put(REPORTS_RAWLOGS_TABLE_TIME, TimeConverter.convert(rowData.get(REPORTS_RAWLOGS_TABLE_TIME), timeZone));
				}
				if(rowData.has(REPORTS_RAWLOGS_TABLE_SEVERITY)){
					// The Windows converter is used only when HOSTTYPE is present and equals the
					// Windows category name; a missing or other host type falls through to the
					// syslog converter.
					if( rowData.has(REPORTS_RAWLOGS_TABLE_HOSTTYPE) && rowData.get(REPORTS_RAWLOGS_TABLE_HOSTTYPE).equals(DeviceCategory.WINDOWS.getCategoryName())){
						rowData.put(REPORTS_RAWLOGS_TABLE_SEVERITY, WindowsSeverityConverter.convert(rowData.get(REPORTS_RAWLOGS_TABLE_SEVERITY)));
					}
					else{
						rowData.put(REPORTS_RAWLOGS_TABLE_SEVERITY, SyslogSeverityConverter.convert(rowData.get(REPORTS_RAWLOGS_TABLE_SEVERITY)));
					}
				}
				if(rowData.has(REPORTS_RAWLOGS_TABLE_HOSTID)) {
					rowData.put(REPORTS_RAWLOGS_TABLE_HOSTID, DeviceDisplayNameConverter.convert(rowData.get(REPORTS_RAWLOGS_TABLE_HOSTID)));
				}
				if(rowData.has(REPORTS_RAWLOGS_TABLE_FORMATID)) {
					rowData.put(REPORTS_RAWLOGS_TABLE_FORMATID, FormatIDConverter.convert(rowData.get(REPORTS_RAWLOGS_TABLE_FORMATID)));
				}
				if(rowData.has("ReportsRawLogsTable_RAWLOG_NS")){
					// The value must be JSON object text; anything else throws JSONException out
					// of transformData and stops processing the remaining rows.
					JSONObject log= new JSONObject(rowData.opt("ReportsRawLogsTable_RAWLOG_NS").toString());
					DefaultDataFormatter.maskCredentials(log);
					rowData.put("ReportsRawLogsTable_RAWLOG_NS",log.toString());
				}
				// For each numeric field present in the row, the shown value is replaced by its
				// formatted form and the original is kept under a "_SERVER_VALUE" suffix. For
				// example, ReportsRawLogsTable_X gets the formatted text and
				// ReportsRawLogsTable_X_SERVER_VALUE gets the raw text.
				for(String field : FieldRepository.getNumericFields()){
					String tablePrefix = "ReportsRawLogsTable_";
					if(rowData.has(tablePrefix + field)){
						String serverValue = rowData.get(tablePrefix + field).toString();
						String value = DefaultDataFormatter.getFormattedValue(serverValue, field);
						rowData.put(tablePrefix + field, value);
						rowData.put(tablePrefix + field + "_SERVER_VALUE", serverValue);
					}
				}				
				// Replace empty values in this record with "-"
				Iterator<String> keys = rowData.keys();
				while( keys.hasNext() ){
					String key =  keys.next();
					String value = rowData.get(key).toString();
					// Only empty strings are replaced; a JSON null prints as "null" and is left as
					// it is.
					if(value.isEmpty()) {
						rowData.put(key, "-");
					}
				}
			}
		}
		return resultArray;
	}

	/**
	 * For each alias group whose key is in ADDITIONAL_REPORT_THREAT_KEYS and matches a selected
	 * field ignoring case, copies the first non-empty value that is not "-" among the group's log
	 * fields into the row under the alias key. optString yields "" for absent fields, so those are
	 * skipped. The outer break stops after the first matching selected field.
	 */
	private void fetchAndAddCustomFields(JSONObject rowData) {
		for (Map.Entry<String, List<String>> fieldPair : LogIndexingAPI.getInstance().getAliasFieldNamesMap().entrySet()) {
			String fieldPairKey = fieldPair.getKey();
			if (ThreatManagementConstants.ADDITIONAL_REPORT_THREAT_KEYS.contains(fieldPairKey)) {
				for (FieldInfo<String> reportField : selectFields) {
					if (reportField.getFieldKey().equalsIgnoreCase(fieldPairKey)) {
						for (String logField : fieldPair.getValue()) {
							String aliasFieldValue = rowData.optString("ReportsRawLogsTable_" + logField);
							if (aliasFieldValue != null && !aliasFieldValue.equalsIgnoreCase("-") && aliasFieldValue.length() != 0) {
								rowData.put("ReportsRawLogsTable_" + fieldPairKey, aliasFieldValue);
								break;
							}
						}
						break;
					}
				}
			}
		}
	}
	
	@Override
	public JSONArray page(int start, int pageLength){
		// The cache is keyed by the end offset, so page(20, 10) looks up entry 30.
		SearchResponse response = getCacheEntry(start+pageLength);
		if (response == null) {
			SearchRequestBuilder requestBuilder = ESDataSource.getBuilder(aggregations, queryBuilder, startTime, endTime, start, pageLength, sortField, sortOrder, selectFields, indices,"logs_",scriptFields);
			if (requestBuilder != null) {
				// If no builder can be made, response stays null and is passed to setHitCount as
				// null.
				response = ReportsQueryExecutor.getSearchResponse(requestBuilder.execute(),sessionId,true,reportName);
			}
		}
		setHitCount(response);
		// A total of zero returns null rather than an empty array, and nothing is cached.
		if (getTotalCount() > 0) {
			updateCacheEntry(response);
			return normalizeData(response, start, pageLength);
		}
		return null;

	}

	@Override
	public long getTotalCount() {
		// Without a stored hitCount this runs a separate count query on every call and does not
		// store the result. It returns 0 when no builder can be made.
		if(hitCount ==  null){
			SearchRequestBuilder builder = ESDataSource.getTotalCountRequestBuilder(aggregations, queryBuilder, startTime, endTime,indices);
			if (builder != null) {
				SearchResponse response = ReportsQueryExecutor.getSearchResponse(builder.execute(),sessionId,true,reportName);
				return response.getHits().getTotalHits();
			}
			return 0;
		}
		else{
			return hitCount;
		}
	}

	public void setWindows(boolean isWindows) {
		this.isWindows = isWindows;
	}

	/**
	 * reportName and sessionId are passed with each query in page and getTotalCount.
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;

	}
}
