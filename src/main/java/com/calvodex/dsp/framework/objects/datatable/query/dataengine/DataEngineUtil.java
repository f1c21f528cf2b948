/*
 * Reads the DSPDataEngineQuery row for a view ID and copies its search, group, graph and
 * reference-repository strings into a map for DataEngineQuery's constructor.
 */
package com.calvodex.dsp.framework.objects.datatable.query.dataengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DataEngineUtil {

    /**
     * Only the first matching row is used, and only non-null columns become keys, so callers must
     * test with containsKey. On a DataAccessException the trace is printed and whatever was
     * collected is returned; the result is never null.
     */
    protected static HashMap<String, Object> getDEQuery(Long cvId) {

        Criteria criteria = new Criteria(Column.getColumn("DSPDataEngineQuery", "CV_ID"), cvId, 0);
        HashMap<String, Object> queryMap = new HashMap<>();
        try {
            ArrayList<HashMap<String, Object>> cvIDSqlList = CommonDBUtils.getTableValues("DSPDataEngineQuery", criteria);
            if (cvIDSqlList != null && !cvIDSqlList.isEmpty()) {
                HashMap<String, Object> cvIdMap = cvIDSqlList.get(0);
                if (cvIdMap.get("DE_SEARCH_QUERY") != null) {
                    queryMap.put("DE_SEARCH_QUERY", (String) cvIdMap.get("DE_SEARCH_QUERY"));
                }
                if (cvIdMap.get("DE_GROUP_QUERY") != null) {
                    queryMap.put("DE_GROUP_QUERY", (String) cvIdMap.get("DE_GROUP_QUERY"));
                }
                if (cvIdMap.get("DE_GRAPH_QUERY") != null) {
                    queryMap.put("DE_GRAPH_QUERY", (String) cvIdMap.get("DE_GRAPH_QUERY"));
                }
                if (cvIdMap.get("DE_REF_DATA_REPO") != null) {
                    queryMap.put("DE_REF_DATA_REPO", (String) cvIdMap.get("DE_REF_DATA_REPO"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return queryMap;
    }
}
