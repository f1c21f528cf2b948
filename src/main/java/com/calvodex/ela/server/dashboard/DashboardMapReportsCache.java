/*
 * Answers whether a report view supports a map display. It keeps one yes/no per view ID in a
 * static map, and computeIfAbsent means the FwReportsMapConfig table is queried at most once for
 * each ID.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public class DashboardMapReportsCache {
    
    private static HashMap<Long,Boolean> reportsMap = new HashMap<>();

    public static boolean isMapSupported(Long viewID){
        return reportsMap.computeIfAbsent(viewID, DashboardMapReportsCache::checkDB);
    }

    /**
     * Returns true when any FwReportsMapConfig row has this VIEW_ID. A query failure is printed
     * and yields false, and that false is cached just like a real answer.
     */
    private static Boolean checkDB(Long viewID){
        try {
            String reportsMapConfig = "FwReportsMapConfig";
            Criteria criteria = new Criteria(Column.getColumn(reportsMapConfig, "VIEW_ID"), viewID, QueryConstants.EQUAL);
            DataObject dObj = DataAccess.get(reportsMapConfig, criteria);
            if ((dObj.getRows(reportsMapConfig)).hasNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
