/*
 * Each public operation looks up the table name's data repository through DE.DR() and throws an
 * Exception naming the table when no repository is found. Otherwise it passes the repository and
 * the payload to the node actions of the same DE.DR() object and returns their JSON response
 * unchanged. The methods keep no state, so calls need no order.
 */
package com.calvodex.dsp.framework.objects.datatable.curd;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECurdOperation {
    /**
     * Adds the records in dataList to the named table; the lookup comes first, so an unknown name
     * adds nothing.
     */
    public static JSONObject addData(String tableName,JSONArray dataList) throws Exception{
        CtlrDataRepository dataReporsitory=DE.DR().getDataRepository(tableName);
        if(dataReporsitory==null){
            throw new Exception("Invalid Table name-"+tableName);
        }
        JSONObject jResp=DE.DR().nodeActions().addData(dataReporsitory, dataList);
        return jResp;
    }
    /**
     * Same as the array form, but the records come from the file at absoluteFilePath, passed on as
     * a path string.
     */
    public static JSONObject addData(String tableName,String absoluteFilePath) throws Exception{
        CtlrDataRepository dataReporsitory=DE.DR().getDataRepository(tableName);
        if(dataReporsitory==null){
            throw new Exception("Invalid Table name-"+tableName);
        }
        JSONObject jResp=DE.DR().nodeActions().addData(dataReporsitory, absoluteFilePath);
        return jResp;
    }
    public static JSONObject deleteData(String tableName, HashMap<String,Object> conditionMap) throws Exception{
        throw new Exception("Method not implemented");
    }
    /**
     * Deletes the rows matching searchQuery, after the same table check.
     */
    public static JSONObject deleteData(String tableName, String searchQuery) throws Exception{
        CtlrDataRepository dataReporsitory=DE.DR().getDataRepository(tableName);
        if(dataReporsitory==null){
            throw new Exception("Invalid Table name-"+tableName);
        }
        JSONObject jResp=DE.DR().nodeActions().deleteData(dataReporsitory,searchQuery);
        return jResp;
    }
}
