/*
 * Builds a cache holding one DataTableQuery prototype per CV_ID read from the DSPCVConfig table,
 * and hands out clones of those prototypes. The loading happens in the private constructor, so the
 * cache is filled once, when getInstance first creates the instance. Later changes to the table
 * are not picked up.
 */
package com.calvodex.dsp.framework.component.datatable.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.objects.datatable.query.dataengine.DataEngineQuery;
import com.calvodex.dsp.framework.objects.datatable.query.sql.SqlQuery;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataTableQueryManager {

    private static volatile DataTableQueryManager instance = null;

    private static Map<Long, DataTableQuery> cvIdClassMap = new HashMap<Long, DataTableQuery>();

    /**
     * A REPOSITORY_TYPE equal to this value selects a DataEngineQuery; any other value, or a row
     * without that column, yields a SqlQuery.
     */
    private static final Long DATA_ENGINE_REPOSITORY = 2L;

    public static DataTableQueryManager getInstance() {
        if (instance == null) {
            synchronized (DataTableQueryManager.class) {
                if (instance == null) {
                    instance = new DataTableQueryManager();
                }
            }

        }
        return instance;
    }

    private DataTableQueryManager() {
        loadCVIDs();
    }

    private void loadCVIDs() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DSPCVConfig", "CV_ID"), null, 1);
            ArrayList<HashMap<String, Object>> cvidsList = CommonDBUtils.getTableValues("DSPCVConfig", criteria);
            if (cvidsList != null && !cvidsList.isEmpty()) {
                for (HashMap<String, Object> cvIdsMap : cvidsList) {
                    Long cvID = (Long) cvIdsMap.get("CV_ID");
                    if (cvIdsMap.containsKey("REPOSITORY_TYPE")) {
                        Long queryType = (Long) cvIdsMap.get("REPOSITORY_TYPE");
                        if (queryType.equals(DATA_ENGINE_REPOSITORY)) {
                            cvIdClassMap.put(cvID, new DataEngineQuery(cvID));
                        } else {
                            cvIdClassMap.put(cvID, new SqlQuery(cvID));
                        }
                    } else {
                        cvIdClassMap.put(cvID, new SqlQuery(cvID));
                    }
                }
            }
        } catch (Exception ex) {
            // A failed read is only printed, leaving the cache empty or partly filled, so
            // getCustomQuery then finds no entry for the IDs that were missed.
            ex.printStackTrace();
        }

    }

    public DataTableQuery getCustomQuery(Long cvId) {
        try {
            // A clone is returned rather than the cached prototype, so the cache entry itself is
            // never handed to callers; null comes back when cloning is refused.
            return cvIdClassMap.get(cvId).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
