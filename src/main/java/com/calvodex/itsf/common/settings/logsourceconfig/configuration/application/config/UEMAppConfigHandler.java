/*
 * Configures UEM application log sources on top of BaseAppConfigHandler. Before configuration it
 * flags the request to ignore log store setup. When configuration info is included, a log
 * collection row tied to the format configuration is added. HTTP forwarding also adds an
 * application key row. Data enrichment with a verified token adds a stored credential plus
 * protocol, server and port store parameters. Duplicate detection is widened to existing UEM or
 * UEM cloud collections with credentials, and modification either refreshes or removes the
 * credential and its store parameters.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.itsf.common.credential.uem.UEMCredentialHandler;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MEConstants;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MELogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMAppConfigHandler extends BaseAppConfigHandler {

	private static final Logger LOGGER = Logger.getLogger(UEMAppConfigHandler.class.getName());
	private static UEMAppConfigHandler instance = null;

	private UEMAppConfigHandler() {
	}

	/**
	 * Returns the shared handler, creating it when no instance exists yet.
	 */
	public static UEMAppConfigHandler getInstance() {
		if (null == instance) {
			synchronized (UEMAppConfigHandler.class) {
				instance = new UEMAppConfigHandler();
			}
		}
		return instance;
	}

	/**
	 * Runs the base pre-configuration first, then sets ignoreLogStoreConfig to true on the shared
	 * requested info.
	 */
	@Override
	public void preConfigureAction(LogSourceInfo logSourceInfo) throws BaseStatusCode {
		super.preConfigureAction(logSourceInfo);
		logSourceInfo.getRequestedInfo().put("ignoreLogStoreConfig", true);
	}

	/**
	 * Adds nothing beyond the base post-configuration.
	 */
	@Override
	public void postConfigureAction(boolean isConfigured, LogSourceInfo logSourceInfo) throws BaseStatusCode {
		super.postConfigureAction(isConfigured, logSourceInfo);
	}

	/**
	 * Reads options from the REQUESTJSON object inside the requested info. If that object is
	 * missing, request is null and the first optBoolean call throws, which ends as status code
	 * 7427. New rows are added to the log source DataObject rather than written here, and the base
	 * result is returned once they are in place.
	 */
	@Override
	public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo logSourceInfo) throws BaseStatusCode {
		DataObject dataObject = logSourceInfo.getLogsourceConfigDO();
		JSONObject request = logSourceInfo.getRequestedInfo().optJSONObject("REQUESTJSON");
		try {
			// Takes FORMAT_CONFIG_ID from the first configured-format row, so that row must
			// already be in the DataObject. The same ID links the collection row and serves as
			// APPID for the forwarding key.
			Object configID = dataObject.getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID");
			Row configuredLogCollection = new Row("ELAConfiguredLogCollection");
			configuredLogCollection.set("FORMAT_CONFIG_ID", configID);
			configuredLogCollection.set("COLLECTOR_ID", LCCommonDataProvider.getDefaultJDKCollectorID());

			// For HTTP forwarding, generates a random application key of
			// MEConstants.APPLICATION_KEY.LENGTH characters drawn from uppercase letters and
			// digits.
			if (request.optBoolean("IS_HTTP_LOG_FORWARD_ENABLED")) {
				Row appResourceUniqueIdentifier = new Row("AppResourceUniqueIdentifier");
				appResourceUniqueIdentifier.set("APPID", configID);
				appResourceUniqueIdentifier.set("APPLICATION_KEY", MELogCollectorUtil.generateUniqueCode(MEConstants.APPLICATION_KEY.LENGTH, "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"));
				dataObject.addRow(appResourceUniqueIdentifier);
			}
			// Builds a key-based credential from ACCESS_PARAMS.ACCESS_TOKEN and checks it with the
			// UEM credential handler. Only a result of 0 creates the credential entry, attaches
			// its ID to the collection row and adds store parameters. If ACCESS_PARAMS is absent,
			// accessParams is null and the call fails into the 7427 path.
			if (request.optBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
				JSONObject accessParams = request.optJSONObject("ACCESS_PARAMS");
				KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) CredentialHandler.getCustomCredential(UEMCredentialHandler.getCustomCredentialJson(accessParams.getString("ACCESS_TOKEN")));
				CredentialHandler credentialHandler = CredentialHandler.getInstanceFromType("UEM");
				if(credentialHandler.verifyCredentials(keyBasedCredentials, accessParams).intValue() == 0) {
				Object authCredentialID = (CredentialHandler.createNewCredentialEntry(keyBasedCredentials, dataObject, false)).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID");
				configuredLogCollection.set("AUTH_CREDENTIAL_ID", authCredentialID);
					// Builds ITSStoreConfigParams rows for PROTOCOL, SERVER and PORT. SERVER comes
					// from REMOTE_DEVICE.DEVICE_NAME, so a missing REMOTE_DEVICE throws. The rows
					// are copied into the configuration DataObject.
					for (Iterator<Row> it = LogStoreUtil.constructStoreConfigDataObject(configuredLogCollection.get("COLLECTION_CONFIG_ID"), new String[]{"PROTOCOL", "SERVER", "PORT"}, new String[]{accessParams.optString("PROTOCOL"), accessParams.getJSONObject("REMOTE_DEVICE").optString("DEVICE_NAME"), accessParams.optString("PORT")}).getRows("ITSStoreConfigParams"); it.hasNext(); ) {
						dataObject.addRow(it.next());
					}
				} 
				// Marks the endpoint central incident workflow category as integrated whenever
				// enrichment is requested, even when verification returned a nonzero result.
				IMCacheManager imCacheManager = IMCacheManager.getInstance();
				imCacheManager.updateCategoryIntegration(imCacheManager.getBlockCategoryId("ads.incident_workflow.endpoint_central"), true);
			}
			// Added after the enrichment step so the row already carries AUTH_CREDENTIAL_ID when a
			// credential was created.
			dataObject.addRow(configuredLogCollection);
		} catch (BaseStatusCode statusCode) {
			throw statusCode;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return super.includeConfigInfo(processResponse, logSourceInfo);
	}

	/**
	 * Uses the base duplicate check first. Only when that finds nothing and enrichment is
	 * requested does it query for UEM or UEM cloud formats whose collection rows match the
	 * AUTH_CREDENTIAL_ID condition on null. Any returned row makes the result true, and a query
	 * failure is reported as status code 65535.
	 */
	@Override
	public boolean isAlreadyConfigured(JSONObject processResponseInfo, LogSourceInfo addedDevice) throws BaseStatusCode {
		boolean isAlreadyConfigured = super.isAlreadyConfigured(processResponseInfo, addedDevice);
		JSONObject request = addedDevice.getRequestedInfo().optJSONObject("REQUESTJSON");
		if (!isAlreadyConfigured && request.optBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
			try {
				Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), new Object[]{LogFormats.UEM.getFormatID(), LogFormats.UEM_CLOUD.getFormatID()}, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, 1));
				// Joins the configured formats to their collection rows on FORMAT_CONFIG_ID,
				// applying the combined format and credential criteria.
				SelectQuery selectQuery = DBUtil.getJoinQuery("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID", 2, criteria);
				selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
				DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
				isAlreadyConfigured = !dataObject.isEmpty();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while looking for already configured UEM applications :", e);
				throw BaseStatusCode.getBaseStatusCode(65535);
			}
		}
		return isAlreadyConfigured;
	}

	/**
	 * Continues only when the base update succeeds, and passes a false result straight through.
	 * FORMAT_CONFIG_ID must be a JSON array, and only its first element is used. Without an
	 * IS_DATA_ENRICHMENT_ENABLED key, nothing beyond the base update changes, and true is
	 * returned.
	 */
	@Override
	public boolean updateModificationInfo(ResponseBuilder builder, DataObject dataObject, JSONObject requestedInfo, DeviceCategory deviceCategory) throws BaseStatusCode {
		if (super.updateModificationInfo(builder, dataObject, requestedInfo, deviceCategory)) {
			if (requestedInfo.has("FORMAT_CONFIG_ID")) {
				long formatID = requestedInfo.getJSONArray("FORMAT_CONFIG_ID").getLong(0);
				try {
					Criteria configLogCollectionCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), formatID, 0);
					if (requestedInfo.has("IS_DATA_ENRICHMENT_ENABLED")) {
						// Loads the collection row together with its joined store parameters, so
						// the disable branch can delete those parameters from the same DataObject.
						SelectQuery configLogCollectionQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
						configLogCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1));
						configLogCollectionQuery.setCriteria(configLogCollectionCriteria);
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_SCAN_TIME"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"));
						configLogCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
						DataObject configLogCollectionDO = PersistenceHandler.getPersistence().get(configLogCollectionQuery);
						Row configLogCollection = configLogCollectionDO.getRow("ELAConfiguredLogCollection", configLogCollectionCriteria);
						// When enrichment is on, the token is verified first, and only a result of
						// 0 changes anything. In that case the store parameters are updated, then
						// a collection with no credential gets a new credential whose ID is
						// written onto its row. Otherwise the existing credential is loaded and
						// its auth token replaced.
						if (requestedInfo.optBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
							Object authCredentialId = configLogCollection.get("AUTH_CREDENTIAL_ID");
							long collectionConfigID = (long) configLogCollection.get("COLLECTION_CONFIG_ID");
							JSONObject accessParams = requestedInfo.getJSONObject("ACCESS_PARAMS");
							KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials)CredentialHandler.getCustomCredential(UEMCredentialHandler.getCustomCredentialJson(accessParams.optString("ACCESS_TOKEN")));
							CredentialHandler credentialHandler = CredentialHandler.getInstanceFromType("UEM");
							if(credentialHandler.verifyCredentials(keyBasedCredentials, accessParams).intValue() == 0) {
							LogStoreUtil.updateStoreConfigParam(String.valueOf(collectionConfigID), new String[]{"PROTOCOL", "SERVER", "PORT"}, new String[]{accessParams.optString("PROTOCOL"), accessParams.getJSONObject("REMOTE_DEVICE").optString("DEVICE_NAME"), accessParams.optString("PORT")}, true);
							if (authCredentialId == null) {
								authCredentialId = (CredentialHandler.createNewCredentialEntry(keyBasedCredentials)).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID");
								ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"AUTH_CREDENTIAL_ID"}, new Object[]{authCredentialId}, configLogCollectionCriteria);
							} else {
								keyBasedCredentials = (KeyBasedCredentials) CredentialHandler.getCredential((long) authCredentialId);
								keyBasedCredentials.setAuthToken(accessParams.optString("ACCESS_TOKEN"));
								CredentialHandler.updateCredentialEntry(keyBasedCredentials);
							}
						}
					}	else {
							// When enrichment is turned off, the store parameters are deleted only
							// if a credential is linked. AUTH_CREDENTIAL_ID and LAST_SCAN_TIME are
							// also cleared and the change saved.
							Long authCredentialId = (Long) configLogCollection.get("AUTH_CREDENTIAL_ID");
							if (authCredentialId != null) {
								long collectionConfigID = (long) configLogCollection.get("COLLECTION_CONFIG_ID");
								configLogCollectionDO.deleteRows("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), collectionConfigID, 0));
								configLogCollection.set("AUTH_CREDENTIAL_ID", null);
								configLogCollection.set("LAST_SCAN_TIME", null);
								configLogCollectionDO.updateRow(configLogCollection);
								// Saved before the credential is deleted, so the collection row no
								// longer refers to it when it goes.
								PersistenceHandler.getPersistence().update(configLogCollectionDO);
								CredentialHandler.deleteCredential(authCredentialId);
							}
						}
					}
				} catch (BaseStatusCode statusCode) {
					throw statusCode;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while updating UEM application :", e);
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
