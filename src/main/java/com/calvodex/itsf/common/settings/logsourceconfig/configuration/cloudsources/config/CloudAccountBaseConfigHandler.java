/*
 * Shared configuration steps for cloud-account log sources; subclasses fill logFormat and device,
 * which these methods read for the category name, image and log format. customizeInputData
 * prepares one input entry. addDeviceDetails stores the HostDetails row and records the configured
 * device ID that addCloudAccountDetails then links to a new ITSCloudAccounts row, which the caller
 * still has to persist. isDuplicateAccessKey finds OAuth2 credentials of the same category by
 * client key. The delete hooks remove schedules, then the device, the account row, import-log
 * collection configs and the credential.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.importlog.ImportLogStoreHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudAccountBaseConfigHandler extends BaseConfigHandler{

    private static final Logger LOGGER = Logger.getLogger(CloudAccountBaseConfigHandler.class.getName());

    /**
     * Must be set by the subclass constructor. A null device makes the row builders and the
     * duplicate check fail.
     */
    protected LogFormats logFormat;
    protected DeviceCategory device;

    /**
     * The incoming array is discarded and rebuilt with exactly one entry. That entry has the
     * account name and a SITE_ID of -1, and the group and log format are set on commonInfo.
     */
    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {	
        try {
            info = new JSONArray();
            commonInfo.setLogsourceGroup(DeviceGroupUtil.getDefaultCloudAccountGroupID());
            commonInfo.setLogFormat(logFormat);
            JSONObject individualInfo = new JSONObject();
            individualInfo.put("NAME", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("SITE_ID", -1);
            info.put(individualInfo);
            return info;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error while adding cloud Account : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Requires a Hosts row in the config DataObject. It must run before addCloudAccountDetails,
     * which reads the configured device ID set here.
     */
    protected boolean addDeviceDetails(LogSourceInfo info) throws BaseStatusCode {
        try {
            DataObject dataObject = info.getLogsourceConfigDO();
            Row newAccountDetailsRow = new Row("HostDetails");
            newAccountDetailsRow.set("HOST_ID", dataObject.getFirstValue("Hosts", "HOST_ID"));
            newAccountDetailsRow.set("SLID", LCCommonDataProvider.getDefaultJDKCollectorID());
            newAccountDetailsRow.set("TYPE", device.getCategoryName());
            newAccountDetailsRow.set("IMAGE", device.getImage());
            newAccountDetailsRow.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
            newAccountDetailsRow.set("STATUS", 0);
            dataObject.addRow(newAccountDetailsRow);

            // The DataObject returned by add replaces the request's copy, so HOST_ID is read from
            // the stored rows.
            info.setLogsourceConfigDO(DBHandler.getPersistenceObject().add(dataObject));
            info.setConfiguredDeviceID((Long) info.getLogsourceConfigDO().getFirstValue(
                    "Hosts", 
                    "HOST_ID"));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Cloud accounts add nothing to the configuration selection query.
     */
    @Override
    public void includeSelectQueryConfigurationInput(SelectQuery query, Long...selectedRows) throws BaseStatusCode {
    }

    @Override
    public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
        // Post-configure work runs only for a successful configuration.
        if(status) {
            ImplProvider.getPostActionsImpl().configureCloudAccount(info);
        }
    }

    /**
     * A failure is only logged, so deletion continues even if schedules remain.
     */
    @Override
    public void preDeleteAction(JSONObject customInfo) throws BaseStatusCode {
        try {
            CommonFunctions.deleteSchedulesForCloudAccount(customInfo.getString("hostId"));
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "M365Configure: error while deleting schedules for the account: {0} ", customInfo);
        }
    }

    /**
     * The order matters. The node info ID and its mapping rows are read from the device details
     * before the device is deleted. The credential ID is found through the cloud account before
     * that row is deleted.
     */
    @Override
    public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
        try {
            String hostId  = customInfo.getString("hostId");
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(Long.valueOf(Long.parseLong(hostId)));
            Long nodeInfoId = (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "NODE_INFO_ID");

            Criteria nodeInfoIdCriteria = new Criteria(Column.getColumn("ITSCollectionVsRemoteNodeMapping", "NODE_INFO_ID"), nodeInfoId, 0);
            DataObject dataObj = DBHandler.getPersistenceObject().get("ITSCollectionVsRemoteNodeMapping", nodeInfoIdCriteria);

            Criteria cloudAccountCriteria = new Criteria(Column.getColumn("ITSCloudAccounts", "UID"), customInfo.getString("cloudAccountId"), 0);
            Long authCredentialId = CommonFunctions.getAuthCredentialId(customInfo.getString("cloudAccountId"));
            // Parses hostId a second time. A non-numeric value throws and ends the whole delete
            // with status 7433.
            Long[] hostIdArray = { Long.parseLong(customInfo.getString("hostId")) };

            DeviceAPI.deleteDevice(hostIdArray, null, true);
            DBHandler.getPersistenceObject().delete(cloudAccountCriteria);   
            boolean isCredentialDeleted = false;
            // Collection configs are deleted only when the node had mapping rows.
            if(!dataObj.isEmpty()) {
                Iterator<?> collectionConfigRows = dataObj.getRows("ITSCollectionVsRemoteNodeMapping");
                List<Long> collectionConfigIds = new ArrayList<>();
                while(collectionConfigRows.hasNext()) {
                    Row collectionConfigRow = (Row) collectionConfigRows.next();
                    collectionConfigIds.add((Long) collectionConfigRow.get("COLLECTION_CONFIG_ID"));
                }
                if(!collectionConfigIds.isEmpty()) {
                    Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigIds.toArray(), 8);
                    // A true result means the import-log store delete already removed the
                    // credential, so it is not deleted again below.
                    isCredentialDeleted = ImportLogStoreHandler.getInstance().delete(criteria);
                }
            }

            // If no mapping rows existed or the import-log delete returned false, the credential
            // is removed directly.
            if(authCredentialId!= null && !isCredentialDeleted ) {
                CredentialHandler.deleteCredential(authCredentialId);
            }

            ImplProvider.getPostActionsImpl().postDeleteCloudAccountAction(hostId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the account", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }

    /**
     * Builds the ITSCloudAccounts row and its link to the configured host without saving them. The
     * caller must persist the returned DataObject; AWSConfigHandler adds an ITSAWSAccounts row
     * first.
     */
    protected DataObject addCloudAccountDetails(LogSourceInfo info, String authCredentialId, String cloudAccountName) throws BaseStatusCode {
        try {
            // create ITSCloudAccounts row
            DataObject dataObject = new WritableDataObject();
            Row cloudAccountRow = new Row("ITSCloudAccounts");
            cloudAccountRow.set("AUTH_CREDENTIAL_UID", authCredentialId);
            cloudAccountRow.set("ACCOUNT_NAME", cloudAccountName);
            cloudAccountRow.set("CLOUD_TYPE", device.getCategoryName());
            cloudAccountRow.set("CONFIGURED_TIME", System.currentTimeMillis());
            dataObject.addRow(cloudAccountRow);

            // create ITSCloudAccountsVsHosts row
            Row cloudAccountVsHostRow = new Row("ITSCloudAccountsVsHosts");
            cloudAccountVsHostRow.set("HOST_ID", info.getConfiguredDeviceID());
            // The link copies the UID held by the unsaved account row, so both rows refer to the
            // same account once stored together.
            cloudAccountVsHostRow.set("CLOUD_ACCOUNT_UID", cloudAccountRow.get("UID"));
            dataObject.addRow(cloudAccountVsHostRow);

            return dataObject;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns true when any OAuth2 credential of this handler's category already has the given
     * client key. Credential types are joined to credentials and to their OAuth2 details, then
     * filtered by category name and key.
     */
    protected boolean isDuplicateAccessKey(String accessKey) {
        try {
            SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("ADSAuthCredentialTypes"));
            selectQuery.addJoin(new Join("ADSAuthCredentialTypes", "ADSAuthCredentials", new String[] {"AUTH_TYPE_ID"}, new String[] {"AUTH_TYPE_ID"}, 2));
            selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[] {"AUTH_CREDENTIAL_ID"}, new String[] {"AUTH_CREDENTIAL_ID"}, 2));

            selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "CLIENT_KEY"));

            Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), device.getCategoryName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "CLIENT_KEY"), accessKey, 0));
            selectQuery.setCriteria(criteria);
            return !DBHandler.getPersistenceObject().get(selectQuery).isEmpty();
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while performing isDuplicateAccesskey operation", dae);
            return false;	
        }
    }

}
