/*
 * Exposes reading and saving of risk analysis settings as servlet endpoints. Each parses
 * DATA_OBJECT, hands it to RASettingsUtil, and wraps the single returned map in a one-element
 * list, so the JSON reply is an array holding one object.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.riskanalysis.settings.RASettingsUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RASettingsHandler {
    /**
     * Volatile plus the locked second null check in getInstance keep threads from seeing a
     * half-built instance or creating two.
     */
    private static volatile RASettingsHandler instance = null;
    public static RASettingsHandler getInstance(){
        if(instance == null){
            synchronized (RASettingsHandler.class){
                if(instance == null){
                    instance = new RASettingsHandler();
                }
            }
        }
        return instance;
    }
    public void getRaSettingDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        ArrayList<HashMap<Object, Object>> resultMap = new ArrayList<HashMap<Object, Object>>();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        resultMap.add(RASettingsUtil.getSettingsList(jsonData));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(resultMap).toString());
    }
    /**
     * The save result is shaped like the read result, one map inside an array.
     */
    public void saveRaSettingDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        ArrayList<HashMap<Object, Object>> resultMap = new ArrayList<HashMap<Object, Object>>();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        resultMap.add(RASettingsUtil.saveSettingsList(jsonData));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(resultMap).toString());
    }
}
