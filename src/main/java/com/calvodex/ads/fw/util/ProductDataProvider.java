package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.security.CipherUtil;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data a product hands the framework. The product's subclass is configured as
 * PRODUCT_DATA_PROVIDER; these are the defaults.
 */
public class ProductDataProvider {

    /**
     * Whether this is the first start after the installation: no build has been recorded yet.
     */
    public boolean isColdStart() {
        return CommonUtil.getProductParamValue("PRODUCT_BUILD_NO") == null;
    }

    /**
     * Replaces the framework's secret key, so that secrets stored from now on use a new one.
     */
    public void regenerateADSSecretKeys() throws Exception {
        CipherUtil.regenerateKey();
    }

    public boolean isAccessRestricted(String loginName, String domainName) {
        return false;
    }

    /**
     * Whether the database can be backed up by the product: only the bundled PostgreSQL can.
     */
    public JSONObject isDBSupported() {
        return new JSONObject().put("DB_SUPPORTED", "postgres".equals(CommonUtil.getDBServerName()));
    }

    public Properties getAdditionalRestAPIParams(Long productId, Long apiId) {
        return new Properties();
    }

    public boolean isAnyProductIntegrated() {
        return CommonUtil.isAnyProductIntegrated();
    }

    public JSONArray addAdditionalLicensePropertyOptions() {
        return new JSONArray();
    }

    public void generateNewLicenseRequestParams(JSONObject requestJSON, int clientID) throws Exception {
    }

    public boolean isAuthorizedSSOTicket(Long userId, Long productId) {
        return false;
    }
}
