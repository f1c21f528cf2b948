/*
 * Base type for import record filters: it keeps the filter type id given at construction and an
 * import id, and declares the per-record check and the row-building step every concrete filter
 * supplies.
 */
package com.calvodex.itsf.common.logcollection.importlog.filter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImportFilters {

    public Long filterType;
    public Long importId;

    protected ImportFilters(Long type) {
        filterType = type;
    }

    public abstract boolean applyAllFilters(Long importId, Map<String,Object> fields)
            throws DataAccessException, JSONException;

    public abstract DataObject includeFilterInfo(JSONObject filterObject, Object importId)
            throws DataAccessException, JSONException;
}
