/*
 * Serves GET requests for the list of log types through a single shared handler instance. doGet
 * rejects any parameters, then puts the array from RestLogTypesUtils under a log_types key.
 */
package com.calvodex.itsf.common.rest.handlers;

import com.calvodex.itsf.common.rest.commons.RestUtils;
import com.calvodex.itsf.common.rest.utils.RestLogTypesUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestLogTypesHandler extends BaseRequestHandler {

    /**
     * Volatile, so the double-checked locking in getInstance publishes only a fully built
     * instance.
     */
    private static volatile RestLogTypesHandler instance;
    private static final Logger LOGGER = Logger.getLogger(RestLogTypesHandler.class.getName());

    public static RestLogTypesHandler getInstance(){
        if (instance == null){
            synchronized (RestLogTypesHandler.class){
                if (instance == null){
                    instance = new RestLogTypesHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doGet(JSONObject params) {
        JSONObject json = new JSONObject();

        // The endpoint takes no parameters, so any parameter at all gets an ER003 error.
        if (params.length() > 0) {
            return RestUtils.newErrorResponse("ER003");
        }

        try {
            json.put("log_types", RestLogTypesUtils.getLogTypes());
            return json;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching logs Types", e);
            return RestUtils.newErrorResponse("ER002");
        }
    }
}
