/*
 * Serves JSON for an Ember table of per-host file integrity event counts, read as aggregations
 * from Elasticsearch and limited to hosts in the session's access map. doGet parses the "request"
 * parameter and dispatches on its ACTION to one of two builders, both of which call
 * getFIMTableDetails. The default-sorted builder returns counts for the host IDs the UI sends. The
 * other builder filters hosts through the database, sorts and pages the ES counts, then fills the
 * page from the Hosts table with hosts that have no counts.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.fim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aggregates FIM events counts from ES and optionally use DB to fill missing
 * servers list.
 */
public class FIMEventsOverviewServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(FIMEventsOverviewServlet.class.getName());
    private static final String ACTION_LABEL = "ACTION";
    private static final String REQUEST_LABEL = "request";
    private static final String GET_DEFAULT_SORTED_DATA = "GetDefaultSortedData";
    private static final String GET_NON_DEFAULT_SORTED_DATA = "GetNonDefaultSortedData";
    private static final String ACCESSMAP_HOSTID_LABEL = "HOSTID";
    /**
     * Key in each host's count object for the host-level total taken from the outer aggregation
     * bucket.
     */
    private static final String TOTAL_COUNT_LABEL = "_TOTAL_COUNT";
    /**
     * Prefix and suffix wrap the upper-cased event name, so an event bucket named "modified"
     * becomes the key "_MODIFIED_COUNT"; these keys and TOTAL_COUNT_LABEL are the values SORT_ON
     * can name.
     */
    private static final String EVENT_NAME_PREFIX = "_";
    private static final String EVENT_NAME_SUFFIX = "_COUNT";
    /**
     * Column key added to each row so the Ember table can match the row to a host.
     */
    private static final String HOST_ID_EMBER_COLUMN_LABEL = "Hosts_HOST_ID";

    private static final String DEVICE_TYPE_LABEL = "DEVICE_TYPE";
    private static final String DEVICE_ID_LIST_LABEL = "DEVICE_ID_LIST";
    private static final String SORT_ON_LABEL = "SORT_ON";
    private static final String IS_ASC_LABEL = "IS_ASC";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The handler sets the JSON content type and later writes the body, so every branch below
        // ends with one response.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elarequestHandler.getRequestParameter(REQUEST_LABEL);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // A missing "request" parameter gets the same failure status as a failed action, but
        // nothing is logged.
        if(requestString != null) {
            try{
                EmberTableRequestHandler requestHandler = new EmberTableRequestHandler(new JSONObject(requestString), elarequestHandler.getLocale());
                String actionToDo = requestHandler.getString(ACTION_LABEL);
                switch (actionToDo) {
                    case GET_DEFAULT_SORTED_DATA:
                        responseBuilder.setResponse(getDefaultSortedFIMTableDetails(request, requestHandler));
                        break;
                    case GET_NON_DEFAULT_SORTED_DATA:
                        responseBuilder.setResponse(getNonDefaultSortedFIMTableDetails(request, requestHandler));
                        break;
                    default:
                        // An unknown ACTION is turned into an exception so it falls into the
                        // shared failure status and log below.
                        throw new Exception();
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(Exception exception) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE, "Exception occurred while getting count for FIM events from ES : ", exception);
            }
        }else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The status message is resolved against the client's locale just before writing.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }


    /**
     * Performs group-by on ES with the given access map to obtain FIM event
     * counts per host
     */
    public static JSONObject getFIMTableDetails(HttpServletRequest request, Map<String, Collection<?>> accessMap) throws Exception {

        // Result maps host ID (as a string) to an object of per-event counts plus the total; hosts
        // with no ES bucket are simply absent.
        JSONObject fimDetailsObject = new JSONObject();
        JSONObject fimEventsCountJSON = ESDataRetriever.getESData(request, accessMap);
        if (fimEventsCountJSON.has("aggregations")) {
            // Only the first top-level aggregation is read; its "values" are one bucket per host,
            // whose "name" is the host ID.
            JSONObject aggregation = fimEventsCountJSON.getJSONArray("aggregations").getJSONObject(0);
            if (aggregation.has("values")) {
                JSONArray values = aggregation.getJSONArray("values");
                for (int i=0; i<values.length(); i++) {
                    JSONObject hostDetail = values.getJSONObject(i);
                    // A host bucket lacking its name, total or nested aggregation, or whose nested
                    // aggregation has no "values", is skipped and never appears in the result.
                    if (hostDetail.has("name") && hostDetail.has("total") && hostDetail.has("aggregations")) {
                        String hostID = String.valueOf(hostDetail.get("name"));
                        // The total is converted through its string form, so numeric or string
                        // totals both parse to a Long.
                        Long total = Long.valueOf(String.valueOf(hostDetail.get("total")));
                        JSONObject eventDetailsAggregations = hostDetail.getJSONArray("aggregations").getJSONObject(0);
                        if (eventDetailsAggregations.has("values")) {
                            JSONArray eventDetails = eventDetailsAggregations.getJSONArray("values");
                            JSONObject fimCountDetails = new JSONObject();
                            for (int j=0; j<eventDetails.length(); j++) {
                                JSONObject eventDetail = eventDetails.getJSONObject(j);
                                // Each nested bucket is one event type; e.g. name "created" with
                                // total 4 stores "_CREATED_COUNT": 4 for this host.
                                fimCountDetails.put(EVENT_NAME_PREFIX + eventDetail.optString("name", null).toUpperCase() + EVENT_NAME_SUFFIX, eventDetail.getLong("total"));
                            }
                            fimCountDetails.put(TOTAL_COUNT_LABEL, total);
                            fimDetailsObject.put(hostID, fimCountDetails);
                        }
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "in getFIMTableDetails() : FIM Event count details : " + fimDetailsObject);
        return fimDetailsObject;
    }

    /**
     * FOR DEFAULT SORTING : get FIM details for the hosts given in the
     * DEFAULT ORDER from UI Table (hosts)
     */
    public static JSONObject getDefaultSortedFIMTableDetails(HttpServletRequest request, EmberTableRequestHandler requestHandler) throws Exception {

        // DEVICE_ID_LIST holds the host IDs currently shown by the UI table in its default order.
        JSONArray deviceIDsJSONArray = requestHandler.getJSONArray(DEVICE_ID_LIST_LABEL);
        Long[] listOfDeviceIDs = JSONUtil.toLongArray(deviceIDsJSONArray);
        Map<String, Collection<?>> sessionAccessMap = LaUtil.getAccessMap(request.getSession());
        List<Long> requestedDeviceIDs = new ArrayList<>(Arrays.asList(listOfDeviceIDs));
        // Keeps only requested IDs that the session may see; e.g. requested [1,2,3] with session
        // access [2,3,4] leaves [2,3].
        requestedDeviceIDs.retainAll(sessionAccessMap.get(ACCESSMAP_HOSTID_LABEL));
        // The map passed to ES carries only the HOSTID restriction, built from the intersected
        // list.
        Map<String, Collection<?>> accessMap = new HashMap<>();
        accessMap.put(ACCESSMAP_HOSTID_LABEL, requestedDeviceIDs);

        JSONObject fimTableDetailsJSON = FIMEventsOverviewServlet.getFIMTableDetails(request, accessMap);
        // Returned as an object keyed by host ID, not an ordered array, so row order comes from
        // the UI's own list.
        return fimTableDetailsJSON;

    }

    /**
     * FOR NON DEFAULT SORTING : Sort FIM Table details using query existing one
     * and given sort on column
     *
     * @return jsonArray
     */
    public static JSONArray getNonDefaultSortedFIMTableDetails(HttpServletRequest request, EmberTableRequestHandler requestHandler) throws Exception {
        Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(request.getSession());
        // Starts from the table's search criteria, which may be null when the table has no search.
        Criteria searchCritera = requestHandler.getSQLSearchCriteria();

        if (requestHandler.containsParameter(DEVICE_TYPE_LABEL)) {
            try{
                // DEVICE_TYPE adds a host-type filter; it is ANDed with any search criteria, or
                // used alone when there is none.
                Criteria deviceFilterCriteria = AgentUtil.getDeviceTypeCriteriaForFIM(requestHandler.getString(DEVICE_TYPE_LABEL));

                if (searchCritera != null && deviceFilterCriteria != null) {
                    searchCritera = searchCritera.and(deviceFilterCriteria);
                } else if (deviceFilterCriteria != null) {
                    searchCritera = deviceFilterCriteria;
                }
            }catch(Exception exception) {
                LOGGER.log(Level.WARNING, "Exception occurred while applying HOST TYPE criteria for FIM Events Overveiw table so we'll apply no HOST TYPE criteria : ", exception);
            }
        }

        Set<Long> filterdFIMdeviceIDs = null;

        // Host IDs matching the combined criteria come from the database, not ES.
        filterdFIMdeviceIDs = AgentUtil.getHostIdsForFIM(searchCritera);
        // Narrows the HOSTID collection of the map returned by LaUtil.getAccessMap in place, so
        // the ES query and the copy below both see only permitted hosts that pass the filter.
        accessMap.get(ACCESSMAP_HOSTID_LABEL).retainAll(filterdFIMdeviceIDs);

        JSONObject unsortedFimTableDetails = FIMEventsOverviewServlet.getFIMTableDetails(request, accessMap);

        Set<Long> allowedFIMDeviceIDs = new HashSet<>();
        // The cast relies on the HOSTID collection being a Set; the copy is mutated later by
        // sortFIMTableDetails.
        allowedFIMDeviceIDs.addAll((Set) accessMap.get(ACCESSMAP_HOSTID_LABEL));

        return sortFIMTableDetails(unsortedFimTableDetails, allowedFIMDeviceIDs, requestHandler.getString(SORT_ON_LABEL), requestHandler.getBoolean(IS_ASC_LABEL), requestHandler.getOffset(),  requestHandler.getLimit());
    }


   /**
     * Method which does sorting in a two-part joint operation mode. One, sort
     * and perform limit on FIM details obtained from ES. Two, Fill up the
     * missing records from DB to provide the right sort due to missing server
     * entries, i.e., to firstly provide sorting for servers which are having
     * FIM counts and then show servers which are not having FIM counts.
     *
     * @param fimDetailsToBeSorted - FIM details to be sorted and limited
     * @param allowedFIMDeviceIDs - List of available host IDs
     * @param sortBasedOnField - Field based on which sorting needs to be done
     * @param isAscending - Boolean for ascending and descending order
     * @param offset - pagination offset
     * @param limit - pagination limit
     */
        private static JSONArray sortFIMTableDetails(JSONObject fimDetailsToBeSorted, Set<Long> allowedFIMDeviceIDs, String sortBasedOnField, boolean isAscending, int offset, int limit) throws Exception {

            // Hosts with ES counts are ordered first; the resulting list size is later used to
            // place database rows relative to them.
            List<JSONObject> listOfSortedFIMDetails = sortFIMEntries(fimDetailsToBeSorted,  sortBasedOnField, isAscending);
            JSONArray formattedFIMTableDetails = applyOffsetAndLimit(listOfSortedFIMDetails, isAscending, offset, limit);
            // The keys of the ES result are exactly the hosts that have counts.
            Iterator<?> deviceIDs = fimDetailsToBeSorted.keys();

            List<Long> deviceIDsWithNonZeroCount = new ArrayList<>();

            deviceIDs.forEachRemaining((deviceID) -> {
                deviceIDsWithNonZeroCount.add(Long.valueOf(String.valueOf(deviceID)));
            });

            // After removal the set holds only permitted hosts with no ES counts, which
            // fillMissingEntries loads from the database.
            allowedFIMDeviceIDs.removeAll(deviceIDsWithNonZeroCount);

            return fillMissingEntries(formattedFIMTableDetails, allowedFIMDeviceIDs, listOfSortedFIMDetails.size(), isAscending, offset, limit);

        }

        /**
         * Sort FIM entries obtained from ES
         */
        private static List<JSONObject> sortFIMEntries(JSONObject fimDetailsToBeSorted, String sortBasedOnField, boolean isAscending) throws Exception {

            // Each per-host object is reused and gets its host ID added under the Ember column
            // key, so it is changed in place.
            List<JSONObject> listOfFIMDetails = new LinkedList<>();
            Iterator<?> deviceIDs = fimDetailsToBeSorted.keys();
            while (deviceIDs.hasNext()) {
                String deviceID = String.valueOf(deviceIDs.next());
                JSONObject singleObject = (JSONObject) fimDetailsToBeSorted.get(deviceID);
                singleObject.put(HOST_ID_EMBER_COLUMN_LABEL, deviceID);
                listOfFIMDetails.add(singleObject);
            }
            Collections.sort(listOfFIMDetails, (object1, object2) -> {
                // A missing sort field counts as zero; Collections.sort is stable, so ties keep
                // the key iteration order of the ES result.
                Long count1 = Long.parseLong(object1.optString(sortBasedOnField, "0"));
                Long count2 = Long.parseLong(object2.optString(sortBasedOnField, "0"));

                if(isAscending) {
                    return count1.compareTo(count2);
                }
                return count2.compareTo(count1);
            });
            return listOfFIMDetails;
        }

        /**
         * Applies Offset and Limit, and returns JSON Array of FIM Table Entries
         */
        private static JSONArray applyOffsetAndLimit(List<JSONObject> sortedFIMTableDetails, boolean isAscending, int offset, int limit) throws Exception {
          JSONArray sortedArray = new JSONArray();
            if(!isAscending) {
                // In descending mode offset is treated as one-based: offset 1, limit 10 copies
                // indices 0–9, and offset 11, limit 10 copies indices 10–19, stopping early at the
                // list end.
                int startsFrom = offset - 1 < 0 ? 0 : offset - 1;
                int count=0;
                for (int i = startsFrom; i < (offset+limit) && i < sortedFIMTableDetails.size() && count<limit; i++, count++) {
                    sortedArray.put(sortedFIMTableDetails.get(i));
                }
            }else {
                // In ascending mode every sorted entry is kept; fillMissingEntries selects the
                // page window in that case.
                for (int i = 0; i < sortedFIMTableDetails.size(); i++) {
                    sortedArray.put(sortedFIMTableDetails.get(i));
                }
            }
            return sortedArray;
        }

        /**
         * Fills up missing entries in FIM Table which have no event count in ES.
         * Fills data from DB to show all server FIM counts in case none at all.
         *
         * @param sortedFIMTableDetails
         * @param allowedDeviceIDs
         * @param numberOfDevicesWithFIMData
         * @param isAscending
         * @param offset
         * @param limit
         */
        private static JSONArray fillMissingEntries(JSONArray sortedFIMTableDetails, Set<Long> allowedDeviceIDs, int numberOfDevicesWithFIMData, boolean isAscending, int offset, int limit) throws Exception {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
            selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            // The query covers only permitted hosts with no ES counts; the constant 8 is the
            // Criteria comparator passed with the ID array.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), allowedDeviceIDs.toArray(new Long[allowedDeviceIDs.size()]), 8));

                // Descending order puts hosts with counts first, so database rows only fill
                // whatever room is left on the page.
                if(!isAscending) {
                    if (sortedFIMTableDetails.length() < limit) {
                        // The database range start is the page offset minus the number of hosts
                        // with counts, clipped at zero; e.g. offset 11 with 15 counted hosts
                        // starts at 0.
                        int startsFrom = (offset - numberOfDevicesWithFIMData) < 0 ? 0 : (offset - numberOfDevicesWithFIMData);
                        // Hosts without counts are ordered by display name descending to match the
                        // descending page.
                        selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", false));
                        selectQuery.setRange(new Range(startsFrom, limit));
                        DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
                        if (!dataObject.isEmpty()) {
                            Iterator<?> iterator = dataObject.getRows("Hosts");
                            // Rows are appended until the page reaches limit, so a page that was
                            // already partly full from ES takes fewer rows.
                            while (iterator.hasNext() && sortedFIMTableDetails.length() < limit) {
                                Row deviceRow = (Row) iterator.next();

                                JSONObject resultObject = new JSONObject();
                                resultObject.put(HOST_ID_EMBER_COLUMN_LABEL, deviceRow.get("HOST_ID").toString());
                                sortedFIMTableDetails.put(resultObject);

                            }
                        }
                    }
                }else {
                // Ascending order shows hosts without counts (zero) first, sorted by display name
                // ascending, followed by hosts with counts.
                selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", true));
                // The count is taken before the range is set, so it covers every host without
                // counts, not just one page.
                long totalcount = DBUtil.getTotalCount(selectQuery);
                // This page of count-less hosts is read at the raw offset and becomes the front of
                // the result.
                selectQuery.setRange(new Range(offset,limit));
                DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get( selectQuery);
                JSONArray tempFIMTableDetials=new JSONArray();
                if (!dataObject.isEmpty()) {
                    Iterator<?> iterator = dataObject.getRows("Hosts");
                    while (iterator.hasNext() && tempFIMTableDetials.length()<limit) {
                        Row row = (Row) iterator.next();

                        JSONObject resultObject = new JSONObject();
                        resultObject.put(HOST_ID_EMBER_COLUMN_LABEL, row.get("HOST_ID").toString());
                        tempFIMTableDetials.put(resultObject);

                    }
                }
                // When the offset passes all count-less hosts, the ES entries are entered
                // part-way: totalcount 5 and offset 8 start at ES index 2; otherwise they start at
                // index 0.
                Long i =(offset>totalcount)?(offset-totalcount-1):0;

                // ES entries are appended after the database rows until the page holds limit rows
                // or the sorted list runs out.
                for(;i<sortedFIMTableDetails.length() && tempFIMTableDetials.length()<limit;i++)
                    tempFIMTableDetials.put(sortedFIMTableDetails.get(i.intValue()));


                // The rebuilt page, database rows first, replaces the ES-only array as the result.
                sortedFIMTableDetails=tempFIMTableDetials;
            }
            return sortedFIMTableDetails;
        }
}
