/*
 * Reports product build information as JSON. It reads the plain "operation" parameter and writes
 * directly to the servlet response instead of going through ClientRequestHandler.
 * validatePPMCompatibility compares a supplied build number with the server's, and getBuildDetails
 * returns the product name, version and build. Any other or missing operation writes the empty
 * object "{}".
 */
package com.calvodex.ela.webclient.ember.servlet.config.product;

import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings ("serial")
public class GetVersionNumber extends HttpServlet{
    private static Logger logger = Logger.getLogger(GetVersionNumber.class.getName());
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject responseObject = new JSONObject();
        try {
            String operation;
            try {
                operation = request.getParameter("operation");
                Properties productDetails = CommonUtil.getProductDetails();
                String serverBuildNumber = productDetails.getProperty("product.build_number");
                if (operation != null && operation.equals("validatePPMCompatibility")) {
                    String ppmBuildNumber = request.getParameter("ppmBuildNumber");
                    // The comparison is numeric. With a server build of 5210, a ppmBuildNumber of
                    // 5200 gives true and 5300 gives false. A non-numeric value throws
                    // NumberFormatException into the inner catch, and "{}" is written.
                    if (ppmBuildNumber != null && (Integer.valueOf(ppmBuildNumber) <= Integer.valueOf(serverBuildNumber))) {
                        responseObject.put("isPPMCompatible", true);
                    } else {
                        responseObject.put("isPPMCompatible", false);
                    }
                    // This is logged only for the compatibility check, after the result has been
                    // stored.
                    logger.log(Level.INFO, "PPM Compatibility Check - Admin Server build is {0} and PPM applied in DS is {1} ", new Object[] {serverBuildNumber, ppmBuildNumber});
                }
                else if (operation != null && operation.equals("getBuildDetails")) {
                    responseObject.put("PRODUCT_NAME", productDetails.getProperty("product.name"));
                    responseObject.put("PRODUCT_VERSION", productDetails.getProperty("product.version"));
                    responseObject.put("BUILD_NUMBER", serverBuildNumber);
                }
            } catch (Exception e) {
                // A lookup failure is only logged, and the code continues so a response is still
                // written.
                logger.info("Exception while fetching product version number");
            }
            response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
            PrintWriter out=response.getWriter();
            out.println(responseObject);
            out.flush();
        } catch (Exception e) {
            // This is reached only if setting the content type or writing the output fails.
            logger.info("Exception while writing response");
        }
    }
}
