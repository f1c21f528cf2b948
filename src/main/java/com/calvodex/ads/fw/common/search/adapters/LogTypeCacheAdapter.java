package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * The product's cache of log types and their fields (the ADSLogTypes, ADSFields and
 * ADSLogTypeVsFields rows), configured as LOGTYPE_CACHE_IMPL; reads and writes of those rows go
 * through it so it stays current.
 */
public interface LogTypeCacheAdapter {

    DataObject getDataObject(SelectQuery selectQuery) throws Exception;

    void update(DataObject dataObject) throws Exception;

    void delete(Criteria criteria) throws Exception;

    /**
     * Replaces the cached log type and field details; null makes them read again.
     */
    void setLogTypeFieldDetails(JSONObject logTypeFieldDetails);
}
