/*
 * Queries the component and device-status tables by product id through the shared persistence
 * layer. Every method catches its own exceptions and logs them: the boolean checks then answer
 * false, and getChildComponents returns whatever it has collected. ofProduct builds the PRODUCT_ID
 * criterion that all three queries start from.
 */
package com.calvodex.log360.server.devicemanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The components of the integrated products (ADSProductComponents: COMPONENT_ID, PRODUCT_ID,
 * COMPONENT_NAME) and the allocation state of their devices (LOG360DeviceStatus: PRODUCT_ID,
 * COMPONENT_ID, DEVICE_NAME, STATUS, REASON).
 */
public class DeviceManagementUtil {

    private static final Logger LOGGER = Logger.getLogger(DeviceManagementUtil.class.getName());
    static final String COMPONENTS = "ADSProductComponents";
    static final String DEVICE_STATUS = "LOG360DeviceStatus";
    static final String FAILED = "Failed";

    private static Criteria ofProduct(String table, long productId) {
        return new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    }

    public static boolean hasChildComponents(long productId) {
        try {
            return !CommonUtil.getPersistence().get(COMPONENTS, ofProduct(COMPONENTS, productId)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Components of product " + productId + " could not be read", e);
            return false;
        }
    }

    /**
     * Whether a device of the product failed to be allocated.
     */
    public static boolean deviceStatusHasErrors(long productId) {
        try {
            // Only rows whose STATUS is exactly "Failed" count, so a product with no failed
            // devices, or whose table could not be read, gives false.
            return !CommonUtil.getPersistence().get(DEVICE_STATUS, ofProduct(DEVICE_STATUS, productId)
                    .and(new Criteria(Column.getColumn(DEVICE_STATUS, "STATUS"), FAILED, QueryConstants.EQUAL))).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Device status of product " + productId + " could not be read", e);
            return false;
        }
    }

    /**
     * The product's components: {"COMPONENTS": [...]}, each {SERVER_VALUE: id, CLIENT_VALUE:
     * name} for a selection list (asOptions), else {COMPONENT_ID, COMPONENT_NAME}; names are
     * resource keys, translated with the bundle.
     */
    public static JSONObject getChildComponents(Long productId, boolean asOptions, ADSResourceBundle rb) {
        JSONArray components = new JSONArray();
        try {
            // With a null product id, no query runs and the result holds an empty COMPONENTS
            // array.
            if (productId != null) {
                for (Iterator<?> rows = CommonUtil.getPersistence().get(COMPONENTS, ofProduct(COMPONENTS, productId)).getRows(COMPONENTS); rows.hasNext();) {
                    Row row = (Row) rows.next();
                    // A missing COMPONENT_NAME becomes the text "null" through String.valueOf.
                    String name = String.valueOf(row.get("COMPONENT_NAME"));
                    // With no bundle, the raw resource key is shown as the name.
                    String displayName = rb == null ? name : rb.getString(name);
                    components.put(asOptions ? new JSONObject().put("SERVER_VALUE", row.get("COMPONENT_ID")).put("CLIENT_VALUE", displayName)
                            : new JSONObject().put("COMPONENT_ID", row.get("COMPONENT_ID")).put("COMPONENT_NAME", displayName));
                }
            }
        } catch (Exception e) {
            // A failure while iterating keeps the components that were added before it.
            LOGGER.log(Level.SEVERE, "Components of product " + productId + " could not be read", e);
        }
        // JSONObject.NULL is used here because putting a plain null would leave the PRODUCT_ID key
        // out.
        return new JSONObject().put("COMPONENTS", components).put("PRODUCT_ID", productId == null ? JSONObject.NULL : productId);
    }
}
