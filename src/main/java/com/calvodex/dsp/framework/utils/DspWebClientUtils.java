package com.calvodex.dsp.framework.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This class has all util methods related to client scenarios. Generally have methods that need JSONObject and 
 * StringBuilder pass to client. This class need not cohesive like other in that it contains clientSide methods and backend methods together
 *
 */
public class DspWebClientUtils {

    private static final Logger LOGGER = Logger.getLogger(DspWebClientUtils.class.getName());

    /**
     * Returns JSONObject with following values: OBJECT_NAME: value value: value
     *
     * @param value
     * @return
     */
    public static JSONObject getDropdownObj(String value) {
        return getDropdownObj(value, value);
    }

    /**
     * Returns JSONObject with following values: OBJECT_NAME: name value: value
     *
     * @param name
     * @param value
     * @return
     */
    public static JSONObject getDropdownObj(String name, Object value) {
        JSONObject json = new JSONObject();
        json.put("OBJECT_NAME", name);
        json.put("VALUE".toLowerCase(), value);
        return json;
    }

    /**
     * Convert json string from request parameter to JSONObject
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject getJson(HttpServletRequest request) throws Exception {
        String inputStr = request.getParameter("jsonData");

        if (inputStr != null) {
            return new JSONObject(inputStr);
        }
        return new JSONObject();
    }

    /**
     * Returns JSONObject with the following details: success: true message:
     * {value} e.g. {message:"Hi",success:true}
     *
     * @param message
     * @return
     */
    public static JSONObject getSuccessAlertJSON(String message) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("SUCCESS".toLowerCase(), Boolean.TRUE);
            resultJson.put("MESSAGE".toLowerCase(), message);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception : ", ex);
        }
        return resultJson;
    }
    
    
     /**
     * 
     * @param msg with placeHolder and Exception Object to generate failure message
     * @param e Object
     * @return json obj with message and extra Message
     */
    public static JSONObject getFailureAlertJSON(String msg, Exception e) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("FAILURE".toLowerCase(), Boolean.TRUE);
            if (e != null) {
                resultJson.put("MESSAGE".toLowerCase(), msg + getExMessage(e.getMessage()));
                resultJson.put("extraMessage", msg + getExClassName(e.getClass().toString()) + " - " + getExMessage(e.getMessage()));
            } else {
                resultJson.put("MESSAGE".toLowerCase(), msg);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception : ", ex);
        }
        return resultJson;
    }

    private static String getExClassName(String exClass) {
        String[] split = exClass.split("\\.");
        return split[split.length - 1];
    }

    private static String getExMessage(String message) {
        if (message == null) {
            return "";
        }
        return " " + message;
    }

}
