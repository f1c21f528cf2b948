/*
 * Servlet handlers for a paged, searchable table of banned apps. Each reads the request body as
 * JSON, copies navigationObject into PAGE_CRITERIA, resolves a table id and builds an EmberTable.
 * getBSList uses the id stored under casb_6 and returns the rows with search values and categories
 * from AppBannedEmberUtil added. getReviewedData checks the review status through
 * AppBannedEmberUtil and returns rows only when it mentions completed, otherwise a failure or
 * RUNNING alert. One shared instance comes from getInstance.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.ab.AppBannedEmberUtil;
import com.me.dsp.casb.op.component.embertable.ck.CkEmberUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbAppBannedRest {
    /**
     * Volatile, so the unlocked null check never sees a partly constructed object; the locked
     * second check keeps creation to one instance.
     */
    private volatile static CasbAppBannedRest instance = null;
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public CasbAppBannedRest() {
    }

    public static CasbAppBannedRest getInstance() {
        if (instance == null) {
            synchronized (CasbAppBannedRest.class) {
                if (instance == null) {
                    instance = new CasbAppBannedRest();
                }
            }
        }
        return instance;
    }

    public void getBSList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            // Putting the null that opt returns for a missing navigationObject removes
            // PAGE_CRITERIA rather than storing null.
            requestJSON.put("PAGE_CRITERIA", requestJSON.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_6");
            // A missing or non-Long table id fails this cast and is handled by the catch block.
            EmberTable et = new EmberTable((Long) tableID, requestJSON);
            HashMap returnListMap = et.getEmberTableDataFormat();
            CkEmberUtil.setSearchValue(et, returnListMap);
            // Categories are added after search values, into the same map that is serialized
            // below.
            AppBannedEmberUtil.getInstance().getCategoriesForUI(returnListMap, et);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - getBSList - Exception : ", ex);
        }
    }

    public void getReviewedData(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            requestJSON.put("PAGE_CRITERIA", requestJSON.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_5");
            EmberTable et = new EmberTable((Long) tableID, requestJSON);
            JSONObject resultJSON = AppBannedEmberUtil.getInstance().getReviewStatus(et);
            // A missing REVIEW_STATUS makes get throw, ending in the catch block.
            String result = resultJSON.get("REVIEW_STATUS").toString();
            // Checks use contains, so completed anywhere in the status wins first, then failure
            // with its FAILURE_REASON, and any other status is sent as RUNNING.
            if (result.contains("completed")) {
                HashMap returnListMap = et.getEmberTableDataFormat();
                CkEmberUtil.setSearchValue(et, returnListMap);
                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
            } else {
                if(result.contains("failure")){
                    JsonResponse.getInstance().sendResponse(response, CasbClientUtils.getFailureAlertJSON("Operation failed : "+resultJSON.get("FAILURE_REASON").toString(), null).toString());
                }else{
                    JsonResponse.getInstance().sendResponse(response, CasbClientUtils.getFailureAlertJSON("RUNNING", null).toString());
                }
            }
        } catch (Exception ex) {
            // Logged at INFO; the method then returns without writing from here.
            LOGGER.log(Level.INFO, "Casb - getReviewedData - Exception : ", ex);
        }
    }
}
