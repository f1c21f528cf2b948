/*
 * Handles persistence for the ADS product rows behind MSSP clients: it inserts, updates and
 * deletes ADSProducts rows and links a client product to the ADS product. It also checks that
 * sequence numbers are unique and maps update types to success message keys. Each write builds
 * Criteria or Row objects and goes through the persistence returned by CommonUtil.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSPIntegrationUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns false only when the lookup succeeds and finds an ADSProductDetails row with the same
     * SEQUENCE_ID; for updates, a PRODUCT_ID condition is added to the match. Any exception, such
     * as a missing PRODUCT_ID, is logged and counts as valid.
     */
    public static boolean hasValidSequenceNo(JSONObject productSettings) {
        boolean status = true;
        try {
            String seqNo = productSettings.optString("SEQUENCE_ID", null);
            Long productId = productSettings.getLong("PRODUCT_ID");
            String updateType = productSettings.getString("UPDATE_TYPE");
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), seqNo, 0);

            if (updateType.equalsIgnoreCase("update")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 1));
            }
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
            if (dataObject.isEmpty()) {
                return status;
            } else return false;
        } catch (Exception ex) {
            out.log(Level.INFO, "Error in hasValidSequenceNo ", ex.getMessage());
            return status;
        }
    }

    public static Long addADSProduct(JSONObject productSettings) throws DataAccessException, MetaDataException {
        DataObject data = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("ADSProducts");
        DataAccess.generateValues(row);
        // generateValues fills PRODUCT_ID, and the id is read here before the settings loop; this
        // captured value is what gets returned.
        long productId = (Long) row.get("PRODUCT_ID");
        List<String> columns = row.getColumns();

        // Only settings keys that name an ADSProducts column are copied, and each value goes
        // through its string form before conversion to the column's type.
        for (String col : columns) {
            if (productSettings.has(col)) {
                row.set(col, MetaDataUtil.convert(productSettings.get(col).toString(), row.getColumnType(col)));
            }
        }
        data.addRow(row);
        CommonUtil.getPersistence().update(data);
        return productId;
    }

    /**
     * Copies only the settings keys that are ADSProducts columns, then updates the row matched by
     * PRODUCT_ID. getLong throws if PRODUCT_ID was not among the copied keys.
     */
    public static void updateADSProduct(JSONObject productSettings) throws DataAccessException, MetaDataException {
        List<String> columnNames = new Row("ADSProducts").getColumns();
        JSONObject adsProductSettings = new JSONObject();

        for (String column : columnNames) {
            if (productSettings.has(column)) {
                adsProductSettings.put(column, productSettings.get(column));
            }
        }

        Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), adsProductSettings.getLong("PRODUCT_ID"), 0);
        DBUtil.updateRow("ADSProducts", criteria, adsProductSettings);
    }

    /**
     * Used both by the remove request and by the rollback of a failed save.
     */
    public static void removeADSProduct(Long productId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Records the client-to-ADS product link as one FwMSSPClientsVsADSProducts row.
     */
    public static void mapMSSPProductMapping(Long adsProductId, Long msspProductId) throws DataAccessException {
        Row row = new Row("FwMSSPClientsVsADSProducts");
        row.set("MSSP_PRODUCT_ID", msspProductId);
        row.set("ADS_PRODUCT_ID", adsProductId);
        DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
        dataobject.addRow(row);
        CommonUtil.getPersistence().update(dataobject);
    }

    public static boolean isMSSP(Long productId) {
        return FeatureUtil.isFeatureEnabled(productId,"MSSP_SUPPORT");
    }

    /**
     * The comparison ignores case, and any type other than save or update, including remove, gets
     * the generic success key.
     */
    public static String getSuccessStatus(String updateType){
        if (updateType.equalsIgnoreCase("save")){
            return "ads.admin.integration_settings.message.add_success";
        }
        if(updateType.equalsIgnoreCase("update")){
            return "ads.admin.integration_settings.message.update_success";
        }
        return "ads.admin.integration_settings.message.success";
    }

}
