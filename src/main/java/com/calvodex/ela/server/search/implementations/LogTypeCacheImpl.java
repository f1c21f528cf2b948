package com.calvodex.ela.server.search.implementations;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;

import org.json.JSONObject;

/**
 * Keeps the log type and field rows read by each query (keyed by the query's SQL) until a write
 * through this cache, or a caller, makes them read again.
 */
public class LogTypeCacheImpl implements LogTypeCacheAdapter {

    private JSONObject logTypeFieldDetails = new JSONObject();

    /**
     * A copy of the rows, so that a caller changing them leaves the cache as read.
     */
    @Override
    public synchronized DataObject getDataObject(SelectQuery selectQuery) throws Exception {
        String key = DBHandler.getRelationalAPI().getSelectSQL(selectQuery);
        Object cached = logTypeFieldDetails.opt(key);
        if (!(cached instanceof DataObject)) {
            cached = DBHandler.getPersistenceObject().get(selectQuery);
            logTypeFieldDetails.put(key, cached);
        }
        return (DataObject) ((DataObject) cached).clone();
    }

    @Override
    public synchronized void update(DataObject dataObject) throws Exception {
        try {
            DBHandler.getPersistenceObject().update(dataObject);
        } finally {
            logTypeFieldDetails = new JSONObject();
        }
    }

    @Override
    public synchronized void delete(Criteria criteria) throws Exception {
        try {
            DBHandler.getPersistenceObject().delete(criteria);
        } finally {
            logTypeFieldDetails = new JSONObject();
        }
    }

    @Override
    public synchronized void setLogTypeFieldDetails(JSONObject logTypeFieldDetails) {
        this.logTypeFieldDetails = logTypeFieldDetails == null ? new JSONObject() : logTypeFieldDetails;
    }
}
