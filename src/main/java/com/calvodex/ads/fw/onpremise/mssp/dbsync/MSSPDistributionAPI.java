/*
 * Servlet endpoints for MSSP sync. fetchEvents resolves the requesting product, may force-publish
 * modules, and writes the MSSP distributor's filtered events as a JSON array. synchronizeNow
 * resolves the product the same way and writes the array from
 * MSSPDistributionHandler.synchronizeDB; when not running as MSSP, it hands the request to the
 * base API. Both methods write their output straight to the response and return null. A single
 * lazily created instance is shared through getInstance.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DistributionAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class MSSPDistributionAPI extends DistributionAPI {

    protected static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile MSSPDistributionAPI instance = null;

    public static DistributionAPI getInstance(){
        if(instance == null) {
            synchronized (MSSPDistributionAPI.class) {
                if(instance == null) {
                    instance = new MSSPDistributionAPI();
                }
            }
        }
        return instance;
    }

    public String fetchEvents(HttpServletRequest request, HttpServletResponse response){
        try {
            String productName = request.getParameter("PRODUCT_NAME");
            String lastEventId = request.getParameter("LAST_EVENT_ID");
            String forcePublish = request.getParameter("FORCE_PUBLISH");
            String sequenceNo = request.getParameter("SEQUENCE_ID");
            String requiredModules = request.getParameter(MSSPDBSyncConstants.MODULE_FILTER.REQUIRED_MODULES);

            // SEQUENCE_ID wins over PRODUCT_NAME when both are sent.
            Long productId = sequenceNo == null ? CommonUtil.getProductId(productName) : CommonUtil.getProductIdBySequenceNo(sequenceNo);
            // A missing or invalid value gives null, and an empty array gives an empty list, and
            // either means no module filter; for example ["A","B"] keeps only rows whose
            // MODULE_NAME is A or B.
            List<String> moduleList = requiredModules == null || !JSONUtil.isJSONValid(requiredModules) ? null : Arrays.asList(JSONUtil.getStringArray(new JSONArray(requiredModules)));
            // The match ignores case, so "TRUE" also forces publishing.
            if(forcePublish!=null && forcePublish.equalsIgnoreCase("true")){
                DBSyncModulesContainer.forcePublishModules();
            }

            MSSPDistributor distributor = MSSPDBSyncUtil.getDistributor();
            // Without a distributor the client receives an empty JSON array.
            JSONArray toBeDistributedEvents = distributor != null ? distributor.fetchAndFilterEvents(productId, lastEventId, moduleList) : new JSONArray();
            response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());

            // This writer shadows the static logger only inside the try block, so the catch below
            // still logs through the logger.
            PrintWriter out = response.getWriter();
            out.println(toBeDistributedEvents);
            out.flush();
        } catch (Exception e){
            // Failures are only logged, so the client may get an empty or partial response.
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String synchronizeNow(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Outside MSSP mode the whole request goes to the instance returned by
            // DistributionAPI.getInstance.
            if (!CommonUtil.isMSSP()) {
                return DistributionAPI.getInstance().synchronizeNow(request, response);
            }
            String productName = request.getParameter("PRODUCT_NAME");
            String sequenceNo = request.getParameter("SEQUENCE_ID");

            Long productId = sequenceNo == null ? CommonUtil.getProductId(productName) : CommonUtil.getProductIdBySequenceNo(sequenceNo);
            JSONArray result = MSSPDistributionHandler.synchronizeDB(productId);
            response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());

            PrintWriter out = response.getWriter();
            out.println(result.toString());
            out.flush();

        } catch (Exception e) {
            // On failure it sends the exception message as plain text, and if even that write
            // fails, it logs the original exception.
            try {
                response.setContentType(ResponseType.APPLICATIONTEXT.getResponseType());

                PrintWriter out = response.getWriter();
                out.println(e.getMessage());
                out.flush();
            } catch (Exception ex){
                out.log(Level.INFO, " ", e);
            }
            out.log(Level.INFO, " ", e);
        }
        return null;
    }
}
