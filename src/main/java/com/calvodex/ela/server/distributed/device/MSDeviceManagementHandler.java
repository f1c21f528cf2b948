/*
 * Applies device changes sent to this managed server: adding domain or workgroup devices, deleting
 * or disabling them, updating the log collection status of inherited hosts, and switching hosts
 * between local and inherited. Each batch method walks a JSON array of device entries and returns
 * a JSON object keyed by each entry's STATUS_ID, with a result or error code for that entry.
 * Device IDs from outside are reverted with revertIDsForConvertedMS before local lookup, and
 * converted back with convertIDsForConvertedMS before being reported.
 * getRemoteDetailsFromAdminServer parks a request in a shared static cache under a counter-issued
 * ID, and getDeviceDetails reads that cache by ID.
 */
package com.calvodex.ela.server.distributed.device;

import HTTPClient.HTTPResponse;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerSyncStateReset;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSDeviceManagementHandler {

	private static final Logger LOGGER = Logger.getLogger(MSDeviceManagementHandler.class.getName());

	/**
	 * Requests keyed by IDs from counter; an entry is put before the admin-server request and
	 * removed after a successful reply.
	 */
	private static HashMap<Integer, JSONObject> deviceDetailsCache = new HashMap<>();

	/**
	 * Source of request IDs for deviceDetailsCache; incrementAndGet makes the first ID 1 and keeps
	 * IDs distinct across threads.
	 */
	private static AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Registers each entry of deviceList as a Windows device under the default admin user and
	 * returns each add response keyed by the entry's STATUS_ID. A categoryType of DOMAIN, in any
	 * case, files devices under a domain; any other value treats them as workgroup devices.
	 */
	public static JSONObject addDevice( String categoryType, JSONObject categoryDetails, JSONArray deviceList ) throws Exception {

		JSONObject retJson = new JSONObject();

		Long categoryId = null;

		// The category ID is resolved once for the whole batch. For a workgroup it is looked up by
		// WORKGROUP_NAME only when categoryDetails carries a WORKGROUP_ID other than -1; otherwise
		// it stays null.
		if ( categoryType.equalsIgnoreCase("DOMAIN") ) {
			categoryId = DomainSyncHandler.getDomainId(categoryDetails);
		}
		else if ( categoryDetails.optLong("WORKGROUP_ID", -1) != -1 ){
			categoryId = WorkgroupHandler.getWorkgroupDetails( categoryDetails.optString("WORKGROUP_NAME", null)).getLong("WORKGROUP_ID");
		}

		for ( int i = 0; i < deviceList.length(); i++ ) {

			JSONObject json = deviceList.getJSONObject(i);

			LOGGER.log(Level.INFO, "addDevice: device name:" + json.optString("NAME"));

			JSONObject properties = new JSONObject();

			// Only an IS_INHERITED of exactly 1 marks the host as inherited; any other value, or
			// no value, counts as local.
			boolean isInherited = json.optInt("IS_INHERITED") == 1;

			// NAME is reduced from an FQDN to its name part, while DNS_NAME is stored whole as
			// FQDN.
			properties.put("NAME", InetAddressHandler.getNameFromFQDN(json.optString("NAME")));
			properties.put("FQDN",json.optString("DNS_NAME"));
			properties.put("DEVICE_TYPE", json.optString("DEVICE_TYPE"));
			properties.put("STATUS", json.optInt("DEVICE_STATUS"));

			JSONObject deviceInfo = new JSONObject();

			if ( categoryType.equalsIgnoreCase("DOMAIN") ) {
				properties.put("DOMAIN_ID", categoryId);
				properties.put("DOMAIN_NAME", categoryDetails.optString("DOMAIN_NAME", null));
				properties.put("OBJECT_GUID",json.optString("OBJECT_GUID"));
				// Inherited hosts always get source ID 7; otherwise the entry's DEVICE_SOURCE_ID
				// is used, defaulting to 3 for domain devices.
				deviceInfo.put("DEVICE_SOURCE_ID", isInherited ? 7 : json.optInt("DEVICE_SOURCE_ID", 3));
			}
			else {
				properties.put("WORKGROUP_ID", categoryId);
				properties.put("WORKGROUP_NAME", categoryDetails.optString("WORKGROUP_NAME"));
				// Credentials are copied only for workgroup devices and only when USERNAME is
				// present; PASSWORD is copied along with it.
				if ( json.has("USERNAME")  ) {
					deviceInfo.put("USERNAME", json.optString("USERNAME", null));
					deviceInfo.put("PASSWORD", json.optString("PASSWORD", null));
				}
				// Same rule as for domains, but the default source ID for workgroup devices is 4.
				deviceInfo.put("DEVICE_SOURCE_ID", isInherited ? 7 : json.optInt("DEVICE_SOURCE_ID", 4));
			}

			deviceInfo.put("LOGSOURCE_INFO", new JSONArray().put(properties));
			deviceInfo.put("SOURCE_PRODUCT", json.opt("PRODUCT_SEQ_NUMBER"));
			deviceInfo.put("USE_PERSISTENCELITE", false);
			deviceInfo.put("IS_SYNCEDDEVICE", isInherited);

			LogSourceInfo sourceInfo = DeviceAPI.addNewDevice(deviceInfo, DeviceCategory.WINDOWS, TechnicianUtil.getDefaultAdminUserID());

			ResponseBuilder response = sourceInfo.getResponse();

			Long deviceId = sourceInfo.getConfiguredDeviceID();

			// flag a duplicate when the existing device's name differs from the requested one
			if ( response.hasKey("DUPLICATE_DEVICE") ) {
				JSONArray duplicateDeviceArr = response.getResponseJson().optJSONArray("DUPLICATE_DEVICE");
				LOGGER.log(Level.INFO, "addDevice: duplicateDevices:"+duplicateDeviceArr);
				// When duplicates are reported, deviceId is replaced by the existing device's ID;
				// with several duplicates the last one wins.
				for ( int j =0; j< duplicateDeviceArr.length(); j++ ) {
					String dupName = duplicateDeviceArr.optString(j, null);
					deviceId = DeviceUtil.getDeviceId(dupName);
					if (!dupName.equalsIgnoreCase(properties.optString("NAME", null)))
						response.addKeyPair("IS_DUPLICATE", true);
				}
			}

			// deviceId stays null when no device was configured and no duplicate was resolved; the
			// response then carries no DEVICE_ID.
			if ( deviceId != null ) {
				response.addKeyPair("DEVICE_ID", DistributedSystemUtil.ManagedServerUtil.convertIDsForConvertedMS(deviceId));
			}

			// Every entry must carry STATUS_ID; get throws JSONException when it is missing, which
			// ends the whole batch rather than only that entry.
			retJson.put(json.get("STATUS_ID").toString(), response.getResponseJson());
		}
		return retJson;
	}

	/**
	 * Deletes inherited hosts one by one and reports 0 per STATUS_ID on success, or the error code
	 * derived from the exception, so one failed delete does not stop the batch.
	 */
	public static JSONObject deleteInheritedHost( String categoryType, JSONObject domainDetails, JSONArray deviceList ) throws Exception {

		JSONObject retJson = new JSONObject();

		// A WORKGROUP category uses the literal WorkGroup. Otherwise the first key present among
		// DOMAIN_NAME, DOMAIN_DNS_NAME and DOMAIN_FLAT_NAME is used; details holding only
		// DOMAIN_DNS_NAME, for example, use that value.
		String domainName = "WORKGROUP".equalsIgnoreCase(categoryType) ? "WorkGroup" : domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME") : domainDetails.has("DOMAIN_DNS_NAME") ? domainDetails.optString("DOMAIN_DNS_NAME") : domainDetails.optString("DOMAIN_FLAT_NAME");

		for ( int i = 0; i < deviceList.length(); i++ ) {

			JSONObject deviceDetails = deviceList.getJSONObject(i);

			Properties prop = new Properties();
			prop.setProperty("NAME", deviceDetails.optString("NAME", null));
			prop.setProperty("DOMAIN_NAME", domainName);
			prop.setProperty("PRODUCT_SEQ_NUMBER", deviceDetails.optString("PRODUCT_SEQ_NUMBER"));

			LOGGER.log(Level.INFO, "deleteDevice: device name:" + deviceDetails.optString("NAME", null));

			try {
				InheritedDeviceHandler.checkAnddeleteHost(prop);
				retJson.put(deviceDetails.get("STATUS_ID").toString(), 0);
			}
			catch ( Exception ex ){
				retJson.put(deviceDetails.get("STATUS_ID").toString(), CommonUtil.getErrorCode(ex) );
				LOGGER.log(Level.INFO, "deleteDevice: device name: " + deviceDetails.optString("NAME", null) + " exception:" + ex.getMessage());
			}
		}
		return retJson;
	}

	/**
	 * Deletes local devices and disables inherited ones, returning ERROR_CODE and STATUS_MESSAGE,
	 * plus IS_SUCCESS, IS_DISABLED and APP_DEVICE_IDS where they apply.
	 */
	public static JSONObject deleteDevices( Long[] deviceIds, boolean forceDeleteInheritedDevices, Locale locale ) throws Exception {

		LOGGER.log(Level.INFO, "deleteDevices: deleting devices, forceDeleteInheritedDevices:" + forceDeleteInheritedDevices);

		JSONObject retJson = new JSONObject();

		// The result of this call is not kept and deviceIds is used afterwards, so the call is
		// relied on to rewrite the array in place.
		DistributedSystemUtil.ManagedServerUtil.revertIDsForConvertedMS(deviceIds);

		LOGGER.log(Level.INFO, "deleteDevices: reverted deviceIds:" + Arrays.toString(deviceIds));

		List<Long> inheritedDeviceIds = new ArrayList<>(), nonInheritedDevicesIds;

		// With force set, every ID goes through the regular delete, which is also told to force.
		// Otherwise the IDs are split by inheritance, so inherited hosts are only disabled.
		if(!forceDeleteInheritedDevices){
			Map<String, List<Long>> map = HostDBHandler.splitDeviceIdsBasedOnInheritance(deviceIds);

			inheritedDeviceIds = map.get("INHERITED_DEVICES");
			nonInheritedDevicesIds = map.get("NON_INHERITED_DEVICES");
		}
		else {
			// Arrays.asList gives a fixed-size list backed by deviceIds.
			nonInheritedDevicesIds = Arrays.asList(deviceIds);
		}

		boolean isSuccess = true;
		// 65535 is the fallback error code for a failed delete; 473 replaces it when application
		// IDs are present.
		int errorCode = 65535;
		String msg = "";

		// When neither list holds an ID, the sync state is reset to trigger a full sync, and the
		// result is ERROR_CODE 0 with an empty message.
		if ( nonInheritedDevicesIds.isEmpty() && inheritedDeviceIds.isEmpty() ){
			LOGGER.log(Level.INFO, "Triggering full sync, since there is device mismatch between AS & MS");
			ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
		}

		ProductBundle bundle = ProductBundle.getInstance();

		if(!nonInheritedDevicesIds.isEmpty()){

			// Application IDs are separated from device IDs. Applications are not deleted here but
			// reported back in converted form, with error 473 and isSuccess forced to false even
			// if the device delete succeeded.
			Map<String, List<Long>> splitIDs = ApplicationUtil.splitAppsFromDevices(nonInheritedDevicesIds.toArray(new Long[0]));
			List<Long> devices = splitIDs.get("device");

			if(devices != null) {
				if(devices.size() > 0) {
					isSuccess = DeviceAPI.deleteDevice(devices.toArray(new Long[0]), null, new boolean[] {forceDeleteInheritedDevices});
					msg = bundle.getString(locale,	isSuccess ? "ela.deviceManagement.successfully_deleted_devices" : "ela.deviceManagement.unable_to_delete_devices");
				}
			}

			List<Long> appDevices = splitIDs.get("apps");

			if(appDevices != null){
				isSuccess = false;
				errorCode = 473;
				DistributedSystemUtil.ManagedServerUtil.convertIDsForConvertedMS(appDevices);
				retJson.put("APP_DEVICE_IDS", new JSONArray(appDevices));
			}
		}

		// Inherited hosts are disabled by setting their log collection status to 0 rather than
		// being deleted. Any failure is logged and reported as IS_DISABLED false instead of being
		// thrown.
		if(!inheritedDeviceIds.isEmpty()){
			boolean isDisabled = false;
			try {
				DataObject dao = HostDBHandler.getDeleteDataObject(inheritedDeviceIds.toArray(new Long[0]), new boolean[] { true });
				InheritedDeviceHandler.updateLogCollectionStatus(dao.getRows("HostDetails"), dao, 0, new boolean[]{false});
				isDisabled = true;
			}
			catch(Exception ex){
				LOGGER.log(Level.WARNING, "deleteDevices: failed to disable inherited devices:" + ex.getMessage());
			}
			// IS_SUCCESS is reported on its own only when both kinds of device were handled, so
			// the caller can tell which half failed.
			if(!nonInheritedDevicesIds.isEmpty()){
				retJson.put("IS_SUCCESS", isSuccess);
			}
			retJson.put("IS_DISABLED",	isDisabled);
			isSuccess = isSuccess && isDisabled;
			// Messages are joined with ". ", giving the delete message followed by the disable
			// message.
			msg = !nonInheritedDevicesIds.isEmpty() ? msg + ". " : msg;
			msg = msg + bundle.getString(locale, isDisabled ? "ela.deviceManagement.successfully_disabled_devices" : "ela.deviceManagement.unable_to_disabled_devices");
		}
		// Example: devices deleted but the inherited disable failed gives isSuccess false with
		// errorCode still 65535, so ERROR_CODE is 65535.
		retJson.put("ERROR_CODE", isSuccess ? 0 : errorCode);
		retJson.put("STATUS_MESSAGE", msg);

		return retJson;
	}

	/**
	 * Updates the log collection status of inherited hosts, passing remoteDeviceDetails to the
	 * batch update. All host rows are loaded once into dao, and each entry is looked up there by
	 * its reverted DEVICE_ID.
	 */
	public static JSONObject updateDevices( JSONArray deviceList, JSONObject remoteDeviceDetails ) throws JSONException, DataAccessException, IOException {

		JSONObject retJson = new JSONObject();

		DataObject dao = null;

		List<Long> deviceIdList = JSONUtil.jsonArrayOfJSONObjectsToLongList(deviceList, "DEVICE_ID");

		if ( !deviceIdList.isEmpty() ) {
			Long[] ids = deviceIdList.toArray(new Long[0]);
			DistributedSystemUtil.ManagedServerUtil.revertIDsForConvertedMS(ids);
			dao = DeviceUtil.getDeviceDetailsDO(ids);
		}

		// If no IDs are given or no rows are loaded, the method returns an empty result before
		// touching any entry.
		if ( dao == null ) {
			LOGGER.log(Level.INFO, "updateDevices: invalid domain device synced from adap");
			return retJson;
		}

		for ( int i = 0; i < deviceList.length(); i++ ) {

			JSONObject json = deviceList.getJSONObject(i);

			String statusId = json.get("STATUS_ID").toString();

			// The single ID is reverted the same way as the list, so it matches the keys of the
			// loaded rows.
			Long deviceId = DistributedSystemUtil.ManagedServerUtil.revertIDsForConvertedMS(Long.valueOf(json.getLong("DEVICE_ID")));
			String deviceName = json.optString("NAME", null);
			String sourceProduct = json.optString("PRODUCT_SEQ_NUMBER", null);
			int status = json.getInt("DEVICE_STATUS");

			try {
				LOGGER.log(Level.INFO, "updateDevice: device name:" + deviceName);

				Row deviceDetails = HostDBHandler.getHostDetailsRow(dao, deviceId);

				if (deviceDetails == null) {
					LOGGER.log(Level.INFO, "updateDevices: Device not found");
					// 7940 is the per-entry code for a host that is not in the loaded rows.
					retJson.put(statusId, 7940);
				}
				else if(sourceProduct == null){
					LOGGER.info("updateDevices: WARNING : Request processed based on Old ADAP request  updateInheritedHost");
					InheritedDeviceHandler.updateLogCollectionStatus(dao, status);
				}
				else if (InheritedDeviceHandler.validateInheritedHost(deviceDetails, sourceProduct)) {
					// A host with no stored SOURCE_PRODUCT also takes the older path, even when
					// the request names a product.
					String oldSeqNumber = (String)deviceDetails.get("SOURCE_PRODUCT");
					if(oldSeqNumber == null){
						LOGGER.info("updateDevices: WARNING : Request processed based on Old ADAP request  updateInheritedHost");
						InheritedDeviceHandler.updateLogCollectionStatus(dao, status);
					}
					else{
						String msg = InheritedDeviceHandler.inheritedHostBatchupdate(dao, status, remoteDeviceDetails);
						LOGGER.log(Level.INFO, "updateDevice: msg:" + msg);
						retJson.put(statusId, 0);
					}
				}
				else {
					LOGGER.log(Level.INFO, "updateDevices: Target device not found or Source Product Not matching");
					retJson.put(statusId, 0);
				}
			}
			catch ( Exception ex ){
				retJson.put(statusId, CommonUtil.getErrorCode(ex));
				LOGGER.log(Level.INFO, "updateDevice: device name: " + deviceName + " exception:" + ex.getMessage());
			}
		}
		return retJson;
	}

	/**
	 * Sends only startID and the request ID to the admin server's /getComponentDetailsFromAS,
	 * while the request JSON waits in deviceDetailsCache. Returns the reply's response object, or
	 * an empty object if any step fails.
	 */
	public static JSONObject getRemoteDetailsFromAdminServer ( JSONObject request, String operation ) {

		LOGGER.log(Level.INFO, "getRemoteDetailsFromAdminServer: getting remote device details from AS");

		JSONObject retJson = new JSONObject();

		try {
			// operation is written into the caller's own request object, and that object is what
			// gets cached.
			request.put("operation", operation);
			int requestId = counter.incrementAndGet();
			deviceDetailsCache.put(requestId, request);

			ArrayList<DistributedSystemServletHandler.HttpParameter> servletParam = new ArrayList<>();
			Long startID = DistributedSystemProperties.getInstance().getStartID();
			servletParam.add(new DistributedSystemServletHandler.HttpParameter("startID", startID));
			servletParam.add(new DistributedSystemServletHandler.HttpParameter("requestId", Integer.valueOf(requestId)));
			HTTPResponse response = DistributedSystemServletHandler.adminServerGetRequest("/getComponentDetailsFromAS", servletParam, true);

			JSONObject result = new JSONObject(RestAPIUtil.getString(response.getInputStream()));
			retJson =  result.getJSONObject("response");

			deviceDetailsCache.remove(Integer.valueOf(requestId));
		}
		catch ( Exception ex ) {
			LOGGER.log(Level.INFO, "getRemoteDetailsFromAdminServer: operation failed");
			ex.printStackTrace();
		}
		return retJson;
	}

	/**
	 * Rewrites SOURCE_PRODUCT, LOG_COLLECTION_STATUS and ISINHERITED on each listed host. It
	 * reports 0 per STATUS_ID on success, 1 when the host is missing, or an exception code.
	 */
	public static JSONObject convertDeviceToLocalOrInherited ( JSONArray deviceList ) throws JSONException, DataAccessException, IOException {

		LOGGER.log(Level.INFO, "convertToInheritedDevices::starts");

		JSONObject retJson = new JSONObject();
		DataObject dao = null;

		List<Long> deviceIdList = JSONUtil.jsonArrayOfJSONObjectsToLongList(deviceList, "DEVICE_ID");

		if ( !deviceIdList.isEmpty() ) {
			Long[] ids = deviceIdList.toArray(new Long[0]);
			DistributedSystemUtil.ManagedServerUtil.revertIDsForConvertedMS(ids);
			dao = DeviceUtil.getDeviceDetailsDO(ids);
		}

		if ( dao == null ) {
			LOGGER.log(Level.INFO, "convertToInheritedDevices: devices not found");
			return retJson;
		}

		for ( int i = 0; i < deviceList.length(); i++ ) {

			JSONObject json = deviceList.getJSONObject(i);

			String statusId = json.get("STATUS_ID").toString();
			Long deviceId = DistributedSystemUtil.ManagedServerUtil.revertIDsForConvertedMS(Long.valueOf(json.getLong("DEVICE_ID")));
			String deviceName = json.optString("NAME", null);

			try {
				LOGGER.log(Level.INFO, "convertToInheritedDevices: device name:" + deviceName + ", isInherited:" + json.getInt("IS_INHERITED") + ", deviceId:" + deviceId);

				Row row = HostDBHandler.getHostDetailsRow(dao, deviceId);

				if (row == null) {
					LOGGER.log(Level.INFO, "convertToInheritedDevices: Device not found");
					retJson.put(statusId, 1);
				}
				else {
					row.set("SOURCE_PRODUCT", json.optString("PRODUCT_SEQ_NUMBER", null));
					row.set("LOG_COLLECTION_STATUS", json.getInt("DEVICE_STATUS"));
					row.set("ISINHERITED", json.getInt("IS_INHERITED"));
					// Changes are only staged in dao here; nothing is persisted until the single
					// update after the loop.
					dao.updateRow(row);
					retJson.put(statusId, 0);
				}
			}
			catch ( Exception ex ){
				retJson.put(statusId, CommonUtil.getErrorCode(ex));
				LOGGER.log(Level.INFO, "convertToInheritedDevices: device name: " + deviceName + " exception:" + ex.getMessage());
			}
		}
		// Per-entry errors are caught, so rows changed before a failing entry are still saved by
		// this one update.
		PersistenceDBUtil.getPersistence().update(dao);

		LOGGER.log(Level.INFO, "convertToInheritedDevices::ends");
		return retJson;
	}

	/**
	 * Returns the request cached under requestId, or null when no entry is held for that ID.
	 */
	public static JSONObject getDeviceDetails( int requestId) {
		return deviceDetailsCache.get(requestId);
	}
}
