package com.calvodex.ads.fw.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /servlet/UpdateProductDetails: called by another product to add, update or remove its
 * integration with this one. Request parameters: INTEGRATED_PRODUCT_NAME (the calling product),
 * UPDATE_TYPE (add, save, update or remove; default add), PROTOCOL, HOST, PORT, CONTEXT and, except
 * for remove, EVENTS (the caller's existing DB sync events, applied here).
 * <p>
 * The response text is "Success", or "Failed" when the product is unknown or the update fails.
 */
public class UpdateProductDetails extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static final Logger out = Logger.getLogger("ADSLogger"); //No I18N

    protected static final String SUCCESS = "Success"; //No I18N
    protected static final String FAILED = "Failed"; //No I18N

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String result = FAILED;
        try {
            String productName = request.getParameter("INTEGRATED_PRODUCT_NAME");
            String updateType = request.getParameter("UPDATE_TYPE");
            updateType = updateType == null ? "add" : updateType; //No I18N
            Long productId = productName == null ? null : CommonUtil.getProductId(productName);
            if (productId == null) {
                out.log(Level.WARNING, "UpdateProductDetails: unknown product {0}", productName); //No I18N
            } else if (updateType.equalsIgnoreCase("remove")) {
                removeProductIntegration(productName);
                result = SUCCESS;
            } else {
                JSONObject settings = new JSONObject();
                settings.put("PRODUCT_ID", productId);
                settings.put("HOST", getReachableHostName(request));
                settings.put("PORT", Integer.parseInt(request.getParameter("PORT")));
                settings.put("PROTOCOL", request.getParameter("PROTOCOL"));
                settings.put("CONTEXT", request.getParameter("CONTEXT") == null ? "" : request.getParameter("CONTEXT"));
                settings.put("IS_INTEGRATED", true);
                JumpToHandler.updateSettings(settings);
                DBSyncModulesContainer.addNewSubscriber(productId);
                DBSyncModulesContainer.addNewDistributor(productId);
                applyEvents(request.getParameter("EVENTS"));
                result = SUCCESS;
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "UpdateProductDetails failed", e); //No I18N
        }
        CommonUtil.setResponseText(response, result);
    }

    /**
     * Removes the stored connection details and the DB sync state of the product.
     */
    public void removeProductIntegration(String productName) throws DataAccessException {
        Long productId = CommonUtil.getProductId(productName);
        ArrayList<Long> productIds = new ArrayList<Long>();
        productIds.add(productId);
        DBSyncModulesContainer.resetSubscription(productIds);
        DBSyncModulesContainer.resetDistribution(productIds);
        try {
            JumpToHandler.removeSettings(productName);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * The host under which this server reaches the calling product: its HOST parameter.
     */
    public String getReachableHostName(HttpServletRequest request) throws Exception {
        String host = request.getParameter("HOST");
        if (host == null || host.trim().isEmpty()) {
            throw new Exception("HOST parameter missing"); //No I18N
        }
        return host;
    }

    /**
     * Applies the rows of the caller's existing DB sync events (a JSON array; "%26" stands for "&").
     */
    protected void applyEvents(String eventsParam) {
        if (eventsParam == null || eventsParam.trim().isEmpty()) {
            return;
        }
        JSONArray events = new JSONArray(eventsParam.replace("%26", "&"));
        ExecutorImpl executor = DBSyncModulesContainer.getExecutor();
        for (int i = 0; i < events.length(); i++) {
            JSONArray rows = events.getJSONObject(i).optJSONArray("ROWS");
            for (int j = 0; rows != null && j < rows.length(); j++) {
                String status = executor.execute(rows.getJSONObject(j));
                if (!"success".equalsIgnoreCase(status)) {
                    out.log(Level.INFO, "UpdateProductDetails: event row not applied: {0}", status); //No I18N
                }
            }
        }
    }
}
