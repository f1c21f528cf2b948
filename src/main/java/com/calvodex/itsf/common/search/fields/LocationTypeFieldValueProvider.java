/*
 * Supplies a fixed list of location-type options, File and Folder, as a JSON object built once
 * when the class loads. Each call returns that same shared object, whatever log type is passed.
 */
package com.calvodex.itsf.common.search.fields;

import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTypeFieldValueProvider implements FieldValueProvider {
    private static final Logger LOGGER = Logger.getLogger(LocationTypeFieldValueProvider.class.getName());
    private static JSONObject locationTypeList = null;
    static {
        try{
            // Each option carries value and title, selected set to false, and an id of 0 for File
            // and 1 for Folder; the outer key is left unquoted, which the org.json parser accepts.
            locationTypeList =  new JSONObject("{ "
                    + "locationTypeList : [ "
                    + "{ "
                    + "\"value\" :\"File\", "
                    + "\"title\" : \"File\", "
                    + "\"selected\" :false, "
                    + " \"id\":0 "
                    + "},"
                    + "{ "
                    + "\"value\":\"Folder\", "
                    + "\"title\" : \"Folder\", "
                    + "\"selected\" :false, "
                    + " \"id\":1 "
                    + "} "
                    + "] "
                    + "}");
        }catch(JSONException ex){
           // If parsing fails, the field stays null and getValueList returns null.
           LOGGER.log(Level.SEVERE, "Exception in LocationTypeFieldValueProvider: ", ex);
        }
    }
    @Override
    public JSONObject getValueList(Long logtype) {
        // The same instance goes to every caller, so a change made by one caller is seen by all
        // later ones.
        return locationTypeList;
    }
    
}
