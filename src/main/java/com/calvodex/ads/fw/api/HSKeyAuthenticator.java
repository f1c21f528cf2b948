package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HSKEY_AUTHENTICATOR API of this product (ADSProductAPIs): a server that received a call
 * carrying a HANDSHAKE_KEY posts the key back here, to the server it claims to come from, which
 * answers "SUCCESS" when the key is its own ({@link RestAPIKey}) and "FAILURE" otherwise.
 */
public class HSKeyAuthenticator extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(HSKeyAuthenticator.class.getName());

    /**
     * Whether one of the products integrated with this one (ADSProductDetails, IS_INTEGRATED)
     * owns the key: it is posted to each product's URL at the path of this product's
     * HSKEY_AUTHENTICATOR API, and a "SUCCESS" answer accepts it.
     */
    public static boolean isIntegratedProductKey(String key) {
        String path = RestAPIUtil.getAPIDetails(CommonUtil.getProductId(), "HSKEY_AUTHENTICATOR").optString("API_URL", null);
        if (key == null || path == null) {
            return false;
        }
        try {
            Iterator<?> rows = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), Boolean.TRUE, 0)).getRows("ADSProductDetails");
            while (rows.hasNext()) {
                String productURL = CommonUtil.getProductURL((Long) ((Row) rows.next()).get("PRODUCT_ID"));
                Properties params = new Properties();
                params.put("HANDSHAKE_KEY", key);
                RestAPI api = new RestAPI();
                try {
                    api.execute(new StringBuilder(productURL).append(path), params);
                } catch (ServletException e) {
                    continue;
                }
                if (api.isResponseAvailable() && "SUCCESS".equalsIgnoreCase(api.getResponseText().trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Handshake key could not be checked with the integrated products", e);
        }
        return false;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String key = request.getParameter("HANDSHAKE_KEY");
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(key != null && key.equals(RestAPIKey.getKey()) ? "SUCCESS" : "FAILURE");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
