package com.calvodex.ads.fw.common.table.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for formatters that read a table's column definition and turn raw rows into JSON. T is the
 * column type; subclasses decide how columns are built, matched, keyed and transformed.
 */
public abstract class ClientAbstractFormatter<T> {

    private static final Logger LOGGER = Logger.getLogger(ClientAbstractFormatter.class.getName());

    public static final String ORIGINAL_COLUMNS = "original_columns";
    public static final String PSEUDO_COLUMNS = "pseudo_columns";

    /**
     * The non-pseudo columns of the table, including the columns its transformers depend on.
     */
    public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        return getAllColumns(tableIdentifier).get(ORIGINAL_COLUMNS);
    }

    public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        return getAllColumns(tableIdentifier, null);
    }

    public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
        return getAllColumns(tableIdentifier, allowedList).get(ORIGINAL_COLUMNS);
    }

    /**
     * Both keys, original_columns and pseudo_columns, are always present. A null allowed list
     * allows every column.
     */
    public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
        JSONArray structure = ClientTableStructureHandler.getColumnDefinition(tableIdentifier);
        return collectColumnBasedOnCriteria(tableIdentifier.getUniqueId(), structure, null, allowedList);
    }

    protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(String uniqueID, JSONArray columnDefinition, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode {
        Map<String, ArrayList<T>> columnDetailsMap = new HashMap<String, ArrayList<T>>();
        ArrayList<T> orgColumnList = new ArrayList<T>();
        ArrayList<T> pseudoColumns = new ArrayList<T>();
        for (int index = 0; columnDefinition != null && index < columnDefinition.length(); index++) {
            try {
                JSONObject singleObject = columnDefinition.getJSONObject(index);
                boolean isPseudoColumn = !singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO");
                if (isValidColumn(singleObject)) {
                    T column = getNewColumn(singleObject);
                    if (verifySkipListAndAllowedList(column, skipList, allowedList)) {
                        Long transformID = singleObject.isNull("TRANSFORM_ID") ? null : singleObject.getLong("TRANSFORM_ID");
                        // Dependent columns come before the column that needs them.
                        if (transformID != null && checkAndAddtransformerCache(uniqueID, column, transformID)) {
                            fillDependentColumns(transformID, orgColumnList);
                        }
                        if (isPseudoColumn) {
                            pseudoColumns.add(column);
                        } else {
                            handleInsert(orgColumnList, column);
                        }
                    }
                }
            } catch (JSONException e) {
                LOGGER.log(Level.FINE, "Skipping malformed column definition", e);
            }
        }
        columnDetailsMap.put(ORIGINAL_COLUMNS, orgColumnList);
        columnDetailsMap.put(PSEUDO_COLUMNS, pseudoColumns);
        return columnDetailsMap;
    }

    /**
     * Adds the column unless it is already listed.
     */
    protected void handleInsert(ArrayList<T> orgColumnList, T column) {
        if (!orgColumnList.contains(column)) {
            orgColumnList.add(column);
        }
    }

    /**
     * One JSON object per row, in row order.
     */
    public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> table, Locale locale, TimeZone timeZone, String dateFormat, String uniqueID, JSONObject requestJson) throws JSONException {
        JSONArray resultJsonArray = new JSONArray();
        for (HashMap<T, Object> singleRow : table) {
            resultJsonArray.put(transform(locale, timeZone, singleRow, dateFormat, uniqueID, requestJson));
        }
        return resultJsonArray;
    }

    /**
     * As getTransformedData, with every dummy column added to each row with a null value.
     */
    public JSONArray getTransformedDataWithDummyValue(LinkedList<HashMap<T, Object>> table, List<T> dummy, Locale locale, TimeZone timeZone, String dateFormat, String uniqueID, JSONObject requestJson) throws JSONException {
        JSONArray resultJsonArray = new JSONArray();
        for (HashMap<T, Object> singleRow : table) {
            for (T column : dummy) {
                singleRow.put(column, null);
            }
            resultJsonArray.put(transform(locale, timeZone, singleRow, dateFormat, uniqueID, requestJson));
        }
        return resultJsonArray;
    }

    private JSONObject transform(Locale locale, TimeZone timeZone, HashMap<T, Object> row, String dateFormat, String uniqueID, JSONObject requestJson) throws JSONException {
        JSONObject rowJsonObject = new JSONObject();
        Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
        additionalArgs.put(ConversionConstants.CLIENT_TIMEZONE, timeZone);
        additionalArgs.put(ConversionConstants.CLIENT_LOCALE, locale);
        additionalArgs.put(ConversionConstants.DATE_FORMAT, dateFormat);
        additionalArgs.put(ConversionConstants.CLIENT_REQUEST, requestJson);
        for (Map.Entry<T, Object> entry : row.entrySet()) {
            String jsonKey = getCustomResultKeyName(entry.getKey());
            DataConverter<T, Object> converter = getTransformer(entry.getKey(), uniqueID);
            Object value = entry.getValue();
            if (converter != null) {
                try {
                    value = converter.transform(entry.getValue(), row, additionalArgs);
                } catch (Exception exp) {
                    LOGGER.log(Level.FINE, "Exception in data conversion : {0}", exp.getMessage());
                }
            }
            // org.json drops a key whose value is null.
            rowJsonObject.put(jsonKey, value);
        }
        return rowJsonObject;
    }

    /**
     * The transformer of the column, null when it has none.
     */
    protected abstract DataConverter<T, Object> getTransformer(T data, String uniqueID);

    /**
     * The key of the column's value in a result row.
     */
    protected abstract String getCustomResultKeyName(T column);

    /**
     * Adds to the list the columns the transformer reads.
     */
    protected abstract void fillDependentColumns(Long transformID, ArrayList<T> columnList) throws BaseStatusCode;

    protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowedList);

    /**
     * Remembers the column's transformer; true when its dependent columns are to be collected.
     */
    protected abstract boolean checkAndAddtransformerCache(String uniqueID, T column, Long transformerID);

    protected abstract T getNewColumn(JSONObject singleObject) throws JSONException;

    protected abstract boolean isValidColumn(JSONObject singleObject) throws JSONException;
}
