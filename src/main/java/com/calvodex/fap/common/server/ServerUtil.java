package com.calvodex.fap.common.server;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between the JSON the client sends or receives and the maps and lists the server
 * code works with, and the files uploaded with a request. Nested objects and arrays are converted
 * all the way down.
 */
public class ServerUtil {

    private static final ServerUtil INSTANCE = new ServerUtil();

    protected ServerUtil() {
    }

    public static ServerUtil getInstance() {
        return INSTANCE;
    }

    /* JSON to Java */

    /** Each element with objects as HashMaps and arrays as lists. */
    public static List<Object> JsonObjectArrayToList(JSONArray array) {
        return array == null ? new ArrayList<Object>() : array.toList();
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        return json == null ? new HashMap<String, Object>() : json.toMap();
    }

    /** The top-level keys, in the object's order, with each value as text. */
    public static Map<String, String> jsonToMap2(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value == JSONObject.NULL ? null : value.toString());
        }
        return map;
    }

    /** The value of the key in each object of the array, in order; objects without it add none. */
    public static ArrayList getSingleValFromJsonArrayObject(JSONArray array, String key) {
        ArrayList values = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && json.has(key)) {
                values.add(json.get(key));
            }
        }
        return values;
    }

    /** The keys of both objects in a new one; where both hold a key, the first one's value stays. */
    public static JSONObject mergeJsonObject(JSONObject first, JSONObject second) {
        JSONObject merged = new JSONObject();
        if (second != null) {
            for (String key : second.keySet()) {
                merged.put(key, second.get(key));
            }
        }
        if (first != null) {
            for (String key : first.keySet()) {
                merged.put(key, first.get(key));
            }
        }
        return merged;
    }

    public ArrayList<Object> jsonArrayToArrayList(JSONArray array) {
        return new ArrayList<Object>(JsonObjectArrayToList(array));
    }

    public ArrayList<Long> jsonArrayToLongArrayList(JSONArray array) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Long.valueOf(array.get(i).toString()));
        }
        return list;
    }

    public ArrayList<String> jsonArrayToStringArrayList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i).toString());
        }
        return list;
    }

    /* Java to JSON */

    public JSONObject HashMapToJSONObject(Map map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    public JSONObject mapToJSONObject(Map map) {
        return HashMapToJSONObject(map);
    }

    public String mapToJSONString(Map map) {
        return HashMapToJSONObject(map).toString();
    }

    public JSONArray listToJSONArray(Collection list) {
        return list == null ? new JSONArray() : new JSONArray(list);
    }

    public String listToJSON(Collection list) {
        return listToJSONArray(list).toString();
    }

    /* Uploaded files */

    /**
     * The first file uploaded in the request's multipart field: {FILE, FILE_NAME, FILE_PATH}.
     * Empty when the request carries no file in that field.
     */
    public JSONObject getFileFromRequest(HttpServletRequest request, String fieldName) throws Exception {
        JSONArray files = getFilesFromRequest(request, fieldName);
        return files.length() > 0 ? files.getJSONObject(0) : new JSONObject();
    }

    /** Every file uploaded in the request's multipart field, each as getFileFromRequest gives it. */
    public JSONArray getFilesFromRequest(HttpServletRequest request, String fieldName) throws Exception {
        JSONArray files = new JSONArray();
        for (UploadedFileItem item : SecurityRequestWrapper.getInstance(request).getMultipartFiles()) {
            if (!fieldName.equals(item.getFieldName()) || item.getFileSize() == 0) {
                continue;
            }
            File file = item.getUploadedFile();
            JSONObject fileJson = new JSONObject();
            fileJson.put("FILE", file);
            fileJson.put("FILE_NAME", item.getFileName());
            fileJson.put("FILE_PATH", file.getAbsolutePath());
            files.put(fileJson);
        }
        return files;
    }
}
