package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The features a product has switched on, rows of ADSFeatures (PRODUCT_ID, FEATURE_NAME,
 * IS_ENABLED, DB_SYNC_MODULE_NAME, IS_DB_SYNC_ENABLED). A feature an integrated product enables
 * for this one is kept under that product's id.
 */
public class FeatureUtil {

    private static final Logger LOGGER = Logger.getLogger(FeatureUtil.class.getName());
    private static final String TABLE = "ADSFeatures";

    private static Criteria featureCriteria(Long productId, String featureName) {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        return featureName == null ? criteria : criteria.and(new Criteria(Column.getColumn(TABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL));
    }

    private static JSONObject toJSON(Row row) {
        JSONObject feature = new JSONObject();
        feature.put("FEATURE_NAME", row.get("FEATURE_NAME"));
        feature.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
        feature.put("DB_SYNC_MODULE_NAME", row.get("DB_SYNC_MODULE_NAME") == null ? JSONObject.NULL : row.get("DB_SYNC_MODULE_NAME"));
        feature.put("IS_DB_SYNC_ENABLED", Boolean.TRUE.equals(row.get("IS_DB_SYNC_ENABLED")));
        return feature;
    }

    /**
     * The feature of this product, null when it has none of that name.
     */
    public static JSONObject getFeatureDetails(String featureName) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, featureCriteria(CommonUtil.getProductId(), featureName));
            return dataObject.isEmpty() ? null : toJSON(dataObject.getFirstRow(TABLE));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Feature " + featureName + " could not be read", e);
            return null;
        }
    }

    /**
     * All features of this product and those integrated products set for it, name to details.
     */
    public static JSONObject getFeatures() {
        JSONObject features = new JSONObject();
        try {
            Iterator rows = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null).getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                features.put((String) row.get("FEATURE_NAME"), toJSON(row));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Features could not be read", e);
        }
        return features;
    }

    public static boolean isFeatureEnabled(String featureName) {
        return isFeatureEnabled(CommonUtil.getProductId(), featureName);
    }

    public static boolean isFeatureEnabled(Long productId, String featureName) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, featureCriteria(productId, featureName));
            return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstRow(TABLE).get("IS_ENABLED"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Feature " + featureName + " could not be read", e);
            return false;
        }
    }

    /**
     * Switches a feature of this product on or off.
     *
     * @throws BaseStatusCode FAILED when the feature cannot be stored
     */
    public static void setProductFeatureStatus(String featureName, Boolean isEnabled) throws BaseStatusCode {
        try {
            storeFeatureDetails(CommonUtil.getProductId(), featureName, isEnabled, null, null);
        } catch (DataAccessException e) {
            throw failed("Feature " + featureName + " could not be stored", e);
        }
    }

    /**
     * Stores the feature of the product; a null value leaves the stored one as it is. A database
     * failure is logged and thrown as an IllegalStateException.
     *
     * @param fromSync true when the change comes from the product that owns the feature
     */
    public static void setFeatureDetails(Long productId, String featureName, Boolean isEnabled, String dbSyncModuleName,
            Boolean isDBSyncEnabled, boolean... fromSync) {
        try {
            storeFeatureDetails(productId, featureName, isEnabled, dbSyncModuleName, isDBSyncEnabled);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Feature " + featureName + " of product " + productId + " could not be stored", e);
            throw new IllegalStateException("Feature " + featureName + " could not be stored: " + e.getMessage(), e);
        }
    }

    private static void storeFeatureDetails(Long productId, String featureName, Boolean isEnabled, String dbSyncModuleName,
            Boolean isDBSyncEnabled) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, featureCriteria(productId, featureName));
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        row.set("PRODUCT_ID", productId);
        row.set("FEATURE_NAME", featureName);
        if (isEnabled != null) {
            row.set("IS_ENABLED", isEnabled);
        }
        if (dbSyncModuleName != null) {
            row.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
        }
        if (isDBSyncEnabled != null) {
            row.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
        }
        if (isNew) {
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } else {
            dataObject.updateRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        }
    }

    /**
     * Removes the features integrated products had set for this one.
     *
     * @throws BaseStatusCode FAILED when they cannot be removed
     */
    public static void resetProductFeatures() throws BaseStatusCode {
        Long productId = CommonUtil.getProductId();
        Criteria others = productId == null ? null : new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), productId, QueryConstants.NOT_EQUAL);
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(TABLE);
            if (others != null) {
                deleteQuery.setCriteria(others);
            }
            DBHandler.getPersistenceObject().delete(deleteQuery);
        } catch (DataAccessException e) {
            throw failed("Features of integrated products could not be removed", e);
        }
    }

    private static BaseStatusCode failed(String message, DataAccessException cause) {
        LOGGER.log(Level.SEVERE, message, cause);
        BaseStatusCode status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, message);
        status.initCause(cause);
        return status;
    }
}
