/*
 * Declares lookups of locations and logical folders, each returning its results as a JSON array.
 */
package com.calvodex.ela.server.agent.handlers;

import org.json.JSONArray;
import org.json.JSONObject;

public interface FileBrowser {
    
    public JSONArray getLocation(JSONObject request) throws Exception;
    
    public JSONArray getLogicalFolders(String request) throws Exception; 
    
}
