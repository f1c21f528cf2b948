package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and arrays, lists, rows and data sets.
 */
public class JSONUtil {

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static boolean isNullOrEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * Whether the text is a JSON object or array.
     */
    public static boolean isJSONValid(String text) {
        return isValidJSONObject(text) || isValidJSONArray(text);
    }

    public static boolean isValidJSONObject(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public static boolean isValidJSONArray(String text) {
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Whether the array holds the value; numbers and texts are compared by their text.
     */
    public static boolean hasObject(JSONArray array, Object value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            if (element == null ? value == null : element.equals(value) || String.valueOf(element).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList getArrayListFromJson(JSONArray array) {
        ArrayList list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.get(i));
            }
        }
        return list;
    }

    public static List convertJSONArrayToList(JSONArray array) {
        return getArrayListFromJson(array);
    }

    public static List<Long> convertJSONArrayToListOfLong(JSONArray array) {
        return toLongList(array);
    }

    public static Object[] toArray(JSONArray array) {
        return getArrayListFromJson(array).toArray();
    }

    public static Object[] getObjectArray(JSONArray array) {
        return toArray(array);
    }

    public static String[] toStringArray(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
        }
        return strings;
    }

    public static String[] getStringArray(JSONArray array) {
        return toStringArray(array);
    }

    public static Long[] toLongArray(JSONArray array) {
        return toLongList(array).toArray(new Long[0]);
    }

