/*
 * A report input that lists file and folder access rights. The DSPFILEFOLDERACCESSRIGHTS rows are
 * cached once in a static map keyed by ACCESSRIGHTS_ID and shared by all instances. getInputMap
 * fills the cache on first use and returns its entries as a JSON array. The static
 * getPermissionInput maps a row's PERMISSION id to the matching cached entry.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PermissionViewInput extends ReportViewInput {

    /**
     * Never cleared, so table changes after the first successful load are not seen; DISPLAY_TEXT
     * is stored under OBJECT_NAME.
     */
    private static HashMap<Long, HashMap<String, Object>> permissionMapList = new HashMap<Long, HashMap<String, Object>>();

    public PermissionViewInput(String inputType) {
        super(inputType);
    }

    private void loadAccessRights() {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("DSPFILEFOLDERACCESSRIGHTS", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Iterator<Row> iter = dataObj.getRows("DSPFILEFOLDERACCESSRIGHTS");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    HashMap<String, Object> permissionMap = new HashMap<String, Object>();
                    permissionMap.put("ACCESSRIGHTS_ID", row.get("ACCESSRIGHTS_ID"));
                    permissionMap.put("OBJECT_NAME", row.get("DISPLAY_TEXT"));
                    permissionMap.put("ALIAS_NAME", row.get("ALIAS_NAME"));
                    // The cast requires the id column to hold Long values.
                    permissionMapList.put((Long) row.get("ACCESSRIGHTS_ID"), permissionMap);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Object getInputMap(Long report_id) {
        // An empty cache, including one left empty by a failed or empty load, is loaded again on
        // the next call.
        if (permissionMapList.isEmpty()) {
            loadAccessRights();
        }
        // Entries follow HashMap iteration order, so the order of the returned list is not fixed.
        Iterator<Long> keys = permissionMapList.keySet().iterator();
        List<HashMap<String, Object>> permissionList = new ArrayList<HashMap<String, Object>>();
        while (keys.hasNext()) {
            Long key = keys.next();
            permissionList.add(permissionMapList.get(key));
        }
        return ServerUtil.getInstance().listToJSONArray(permissionList);
    }

    /**
     * Returns null when the row has no PERMISSION or the id is not cached; this method never loads
     * the cache, so it finds nothing before getInputMap has run.
     */
    public static HashMap<String, Object> getPermissionInput(Row row) {
        HashMap<String, Object> returnMap = null;
        if (row.get("PERMISSION") != null && permissionMapList.containsKey((Long) row.get("PERMISSION"))) {
            returnMap = permissionMapList.get((Long) row.get("PERMISSION"));
        } 
        return returnMap;
    }

}
