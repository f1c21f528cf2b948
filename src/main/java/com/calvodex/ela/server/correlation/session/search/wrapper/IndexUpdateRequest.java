/*
 * Carries the identifiers needed to update one search-index document, plus optional extra string
 * fields. The constructor rejects any null identifier with a NullPointerException, so the getters
 * never return null. fetchIndexFields starts from the default field map that ActivityUtil builds
 * from this request and then overlays the extra fields, so an extra field with the same key as a
 * default replaces it.
 */
package com.calvodex.ela.server.correlation.session.search.wrapper;

import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IndexUpdateRequest {

    private String historyID;
    private Long providerID;
    private Long actionConfigID;
    private String indexName;
    private String docID;

    /**
     * Created lazily on the first insert and stays null until then, which fetchIndexFields checks
     * before merging.
     */
    private Map<String,String> extraFields;

    public IndexUpdateRequest(String historyID, Long providerID, Long actionConfigID, String indexName, String docID)
    {
        this.historyID = Objects.requireNonNull(historyID);
        this.providerID = Objects.requireNonNull(providerID);
        this.actionConfigID = Objects.requireNonNull(actionConfigID);
        this.indexName = Objects.requireNonNull(indexName);
        this.docID = Objects.requireNonNull(docID);
    }

    public String getHistoryID() {
        return historyID;
    }

    public Long getProviderID() {
        return providerID;
    }

    public Long getActionConfigID() {
        return actionConfigID;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDocID() {
        return docID;
    }

    /**
     * Returns the number of distinct extra keys; re-inserting a key replaces its value, so
     * inserting "a"="1" and then "a"="2" returns 1 both times.
     */
    public int insertExtraFields(String key, String val){
        if(extraFields == null){
            extraFields = new HashMap<>();
        }
        extraFields.put(key,val);
        return extraFields.size();
    }

    public Map<String,Object> fetchIndexFields(){
        Map<String,Object> indexMap = ActivityUtil.getDefaultIndexUpdateData(this);
        if(extraFields != null){
            indexMap.putAll(extraFields);
        }
        return indexMap;
    }
}
