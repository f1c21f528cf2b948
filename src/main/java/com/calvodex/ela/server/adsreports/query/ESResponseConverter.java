/*
 * Turns Elasticsearch aggregation results into JSON row arrays for report tables and summaries.
 * The instance methods share two arrays. rows collects finished rows and is never cleared, so
 * repeated conversions on one instance append to the same result. eachRow is the row being built,
 * and recursive calls extend it and replace it. The SearchResponse entry point calls
 * processMultipleResponce when the report has more than one data field and processResponce
 * otherwise. getReportData is a static alternative that works on the response's JSON text.
 */
package com.calvodex.ela.server.adsreports.query;

import com.adventnet.la.DefaultDataFormatter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.ReportValueInfo;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;

import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESResponseConverter {

    /**
     * Percentages always show two decimals, for example 12.5 becomes 12.50.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    private final JSONArray rows= new JSONArray();

    /**
     * A new row gets a new array instead of a cleared one, because a row already added to rows
     * must keep its cells.
     */
    private JSONArray eachRow = new JSONArray();

    /**
     * Walks nested bucket aggregations depth first and adds one cell per level, described by
     * headers at index. A bucket without an AGGREGATION sub-aggregation ends the row with its
     * document count and its share of totalHits. The first bucket at each level continues its
     * parent's row. Later buckets start a new row with blank parent columns, so a parent key shows
     * only on its first row.
     */
    public JSONArray toSummaryStyle(MultiBucketsAggregation aggregation, List<? extends ReportsFieldInfo> headers , int index, long totalHits, ELAReports reports) throws JSONException {
            boolean isWindows = reports.isWindows();
            TimeZone timeZone = reports.getTimeZone();
        for( int i = 0; i < aggregation.getBuckets().size(); i++){

            MultiBucketsAggregation.Bucket bucket = aggregation.getBuckets().get(i);

            ReportsFieldConverter fieldInfo = (ReportsFieldConverter) headers.get(index);

            // replace keeps columns 0 to index-1 as blank cells; at the top level index-1 is -1,
            // so the new row starts empty.
            if(i > 0){
                replace(headers,index-1);
            }

            JSONObject singlColumn = new JSONObject();

            // Only a column that is both clickable and filterable carries its field key for
            // drill-down.
            if(fieldInfo.isClickable() && fieldInfo.isFilterable()) {
                singlColumn.put("KEY", fieldInfo.getFieldKey());
                singlColumn.put("ISNONCLICKABLE", false);
            } else {
                singlColumn.put("ISNONCLICKABLE", true);
            }
            singlColumn.put("TITLE", fieldInfo.getFieldKey());

            // The bucket key is formatted for the field and then converted for display using the
            // report's Windows flag and time zone; the raw key is kept separately as
            // categoryValue.
            singlColumn.put("VALUE", fieldInfo.convert(DefaultDataFormatter.getFormattedValue((bucket.getKeyAsString()), fieldInfo.getFieldKey()), isWindows, timeZone));
            singlColumn.put("categoryValue", bucket.getKey());

            eachRow.put(singlColumn);

            MultiBucketsAggregation subAggregation = (MultiBucketsAggregation)bucket.getAggregations().get("AGGREGATION");

            if (subAggregation != null) {

                toSummaryStyle(subAggregation, headers, index + 1, totalHits, reports);

            } else {

                long count = bucket.getDocCount();
                
                JSONObject jsonCount = new JSONObject();
                jsonCount.put("VALUE", count);
                eachRow.put(jsonCount);

                JSONObject jsonPercent = new JSONObject();
                // Share of all matching documents, for example 25 of 200 hits gives 12.50.
                String percent = decimalFormat(((double) count / totalHits) * 100d);
                jsonPercent.put("PERCENT", percent);
                jsonPercent.put("VALUE", percent);

                
                eachRow.put(jsonPercent);
                // The row is stored by reference, which is why later rows get a fresh array from
                // replace.
                rows.put(eachRow);
            }
        }
        return rows;
    }

    /**
     * Returns the first display rule whose value test matches, or null when none does.
     */
    private ReportValueInfo getDataFieldImageandDisplayName(String value,ReportsFieldInfo df) {
    	
        for(int i=0;i<df.getReportViewDataRep().size();i++) {
            boolean criteriaCheck =checkforCriteria(value, df.getReportViewDataRep().get(i).getFieldValue(), df.getReportViewDataRep().get(i).getConditionType());
            if(criteriaCheck) {
                return df.getReportViewDataRep().get(i);
            }
        }
    	return null;
        
    }

    /**
     * EQUALS ignores case, EQUALS_CS is case-sensitive, and CONTAINS tests whether value holds
     * fieldValue as a substring; any other condition type never matches.
     */
    private boolean checkforCriteria(String value, String fieldValue,String conditionType) {
        switch(conditionType) {
        case "EQUALS" : return value.equalsIgnoreCase(fieldValue);
        case "EQUALS_CS" : return value.equals(fieldValue);
        case  "CONTAINS" : return value.contains(fieldValue);
        default : return false;
        }
    }

    /**
     * Starts a new eachRow with blank cells for header columns 0 through index, each keyed by its
     * field key, so the next cell lines up under its header.
     */
    private void replace(List<? extends ReportsFieldInfo> headers, int index) throws JSONException {
        JSONObject tmpObject;
        eachRow  = new JSONArray();
        for( int i = 0; i <= index ; i++) {
            tmpObject = new JSONObject();
            tmpObject.put("KEY",  headers.get(i).getFieldKey());
            tmpObject.put("VALUE", "");
            eachRow.put(i, tmpObject);
        }
    }

    private static String decimalFormat(double value) {
        return DECIMAL_FORMAT.format(value);
    }

    public JSONArray toSummaryStyle(SearchResponse response, ELAReports reports) throws Exception {

        List<? extends ReportsFieldInfo> rowFields = reports.getRowFields();

        Aggregations aggrs = response.getAggregations();

        // Total matching documents, used as the divisor for the percentage cells.
        long totalHits = response.getHits().getTotalHits();

        if (aggrs != null) {
            if(reports.getdataFields().size()>1){
                return processMultipleResponce(aggrs,reports);
            }else {
                return processResponce(aggrs, rowFields, 0, reports, totalHits, null);
            }
        }

        return rows;
    }

    /**
     * For each data field at position index, reads the top-level aggregation AGGREGATION plus
     * index. Each of its buckets becomes a two-cell row: the first row field's converted key, then
     * the metric from that bucket's sub-aggregation of the same name. Each field's rows form one
     * array in dataArray, and normalizeData merges these arrays side by side.
     */
    private JSONArray processMultipleResponce(Aggregations aggrs, ELAReports reports) {
    	ADSResourceBundle i18n = reports.getI18n();
    	boolean isWindows = reports.isWindows();
		TimeZone timeZone = reports.getTimeZone();
        ArrayList<? extends ReportsFieldInfo> dataFields=reports.getdataFields();
        JSONArray dataArray=new JSONArray();
        AggregationHandler terms,histo;
        Collection<?> buckets;
        Iterator<?> it;
        BucketHandler bucket;

        for(int index=0; index<dataFields.size(); index++) {

            terms= new AggregationHandler(aggrs.get("AGGREGATION"+index));

            if(terms!=null)
            {
                buckets = terms.getBuckets();
                if (buckets != null)
                {
                    it = buckets.iterator();

                    JSONArray tempRows = new JSONArray();
                    while (it.hasNext())
                    {
                        bucket = new BucketHandler(it.next());
                        eachRow = new JSONArray();

                        // Only the first row field labels these rows, so a single grouping level
                        // is expected.
                        ReportsFieldConverter rfc =(ReportsFieldConverter)reports.getRowFields().get(0);
                        JSONObject temp = new JSONObject();
                        temp.put("FIELD",rfc.getFieldKey());
                        temp.put("KEY", rfc.getDisplayName());
                        temp.put("VALUE", rfc.convert((bucket.getKeyAsString()), isWindows, timeZone));
                        eachRow.put(temp);

                        temp = new JSONObject();

                        histo=new AggregationHandler(bucket.getAggregations().get("AGGREGATION"+index));
                        // The text returned by getValue must parse as a number here.
                        Double value = Double.parseDouble(histo.getValue());
                        temp.put("KEY", i18n.getString(dataFields.get(index).getDisplayName()));
                        temp.put("VALUE", value);
                        eachRow.put(temp);
						tempRows.put(eachRow);
                     }
					dataArray.put(tempRows);
				}
            }
        }

		 return normalizeData(dataArray);
    }

    /**
     * Merges the per-field row arrays into one table. Each row of the first array is kept whole
     * and gets the value cell at position 1 of the same row in every other array. For example,
     * three buckets and two data fields give three rows of key, value, value. Rows are matched
     * only by position, so every array must list the same buckets in the same order, and at least
     * one array is needed.
     */
    private JSONArray normalizeData(JSONArray dataArray) {
    	
    	int rowlength=dataArray.getJSONArray(0).length();
    	
		for (int row = 0; row < rowlength; row++) {
			eachRow = new JSONArray();
			for (int column = 0; column < dataArray.length(); column++) {
				if (column == 0) {
                    // The first array's row object is reused, so appending cells to it also
                    // changes dataArray.
                    eachRow = dataArray.getJSONArray(column).getJSONArray(row);
				} else {
					JSONObject temp = dataArray.getJSONArray(column).getJSONArray(row).getJSONObject(1);
					eachRow.put(temp);
				}
			}
			rows.put(eachRow);
		}
		return rows;
	}

    /**
     * Recursive version for a single data field. While the AGGREGATION at this level has buckets,
     * each bucket adds a key cell for the row field at index. The method then recurses into that
     * bucket's sub-aggregations with index plus one. As in toSummaryStyle, later sibling buckets
     * start a new row with blank parent columns. With no buckets or no row fields, a metric or
     * per-bucket counts complete the output.
     */
    private JSONArray processResponce(Aggregations aggrs, List<? extends ReportsFieldInfo> rowFields, int index, ELAReports reports, long totalHits, String aggName) {
    	ADSResourceBundle i18n = reports.getI18n();
    	boolean isWindows = reports.isWindows();
		TimeZone timeZone = reports.getTimeZone();
        AggregationHandler terms = new AggregationHandler(aggrs.get("AGGREGATION"));

        Collection<?> buckets =terms.getBuckets();

        if(buckets!=null && rowFields.size()>0) {
            Iterator<?> it = buckets.iterator();
            int itrCount = 0;
            while(it.hasNext()) {

                BucketHandler bucket =new BucketHandler(it.next());

                if(itrCount>0)
                {
                    replace(rowFields, index - 1);
                }

                ReportsFieldConverter rfc =(ReportsFieldConverter)rowFields.get(index);

                JSONObject temp = new JSONObject();
                temp.put("FIELD",rfc.getFieldKey());
                temp.put("KEY", rfc.getDisplayName());
                temp.put("VALUE", rfc.convert((bucket.getKeyAsString()), isWindows, timeZone));
                temp.put("TITLE", rfc.getFieldKey());

                eachRow.put(temp);

                aggrs = bucket.getAggregations();
                if (aggrs != null) {
                    processResponce(aggrs, rowFields, index + 1, reports, totalHits, (aggName != null ? aggName : "AGGREGATION"));
                }

                itrCount++;
            }
        } else {
            List<? extends ReportsFieldInfo> dataFields =reports.getdataFields();
            // When the data field has display rules, the metric is shown as the matching rule's
            // image path and translated display name instead of a number; a matching rule is
            // required.
            if( dataFields!=null && !dataFields.isEmpty() && dataFields.get(0).getReportViewDataRep()!=null ) {
                ReportValueInfo reportValueInfo= getDataFieldImageandDisplayName(terms.getValue(),dataFields.get(0));
                JSONObject dataValue = new JSONObject();
                dataValue.put("IMAGE", (reportValueInfo.getImagePath()!=null) ? reportValueInfo.getImagePath() : "");
                dataValue.put("VALUE", (reportValueInfo.getDisplayName()!=null) ? i18n.getString(reportValueInfo.getDisplayName()) : "");
                eachRow.put(dataValue);
                rows.put(eachRow);
            }else if(buckets!=null) {
                Iterator<?> it = buckets.iterator();
                while(it.hasNext()) {
                    BucketHandler bucket =new BucketHandler(it.next());
                    eachRow = new JSONArray();
                    JSONObject temp = new JSONObject();
                    temp.put("KEY", i18n.getString(dataFields.get(0).getDisplayName()));
                    if(dataFields.get(0).getAggregationType().equals("HOURLY")){
                        temp.put("VALUE", bucket.getKey());
                    }else if(dataFields.get(0).getAggregationType().equals("WEEKLY")){
                        // Weekly keys are ISO day numbers, 1 for Monday through 7 for Sunday; any
                        // other aggregation type leaves the label cell without a value.
                        temp.put("VALUE",DayOfWeek.of(Integer.parseInt(bucket.getKey())));
                    }
                    eachRow.put(temp);

                    long count = (Long)bucket.getDocCount();

                    JSONObject jsonCount = new JSONObject();
                    jsonCount.put("VALUE", count);
                    eachRow.put(jsonCount);

                    JSONObject jsonPercent = new JSONObject();
                    String percent = decimalFormat(((double) count / totalHits) * 100d);
                    jsonPercent.put("PERCENT", percent);
                    jsonPercent.put("VALUE", percent);

                    eachRow.put(jsonPercent);
                    rows.put(eachRow);

                }

            }else {
                JSONObject temp = new JSONObject();
                // A plain metric is parsed from text and shown truncated to a whole number, for
                // example 12.7 becomes 12.
                Double value = Double.parseDouble(terms.getValue());
                if(value.equals(0.0) && dataFields.get(0).getAggregationType().equalsIgnoreCase("AVERAGE"))
                {
                    // a zero average is left out of the result
                }else {
                    temp.put("KEY", i18n.getString(dataFields.get(0).getDisplayName()));
                    temp.put("VALUE", value.longValue());
                    eachRow.put(temp);
                    rows.put(eachRow);
                }
            }
        }

        return rows;
    }

    /**
     * Builds a ROWS, COLUMNS and HITS table straight from the response's JSON text, without
     * touching instance state. Row i comes from bucket i of AGGREGATION0: its key fills the first
     * row-field cell. Each deeper row field takes the key of only the first nested AGGREGATION0
     * bucket. Data field j reads bucket i of the top-level AGGREGATION plus j, so all data-field
     * aggregations must list their buckets in the same order.
     */
    public static JSONObject getReportData(ELAReports reports, SearchResponse response) throws Exception {
        ADSResourceBundle i18n = reports.getI18n();
        List<? extends ReportsFieldInfo> dataFields = reports.getDataFields();
        List<? extends ReportsFieldInfo> rowField = reports.getRowFields();
        JSONObject resp = new JSONObject(response.toString()).getJSONObject("aggregations");
        JSONObject tempAgg = resp.getJSONObject("AGGREGATION0");
        JSONArray totalRecords = tempAgg.getJSONArray("buckets");
        JSONArray rows = new JSONArray();
        for(int i=0;i<totalRecords.length();i++) {
            JSONArray row = new JSONArray();
            JSONObject record = (JSONObject) totalRecords.get(i);
            for(int j=0;j<rowField.size();j++) {
                JSONObject field =new JSONObject()
                    .put("KEY", rowField.get(j).getFieldKey())
                    .put("TITLE", i18n.getString(rowField.get(j).getFieldKey()))
                    .put("VALUE",(record.get("key")).toString());
                
                row.put(field);
                if(j < rowField.size()-1) {
                    record = (JSONObject) record.getJSONObject("AGGREGATION"+(0)).getJSONArray("buckets").get(0);
                }
                
            }
            for(int j=0;j<dataFields.size();j++) {
                // The leaf metric is formatted for the data field's key before it is stored.
                JSONObject field = new JSONObject().put("KEY", dataFields.get(j).getFieldKey()).put("VALUE",  DefaultDataFormatter.getFormattedValue(getLeafNodeValue((JSONObject)resp.getJSONObject("AGGREGATION"+j).getJSONArray("buckets").get(i),"AGGREGATION"+j), dataFields.get(j).getFieldKey()));
                row.put(field);
            }
            rows.put(row);
        }
        JSONArray column = new JSONArray();
        for(int i=0;i<rowField.size();i++) {
            column.put(i18n.getString(rowField.get(i).getDisplayName()));
        }
        for(int i=0;i<dataFields.size();i++) {
            column.put(i18n.getString(dataFields.get(i).getDisplayName()));
        }
        
        
        JSONObject data = new JSONObject();
        data.put("ROWS",rows);
        data.put("COLUMNS",column);
        // HITS counts the top-level buckets, not the matching documents.
        data.put("HITS", totalRecords.length());
        return data;
    }
    /**
     * Follows the first bucket of the named aggregation down until that aggregation has no
     * buckets, then returns its value as text; for example
     * {AGGREGATION1:{buckets:[{AGGREGATION1:{value:5}}]}} yields "5".
     */
    private static String getLeafNodeValue(JSONObject response,String agg) {
        if(response.has(agg) && response.getJSONObject(agg).has("buckets")) {
            return getLeafNodeValue((JSONObject) response.getJSONObject(agg).getJSONArray("buckets").get(0),agg);
        }
        return response.getJSONObject(agg).get("value").toString();
    }
}
