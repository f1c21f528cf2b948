/*
 * Contract for an implementation that adds, edits, deletes and lists clients, taking and returning
 * JSON.
 */
package com.calvodex.ads.fw.common.mssp.adapter;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MSSPClientAdapter {

     JSONObject addClient(JSONObject params)throws Exception;

     JSONObject editClient(JSONObject params)throws Exception;

     void deleteClient(JSONObject params)throws Exception;

     JSONArray getClientList()throws Exception;


}
