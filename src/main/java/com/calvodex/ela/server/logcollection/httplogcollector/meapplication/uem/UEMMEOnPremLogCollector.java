/*
 * Accepts a batch of UEM log events posted with an application key and queues it for background
 * processing. preProcess checks that a data array is present and copies the stored application
 * details into the request, then process wraps the enriched request in a UEMMEOnPremLogProcessor
 * and adds it to the HttpLogExecutorAPI queue.
 */
package com.calvodex.ela.server.logcollection.httplogcollector.meapplication.uem;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.httplogcollector.HttpLogExecutorAPI;
import com.calvodex.ela.server.logcollection.httplogcollector.OnPremLogCollectorUtil;
import com.calvodex.ela.server.logcollection.httplogcollector.meapplication.MEOnPremLogCollector;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEMMEOnPremLogCollector extends MEOnPremLogCollector {

    private static final Logger LOGGER = Logger.getLogger(UEMMEOnPremLogCollector.class.getName());

    @Override
    public void process(JSONObject request, JSONObject response) throws BaseStatusCode {
        preProcess(request, response);
        try {
            HttpLogExecutorAPI.getInstance().add(new UEMMEOnPremLogProcessor(request));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding log to queue : ", e);
            throw BaseStatusCode.getBaseStatusCode(9002);
        }
        // Reaching this line means the batch was queued, not yet processed; the method reports
        // that by throwing status 7425, while a queuing failure is reported as 9002.
        throw BaseStatusCode.getBaseStatusCode(7425);
    }

    public static void preProcess(JSONObject request, JSONObject response) throws BaseStatusCode {

        String applicationKey = request.getString("applicationKey");
        JSONArray data = request.optJSONArray("data");

        // optJSONArray gives null for a missing or non-array data field, so only those are
        // rejected here; an empty array passes.
        if (data == null) {
            LOGGER.log(Level.INFO, "Missing parameter: {0}", new Object[]{"data"});
            response.put("message", "Data field can't be empty");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        try {
            JSONObject appDetail = OnPremLogCollectorUtil.getApplicationDetails(applicationKey);
            if (appDetail == null) {
                LOGGER.log(Level.INFO, "Invalid parameter {0} : {1}", new Object[]{"applicationKey", applicationKey});
                throw BaseStatusCode.getBaseStatusCode(9002);
            }
            // Every stored detail key is copied over the request, replacing any value the caller
            // sent under the same name; the processor reads formatName, formatConfigId, formatId,
            // hostId and deviceName from this merged object.
            for (String key : appDetail.keySet()) {
                request.put(key, appDetail.get(key));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "DataAccessException occurred during pre-disintegration", e);
            throw BaseStatusCode.getBaseStatusCode(9002);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during process", e);
            throw BaseStatusCode.getBaseStatusCode(9002);
        }
    }
}
