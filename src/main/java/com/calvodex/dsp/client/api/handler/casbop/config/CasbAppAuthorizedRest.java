/*
 * Servlet handlers that serve a paged, searchable table of authorized apps to the UI. Both
 * handlers read the request body as JSON, copy its navigationObject into PAGE_CRITERIA, look up
 * the table id stored under casb_5 and build an EmberTable from these. getASList returns the table
 * rows with search values and categories added to the map. getReviewedData first asks
 * AppAuthorizedEmberUtil for the review status and returns rows only once that status mentions
 * completed. Callers share one instance obtained through getInstance.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.aa.AppAuthorizedEmberUtil;
import com.me.dsp.casb.op.component.embertable.ck.CkEmberUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbAppAuthorizedRest {
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * built object; the second check inside the lock stops two racing threads from each creating
     * one.
     */
    private volatile static CasbAppAuthorizedRest instance = null;
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public CasbAppAuthorizedRest() {
    }

    public static CasbAppAuthorizedRest getInstance() {
        if (instance == null) {
            synchronized (CasbAppAuthorizedRest.class) {
                if (instance == null) {
                    instance = new CasbAppAuthorizedRest();
                }
            }
        }
        return instance;
    }

    public void getASList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            // Paging arrives under navigationObject and is copied to PAGE_CRITERIA, the key the
            // table is built from; opt yields null when the key is absent, and putting null
            // removes PAGE_CRITERIA.
            requestJSON.put("PAGE_CRITERIA",requestJSON.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_5");
            // The lookup result is cast to Long, so a missing or non-Long id throws here and ends
            // in the catch block.
            EmberTable et = new EmberTable((Long) tableID, requestJSON);
            HashMap returnListMap = et.getEmberTableDataFormat();
            // Search values and then categories are written into the same map before it is
            // serialized, so both travel in the one reply.
            CkEmberUtil.setSearchValue(et, returnListMap);
            AppAuthorizedEmberUtil.getInstance().getCategoriesForUI(returnListMap, et);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            // Errors are logged at INFO and the method returns normally, with nothing written from
            // this block.
            LOGGER.log(Level.INFO, "Casb - getASList - Exception : ", ex);
        }
    }

    public void getReviewedData(HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            requestJSON.put("PAGE_CRITERIA",requestJSON.opt("navigationObject"));
            Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_5");
            EmberTable et = new EmberTable((Long) tableID, requestJSON);
            JSONObject resultJSON = AppAuthorizedEmberUtil.getInstance().getReviewStatus(et);
            // get throws when REVIEW_STATUS is absent, which also lands in the catch below.
            String result = resultJSON.get("REVIEW_STATUS").toString();
            // The status is matched with contains: any text holding completed returns the rows,
            // text holding failure sends the stored FAILURE_REASON, and anything else is reported
            // as RUNNING in the failure alert shape.
            if(result.contains("completed")){
                HashMap returnListMap = et.getEmberTableDataFormat();
                CkEmberUtil.setSearchValue(et, returnListMap);
                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
            }else {
                if (result.contains("failure")) {
                    JsonResponse.getInstance().sendResponse(response, CasbClientUtils.getFailureAlertJSON("Operation failed : " + resultJSON.get("FAILURE_REASON").toString(), null).toString());
                } else {
                    JsonResponse.getInstance().sendResponse(response, CasbClientUtils.getFailureAlertJSON("RUNNING", null).toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - getReviewedData - Exception : ", ex);
        }
    }
}
