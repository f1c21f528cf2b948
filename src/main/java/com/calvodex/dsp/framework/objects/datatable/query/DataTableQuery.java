/*
 * Defines the operations a table data source offers. Each takes a criteria map, and most take a
 * column list. They fetch rows, a total count, both at once, or chart rows, or run an export that
 * returns an int. Any of them may throw Exception.
 */
package com.calvodex.dsp.framework.objects.datatable.query;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataTableQuery {

    public DataTableQuery clone() throws CloneNotSupportedException;

    public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception;

    public int getTableCount(HashMap<String, Object> criteriaMap) throws Exception;

    public ArrayList<HashMap<String, Object>> getTableData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception;

    public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception;

    public int getExportData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception;
}
