/*
 * Handles cloud-source log stores on top of the base lifecycle. Configuring first finds or
 * registers an ELAConfiguredLogFormats row for the host and format. It then builds the parent
 * config, marks the collection row enabled and attaches the cloud account's auth credential. After
 * a successful base configure, it runs the post-configure actions. Enable, disable and delete
 * change ELAConfiguredLogCollection rows directly, keyed by the request's collectionConfigId,
 * before the base class writes the audit entry. Update checks the new schedule interval and hands
 * it to a subclass hook.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class CloudSourceLogStoreHandler extends BaseLogStoreImpl {

    private static final Logger LOGGER = Logger.getLogger(CloudSourceLogStoreHandler.class.getName());

    @Override
    public boolean configure(LogStoreInfo storeInfo) throws BaseStatusCode {
        // Post-configure actions run only when the whole base chain returned true. A
        // BaseStatusCode thrown by any step propagates without them.
        boolean isConfigure = super.configure(storeInfo);
        if (isConfigure) {
            ImplProvider.getPostActionsImpl().postConfigureLogSource(storeInfo);
        }

        return isConfigure;
    }

    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            // A missing "hostId" key throws here, and the catch below turns that into status
            // 65535.
            String hostId = storeInfo.getRequestInfo().getString("hostId");
            LOGGER.log(Level.INFO, "Registering logcollection for log format name: {0}, log format id: {1}", new Object[]{storeInfo.getLogFormat().getFormatName(), storeInfo.getLogFormat().getFormatID()});
            // Returns the existing FORMAT_CONFIG_ID for this host and format, or registers a new
            // one. The ID is stored on storeInfo before the parent config object is built.
            storeInfo.setFormatConfigID(checkAndRegisterFormatConfig(storeInfo.getLogFormat().getFormatID(), hostId));
            super.includeParentConfig(storeInfo);
            DataObject dobj = storeInfo.getConfigDO();
            // Expects the parent config to contain an ELAConfiguredLogCollection row. If it does
            // not, the resulting exception is reported as 65535.
            Row row = dobj.getFirstRow("ELAConfiguredLogCollection");
            row.set("STATUS_CODE", LogCollectionStatus.ENABLED.getStatus());
            // The credential is found in two hops: hostId gives the cloud account ID, and that
            // gives the auth credential ID.
            row.set("AUTH_CREDENTIAL_ID", CommonFunctions.getAuthCredentialId(CommonFunctions.getCloudAccountId(hostId)));
            // This only changes the in-memory object. The base commitConfigInfo step later writes
            // it to the database.
            dobj.updateRow(row);
        } catch (Exception dae) {
            LOGGER.log(Level.SEVERE, "Exception in registering LogCollection", dae);
            // This also catches the 7427 thrown by super.includeParentConfig and replaces it with
            // 65535.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return true;
    }

    @Override
    public boolean validateCollectorID(LogStoreInfo logsourceInfo) throws BaseStatusCode {
        // Always replaces any collector ID already on the info with the default JDK collector.
        logsourceInfo.setLogCollectorID(LCCommonDataProvider.getDefaultJDKCollectorID());
        return true;
    }

    @Override
    public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");

            updateQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats",
                    new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            // The status change is limited to collection rows whose format config belongs to the
            // request's hostId. A collectionConfigId that belongs to another device therefore
            // updates nothing.
            Criteria configIdCriteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), request.getString("collectionConfigId"), 0);
            Criteria cloudAccountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), request.getString("hostId"), 0);

            updateQuery.setCriteria(cloudAccountCriteria.and(configIdCriteria));
            updateQuery.setUpdateColumn("STATUS_CODE", LogCollectionStatus.ENABLED.getStatus());
            DBHandler.getPersistenceObject().update(updateQuery);
            // The audit entry is written only after the status update succeeds. Any exception,
            // including missing request keys, is logged and reported as false instead of being
            // thrown.
            super.enable(logStoreInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while enabling the Schedule ", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");

            updateQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats",
                    new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            Criteria configIdCriteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), request.getString("collectionConfigId"), 0);
            Criteria cloudAccountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), request.getString("hostId"), 0);

            updateQuery.setCriteria(cloudAccountCriteria.and(configIdCriteria));
            // Same query as enable, but it sets the DISABLED status.
            updateQuery.setUpdateColumn("STATUS_CODE", LogCollectionStatus.DISABLED.getStatus());
            DBHandler.getPersistenceObject().update(updateQuery);
            super.disable(logStoreInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while disabling the Schedule ", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ELAConfiguredLogCollection");
            // Matches on collectionConfigId alone. Unlike enable and disable, there is no hostId
            // condition.
            Criteria configIdCriteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), request.getString("collectionConfigId"), 0);

            deleteQuery.setCriteria(configIdCriteria);
            DBHandler.getPersistenceObject().delete(deleteQuery);
            super.delete(logStoreInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the Schedule ", e);
            return false;
        }
        return true;
    }

    /**
     * Finds the FORMAT_CONFIG_ID for a device and format pair, inserting a new
     * ELAConfiguredLogFormats row first if the pair is not yet present.
     */
    protected Long checkAndRegisterFormatConfig(Long formatId, String hostId) throws Exception {
        if (!ITSFDBUtil.isValuePresent("ELAConfiguredLogFormats", new String[]{"DEVICE_ID", "FORMAT_ID"}, new String[]{hostId, String.valueOf(formatId)})) {
            DataObject configDO = new WritableDataObject();
            Row formatRegistration = new Row("ELAConfiguredLogFormats");
            formatRegistration.set("DEVICE_ID", hostId);
            formatRegistration.set("FORMAT_ID", formatId);
            configDO.addRow(formatRegistration);
            DBHandler.getPersistenceObject().add(configDO);
            // Reads the ID back from the same row object that was just added.
            return (Long) formatRegistration.get("FORMAT_CONFIG_ID");
        }

        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
        criteria = criteria.and(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, 0));
        // If several rows match the device and format, the first row returned is used.
        return (Long) DBHandler.getPersistenceObject().get("ELAConfiguredLogFormats", criteria).getRow("ELAConfiguredLogFormats")
                .get("FORMAT_CONFIG_ID");
    }

    @Override
    public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            // schedule_details arrives as a JSON string nested inside the request. For example,
            // {"hours":1,"minutes":5} gives 1*60+5 = 65 minutes.
            JSONObject scheduleDetails = new JSONObject(request.getString("schedule_details"));
            int hours = scheduleDetails.getInt("hours");
            int minutes = scheduleDetails.getInt("minutes");
            int intervalInMinutes = hours * 60 + minutes;
            Long collectionConfigId = Long.valueOf(request.getString("collectionConfigId"));

            // A value of 0 hours and 9 minutes gives 9 and is rejected with 7427. 0 hours and 10
            // minutes gives 10 and is accepted.
            if (intervalInMinutes < 10) {//Minimum interval is 10 minutes
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            // A false result from the subclass hook is reported as status 1030036.
            if (!update(hours, minutes, collectionConfigId)) {
                throw BaseStatusCode.getBaseStatusCode(1030036);
            }

            // The interval is stored in minutes as the INTERVAL store parameter, but only after
            // the subclass hook has accepted the schedule.
            LogStoreUtil.updateStoreConfigParam(request.getString("collectionConfigId"), new String[]{"INTERVAL"}, new Object[]{intervalInMinutes}, true);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while editing Schedule ", e);
            throw BaseStatusCode.getBaseStatusCode(1030036);
        }
        // The audit entry is written only after every step in the try block has succeeded.
        super.update(logStoreInfo);
        return true;
    }

    /**
     * Subclass hook that applies the new schedule for one collection. It returns false, or throws,
     * when the schedule cannot be changed.
     */
    protected abstract boolean update(int hours, int minutes, Long collectionConfigId) throws Exception;

    /**
     * Joins Hosts to formats, collections and store parameters, filtered by host, format and the
     * store-parameter criteria built from the paired paramNames and paramValues arrays. It returns
     * true if at least one row matches.
     */
    public static boolean isDuplicateDataSource(String[] paramNames, String[] paramValues, String hostId, LogFormats logFormat) throws DataAccessException {
        Table hostsTable = Table.getTable("Hosts");
        SelectQuery selectQuery = new SelectQueryImpl(hostsTable);
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));

        Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), logFormat.getFormatID(), 0);
        Criteria hostIdCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0);
        Criteria criteria = LogStoreUtil.getStoreConfigParamCriteria(paramNames, paramValues, 0);

        selectQuery.setCriteria(hostIdCriteria.and(criteria).and(formatCriteria));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        return !dataObject.isEmpty();
    }
}
