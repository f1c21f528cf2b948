/*
 * Reads correlation data back from Elasticsearch and prepares correlation records for indexing.
 * getIndexName maps index ids to names from the NoSqlIndexDetails table. The getIndexedDocInfo,
 * getDocId, getDocInfo and getIdbyHistoryId methods find a document by UUID search, by direct get,
 * or by a HISTORY_ID match. The lookups catch every exception and return null, so a null result
 * means either not found or failed. Each TimePack overload tries once more after unarchiving the
 * "corr_" indices for that range. getRuleLogForIndexing and checkAndAddCustomFields change the
 * caller's map in place before turning it into JSON.
 */
package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrNosqlIndexHandler {

    public static final String LOG_INDEXER_KEY_COR_ACTION_ID = "cor_action_id";
    public static final String LOG_INDEXER_KEY_COR_RULE_ID = "cor_rule_id";

    /**
     * Returns id-to-name pairs only for ids that have a row, so a missing id is simply absent from
     * the map, and no matches give an empty map.
     */
    public static Map<Long,String> getIndexName(Long[] indexID) throws DataAccessException{
        Criteria indexNameCrit = new Criteria(Column.getColumn("NoSqlIndexDetails" , "INDEX_ID"), indexID, 8);
        DataObject dobj = PersistenceDBUtil.getPersistence().get("NoSqlIndexDetails", indexNameCrit);
        Map<Long,String> indexInfo = new HashMap<Long,String>();
        Iterator<?> itr = dobj.getRows("NoSqlIndexDetails");
        while(itr.hasNext()){
            Row indexRow = (Row)itr.next();
            indexInfo.put((Long)indexRow.get("INDEX_ID"), (String)indexRow.get("INDEX_NAME"));
        }
        return indexInfo;
    }

    public static Map<String, Object> getIndexedDocInfo(String indexName, String docID, TimePack pack) {
        Map indexDoc = getIndexedDocInfo(indexName, docID);
        // The retry runs only when the first lookup gave null, a pack is given and ArchiveManager
        // reports free space for the range. The pack times are in milliseconds and are divided by
        // 1000 for unarchiving, so 5000 ms becomes 5. There is one retry only, and a second null
        // is returned as is.
        if(indexDoc == null && pack != null && ArchiveManager.isFreeSpaceAvailable(pack.getStartTimeInLong(), pack.getEndTimeInLong(), "corr_")) {
            ArchiveManager.unArchiveIndices(Node.getClient(), pack.getStartTimeInLong() / 1000, pack.getEndTimeInLong() / 1000, true, "corr_");
            return getIndexedDocInfo(indexName, docID);
        }
        return indexDoc;
    }

    public static Map<String, Object> getIndexedDocInfo(String indexName, String docID ) {
        Map<String, Object> result = null;
        try{
            // Looks the document up by its stored UUID in the one named index and returns the
            // source fields of the hit, not its Elasticsearch id.
            SearchHit hit = LogSearchAPI.getDocByUUID(docID, new String[]{indexName});
            if(hit == null){
                return null;
            }
            result = hit.getSourceAsMap();
            return result;
        } catch (Exception exp) {
            return null;
        }
    }

    public static String getDocId(String indexName, String docID ){
        try{
            // Uses the same UUID search as getIndexedDocInfo but returns the hit's own id, which
            // getDocInfo needs for a direct get.
            SearchHit hit = LogSearchAPI.getDocByUUID(docID, new String[]{indexName});
            if(hit == null){
                return null;
            }
            String docId = hit.getId();
            return docId;
        } catch (Exception exp) {
            return null;
        }
    }

    public static String getMessageField(Map<String, Object> keyValuePair){
        // Checks the message fields in their fixed order. The first key whose value is not null is
        // removed from the caller's map and its text returned. A key that holds null is left in
        // the map and the search goes on, and null is returned when no field matches.
        for(String msgField : ElasticUtils.DEFAULT_MESSAGE_FIELDS)
        {
            if (keyValuePair.containsKey(msgField)) {
                Object value = keyValuePair.get(msgField);
                String message = value != null ? value.toString() : null;
                if(message != null){
                    keyValuePair.remove(msgField);
                    return message;
                }
            }
        }
        return null;
    }

    public static void indexCorrelationSuccessEntry(Long ruleID, String historyID, Long startTime, Long endTime, JSONArray rules) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("RULE_ID", ruleID);
            entry.put("HISTORY_ID", historyID);
            entry.put("HISTORY_START_TIME", startTime);
            entry.put("HISTORY_END_TIME", endTime);
            entry.put("DOC_TYPE", "CorrRuleSuccessHistory");
            entry.put("CORRELATION_SUCCESS_RULES", rules.toString());
            // The target index is chosen from startTime. historyID is also the record id, which
            // getIdbyHistoryId later finds through the HISTORY_ID field.
            String indexName = LogIndexingAPI.getInstance().getCorrIndexName(startTime);
            LogIndexer.indexRecord(indexName, entry.toString(), historyID);
        }
        catch (Exception ex) {
            // Indexing failures, including a null rules array, are only printed, so the caller
            // never learns that the entry was not written.
            ex.printStackTrace();
        }

    }

    public static JSONObject getRuleLogForIndexing(Object resolvedValues, Long actionID, Long ruleID) {
        // The incoming map is changed in place and then copied into the JSON. A null source skips
        // the added fields entirely.
        Map<String, Object> source = (Map<String, Object>) resolvedValues;
        JSONObject sourceObject = new JSONObject();
        if(source != null) {
            // Each call draws a fresh id for "$id$", so indexing the same values twice gives two
            // distinct documents.
            String newDocID = UniqueIdGenerator.getInstance().getNextId();
            source.put("$id$", newDocID);
            source.put("ACTION_ID", actionID);
            checkAndAddCustomFields(source, ruleID);
        }
        JSONUtil.putMap(sourceObject, source);
        return sourceObject;
    }

    public static void checkAndAddCustomFields(Map<String,Object> source, Long ruleId){
        try {
            // The rule ids that need an IP country are loaded from CorrelationUtil on the first
            // cache miss and then served from the cache. contains compares Long values, so the
            // ruleId must be a Long to match.
            ArrayList<Long> correlationRuleList = (ArrayList<Long>) CacheHandler.get("ip_resolve_needed_corr_rules");
            if(correlationRuleList == null){
                correlationRuleList = (ArrayList<Long>)CorrelationUtil.getRuleListForField("IP_COUNTRY");
                CacheHandler.put("ip_resolve_needed_corr_rules", correlationRuleList);
            }
            if(correlationRuleList.contains(ruleId)){
                String country = AlertUtil.getIPCountryFromLog(source);
                source.put("IP_COUNTRY", country);
            }

        } catch (Exception e) {
            // Any failure here, including a wrong cached type, is printed, and the record simply
            // goes without IP_COUNTRY.
            e.printStackTrace();
        }
    }

    public static Map<String, Object> getDocInfo(String indexName, String docID ) {
        try{
            // A direct get by document id with the type "logs", unlike the UUID search in
            // getIndexedDocInfo. A missing source or any exception gives null.
            GetResponse response = Node.getClient().prepareGet(indexName, "logs", docID).get();
            if(response == null || response.getSource() == null){
                return null;
            }
            return response.getSource();
        } catch (Exception exp) {
            return null;
        }
    }

    public static Map<String, Object> getDocInfo(String indexName, String docID, TimePack pack) {
        Map indexDoc = getDocInfo(indexName, docID);
        if(indexDoc == null && pack != null && ArchiveManager.isFreeSpaceAvailable(pack.getStartTimeInLong(), pack.getEndTimeInLong(), "corr_")) {
            ArchiveManager.unArchiveIndices(Node.getClient(), pack.getStartTimeInLong() / 1000, pack.getEndTimeInLong() / 1000, true, "corr_");
            return getDocInfo(indexName, docID);
        }
        return indexDoc;
    }

    public static String getIdbyHistoryId(String indexName, String docID ){
        try{
            // Matches HISTORY_ID and returns the id of the first hit in the search's order, so if
            // several documents share the value, only one is returned.
            QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("HISTORY_ID", docID));
            Client client = Node.getClient();
            SearchResponse response = client.prepareSearch(new String[]{indexName}).setQuery(queryBuilder).get();
            SearchHits hit = response.getHits();
            if(hit.totalHits <= 0){
                return null;
            }
            String docId = hit.getAt(0).getId();
            return docId;
        } catch (Exception exp) {
            return null;
        }
    }
}
