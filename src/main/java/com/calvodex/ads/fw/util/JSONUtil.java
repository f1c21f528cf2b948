package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON conversions; see {@link com.calvodex.ads.fw.common.util.JSONUtil}, with requests,
 * properties and tables added.
 */
public class JSONUtil extends com.calvodex.ads.fw.common.util.JSONUtil {

    /**
     * The parameters of the request, name to value (the first value of a repeated one).
     */
    public static JSONObject convertRequestToJSON(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String[] values = parameter.getValue();
            json.put(parameter.getKey(), values != null && values.length > 0 ? values[0] : "");
        }
        return json;
    }

    public static Properties getProperties(JSONObject json) {
        Properties properties = new Properties();
        for (String key : json.keySet()) {
            properties.setProperty(key, String.valueOf(json.get(key)));
        }
        return properties;
    }

    public static JSONArray convertListToJSONArray(List list) {
        return new JSONArray(list);
    }

    /**
     * An array with an object for each map of the list.
     */
    public static JSONArray getJSONArrayFrmListOfHash(List list) {
        JSONArray array = new JSONArray();
        for (Object map : list) {
            array.put(new JSONObject((Map) map));
        }
        return array;
    }

    /**
     * All rows of the table in the data object.
     */
    public static JSONArray getTableDataAsJSON(DataObject dataObject, String tableName) throws com.adventnet.persistence.DataAccessException {
        JSONArray rows = new JSONArray();
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            rows.put(rowToJSON((Row) iterator.next()));
        }
        return rows;
    }

    /**
     * The first row of the table that matches the criteria, empty when none does.
     */
    public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria) throws Exception {
        return rowToJSON(DBUtil.getFirstRow(tableName, criteria));
    }

    /**
     * Sorts a list of product entries in place by PRODUCT_ID, ascending (the order the products are
     * registered in), and returns it. Entries without PRODUCT_ID come last.
     */
    public static JSONArray sortJSONArray(JSONArray array) {
        java.util.List<Object> elements = getArrayListFromJson(array);
        elements.sort((a, b) -> {
            long first = a instanceof JSONObject ? ((JSONObject) a).optLong("PRODUCT_ID", Long.MAX_VALUE) : Long.MAX_VALUE;
            long second = b instanceof JSONObject ? ((JSONObject) b).optLong("PRODUCT_ID", Long.MAX_VALUE) : Long.MAX_VALUE;
            return Long.compare(first, second);
        });
        for (int i = 0; i < elements.size(); i++) {
            array.put(i, elements.get(i));
        }
        return array;
    }
}
