/*
 * Configures a UEM Cloud log source, adding an optional data-enrichment link that rests on an
 * OAuth2 credential. When a request enables enrichment, `includeConfigInfo` builds a credential
 * from the access parameters and gets a token. It checks the token's permission for the chosen
 * data center, then saves the credential and token and adds the collection and store-parameter
 * rows to the config data object. `isAlreadyConfigured` also treats any UEM or UEM Cloud format
 * that already has a credential as configured. `updateModificationInfo` creates, refreshes or
 * removes that credential as enrichment is switched on or off.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.itsf.common.credential.uem.UEMCloudCredentialHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds enrichment handling around the base handler; every overridden method calls its `super`
 * version first, except `includeConfigInfo`, which calls it last.
 */
public class UEMCloudAppConfigHandler extends BaseAppConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(UEMCloudAppConfigHandler.class.getName());

    /**
     * One shared handler, reachable only through `getInstance` because the constructor is private.
     */
    private static UEMCloudAppConfigHandler instance = null;
    private UEMCloudAppConfigHandler() {
    }

    /**
     * Creates the instance on the first call; the lock is taken only while the field is still
     * null.
     */
    public static UEMCloudAppConfigHandler getInstance() {
        if (instance == null) {
            synchronized (UEMCloudAppConfigHandler.class) {
                instance = new UEMCloudAppConfigHandler();
            }
        }
        return instance;
    }


    @Override
    public void preConfigureAction(LogSourceInfo logSourceInfo) throws BaseStatusCode {
        // After the base pre-configure step, sets `ignoreLogStoreConfig` to true in the requested
        // info.
        super.preConfigureAction(logSourceInfo);
        JSONObject requestedInfo = logSourceInfo.getRequestedInfo();
        requestedInfo.put("ignoreLogStoreConfig",true);
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo logSourceInfo) throws BaseStatusCode {
        try {
            DataObject configDo = logSourceInfo.getLogsourceConfigDO();
            // `optJSONObject` returns null when REQUESTJSON is absent; the next line would then
            // throw, and the catch below maps that to status 7427.
            JSONObject requestJSON = logSourceInfo.getRequestedInfo().optJSONObject("REQUESTJSON");

            if (requestJSON.optBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
                JSONObject accessParams = requestJSON.optJSONObject("ACCESS_PARAMS");

                // The new collection row points at the `FORMAT_CONFIG_ID` of the first configured
                // format row already in `configDo`.
                Row configLogCollectionRow = new Row("ELAConfiguredLogCollection");
                configLogCollectionRow.set("FORMAT_CONFIG_ID", configDo.getFirstRow("ELAConfiguredLogFormats").get("FORMAT_CONFIG_ID"));
                // The credential takes CLIENT_KEY and SECRET_KEY from the access parameters;
                // ACCESS_KEY goes to token generation as `code`, together with the data center.
                Oauth2Credentials credential = (Oauth2Credentials) getOauth2Credential(accessParams);
                JSONObject additionalParam = new JSONObject();
                additionalParam.put("code", accessParams.optString("ACCESS_KEY"));
                additionalParam.put("data_center", accessParams.optString("DATA_CENTER"));
                UEMCloudCredentialHandler handler = UEMCloudCredentialHandler.getInstance(new CredentialType("UEM_CLOUD"));
                Token token = handler.generateToken(credential, additionalParam);
                // Validation happens before anything is saved, so a null token or a missing
                // data-center permission fails with 1030016 and leaves no credential entry behind.
                if(token == null || !handler.hasRequiredPermission(token,accessParams.optString("DATA_CENTER"))){
                    LOGGER.log(Level.WARNING,"UEM Cloud Validation failed due to insufficient permission");
                    throw BaseStatusCode.getBaseStatusCode(1030016, "logcollection.http.unauthorized");
                }
                // The credential is saved first so that its generated `AUTH_CREDENTIAL_ID` can key
                // both the stored token and the collection row.
                String credentialID = CredentialHandler.createNewCredentialEntry(credential).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID").toString();

                OAuthUtil.storeToken(token, Long.valueOf(credentialID));
                configLogCollectionRow.set("AUTH_CREDENTIAL_ID", credentialID);
                configLogCollectionRow.set("COLLECTOR_ID", LCCommonDataProvider.getDefaultJDKCollectorID());

                configDo.addRow(configLogCollectionRow);

                // The data center is recorded as a store parameter keyed by the collection row's
                // `COLLECTION_CONFIG_ID`; only the `ITSStoreConfigParams` rows are copied into
                // `configDo`.
                DataObject storeConfigDO = LogStoreUtil.constructStoreConfigDataObject(configLogCollectionRow.get("COLLECTION_CONFIG_ID"),
                        new String[]{"DATA_CENTER"}, new String[]{accessParams.optString("DATA_CENTER")});
                Iterator it = storeConfigDO.getRows("ITSStoreConfigParams");
                while (it.hasNext()) {
                    configDo.addRow((Row) it.next());
                }

                // Marks the endpoint-central incident workflow category as integrated once
                // enrichment is set up.
                IMCacheManager imCacheManager = IMCacheManager.getInstance();
                imCacheManager.updateCategoryIntegration(imCacheManager.getBlockCategoryId(
                        "ads.incident_workflow.endpoint_central"), true);
            }
        } catch (BaseStatusCode x) {
            // Status codes such as 1030016 pass through unchanged; any other exception is logged
            // and becomes 7427.
            throw x;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // Reached only when the enrichment steps succeed or are skipped.
        return super.includeConfigInfo(processResponse, logSourceInfo);

    }

    /**
     * Both callers pass the access parameters here, despite the parameter name; only CLIENT_KEY
     * and SECRET_KEY are read.
     */
    private BaseCredential getOauth2Credential(JSONObject requestJSON) {
        return CredentialHandler.getCustomCredential(UEMCloudCredentialHandler.getInstance(new CredentialType("UEM_CLOUD")).getCustomCredentialJson(requestJSON.optString("CLIENT_KEY"), requestJSON.optString("SECRET_KEY")));
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject processResponseInfo, LogSourceInfo logSourceInfo) throws BaseStatusCode {
        // The extra database lookup runs only when the base check finds nothing and the request
        // enables enrichment.
        boolean isAlreadyConfigured = super.isAlreadyConfigured(processResponseInfo, logSourceInfo);

        JSONObject requestJSON = logSourceInfo.getRequestedInfo().optJSONObject("REQUESTJSON");
        if(!isAlreadyConfigured){
            if(requestJSON.optBoolean("IS_DATA_ENRICHMENT_ENABLED")){
                try {
                    // Matches both the UEM and UEM Cloud format IDs, so either kind of source can
                    // block a second enrichment setup.
                    Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), new Object[]{LogFormats.UEM.getFormatID(), LogFormats.UEM_CLOUD.getFormatID()}, QueryConstants.IN);
                    // Keeps only collection rows that already hold a credential, that is, ones
                    // with enrichment in place.
                    criteria =  criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, QueryConstants.NOT_EQUAL));
                    SelectQuery selectQuery = DBUtil.getJoinQuery("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID", Join.INNER_JOIN, criteria);
                    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
                    DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
                    // Any match counts; for example, one UEM row with credential 5 makes the
                    // result true.
                    isAlreadyConfigured = !dataObject.isEmpty();

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while looking for already configured UEM applications :", e);
                    // A query failure becomes status 65535 instead of a false result.
                    throw BaseStatusCode.getBaseStatusCode(65535);
                }
            }
        }
        return isAlreadyConfigured;

    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject deviceConfigDO, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {

        // A false result from the base stops all work here; otherwise this method returns true
        // unless it throws.
        boolean shouldUpdate = super.updateModificationInfo(responseBuilder, deviceConfigDO, requestInfo, category);
        if(!shouldUpdate){
            return false;
        }
        if(requestInfo.has("FORMAT_CONFIG_ID")){
            try{
                // Only the first entry of the `FORMAT_CONFIG_ID` array is used.
                Long configID = requestInfo.getJSONArray("FORMAT_CONFIG_ID").getLong(0);

                if (requestInfo.optBoolean("IS_DATA_ENRICHMENT_ENABLED", false)) {
                    Row logCollectionRow = DBUtil.getFirstRow("ELAConfiguredLogCollection", new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), configID,QueryConstants.EQUAL),false);
                    // If no collection row exists for the config ID, nothing changes and the
                    // method still returns true.
                    if(logCollectionRow != null){
                        Long authCredentialID = (Long) logCollectionRow.get("AUTH_CREDENTIAL_ID");
                        Long collectionConfigID = (Long) logCollectionRow.get("COLLECTION_CONFIG_ID");
                        JSONObject accessParams = requestInfo.getJSONObject("ACCESS_PARAMS");
                        // With no credential yet, the flow follows `includeConfigInfo`: build,
                        // validate, save, then attach the new ID through an update query.
                        if(authCredentialID == null){
                            Oauth2Credentials credential = (Oauth2Credentials) getOauth2Credential(accessParams);
                            JSONObject additionalParam = new JSONObject();
                            additionalParam.put("code", accessParams.optString("ACCESS_KEY"));
                            additionalParam.put("data_center", accessParams.optString("DATA_CENTER"));
                            UEMCloudCredentialHandler handler = UEMCloudCredentialHandler.getInstance(new CredentialType("UEM_CLOUD"));
                            Token token = handler.generateToken(credential, additionalParam);
                            // The permission check runs before the credential is saved, so a
                            // failure leaves the row without a credential.
                            if(!handler.hasRequiredPermission(token,accessParams.optString("DATA_CENTER"))){
                                throw BaseStatusCode.getBaseStatusCode(1030016);
                            }
                            String credentialID = CredentialHandler.createNewCredentialEntry(credential).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID").toString();
                            OAuthUtil.storeToken(token, Long.valueOf(credentialID));
                            UpdateQuery logCollectionUpdateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
                            logCollectionUpdateQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), configID, QueryConstants.EQUAL));
                            logCollectionUpdateQuery.setUpdateColumn("AUTH_CREDENTIAL_ID", credentialID);
                            PersistenceHandler.getPersistence().update(logCollectionUpdateQuery);

                        }else{
                            JSONObject additionalParam = new JSONObject();
                            additionalParam.put("code", accessParams.optString("ACCESS_KEY"));
                            additionalParam.put("data_center", accessParams.optString("DATA_CENTER"));
                            UEMCloudCredentialHandler handler = UEMCloudCredentialHandler.getInstance(new CredentialType("UEM_CLOUD"));

                            // The existing credential is reloaded and given the new keys, but it
                            // is written back only after the new token passes the permission
                            // check.
                            Oauth2Credentials credential = (Oauth2Credentials) CredentialHandler.getCredential(authCredentialID);
                            credential.setClientKey(accessParams.optString("CLIENT_KEY"));
                            credential.setSecretKey(accessParams.optString("SECRET_KEY"));
                            Token token = handler.generateToken(credential, additionalParam);
                            if(!handler.hasRequiredPermission(token,accessParams.optString("DATA_CENTER"))){
                                throw BaseStatusCode.getBaseStatusCode(1030016);
                            }
                            CredentialHandler.updateCredentialEntry(credential);
                            // The token is stored under the same credential ID, so the collection
                            // row needs no update in this branch.
                            OAuthUtil.storeToken(token, authCredentialID);

                        }
                        // Runs for both the new and the existing credential case, keeping the
                        // stored data center in line with the request.
                        LogStoreUtil.updateStoreConfigParam(String.valueOf(collectionConfigID), new String[]{"DATA_CENTER"}, new String[]{accessParams.optString("DATA_CENTER")}, true);
                    }
                } else {
                    // With enrichment off, this branch tears down what enrichment added: the store
                    // parameters, the credential link on the row, the credential itself and its
                    // tokens.
                    Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), configID,QueryConstants.EQUAL);
                    Row logCollectionRow  = DBUtil.getFirstRow("ELAConfiguredLogCollection", criteria,false);
                    if(logCollectionRow != null){
                        Long authCredentialID = (Long) logCollectionRow.get("AUTH_CREDENTIAL_ID");
                        long collectionConfigID = (Long) logCollectionRow.get("COLLECTION_CONFIG_ID");
                        // Store parameters for this collection are removed first.
                        PersistenceHandler.getPersistence().delete(new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), Long.valueOf(collectionConfigID),QueryConstants.EQUAL));
                        UpdateQuery logCollectionUpdateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
                        logCollectionUpdateQuery.setCriteria(criteria);
                        // The row's link to the credential is cleared before the credential itself
                        // is deleted.
                        logCollectionUpdateQuery.setUpdateColumn("AUTH_CREDENTIAL_ID", null);
                        PersistenceHandler.getPersistence().update(logCollectionUpdateQuery);
                        CredentialHandler.deleteCredential(authCredentialID);
                        // Tokens saved through `OAuthUtil.storeToken` under this credential ID are
                        // removed last.
                        DBUtil.deleteRow("ADSOAuthToken", new Criteria(Column.getColumn("ADSOAuthToken", "AUTH_CREDENTIAL_ID"), authCredentialID,QueryConstants.EQUAL));
                    }


                }
            }catch (BaseStatusCode x) {
                throw x;
            } catch (Exception e) {
                // Uses the same mapping as `includeConfigInfo`: status codes are rethrown and any
                // other failure becomes 7427.
                LOGGER.log(Level.SEVERE, "Exception while updating UEM Cloud application :", e);
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        return true;
    }
}