    public static List<Long> toLongList(JSONArray array) {
        List<Long> longs = new ArrayList<Long>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                longs.add(array.getLong(i));
            }
        }
        return longs;
    }

    /**
     * A new array with the elements of both; without duplicates when allowDuplicates is false.
     */
    public static JSONArray concatJSONArray(JSONArray first, JSONArray second, boolean allowDuplicates) {
        JSONArray result = new JSONArray();
        for (JSONArray array : new JSONArray[] { first, second }) {
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (allowDuplicates || !hasObject(result, element)) {
                    result.put(element);
                }
            }
        }
        return result;
    }

    public static JSONArray concatJSONArray(JSONArray first, JSONArray second) {
        return concatJSONArray(first, second, true);
    }

    /**
     * A new array without the element at the index.
     */
    public static JSONArray removeObjectFromJsonArray(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.get(i));
            }
        }
        return result;
    }

    /**
     * The first object of the array whose key has the value.
     */
    public static JSONObject getJSONObject(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject element = array.optJSONObject(i);
            if (element != null && value != null && value.equals(element.optString(key, null))) {
                return element;
            }
        }
        return null;
    }

    /**
     * The values of the object in the order of its keys as numbers (when all are numbers) or
     * texts.
     */
    public static JSONArray getOrderedJSONArray(JSONObject json) {
        List<String> keys = new ArrayList<String>(json.keySet());
        boolean numeric = true;
        for (String key : keys) {
            numeric &= key.matches("-?\\d+");
        }
        if (numeric) {
            keys.sort(Comparator.comparing(Long::valueOf));
        } else {
            keys.sort(Comparator.naturalOrder());
        }
        JSONArray ordered = new JSONArray();
        for (String key : keys) {
            ordered.put(json.get(key));
        }
        return ordered;
    }

    public static Object[] getJSONKeys(JSONObject json) {
        return json.keySet().toArray();
    }

    /**
     * Puts the keys of the source into the target and returns the target; with override false a
     * key the target has keeps its value.
     */
    public static JSONObject mergeJSON(JSONObject source, JSONObject target, boolean override) {
        if (source != null) {
            for (String key : source.keySet()) {
                if (override || !target.has(key)) {
                    target.put(key, source.get(key));
                }
            }
        }
        return target;
    }

    /**
     * Puts the keys of the second into the first, replacing values, and returns the first.
     */
    public static JSONObject appendJSON(JSONObject json, JSONObject toAppend) {
        return mergeJSON(toAppend, json, true);
    }

    /**
     * A new object with the keys of both; the second's values win.
     */
    public static JSONObject mergeJSONObject(JSONObject first, JSONObject second) {
        JSONObject merged = first == null ? new JSONObject() : cloneJSON(first);
        return mergeJSON(second, merged, true);
    }

    public static JSONObject getJSONObject(Properties properties) {
        JSONObject json = new JSONObject();
        for (String name : properties.stringPropertyNames()) {
            json.put(name, properties.getProperty(name));
        }
        return json;
    }

    public static JSONObject cloneJSON(JSONObject json) {
        return new JSONObject(json.toString());
    }

    /**
     * Whether both hold the same keys and values, nested objects and arrays included.
     */
    public static boolean compareJSONObjects(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.similar(second);
    }

    public static JSONObject convertKeysToUppercase(JSONObject json) {
        JSONObject result = new JSONObject();
        for (String key : json.keySet()) {
            result.put(key.toUpperCase(Locale.ENGLISH), json.get(key));
        }
        return result;
    }

    /**
     * Puts the value without letting a failure (for example a null key) escape; the failure is
     * logged. For use where no exception may be thrown, such as inside lambdas.
     */
    public static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(JSONUtil.class.getName()).log(java.util.logging.Level.WARNING, "Unable to put " + key, e);
        }
    }

    /**
     * Sorts the array of objects in place by the key's value (numbers as numbers).
     */
    public static void sortJSONArray(JSONArray array, String key, boolean ascending) {
        List<Object> elements = getArrayListFromJson(array);
        Comparator<Object> comparator = (a, b) -> compareValues(((JSONObject) a).opt(key), ((JSONObject) b).opt(key));
        elements.sort(ascending ? comparator : comparator.reversed());
        for (int i = 0; i < elements.size(); i++) {
            array.put(i, elements.get(i));
        }
    }

    /**
     * Sorts the array of objects in place by the text of the key, ignoring case.
     */
    public static void sortStringArray(JSONArray array, String key, boolean ascending) {
        List<Object> elements = getArrayListFromJson(array);
        Comparator<Object> comparator = (a, b) -> ((JSONObject) a).optString(key).compareToIgnoreCase(((JSONObject) b).optString(key));
        elements.sort(ascending ? comparator : comparator.reversed());
        for (int i = 0; i < elements.size(); i++) {
            array.put(i, elements.get(i));
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * The row's columns and values; null values are left out.
     */
    public static JSONObject rowToJSON(Row row) {
        JSONObject json = new JSONObject();
        if (row != null) {
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    json.put((String) column, value);
                }
            }
        }
        return json;
    }

    /**
     * A new row of the table with the columns and values of the JSON.
     */
    public static Row convertJSONToRow(String tableName, JSONObject json) {
        Row row = new Row(tableName);
        convertJSONToRow(json, row);
        return row;
    }

    /**
     * Sets the row's columns that the JSON has to its values.
     */
    public static void convertJSONToRow(JSONObject json, Row row) {
        List columns = row.getColumns();
        for (String key : json.keySet()) {
            if (columns.contains(key)) {
                Object value = json.get(key);
                row.set(key, JSONObject.NULL.equals(value) ? null : value);
            }
        }
    }

    /**
     * The first row of the table in the data object, empty when it has none.
     */
    public static JSONObject getTableFirstRowAsJSON(DataObject dataObject, String tableName) throws Exception {
        return getTableFirstRowInJSON(dataObject, tableName, new JSONObject());
    }

    public static JSONObject getTableFirstRowInJSON(DataObject dataObject, String tableName, JSONObject json) throws Exception {
        if (dataObject != null && dataObject.containsTable(tableName)) {
            Row row = dataObject.getFirstRow(tableName);
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    json.put((String) column, value);
                }
            }
        }
        return json;
    }

    /**
     * The current row of the data set, column name to value; null values are left out.
     */
    public static JSONObject datasetToJson(DataSet dataSet) throws Exception {
        return datasetToJson(dataSet, null);
    }

    /**
     * Like {@link #datasetToJson(DataSet)}, with text values that are keys of the bundle given as
     * their messages.
     */
    public static JSONObject datasetToJson(DataSet dataSet, ADSResourceBundle bundle) throws Exception {
        JSONObject json = new JSONObject();
        for (int index = 1; index <= dataSet.getColumnCount(); index++) {
            Object value = dataSet.getValue(index);
            if (value == null) {
                continue;
            }
            if (bundle != null && value instanceof String && bundle.containsKey((String) value)) {
                value = bundle.getString((String) value);
            }
            json.put(dataSet.getColumnName(index), value);
        }
        return json;
    }
}
