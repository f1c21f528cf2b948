/*
 * Servlet handler that lists client keystores as a paged table. It reads the request body as JSON,
 * copies navigationObject into PAGE_CRITERIA, builds an EmberTable from the id stored under
 * casb_4, and then adds search values and certificate types into the table map before sending it.
 * Start and end are logged at INFO around the work.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.ck.CkEmberUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbListCKRest {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile so the unlocked check in getInstance sees either null or a fully built instance.
     */
    private static volatile CasbListCKRest instance = null;

    public CasbListCKRest() {
    }

    public static CasbListCKRest getInstance() {
        if (instance == null) {
            synchronized (CasbListCKRest.class) {
                if (instance == null) {
                    instance = new CasbListCKRest();
                }
            }
        }
        return instance;
    }

    public void getClientKeystoreList(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - getClientKeystoreList - start");
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            // When navigationObject is absent, opt returns null and put removes PAGE_CRITERIA.
            inputJson.put("PAGE_CRITERIA",inputJson.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_4");
            // The table id must be a Long; anything else throws and is only logged below.
            EmberTable et = new EmberTable((Long) tableID, inputJson);
            HashMap returnListMap = et.getEmberTableDataFormat();
            CkEmberUtil.setSearchValue(et, returnListMap);
            // Runs after setSearchValue on the same map, so both additions end up in the one
            // serialized reply.
            CkEmberUtil.getInstance().getCertTypesForUI(returnListMap,et);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            // Logged at INFO, after which control continues to the send and the end log.
            LOGGER.log(Level.INFO, "Casb - CasbListCKRest - getClientKeystoreList - Exception : ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - getClientKeystoreList - end");
    }
}
