/*
 * Handles HTTP requests by reading servlet parameters, querying the relational persistence layer
 * and Elasticsearch log indices, and printing one JSON result to the response writer. Report
 * metadata comes from the FwReports tables: column descriptors with localized display names,
 * report ids resolved from unique keys or old ELA ids, and stored report criteria that become
 * query-string searches with scroll-based paging over a time range. Host details combine one
 * persistence lookup with a per-host event count from a terms aggregation. Two handlers add or
 * remove real-time alert profiles through AlertProfileActionHandler. Every handler returns null,
 * logs exceptions instead of rethrowing them, and is reached through one lazily created shared
 * instance.
 */
package com.calvodex.ela.webclient.data.ueba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.data.conversion.ConversionConstants;
import com.calvodex.ela.server.common.data.conversion.TransformMethodHandler;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.log.converters.DeviceDisplayNameConverter;
import com.calvodex.ela.server.ueba.UEBALogForwarderHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchContextMissingException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortMode;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAFetchAPI {

    /**
     * Marked volatile so that a thread reading a non-null reference outside the lock in
     * getInstance also sees the fully constructed object.
     */
    private volatile static UEBAFetchAPI instance = null;

    /**
     * Double-checked locking: the unlocked null test avoids synchronizing on every call once the
     * instance exists, and only the first caller pays for the lock.
     */
    public static UEBAFetchAPI getInstance () {
        if (instance == null) {
            synchronized (UEBAFetchAPI.class) {
                // Second test under the lock: two threads that both saw null outside it would
                // otherwise each build an instance.
                if (instance == null) {
                    instance = new UEBAFetchAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Shared logger for all handlers. Some handlers declare a local PrintWriter also named out
     * inside their try block; that name hides the logger only there, so their catch blocks still
     * log through this field.
     */
    private static Logger out = Logger.getLogger(UEBAFetchAPI.class.getName());
    /**
     * Key for the scroll id in fetchEventsForUEBA's response; the client passes it back as the
     * scrollId parameter to get the next page.
     */
    private static final String SCROLL_ID = "scrollId";
    /**
     * Key for the array of converted hits in fetchEventsForUEBA's response.
     */
    private static final String EVENTS_ARRAY = "eventsArray";
    /**
     * Key for the total hit count, written as a string, when fetchEventsForUEBA is called with
     * size 0.
     */
    private static final String COUNT_KEY = "count";

    /**
     * Builds a JSON object that maps each report id string to an array of column descriptors, each
     * holding the field name, its field type id and one display name per requested locale, for
     * example
     * {"12":[{"COLUMN_NAME":"USERNAME","COLUMN_DATA_TYPE":3,"COLUMN_DISPLAY_NAME_en_US":"..."}]}.
     * The result is printed to the response and null is returned.
     */
    public String fetchAllColumns(HttpServletRequest request, HttpServletResponse response){
        try{
            out.info("In fetchAllColumns()");
            // localeList must be a URL-encoded JSON array of locale strings; a missing parameter
            // makes URLDecoder.decode throw, which is caught below, and nothing is written.
            JSONArray localeList = new JSONArray(URLDecoder.decode(request.getParameter("localeList"), "UTF-8"));

            // The criteria set below refer to FwReportsTypes and FwReportsCategories, which this
            // method does not join, so the base query from getReportsTableSelectQuery has to
            // supply those tables.
            SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
            selectQuery.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
            selectQuery.addJoin(new Join("FwReports", "FwReportsVsADSFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
            selectQuery.addJoin(new Join("FwReportsVsADSFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 2));

            // Only reports of type "normal" in categories whose IS_VISIBLE flag is true produce
            // descriptors.
            Criteria criteria=new Criteria(Column.getColumn("FwReportsTypes","REPORT_TYPE"),"normal",QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("FwReportsCategories","IS_VISIBLE"),true,QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            // One resource bundle per requested locale, keyed by the locale string as sent; a
            // locale listed twice collapses into one entry and yields one display-name key.
            HashMap<String, ADSResourceBundle> localeMap = new HashMap<>();
            for(int i=0,iLength = localeList.length();i<iLength;i++) {
                localeMap.put(localeList.getString(i), I18N.getInstance().getBundle(I18NUtil.getLocale(localeList.getString(i))));
            }

            JSONObject jsonObject = new JSONObject();
            if(!dataObject.isEmpty()){
                // Each FwReportsVsADSFields row is one report-to-field mapping and becomes exactly
                // one descriptor in its report's array.
                Iterator iterator = dataObject.getRows("FwReportsVsADSFields");
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    JSONObject mappingObject = new JSONObject();

                    // The matching ADSFields row is found inside the DataObject already fetched by
                    // the single query above, not by a new query per mapping.
                    criteria=new Criteria(Column.getColumn("ADSFields","FIELD_ID"),row.get("FIELD_ID"),QueryConstants.EQUAL);
                    Row adsFieldsRow = dataObject.getRow("ADSFields", criteria);
                    mappingObject.put("COLUMN_NAME", adsFieldsRow.get("NAME"));
                    mappingObject.put("COLUMN_DATA_TYPE", adsFieldsRow.get("FIELD_TYPE_ID"));

                    String name = (String)row.get("DISPLAY_NAME");
                    String reportId = String.valueOf(row.get("REPORT_ID"));
                    String fieldName = (String)adsFieldsRow.get("NAME");
                    // The resource key for the display name is the mapping's DISPLAY_NAME when
                    // present and the field's NAME otherwise; with locales ["en_US","de_DE"] the
                    // descriptor gets COLUMN_DISPLAY_NAME_en_US and COLUMN_DISPLAY_NAME_de_DE
                    // looked up with that same key.
                    if( name == null){
                        for(Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
                            mappingObject.put("COLUMN_DISPLAY_NAME_"+locale.getKey(), locale.getValue().getString(fieldName));
                        }
                    }else{
                        for(Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
                            mappingObject.put("COLUMN_DISPLAY_NAME_"+locale.getKey(),locale.getValue().getString(name));
                        }
                    }
                    // Groups descriptors by report id: the first mapping of a report creates its
                    // array, later mappings append to it, and the put in the else branch stores
                    // the same array again.
                    JSONArray jsonArray = jsonObject.optJSONArray(reportId);
                    if(jsonArray == null) {
                        jsonArray = new JSONArray();
                        jsonArray.put(mappingObject);
                        jsonObject.put(reportId, jsonArray);
                    }else {
                        jsonArray.put(mappingObject);
                        jsonObject.put(reportId, jsonArray);
                    }

                }
            }
            // Written on the success path only; when an exception is thrown before this point the
            // response body stays empty.
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());

        }catch (Exception e){
            out.log(Level.SEVERE,"Exception in fetchAllColumns {0}",e);
        }
        return null;
    }

    /**
     * Receives a JSON array of query mappings, each with a PARAMS object, fills in REPORT_ID for
     * every entry whose REPORT_ID is -1, and echoes the array back. Entries with any other
     * REPORT_ID are returned unchanged, and an entry whose lookup finds nothing keeps -1.
     */
    public String fetchReportIdFromUniqueData(HttpServletRequest request, HttpServletResponse response){
        try{
            out.info("In fetchReportIdFromUniqueData()");
            JSONArray queryMappings = new JSONArray(URLDecoder.decode(request.getParameter("queryMappings"), "UTF-8"));

            //UNIQUE KEY to REPORT_ID for ADSreports
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            //impId to REPORT_ID for ELAreports
            SelectQuery elaToADSReportSQ = ELAReportsUtil.getELAtoADSReportSQ();
            elaToADSReportSQ.addSelectColumn(Column.getColumn("FwReports","UNIQUE_KEY"));

            for(int i=0; i<queryMappings.length();i++){
                // getJSONObject throws when an element has no PARAMS object, which aborts the
                // whole request through the catch block, so no partial array is written.
                JSONObject paramsObject = queryMappings.getJSONObject(i).getJSONObject("PARAMS");

                if(paramsObject.getInt("REPORT_ID") == -1){
                    //for old ELA reports where report id is -1, match imp ids and get unique ids and then search through ads reports
                    if(paramsObject.optLong("OLD_REPORT_ID", -1) != -1 ) {
                        Long impId = paramsObject.getLong("OLD_REPORT_ID");
                        elaToADSReportSQ.setCriteria(new Criteria(Column.getColumn("EventLogReports", "IMPID"), impId, QueryConstants.EQUAL));
                        DataObject dobj = PersistenceDBUtil.getPersistence().get(elaToADSReportSQ);
                        Row row = dobj.getFirstRow("FwReports");
                        if (row != null) {
                            String uniqueKey = (String) row.get("UNIQUE_KEY");
                            long reportId = (long)row.get("REPORT_ID");
                                paramsObject.put("UniqueKey", uniqueKey);
                                paramsObject.put("REPORT_ID", reportId);
                        }
                    }else {
                        // Without OLD_REPORT_ID the entry must carry UniqueKey (get throws
                        // otherwise), and only REPORT_ID is filled from the preloaded rows.
                        String uniqueKey = (String) paramsObject.get("UniqueKey");
                        Criteria criteria = new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), uniqueKey, QueryConstants.EQUAL);
                        Row row = dataObject.getRow("FwReports", criteria);
                        if (row != null) {
                            long reportId = (long) row.get("REPORT_ID");
                            paramsObject.put("REPORT_ID", reportId);
                        }
                    }
                }
            }

            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            out.println(queryMappings.toString());

        }catch (Exception e){
            out.log(Level.SEVERE,"Exception in fetchReportIdFromUVH {0}",e);
        }
        return null;
    }

    /**
     * Delegates to UEBAFetchUtil.getReports with the decoded locale list and prints the returned
     * array.
     */
    public String fetchReports(HttpServletRequest request, HttpServletResponse response) {
        try {
            out.info("In Reports fetchReports()");
            JSONArray localeList = new JSONArray(URLDecoder.decode(request.getParameter("localeList"), "UTF-8"));
            JSONArray reportsArray = UEBAFetchUtil.getReports(localeList);
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            out.println(reportsArray.toString());
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in fetchReports {0}", e);
        }
        return null;
    }

    /**
     * Looks up a report by UniqueKey, combines its stored criteria with the caller's additional
     * criteria into one query string, and searches the log indices in the time range, limited to
     * hosts in the access map and sorted by TIME. With size greater than 0 it returns a page of
     * events plus a scroll id; with size 0 it returns only the total hit count.
     */
    public String fetchEventsForUEBA(HttpServletRequest request, HttpServletResponse response) {
        try {
            out.info("In fetchEventsForUEBA()");
            Client client = Node.getClient();
            JSONObject retObject = new JSONObject();
            JSONArray eventsArray = new JSONArray();
            // Get All Params
            JSONObject queryMapping = new JSONObject(URLDecoder.decode(request.getParameter("params"), "UTF-8"));
            String uniqueKey = queryMapping.getString("UniqueKey");
            String additionalCriteria = URLDecoder.decode(request.getParameter("addCriteria"), "UTF-8");
            // addCriteria arrives with double quotes escaped as &quot;, and the query string needs
            // them as real quotes.
            additionalCriteria = additionalCriteria.replaceAll("&quot;","\"");
            // startTime and endTime are epoch milliseconds, which the search range uses directly;
            // they are divided by 1000 below because index selection and unarchiving work in
            // seconds. scrollTime is in minutes.
            boolean isOrderAsc = Boolean.parseBoolean(URLDecoder.decode(request.getParameter("isAsc"), "UTF-8"));
            long startTime = Long.parseLong(URLDecoder.decode(request.getParameter("startTime"), "UTF-8"));
            long endTime = Long.parseLong(URLDecoder.decode(request.getParameter("endTime"), "UTF-8"));
            int fromValue = Integer.parseInt(URLDecoder.decode(request.getParameter("fromValue"), "UTF-8"));
            int size = Integer.parseInt(URLDecoder.decode(request.getParameter("size"), "UTF-8"));
            long scrollTime = Long.parseLong(URLDecoder.decode(request.getParameter("scrollTime"), "UTF-8"));
            // An empty scrollId starts a new search; a non-empty one continues a scroll returned
            // by an earlier call.
            String scrollId = URLDecoder.decode(request.getParameter("scrollId"), "UTF-8");
            long startTimeInSec = startTime / 1000;
            long endTimeInSec = endTime / 1000;

            // These defaults stand when no report matches the key: nothing is searched and the
            // response is {}.
            String criteria = "";
            String logType = "";
            boolean scrollSet = false;

            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
            selectQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsCategoriesToDeviceTypeMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "SOURCE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
            selectQuery.addSelectColumn(Column.getColumn("FwReports", "IS_PREDEFINED"));
            Criteria reportCriteria = new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), uniqueKey, QueryConstants.EQUAL);
            selectQuery.setCriteria(reportCriteria);

            DataObject dboj = PersistenceDBUtil.getPersistence().get(selectQuery);

            if (!dboj.isEmpty()) {
                Row row = dboj.getFirstRow("FwReports");
                // A stored criteria of "{}" means the report has no filter; any other JSON is
                // turned into query-string syntax by ReportsQueryBuilder, which is told whether it
                // is Windows criteria.
                criteria = row.get("CRITERIA").toString().equals("{}") ? "" : row.get("CRITERIA").toString();
                if (!criteria.equals("")) {
                    JSONObject criteriaObj = new JSONObject(criteria);
                    criteria = ReportsQueryBuilder.convertReportJSONToCriteria(criteriaObj, ReportsQueryBuilder.isWindowsCriteria(criteriaObj));
                }
                // Wrapping in parentheses keeps the report's own terms grouped before
                // appendAdditionalCriteria adds more terms around them.
                if (!criteria.isEmpty()) {
                    criteria = "(" + criteria + ")";
                }
                // A log type is passed on only for predefined reports whose category mapping has a
                // LOG_TYPE and SOURCE_TYPE 2; custom reports and other source types leave it "".
                if ((boolean) row.get("IS_PREDEFINED")) {
                    Row fwRow = dboj.getFirstRow("FwReportsCategoriesToDeviceTypeMapping");
                    if (fwRow.get("LOG_TYPE") != null && (int) fwRow.get("SOURCE_TYPE") == 2) {
                        logType = fwRow.get("LOG_TYPE").toString();
                    }
                }
                criteria = UEBAFetchUtil.appendAdditionalCriteria(logType, additionalCriteria, criteria);

                //unarchiving the indices in the range
                ArchiveManager.unArchiveIndices(client, startTime / 1000, endTime / 1000, false, "logs_");

                SearchRequestBuilder searchRequestBuilder = client.prepareSearch();
                // The search always starts at offset 0; skipping to fromValue is done here by
                // counting hits across scroll pages, since a scroll cannot begin at an offset.
                searchRequestBuilder.setFrom(0);
                searchRequestBuilder.setSize(size);
                searchRequestBuilder.setScroll(TimeValue.timeValueMinutes(scrollTime));

                // No default field is set and leading wildcards are allowed, so terms such as
                // *admin are accepted in the combined criteria.
                QueryBuilder criteriaQueryBuilder = QueryBuilders.queryStringQuery(criteria).defaultField(null).allowLeadingWildcard(true).analyzeWildcard(true);
                Map<String, Collection<?>> accessMap = UEBAFetchUtil.getAccessMap();
                BoolQueryBuilder boolQueryBuilder = LogSearchUtils.applyTimeRangeAndSelectHosts(criteriaQueryBuilder, startTime, endTime, accessMap);
                searchRequestBuilder.setQuery(boolQueryBuilder);

                // Ordered by TIME ascending or descending as requested; SortMode.MIN sorts a
                // document that has several TIME values by its smallest one.
                SortBuilder timeSortBuilder = SortBuilders.fieldSort("TIME").order(isOrderAsc ? SortOrder.ASC : SortOrder.DESC).sortMode(SortMode.MIN);
                searchRequestBuilder.addSort(timeSortBuilder);

                HashSet<String> allLogIndicesSet = LogIndexer.getLogIndicesSet();
                // Only indices whose time span falls in the requested range are searched; when
                // none do, no search runs, a size-0 call gets count "0" and any other size gets
                // {}.
                HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allLogIndicesSet, startTimeInSec, endTimeInSec);
                String[] selIndicesArray = new String[selIndicesSet.size()];
                selIndicesArray = selIndicesSet.toArray(selIndicesArray);
                if (selIndicesSet.size() > 0) {
                    searchRequestBuilder.setIndices(selIndicesArray);
                    // ignoreUnavailable and allowNoIndices are true, so a listed index that is
                    // missing or unavailable is skipped instead of failing the search, and
                    // wildcard expansion is off.
                    searchRequestBuilder.setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));

                    // A size of 0 asks for the hit count only (else branch); any other size
                    // fetches events.
                    if(size != 0){
                    //Add scroll logic
                    SearchResponse searchResponse = null;
                    ArrayList<SearchHit> searchHitsList = new ArrayList<>();
                    int itemsScrolledSoFar = 0;
                    long searchHitsSize = 0;

                    SearchScrollRequestBuilder searchScrollRequestBuilder = null;
                    // Continuing a caller's scroll sets scrollSet, so the loop runs once and
                    // returns that next page as-is, with no fromValue skipping.
                    if (!scrollId.isEmpty()) {
                        //If Scroll is not empty
                        //Scroll From this Id
                        searchScrollRequestBuilder = client.prepareSearchScroll(scrollId).setScroll(TimeValue.timeValueMinutes(scrollTime));
                        scrollSet = true;
                    } else {
                        //if scroll is empty
                        //Search Normally
                        searchResponse = searchRequestBuilder.get();
                    }

                    do {
                        if (searchScrollRequestBuilder != null) {
                            //if scrollId is RECEIVED
                            try {
                                searchResponse = searchScrollRequestBuilder.get();
                            } catch (Exception e) {
                                out.log(Level.SEVERE, "Exception in fetchEventsForUEBA {0}", e);
                                // Only one failure is recovered: while continuing a caller's
                                // scroll, a nested SearchContextMissingException (the scroll
                                // context has expired). Anything else is rethrown to the outer
                                // catch.
                                if (!scrollSet || (e.getCause() == null || !(e.getCause().getCause() instanceof SearchContextMissingException))) {
                                    throw e;
                                }
                                //reset on SearchContext expired
                                out.info("SearchContextMissingException possible due to scroll expiry by delay in consecutive fetch");
                                // Recovery reruns the original search from the start and switches
                                // to fromValue-based skipping, so the accumulated hits and the
                                // counter are reset to match the new result stream.
                                searchResponse = searchRequestBuilder.get();
                                scrollSet = false;
                                searchHitsList = new ArrayList<>();
                                itemsScrolledSoFar = 0;
                            }
                        }

                        // The id is taken from every response so the next scroll request, and the
                        // id returned to the caller, continue after the hits just read.
                        scrollId = searchResponse.getScrollId();
                        SearchHit[] searchHits = searchResponse.getHits().getHits();
                        searchHitsSize = searchHits.length;

                        if (scrollSet) {
                            searchHitsList.addAll(Arrays.asList(searchHits));
                        } else if ((itemsScrolledSoFar + size) > fromValue) {
                            // copyOfRange(original,from,to)
                            if (searchHitsList.size() == 0) {
                                // The offset inside the page is cut only on the first page that
                                // contributes, when the list is still empty; later pages are taken
                                // from their start.
                                searchHits = Arrays.copyOfRange(searchHits, (fromValue - itemsScrolledSoFar), searchHits.length);
                            }

                            // Adds the whole page when it fits, otherwise only as many hits as are
                            // left to reach size, so the list never exceeds size.
                            if (searchHitsList.size() + searchHits.length <= size) {
                                searchHitsList.addAll(Arrays.asList(searchHits));
                            } else {
                                searchHitsList.addAll(Arrays.asList(searchHits).subList(0, size - searchHitsList.size()));
                            }
                        }

                        // Counts the raw page length before any trimming, because fromValue is
                        // measured against every hit the scroll has passed.
                        itemsScrolledSoFar += searchHitsSize;

                        // Prepares the next scroll request from the latest id; it is run at the
                        // top of the next pass.
                        searchScrollRequestBuilder = client.prepareSearchScroll(scrollId).setScroll(TimeValue.timeValueMinutes(scrollTime));

                    } while (!scrollSet && (searchHitsList.size() < size && searchHitsSize > 0));

                    // Every source field becomes a string in the event, and HOSTID, when present,
                    // is replaced by the device display name from DeviceDisplayNameConverter.
                    for (SearchHit hit : searchHitsList) {
                        Map<String, Object> data = hit.getSource();
                        JSONObject event = new JSONObject();
                        for (Map.Entry<String, Object> m : data.entrySet()) {
                            event.put(m.getKey(), m.getValue().toString());
                        }
                        Object hostId = data.get("HOSTID");
                        if (hostId != null) {
                            event.put("HOSTID", DeviceDisplayNameConverter.convert(hostId));
                        }
                        eventsArray.put(event);
                    }
                    retObject.put(SCROLL_ID, scrollId);
                    retObject.put(EVENTS_ARRAY, eventsArray);
                    }else{
                        // Count-only search: with size 0 no hits are returned, and getTotalHits
                        // still reports the number of all matching documents, written as a string.
                        SearchResponse searchResponse = searchRequestBuilder.get();
                        SearchHits hits = searchResponse.getHits();
                        long count = hits.getTotalHits();
                        retObject.put(COUNT_KEY,Long.toString(count));
                    }

                }else if(size == 0){
                    retObject.put(COUNT_KEY,"0");
                }
            }

            // Written on every path that gets here without an exception, so an unknown report key
            // or an empty index selection with size above 0 yields {}.
            response.setContentType("application/json;charset=utf-8");
            PrintWriter printWriter = response.getWriter();
            printWriter.println(retObject.toString());
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in fetchEventsForUEBA {0}", e);
        }

        return null;
    }

    /**
     * Finds one host by name plus either IP address or domain, and returns its last message time,
     * a status object and its event count in the given range. When no host matches, the defaults
     * "-", {} and 0 are returned unchanged.
     */
    public String fetchHostDetailsForUEBA(HttpServletRequest request, HttpServletResponse response) {
        try {
            out.info("In fetchhostDetailsForUEBA");
            // Unlike the other handlers these parameters are not URL-decoded; the times are epoch
            // milliseconds and a missing or non-numeric time fails the whole request through the
            // catch block.
            String hostName = request.getParameter("hostName"); //UEBA
            String hostIPaddress = request.getParameter("hostIPaddress"); //UEBA
            String domainName = request.getParameter("deviceDomainName"); //UEBA
            long startTime = Long.parseLong(request.getParameter("startTime")); //UEBA
            long endTime = Long.parseLong(request.getParameter("endTime")); //UEBA

            JSONObject returnObj = new JSONObject();
            returnObj.put("LAST_MESSAGE_TIME","-"); //UEBA
            returnObj.put("HOST_STATUS",new JSONObject()); //UEBA
            returnObj.put("EVENT_COUNT",0); //UEBA

            // Host Details
            SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
            query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));//UEBA
            query.addSelectColumn(Column.getColumn("HostDetails", "STATUS"));//UEBA
            query.addSelectColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));//UEBA
            query.addSelectColumn(Column.getColumn("HostDetails", "SYSLOG_PORT"));//UEBA
            query.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));//UEBA
            query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"},1));
            query.addJoin(new Join("ELANetworkNodeInfo", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"},1));

            Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), hostName, QueryConstants.EQUAL);

            // Hosts with no domain ("-") or in "WorkGroup" are told apart by IP address; hosts in
            // a domain are matched by domain name through the ELANetworkNodeInfo and
            // ADSDomainConfiguration joins.
            if(domainName.equals("-") || domainName.equals("WorkGroup")){
                criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), hostIPaddress, QueryConstants.EQUAL));
            }else{
                criteria = criteria.and(new Criteria(Column.getColumn("ADSDomainConfiguration","DOMAIN_NAME"), domainName,QueryConstants.EQUAL));
            }

            query.setCriteria(criteria);
            // Ascending HOST_ID order fixes which row comes first when several hosts match, and
            // only result.getFirst() is used.
            query.addSortColumn(new SortColumn(Column.getColumn("Hosts", "HOST_ID"), true));

            LinkedList<HashMap<Column, Object>> result = DefaultDataSource.getRows(query,0,1);

            if(result.size() > 0 ){
                HashMap<Column, Object> rowMap = result.getFirst();

                JSONObject deviceDetail = new JSONObject();

                // Columns are stored under their bare column name, so HostDetails.STATUS becomes
                // "STATUS"; a null value is not stored, because org.json's put with null removes
                // the key.
                Set<Column> keySet = rowMap.keySet();
                for(Column column : keySet) {
                    deviceDetail.put(column.getColumnName(), rowMap.get(column));
                }

                // The host id string is used both to build the count query and to find that host's
                // bucket in its result.
                String hostId = deviceDetail.get("HOST_ID").toString();

                // Event Count
                ArrayList<Long> hostIDs = new ArrayList<Long>();
                hostIDs.add(Long.parseLong(hostId));

                JSONObject eventCountObj = eventCountofHosts(hostIDs, startTime, endTime);
                // Conversion arguments: the server locale for localized text, and the HostDetails
                // columns that the status conversion receives as DEFAULT_ARGS alongside the row
                // map.
                Map<Object,Object> additionalArgs = new HashMap<>();
                additionalArgs.put("conversionLocale", ResourceBundleMgr.getInstance().getServerLocale());
                Column[] defaultColumns = {Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Column.getColumn("HostDetails", "SYSLOG_PORT"), Column.getColumn("HostDetails", "TYPE")};
                additionalArgs.put(ConversionConstants.DEFAULT_ARGS, defaultColumns);

                TransformMethodHandler transformObject = new TransformMethodHandler();

                //Object Preparation
                returnObj.put("LAST_MESSAGE_TIME",   deviceDetail.has("LAST_MSG_TIME") ? deviceDetail.get("LAST_MSG_TIME") : "-" );

                // Devices of type "Application" get a plain status: STATUS 0 maps to base status
                // code 0, any other value to 1, resolved in the server locale; other device types
                // go through convertToErrorStatusWithLink with the full row.
                if(deviceDetail.optString("TYPE").equals("Application")){
                    ResponseBuilder builder = new ResponseBuilder();
                    builder.setStatus(deviceDetail.optLong("STATUS")==0?BaseStatusCode.getBaseStatusCode(0):BaseStatusCode.getBaseStatusCode(1));
                    returnObj.put("HOST_STATUS", builder.resolveStatusMsg(ResourceBundleMgr.getInstance().getServerLocale()).getResponseJson());
                }else{
                    returnObj.put("HOST_STATUS", transformObject.convertToErrorStatusWithLink(deviceDetail.get("STATUS"),rowMap,additionalArgs));
                }

                // The count comes back as a string from eventCountofHosts; a host with no events
                // in the range has no bucket and gets the number 0.
                returnObj.put("EVENT_COUNT",   (eventCountObj.has(hostId) ?  eventCountObj.get(hostId)  : 0));

            }
            response.setContentType("application/json;charset=utf-8");
            PrintWriter printWriter = response.getWriter();
            out.info("Out fetchhostDetailsForUEBA");
            printWriter.println(returnObj.toString());

        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in fetchHostDetailsForUEBA {0}", e);
        }

        return null;
    }


    /**
     * Counts log documents per host id in the time range and returns a JSON object from host id
     * string to count string, e.g. [17] gives {"17":"342"}. Errors are logged and swallowed, so
     * the caller gets an empty or partly filled object rather than an exception.
     */
    public static JSONObject eventCountofHosts(ArrayList hostIDs, long startTime, long endTime) {

        JSONObject eventCountDetail = new JSONObject();
        try {
            // Index selection uses seconds, while the TIME range query below uses the original
            // milliseconds.
            HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), startTime / 1000, endTime / 1000);
            String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);

            RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime);
            BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(timeRangeQueryBuilder);

            BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
            ArrayList appIdExcludeList = new ArrayList();
            // Collects APPIDs of every AppResources row whose FGROUP is not one of the four listed
            // groups; documents with those APPIDs are excluded from the count, while documents
            // without an APPID field stay included.
            Criteria appExculdeCriteria = new Criteria(Column.getColumn("AppResources", "FGROUP"), new String[]{"win_archive", "sys_archive", "syslog", "ibm_as400"}, QueryConstants.NOT_IN);
            DataObject appExcludeDobj = PersistenceDBUtil.getPersistence().get("AppResources", appExculdeCriteria);
            if (!appExcludeDobj.isEmpty()) {
                Iterator rows = appExcludeDobj.getRows("AppResources");
                while (rows.hasNext()) {
                    appIdExcludeList.add(((Row) rows.next()).get("APPID"));
                }
            }
            // The HOSTID terms and the APPID exclusion are combined in one bool that the main
            // query must match.
            TermsQueryBuilder selAppsBuilder = QueryBuilders.termsQuery("HOSTID", hostIDs);
            TermsQueryBuilder appExcludeBuilder = QueryBuilders.termsQuery("APPID", appIdExcludeList.toArray());

            accessConstrainQuery.should(selAppsBuilder);
            accessConstrainQuery.mustNot(appExcludeBuilder);
            resultQueryBuilder.must(accessConstrainQuery);

            // Documents whose HOSTTYPE matches "FIM" are never counted.
            BoolQueryBuilder notFIMContrain = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("HOSTTYPE", "FIM"));
            resultQueryBuilder.mustNot(notFIMContrain);

            Client client = Node.getClient();
            SearchResponse response = client.prepareSearch(selIndices)
                    .setQuery(resultQueryBuilder)
                    .addAggregation(AggregationBuilders.terms("0").field("HOSTID").size(hostIDs.size()))
                    .execute()
                    .actionGet();
            if (response != null && response.getAggregations() != null) {
                Terms agg = response.getAggregations().get("0");
                for (Terms.Bucket buc : agg.getBuckets()) {
                    try {
                        // A failure on one bucket is logged and skipped so that the remaining
                        // hosts are still counted.
                        eventCountDetail.put(buc.getKeyAsString(), String.valueOf(buc.getDocCount()));
                    } catch (Exception e) {
                        out.log(Level.SEVERE, "Exception in eventCountofHosts {0}", e);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in eventCountofHosts {0}", e);
        }
        return eventCountDetail;
    }

    /**
     * Deletes the alert profile whose notification id arrives as componentParserId and prints
     * {"status": result of deleteAlert}.
     */
    public String removeRealTimeML(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject returnObj = new JSONObject();
            long notifid = Long.parseLong(URLDecoder.decode(request.getParameter("componentParserId"), "UTF-8"));
            out.info("In removeRealTimeML calling deleteAlert. componentParserId: "+notifid);
            returnObj.put("status",AlertProfileActionHandler.getInstance().deleteAlert(notifid));

            response.setContentType("application/json;charset=utf-8");
            PrintWriter printWriter = response.getWriter();
            out.info("Out removeRealTimeML, response : "+returnObj);
            printWriter.println(returnObj);

        }catch (Exception e){
            out.log(Level.SEVERE,"Exception in removeRealTimeML {0}",e);
        }
        return null;
    }

    /**
     * Creates or updates the real-time alert profile for a UEBA unique id, built from the stored
     * criteria of the report named by params.UniqueKey. It prints status, the resulting
     * componentParserId and, when that id differs from the one sent, updateParserId; when the
     * report is not found only {"status":false} is printed.
     */
    public String addRealTimeML(HttpServletRequest request, HttpServletResponse response){
        try{
            out.info("In addRealTimeML()");
            JSONObject returnObj = new JSONObject();
            returnObj.put("status",false);
            long uebaUniqueId = Long.parseLong(URLDecoder.decode(request.getParameter("uebaUniqueId"), "UTF-8"));
            long notifid = -1;
            long oldParserId = -1;
            // componentParserId is optional; when sent it is kept as oldParserId to detect whether
            // the saved profile ended up with a different id.
            if(request.getParameter("componentParserId")!= null) {
                // In order to update uniqueId in notifications
                notifid = Long.parseLong(URLDecoder.decode(request.getParameter("componentParserId"), "UTF-8"));
                oldParserId = notifid;
            }
            // The id used for saving is replaced by the one found for the profile name
            // "UEBALogForwarder" followed by the unique id, so the parameter only serves for the
            // comparison above.
            notifid = UEBAFetchUtil.checkIfProfilePresentInELA("UEBALogForwarder" + uebaUniqueId);
            // Get All Params
            JSONObject queryMapping = new JSONObject(URLDecoder.decode(request.getParameter("params"), "UTF-8"));
            String uniqueKey = queryMapping.optString("UniqueKey",null);
            boolean isCustomReport = false;
            // Reports whose key starts with "CUSTOM_REPORTS_" are treated as custom: the category
            // mapping join is left out and the profile is built with no log type and source type
            // -1.
            if(uniqueKey != null && uniqueKey.startsWith("CUSTOM_REPORTS_")){
                isCustomReport = true;
            }
            out.info("In addRealTimeML, uebaUniqueId: "+uebaUniqueId+", uniqueKey"+uniqueKey+", componentParserId: "+notifid+", oldParserId: "+oldParserId+", queryMapping: "+queryMapping);
            // Fetch criteria
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("FwReports"));
            query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
            query.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
            query.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
            if(!isCustomReport) {
                query.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"));
                query.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "SOURCE_TYPE"));
                query.addJoin(new Join("FwReportsGroups", "FwReportsCategoriesToDeviceTypeMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            }
            query.setCriteria(new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), uniqueKey, QueryConstants.EQUAL));

            DataObject dboj = PersistenceDBUtil.getPersistence().get(query);
            if(!dboj.isEmpty()) {

                Row row = dboj.getFirstRow("FwReports");
                String criteria = row.get("CRITERIA").toString();
                Long adsReportId = (Long) row.get("REPORT_ID");
                // An empty criteria string becomes "{}" so that the JSONObject parse below
                // succeeds and yields an empty filter.
                if (criteria.isEmpty()) {
                    criteria = "{}";
                }
                JSONObject criteriaObj = new JSONObject(criteria);
                // Called before the profile request is built and saved.
                UEBALogForwarderHandler.getInstance().checkActiveMqConnection();
                JSONObject reqObject = null;
                if(!isCustomReport) {
                    row = dboj.getFirstRow("FwReportsCategoriesToDeviceTypeMapping");
                    reqObject = UEBAFetchUtil.getSaveAlertProfileRequestObject(uebaUniqueId, adsReportId, criteriaObj, (String) row.get("LOG_TYPE"), (Integer) row.get("SOURCE_TYPE"), notifid, isCustomReport);
                }else{
                    reqObject = UEBAFetchUtil.getSaveAlertProfileRequestObject(uebaUniqueId, adsReportId, criteriaObj, null, -1, notifid, isCustomReport);
                }
                ResponseBuilder responseBuilder = new ResponseBuilder();
                // Saved as the default admin user, in that user's locale.
                AlertProfileActionHandler.getInstance().saveAlert(reqObject, responseBuilder, TechnicianUtil.getDefaultAdminUserID(), true,
                        I18NUtil.getLocale(I18NUtil.getLocaleId(TechnicianUtil.getDefaultAdminUserID())));
                // Success means the response JSON built by saveAlert contains a "response" key.
                returnObj.put("status", responseBuilder.getResponseJson().has("response"));
                // Read back from the ALERTDETAILS object of the request after saveAlert has run on
                // it.
                returnObj.put("componentParserId", reqObject.getJSONObject("ALERTDETAILS").get("notifid"));
                // E.g. no componentParserId sent (oldParserId -1) and a saved id of 88 gives
                // updateParserId true; an unchanged id leaves the key absent.
                if(returnObj.getLong("componentParserId") != oldParserId){
                    returnObj.put("updateParserId", true);//update unique id in Notifications
                }
                out.info("In addRealTimeML saveAlert response : "+returnObj);
            }

            response.setContentType("application/json;charset=utf-8");
            PrintWriter printWriter = response.getWriter();
            out.info("Out addRealTimeML");
            printWriter.println(returnObj);

        }catch (Exception e){
            out.log(Level.SEVERE,"Exception in addRealTimeML {0}",e);
        }

        return null;
    }



}
