/*
 * Turns a report request into a filled-in ELAReports object, builds the Elasticsearch aggregations
 * for it and runs the search. The two getReportsData paths that build a report differ only in how
 * the request arrives: from a request handler or as a ready JSON object. Both feed applyFilters,
 * and for matrix reports they then call matrixColumnCriteria, which may run its own search to find
 * column values. Those values are stored on the report, where constructQuery later reads them to
 * size the column aggregation. executeQuery then sends the report's query together with those
 * aggregations; "multi" reports get null from both constructQuery and executeQuery.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAReportsDataFetchAdapter implements DataFetchAdapter
{
    public static final Logger LOGGER = Logger.getLogger(ELAReportsDataFetchAdapter.class.getName());
    
    /* Implements DataFetchAdapter */

    public Object getReportsData(Long reportId, String field, ClientRequestHandler clientRequestHandler, boolean isTop) throws Exception
    {
        return null;
    }

    public Object getReportsData(Long reportId, ClientRequestHandler requestHandler) throws Exception
    {
        // Delegates with a null view tab id, so the report is built without a view tab.
        return getReportsData(reportId, null, requestHandler);
    }

    public Object getReportsData(Long reportId, Long viewTabId, ClientRequestHandler requestHandler) throws Exception
    {
        ELAReports report = new ELAReports(reportId, viewTabId);
        // The whole client request arrives as one JSON string in the "request" parameter; the
        // later puts add to this parsed object.
        JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
        ReportsUtil.modifyReportsRequest(request, requestHandler);
        // USER_ID must be set before applyFilters, which reads it with getLong and throws if it is
        // absent.
        request.put("USER_ID", requestHandler.getUserID());
        // A client-supplied TIMEZONE wins; otherwise the handler's value is stored, which may be a
        // TimeZone object rather than an ID string, and applyFilters accepts both.
        if (!request.has("TIMEZONE"))
        {
            request.put("TIMEZONE", requestHandler.getTimeZone());
        }
        // Filters must come first because matrixColumnCriteria uses the times, session, sort
        // values and criteria they set on the report.
        applyFilters(request, report);
        if("matrix".equalsIgnoreCase(report.getReportType()) || "MATRIX".equalsIgnoreCase(report.getViewType())) {
            String matrixColumnCriteria = matrixColumnCriteria(report);
            if(matrixColumnCriteria != null) {
                // ANDing the column criteria restricts the report's rows to the chosen or
                // discovered column values.
                report.addCriteria(" AND ", matrixColumnCriteria);
            }
        }
        return report;
    }

    @Override
    public Object constructQuery(Object reportsData) throws Exception, BaseStatusCode
    {
        ELAReports report = (ELAReports)reportsData;
        // Multi reports build no aggregation here; executeQuery returns null for them as well.
        if(report.getReportType().equalsIgnoreCase("multi")) {
        	return null;
        } else {
	        ArrayList<? extends ReportsFieldInfo> dataFields = null;
	        AggregationBuilder aggregations = null;
	        List<AbstractAggregationBuilder> list = null;
		    if(report.isAggregation()) {
		        dataFields = report.getdataFields();
		        if(dataFields != null && !dataFields.isEmpty()) {
		            // With several data fields, each gets its own aggregation built with its index
		            // and the flag true, and the list is returned at once.
		            if(dataFields.size() > 1)
		            {
		            	list = new ArrayList<>();
		                for(int fieldIndex = 0; fieldIndex < dataFields.size(); fieldIndex++) {
		                	AggregationBuilder dataAggregations = null;
		                    dataAggregations = ReportsQueryBuilder.getDataAggregation(dataFields.get(fieldIndex), report, true, fieldIndex);
		                    list.add((AbstractAggregationBuilder<?>)dataAggregations);
		                }
		                return list;
		            } else {
		            	// A single data field is built with the flag false and a null index and is
		            	// returned directly.
		            	aggregations = ReportsQueryBuilder.getDataAggregation(dataFields.get(0), report, false, null);
		            	return aggregations;
		            }
		        } else {
		            // With no data fields, the column field (if any) becomes the innermost
		            // aggregation and the row fields are wrapped around it.
		            SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> column = report.getColumnFields();
		            if(column != null) {
		                ReportsFieldConverter field = (ReportsFieldConverter)column.getKey();
		                String fieldKey = field.getFieldKey();
		                // A TIME column is bucketed by a date histogram in the report's time zone.
		                // Any other column becomes a terms aggregation sized to the number of
		                // column values, falling back to 5 when no values are set.
		                if(fieldKey.equalsIgnoreCase("TIME")) {
		                    String timeSlice = ReportsQueryBuilder.getTimeSlice(report.getTimeInterval());
		                    aggregations = AggregationBuilders.dateHistogram("AGGREGATION")
		                            .field(fieldKey)
		                            .dateHistogramInterval(new DateHistogramInterval(timeSlice))
		                            .timeZone(DateTimeZone.forTimeZone(report.getTimeZone()))
		                            .format(ReportsQueryBuilder.getTimeFormat(timeSlice));
		                } else {
		                    aggregations = AggregationBuilders.terms("AGGREGATION")
		                            .field(fieldKey)
		                            .size(column.getValues() == null ? 5 : column.getValues().size());
		                }
		            }
		
		            List<? extends ReportsFieldInfo> rowFields = report.getRowFields();
		            // A null row list would throw here; an empty one is reported as status 11065.
		            if(rowFields.size() == 0) {
		            	throw BaseStatusCode.getBaseStatusCode(11065);
		            }
		            // Nest the row aggregations from the innermost (last) field outwards
		            for(int i = (rowFields.size() - 1); i >= 0; i--) {
		                ReportsFieldInfo fieldInfo = rowFields.get(i);
		                String fieldKey = fieldInfo.getFieldKey();
		                Integer size = fieldInfo.getSize();
		                AggregationBuilder query = null;
		                if(report.getViewType().equalsIgnoreCase("TOPLEAST"))
		                {
		                	// TOPLEAST views ignore the field size and ask for at least 10000
		                	// buckets. With the default property of 10, max(10000, 10) gives
		                	// 10000.
		                	size = Math.max(10000, Integer.parseInt(System.getProperty("EC_showRowsTopN", "10")));
		                }
		                else if(size == null || size==-1) 
		                {
		                	// A missing size or -1 falls back to the EC_showRowsTopN system
		                	// property (10 if unset); a non-numeric property throws
		                	// NumberFormatException.
		                	size = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));
		                }
		                // Row TIME fields use the same histogram as a TIME column, so their size
		                // and sort type are not applied.
		                if(fieldKey.equalsIgnoreCase("TIME")) {
		                    String timeSlice = ReportsQueryBuilder.getTimeSlice(report.getTimeInterval());
		                    query = AggregationBuilders.dateHistogram("AGGREGATION")
		                            .field(fieldKey)
		                            .dateHistogramInterval(new DateHistogramInterval(timeSlice))
		                            .timeZone(DateTimeZone.forTimeZone(report.getTimeZone()))
		                            .format(ReportsQueryBuilder.getTimeFormat(timeSlice));
		                } else {
		                    query = AggregationBuilders.terms("AGGREGATION")
		                            .field(fieldKey)
		                            .size(size)
		                            .order(ReportsQueryBuilder.getOrder(fieldInfo.getSortType()));
		                }
		                // Each pass wraps what was built so far. For rows [A, B] and column C: i=1
		                // gives B{C}, i=0 gives A{B{C}}, so the first row field is outermost.
		                if(aggregations == null) {
		                    aggregations = query;
		                } else {
		                    aggregations = query.subAggregation(aggregations);
		                }
		            }
		        }
		    }
		    if(list != null && !list.isEmpty())
		    {
		    	list.add((AbstractAggregationBuilder<?>)aggregations);
		    	return list;
		    }
		    else
		    {
		    	// For non-aggregation reports nothing is built, and null is returned.
		    	return aggregations;
		    }
        }
    }

    public JSONObject transform(Object queryResponse, Object reportsData) throws Exception
    {
        return null;
    }


    protected void applyFilters(JSONObject request, ELAReports report) throws Exception
    {
        // START_TIME, END_TIME and USER_ID are read with getLong, so a request missing any of them
        // fails with a JSONException.
        report.setStartTime(request.getLong("START_TIME"));
        report.setEndTime(request.getLong("END_TIME"));
        Object obj = request.opt("TIMEZONE");
        // The zone may be stored as a TimeZone object or as an ID string. TimeZone.getTimeZone
        // turns an unrecognised ID into GMT.
        if (obj instanceof TimeZone)
        {
            report.setTimeZone((TimeZone) request.opt("TIMEZONE"));
        }
        else
        {
            report.setTimeZone(TimeZone.getTimeZone(request.optString("TIMEZONE")));
        }
        // TIME_FILTER defaults to 0 through optInt before it is converted to a filter string.
        report.setTimeFilter(ELAReportsUtil.getTimeFilterString(request.optInt("TIME_FILTER")));

        JSONObject dateTimeFilter = request.optJSONObject("DATE_TIME_FILTER");
        if (dateTimeFilter != null)
        {
            // workingTimeRange overrides the TIME_FILTER value only when present. workingDayRange
            // must be stored as a String[] object, or the cast throws ClassCastException.
            report.setTimeFilter(dateTimeFilter.optString("workingTimeRange", report.getTimeFilter()));
            report.setDayFilter((String[])dateTimeFilter.opt("workingDayRange"));
        }

        report.setUserID(request.getLong("USER_ID"));

        if (request.has("SESSION_ID"))
        {
            report.setSessionID(request.getString("SESSION_ID"));
        }

        report.setISDashboardRequest(request.optBoolean("isDashboard"));
        report.setEmbedDashboardRequest(request.optBoolean("isEmbedDashboard"));
        
        // SORT_ORDER must be stored as a SortOrder enum instance, not text, or the cast fails; the
        // sort field defaults to TIME.
        if (request.has("SORT_ORDER"))
        {
            report.setSortValues(request.optString("SORT_FIELD", "TIME"), (SortOrder) request.get("SORT_ORDER"));
        }
        JSONObject filter = request.optJSONObject("CRITERIA");
        // A criteria object with neither deviceCriteria nor filterCriteria is taken to be bare
        // filter criteria and wrapped under filterCriteria.
        if(filter!=null && !filter.has("deviceCriteria") && !filter.has("filterCriteria")){
        	filter = new JSONObject().put("filterCriteria", filter);
        }
        JSONArray allowedGroups =  request.optJSONArray("ALLOWED_GROUPS");
        // ALLOWED_GROUPS is added to the filter, creating one if needed. Without groups or
        // criteria, filter stays null when it is passed to the two utility calls.
        if(allowedGroups!=null){
        	if(filter==null){
        		filter = new JSONObject();
        	}
        	filter.put("ALLOWED_GROUPS", allowedGroups);
        }
        ELAReportsUtil.addDeviceFilter(filter, report);
        ELAReportsUtil.addCriteriaFilter(filter, report);
    }

	/**
	 * Method to get the criteria query where column field is selected
     * @param reports
	 * @return the column criteria, or null when there are no column values
	 * @throws BaseStatusCode, DataAccessException 
	 */
	private String matrixColumnCriteria(ELAReports reports) throws BaseStatusCode, DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		SingleKeyMultiValHolder<? extends ReportsFieldInfo,ReportsFieldInfo> column = reports.getColumnFields();
		if(column != null) {
			ReportsFieldConverter columnField = (ReportsFieldConverter)column.getKey();
			// A column holder with no key field is rejected with the same status 11065 as missing
			// row fields.
			if(columnField == null) {
				throw BaseStatusCode.getBaseStatusCode(11065);
			}
			List<ReportsFieldInfo> values = column.getValues();
			// When no column values were chosen, a terms search over the report's own query finds
			// the top values to use as columns.
			if(values == null) {
				String formedQuery = null;
				try {
					// If building the query fails, the trace is printed and a null query string is
					// passed on to the executor.
					formedQuery = ReportsQueryBuilder.getQuery(reports).toString();
				} catch (JSONException | DataAccessException e) {
					e.printStackTrace();
				}
				// Caps the bucket count at 10: a size of 5 stays 5, while -1 or 25 both become 10.
				int size = ((columnField.getSize() <= 10) && (columnField.getSize() != -1)) ? columnField.getSize() : 10;
				AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AGGREGATION")
	                .field(columnField.getFieldKey())
	                .size(size)
	                .order(ReportsQueryBuilder.getOrder(columnField.getSortType()));
				SearchResponse sr = ReportsQueryExecutor.executeQuery(formedQuery, Collections.singletonList((AbstractAggregationBuilder<?>) aggregationBuilder), 
						 						reports.getStartTime(), reports.getEndTime(), 
						 						0, 0, reports.getSessionID(), true, reports.getDisplayName(),reports.isWaitForUnarchive(),reports.getSortField(),reports.getSortOrder(), reports.getIndexType());
				Aggregations aggrs = sr.getAggregations();
				if(aggrs != null) {
		            values = new ArrayList<ReportsFieldInfo>();
		            // Each bucket key becomes the field key of a fresh ReportsFieldInfo from the
		            // factory; a null instance means that bucket is skipped.
		            MultiBucketsAggregation ag = aggrs.get("AGGREGATION");
		            List<?> buckets = ag.getBuckets();
		            for(Object obj : buckets) {
		                ReportsFieldInfo columnValueInfo = (ReportsFieldInfo)ReportsFactory.getInstance()
		                        .getHandlerInstance("REPORTS_FIELD_INFO");
		                if(columnValueInfo != null) {
		                    MultiBucketsAggregation.Bucket columnBucket = (MultiBucketsAggregation.Bucket) obj;
		                    columnValueInfo.setFieldKey(columnBucket.getKeyAsString());
		                    values.add(columnValueInfo);
		                }
		            }
				}
				// Storing the discovered values on the column lets constructQuery later size the
				// column terms aggregation by their count instead of the default 5.
				if((values != null) && (values.size() > 0)) {
					column.setValues(values);
				}
			}
			if((values != null) && (values.size() > 0)) {
	            // Each value adds one clause, giving "(c1 OR c2 OR ...)".
	            StringJoiner columnCriteria = new StringJoiner(" OR ", "(", ")");
	            JSONObject criteriaJSON = reports.getJsonCriteria();
	            // Decides whether severity values are converted with the Windows mapping when the
	            // criteria do not mix host types.
	            boolean isWindows=ReportsQueryBuilder.isWindowsCriteria(criteriaJSON,ELAReportsUtil.isreportIDMitreReport(reports.getReportId()));
	            for(ReportsFieldInfo value : values) {
	            	String logkey = columnField.getFieldKey();
	            	if(logkey.equals("SEVERITY"))
	            	{
	            		// When criteria cover both Windows and syslog severities, each value
	            		// matches either its Windows-mapped severity on Windows hosts or its other
	            		// mapping on non-Windows hosts.
	            		if(ReportsQueryBuilder.isWindowsAndSyslogSeverity(criteriaJSON))
	            		{
	            			String windowsCrit="("+ReportsQueryBuilder.criteriaBuilder(logkey, 1, ReportsQueryBuilder.convertSeverityValue(value.getFieldKey(),true))+" AND HOSTTYPE:"+'"'+"Windows"+'"'+")";
	            			String nonWindowsCrit="("+ReportsQueryBuilder.criteriaBuilder(logkey, 1, ReportsQueryBuilder.convertSeverityValue(value.getFieldKey(),false))+" NOT HOSTTYPE: "+'"'+"Windows"+'"'+")";
	            			columnCriteria.add("("+windowsCrit+")OR("+nonWindowsCrit+")");
	            		}
	            		else
	            		{
	            			String severityValue=ReportsQueryBuilder.convertSeverityValue(value.getFieldKey(), isWindows);
	            			columnCriteria.add(ReportsQueryBuilder.criteriaBuilder(logkey, 1, severityValue));
	            		}
	            	}
	            	else
	            	{
	            		// Bucket keys are escaped with the Lucene QueryParser and quoted, so
	            		// characters such as ':' in a value stay literal; for example FIELD with
	            		// value a:b gives (FIELD:"a\:b").
	            		columnCriteria.add("("+columnField.getFieldKey() + ":" + '"' + QueryParser.escape(value.getFieldKey())  + '"'+")");
	            	}
	            }
				return columnCriteria.toString();
			}
		}
		// Null when there is no column holder or no values were found; callers then add no
		// criteria.
		return null;
	}

	@Override
	public Object getReportsData(Long reportId, Long viewId, JSONObject requestJSON) throws Exception {
		ELAReports report = new ELAReports(reportId,viewId);
		// Unless the request says otherwise, the search waits for archived data to be restored.
		report.setWaitForUnarchive(requestJSON.optBoolean("waitForUnarchive",Boolean.TRUE));
		// Copies TIME_ZONE to TIMEZONE, the key applyFilters reads. Unlike the handler path,
		// USER_ID is not added here, so it must already be in the JSON.
		if(requestJSON.has("TIME_ZONE")) {
			requestJSON.put("TIMEZONE", requestJSON.get("TIME_ZONE"));
		}
		applyFilters(requestJSON, report);
		if("matrix".equalsIgnoreCase(report.getReportType()) || "MATRIX".equalsIgnoreCase(report.getViewType())) {
         	String matrixColumnCriteria = matrixColumnCriteria(report);
         	if(matrixColumnCriteria != null) {
         		report.addCriteria(" AND ", matrixColumnCriteria);
         	}
		}
		return report;
	}

	public Object getReportsData(Long reportId, JSONObject requestJSON) throws Exception {
		// Delegates with a null view id.
		return getReportsData(reportId,null,requestJSON);
	}

	@Override
	public Object executeQuery(Object query, Object reportsDataObj) throws Exception {
		ELAReports reports = (ELAReports) reportsDataObj;
        String reportType = reports.getReportType();
        LOGGER.log(Level.INFO, "Getting data for report :: {0}[{1}]", new Object[]
        {
            reports.getReportName(), reports.getReportId()
        });
        LOGGER.log(Level.INFO, "Report Type :: {0}", new Object[]
        {
            reportType
        });
        if(reportType.equalsIgnoreCase("multi")) {
        	return null;
        } else {
	        // The search string is rebuilt from the report's criteria, which for matrix reports
	        // already include the ANDed column criteria.
	        String finalQuery = ReportsQueryBuilder.getQuery(reports).toString();
	        LOGGER.log(Level.FINE, "FORMED_QUERY :: {0}", new Object[] {
	            finalQuery
	        });
	        // constructQuery returns either a list or a single builder; a single one is wrapped
	        // because the executor takes a list.
	        query = query instanceof List ? query : Collections.singletonList((AbstractAggregationBuilder<?>)query);
	        Object response = ReportsQueryExecutor.executeQuery(finalQuery, (List<AbstractAggregationBuilder>) query,
	        												reports.getStartTime(),reports.getEndTime(), 
	        												0, 0, reports.getSessionID(), true, reports.getDisplayName(),reports.isWaitForUnarchive(),reports.getSortField(),reports.getSortOrder(), reports.getIndexType());
        // The untyped response is cast to SearchResponse just to log its hit total, and it is
        // returned unchanged.
        LOGGER.log(Level.INFO, "Total Hits :: {0}", new Object[] {((SearchResponse) response).getHits().totalHits});
        return response;
        }
	}
}
