/*
 * Reads table-view rows and per-device or per-cloud-source event counts from two stores: the
 * relational database, through SelectQuery and the custom-view API, and Elasticsearch, through the
 * shared Node client. The relational readers cap the page size, copy each result row into a map
 * keyed by Column and append it to a LinkedList. Key-based search does this in two passes: it
 * first finds matching keys, then loads full rows for only those keys. The count methods group log
 * hits by HOSTID and then by SEVERITY, fold the severity buckets into count fields with
 * getCountColumnName, then sort the result and cut out one page, adding zero-count hosts read from
 * the Hosts table. The lazily cached CustomViewManager is the only mutable static state.
 */
package com.calvodex.ela.server.common.ember.datasource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.common.client.datasource.KeyBasedSearchResult;
import com.calvodex.ela.server.common.database.constants.SearchType;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.reports.utils.ReportsUtil;
import com.calvodex.ela.server.search.util.LogTypesUtil;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultDataSource {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataSource.class.getName());

    /**
     * Upper bound on rows fetched per page; getRows and getKeyBasedSearchResult reduce any larger
     * limit to this value.
     */
    private static final int MAX_LIMIT = 8000;
    /**
     * Set on the first call to loadRequestResult and reused by every later call.
     */
    private static CustomViewManager customViewManager;

    /**
     * Searches every index ("*") and returns only the total hit count, without reading any hit
     * bodies.
     */
    public static long getTotalCount(QueryBuilder query) {
        Client client = Node.getClient();
        SearchResponse allHits = client.prepareSearch("*").setQuery(query).execute().actionGet();
        return allHits.getHits().getTotalHits();
    }

    /**
     * Loads one page of a relational query. A limit of 0 returns an empty list before the null
     * check runs, so a null query is only rejected when a page is actually asked for.
     */
    public static LinkedList<HashMap<Column,Object>> getRows(SelectQuery selectQuery, int offset,int limit) throws Exception {
        LinkedList<HashMap<Column,Object>> table = new LinkedList<>();
        if(limit==0){
            return table;
        }
        if(selectQuery==null){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // For example, a request for 10000 rows is reduced to 8000 before the range is set.
        if(limit > MAX_LIMIT){
            limit = MAX_LIMIT;
        }
        // Sets the range on the caller's query object itself, so the caller sees the new range
        // after this returns.
        selectQuery.setRange(new Range(offset,limit));
        LOGGER.log(Level.FINE, "Table view query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        loadRequestResult(selectQuery, table);
        return table;
    }

    /**
     * Convenience form that uses case-insensitive "contains" matching and does not collapse
     * duplicate keys.
     */
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString,
                                                               SelectQuery selectQuery, Column conditionColumn, Locale locale,
                                                               int offset, int limit) throws Exception {
        return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale,
                offset, limit, SearchType.CONTAINS_IGNORE_CASE);
    }

    /**
     * Same as the full form with uniqueResults set to false.
     */
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString,
                                                               SelectQuery selectQuery, Column conditionColumn, Locale locale,
                                                               int offset, int limit,SearchType searchType) throws Exception {
        return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale,
                offset, limit, searchType, false);
    }

    /**
     * Runs in two passes. The first pass reads only the search column and the condition column and
     * filters the keys in Java, after translating them for the locale where needed. The second
     * pass restricts the caller's query to the matched keys and loads the full rows into the
     * result list. The total count in the result comes from the first pass.
     */
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString,
                                                               SelectQuery selectQuery, Column conditionColumn, Locale locale,
                                                               int offset, int limit,SearchType searchType,boolean uniqueResults) throws Exception {
        if(limit==0){
            return KeyBasedSearchResult.getEmptyResultSet();
        }
        if(selectQuery==null){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        if(limit > MAX_LIMIT){
            limit = MAX_LIMIT;
        }
        // Gives the key scan a stable order when the caller did not set one. This sort column is
        // added to the caller's query, so the clone made next and the second pass both carry it.
        if(selectQuery.getSortColumns().isEmpty()){
            selectQuery.addSortColumn(new SortColumn(searchColumn, true));
        }
        // The first pass removes select columns and adds a not-null criterion. Working on a clone
        // keeps those changes off the query used for the second pass.
        SelectQuery modifiedQuery = (SelectQuery) selectQuery.clone();
        KeyBasedSearchResult initialSearchResult = getKeyBasedSearchList(modifiedQuery, searchColumn,
                condnString, conditionColumn, locale, offset,limit,searchType,uniqueResults);
        if(initialSearchResult.isEmpty()){
            return KeyBasedSearchResult.getEmptyResultSet();
        }
        // Builds the criterion from the matched keys of the first pass, so the second pass only
        // returns rows whose search column is one of those keys.
        Criteria derivedCriteria = new Criteria(searchColumn, initialSearchResult.getSearchedList().toArray(), 8);
        // The first pass has already applied the offset while collecting keys, so the second pass
        // starts at row 0 and reads at most limit rows.
        selectQuery.setRange(new Range(0,limit));
        setCombinedCriteria(selectQuery, derivedCriteria);
        LOGGER.log(Level.FINE, "Table view query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        LinkedList<HashMap<Column,Object>> table= new LinkedList<>();
        loadRequestResult(selectQuery, table);
        initialSearchResult.setResultList(table);
        return initialSearchResult;
    }

    /**
     * Reads every row of the reduced query and keeps the keys whose display value passes
     * searchType against the lower-cased search string. If any exception is thrown, including one
     * from a null condnString, its stack trace is printed and the keys collected so far are
     * returned with their count.
     */
    @Deprecated
    private static KeyBasedSearchResult getKeyBasedSearchList(SelectQuery modifiedQuery, Column searchColumn,
                                                      String condnString, Column conditionColumn, Locale locale, int offset,
                                                      int limit, SearchType searchType,boolean uniqueResults) {
        // Clears the caller's select columns so that column 1 of the data set is the search key
        // and column 2 is the boolean condition flag.
        ArrayList<Column> selectColumns = (ArrayList<Column>) modifiedQuery.getSelectColumns();
        for (Column column : selectColumns) {
            modifiedQuery.removeSelectColumn(column);
        }
        modifiedQuery.addSelectColumn(searchColumn);
        modifiedQuery.addSelectColumn(conditionColumn);
        // Adds a not-null criterion on the search column to the cloned query, because the loop
        // calls toString on column 1 and would fail on a null key.
        Criteria notnullCriteria = new Criteria(searchColumn,null,1);
        setCombinedCriteria(modifiedQuery,notnullCriteria);
        List<String> resultString = new ArrayList<>();
        Set<String> resultSet = new HashSet<>();
        Set<String> countSet = new HashSet<>();
        Connection connection = null;
        DataSet dataset = null;
        long totalCount=0;
        try {
            String derivedString = condnString.toLowerCase();
            RelationalAPI relInstence = RelationalAPI.getInstance();
            ProductBundle prductBInstence = ProductBundle.getInstance();
            connection = relInstence.getConnection();
            dataset = relInstence.executeQuery(modifiedQuery, connection);
            int counter=1;
            while (dataset.next()) {
                String key = dataset.getValue(1).toString();
                Boolean condition = dataset.getAsBoolean(2);
                // When the flag in column 2 is true, the key is a resource-bundle key and is
                // matched against its translated text for the locale; otherwise the raw key is
                // matched.
                String value = (condition) ? prductBInstence.getString(locale, key) : key;
                if(searchType.applyCondition(value, derivedString)){
                    if(!uniqueResults){
                        // In the non-unique mode, counter counts matches until the offset is
                        // reached. Matches before that point are skipped, later matches are added,
                        // and totalCount counts every match, skipped or added.
                        if(offset > counter){
                            counter++;
                        }else if(resultString.size()<=limit){
                            resultString.add(key);
                        }
                        totalCount++;
                    }else{
                        // In the unique mode, countSet holds each distinct matching key. A key
                        // goes into resultSet only once the number of distinct keys has reached
                        // offset.
                        countSet.add(key);
                        if(offset<=countSet.size() && resultSet.size() <=limit){
                            resultSet.add(key);
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataset);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        // resultSet is a HashSet, so in unique mode the returned keys do not follow the query's
        // sort order. The total is the number of distinct matching keys.
        if(uniqueResults){
            resultString = new ArrayList<>();
            resultString.addAll(resultSet);
            totalCount = countSet.size();
        }
        return new KeyBasedSearchResult(resultString,totalCount);
    }

    /**
     * ANDs the new criterion onto any existing criterion, or sets it directly when the query has
     * none, so earlier filters are kept.
     */
    public static void setCombinedCriteria(SelectQuery selectQuery, Criteria derivedCriteria) {
        Criteria existingCriteria = selectQuery.getCriteria();
        if(existingCriteria==null){
            selectQuery.setCriteria(derivedCriteria);
        }else{
            selectQuery.setCriteria(existingCriteria.and(derivedCriteria));
        }
    }

    /**
     * Reads rows through the archive adapter and returns how many were appended. Each value is
     * read by its column alias and stored under a Column rebuilt on originalTable with the same
     * name and alias, so archive rows are keyed the same way as live rows of that table.
     */
    public static int loadArchiveRequestResult(String originalTable,SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table) throws Exception {
        DataSet dataSet=null;
        Connection connection=null;
        int totalRows=0;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            dataSet = relapi.getArchiveAdapter().getArchiveData(selectQuery, connection);
            while (dataSet.next()) {
                HashMap<Column, Object> singleRow = new HashMap<>();
                List<Column> columnList = selectQuery.getSelectColumns();
                for(int columnIndex=0;
                    columnIndex<columnList.size();
                    columnIndex++){
                    Column column = columnList.get(columnIndex);
                    Column modified = Column.getColumn(originalTable, column.getColumnName(), column.getColumnAlias());
                    singleRow.put(modified,dataSet.getValue(column.getColumnAlias()));
                }
                totalRows++;
                table.add(singleRow);
            }
        }finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return totalRows;
    }

    /**
     * Runs the query through the custom-view manager and copies its table model cell by cell into
     * Column-keyed maps appended to the given list. It returns the model's row count, which equals
     * the number of rows appended.
     */
    public static int loadRequestResult(SelectQuery selectQuery,LinkedList<HashMap<Column,Object>> table) throws Exception {
        CustomViewRequest customViewRequest = new CustomViewRequest(selectQuery);
        if(customViewManager==null){
            customViewManager = PersistenceDBUtil.getCustomViewManager();
        }
        ViewData viewData = customViewManager.getData(customViewRequest);
        CVTableModel model = (CVTableModel) viewData.getModel();
        int rowcount = model.getRowCount();
        for (int rowIndex = 0;
             rowIndex < rowcount;
             rowIndex++) {
            HashMap<Column, Object> singleRow = new HashMap<>();
            Column[] columnList = model.getColumns();
            for(int columnIndex=0;
                columnIndex<columnList.length;
                columnIndex++){
                singleRow.put(columnList[columnIndex],model.getValueAt(rowIndex,columnIndex));
            }
            table.add(singleRow);
        }
        return rowcount;
    }

    /**
     * Reads one page of log hits sorted by TIME, newest first. The offset is 1-based:
     * setFrom(offset-1) turns offset 1 into hit 0.
     */
    public static LinkedList<HashMap<Column,Object>> getRows(String[] selIndices, QueryBuilder query, int offset,int limit){
        Client client = Node.getClient();
        SearchResponse allHits = client.prepareSearch(selIndices).setQuery(query)
                .addSort("TIME", SortOrder.DESC).setFrom(offset-1).setSize(limit).execute().actionGet();
        SearchHit[] searchHitses = allHits.getHits().getHits();
        LinkedList<HashMap<Column, Object>> resultList = new LinkedList<>();
        for(SearchHit searchHit:searchHitses){
            Map<String, Object> map = searchHit.getSource();
            Map<Column,Object> newMap = new HashMap<>();
            for(Map.Entry<String,Object> entry:map.entrySet()){
                // Only string-valued source fields are copied. Each one is keyed by a Column whose
                // table name is "FROM_INDEX" and whose column name is the field name; fields with
                // numbers or other types are dropped.
                if(entry.getValue() instanceof String)
                    newMap.put(new Column("FROM_INDEX",entry.getKey()),entry.getValue());
            }
            resultList.add((HashMap<Column, Object>) newMap);
        }
        return resultList;
    }

    /**
     * Wraps the time window in a TIME range query and delegates to the private overload below.
     */
    public static JSONArray getSortedIndexCount(long fromTime, long toTime, int offset, int limit, boolean isAscending, List<SortColumn> sortColumn, Criteria deviceFilterCriteria, Set<Long> deviceID, String sortOn) throws JSONException, DataAccessException {
        RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(fromTime).to(toTime);
        return getSortedIndexCount(timeRangeQueryBuilder,offset,limit,isAscending,sortColumn,deviceFilterCriteria,deviceID,sortOn);
    }

    /**
     * Builds one JSON object of counts per allowed host for the time range, sorts the objects by
     * the sortOn field, and returns one page. In descending order, hosts with logs fill the page
     * first and zero-count hosts are appended after them. In ascending order, zero-count hosts
     * come first, followed by hosts with logs.
     */
    private static JSONArray getSortedIndexCount(RangeQueryBuilder timeRangeQueryBuilder, int offset, int limit, boolean isAscending, List<SortColumn> sortColumn, Criteria deviceFilterCriteria, Set<Long> deviceIDList, String sortOn) throws JSONException, DataAccessException {
        Map<String, String> allowedDevices = getDeviceListFromFilter(sortColumn,deviceFilterCriteria,deviceIDList);
        Set<String> deviceIDs = allowedDevices.keySet();
        // Normalizes sortOn to one of the underscore-prefixed count keys: a null value becomes
        // "_TOTAL_COUNT" and "ERR_COUNT" becomes "_ERR_COUNT". The sort below calls Long.parseLong
        // on this key, so it must be present on every object.
        if (sortOn == null) {
            sortOn = "_TOTAL_COUNT";
        } else if (!sortOn.startsWith("_")) {
            sortOn = "_" + sortOn;
        }
        // Collects the FORMAT_CONFIG_ID values of the applications returned for these format
        // names. They are used below as APPID values to exclude from the search.
        SelectQuery query = LogFormatHandler.getApplicationSQ(true,null,new String[]{"win_archive", "sys_archive", "syslog", "ibm_as400"});
        query.addJoin(new Join("ELALogFormatDetails", "ELAConfiguredLogFormats", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        query.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
        DataObject appExcludeDobj = PersistenceDBUtil.getPersistence().get(query);
        Iterator rows = appExcludeDobj.getRows("ELAConfiguredLogFormats");
        ArrayList appIdExcludeList = new ArrayList();
        while (rows.hasNext()) {
            appIdExcludeList.add(((Row) rows.next()).get("FORMAT_CONFIG_ID"));
        }
        // Combines a should clause on allowed HOSTIDs with a must-not clause on the excluded
        // APPIDs. That combination is then required together with the time range.
        BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
        TermsQueryBuilder selAppsBuilder = QueryBuilders.termsQuery("HOSTID", deviceIDs.toArray());
        TermsQueryBuilder excludeAppsBuilder = QueryBuilders.termsQuery("APPID", appIdExcludeList.toArray());
        accessConstrainQuery.should(selAppsBuilder);
        accessConstrainQuery.mustNot(excludeAppsBuilder);
        BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(accessConstrainQuery).must(timeRangeQueryBuilder);
        //Exclude FIM, vulnerability and other application host types
        BoolQueryBuilder notFIMContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "FIM"));
        // Each of these bool queries matches one HOSTTYPE value, and every one is added as a
        // must-not clause, so hits from any of these host types are dropped.
        BoolQueryBuilder notFIREEYEContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "FIREEYE"));
        BoolQueryBuilder notVCENTERContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "VCENTER"));
        BoolQueryBuilder notSYMANTECContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "SYMANTEC"));
        BoolQueryBuilder notSYMANTEC_DLPContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "SYMANTEC_DLP"));
        BoolQueryBuilder notVULNERABILITYContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "VULNERABILITY"));
        resultQueryBuilder.mustNot(notFIMContrain).mustNot(notVULNERABILITYContrain).mustNot(notSYMANTEC_DLPContrain).mustNot(notSYMANTECContrain).mustNot(notVCENTERContrain).mustNot(notFIREEYEContrain);

        Client client = Node.getClient();
        // The outer terms aggregation "0" groups hits by HOSTID, for up to 10000 hosts, ordered by
        // document count. The sub-aggregation "1" groups each host's hits by SEVERITY, for up to
        // 100 values.
        SearchResponse response = client.prepareSearch().setQuery(resultQueryBuilder)
                .addAggregation(AggregationBuilders.terms("0").field("HOSTID").size(10000).order(Terms.Order.count(isAscending))
                        .subAggregation(AggregationBuilders.terms("1").field("SEVERITY").size(100))).execute().actionGet();
        JSONArray resultArray = new JSONArray();
        ArrayList<String> countCollectedDevice = new ArrayList<>();
        int total_index_count = 0;
        if (response != null && response.getAggregations() != null) {
            Terms agg = response.getAggregations().get("0");
            for (Terms.Bucket buc : agg.getBuckets()) {
                // The bucket key is a string HOSTID, matching the string keys of allowedDevices,
                // so hostType is null for a host that is not in that map.
                String deviceId = buc.getKeyAsString();
                String hostType = allowedDevices.get(deviceId);
                countCollectedDevice.add(deviceId);
                JSONObject resultObject = new JSONObject();
                resultObject.put("_TOTAL_COUNT", 0);
                resultObject.put("_ERR_COUNT", 0);
                resultObject.put("_WARN_COUNT", 0);
                resultObject.put("_OTHERS_COUNT", 0);
                resultObject.put("_FAIL_COUNT", 0);
                resultObject.put("_TOTAL_COUNT", String.valueOf(buc.getDocCount()));
                resultObject.put("HOSTID", deviceId);
                Terms agg1 = buc.getAggregations().get("1");
                resultObject.put("HOST_TYPE", hostType);
                for (Terms.Bucket buc1 : agg1.getBuckets()) {
                    // Non-numeric severity keys are skipped. Numeric ones are added to the count
                    // field chosen by getCountColumnName, so several severities can add into the
                    // same field.
                    if (NumberUtils.isNumber(buc1.getKeyAsString())) {
                        String key = getCountColumnName(hostType, Integer.parseInt(buc1.getKeyAsString()));
                        resultObject.put(key, resultObject.getLong(key) + buc1.getDocCount());
                    }
                }
                resultArray.put(resultObject);
            }
            // Records how many hosts had log hits. The descending branch below uses this to work
            // out where its zero-count rows start.
            total_index_count = resultArray.length();

            // sort the device counts by the requested count column
            List<JSONObject> jsonObjects = new LinkedList<JSONObject>();
            for (int index = 0; index < resultArray.length(); index++) {
                jsonObjects.add(resultArray.getJSONObject(index));
            }
            final String finalBasedOn = sortOn;
            // _TOTAL_COUNT is stored as a string and the other counts as numbers. optString
            // returns both as text, which Long.parseLong then reads.
            Collections.sort(jsonObjects, (o1, o2) -> {
                Long val1 = Long.parseLong(o1.optString(finalBasedOn, null));
                Long val2 = Long.parseLong(o2.optString(finalBasedOn, null));
                if (isAscending) {
                    return val1.compareTo(val2);
                } else {
                    return val2.compareTo(val1);
                }
            });
            JSONArray sortedArray = new JSONArray();
            // Only the descending result is cut to a page here. The slice is 1-based: offset 11
            // with limit 10 takes elements 10 to 19. The ascending result is kept whole, because
            // the zero-count hosts are placed before it later.
            if (!isAscending) {
                int startsFrom = (offset - 1) < 0 ? 0 : offset - 1;
                int count = 0;
                for (int i = startsFrom; i < offset + limit && i < jsonObjects.size() && count < limit; i++, count++) {
                    sortedArray.put(jsonObjects.get(i));
                }
            } else {
                for (int i = 0; i < jsonObjects.size(); i++) {
                    sortedArray.put(jsonObjects.get(i));
                }
            }
            resultArray = sortedArray;
        }

        // Builds a Hosts query that selects only the hosts that had no log hits in the range. They
        // are given zero counts below.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        // deviceIDs is the key set of allowedDevices, so removing from it also removes those
        // entries from the map. The map is not read after this point.
        deviceIDs.removeAll(countCollectedDevice);
        selectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIDs.toArray(new String[deviceIDs.size()]), 8));
        if (!isAscending) {
            if (resultArray.length() < limit) {
                // Descending order: zero-count hosts fill whatever is left of the page. Their
                // start is moved back by the number of hosts with logs; for example, offset 25
                // with 20 such hosts starts the database range at 5, and the rows are ordered by
                // HOST_NAME descending.
                int startsFrom = (offset - total_index_count) < 0 ? 0 : offset - total_index_count;
                selectQuery.setRange(new Range(startsFrom, limit));
                selectQuery.addSortColumn(new SortColumn("Hosts", "HOST_NAME", false));
                DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<?> iterator = dataObject.getRows("Hosts");
                    while (iterator.hasNext() && resultArray.length() < limit) {
                        Row row = (Row) iterator.next();
                        JSONObject resultObject = new JSONObject();
                        resultObject.put("HOSTID", row.get("HOST_ID").toString());
                        resultObject.put("_TOTAL_COUNT", 0);
                        resultObject.put("_ERR_COUNT", 0);
                        resultObject.put("_WARN_COUNT", 0);
                        resultObject.put("_OTHERS_COUNT", 0);
                        resultObject.put("_FAIL_COUNT", 0);
                        resultArray.put(resultObject);
                    }
                }
            }
        } else {
            // Ascending order: zero-count hosts, ordered by HOST_NAME, are placed first.
            // totalcount is their full number, taken before the range is applied.
            selectQuery.addSortColumn(new SortColumn("Hosts", "HOST_NAME", true));
            long totalcount = DBUtil.getTotalCount(selectQuery);
            selectQuery.setRange(new Range(offset, limit));
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            JSONArray temp = new JSONArray();
            if (!dataObject.isEmpty()) {
                Iterator<?> iterator = dataObject.getRows("Hosts");
                while (iterator.hasNext() && temp.length() < limit) {
                    Row row = (Row) iterator.next();
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("HOSTID", row.get("HOST_ID").toString());
                    resultObject.put("_TOTAL_COUNT", 0);
                    resultObject.put("_ERR_COUNT", 0);
                    resultObject.put("_WARN_COUNT", 0);
                    resultObject.put("_OTHERS_COUNT", 0);
                    resultObject.put("_FAIL_COUNT", 0);
                    temp.put(resultObject);
                }
            }
            // Once the offset has passed every zero-count host, the start of the list of hosts
            // with logs moves by the excess. For example, totalcount 5 with offset 8 starts at
            // index 2. Otherwise that list is read from its start until the page is full.
            Long i = (offset > totalcount) ? (offset - totalcount - 1) : 0L;
            while (i < resultArray.length() && temp.length() < limit) {
                temp.put(resultArray.get(i.intValue()));
                i = i + 1L;
            }
            resultArray = temp;
        }
        return resultArray;
    }

    /**
     * Returns a map from HOST_ID to the HostDetails TYPE value, both as strings, for the hosts
     * that pass the filter. With neither a filter criterion nor an id set, every host is returned.
     */
    private static Map<String, String> getDeviceListFromFilter(List<SortColumn> sortColumn, Criteria deviceFilterCriteria, Set<Long> deviceID) throws DataAccessException {
        Map<String, String> deviceDetails = new HashMap<>();
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
        query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        query.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
        if (sortColumn != null) {
            query.addSortColumns(sortColumn);
        }
        query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        // When both a filter criterion and an id set are given, they are combined with AND. Either
        // one alone is used by itself.
        if (deviceFilterCriteria != null) {
            if (deviceID != null) {
                query.setCriteria(deviceFilterCriteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID.toArray(new Long[deviceID.size()]), 8)));
            } else {
                query.setCriteria(deviceFilterCriteria);
            }
        } else if (deviceID != null) {
            query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID.toArray(new Long[deviceID.size()]), 8));
        }
        DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(query);
        if (dataObject != null) {
            Iterator<?> iterator = dataObject.getRows("HostDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                deviceDetails.put(row.get("HOST_ID").toString(), row.get("TYPE").toString());
            }
        }
        return deviceDetails;
    }

    /**
     * Runs only the given aggregations (setSize(0) returns no hits) over the log indices that
     * overlap the time range. The times are in milliseconds; the index lookup takes seconds, hence
     * the division by 1000.
     */
    public static SearchResponse getAggregateResult(List<AbstractAggregationBuilder> aggregations, QueryBuilder query,Long startTime,Long endTime) {
        Client client = Node.getClient();
        Set<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), startTime / 1000, endTime / 1000);
        // Archived indices in the range are brought back first, with the "corr_" prefix, so that
        // the search below can read them.
        ArchiveManager.unArchiveIndices(client,startTime,endTime, true,"corr_");
        SearchRequestBuilder builder = client.prepareSearch(indices.toArray(new String[indices.size()]))
                .setQuery(query).setSize(0);
        for (AbstractAggregationBuilder aggregation : aggregations) {
            builder = builder.addAggregation(aggregation);
        }
        SearchResponse allHits = builder.execute().actionGet();
        return allHits;
    }

    /**
     * Builds per-host severity counts for the given indices and time window, restricted to the
     * hosts in deviceMap. The working-day and working-hour filter is added only when search
     * parameters are given. The results are not sorted or paged.
     */
    public static JSONArray getLogIndexCount(String[] selIndices,HashMap<String, String> deviceMap, long fromTime, long toTime, SearchQueryParams sqp) {
        RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(fromTime).to(toTime);
        BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(timeRangeQueryBuilder);
        if (sqp != null) {
            ReportsUtil.addWorkingDayHourFilter(sqp, resultQueryBuilder);
        }
        // Starts from the shared query that excludes application, FIM and security logs, and adds
        // the allowed HOSTIDs as a should clause.
        BoolQueryBuilder query = LogTypesUtil.getAppFimSecLogsExcludedQuery();
        query.should(QueryBuilders.termsQuery("HOSTID", deviceMap.keySet().toArray()));
        resultQueryBuilder.must(query);

        Client client = Node.getClient();
        SearchResponse response = client.prepareSearch(selIndices).setQuery(resultQueryBuilder)
                .addAggregation(AggregationBuilders.terms("0").field("HOSTID").size(10000)
                        .subAggregation(AggregationBuilders.terms("1").field("SEVERITY").size(100))).execute().actionGet();
        JSONArray deviceCountArray = new JSONArray();
        if (response != null && response.getAggregations() != null) {
            Terms agg = response.getAggregations().get("0");
            for (Terms.Bucket buc : agg.getBuckets()) {
                // A failure while building one host's object prints its stack trace and leaves
                // that host out, so the other hosts are still returned.
                try {
                    JSONObject rowJsonObject = new JSONObject();
                    rowJsonObject.put("_TOTAL_COUNT", 0);
                    rowJsonObject.put("_ERR_COUNT", 0);
                    rowJsonObject.put("_WARN_COUNT", 0);
                    rowJsonObject.put("_OTHERS_COUNT", 0);
                    rowJsonObject.put("_FAIL_COUNT", 0);
                    rowJsonObject.put("_TOTAL_COUNT", String.valueOf(buc.getDocCount()));
                    Terms agg1 = buc.getAggregations().get("1");
                    String deviceId = buc.getKeyAsString();
                    rowJsonObject.put("HOSTID", deviceId);
                    for (Terms.Bucket buc1 : agg1.getBuckets()) {
                        if (NumberUtils.isNumber(buc1.getKeyAsString())) {
                            String key = getCountColumnName(deviceMap.get(deviceId), Integer.parseInt(buc1.getKeyAsString()));
                            rowJsonObject.put(key, rowJsonObject.getLong(key) + buc1.getDocCount());
                        }
                    }
                    deviceCountArray.put(rowJsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceCountArray;
    }

    /**
     * Maps a numeric severity bucket to a count field, and the mapping depends on whether the
     * device category is Windows. For example, severity 1 gives "_WARN_COUNT" on Windows but
     * "_ERR_COUNT" otherwise, and severity 5 gives "_FAIL_COUNT" on Windows but "_WARN_COUNT"
     * otherwise.
     */
    private static String getCountColumnName(String deviceType, Integer bucketKey) {
        if (DeviceCategory.getCategory(deviceType).equals(DeviceCategory.WINDOWS)) {
            switch (bucketKey) {
                case 0:
                    return "_ERR_COUNT";
                case 1:
                    return "_WARN_COUNT";
                case 2:
                case 3:
                    return "_OTHERS_COUNT";
                default:
                    return "_FAIL_COUNT";
            }
        } else {
            // For non-Windows devices, severities 0–3 count as errors, 4–5 as warnings, 6–7 as
            // others, and anything else as failures.
            switch (bucketKey) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return "_ERR_COUNT";
                case 4:
                case 5:
                    return "_WARN_COUNT";
                case 6:
                case 7:
                    return "_OTHERS_COUNT";
                default:
                    return "_FAIL_COUNT";
            }
        }
    }

    /**
     * Counts log hits for each configured cloud collection in the time window, sorts the
     * collections by that count, and returns one 1-based page. Each element holds the count and
     * the collection id as the source id.
     */
    public static JSONArray getSortedCloudEventCount(long fromMills, long toMills, int offset, int limit, boolean isAsc, Criteria criteria, Object o, String cloudsources_all_dashboard_total_count) throws BaseStatusCode {
        JSONObject cloudSourceIdList =  getCloudSourceIdList(criteria);
        JSONArray resultArray = new JSONArray();
        Iterator<?> keysItr = cloudSourceIdList.keys();
        while(keysItr.hasNext()) {
            JSONObject resultObject = new JSONObject();
            String sourceId = keysItr.next().toString();
            String hostId = cloudSourceIdList.optString(sourceId,null);
            HashSet<String> sources = new HashSet<>();
            sources.add(sourceId);
            // Each collection is matched under two SOURCE_ID values: its full id and the id modulo
            // one billion. For example, 5000000123 is matched as both 5000000123 and 123. A
            // non-numeric id makes parseLong throw here.
            sources.add(String.valueOf(Long.parseLong(sourceId)%1000000000));
            resultObject.put("CLOUDSOURCES_ALL_DASHBOARD_TOTAL_COUNT", getCloudLogCount(sources,hostId, fromMills, toMills));
            resultObject.put("CLOUDSOURCES_ALL_DASHBOARD_SOURCE_ID",  sourceId);
            resultArray.put(resultObject);
        }

        // sort the cloud sources by total count
        List<JSONObject> jsonObjects = new LinkedList<JSONObject>();
        for (int index = 0; index < resultArray.length(); index++) {
            jsonObjects.add(resultArray.getJSONObject(index));
        }
        // The count is stored as a number, read back as text through optString, and parsed again,
        // so the comparison is numeric.
        Collections.sort(jsonObjects, (o1, o2) -> {
            Long val1 = Long.parseLong(o1.optString("CLOUDSOURCES_ALL_DASHBOARD_TOTAL_COUNT", null));
            Long val2 = Long.parseLong(o2.optString("CLOUDSOURCES_ALL_DASHBOARD_TOTAL_COUNT", null));
            if (isAsc) {
                return val1.compareTo(val2);
            } else {
                return val2.compareTo(val1);
            }
        });

        JSONArray sortedArray = new JSONArray();
        // Uses the same 1-based slice as the device counts: offset 1 with limit 10 returns
        // elements 0 to 9.
        int startsFrom = (offset - 1) < 0 ? 0 : offset - 1;
        int count = 0;
        for (int i = startsFrom; i < offset + limit && i < jsonObjects.size() && count < limit; i++, count++) {
            sortedArray.put(jsonObjects.get(i));
        }
        return sortedArray;
    }

    /**
     * Returns a JSON object that maps each COLLECTION_CONFIG_ID to the HOST_ID of its host,
     * following the joins from Hosts through the configured log formats and collections to the
     * store parameters. Any failure is logged and rethrown as a status code.
     */
    private static JSONObject getCloudSourceIdList(Criteria criteria) throws BaseStatusCode {
        JSONObject resultObject = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
            selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOSTID"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMATCONFIGID"));
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(LogStoreUtil.getStoreConfigQuery());
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            DataObject datasourceDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
            Iterator<?> cloudAccountIterator = datasourceDO.getRows("Hosts");
            while (cloudAccountIterator.hasNext()) {
                Row cloudAccountRow = (Row) cloudAccountIterator.next();
                // For the current host, selects only the collection rows whose format's DEVICE_ID
                // equals that HOST_ID. If several collections belong to one host, each gets its
                // own key with the same host id.
                Iterator<?> datasourceIterator = datasourceDO.getRows("ELAConfiguredLogCollection", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), cloudAccountRow.get("HOST_ID"), 0));
                while (datasourceIterator.hasNext()) {
                    Row row = (Row) datasourceIterator.next();
                    String collectionConfigId = row.get("COLLECTION_CONFIG_ID").toString();
                    String hostId = String.valueOf(cloudAccountRow.get("HOST_ID"));
                    resultObject.put(collectionConfigId, hostId);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting CloudSources Details  ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return resultObject;
    }

    /**
     * Returns the total hit count for the given SOURCE_ID values on one host in the time window.
     * The search covers only the log indices that overlap the range, found from the times in
     * seconds.
     */
    public static long getCloudLogCount(HashSet<String> sources,String hostId, long startTime, long endTime) {
        RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime);
        BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(timeRangeQueryBuilder);
        resultQueryBuilder.must(QueryBuilders.termsQuery("SOURCE_ID",sources));
        // HOSTID is matched through query-string syntax built by joining text, so hostId is read
        // as query syntax rather than as a plain term.
        QueryStringQueryBuilder queryBuilder = QueryBuilders.queryStringQuery("HOSTID:"+hostId);
        resultQueryBuilder.must(queryBuilder);
        Client client = Node.getClient();
        Set<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), startTime / 1000, endTime / 1000);
        SearchResponse response = client.prepareSearch(indices.toArray(new String[indices.size()])).setQuery(resultQueryBuilder).execute().actionGet();
        return response.getHits().totalHits;
    }

}
