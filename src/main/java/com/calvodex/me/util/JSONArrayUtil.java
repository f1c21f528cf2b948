package com.calvodex.me.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and Java arrays and lists.
 */
public class JSONArrayUtil {

    /**
     * A new array holding the elements of the first array followed by those of the second.
     */
    public static JSONArray merge(JSONArray first, JSONArray second) {
        JSONArray merged = new JSONArray();
        for (int i = 0; first != null && i < first.length(); i++) {
            merged.put(first.get(i));
        }
        for (int i = 0; second != null && i < second.length(); i++) {
            merged.put(second.get(i));
        }
        return merged;
    }

    public static ArrayList toArrayList(JSONArray array) {
        ArrayList list = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /**
     * Elements given as numbers or as numeric text both become Longs.
     */
    public static Long[] toLongArray(JSONArray array) {
        Long[] values = new Long[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Long.valueOf(array.get(i).toString().trim());
        }
        return values;
    }

    public static Long[] toLongArray(List<Long> list) {
        return list.toArray(new Long[list.size()]);
    }

    public static String[] toStringArray(JSONArray array) {
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).toString();
        }
        return values;
    }
}
