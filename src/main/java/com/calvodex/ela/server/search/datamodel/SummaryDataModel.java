/*
 * Answers summary searches in one of two modes, chosen by the view name given to the constructor:
 * a date histogram of matching log counts, or the most and least frequent values of one field.
 * getClientData and getExportData both read a SearchQueryParams from the request and dispatch on
 * that view name. The histogram path returns chart series for the client or a rendered image for
 * export. The top/least path runs terms aggregations whose buckets are formatted, cut to
 * maxTopLeastRows and shaped as client rows, CSV lines or export objects, with SEVERITY merged
 * from two queries and HOSTNAME enriched from the Hosts table.
 */
package com.calvodex.ela.server.search.datamodel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ela.server.adsreports.chart.ChartDetails;
import com.calvodex.ela.server.adsreports.chart.ChartGenerator;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.jfree.data.category.DefaultCategoryDataset;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryDataModel implements com.calvodex.ads.fw.common.search.datamodel.SearchDataModel{
    
    private static final Logger LOGGER = Logger.getLogger(SummaryDataModel.class.getName());
    
    private final String viewName;
    /**
     * Row cap applied in getFormattedData; it stays 10 for the GRAPH view, whose path never reads
     * it.
     */
    private int maxTopLeastRows = Integer.parseInt("10");
    
    public static final String GRAPH = "GRAPH";
    public static final String CLIENT_TOP_LEAST = "TOP_LEAST";
    
    /**
     * viewName must not be null, since equals is called on it. For any view other than GRAPH the
     * cap comes from the EC_showRowsTopN system property, defaulting to 10; a non-numeric value is
     * logged and the cap keeps 10.
     */
    public SummaryDataModel(String viewName) {
        this.viewName = viewName;
        if (!viewName.equals(GRAPH)) {
            try {
                maxTopLeastRows = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));
            } catch (NumberFormatException e) {
				LOGGER.log(Level.INFO, "Exception while getting EC_showRowsTopN", e);
            }
        }
    }

    @Override
    public JSONObject getClientData(SearchRequest request) throws Exception {
        SearchQueryParams sqp = (SearchQueryParams) request.getAdditionalParam();
        JSONObject response = new JSONObject();
        // A view name other than GRAPH or TOP_LEAST falls through and returns the empty
        // JSONObject.
        switch (viewName) {
            case GRAPH:
                response = getGraphData(sqp, false);
                break;
            case CLIENT_TOP_LEAST:
                response = getTopLeastData(sqp, false, null);
                break;
        }
        return response;
    }

    @Override
    public JSONObject getExportData(SearchRequest request) throws Exception {
        SearchQueryParams sqp = (SearchQueryParams) request.getAdditionalParam();
        // The export id becomes the query's session id; optLong yields 0 when EXPORT_ID is absent,
        // giving session "0".
        sqp.setSessionID(String.valueOf(request.getRequestJSON().optLong("EXPORT_ID")));
        JSONObject response = new JSONObject();
        switch (viewName) {
            case GRAPH:
                response = getGraphData(sqp, true);
                break;
            case CLIENT_TOP_LEAST:
                response = getTopLeastData(sqp, true, request.getRequestJSON().optString("EXPORT_TYPE"));
                break;
        }
        return response;
    }
    
    private JSONObject getGraphData(SearchQueryParams sqp, boolean isExportData) throws Exception {
        // An explicit histogram string wins; otherwise one is derived from the numeric interval,
        // and the bucket key format is chosen from whichever string results.
        String interval = sqp.getHistogramString();
        String formedQuery = SearchQueryBuilder.getFormedQuery(sqp.getCriteria(), sqp);
        if(interval == null) {
            interval = SearchQueryBuilder.getHistogramString(sqp.getInterval());
        }
        String format = SearchQueryBuilder.getHistogramFormat(interval);
        // Buckets the TIME field by that interval in the request's time zone, so bucket boundaries
        // and keys follow local calendar time.
        DateHistogramAggregationBuilder builder = AggregationBuilders
                            .dateHistogram("date_histo").field("TIME")
                            .dateHistogramInterval(new DateHistogramInterval(interval))
                            .timeZone(DateTimeZone.forTimeZone(sqp.getTimeZone()))
                            .format(format);
        List<AbstractAggregationBuilder> list = new ArrayList<>();
        if(builder != null) {
            list.add(builder);
        }
        LOGGER.fine("FORMED_QUERY:::: " + formedQuery);
        String reportName = sqp.getTitle();
        // When the criteria mentions HOSTTYPE, the report name handed to the executor is the
        // criteria text followed by the title.
        if (sqp.getCriteria() != null && sqp.getCriteria().contains("HOSTTYPE")) {
            reportName = sqp.getCriteria() + " " + sqp.getTitle();
        }
        // Zero is passed for the two paging arguments that TableDataModel fills with its offset
        // and row count; only the aggregation is read from this response.
        SearchResponse searchResponse = ReportsQueryExecutor.executeQuery(formedQuery, list, Long.valueOf(sqp.getStartTime()), Long.valueOf(sqp.getEndTime()), 0, 0, sqp.getSessionID(), sqp.getIsCancellable(), reportName, isExportData);

        JSONObject chartData = new JSONObject();
        Aggregations aggregation = searchResponse.getAggregations();
        ProductBundle i18n = ProductBundle.getInstance();
        JSONArray series = new JSONArray();
        JSONObject seriesData = new JSONObject();
        JSONArray values = new JSONArray();
        DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
        ChartDetails chartDetails = new ChartDetails();
        // Export renders an area chart with the interval name on the x axis and COUNT on the y
        // axis; the client path instead describes one series tied to TIME, with a localized
        // display name and the unlocalized title kept as seriesName.
        if (isExportData) {
            chartDetails.setChartType(ChartDetails.ChartType.AREA);
            chartDetails.setXLabel(getGraphXaxisTitle(interval));
            chartDetails.setYLabel("COUNT");
        } else {
            seriesData.put("FIELD", "TIME");
            String seriesName = getGraphXaxisTitle(interval);
            seriesData.put("name", i18n.getString(seriesName));
            seriesData.put("seriesName", seriesName);
        }
        long totalCount = 0;
        // A response without aggregations leaves the series empty and the total at 0.
        if(aggregation != null) {
            Histogram histogram = aggregation.get("date_histo");
            for (Histogram.Bucket entry : histogram.getBuckets()) {
                Object key = entry.getKeyAsString();
                long docCount = entry.getDocCount();
                // total_data is the sum of all bucket counts, e.g. buckets of 3 and 5 give 8.
                totalCount+=docCount;
                if (isExportData) {
                    // Each bucket becomes one column of the single TIME row in the dataset, in
                    // bucket order.
                    defaultCategoryDataset.addValue(docCount,"TIME",(Comparable) key);
                } else {
                    // Client points are [formattedKey, count] pairs.
                    JSONArray value = new JSONArray();
                    value.put(key);
                    value.put(docCount);
                    values.put(value);
                }
            }
        }
        if (isExportData) {
            chartDetails.setDataSet(defaultCategoryDataset);
            ChartGenerator cg = new ChartGenerator(chartDetails);
            BufferedImage image = cg.createImage();
            // The export result holds only the image; timeTaken and total_data are set for the
            // client only.
            chartData.put("IMAGE", image);
        } else {
            seriesData.put("data", values);
            series.put(seriesData);
            chartData.put("series", series);
            chartData.put("timeTaken", searchResponse.getTookInMillis());
            chartData.put("total_data", totalCount);
        }
        return chartData;
    }
    
    private JSONObject getTopLeastData(SearchQueryParams sqp, boolean isExportData, String exportType) throws Exception {
        String field = sqp.getField();
        JSONObject topLeastData = new JSONObject();
        // Severity values are converted to text differently for Windows and other hosts, so the
        // field is queried twice, once restricted to HOSTTYPE:windows and once excluding it, and
        // the two bucket sets are merged per converted label. sqp's criteria is left in the
        // excluding form after this branch.
        if (sqp.getField().equals("SEVERITY")) {
            String originalCriteria = sqp.getCriteria();
            sqp.setCriteria("+" + originalCriteria + " +(HOSTTYPE:windows)", null);
            SearchResponse windowsSearchResponse = getTopLeastSearchResponse(sqp);
            sqp.setCriteria("+" + originalCriteria + " -(HOSTTYPE:windows)", null);
            SearchResponse linuxSearchResponse = getTopLeastSearchResponse(sqp);
            // Percentages are taken against the combined hit count of both queries.
            Long totalHits = windowsSearchResponse.getHits().getTotalHits()+ linuxSearchResponse.getHits().getTotalHits();
            topLeastData.put("TOPDATA", formatTopLeastData(field, "top", totalHits, (Terms) windowsSearchResponse.getAggregations().get("top"), (Terms) linuxSearchResponse.getAggregations().get("top"), isExportData, exportType));
            topLeastData.put("LEASTDATA", formatTopLeastData(field, "least", totalHits, (Terms) windowsSearchResponse.getAggregations().get("least"), (Terms) linuxSearchResponse.getAggregations().get("least"), isExportData, exportType));
        } else {
	    	SearchResponse searchResponse = getTopLeastSearchResponse(sqp);
            Map<String,String> hostDetails = new HashMap<String, String>();
            // Host names are looked up only for buckets of the top aggregation; the same map
            // serves the least list, so a host that appears only among the least buckets gets no
            // ONCLICKVALUE.
            if(sqp.getField().equals("HOSTNAME")){
                hostDetails = getHostIdJson((Terms) searchResponse.getAggregations().get("top"));
            }
            topLeastData.put("TOPDATA", formatTopLeastData(field, (Terms) searchResponse.getAggregations().get("top"), Long.valueOf(searchResponse.getHits().getTotalHits()) , isExportData, exportType, hostDetails));
            topLeastData.put("LEASTDATA", formatTopLeastData(field, (Terms) searchResponse.getAggregations().get("least"), Long.valueOf(searchResponse.getHits().getTotalHits()), isExportData, exportType, hostDetails));
        }
        return topLeastData;
    }
	
	/**
	 * Maps each top HOSTNAME bucket key to the HOST_NAME stored for that host's id. The Hosts
	 * table is read once, and each bucket's first HostId sub-bucket, the most frequent id because
	 * the sub-aggregation orders by count descending, is matched against it by HOST_ID. If any
	 * step throws, the entries gathered so far are returned.
	 */
	private Map<String,String> getHostIdJson(Terms hostAgg) {
		Map<String,String> hostIDObj = new HashMap<String,String> ();
	    try {
	        SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
	        query.addSelectColumn(new Column("Hosts", "HOST_ID"));
	        query.addSelectColumn(new Column("Hosts", "HOST_NAME"));
	        DataObject obj = PersistenceHandler.getPersistence().get(query);
	        for(Terms.Bucket entry:hostAgg.getBuckets()){
	            Terms hostIdAgg = (Terms) entry.getAggregations().get("HostId");
	            Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), Long.valueOf((String)((Terms.Bucket) hostIdAgg.getBuckets().get(0)).getKey()), 0);
	            Row hostRow = obj.getRow("Hosts", criteria);
	            hostIDObj.put((String)entry.getKey(),(String)hostRow.get("HOST_NAME"));
	        }
		}catch (Exception e){
	    }
		return hostIDObj;
	}

    private SearchResponse getTopLeastSearchResponse(SearchQueryParams sqp) throws Exception {
        String field = sqp.getField();
        SearchResponse searchResponse = null;

        String formedQuery = SearchQueryBuilder.getFormedQuery(sqp.getCriteria(), sqp);
        // Requests at least 10000 buckets per aggregation, more only if the row cap is larger: a
        // cap of 10 asks for 10000, a cap of 20000 asks for 20000.
        int size = Math.max(10000, maxTopLeastRows);
		// Sub-aggregation read by getHostIdJson, ordered by count descending so its first bucket
		// is the most frequent host id.
		TermsAggregationBuilder hostIdAggBuilder = AggregationBuilders.terms("HostId").field("HOSTID").order(Terms.Order.count(false));
        // The top aggregation is added first; the HOSTNAME step below relies on it sitting at
        // index 0.
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms("top").field(field).size(size).order(Terms.Order.count(false));
        List<AbstractAggregationBuilder> list = new ArrayList<>();
        if (aggregationBuilder != null) {
            list.add(aggregationBuilder);
        }

        // least uses the same field and size but ascending count order.
        aggregationBuilder = AggregationBuilders.terms("least").field(field).size(size).order(Terms.Order.count(true));
        if (aggregationBuilder != null) {
            list.add(aggregationBuilder);
        }
        LOGGER.fine("FORMED_QUERY:::: " + formedQuery);
        String reportName = sqp.getTitle();
        if (sqp.getCriteria() != null && sqp.getCriteria().contains("HOSTTYPE")) {
            reportName = sqp.getCriteria() + " " + sqp.getTitle();
        }
		// Attaches the HostId sub-aggregation to the top aggregation only, storing back at index 0
		// the builder that subAggregation returns.
		if(field.equalsIgnoreCase("HOSTNAME")){
			list.set(0, list.get(0).subAggregation(hostIdAggBuilder));
		}
        searchResponse = ReportsQueryExecutor.executeQuery(formedQuery, list,Long.valueOf(sqp.getStartTime()), Long.valueOf(sqp.getEndTime()), 0, 0, sqp.getSessionID(), sqp.getIsCancellable(), reportName);
        return searchResponse;
    }
    
    /**
     * A LinkedHashMap keeps the aggregation's own bucket order, descending for top and ascending
     * for least. Each raw key is turned into display text for the field, and the raw key is
     * remembered only when that text differs. If two raw keys yield the same display text, the
     * later bucket's count replaces the earlier one while the entry keeps its first position.
     */
    private JSONObject formatTopLeastData(String field, Terms agg, Long totalHits, boolean isExportData, String exportType, Map<String,String> hostDetails) throws Exception {
        LinkedHashMap<String, Long> topLeastMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> topLeastServerValueMap = new LinkedHashMap<>();
        for (Terms.Bucket entry : agg.getBuckets()) {
            String serverValue = String.valueOf(entry.getKey());
            String value = DefaultDataFormatter.getFormattedValue(String.valueOf(entry.getKey()), field);
            topLeastMap.put(value, entry.getDocCount());
            if(!serverValue.equals(value)){
                topLeastServerValueMap.put(value, serverValue);
            }
        }
        List<Entry<String, Long>> listOfEntries = new ArrayList<Entry<String, Long>>(topLeastMap.entrySet());
        JSONObject formattedData = getFormattedData(listOfEntries, field, totalHits, isExportData, exportType, hostDetails, topLeastServerValueMap);
        return formattedData;
    }

    /**
     * Merges severity buckets from the Windows and non-Windows aggregations, sums counts per
     * label, and sorts explicitly by count because a HashMap keeps no order.
     */
    private JSONObject formatTopLeastData(String field, String order, Long totalHits, Terms windowsAgg, Terms linuxAgg,boolean isExportData, String exportType) throws Exception {
        HashMap<String, Long> topLeastMap = new HashMap<>();
        boolean isWindows = true;
        Terms agg = windowsAgg;
        // Runs exactly twice: first over windowsAgg with isWindows true, then over linuxAgg with
        // false; toggling back to true ends the loop.
        do {
            for(Terms.Bucket entry : agg.getBuckets()) {
                String key = (String) LogSearchUtils.convertToSeverityString(entry.getKey(), isWindows);
                Long docCount = entry.getDocCount();
                // The same label from both host types is summed, e.g. 4 Windows and 6 other Error
                // events give 10.
                if(topLeastMap.containsKey(key)){
                    docCount += topLeastMap.get(key);
                }
                topLeastMap.put(key, docCount);
            }
            agg = linuxAgg;
            isWindows=!isWindows;
        }while(isWindows != true);

        Set<Entry<String, Long>> entries = topLeastMap.entrySet();
        Comparator<Entry<String, Long>> valueComparator = (Entry<String, Long> e1, Entry<String, Long> e2) -> {
            Long v1 = e1.getValue();
            Long v2 = e2.getValue();
            // Ascending for least, descending for any other order string.
            if(order.equals("least")){
                return v1.compareTo(v2);
            }
            return v2.compareTo(v1);
        };
        List<Entry<String, Long>> listOfEntries = new ArrayList<Entry<String, Long>>(entries);
        Collections.sort(listOfEntries, valueComparator);
        // No host map or raw-value map applies, so merged severity rows carry neither ONCLICKVALUE
        // nor SERVER_VALUE.
        JSONObject formattedData = getFormattedData(listOfEntries, field, totalHits, isExportData, exportType, null, null);
        return formattedData;
    }

    /**
     * Shapes at most maxTopLeastRows entries, in list order, into ROWS, with percentages against
     * totalHits. Export rows are CSV lines under a data key when exportType is csv, otherwise
     * FIELD/COUNT/PERCENT objects; client rows are three-cell arrays of field descriptor, count
     * and percent.
     */
    private JSONObject getFormattedData(List<Entry<String, Long>> listOfEntries, String field, Long totalHits, boolean isExportData, String exportType, Map<String,String> hostDetails, LinkedHashMap<String, String> topLeastServerValueMap) throws Exception {
        JSONObject formattedData = new JSONObject();
        DecimalFormat twoDigit = new DecimalFormat("0.00");
        JSONArray rows = new JSONArray();
        JSONArray exportData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.put(field);
        columns.put("count");
        formattedData.put("COLUMN", columns);
        // For CSV the first export row is the localized header line, which sits outside the row
        // cap.
        if (isExportData && "csv".equalsIgnoreCase(exportType)) {
            ProductBundle i18n = ProductBundle.getInstance();
            String csvData = "\"" + i18n.getString("FIELD") + "\",\"" + i18n.getString("COUNT") + "\",\"" + i18n.getString("PERCENT") + "\",";
            exportData.put(new JSONObject().put("data", csvData));
        }
        for(int i=0;i<maxTopLeastRows && i<listOfEntries.size();i++){
            Entry<String, Long> entry = listOfEntries.get(i);
            JSONObject obj = new JSONObject();
            String fieldValue = entry.getKey();
            long count = entry.getValue();
            // Two-decimal share of all hits, e.g. 25 of 200 gives 12.50.
            String percent = twoDigit.format(((double) count / totalHits)*100);
            if (isExportData) {
                if ("csv".equalsIgnoreCase(exportType)) {
                    // Each value is quoted and every line ends with a comma, matching the header
                    // line.
                    String csvData = "\"" + fieldValue + "\",\"" + count + "\",\"" + percent + "\",";
                    obj.put("data", csvData);
                } else {
                    obj.put("FIELD", fieldValue);
                    obj.put("COUNT", count);
                    obj.put("PERCENT", percent);
                }
                exportData.put(obj);
            } else {
                JSONArray fieldData= new JSONArray();
                obj.put("FIELD",field);
                obj.put("VALUE", fieldValue);
                obj.put("KEY", field);
                if(topLeastServerValueMap!=null){
                    // org.json drops a key put with null, so SERVER_VALUE appears only when
                    // formatting changed the raw value.
                    obj.put("SERVER_VALUE", topLeastServerValueMap.get(fieldValue));
                }
                if(hostDetails != null && hostDetails.get(fieldValue) != null){
                     obj.put("ONCLICKVALUE",hostDetails.get(fieldValue));
                }
                fieldData.put(obj);
                 
                obj=new JSONObject();
                obj.put("VALUE", entry.getValue());
                fieldData.put(obj);
                
                obj=new JSONObject();
                obj.put("PERCENT", twoDigit.format(((double) entry.getValue() / totalHits)*100));
                fieldData.put(obj);
                
                rows.put(fieldData);
            }
        }
        // Export and client rows go under the same ROWS key; only the array for the current mode
        // is filled.
        if (isExportData) {
            formattedData.put("ROWS", exportData);
        } else {
            formattedData.put("ROWS", rows);
        }
        return formattedData;
    }

    /**
     * Matching is case-sensitive, so 1M means months and 1m minutes; any other interval, such as
     * 30m, yields TIME.
     */
    private String getGraphXaxisTitle(String interval) {
        if("1y".equals(interval)) {
            return "Year";
        }else if("1M".equals(interval)){
            return "Month";
        }else if("1d".equals(interval)){
            return "Day";
        }else if("1h".equals(interval)){
            return "Hour";
        }else if("1m".equals(interval)){
            return "Minutes";
        }else if("1s".equals(interval)){
            return "Seconds";
        }
        return "TIME";
    }
}
