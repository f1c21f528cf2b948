package com.calvodex.ela.webclient.ember.servlet.data.table.model.export;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface BaseTableDataSource<J> extends Iterable{

    /**
     * Narrows the raw Iterable iterator so callers can read export counts.
     */
    @Override
    TableRowExportIterator<JSONArray> iterator();

    /**
     * Returns the structure/column definition of the table to export
     * @return
     */
    List<Map.Entry<String, String>> getStructure();
}
