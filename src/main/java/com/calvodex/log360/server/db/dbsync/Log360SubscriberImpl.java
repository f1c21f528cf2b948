/*
 * Stores received sync events and clears them again. storeBatchEvents turns each event row into an
 * ADSDBSyncEvents row, plus one ADSDBSyncRowUniqueColumns row for each column that is unique for
 * its module, and gathers all of them in one DataObject that is written with a single add call.
 * deleteBatchEvents empties ADSDBSyncEvents and then sets the integration type to INTEG.
 */
package com.calvodex.log360.server.db.dbsync;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPSubscriberImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360SubscriberImpl extends MSSPSubscriberImpl {
    private static Logger out = Logger.getLogger(Log360SubscriberImpl.class.getName());
    /**
     * An exception anywhere before the final add is printed, and nothing from the batch is stored;
     * a null array stores nothing.
     */
    public void storeBatchEvents(JSONArray events) {
        try {
            out.log(Level.INFO, "calling  Log360SubscriberImpl::storeBatchEvents ");
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    JSONArray eventRows = event.getJSONArray("ROWS");
                    // Keeps only the first comma-separated part of EVENT_ID, e.g. "42,43" gives
                    // 42, and every row of the event shares that ID.
                    Long eventId = Long.parseLong(events.getJSONObject(i).optString("EVENT_ID").split(",")[0]);
                    for (int j = 0; j < eventRows.length(); j++) {
                        JSONObject eventRow = eventRows.getJSONObject(j);
                        // During an integration update, rows of the DomainComputerDetails and
                        // OuContainerGeneralDetails modules are skipped.
                        if(!(Log360Util.isIntegUpdate() && (eventRow.get("MODULE_NAME").toString().equalsIgnoreCase("DomainComputerDetails") || eventRow.get("MODULE_NAME").toString().equalsIgnoreCase("OuContainerGeneralDetails")))) {
                            Row r = new Row("ADSDBSyncEvents");
                            r.set("EVENT_ID", eventId);
                            r.set("ROW", eventRow.toString());
                            r.set("MODULE_NAME", eventRow.get("MODULE_NAME"));
                            String productTagName = eventRow.getString("PUBLISHER_PRODUCT_TAG_NAME");
                            // The product name is resolved from the publisher's tag name through
                            // the product ID.
                            String productName = CommonUtil.getProductName(CommonUtil.getProductIdByTagName(productTagName));
                            r.set("PRODUCT_NAME", productName);
                            dataobject.addRow(r);
                            List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule((String) eventRow.get("MODULE_NAME"));
                            JSONArray columns = eventRow.getJSONArray("COLUMNS");
                            for (int k = 0; k < columns.length(); k++) {
                                JSONObject column = columns.getJSONObject(k);
                                String columnName = column.optString("NAME", null);
                                if (uniqueColumnsList.contains(columnName)) {
                                    Row uniqueColumnRow = new Row("ADSDBSyncRowUniqueColumns");
                                    String value = column.optString("VALUE", null);
                                    // Links each unique-column row to its event row through the
                                    // ROW_ID read from r.
                                    uniqueColumnRow.set("ROW_ID", r.get("ROW_ID"));
                                    uniqueColumnRow.set("PARAM_NAME", columnName);
                                    uniqueColumnRow.set("PARAM_VALUE", value);
                                    dataobject.addRow(uniqueColumnRow);
                                }
                            }
                        }
                    }
                }
                CommonUtil.getPersistence().add(dataobject);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public void deleteBatchEvents() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSDBSyncEvents");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            // Runs only if the delete succeeds; a failure is logged at INFO and leaves the
            // integration type unchanged.
            Log360Util.setIntegrationType("INTEG");
        }catch(Exception e){
            out.log(Level.INFO,"Exception in deleteBatchEvents:"+e.getMessage());
        }
    }
}
