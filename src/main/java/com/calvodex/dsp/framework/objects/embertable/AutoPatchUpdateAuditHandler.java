/*
 * Serves the rows of the ADSPUMAUDIT table to an EmberTable through a single shared instance.
 * getData reads one page, using the table's sort column and range, and turns each row into a map
 * with a formatted update time, build number, patch number and fixes. getCount counts rows over
 * the whole table without that range, and setSearchValue copies the client's SORT_DATA into the
 * response map.
 */
package com.calvodex.dsp.framework.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AutoPatchUpdateAuditHandler implements DefaultEmberTable {

    /**
     * volatile lets the double-checked lazy creation below publish a fully built instance to other
     * threads.
     */
    private static volatile AutoPatchUpdateAuditHandler instance = null;
    private static final String ADSPUMAUDIT = "ADSPUMAUDIT";
    private static final String UPDATED_TIME = "UPDATED_TIME";
    private static final String BUILD_NO = "BUILD_NO";
    private static final String PATCH_NO = "PATCH_NO";
    private static final String FIXES = "FIXES";

    public static AutoPatchUpdateAuditHandler getInstance() {
        if (instance == null) {
            synchronized (AutoPatchUpdateAuditHandler.class) {
                if (instance == null) {
                    instance = new AutoPatchUpdateAuditHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable autoPatchInfo) throws Exception {
        ArrayList<HashMap<String, Object>> patchAuditList = new ArrayList<HashMap<String, Object>>();
        try {
            SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable(ADSPUMAUDIT));
            // A null sort column leaves the query in the order the store returns.
            SortColumn sortColumn = autoPatchInfo.getSortColumn(ADSPUMAUDIT);
            if (sortColumn != null) {
                configuredServerQuery.addSortColumn(sortColumn);
            }
            configuredServerQuery.setRange(autoPatchInfo.getRange());
            configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
            Iterator rowIterator = fsObj.getRows(ADSPUMAUDIT);
            while (rowIterator.hasNext()) {
                Row serverRow = (Row) rowIterator.next();
                HashMap<String, Object> patchMap = new HashMap<String, Object>();

                // UPDATED_TIME must be a stored number; a null or non-numeric value throws here.
                patchMap.put(UPDATED_TIME, CommonUtil.formatDate(Long.valueOf(serverRow.get(UPDATED_TIME).toString())));
                patchMap.put(BUILD_NO, serverRow.get(BUILD_NO));
                patchMap.put(PATCH_NO, serverRow.get(PATCH_NO));
                patchMap.put(FIXES, serverRow.get(FIXES));
              
                patchAuditList.add(patchMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return patchAuditList;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSPUMAUDIT));
        // COUNT on UPDATED_TIME counts only rows where it is not null, and no range or criteria
        // from the EmberTable apply.
        sq.addSelectColumn(new Column(ADSPUMAUDIT, UPDATED_TIME).count());
        int count = QueryUtil.getCount(sq);
        return count;
    }

    public static void setSearchValue(EmberTable emberTable, HashMap<Object, Object> returnListMap) throws Exception {

        ArrayList<HashMap<String, Object>> tableConfigList = (ArrayList<HashMap<String, Object>>) returnListMap.get("tableHeadingList");

        JSONObject clientInput = emberTable.getClientInput();
        // optJSONObject yields null when SORT_DATA is absent or not an object, and that null is
        // stored as "sortData".
        JSONObject sortData = clientInput.optJSONObject("SORT_DATA");
        returnListMap.put("sortData", sortData);
        
    }

}
