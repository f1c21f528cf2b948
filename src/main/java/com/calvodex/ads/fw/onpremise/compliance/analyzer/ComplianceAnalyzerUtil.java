/*
 * Looks up the product's compliance handler, registered in the object factory under
 * COMPLIANCE_DATA_HANDLER, and asks it for the risk posture page parameters. A missing handler or
 * any failure gives null.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceAnalyzerUtil {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerUtil.class.getName());

    /**
     * What the product's compliance handler gives for opening the risk posture page, or null.
     */
    public static JSONObject getRiskPostureRedirectionParams() {
        try {
            // If the object registered under that key is of another type, the cast throws, and the
            // catch below turns that into the same null as a missing handler.
            ComplianceDataHandler handler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER");
            return handler == null ? null : handler.getRiskPostureRedirectionParams();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Risk posture parameters not available", e);
            return null;
        }
    }
}
