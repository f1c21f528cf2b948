/*
 * Keeps the retention days for audit and upload data in CasbSystemParams and drops gateway tables
 * that are older than those limits. getData and saveData read and write the two parameters.
 * purgeData walks the configured gateways and, for each one's audit and upload repositories, looks
 * up the time-sliced tables in DspMetaTable that have passed their limit, drops them and then
 * removes their metadata rows. It is used through one shared, lazily created instance.
 */
package com.me.dsp.casb.op.component.config.retention;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Retention of the gateways' data: the number of days audit data (AUDIT_DATA_PURGE) and upload
 * data (UPLOAD_DATA_PURGE) are kept, and the purge of the gateways' time-sliced tables (listed in
 * DspMetaTable, END_TIME in seconds) that ended before that.
 */
public class RetentionManager {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Both getData and saveData use this list, so they cover the same two parameters in the same
     * order.
     */
    private static final CasbSystemParams[] RETENTION_PARAMS = {CasbSystemParams.AUDIT_DATA_PURGE, CasbSystemParams.UPLOAD_DATA_PURGE};
    /**
     * Volatile, together with the locked second null check in getInstance, so that at most one
     * instance is created and every thread sees it fully built.
     */
    private static volatile RetentionManager instance;

    public static RetentionManager getInstance() {
        if (instance == null) {
            synchronized (RetentionManager.class) {
                if (instance == null) {
                    instance = new RetentionManager();
                }
            }
        }
        return instance;
    }

    /** The retention days by parameter name; a parameter without a value is left out. */
    public JSONObject getData() throws Exception {
        JSONObject data = new JSONObject();
        for (CasbSystemParams param : RETENTION_PARAMS) {
            String days = CasbCommonUtils.getSysParams(param, Boolean.FALSE);
            if (days != null) {
                // A stored value that is not a whole number makes parseInt throw, and the whole
                // call fails.
                data.put(param.name(), Integer.parseInt(days));
            }
        }
        return data;
    }

    /** Saves the retention days given; each must be a whole number of at least one day. */
    public void saveData(JSONObject inputJson) throws Exception {
        for (CasbSystemParams param : RETENTION_PARAMS) {
            // A parameter missing from the input keeps its current value.
            if (!inputJson.has(param.name())) {
                continue;
            }
            // The value may arrive as a number or as a string and is trimmed, so " 30" gives 30,
            // while "7.5" or "abc" throws NumberFormatException.
            int days = Integer.parseInt(inputJson.get(param.name()).toString().trim());
            // Parameters are handled in order, so when the second value is rejected the first has
            // already been saved.
            if (days < 1) {
                throw new IllegalArgumentException("Retention of " + param.name() + " must be at least one day");
            }
            // A parameter with no stored value gets a new row; one that already has a value is
            // updated in place.
            if (CasbCommonUtils.getSysParams(param, Boolean.FALSE) == null) {
                Row row = new Row("CasbSystemParams");
                row.set("PARAM_NAME", param.name());
                row.set("PARAM_VALUE", Integer.toString(days));
                DataObject dataObject = new WritableDataObject();
                dataObject.addRow(row);
                DBUtils.getPersistence().add(dataObject);
            } else {
                CasbCommonUtils.updateSysParams(param, days);
            }
        }
    }

    /** Drops, for every configured gateway, the audit and upload tables past their retention. */
    public void purgeData() {
        // An exception from any gateway ends the loop and is only logged, so later gateways are
        // not purged in that run.
        try {
            for (WebGateway gateway : WebGatewayManager.getConfiguredServersList()) {
                purge(gateway.getRepositoryName(), CasbSystemParams.AUDIT_DATA_PURGE);
                purge(gateway.getFileUploadRepositoryName(), CasbSystemParams.UPLOAD_DATA_PURGE);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    private void purge(String tableName, CasbSystemParams param) throws Exception {
        // With no retention value set, nothing is purged for that table.
        String days = CasbCommonUtils.getSysParams(param, Boolean.FALSE);
        if (days == null) {
            return;
        }
        // END_TIME is in seconds, so the cutoff is the current time in seconds minus days times
        // 86,400; for 30 days that subtracts 2,592,000.
        long olderThan = System.currentTimeMillis() / 1000L - Long.parseLong(days) * 24L * 3600L;
        Persistence persistence = DBUtils.getPersistence();
        // The rows are selected by the repository's TABLE_NAME together with two END_TIME tests,
        // one against the cutoff and one against zero.
        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0)
                .and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), olderThan, 7))
                .and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), 0L, 5));
        DataObject metaRows = persistence.get("DspMetaTable", criteria);
        Iterator<Row> rows = metaRows.getRows("DspMetaTable");
        while (rows.hasNext()) {
            String lookupTable = (String) rows.next().get("LOOKUP_TABLENAME");
            // Each matching lookup table is dropped before the metadata is deleted; if a drop
            // throws, the delete below is not reached and the rows stay listed.
            persistence.dropTable(lookupTable);
            LOGGER.log(Level.INFO, "Casb - purged {0} of {1}", new Object[]{lookupTable, tableName});
        }
        // Deleting with the same criteria removes exactly the metadata rows whose tables were just
        // dropped.
        persistence.delete(criteria);
    }
}
