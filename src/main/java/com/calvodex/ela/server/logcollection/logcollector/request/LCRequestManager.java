/*
 * Handles the server side of log collector agents: it registers a collector and its host node,
 * sets up an encrypted session key, serves and accepts sync data, adds syslog devices and their
 * applications reported by a collector, and zips log format files. registerLC finds or creates the
 * host node, then checkCreateLCRequest finds or creates the collector row and returns the keys the
 * agent needs for buildSessionKey. buildSessionKey stores a (collector ID, key) pair under the
 * caller's session ID in a shared expiring cache, and getRLCEntry reads that pair back later.
 * autoAddDevice rewrites the agent's device report with getModifiedAddorUpdateDeviceRequest, adds
 * the host, then the application, and passes the device ID between them through the result object.
 */
package com.calvodex.ela.server.logcollection.logcollector.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.sync.LCUpdateProcessor;
import com.calvodex.ela.server.logflowrate.LogCountHolder;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCUUIDGenerator;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCConfigurationType;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.endecrypt.LCEnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCSyncUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCRequestManager {
	private static final Logger LOGGER=Logger.getLogger(LCRequestManager.class.getName());
	/**
	 * Whitelist for the private getAllTableDetails; names are compared exactly and
	 * case-sensitively through List.contains, so any other requested table is logged and skipped.
	 */
	private static final String[] TABLES_ALLOWED_TO_SYNC = {"Parser_LogFormats", "SystemConfigurations", "SysLogListenerPorts"};

	/**
	 * Idle lifetime of a session key in milliseconds; initialize replaces it with the
	 * LCSYNC_KEY_EXPIRYTIME setting when that parses as a long.
	 */
	private static long keyExpiryTime = 1800000; // 30 minutes
	/**
	 * Maps a session ID to its (collector ID, session key) pair. This null initializer runs before
	 * the static block below because static initializers run in textual order, so the block must
	 * stay after this declaration or the built cache would be reset to null.
	 */
	private static LoadingCache<String, Map.Entry<Long, String>> sessionKeyCache=null;
	/**
	 * Fixed pool with one thread per available processor, created when the class loads.
	 */
	public static Executor executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	static {
		initialize();
	}

	/**
	 * Registers a collector agent from its DEVICE_INFO and writes the outcome into resBuilder
	 * instead of throwing; exceptions raised inside end in the final catch, which logs at FINE and
	 * sets one generic status. isLocal marks a collector on the server host: it picks the
	 * collector type, skips the FIM filter and refreshes local host details.
	 */
	public static void registerLC(JSONObject reqInfo,ResponseBuilder resBuilder,boolean isLocal) {
		try {
			LCDetails collectorDetails=null;
			LCStatus status=null;
			JSONObject respParams = new JSONObject();
			JSONObject deviceInfo=reqInfo.getJSONObject("DEVICE_INFO");

			// A MACHINE_UUID that identifies this server's own machine is accepted only when the
			// agent also reports a nonzero IS_LOCAL_COLLECTOR; otherwise the request gets the same
			// status code as the other rejections here.
			if(DeviceUtil.isLocalCollector(deviceInfo.optString("MACHINE_UUID",null)) && deviceInfo.getInt("IS_LOCAL_COLLECTOR") == 0){
				LOGGER.info("Collector is installed in same machine as server "+deviceInfo);
				resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
				return;
			}

			// A name made only of whitespace trims to empty and is rejected.
			if("".equals(deviceInfo.optString("NAME",null).trim())){
				LOGGER.info("Collector Rejected as hostname received is empty. "+deviceInfo);
				resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
				return;
			}
			// Remote registrations turn off PRE_DNS_VERIFICATION before the node info is built
			// from deviceInfo just below.
			if(!isLocal){
				deviceInfo.put("PRE_DNS_VERIFICATION", false);
			}

			NetworkNodeInfo nodeInfoFromAgent = NodeCacheHandler.getNetworkNodeInfo(deviceInfo);
			if(deviceInfo.optString("MACHINE_UUID").length() == 0){ //While checking new record with hostentry table, this prop should be null
				nodeInfoFromAgent.setUniqueIdentifier(null);
				deviceInfo.remove("MACHINE_UUID"); //For creating new machine with null UUID
			}

			// The platform defaults to Windows when the PLATFORM key is absent; when present it is
			// taken as given and later resolved through LCPlatforms.getPlatform.
			String platform = "Windows";
			if(deviceInfo.has("PLATFORM")) {
				platform = deviceInfo.optString("PLATFORM", null);
			}
			// For remote collectors the host name goes through FIMUtil.filterFIMDevices as a
			// one-element array; an empty result rejects the registration before any node or
			// collector row is written.
			if(!isLocal) {
				JSONArray devices = new JSONArray();
				devices.put(nodeInfoFromAgent.getName());
				JSONArray filteredDevices = FIMUtil.filterFIMDevices(devices, platform);
				if (filteredDevices.length() == 0) {
					resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
					return;
				}
			}
			if(isLocal) {
				ELADeviceUtil.updateLocalHostDetails();
			}

			// Set by the name-only and IP-only matches below when a separate node must be created
			// under the agent's FQDN.
			boolean createNewRecord = false;
			DataObject nodeInfoDO = NodeCacheHandler.getNetworkNodeInfoDO(nodeInfoFromAgent);

			// If no node is found, retry the lookup without the machine UUID
			if(nodeInfoDO == null || !nodeInfoDO.containsTable("ELANetworkNodeInfo")){
				nodeInfoFromAgent.setUniqueIdentifier(null); //Temp set
				nodeInfoDO = NodeCacheHandler.getNetworkNodeInfoDO(nodeInfoFromAgent);
				// The UUID is restored after the retry so that later matching and any new node
				// still carry the agent's identifier.
				nodeInfoFromAgent.setUniqueIdentifier(deviceInfo.optString("MACHINE_UUID",null)); //reset
			}

			NetworkNodeInfo nodeInfo = null;
			// Read once here; only the IP-only match below uses it, reusing the IP-matched node
			// when the value is the string true in any case, and creating a new node otherwise.
			Object checkIPForAgent = ITSFCommonUtil.getLogCollectorConfiguration("AGENTIP_REGISTRATION_CHECK");

			// Still no node table after the retry: a node is created straight from the agent's
			// data and its mapping record is persisted.
			if(nodeInfoDO == null || !nodeInfoDO.containsTable("ELANetworkNodeInfo")) {
				nodeInfo = NodeCacheHandler.createNetworkNodeInfo(nodeInfoFromAgent);
				DataObject obj = new WritableDataObject();
				NodeCacheHandler.createMappingRecord(nodeInfo, obj);
				PersistenceHandler.getPersistence().update(obj);
			}else{

				// Criteria over the fetched rows; the IP criteria uses the agent's primary address
				// or, when that is null, all of its available addresses.
				Criteria retrieveFQDN = new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), nodeInfoFromAgent.getFqdn(), 0, false);
				Criteria retrieveDnsName = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), nodeInfoFromAgent.getName(), 0, false);
				Criteria retrieveUUID = new Criteria(Column.getColumn("ELANetworkNodeInfo","MACHINE_UUID"),nodeInfoFromAgent.getUniqueIdentifier(),0);
				Criteria retrieveIP = new Criteria(Column.getColumn("ELANetworkNodeInfo","IPADDRESS"), nodeInfoFromAgent.getIpaddress() != null? new String[]{nodeInfoFromAgent.getIpaddress()} : nodeInfoFromAgent.getAvailableIPAddress().toArray(),8);

				try {
					// Match order: stored UUID (only when the agent sent one), then FQDN, then
					// name together with IP, then name alone, then IP alone; the first hit wins.
					Row hostRow = nodeInfoDO.getRow("ELANetworkNodeInfo",retrieveFQDN);
					Row hostUniqueId = nodeInfoDO.getRow("ELANetworkNodeInfo",retrieveUUID);

					// if unique id is available in database use unique id to validate the node
					if (hostUniqueId!= null && nodeInfoFromAgent.getUniqueIdentifier()!=null){
					nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord(hostUniqueId);
					}else if (hostRow != null){
						nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord(hostRow);
					}else{
						Criteria CombinedDnsAndIP = retrieveIP.and(retrieveDnsName);
						hostRow = nodeInfoDO.getRow("ELANetworkNodeInfo", CombinedDnsAndIP);
						if(hostRow==null) {
							Iterator hostRowItrDns = nodeInfoDO.getRows("ELANetworkNodeInfo", retrieveDnsName);
							Iterator hostRowItrIP = nodeInfoDO.getRows("ELANetworkNodeInfo", retrieveIP);
							if (hostRowItrDns.hasNext()) {
								Row dnsHostRow = (Row) hostRowItrDns.next();
								// Two hosts that share a short name but both have well-formed
								// FQDNs are treated as different machines, so a new node is
								// created; e.g. an agent reporting db.sales.example.com against a
								// stored db.hr.example.com.
								if (isValidFQDN(deviceInfo.optString("FQDN").toLowerCase()) && isValidFQDN(dnsHostRow.get("FQDN").toString().toLowerCase()))
									createNewRecord = true;
								else {
									nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord(dnsHostRow);
									// A name match whose stored UUID differs from the agent's is
									// not reused; a new node is built from deviceInfo instead. A
									// stored null UUID is reused as it is.
									if (nodeInfo.getUniqueIdentifier() != null && !nodeInfo.getUniqueIdentifier().equals(deviceInfo.optString("MACHINE_UUID"))) {
										nodeInfo = NodeCacheHandler.getNetworkNodeInfo(deviceInfo);
										nodeInfo = NodeCacheHandler.createNetworkNodeInfo(nodeInfo);
									}
								}
							} else if (hostRowItrIP.hasNext()) {
								if (checkIPForAgent != null && checkIPForAgent.toString().equalsIgnoreCase("true")) {
									nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord((Row) hostRowItrIP.next());
								} else {
									createNewRecord = true;
								}
							} else {
								// No row matched any rule: the thrown exception reaches the outer
								// catch and the registration fails.
								LOGGER.info("Invalid data for device: " + deviceInfo);
								throw new Exception("Invalid Exception ");
							}
						}else{
							nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord(hostRow);
						}
					}
				}catch (DataAccessException dae){
					dae.printStackTrace();
				}
			}

			// New nodes use the FQDN as both name and display name, so they stay apart from the
			// existing node that shares the short name.
			if(createNewRecord){
				nodeInfoFromAgent.setName(nodeInfoFromAgent.getFqdn());
				nodeInfoFromAgent.setDisplayname(nodeInfoFromAgent.getFqdn());
				nodeInfo = NodeCacheHandler.createNetworkNodeInfo(nodeInfoFromAgent);
				DataObject obj = new WritableDataObject();
				NodeCacheHandler.createMappingRecord(nodeInfo, obj);
				PersistenceHandler.getPersistence().update(obj);
			}

			collectorDetails=new LCDetails();
			collectorDetails.setPlatForm(LCPlatforms.getPlatform(platform).getPlatFormName());

			collectorDetails.setDeviceInfo(nodeInfo);
			collectorDetails.setIntallType(LCConfigurationType.HTTPREQUEST);
			// Agents that send no AGENT_VERSION are recorded with the Windows agent version.
			String version = reqInfo.has("AGENT_VERSION") ? reqInfo.optString("AGENT_VERSION", null) : LCCommonDataProvider.getWinAgentVersion();
			collectorDetails.setCollectorVersion(version);
			if(isLocal) {
				collectorDetails.setCollectorType(LCCommonDataProvider.getNativeCollectorTypeID());
				collectorDetails.setSyncInterval(LCCommonDataProvider.getDefSyncInterval(LCCommonDataProvider.getNativeCollectorTypeID()));
			}else {
				collectorDetails.setCollectorType(LCCommonDataProvider.getRemoteNativeCollectorTypeID());
				collectorDetails.setSyncInterval(LCCommonDataProvider.getDefSyncInterval(LCCommonDataProvider.getRemoteNativeCollectorTypeID()));
			}
			// Installed and registered times share the current time; for an existing collector,
			// the path shown in checkCreateLCRequest writes only the registered time, into
			// LAST_REGISTERED_TIME.
			collectorDetails.setInstalledTime(System.currentTimeMillis());
			collectorDetails.setRegisteredTime(System.currentTimeMillis());

			// Must run before the encryption below, because it fills in the collector's UUID and
			// zip password.
			status=checkCreateLCRequest(collectorDetails);

			// Update Collector communication status 
			LogCollectorUtil.checkAndUpdateCollectorCommunicationStatus(collectorDetails);

			respParams.put("LCSTATUS",status.getStatus());
			String publicKeyAgent=reqInfo.optString("PUBLICKEYAGENT",null);
			// key1 is a fresh value from LCUUIDGenerator that serves as the symmetric key for this
			// reply: the UUID, zip password and server public key are encrypted with it, and key1
			// itself is encrypted with the agent's PUBLICKEYAGENT in mode 2, as buildSessionKey
			// does for the session key.
			String key1=LCUUIDGenerator.getInstance().getPublicKey();
			String uuid=EnDecryptionHandler.encrypt(collectorDetails.getUuid(),key1);
			String zipPassword = EnDecryptionHandler.encrypt(collectorDetails.getZipPassword(),key1);
			String encryptedKey=EnDecryptionHandler.encrypt(key1, publicKeyAgent,2);
			String publicKeyServer=EnDecryptionHandler.encrypt(Base64.getEncoder()
					.encodeToString(LCEnDecryptionHandler.getServerPublicKey().getEncoded()),key1);
			// A null from any encryption stops the method before RESPONSE_PARAMS is added, so the
			// agent never receives a partial key set.
			if(uuid==null || zipPassword==null || encryptedKey ==null || publicKeyServer==null){
				LOGGER.info("Unable to encrypt");
				throw BaseStatusCode.getBaseStatusCode(12294);
			}
			respParams.put("PUBLICKEYSERVER",publicKeyServer);
			respParams.put("UUID",uuid);
			respParams.put("ZIP_PASS",zipPassword);
			respParams.put("ENCRYPTEDKEY",encryptedKey);

			// checkCreateLCRequest as shown returns APPROVED; for a status outside these three no
			// status is set here, but RESPONSE_PARAMS is still added.
			if(status == LCStatus.APPROVED){
				resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}else if (status == LCStatus.REJECTED){
				resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
			}else if (status == LCStatus.WAITINGFORAPPROVAL){
				resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12302));
			}
			resBuilder.addKeyPair("RESPONSE_PARAMS", respParams);
		}catch (Exception exp) {
			LOGGER.log(Level.FINE,"error occurred at registerLC: ",exp);
			resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
	}

	/**
	 * Returns its argument unchanged; a trailing dot is absorbed instead by String.split in
	 * isValidFQDN, which drops trailing empty strings.
	 */
	private static String removeOptionalTrailingDot(String fqdnToCheck){
		return fqdnToCheck;
	}

	/**
	 * Validation of fully qualified domain name
	 * returns: true = valid, false = invalid
	 *
	 * The TLD must be at least two letters (or an "xn" punycode label), and each domain
	 * label may contain lowercase letters, digits and hyphens, but may not begin or end
	 * with a hyphen [-].
	 */
	private static boolean isValidFQDN(String fqdnToCheck){
		if (fqdnToCheck==null)
			return false;

		try {
			String formattedFqdnToCheck = removeOptionalTrailingDot(fqdnToCheck);
			// Because split drops trailing empty strings, host.example.com. gives the same parts
			// as host.example.com, while the empty label in a..com remains and fails the label
			// pattern.
			ArrayList<String> parts = new ArrayList<>(Arrays.asList(formattedFqdnToCheck.split("\\.")));
			// The last label is the TLD; e.g. mail.example.com gives tld com and parts [mail,
			// example]. An empty input splits to one empty string, giving an empty tld and no
			// parts.
			String tld = parts.remove(parts.size() - 1);

			// subdomain check is needed
			if (parts.isEmpty() || !tld.matches("^([a-z\\u00a1-\\uffff]{2,}|xn[a-z0-9-]{2,})$")) {
				return false;
			}

			// domain check
			for (String part : parts) {
				// Labels may hold lowercase letters, digits, hyphens and characters from U+00A1
				// upward.
				if (!part.matches("^[a-z\\u00a1-\\uffff0-9-]+$")) {
					return false;
				} else if (part.matches("[\\uff01-\\uff5e]")) {
					return false;
				} else if (part.charAt(0) == '-' || part.charAt(part.length() - 1) == '-') {
					return false;
				}
			}
		}
		catch (Exception e) {
			// An input made only of dots splits to an empty array, so parts.remove(-1) throws and
			// the input ends up here as invalid.
			LOGGER.log(Level.INFO,"Exception when checking if {0} is FQDN",fqdnToCheck);
			return false;
		}

		return true;
	}
	/**
	 * Finds the collector row for collectorInfo or creates one, filling in the ID, UUID and zip
	 * password on both paths, then associates the collector's local device. The returned status is
	 * the APPROVED value set at the start; neither branch changes it.
	 */
	private static LCStatus checkCreateLCRequest(LCDetails collectorInfo)throws DataAccessException{
		LCStatus status=LCStatus.APPROVED;
		Row colRow=null;
		DataObject collectorReqDO=ITSFLogCollectorUtil.checkCollectorRowExists(collectorInfo);

		if(collectorReqDO!=null && collectorReqDO.containsTable("ELALogCollectors")){
			colRow=collectorReqDO.getFirstRow("ELALogCollectors");
			// An existing collector keeps its stored platform, which overrides what the agent
			// reported.
			collectorInfo.setPlatForm((String) colRow.get("PLATFORM"));
			if(collectorReqDO.containsTable("ELALogCollectorExtndInfo")){
				Row colExtndRow = collectorReqDO.getFirstRow("ELALogCollectorExtndInfo");
				colExtndRow.set("LAST_REGISTERED_TIME", collectorInfo.getRegisteredTime());
				collectorReqDO.updateRow(colExtndRow);
			}
			collectorInfo.setCollector_id((Long) colRow.get("COLLECTOR_ID"));
			// Rows without a UUID get a new UUID and zip password generated together, so both are
			// written in the same update below.
			if(colRow.get("UUID") == null) { //To support migration
				String uuid=LCUUIDGenerator.getInstance().get();
				String zipPassword = LCUUIDGenerator.getInstance().getZipPassword();
				colRow.set("UUID", uuid);
				colRow.set("COLLECTOR_ZIP_PASSWORD", zipPassword);
			}
			// updateRow marks the changed row in the data object before update persists it; the
			// extended info row was marked the same way above.
			collectorReqDO.updateRow(colRow);
			PersistenceDBUtil.getPersistence().update(collectorReqDO);
			// The UUID and zip password are read back from the row, so a collector that already
			// had them keeps its existing values.
			collectorInfo.setUuid((String) colRow.get("UUID"));
			collectorInfo.setZipPassword((String) colRow.get("COLLECTOR_ZIP_PASSWORD"));
		}else{
			// New collectors start as APPROVED and default to the Windows platform. The local
			// native type goes through handleDeviceMigration, whose returned details are used from
			// here on; other types get a new row, and its generated ID, UUID and zip password are
			// copied back.
			collectorInfo.setCollectorStatus(status);
			if(collectorInfo.getPlatForm()==null){
				collectorInfo.setPlatForm(LCPlatforms.WINDOWS.getPlatFormName());
			}
			//handle device migration
			if(collectorInfo.getCollectorType().equals(LCCommonDataProvider.getNativeCollectorTypeID()))
				collectorInfo = LogCollectorUtil.handleDeviceMigration(collectorInfo);
			else {
				collectorReqDO = ITSFLogCollectorUtil.createNewLogCollector(collectorInfo);
				colRow=collectorReqDO.getFirstRow("ELALogCollectors");
				collectorInfo.setCollector_id((Long) colRow.get("COLLECTOR_ID"));
				collectorInfo.setUuid((String)colRow.get("UUID"));
				collectorInfo.setZipPassword((String)colRow.get("COLLECTOR_ZIP_PASSWORD"));
			}
		}
		// Runs for both new and existing collectors.
		RLCollectorHandler.getInstance().addAndAssociateRLCLocalDevice(collectorInfo);
		return status;
	}

	/**
	 * Runs after registration: ENCRYPTEDKEY is decrypted with the server's asymmetric key to a
	 * symmetric key, which then decrypts the UUID and the agent's public key. Returns true only
	 * when a session key was cached and sent; every failure sets a status on resBuilder and
	 * returns false.
	 */
	public static boolean buildSessionKey(JSONObject reqJsonObject, ResponseBuilder resBuilder,String sesssionID) {
		try{
			JSONObject reqObj=reqJsonObject.getJSONObject("REQUEST_PARAMS");
			JSONObject resObj = new JSONObject();
			String uuid = reqObj.optString("UUID", null);
			String decryptedKey = LCEnDecryptionHandler.getAsymmetricDecryptedString(reqObj.optString("ENCRYPTEDKEY", null));
			if(decryptedKey==null){
				LOGGER.info("unable to decrypt key");
				throw BaseStatusCode.getBaseStatusCode(12294);
			}
			String decryptedUuid = EnDecryptionHandler.decrypt(uuid, decryptedKey);
			if(decryptedUuid==null){
				LOGGER.info("unable to decrypt uuid");
				throw BaseStatusCode.getBaseStatusCode(12294);
			}
			uuid = decryptedUuid;
			// The decrypted UUID must map to a known collector, and its state gates the session:
			// an unknown collector, one waiting for approval and a rejected one each get a
			// different status code.
			LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(uuid);
			Long colID = lcDetails == null ? null : lcDetails.getCollector_id();
			if (colID==null){
				LOGGER.info("Invalid request from remote host::"+reqJsonObject.optString("DEVICE_NAME_REQ"));
				throw BaseStatusCode.getBaseStatusCode(12301);
			}else if(lcDetails.getCollectorStatus() == LCStatus.WAITINGFORAPPROVAL){
				LOGGER.log(Level.INFO,"Waiting for admin approval. Session will not be created");
				throw BaseStatusCode.getBaseStatusCode(12302);
			}else if(lcDetails.getCollectorStatus() == LCStatus.REJECTED){
				LOGGER.log(Level.INFO,"Collector registration has been rejected by admin. Session will not be created");
				throw BaseStatusCode.getBaseStatusCode(12303);
			}
			// The session entry is cached before the agent key is decrypted, so a later failure
			// returns false while the entry stays until it expires.
			String key=LCRequestManager.createAndGetNewKey(colID,sesssionID);

			String agentPublicKey = EnDecryptionHandler.decrypt(reqObj.optString("PUBLICKEYAGENT", null), decryptedKey);
			if(agentPublicKey==null){
				LOGGER.info("unable to decrypt agent public key");
				throw BaseStatusCode.getBaseStatusCode(12294);
			}
			String encryptedKey = EnDecryptionHandler.encrypt(key, agentPublicKey,2);
			if(encryptedKey == null) {
				LOGGER.info("unable to encrypt session key");
				throw BaseStatusCode.getBaseStatusCode(12294);
			}
			// The zip password is fetched again by collector ID and encrypted with the agent's
			// public key, not with the symmetric key that registerLC used.
			String encryptedZipPassword = EnDecryptionHandler.encrypt(ITSFLogCollectorUtil.getCollectorDetails(colID).getZipPassword(), agentPublicKey,2);

			resObj.put("SESSION_TOKEN", encryptedKey);
			resObj.put("ZIP_PASS", encryptedZipPassword);
			resBuilder.addKeyPair("RESPONSE_PARAMS", resObj);
			resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			return true;
		}catch (BaseStatusCode b){
			resBuilder.setStatus(b);
		} catch (Exception e) {
			LOGGER.info("Request for Session creation is rejected due to : "+e.getMessage());
			resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		return false;
	}

	/**
	 * Generates a new key and caches it with the collector ID under the session ID; this replaces
	 * any earlier entry for that ID and restarts its idle timer.
	 */
	public static String createAndGetNewKey(Long colID, String sesssionID){
		String key=LCUUIDGenerator.getInstance().getPublicKey();
		Map.Entry<Long, String> entry = new AbstractMap.SimpleEntry<>(colID, key);
		sessionKeyCache.put(sesssionID,entry);
		return key;
	}

	/**
	 * Returns null for a session that was never cached or has been idle longer than keyExpiryTime,
	 * because the loader throws on every miss and the catch turns that into null. A successful
	 * read counts as access and extends the entry's lifetime.
	 */
	public static Map.Entry<Long, String> getRLCEntry(String sessionid) {
		Map.Entry<Long, String> entry = null;
		try {
			entry = sessionKeyCache.get(sessionid);
		} catch (Exception e) {
			LOGGER.info(" Session is not found in cache-" + sessionid + " : " + e);
		}
		return entry;
	}

	/**
	 * Reads LCSYNC_KEY_EXPIRYTIME before the cache is built, because the expiry is fixed when the
	 * builder runs; a missing, non-string or non-numeric value throws and leaves the default.
	 */
	private static void initialize(){
		try{
			keyExpiryTime = Long.parseLong((String) ITSFCommonUtil.getLogCollectorConfiguration("LCSYNC_KEY_EXPIRYTIME"));
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"error occurred at initialize: ",e);
		}
		sessionKeyCache=CacheBuilder.newBuilder()
				.expireAfterAccess(keyExpiryTime, TimeUnit.MILLISECONDS)
				.build(new CacheLoader<String, Map.Entry<Long, String>>() {
					@Override
					public Map.Entry<Long, String> load(String key) throws Exception {
						throw new Exception("No value found for " +key);
					}
				});
	}

	/**
	 * Applies the agent's sync payload in order: collector details first, then log collection
	 * data, then the common data nested in LOGCOLLECTIONINFO. Each part is optional and exceptions
	 * from the handlers reach the caller. The result key is added with the false value set at the
	 * start.
	 */
	public static void syncDetails(JSONObject reqJsonObject, ResponseBuilder resBuilder,Long colID) throws JSONException, DataAccessException, SQLException{
		boolean result = false;

			if (reqJsonObject.has("COLLECTOR_INFO"))
				LCSyncUtil.handleCollectorDetailsSync(reqJsonObject, colID);

			if (reqJsonObject.has("DATA")) {
				JSONObject data = reqJsonObject.getJSONObject("DATA");
				if (data.has("LOGCOLLECTIONINFO")) {
					JSONObject lgCnInfo=data.getJSONObject("LOGCOLLECTIONINFO");
					LCSyncUtil.handleLogCollectionSync(lgCnInfo);
					if (lgCnInfo.has("COMMON_DATA")) {
						LCSyncUtil.handleCommonDataSync(lgCnInfo,colID);
					}
				}
			}
		resBuilder.addKeyPair("result", result);
	}

	/**
	 * The host must be added first, because autoAddApplication falls back to the DEVICE_ID that
	 * autoAddDeviceHost writes into result. PARSE_APPTYPE tells the caller whether an application
	 * was processed.
	 */
	public static void autoAddDevice(JSONObject reqJsonObject, JSONObject result) throws JSONException, BaseStatusCode, DataAccessException {
		JSONObject modifiedAddRequest = getModifiedAddorUpdateDeviceRequest(reqJsonObject);
		autoAddDeviceHost(modifiedAddRequest, result);

		boolean parseAppType = false;
		if(modifiedAddRequest.has("APPTYPE")){
			parseAppType = true;
			autoAddApplication(modifiedAddRequest, result);
		}
		result.put("PARSE_APPTYPE", parseAppType);
	}

	/**
	 * Resolves the syslog host ID from device name, name and category; when none exists it adds
	 * the device as the default admin and reads the ID back.
	 */
	public static void autoAddDeviceHost(JSONObject modifiedAddRequest, JSONObject result) throws JSONException, BaseStatusCode, DataAccessException {
		DeviceCategory deviceCategory = DeviceCategory.getCategory(modifiedAddRequest.optString("DEVICE_CATEGORY",null));
		Long deviceId = DeviceUtil.getExistingSyslogHostId(modifiedAddRequest.optString("DEVICE_NAME",null), modifiedAddRequest.optString("NAME",null), deviceCategory);
		boolean addStatus = false;
		if(deviceId == null) {
			addStatus = DeviceAPI.addNewDevices(modifiedAddRequest, deviceCategory, TechnicianUtil.getDefaultAdminUserID());
			if(addStatus) {
				deviceId = DeviceUtil.getExistingSyslogHostId(modifiedAddRequest.optString("DEVICE_NAME",null), modifiedAddRequest.optString("NAME",null), deviceCategory);
			}
		}

		// Runs whenever nothing was added here, including when the syslog host already existed: if
		// a Windows host with the same name belongs to a remote native collector, its ID goes into
		// result and a different status code is thrown, which takes precedence over the existing
		// syslog host.
		if(!addStatus) {
			Long agentDeviceId = DeviceUtil.getExistingWindowsHostId(modifiedAddRequest.optString("DEVICE_NAME", null), deviceCategory);
			if(agentDeviceId != null) {
				DataObject dataObject = DeviceUtil.getDeviceDetailsDO(agentDeviceId);
				Long colId = (Long) dataObject.getFirstValue("HostDetails","SLID");
				LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
				if(lcDetails != null && lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID())) {
					result.put("DEVICE_ID", agentDeviceId);
					throw BaseStatusCode.getBaseStatusCode(12310);
				}
			}
		}
		// Having no ID even after a successful add also ends in this status code.
		if(deviceId != null) {
			result.put("DEVICE_ID", deviceId);
		} else {
			throw BaseStatusCode.getBaseStatusCode(7431);
		}
	}

	/**
	 * Finds or adds the application of type APPTYPE on the device and fills result with its ID,
	 * type, format ID and store details.
	 */
	public static void autoAddApplication(JSONObject modifiedAddRequest, JSONObject result) throws JSONException, BaseStatusCode, DataAccessException {
		DeviceCategory deviceCategory = DeviceCategory.getCategory(modifiedAddRequest.optString("DEVICE_CATEGORY",null));
		// The request's DEVICE_ID takes priority; otherwise the one that autoAddDeviceHost stored
		// in result is used, and -1 remains when neither has one.
		long deviceId = modifiedAddRequest.optLong("DEVICE_ID", -1L);
		if(deviceId == -1L){
			deviceId = result.optLong("DEVICE_ID",-1L);
		}

		String formatName = modifiedAddRequest.optString("APPTYPE",null);
		Long appId = DeviceUtil.getExistingApplication(deviceId,formatName);
		// -1 means the application is missing; it is added through a throwaway ResponseBuilder
		// whose contents are discarded, then looked up again.
		if(appId==-1L){
			if(!DeviceAPIClientAdapter.addNewFormatConfig(modifiedAddRequest,new ResponseBuilder(),deviceCategory,formatName,TechnicianUtil.getDefaultAdminUserID())){
				throw BaseStatusCode.getBaseStatusCode(7431);
			}
			appId = DeviceUtil.getExistingApplication(deviceId, formatName);
		}

		if (appId != -1L) {
			result.put("APPID", appId);
			Long formatId = ITSFLogSourceUtil.getAppFormatId(LogFormats.getFormat(formatName));

			result.put("APPTYPE", formatName);
			// Store details are read for the inbuilt native collector, not for the collector that
			// sent the request.
			result.put("STORE_INFO", RLCDataUtil.getAppStoreDetails(LCCommonDataProvider.getInbuildNativeCollector(), Long.valueOf(deviceId),formatId));
			result.put("FORMAT_ID", formatId);
		} else {
			throw BaseStatusCode.getBaseStatusCode(7431);
		}
	}

	/**
	 * Returns full sync data once after a server start for remote collectors, and incremental data
	 * from markerId in every other case.
	 */
	public static void fetchSyncDetails(ResponseBuilder resBuilder, Long colID, Long markerId) throws JSONException, DataAccessException{
		JSONObject result = new JSONObject();
		boolean serverStartStatus = true;

		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"), colID, 0);
		try {
			// If this lookup fails, serverStartStatus stays true, so the collector gets full data
			// and the flag is cleared.
			serverStartStatus = LogCollectorUtil.getServerStartStatus(criteria);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO,"Exception occurred while getting server restart status for collector ID : "+colID,e.getMessage());
		}

		// The inbuilt collector never takes the full path. Example: a remote collector after a
		// restart calls getSyncData(colID, null, false) once; its next call, with the flag now
		// false, uses getSyncData(colID, markerId, true).
		if(serverStartStatus && !colID.equals(LCCommonDataProvider.getInbuildNativeCollector())) {
			result = LCUpdateProcessor.getSyncData(colID,null,false);
			LogCollectorUtil.updateServerStartStatus(false,criteria);
		} else {
			result=LCUpdateProcessor.getSyncData(colID,markerId,true);
		}
		// The collector configuration is passed to getAgentConfigurationDetails and attached only
		// when it is not empty.
		JSONObject collectorInfo = RLCDataUtil.getConfiguration(colID);
		if(!JSONUtil.isEmpty(collectorInfo)) {
			ITSFCommonUtil.getAgentConfigurationDetails(collectorInfo);
			result.put("COLLECTOR_INFO", collectorInfo);
		}
		resBuilder.addKeyPair("RESPONSE_PARAMS",result);
	}

	/**
	 * Records the agent's home directory only when the request carries one.
	 */
	public static void checkAndUpdateCollectorHomeDirectory(JSONObject reqJsonObject, Long colID) {
		String agentHomeDir = reqJsonObject.optString("AGENT_HOME_DIRECTORY", null);
		if(agentHomeDir != null){
			LCUpdateProcessor.addCollectorHomeDir(colID,agentHomeDir);
		}
	}

	/**
	 * Splits TABLES_TO_SYNC on commas with any whitespace around them, e.g. Parser_LogFormats ,
	 * SysLogListenerPorts gives two names. Returns null, not an empty array, when the key is
	 * absent.
	 */
	public static JSONArray getAllTableDetails(JSONObject reqJsonObject) throws JSONException, DataAccessException {
		String tablesToSync = reqJsonObject.optString("TABLES_TO_SYNC", null);
		if (tablesToSync != null) {
			List<String> tableList = Arrays.asList(tablesToSync.split("\\s*,\\s*"));
			return getAllTableDetails(tableList);
		} else {
			return null;
		}
	}

	/**
	 * STATS may be one object or an array; any other type is ignored. Each entry's START_TIME is
	 * multiplied by 1000 and passed with LOG_COUNT, so 60 becomes 60000. A missing field or a
	 * non-object entry throws JSONException after the earlier entries have been counted.
	 */
	public static void updateNativeLogCount(JSONObject reqJsonObject) throws JSONException {
		JSONObject otherInfo = reqJsonObject.optJSONObject("OTHERINFO");
		if(otherInfo != null) {
			Object stats = otherInfo.opt("STATS");
			if(stats != null) {
				JSONArray statsArray = null;
				if(stats instanceof JSONObject) {
					statsArray = new JSONArray().put(stats);
				} else if (stats instanceof JSONArray){
					statsArray = (JSONArray) stats;
				}
				if(statsArray != null) {
					for(int i = 0; i < statsArray.length(); i++) {
						LogCountHolder.updateNativeLogCount(statsArray.getJSONObject(i).getLong("START_TIME")*1000,statsArray.getJSONObject(i).getLong("LOG_COUNT"));
					}
				}
			}
		}
	}

	/**
	 * Sets a collector back to RUNNING after it reports in, unless it is in one of the listed
	 * upgrade, uninstall, stop or restart states or RLCollectorUtil reports its version invalid.
	 */
	public static void updateCollectorStatus(LCDetails logCollectorDetails) {
		switch (logCollectorDetails.getCollectorStatus()) {
			case AGENTUPGRADED:
			case UPGRADESCHEDULED:
			case UNINSTALLSCHEDULED:
			case STOPSCHEDULED:
			case RESTARTACTIONSCHEDULED:
			case UNINSTALLACTIONSTARTED:
			case FORCEUPGRADESCHEDULED:
			case UPGRADEREQUESTRAISED:
			case AUTOUPGRADEREQUESTRAISED:
			case UPGRADEACTIONSTARTED:
				break;
			default:
				try {
					if (RLCollectorUtil.isInvalidAgentVersion(logCollectorDetails.getCollectorVersion(), logCollectorDetails.getCollector_id(), logCollectorDetails.getPlatForm())) {
						break;
					}
					// A collector that reports the non-real-time upload error code keeps that code
					// while becoming RUNNING; all others get RUNNING's own code.
					if (logCollectorDetails.getErrorCode() == LCStatus.RUNNING_NONREALTIMEUPLOAD.getErrorCode()) {
						LCStatusHandler.updateCollectorStatus(logCollectorDetails, LCStatus.RUNNING, (long) LCStatus.RUNNING_NONREALTIMEUPLOAD.getErrorCode());
					} else {
						LCStatusHandler.updateCollectorStatus(logCollectorDetails, LCStatus.RUNNING, (long) LCStatus.RUNNING.getErrorCode());
					}
				} catch (DataAccessException e) {
					// Only DataAccessException is caught here; it is logged and not rethrown.
					LOGGER.log(Level.INFO,"Exception occurred while updating collector status from the agent - {0}",e.getMessage());
				}
		}
	}

	/**
	 * Reads every row of each allowed table, since the criteria is null, and returns one entry per
	 * table with TABLE_NAME and ROWS. A name listed twice is read and added twice.
	 */
	private static JSONArray getAllTableDetails(List<String> tableList) throws DataAccessException, JSONException {
		JSONArray allTableDetails = new JSONArray();
		List<String> allowedTables = Arrays.asList(TABLES_ALLOWED_TO_SYNC);
		for(String tableName : tableList){
			if(!allowedTables.contains(tableName)){
				LOGGER.log(Level.INFO, "Table {0} is not allowed to sync", tableName);
				continue;
			}
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("TABLE_NAME", tableName);
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get(tableName, (Criteria) null);
			tableDetails.put("ROWS", com.calvodex.ads.fw.util.JSONUtil.getTableDataAsJSON(dataObject ,tableName));
			allTableDetails.put(tableDetails);
		}
		return allTableDetails;
	}

	public static byte[] zipCustomLogFormats() throws BaseStatusCode{
		// The custom directory is a subdirectory of the predefined path used below.
		return zipLogFormats(System.getProperty("server.dir") + File.separator + "data" + File.separator + "ELAAgentLogFormats" + File.separator + "custom");
	}

	public static byte[] zipPredefinedLogFormats() throws BaseStatusCode{
		return zipLogFormats(System.getProperty("server.dir") + File.separator + "data" + File.separator + "ELAAgentLogFormats");
	}

	/**
	 * Zips only the regular files directly inside path; subdirectories, such as custom under the
	 * predefined directory, are left out by the isFile filter. A missing directory and an
	 * IOException both end in the same status code.
	 */
	private static byte[] zipLogFormats(String path) throws BaseStatusCode{
		try {
			File directoryToZip = new File(path);
			if (!directoryToZip.exists()) {
				LOGGER.log(Level.INFO, "Directory to zip not found");
				throw BaseStatusCode.getBaseStatusCode(12300);
			}
			String[] files = Arrays.stream(directoryToZip.listFiles())
					.filter(File::isFile)
					.map(File::getName)
					.distinct()
					.toArray(String[]::new);
			return FileHandler.zipFiles(directoryToZip, files);
		}catch (IOException e){
			LOGGER.log(Level.INFO,"Exception occurred while zipping log formats - {0}",e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(12300);
		}
	}


	/**
	 * Turns the agent's DEVICEIDENTITY into an add-device request: the top level uses FQDN as NAME
	 * and DNSNAME as DEVICE_NAME, while the single LOGSOURCE_INFO entry uses DNSNAME as NAME and
	 * carries FQDN separately. A missing DATA, LOGCOLLECTIONINFO, DEVICE or DEVICEIDENTITY throws
	 * JSONException.
	 */
	public static JSONObject getModifiedAddorUpdateDeviceRequest(JSONObject reqJsonObject) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject deviceFromRequest = reqJsonObject.getJSONObject("DATA").getJSONObject("LOGCOLLECTIONINFO").getJSONObject("DEVICE");
		JSONObject deviceIdentity = deviceFromRequest.getJSONObject("DEVICEIDENTITY");
		String fqdn = deviceIdentity.optString("FQDN", null);
		String type = deviceIdentity.optString("TYPE", null);

		// DEVICE_ID is copied as a Long only when it is not -1; a non-numeric value throws
		// NumberFormatException.
		if(deviceFromRequest.has("DEVICE_ID")){
			if(Long.valueOf(deviceFromRequest.optString("DEVICE_ID", null)) != -1){
				Long deviceId = Long.valueOf(deviceFromRequest.optString("DEVICE_ID",null));
				request.put("DEVICE_ID",deviceId);
			}
		}

		JSONObject device = new JSONObject();
		device.put("NAME",deviceIdentity.optString("DNSNAME",null));
		device.put("FQDN",fqdn);
		device.put("PRE_DNS_VERIFICATION",false);
		device.put("DEVICE_CATEGORY",type);

		request.put("NAME", fqdn);
		request.put("DEVICE_NAME", deviceIdentity.optString("DNSNAME",null));
		request.put("DEVICE_SOURCE_ID", 1);
		request.put("MONITORINTERVAL", 0);
		request.put("PRE_DNS_VERIFICATION",false);
		request.put("DEVICE_CATEGORY", type);
		request.put("SYSLOG_PORT", deviceIdentity.optString("SYSLOGPORT",null));
		request.put("SYSLOG_PROTOCOL", deviceIdentity.optString("SYSLOGPROTOCOL",null));
		request.put("SYSLOG_DEVICE", true);
		// APPTYPE is copied only when present, and its presence is what makes autoAddDevice add an
		// application.
		if(deviceIdentity.has("APPTYPE")){
			request.put("APPTYPE",deviceIdentity.optString("APPTYPE"));
		}

		JSONArray deviceDetails = new JSONArray();
		deviceDetails.put(device);
		request.put("LOGSOURCE_INFO", deviceDetails);
		return request;
	}
}
