/*
 * Builds the collector list table from Collectors joined to DataCollectionStatus on CID, then
 * enriches the rows that come back. When a FILTER_ID filter is present, it selects rows by
 * collection status and also lets in-progress collections through. After the search, each row
 * gains a device count: hosts are grouped by HOST_ID divided by 1000000000 and matched against the
 * collector's start ID divided by the same value. Once the response is built, postAction lists the
 * IDs of in-progress rows under LIVE_LIST. Counting errors are logged and leave rows unchanged,
 * while a malformed response ends in a status error.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.collector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.webclient.ember.common.util.TableFilterUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the collector list table.
 */
public class CollectorTableModel extends ClientTableDBModel {
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
        // Joining on CID pairs each collector with its collection status row. That row supplies
        // COLLECTION_TIME, ERROR_DESCRIPTION and COLLECTION_STATUS, and addLiveListToResponse
        // later reads the last of these as DataCollectionStatus_COLLECTION_STATUS.
        selectQuery.addJoin(new Join(Table.getTable("Collectors"), Table.getTable("DataCollectionStatus"), new String[]{"CID"}, new String[]{"CID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("Collectors", "CID"));
        selectQuery.addSelectColumn(Column.getColumn("Collectors", "DISPLAYNAME"));
        selectQuery.addSelectColumn(Column.getColumn("Collectors", "COLLECTOR_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "COLLECTION_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "ERROR_DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "COLLECTION_STATUS"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is set on the adapter before the inherited selection runs. The cast requires a
        // ClientTableDBDataAdapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        Criteria criteria = null;
        // Null is returned when FILTER_ID is absent or its value comes back as null.
        if (tableRequestHandler.containsParameter("FILTER_ID")) {
            JSONObject filters = (JSONObject) tableRequestHandler.getOptObject("FILTER_ID", null);
            if (filters != null) {
                // TableFilterUtil turns the filter's DATACOLLECTIONSTATUS entry into a criterion
                // on COLLECTION_STATUS, parameterised with 0 and the SUCCESS constant.
                criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "DATACOLLECTIONSTATUS", "DataCollectionStatus", "COLLECTION_STATUS", 0L, DistributedSystemConstants.DataCollectionStatus.SUCCESS, null);
                // The in-progress criterion is OR-ed on, so rows with status IN_PROGRESS stay in
                // the result whichever status the binary filter selects.
                criteria = criteria.or(new Criteria(Column.getColumn("DataCollectionStatus", "COLLECTION_STATUS"), Integer.valueOf(DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS), 0));
            }
        }
        return criteria;
    }

    public JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) {
        try {
            // The grouped host counts are fetched once per call, not once per row. An SQLException
            // or QueryConstructionException here skips every row and returns the array unchanged.
            HashMap<Object, Long> hostCountMap = getHostCountMap();
            for (int i = 0; i < resultJsonArray.length(); i++) {
                try {
                    JSONObject resultObject = resultJsonArray.getJSONObject(i);
                    long collectorID = resultObject.getLong("Collectors_CID");
                    ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
                    // For example, a collector with start ID 5000000000 gives the key 5000000000 /
                    // 1000000000 = 5, because Java long division truncates. getHostCountMap groups
                    // hosts by the same quotient of HOST_ID, so the collector picks up the count
                    // stored under that key.
                    Long hostCount = hostCountMap.get(msProperties.getStartID() / 1000000000L);
                    // When no host group matches, the row gets no device count field at all,
                    // rather than zero.
                    if (hostCount != null) {
                        resultObject.put("CollectorsTable_NO_OF_DEVICES", hostCount.toString());
                    }
                } catch (JSONException e) {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "JSONException occurred while adding hostCount to resultObject", e.getMessage());
                } catch (DistributedSystemException.ManagedServerNotFoundException e) {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerNotFoundException occurred adding hostCount to resultObject", e.getMessage());
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SQLException or QueryConstructionException occurred while getting host count for collectors : " + e.getMessage());
        }
        return resultJsonArray;
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Works on the rows already placed in the response JSON, so the live list covers only the
        // rows being returned.
        addLiveListToResponse(responseBuilder);
    }

    private void addLiveListToResponse(ResponseBuilder responseBuilder) throws BaseStatusCode {
        ArrayList<Long> liveList = new ArrayList<>();
        try {
            JSONObject responseJson = responseBuilder.getResponseJson();
            // When the "response" key is missing or JSON null, the method returns without adding
            // LIVE_LIST at all.
            if (responseJson.isNull("response")) {
                return;
            }
            JSONArray rows = responseJson.getJSONArray("response");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                Long collectorID = row.getLong("Collectors_CID");
                int collectionStatus = row.getInt("DataCollectionStatus_COLLECTION_STATUS");
                // Only collectors whose status equals IN_PROGRESS are collected. If rows exist but
                // none qualify, an empty LIVE_LIST is still added.
                if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS) {
                    liveList.add(collectorID);
                }
            }
            responseBuilder.addKeyPair("LIVE_LIST", liveList);
        } catch (JSONException e) {
            DistributedSystemUtil.log(e);
            // Any JSON failure, such as a row lacking Collectors_CID or a non-array "response", is
            // logged and reported as status code 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * The grouping expression handed to DBUtil is HOST_ID divided by 1000000000.
     * customizeSearchResults looks counts up in the returned map by the same quotient of a
     * collector's start ID.
     */
    private HashMap<Object, Long> getHostCountMap() throws QueryConstructionException, SQLException {
        Column hostIdColumn = Column.getColumn("Hosts", "HOST_ID");
        Column customHostIdColumn = Column.createOperation(Operation.operationType.DIVIDE, hostIdColumn, 1000000000L);
        // The quotient column is declared BIGINT, matching the long quotient that
        // customizeSearchResults uses as the lookup key.
        customHostIdColumn.setDataType("BIGINT");
        return DBUtil.getRowsCountWithGroupByClause("Hosts", "HOST_ID", customHostIdColumn);
    }
}
