/*
 * Routes log-source configuration, device addition, deletion and status updates to the matching
 * handlers and persistence helpers. The addNewDevice overloads wrap host details into a request
 * built by createJSONRequest, then pass it to configureSingleSource, which hands it to the handler
 * of the given DeviceCategory. The format-based configure paths instead pick a handler through
 * getFormatConfigHandler. Deletion and update methods work on DataObjects built elsewhere, run the
 * provider actions, then persist the changes or clear the user access cache.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.addon.config.VCenterConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config.IISAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config.SysmonAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config.UEMAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config.UEMCloudAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAddonAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.fim.config.FIMConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.importlog.config.ImportConfigHandler;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAPI {
	
	private static final Logger LOGGER = Logger.getLogger(DeviceAPI.class.getName());

	/**
	 * Checks the format against fixed groups in order and returns the singleton of the first group
	 * that contains it. A null format matches no group, because each check calls equals on a
	 * constant, so it falls through to the thrown status code just like any unlisted format.
	 */
	public static LSConfigActions getFormatConfigHandler(LogFormats format) throws BaseStatusCode{
		
		// Plain application formats that share the base application handler.
		if( LogFormats.MSSQL.equals(format) || LogFormats.ORACLE.equals(format) || LogFormats.TERMINAL.equals(format) || LogFormats.PRINTER.equals(format) || LogFormats.SYSLOGAPP.equals(format) || LogFormats.OPM.equals(format) || LogFormats.ADAP.equals(format) || LogFormats.ADSSP.equals(format) || LogFormats.PMP.equals(format) || LogFormats.ADMP.equals(format) || LogFormats.ERP.equals(format) ||  LogFormats.SNMP.equals(format) || LogFormats.MYSQL.equals(format)){
			return BaseAppConfigHandler.getInstance();
		}
		// Add-on security product formats that share the base add-on handler.
		if( LogFormats.FIREEYE.equals(format) || LogFormats.SYMANTEC.equals(format) || LogFormats.SYMANTEC_DLP.equals(format) || LogFormats.MALWAREBYTES.equals(format) || LogFormats.CEF_FORMAT.equals(format) || LogFormats.MCAFEE.equals(format) || LogFormats.TREND_MICRO.equals(format) || LogFormats.THREAT_ANALYTICS.equals(format)){
			return BaseAddonAppConfigHandler.getInstance();
		}
		if(LogFormats.IISCONFIGURATION.equals(format)){
			return IISAppConfigHandler.getInstance();
		}
		if(LogFormats.SYSMON.equals(format)){
			return SysmonAppConfigHandler.getInstance();
		}
		if(LogFormats.FIM.equals(format)){
			return FIMConfigHandler.getInstance();
		}
		if(LogFormats.VCENTER.equals(format)){
			return VCenterConfigHandler.getInstance();
		}
		if(LogFormats.UEM.equals(format)){
			return UEMAppConfigHandler.getInstance();
		}
		if(LogFormats.UEM_CLOUD.equals(format)){
			return UEMCloudAppConfigHandler.getInstance();
		}
		// no handler for this format
		throw BaseStatusCode.getBaseStatusCode(7427);
	}
	
	/*
	 * configure using json data
	 */
	public static JSONObject configure(JSONObject importParams,DeviceCategory category,UserAccessResource userAccessResource) throws BaseStatusCode{
		return category.getDeviceConfigHandler().configure(importParams,category,userAccessResource);
	}
	
	/**
	 * Chooses the handler from the format string rather than from the category, but still passes
	 * the category to that handler.
	 */
	public static JSONObject configure(JSONObject importParams,DeviceCategory category,UserAccessResource userAccessResource,String format) throws BaseStatusCode{
		return getFormatConfigHandler(LogFormats.getFormat(format)).configure(importParams, category, userAccessResource);
	}
	
	/*
	 * configure a single source using json data
	 *  && returns the info required after configuring a single source through data
	 */
	public static LogSourceInfo configureSingleSource(JSONObject importParams,DeviceCategory category,UserAccessResource userAccessResource) throws BaseStatusCode{
		// Single-source path: returns the configured source's LogSourceInfo instead of the JSON
		// result object that configure returns.
		return category.getDeviceConfigHandler().configureSingleSource(importParams,category,userAccessResource);
	}
	
	/*
	 * adds new devices from the request; returns true for successful configuration
	 */
	public static boolean addNewDevices(JSONObject importParams,DeviceCategory deviceCategory,long userID) throws BaseStatusCode,JSONException{		
		JSONObject result =  configure(importParams, deviceCategory, UserAccessResource.getUserAccessResource(userID));
		// getBoolean throws JSONException if the handler's result has no "success" key, so a
		// missing flag surfaces as an exception rather than as false.
		return result.getBoolean("success");
	}
	
	/*
	 * adds a new device and return the LogSourceInfo after the configuration/addition step
	 */
	public static LogSourceInfo addNewDevice(JSONObject importParams,DeviceCategory category,Long userID) throws BaseStatusCode{
		UserAccessResource userAccessResource =	UserAccessResource.getUserAccessResource(userID);
		return configureSingleSource(importParams,category,userAccessResource);
	}
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName,int deviceID, DeviceCategory category) throws BaseStatusCode,JSONException{
		// Adds the device as the default admin user, with no FQDN or collector details.
		return addNewDevice(hostName,deviceID,category,ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
	}
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName,String dnsName,int deviceID, DeviceCategory category) throws BaseStatusCode,JSONException{
		// Delegates to the credential overload with a null credential, so no USERNAME or PASSWORD
		// keys are added to the request.
		return addNewDevice(hostName,dnsName,null,deviceID,category,ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
	}
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName, int deviceID, DeviceCategory category, Long userID) throws BaseStatusCode,JSONException{
		UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userID);
		// Only NAME goes into the per-source entry; the user's access resource decides how the
		// handler treats it.
		JSONObject importParams = createJSONRequest(new JSONObject().put("NAME", hostName),deviceID);
		return configureSingleSource(importParams, category, userAccessResource);
	}
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName, int deviceID,String sourceProduct,Long collectorID, DeviceCategory category) throws BaseStatusCode,JSONException{
		return addNewDevice(hostName,deviceID,sourceProduct,collectorID,category,ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
	}
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName,String dnsName, int deviceID,String sourceProduct,Long collectorID, DeviceCategory category) throws BaseStatusCode,JSONException{
		// Unlike the single-name overloads, this one always acts as the default admin user and
		// supplies no user ID parameter.
		JSONObject json = new JSONObject().put("NAME", hostName);
		json.put("FQDN", dnsName);
		// Sends false for PRE_DNS_VERIFICATION in the per-source entry alongside the FQDN.
		json.put("PRE_DNS_VERIFICATION", false);
		JSONObject importParams = createJSONRequest(json,deviceID);
		// SOURCE_PRODUCT and COLLECTOR_ID are set on the outer request, not inside the
		// LOGSOURCE_INFO entry, so they apply to the whole request.
		importParams.put("SOURCE_PRODUCT", sourceProduct);
		importParams.put("COLLECTOR_ID", collectorID);
		UserAccessResource userAccessResource =	UserAccessResource.getUserAccessResource(ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
		return configureSingleSource(importParams, category, userAccessResource);
	}	
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName,String dnsName, String machineUUID, int deviceID,String sourceProduct,Long collectorID, DeviceCategory category) throws BaseStatusCode,JSONException{
		JSONObject json = new JSONObject().put("NAME", hostName);
		json.put("FQDN", dnsName);
		json.put("PRE_DNS_VERIFICATION", false);
		// Same request as the overload above, plus MACHINE_UUID inside the per-source entry.
		json.put("MACHINE_UUID", machineUUID);
		JSONObject importParams = createJSONRequest(json,deviceID);
		importParams.put("SOURCE_PRODUCT", sourceProduct);
		importParams.put("COLLECTOR_ID", collectorID);
		UserAccessResource userAccessResource =	UserAccessResource.getUserAccessResource(ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
		return configureSingleSource(importParams, category, userAccessResource);
	}	
	
	/*
	 * adds a new device with name
	 */
	public static LogSourceInfo addNewDevice(String hostName) throws BaseStatusCode,JSONException{
		// Fixed device source ID and the UNKNOWN category, added as the default admin user.
		return addNewDevice(hostName,6,DeviceCategory.UNKNOWN);
	}
	
	/*
	 * adds a new device with name, source product and collector id.
	 */
	public static LogSourceInfo addNewDevice(String hostName, int deviceID,String sourceProduct,Long collectorID, DeviceCategory category, Long userID) throws BaseStatusCode,JSONException{
		JSONObject importParams = createJSONRequest(new JSONObject().put("NAME", hostName),deviceID);
		importParams.put("SOURCE_PRODUCT", sourceProduct);
		importParams.put("COLLECTOR_ID", collectorID);
		UserAccessResource userAccessResource =	UserAccessResource.getUserAccessResource(userID);
		return configureSingleSource(importParams, category, userAccessResource);
	}
	
	/*
	 * adds a new device with name and hostcredential
	 */
	public static LogSourceInfo addNewDevice(String hostName,String dnsName, HostCredential webCredential, int deviceID, DeviceCategory category, Long userID) throws BaseStatusCode,JSONException{
		JSONObject json = new JSONObject().put("NAME", hostName);
		json.put("FQDN", dnsName);
		json.put("PRE_DNS_VERIFICATION", false);
		JSONObject importParams = createJSONRequest(json,deviceID);
		// With a null credential the request carries no credential keys at all. A credential whose
		// user name or password is null sends an empty string for that field. Both keys sit on the
		// outer request, next to DEVICE_SOURCE_ID.
		if(webCredential != null) {
			importParams.put("USERNAME",  webCredential.getUserName() != null ? webCredential.getUserName() : "");
			importParams.put("PASSWORD",  webCredential.getPassword() != null ? webCredential.getPassword() : "");
		}
		UserAccessResource userAccessResource =	UserAccessResource.getUserAccessResource(userID);
		return configureSingleSource(importParams, category, userAccessResource);
	}
	
	/**
	 * Same as addNewDevices, but takes a ready access resource instead of resolving one from a
	 * user ID.
	 */
	public static boolean addNewDevice(JSONObject importParams,DeviceCategory deviceCategory,UserAccessResource userAccessResource) throws BaseStatusCode,JSONException{
		JSONObject result =  configure(importParams, deviceCategory, userAccessResource);
		return result.getBoolean("success");
	}
	
	/**
	 * Builds the request shape the handlers read: DEVICE_SOURCE_ID plus a LOGSOURCE_INFO array
	 * holding the given object as its only entry. The array holds the same object passed to
	 * fillDiscoveredDomainInfo, so any keys that call adds reach the request. Any exception is
	 * logged and swallowed. If the domain fill throws, neither key is set and an empty object is
	 * returned, and the caller still sends it on.
	 */
	public static JSONObject createJSONRequest(JSONObject iterator,int deviceID){
		JSONObject importParam = new JSONObject();
		try {
			JSONArray array =  new JSONArray();
			array.put(iterator);
			DeviceUtil.fillDiscoveredDomainInfo(iterator);
			importParam.put("DEVICE_SOURCE_ID", deviceID);
			importParam.put("LOGSOURCE_INFO", array);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : " , e);
		}
		return importParam;
	}
	
	/**
	 * Does the same as the four-argument configure overload: the format string, not the category,
	 * selects the handler.
	 */
	public static JSONObject addformatConfigure(JSONObject importParams,DeviceCategory category,UserAccessResource userAccessResource,String format) throws BaseStatusCode{
		return DeviceAPI.getFormatConfigHandler(LogFormats.getFormat(format)).configure(importParams, category, userAccessResource);
	}
	
	/**
	 * Deletes the given devices and their log collection alerts
	 * @param actualHosts
	 * @param userID
	 * @param otherParameters 0 -> sync call
	 * @return true-> Delete Success; 
	 * @throws Exception
	 */
	public static boolean deleteDevice(Long[] actualHosts, Long userID, boolean... otherParameters) throws Exception {
		// Only a first vararg of true makes a sync request. No varargs, or a false first value,
		// runs the ADAP check below.
		boolean isSyncRequest = otherParameters.length > 0 && otherParameters[0];
		
		if(!isSyncRequest && DeviceOperations.checkisAdapDevicePresent(actualHosts))
			throw BaseStatusCode.getBaseStatusCode(7426); // an ADAP device is present
		
		// The same varargs go to the host provider, so the sync flag also shapes which rows are
		// collected for deletion.
		DataObject normalHostDetails = ImplProvider.getHostDBImpl().getDeleteDataObject(actualHosts, otherParameters);
		deleteDeviceDetails(normalHostDetails);
		// Alerts are deleted by HOST_ID IN the given IDs after the device rows are handled, then
		// the access cache is cleared so later lookups rebuild it without the removed hosts. The
		// method only returns true; any failure arrives as an exception.
		ITSFDBUtil.deleteExistingRows("LogCollectionAlert", new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), actualHosts, QueryConstants.IN));
		UserAccessResource.removeAllCache();
		return true;
	}

	/**
	 * Runs the provider's delete actions first, then a host DB sync, then device allocation sync.
	 * The syncs follow the delete so they see its result. Always returns true.
	 */
	public static boolean deleteDeviceDetails(DataObject deivceDO) throws Exception {
		ImplProvider.getPostActionsImpl().deleteActions(deivceDO);
		ImplProvider.getHostDBImpl().synchronizeNow("Delete Device");
		ImplProvider.getHostDBImpl().syncDeviceAllocation();
		return true;
	}

	/**
	 * A provider exception is logged and swallowed, so the caller sees no error in that case. Only
	 * a non-null status message is written, as a one-element ERROR array that replaces any ERROR
	 * value already in the response.
	 */
	public static void updateInheritedDevices(DataObject inhertiedDevice, Integer status, JSONObject responseObject) throws JSONException {
		String statusMessage = null;
		try {
			statusMessage = ImplProvider.getInhertitedHostImpl().inheritedHostBatchupdate(inhertiedDevice, status);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred in while updating device : ", exp);
		}
		if(statusMessage != null) {
			responseObject.put("ERROR", new JSONArray().put(statusMessage));
		}
	}

	/**
	 * Each HostDetails row is passed to the host provider together with its DataObject. The
	 * DataObject is then persisted once, after all rows, so the provider's row changes are saved
	 * in a single update. With no rows, the update still runs.
	 */
	public static void updateOtherDevices(DataObject normalDevice, int status, boolean... otherParameters) throws Exception {
		Iterator<?> itr = normalDevice.getRows("HostDetails");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			ImplProvider.getHostDBImpl().updateHost(normalDevice, row, status, otherParameters);
		}
		PersistenceHandler.getPersistence().update(normalDevice);
	}

	/**
	 * Expects each Hosts row to have a HostDetails row with the same HOST_ID in the same
	 * DataObject, since that row's LOG_COLLECTION_STATUS is set directly.
	 */
	public static void updateIBMDevices(DataObject imbDevice, int status) throws Exception {
		Iterator<?> itr = imbDevice.getRows("Hosts");
		while (itr.hasNext()) {
			Row hRow = (Row) itr.next();
			Long deviceID = (Long) hRow.get("HOST_ID");
			Criteria cri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, QueryConstants.EQUAL);
			Row deviceDetails = imbDevice.getRow("HostDetails", cri);
			String dns_name = (String) hRow.get("DNS_NAME");
			deviceDetails.set("LOG_COLLECTION_STATUS", status);
			// status 2 enables log collection
			if(status == 2) {
				// Fetches the task for this host by DNS name and ID.
				ImplProvider.getAS400Impl().fetchTask(dns_name, deviceID);
			}else {
				// Every status other than 2 goes to the IBM schedule handling for this DNS name
				// instead of a task fetch.
				DeviceOperations.handleIBMScheduleDetails(dns_name);
			}
			// Each changed row is marked in the DataObject, then all of them are persisted
			// together after the loop.
			imbDevice.updateRow(deviceDetails);
		}
		PersistenceHandler.getPersistence().update(imbDevice);
	}
	
	public static boolean addNewImportConfig(JSONObject importParams,String category,Long userID) throws BaseStatusCode,JSONException{
		// The category string is turned into a DeviceCategory and the import handler is always
		// used, whatever the category's own handler is.
		JSONObject result =  ImportConfigHandler.getInstance().configure(importParams, DeviceCategory.getCategory(category), UserAccessResource.getUserAccessResource(userID));
		return result.getBoolean("success");
	}
	
	public static boolean updateImportConfig(JSONObject request,ResponseBuilder response) throws BaseStatusCode{
		// Passes a null category, so the import handler must update the source from the request
		// alone.
		return ImportConfigHandler.getInstance().updateSingleSource(request, response, (DeviceCategory) null);
	}
}
