/*
 * Servlet handler that returns the table whose id is stored under casb_3 as JSON. It builds an
 * EmberTable straight from the request body, without copying navigationObject into PAGE_CRITERIA,
 * adds search values to the table map and sends the serialized map.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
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

public class CasbListCARest {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CasbListCARest instance = null;

    public CasbListCARest() {
    }

    public static CasbListCARest getInstance() {
        if (instance == null) {
            synchronized(CasbListCARest.class) {
                if (instance == null) {
                    instance = new CasbListCARest();
                }
            }
        }

        return instance;
    }

    public void getCATableList(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();

        try {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_3");
            // A missing or non-Long table id fails this cast and goes to the catch block.
            EmberTable et = new EmberTable((Long)tableID, inputJson);
            HashMap returnListMap = et.getEmberTableDataFormat();
            // Search values are merged into the map before serialization so they reach the client
            // with the rows.
            CkEmberUtil.setSearchValue(et, returnListMap);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            // The exception is only logged, at INFO, using the shared prefix text.
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
    }
}
