/*
 * Servlet handler that lists client certificates as a paged table. It reads the request body as
 * JSON, copies navigationObject into PAGE_CRITERIA, builds an EmberTable from the id stored under
 * casb_7, lets CcEmberUtil add its extra values to the table map and sends the result. An
 * exception is turned into a failure alert, and start and end are logged at INFO.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.cc.CcEmberUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbListClientCertRest {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CasbListClientCertRest instance = null;

    public CasbListClientCertRest() {
    }

    public static CasbListClientCertRest getInstance() {
        if (instance == null) {
            synchronized (CasbListClientCertRest.class) {
                if (instance == null) {
                    instance = new CasbListClientCertRest();
                }
            }
        }
        return instance;
    }

    public void getClientCertList(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - getClientCertList - start");
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            // A missing navigationObject gives null here, which removes PAGE_CRITERIA from the
            // request JSON.
            inputJson.put("PAGE_CRITERIA", inputJson.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_7");
            EmberTable et = new EmberTable((Long) tableID, inputJson);
            // The map is typed as Object to Object, and the extra values are written into this
            // same map before serialization.
            HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();
            CcEmberUtil.setAdditionalValues(et, returnListMap);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - getClientCertList - Exception : ", ex);
            // Replaces the empty default, so the send in finally carries the error to the client.
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            // The finally block runs on both paths; after a failure it sends the alert built in
            // the catch.
            JsonResponse.getInstance().sendResponse(response, resultJson.toString());
        }
        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - getClientCertList - end");
    }

}
