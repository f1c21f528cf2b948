/*
 * Builds, on first use, a JSON list of every installed charset that supports encoding, as
 * selectable options, and keeps it in a public static array that is returned to every caller.
 * Entries follow the sorted name order of Charset.availableCharsets; each entry has a running id
 * from 0 as value, and the charset display name as both key and title.
 */
package com.calvodex.itsf.common.util;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileEncodingUtil {

    private static final Logger LOGGER = Logger.getLogger(FileEncodingUtil.class.getName());

    public static JSONArray fileEncodingJsonArray = new JSONArray();

    public static JSONArray getAllSupportedFileEncodings() {
        // The list is built only while the array is empty, so later calls reuse it; callers
        // receive the shared array itself.
        if (fileEncodingJsonArray.length() == 0) {
            try {
                SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
                Set<String> keys = availableCharsets.keySet();
                Iterator<String> names = keys.iterator();
                int id = 0;
                while( names.hasNext() ) {
                    String key = names.next();
                    Charset charset = availableCharsets.get(key);
                    boolean canEncode = charset.canEncode();
                    if (canEncode) {
                        String encoding = charset.displayName();
                        JSONObject object = new JSONObject();
                        // id advances only for charsets that pass canEncode, so ids stay
                        // consecutive: if the first of three charsets cannot encode, the other two
                        // get 0 and 1.
                        object.put("value", id++);
                        object.put("key", encoding);
                        object.put("title", encoding);
                        fileEncodingJsonArray.put(object);
                    }
                }
            }catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Error while getting file encodings.", e);
            }
        }
        return fileEncodingJsonArray;
    }
}
