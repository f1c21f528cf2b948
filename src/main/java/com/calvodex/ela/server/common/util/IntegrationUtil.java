/*
 * Decides whether a named product is activated by checking three sources in turn: an in-memory
 * cache of positive answers, the SystemConfigurations table, and a REST call to Log360. Each
 * product name maps to a configuration key IS_<TAG_NAME>_ACTIVATED. The tag comes from the
 * ADSProducts table and is cached in productVsActivationKey. When the API answers true, that
 * answer is written to the table and to productsActivationStatusCache, so later calls for the
 * product stop at the cache. False answers are never cached and are checked again on every call.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationUtil {
    /**
     * The persistence handle is fetched once at class load and shared by all lookups.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();
    private static final Logger LOGGER = Logger.getLogger(IntegrationUtil.class.getName());
    private static final String ACTIVATION_KEY_PREFIX = "IS_";
    private static final String ACTIVATION_KEY_SUFFIX = "_ACTIVATED";
    /**
     * Maps a product name to its configuration key, filled lazily by getActivationStatusFromDB.
     */
    private static Cache<String, String> productVsActivationKey = new Cache<>();

    /**
     * Note: this cache is only to store the true value. Based on this cache value,
     * the caller of this method will consume the product service.
     */
    private static Cache<String, Boolean> productsActivationStatusCache = new Cache<>();

    /**
     * @param productName Product name whether the product is activated or not.
     * @return activation status of the provided productName.
     * @throws JSONException     exception while dealing JSONArray
     * @throws DataAccessException exception while fetching activation details from DB
     */
    public static boolean isProductActivated(String productName) throws JSONException, DataAccessException {
        //Any subsequent try will access from cache.
        if (productsActivationStatusCache.containsKey(productName)) {
            return productsActivationStatusCache.get(productName);
        }
        // Without Log360 integration the result is false, unless the cache already holds true for
        // this product.
        if (CommonUtil.isLog360Integrated()) {
            return getActivationStatusFromDB(productName);
        }
        return false;
    }

    public static boolean fetchProductActivationStatusFromAPI(String productName) {
        try {
            RestAPI restAPI = new RestAPI();
            Properties restAPIRequestParams = new Properties();
            restAPIRequestParams.setProperty("ACTION", "IS_ACTIVATED");
            restAPIRequestParams.setProperty("PRODUCT_NAME_TO_VERIFY", productName);
            // Asks the PRODUCT_INTEGRATION_INFO API of the Log360 product whether the named
            // product is activated.
            restAPI.execute(RestAPIUtil.getAPIId(com.calvodex.ads.fw.util.CommonUtil.getProductId("CalvoDex Log360"), "PRODUCT_INTEGRATION_INFO"), restAPIRequestParams);
            JSONObject responseObject = restAPI.getResponseJSON();
            responseObject.put("IS_LOG360_CONNECTED", true);
            // A response without IS_ACTIVATED counts as not activated.
            boolean isActivationStatus = responseObject.optBoolean("IS_ACTIVATED", false);
            if(!isActivationStatus)
            {
                return false;
            }
            // The key comes from productVsActivationKey, which getActivationStatusFromDB fills
            // before it calls here. Only the value "true" is ever stored.
            ITSFCommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations", productVsActivationKey.get(productName), String.valueOf(isActivationStatus));
            productsActivationStatusCache.put(productName, isActivationStatus);
            return isActivationStatus;
        } catch (Exception e) {
            LOGGER.info("Log360 Unavailable");
            return false;
        }
    }

    /**
     * @param productName Product name whether the product is activated or not.
     * @return activation status of the provided productName.
     */
    public static boolean getActivationStatusFromDB(String productName) {
        try{
            String activationKey="";
            String tagName ="";
            // The key is built only when it is missing, null or empty. For example, tag name SIEM
            // gives the key IS_SIEM_ACTIVATED.
            if(!productVsActivationKey.containsKey(productName) || productVsActivationKey.get(productName) == null || productVsActivationKey.get(productName).isEmpty())
            {
                Criteria productNameCriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
                DataObject dataObject = PERSISTENCE.get("ADSProducts",productNameCriteria);
                tagName = (String) dataObject.getFirstRow("ADSProducts").get("TAG_NAME");
                activationKey = ACTIVATION_KEY_PREFIX + tagName + ACTIVATION_KEY_SUFFIX;
                productVsActivationKey.put(productName,activationKey);
            }
            String activationKeyStatus = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",productVsActivationKey.get(productName));
            // Any stored value other than the literal "false" counts as activated. A null or
            // "false" value falls through to the API.
            if(activationKeyStatus != null && !activationKeyStatus.equals("false"))
            {
                return true;
            }
            return fetchProductActivationStatusFromAPI(productName);
        }catch (Exception e)
        {
            LOGGER.info("Exception in fetching the activation status");
            return false;
        }
    }
}
