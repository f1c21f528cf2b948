/*
 * Plugs dark-web breach data into the shared log-store configuration flow. The flow validates the
 * request and fixes the collector first. includeParentConfig then ensures a format configuration
 * exists for the host and format, lets the parent build the configuration data object, and marks
 * its collection row enabled. A single instance is created on first use and reused.
 */
package com.calvodex.itsf.common.threat.analytics.breach.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreatBreachLogStoreHandler extends BaseLogStoreImpl {

    private static ThreatBreachLogStoreHandler logStore = null;
    private final static Logger LOGGER = Logger.getLogger(ThreatBreachLogStoreHandler.class.getName());

    /**
     * Creates the instance lazily on the first call and returns the same object on each later
     * call.
     */
    public static ThreatBreachLogStoreHandler getInstance() {
        if (logStore == null) {
            logStore = new ThreatBreachLogStoreHandler();
        }
        return logStore;
    }

    @Override
    public boolean configure(LogStoreInfo storeInfo) throws BaseStatusCode {
        return super.configure(storeInfo);
    }

    /**
     * The format config ID must be set before the parent call, which builds the configuration data
     * object from storeInfo. Every exception is logged and becomes status code 65535.
     */
    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            // getString throws when hostId is absent, which lands in the catch below.
            String hostId = storeInfo.getRequestInfo().getString("hostId");
            LOGGER.log(Level.INFO, "Registering logcollection for log format name: {0}, log format id: {1}", new Object[]{storeInfo.getLogFormat().getFormatName(), storeInfo.getLogFormat().getFormatID()});

            storeInfo.setFormatConfigID(checkAndRegisterFormatConfig(storeInfo.getLogFormat().getFormatID(), hostId));
            super.includeParentConfig(storeInfo);
            DataObject dobj = storeInfo.getConfigDO();
            // Only the first ELAConfiguredLogCollection row in the parent-built object is set to
            // ENABLED.
            Row row = dobj.getFirstRow("ELAConfiguredLogCollection");
            row.set("STATUS_CODE", LogCollectionStatus.ENABLED.getStatus());
            dobj.updateRow(row);
            return true;
        } catch (Exception dae) {
            LOGGER.log(Level.SEVERE, "Exception in registering LogCollection", dae);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    @Override
    protected void postConfigureAction(LogStoreInfo storeInfo) {
        super.postConfigureAction(storeInfo);
    }

    @Override
    public boolean includeConfigInfo(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        String formatName = logStoreInfo.getLogFormat().getFormatName();
        String hostId = request.optString("hostId", null);

        if (hostId != null && formatName != null) {
            return true;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean validateCollectorID(LogStoreInfo logsourceInfo) throws BaseStatusCode {
        logsourceInfo.setLogCollectorID(LCCommonDataProvider.getDefaultJDKCollectorID());
        return true;
    }


    /**
     * Gets or creates the ELAConfiguredLogFormats row for the pair (hostId, formatId). Repeated
     * calls with the same pair reuse the existing row instead of inserting a duplicate.
     */
    protected Long checkAndRegisterFormatConfig(final Long formatId, final String hostId) throws Exception {
        Long formatConfigId;
        if (!ITSFDBUtil.isValuePresent("ELAConfiguredLogFormats", new String[]{"DEVICE_ID", "FORMAT_ID"}, new String[]{hostId, String.valueOf(formatId)})) {
            DataObject configDO = new WritableDataObject();
            Row formatRegistration = new Row("ELAConfiguredLogFormats");
            formatRegistration.set("DEVICE_ID", hostId);
            formatRegistration.set("FORMAT_ID", formatId);
            configDO.addRow(formatRegistration);
            DBHandler.getPersistenceObject().add(configDO);
            // FORMAT_CONFIG_ID is read from the row object after it has been added through
            // persistence, not taken from the request.
            formatConfigId = (Long) formatRegistration.get("FORMAT_CONFIG_ID");
        } else {
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
            criteria = criteria.and(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, 0));
            // When more than one row matches, getRow supplies the first one.
            formatConfigId = (Long) DBHandler.getPersistenceObject().get("ELAConfiguredLogFormats", criteria).getRow("ELAConfiguredLogFormats").get("FORMAT_CONFIG_ID");
        }
        return formatConfigId;
    }
}
