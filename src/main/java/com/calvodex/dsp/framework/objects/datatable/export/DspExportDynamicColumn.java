/*
 * Caches the values of dynamic columns for each report view, read from that view's report table,
 * so exports can look them up by a row's unique ID. initialize must run first. It splits the
 * column list into one unique column and the dynamic columns, loads the cached rows for the view,
 * and records the lists of dynamic column value names and display names.
 * updateValuesIfDynamicColumn then reads that cache. All data lives in static fields shared by
 * every caller, so a later initialize replaces the column lists used for all views.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DspExportDynamicColumn {
    protected static Logger logger = Logger.getLogger(DspExportDynamicColumn.class.getName());
    public Boolean uniqueIDVisible=false;
    /**
     * Maps a view ID, as a string, to a JSON array with one object per table row, keyed by column
     * value name.
     */
    public static JSONObject dynamicReportValuesMap = new JSONObject();
    /**
     * Holds "uniqueColumn" and "dynamicColumns", each mapping "COLUMN_VALUE" and
     * "COLUMN_DISPLAY_NAME" to lists whose positions match.
     */
    public static HashMap<String, HashMap<String, ArrayList<String>>> uniqDynamicColumnMap = null;
    public static ArrayList<String> dynColumnValueList = new ArrayList<>();
    public static ArrayList<String> dynColumnDispNameList = new ArrayList<>();

    private static volatile DspExportDynamicColumn instance = null;

    /**
     * Creates the single instance on first use with double-checked locking; the volatile field
     * makes the finished object visible to other threads.
     */
    public static DspExportDynamicColumn getInstance(){
        if (instance == null){
            synchronized(DspExportDynamicColumn.class){
                if(instance == null){
                    instance = new DspExportDynamicColumn();
                }
            }
        }
        return instance;
    }

    public void initialize(ArrayList<HashMap<String, Object>> columnMapList, Long viewID){
        // The value map is filled before the two lists are set, because it reads the column map
        // directly.
        uniqDynamicColumnMap = FrameworkTableUtil.getDynamicAndUniqueColumns(columnMapList);
        initDynamicColumnValueMap(viewID, uniqDynamicColumnMap);
        dynColumnValueList = uniqDynamicColumnMap.get("dynamicColumns").get("COLUMN_VALUE");
        dynColumnDispNameList = uniqDynamicColumnMap.get("dynamicColumns").get("COLUMN_DISPLAY_NAME");
    }


    private void initDynamicColumnValueMap(Long viewID, HashMap<String, HashMap<String, ArrayList<String>>> columnMap ){
        Criteria criteria = new Criteria(new Column("DspExportDynamicReportInfo", "UNIQUE_ID"), null , 1);
        try{
            String tableName = null;
            // Uses the DYNAMIC_REPORT_TABLE of the first DspExportDynamicReportInfo row whose
            // REPORT_VIEW_ID, resolved through getUVHValues, equals viewID.
            DataObject dataObject = CommonUtil.getPersistence().get("DspExportDynamicReportInfo", criteria);
            Iterator iterator = dataObject.getRows("DspExportDynamicReportInfo");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long reportViewId = DBObjectUtil.getUVHValues("DspReportViews",(String)row.get("REPORT_VIEW_ID"));
                if (reportViewId.equals(viewID)) {
                    tableName = (String) row.get("DYNAMIC_REPORT_TABLE");
                    break;
                }
            }
            try{
                // If no table was found, nothing is stored and any earlier entry for this view
                // remains.
                if (tableName != null) {
                    DataObject dObj = CommonUtil.getPersistence().get(tableName, new Criteria(new Column(tableName, columnMap.get("uniqueColumn").get("COLUMN_VALUE").get(0) ), null, 1));
                    Iterator iter = dObj.getRows(tableName);
                    JSONArray dynamicReportValuesJson = new JSONArray();
                    while (iter.hasNext()){
                        Row row = (Row) iter.next();
                        JSONObject dynamicReportValues = new JSONObject();
                        // The unique column's value is stored under its value name; index tracks
                        // the position in the parallel value-name and display-name lists.
                        dynamicReportValues.put(columnMap.get("uniqueColumn").get("COLUMN_VALUE").get(0), (Long) row.get(columnMap.get("uniqueColumn").get("COLUMN_VALUE").get(0) ));
                        int index = 0;
                        for (String column : columnMap.get("dynamicColumns").get("COLUMN_VALUE")) {
                            if(row.getColumns().contains(column)) {
                                dynamicReportValues.put(column, (Object) row.get(column));
                            } else if (columnMap.get("dynamicColumns").get("COLUMN_DISPLAY_NAME").get(index).contains("response_action")) {
                                dynamicReportValues.put(column, "UNBLOCKED");
                            }
                            index++;
                        }
                        dynamicReportValuesJson.put(dynamicReportValues);
                    }
                    // The array is stored only after every row is read, and it replaces any
                    // earlier array for this view.
                    dynamicReportValuesMap.put(String.valueOf(viewID), dynamicReportValuesJson);
                }
            }catch (Exception e){
                // Errors in either stage are logged with their message only and not rethrown, so
                // the cache may lack this view.
                logger.log(Level.SEVERE, e.getMessage());
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Returns null when columnName is not a dynamic display name or no cached row matches. The
     * display name's position picks the value name. With display names [Status, Owner] and value
     * names [STATUS, OWNER], Owner reads the OWNER key of the row whose unique column value equals
     * uniqueIDValue.
     */
    public String updateValuesIfDynamicColumn(String columnName, Long uniqueIDValue, Long viewID) throws JSONException {
        String columnValue = null;
        if (dynColumnDispNameList.contains(columnName)){
            Iterator it = dynamicReportValuesMap.keys();
            while (it.hasNext()){
                String key = (String) it.next();
                if (viewID.equals(Long.parseLong(key))){
                    JSONArray arr = dynamicReportValuesMap.getJSONArray(key);
                    for (int index =0; index < arr.length(); index++){
                        JSONObject dynamicValues = arr.getJSONObject(index);
                        // The stored value is turned into text and parsed as a Long, so it matches
                        // whether it was saved as a number or as text.
                        if(uniqueIDValue.equals(Long.parseLong(String.valueOf( dynamicValues.get(uniqDynamicColumnMap.get("uniqueColumn").get("COLUMN_VALUE").get(0) ))))){
                            // org.json's get throws JSONException if the matched row lacks that
                            // key; break leaves only the inner loop.
                            columnValue = dynamicValues.get(dynColumnValueList.get(dynColumnDispNameList.indexOf(columnName))).toString();
                            break;
                        }
                    }
                }
            }
        }
        return columnValue;
    }

}
