/*
 * Serves GET requests for the list of searchable log fields as a single shared handler instance.
 * doGet rejects any parameters, then wraps the array from RestLogFieldsUtils under a fields key.
 */
package com.calvodex.itsf.common.rest.handlers;

import com.calvodex.itsf.common.rest.commons.RestUtils;
import com.calvodex.itsf.common.rest.utils.RestLogFieldsUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestLogFieldsHandler extends BaseRequestHandler {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile RestLogFieldsHandler instance;
    private static final Logger LOGGER = Logger.getLogger(RestLogFieldsHandler.class.getName());

    public static RestLogFieldsHandler getInstance(){
        if (instance == null){
            synchronized (RestLogFieldsHandler.class){
                if (instance == null){
                    instance = new RestLogFieldsHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doGet(JSONObject params) {
        JSONObject json = new JSONObject();

        // The endpoint takes no parameters, so any parameter at all gets an ER003 error instead of
        // a result.
        if (params.length() > 0) {
            return RestUtils.newErrorResponse("ER003");
        }

        try{
            json.put("fields", RestLogFieldsUtils.getLogFields());
            return json;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching logs Fields", e);
            return RestUtils.newErrorResponse("ER002");
        }
    }
}
