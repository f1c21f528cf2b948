/*
 * A lazily created singleton that reads the DspDrillDownColumnValues table once. It keeps two
 * static maps keyed by drill-down column name, one to the target column and one to its value.
 * getColumnValues uses them to add a column-to-value entry to a caller's map. The maps are filled
 * only during construction, so table changes made after the first getInstance call are not seen.
 */
package com.calvodex.dsp.framework.objects.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DrilldownColumnValues {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile DrilldownColumnValues instance = null;

    private static HashMap<String, Object> drillDownValueMap = null;
    private static HashMap<String, Object> drillDownColumnMap = null;

    public static DrilldownColumnValues getInstance() {
        if (instance == null) {
            synchronized (DrilldownColumnValues.class) {
                if (instance == null) {
                    instance = new DrilldownColumnValues();
                }
            }
        }
        return instance;
    }

    private DrilldownColumnValues() {
        iniitalize();
    }

    private void iniitalize() {
        drillDownValueMap = new HashMap<String, Object>();
        drillDownColumnMap = new HashMap<String, Object>();
        try {
            // A null criteria reads every row of the table.
            ArrayList<HashMap<String, Object>> values = CommonDBUtils.getTableValues("DspDrillDownColumnValues", (Criteria) null);

            if (values != null && !values.isEmpty()) {
                for (int index = 0; index < values.size(); index++) {
                    HashMap<String, Object> valueMap = values.get(index);
                    // A repeated drill-down column name overwrites the earlier row's entries. A
                    // null name throws NullPointerException, which the DataAccessException handler
                    // does not catch.
                    drillDownValueMap.put(valueMap.get("DRILLDOWN_COLUMN_NAME").toString(), valueMap.get("VALUE"));
                    drillDownColumnMap.put(valueMap.get("DRILLDOWN_COLUMN_NAME").toString(), valueMap.get("COLUMN_NAME"));
                }
            }
        } catch (DataAccessException e) {
            // A failed load is printed and leaves both maps empty, so every later lookup adds
            // nothing.
            e.printStackTrace();
        }
    }

    /**
     * Changes and returns the given map: a known name mapped to column STATUS with value 1 adds
     * STATUS=1, and an unknown name leaves the map unchanged.
     */
    public HashMap<String, Object> getColumnValues(String drilldownColumnName, HashMap<String, Object> inputMap) {
        if (drillDownColumnMap.containsKey(drilldownColumnName)) {
            inputMap.put(drillDownColumnMap.get(drilldownColumnName).toString(), drillDownValueMap.get(drilldownColumnName));
        }
        return inputMap;
    }

}
