/*
 * Serves paged GET requests for log sources through a single shared handler instance. doGet turns
 * the optional from and to parameters into a start position and a row count and passes them to
 * RestLogSourcesUtils.getLogSources. Bad ranges get ER004, and failures get ER002.
 */
package com.calvodex.itsf.common.rest.handlers;

import com.calvodex.itsf.common.rest.commons.RestUtils;
import com.calvodex.itsf.common.rest.utils.RestLogSourcesUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestLogSourcesHandler extends BaseRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(RestLogSourcesHandler.class.getName());
    /**
     * Volatile, so the double-checked locking in getInstance publishes only a fully built
     * instance.
     */
    private static volatile RestLogSourcesHandler instance;

    public static RestLogSourcesHandler getInstance(){
        if (instance == null){
            synchronized (RestLogSourcesHandler.class){
                if (instance == null){
                    instance = new RestLogSourcesHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doGet(JSONObject params) {
        try {
            // Both from and to params should be positive integers,
            int from = params.optInt("from", 1);
            // optInt gives the default for a missing or non-numeric value, so a request with no
            // parameters asks for 1 to 10.
            int to = params.optInt("to", 10);


            // 'from' param should be less than 'to' param
            if ((from <= 0) || (to <= 0) || from >= to) {
                return RestUtils.newErrorResponse("ER004");
            }

            // 'numberOfObjects' param == 'to' - 'from' + 1;
            int numOfObjects = to - from + 1;

            // The range is inclusive at both ends, so from=1, to=10 asks for 10 objects starting
            // at 1; the result JSON is returned as it is.
            return RestLogSourcesUtils.getLogSources(from, numOfObjects);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching logs sources", e);
            return RestUtils.newErrorResponse("ER002");
        }
    }
}
