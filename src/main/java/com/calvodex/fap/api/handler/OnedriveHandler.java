/*
 * Provides the Onedrive and O365 request entry points through one shared instance. Each method
 * parses a request parameter as JSON, discards the parsed object and replies with a result map
 * variable that holds null. None of the methods catch exceptions, so a missing or malformed
 * parameter propagates to the caller through the declared throws Exception.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OnedriveHandler {

    private static Logger logger = Logger.getLogger(OnedriveHandler.class.getName());
    /**
     * Declared volatile so the unlocked null check in getInstance never sees a partly constructed
     * handler.
     */
    private static volatile OnedriveHandler instance = null;

    /**
     * Double-checked locking creates the handler at most once even when several threads call this
     * method together.
     */
    public static OnedriveHandler getInstance() {
        if(instance == null){
            synchronized (OnedriveHandler.class){
                if(instance == null){
                    instance = new OnedriveHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private OnedriveHandler(){

    }

    public void getOnedriveTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The parsed object is discarded, but the constructor still throws for a missing or
        // malformed DATA_OBJECT, ahead of any reply.
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> returnListMap = null;
        // The map is null here, so the body sent depends on how mapToJSONString handles a null
        // map.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void addOnedrive(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = null;
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void deleteOnedrive(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = null;
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void getOnedriveList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> returnListMap = null;
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void getO365DataDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = null;
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void getO365DataTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = null;
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void saveO365Data(HttpServletRequest request, HttpServletResponse response) throws Exception {


        new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = null;

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }


    public void refreshO365Objects(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Reads OBJECT_DATA rather than the DATA_OBJECT parameter that every other method here
        // parses, so a client must send its JSON under this name.
        new JSONObject(request.getParameter("OBJECT_DATA"));
        HashMap<Object, Object> resultMap = null;
        JsonResponse.getInstance().sendResponse(response, resultMap.toString());
    }

}
