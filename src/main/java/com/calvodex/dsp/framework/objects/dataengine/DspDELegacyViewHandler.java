/*
 * Tracks which custom view IDs are served by the data engine and builds the data engine query for
 * a view. A static map shared by all instances is filled on each construction from DSPCVConfig
 * rows with REPOSITORY_TYPE 2. The add and update methods change that map afterwards, and isDEView
 * reads from it. buildDRQuery reads the stored search, graph and reference-repository queries for
 * a view from DSPDataEngineQuery.
 */
package com.calvodex.dsp.framework.objects.dataengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DELegacyViewHandler;
import com.calvodex.dsp.framework.utils.query.TableUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sub class of <code>DELegacyViewHandler</code><br>
 * DspDELegacyViewHandler here handles based on DSPCVConfig table
 */
public class DspDELegacyViewHandler extends DELegacyViewHandler {
    /**
     * The map is static, so every instance shares it. Each construction re-marks every type 2 view
     * as true, which overwrites an earlier updateDEViewId(id, false) for those IDs.
     */
    private static HashMap<Long, Boolean> isDEViewMap = new HashMap<Long, Boolean>();
    public DspDELegacyViewHandler() throws Exception {
        loadDEViewMap();
    }

    private void loadDEViewMap() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DSPCVConfig","REPOSITORY_TYPE"), Long.valueOf(2L), 0);
        ArrayList<HashMap<String,Object>> cvList = TableUtil.getTableValues("DSPCVConfig", criteria);
        // A null result leaves the map unchanged; no entries are ever removed here.
        if (cvList != null) {
            for (HashMap<String, Object> cvMap : cvList) {
                isDEViewMap.put((Long)cvMap.get("CV_ID"), true);
            }
        }
    }

    public void addDEViewId(long cvId) {
       isDEViewMap.put(cvId, true);
    }
    public void addDEViewId(ArrayList<Long> cvIdList) {
        for(Long cvId: cvIdList) {
            isDEViewMap.put(cvId, true);
        }
    }

    /**
     * Returns null when no DSPDataEngineQuery row exists for the view; otherwise it builds the
     * query from the row that getRow returns.
     */
    public DRQuery buildDRQuery(long cvId) throws Exception {
        DRQuery drQuery = null;
        Criteria criteria = new Criteria(Column.getColumn("DSPDataEngineQuery","CV_ID"), cvId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("DSPDataEngineQuery", criteria);
        if (dataObj != null && !dataObj.isEmpty()) {
            Row row = dataObj.getRow("DSPDataEngineQuery");
            drQuery = DRQuery.build((String) row.get("DE_SEARCH_QUERY"),
                    (String) row.get("DE_GRAPH_QUERY"),
                    (String) row.get("DE_REF_DATA_REPO"));
        }
        return drQuery;
    }

    /**
     * IDs that were never recorded return false, as do IDs recorded with false.
     */
    public boolean isDEView(long cvId) {
        if(isDEViewMap.containsKey(cvId)) {
            return isDEViewMap.get(cvId);
        }
        return false;
    }

    /**
     * Unlike addDEViewId, this can store false, which keeps the ID in the map while marking it as
     * not a data engine view.
     */
    public void updateDEViewId(long cvId, boolean value) {
        isDEViewMap.put(cvId, value);
    }

}
