/*
 * Sends usage figures to the tracker in three steps. First, each record from
 * TenantConfigurationServer.getMETrackData goes to MeTrackerUtil. Next, each record of failed
 * configurations is sent in the same way. Last, the current time is written to the SystemParams
 * row named METRACK_LAST_RUN_TIME. ensureLastRunRow creates that row before the failed data is
 * read, so the closing update has a row to change. A failure in the closing update is only logged,
 * and the figures already sent stay sent.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.Date;
import java.util.Properties;

/**
 * Sends the usage figures of the Office 365 backups to the usage tracker.
 */
public class METrackScheduler {

    /**
     * Key of the SystemParams row that holds the time of the last run; both methods look the row
     * up by this name.
     */
    private static final String LAST_RUN = "METRACK_LAST_RUN_TIME";

    /**
     * One record per organization, one per failed configuration since the last time, then the
     * time of this run is kept.
     */
    public static void updateOperationsInfo() {
        for (Properties data : TenantConfigurationServer.getMETrackData()) {
            MeTrackerUtil.updateExchangeDataToMetracker(data);
        }
        // Runs before the failed configurations are read and before the update below, which takes
        // getFirstRow of the query result and needs a row to exist.
        ensureLastRunRow();
        for (Properties data : TenantConfigurationServer.getFailedExchangeConfigData()) {
            MeTrackerUtil.updateFailedExchangeDataToMetracker(data);
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), LAST_RUN, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            Row row = dataObject.getFirstRow("SystemParams");
            // The time is kept in the text form given by DateUtil.DateToTimestamp, replacing the
            // previous value or the initial "0".
            row.set("PARAM_VALUE", DateUtil.DateToTimestamp(new Date()));
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.general.severe("Exception in METrackScheduler.updateOperationsInfo: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The first run counts every failure: the time starts as "0".
     */
    private static void ensureLastRunRow() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), LAST_RUN, QueryConstants.EQUAL);
            // The row is added only when none with this name exists, so repeated runs keep a
            // single row and never reset its stored time.
            if (CommonUtil.getPersistence().get("SystemParams", criteria).isEmpty()) {
                DataObject dataObject = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", LAST_RUN);
                row.set("PARAM_VALUE", "0");
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in METrackScheduler: " + LogWriter.getStackTrace(e));
        }
    }
}
