/*
 * Workgroup helpers used by this application, most of which delegate to the shared handler of the
 * same class name. The rest read ELAWorkgroupConfiguration and ELAWorkgroupComputerDetails through
 * the persistence lite layer, adding a CID criterion in some cases and on the admin server.
 * Workgroup servers are added, updated and deleted as Windows devices through the device API, with
 * the request built as a JSONObject from the caller's Properties.
 */
package com.calvodex.ela.server.common.handlers.workgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkgroupHandler
{

	private static final Logger LOGGER = Logger.getLogger(WorkgroupHandler.class.getName());

	/**
	 * Delegates unchanged to the shared handler, as do the overloads down to
	 * checkAndADDWorkgroupDetails.
	 */
	public static Long getWorkgroupID(String workgroupName) throws Exception
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkgroupID(workgroupName);
	}

	public static void deleteWorkgroup(Integer workgroupId) throws Exception
	{
		// The Integer is unboxed to long, so a null workgroupId throws a NullPointerException
		// before the shared handler is called.
		com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.deleteWorkgroup(workgroupId.longValue());
	}

	public static JSONObject getWorkgroupDetails(Long workgroupId) throws Exception
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkgroupDetails(workgroupId);
	}

	/**
	 * Unlike the single-argument overload, this reads ELAWorkgroupConfiguration directly, matching
	 * WORKGROUP_ID and, when cId is non-null, CID on any server type; getWorkgroupId and
	 * getWkgDiscoveredHostsDO add CID only on the admin server.
	 */
	public static JSONObject getWorkgroupDetails(Long workgroupId, Long cId) throws Exception
	{
		JSONObject retJson = new JSONObject();
		
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_ID"), workgroupId, QueryConstants.EQUAL);	
		if(cId != null)
		{
			cri = cri.and(new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "CID"), cId, QueryConstants.EQUAL));
		}
		
		DataObject dao = PersistenceDBUtil.getPersistenceLite().get("ELAWorkgroupConfiguration", cri);
		// Each matching row writes the same two keys, so if several rows match, the last row read
		// wins; no match returns an empty object.
		for(Iterator<?> iter = dao.getRows("ELAWorkgroupConfiguration"); iter.hasNext();)
		{
			Row row = (Row)iter.next();
			retJson.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
			retJson.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
		}
		return retJson;
	}

	public static JSONObject getWorkgroupDetails(String workgroupName) throws Exception
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkgroupDetails(workgroupName);
	}

	public static boolean reloadWorkgroupDetails() throws BaseStatusCode
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.reloadWorkgroupDetails();
	}

	public static boolean reloadWorkgroupDevices(Long workgroupId) throws BaseStatusCode
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.reloadWorkgroupDevices(workgroupId);
	}

	public static JSONObject getWorkGroupDetailsJSON(String workgroup)
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkGroupDetailsJSON(workgroup);
	}

	public static JSONObject getWorkGroupDetails(Long workgroup)
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkGroupDetails(workgroup);
	}

	public static Properties getWorkGroupDetails(String workgroup)
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.getWorkGroupDetails(workgroup);
	}
	
	public static boolean checkAndADDWorkgroupDetails(Properties workgroupDetails)
	{
		return com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.checkAndADDWorkgroupDetails(workgroupDetails);
	}
	
	/**
	 * Builds one Windows device request in which hostName fills the device, computer and display
	 * names, isInherited becomes IS_SYNCEDDEVICE and flag becomes USE_PERSISTENCELITE.
	 */
	public static boolean addWorkgroupServer(Properties params,String hostName, String sourceProduct, boolean isInherited, boolean flag) throws Exception {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("PASSWORD", params.getProperty("PASSWORD"));
		jsonObject.put("USERNAME", params.getProperty("USERNAME"));
		jsonObject.put("DEVICE_NAME", hostName);
		jsonObject.put("COMPUTER_NAME", hostName);
		jsonObject.put("DISPLAYNAME",hostName);
		jsonObject.put("IS_SYNCEDDEVICE", isInherited);
		jsonObject.put("DEVICE_SOURCE_ID", 4);
		jsonObject.put("DEVICE_CATEGORY", DeviceCategory.WINDOWS.getCategoryName());
		jsonObject.put("SOURCE_PRODUCT", sourceProduct);
		// LOGSOURCE_INFO is derived from the JSON filled so far, so the credential, name and
		// category keys above must be set before this call.
		jsonObject.put("LOGSOURCE_INFO",DeviceUtil.loadDeviceDetailsFromJSON(jsonObject));
		jsonObject.put("USE_PERSISTENCELITE", flag);
		
		return DeviceAPIClientAdapter.addNewDevices(jsonObject, new ResponseBuilder(), DeviceCategory.WINDOWS);
	}
	
	/**
	 * Looks up the existing host by HOST_NAME. If that lookup throws, it returns false so the
	 * caller can add the device instead. It returns true otherwise, even when the lookup gives
	 * null and nothing is updated.
	 */
	public static boolean updateWorkgroupServer(Properties params) throws Exception {
		JSONObject jsonObject = new JSONObject();
				
		String name =  params.getProperty("HOST_NAME");
		Long hostId = null;
		try
		{
			hostId = HostDBHandler.getWorkGroupHostId(name);
			
		}
		catch(Exception e)
		{
			LOGGER.info("Workgroup server not present, adding device");
			return false;
		}
		if(hostId != null)
		{
			// The IP address, node info ID and monitoring interval are all read from the stored
			// host, and the one name fills NAME, DISPLAY_NAME and DISPLAYNAME.
			String hostIpAddress = HostDBHandler.getHostIP(hostId);
			jsonObject.put("NAME",name);
			jsonObject.put("DISPLAY_NAME",name);
			jsonObject.put("DISPLAYNAME",name);
			jsonObject.put("PASSWORD", params.getProperty("PASSWORD"));
			jsonObject.put("USERNAME", params.getProperty("USERNAME"));
			jsonObject.put("IPADDRESS",hostIpAddress);
			jsonObject.put("DEVICE_ID",hostId);
			jsonObject.put("DEVICE_IPADDRESS",hostIpAddress);
			jsonObject.put("NODE_INFO_ID",HostDBHandler.getNetworkNodeIdFromHostId(hostId));
			jsonObject.put("IS_SYNCEDDEVICE",true);
			jsonObject.put("MON_INTERVAL", HostDBHandler.getMonIntervalFromHostId(hostId));
			jsonObject.put("OPERATION","UPDATEDEVICE");
			DeviceAPIClientAdapter.updateDevice(jsonObject, new ResponseBuilder(), DeviceCategory.WINDOWS);
			// The cached entry for this host is refreshed after the device API update, so readers
			// of the cache see the new credentials.
			DeviceCache.getInstance().updateDevice(hostId);
		}
		return true;
	}
	public static boolean deleteWorkgroupServer(Properties params) throws Exception {

		// The name is read from NAME rather than the HOST_NAME key that updateWorkgroupServer
		// uses, and a failing lookup propagates instead of returning false.
		String name =  params.getProperty("NAME");
		Long hostId = HostDBHandler.getWorkGroupHostId(name);
		Long[] deviceIds = {hostId};

		// Deletes the single looked-up device as the default admin user, with a one-element flag
		// array matching the one device ID.
		return DeviceAPI.deleteDevice(deviceIds, TechnicianUtil.getDefaultAdminUserID(),new boolean[]{true});
	}

	public static DataObject getWkgDiscoveredHostsDO(String[] names, Long wkgId, Long cId) throws DataAccessException
	{
		// Matches any of the given names within one workgroup; CID is added only on the admin
		// server with a non-null cId, so elsewhere rows with any CID can match.
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID"), wkgId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), names, QueryConstants.IN));
		if(cId != null && ServerDetailsBean.getInstance().isAdminServer())
		{
			cri = cri.and(new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "CID"), cId,QueryConstants.EQUAL));
		}		
		return PersistenceDBUtil.getPersistenceLite().get("ELAWorkgroupComputerDetails", cri);
	}


	public static Long getWorkgroupId(String wkgName, Long cId) throws DataAccessException
	{
		Long wkgId = null;
		
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME"), wkgName, QueryConstants.EQUAL);
		// The same CID rule as getWkgDiscoveredHostsDO applies. If several rows share the name,
		// the first row's ID is returned, and an unknown name returns null after a FINE log.
		if(cId != null && ServerDetailsBean.getInstance().isAdminServer())
		{
			cri = cri.and(new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "CID"), cId, QueryConstants.EQUAL));
		}

		DataObject dao =  PersistenceDBUtil.getPersistenceLite().get("ELAWorkgroupConfiguration", cri);
		if(!dao.isEmpty()){
			Row row = dao.getFirstRow("ELAWorkgroupConfiguration");
			wkgId = (Long) row.get("WORKGROUP_ID");
		} else{
			LOGGER.log(Level.FINE, "Unknown workgroup:"+wkgName+" for collectorId:"+cId);
		}

		return wkgId;
	}


	public static String getWorkgroupName(Long wkgId) throws DataAccessException, EnterpriseException
	{
		String name = null;
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_ID"), wkgId, QueryConstants.EQUAL);
		// On the admin server, the CID is found from the workgroup ID through AdminServerUtil, so
		// callers pass only the ID; null is returned when no row matches.
		if(ServerDetailsBean.getInstance().isAdminServer()){
			cri = cri.and(new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "CID"), AdminServerUtil.getInstance().getCollectorID(wkgId), QueryConstants.EQUAL));
		}
		DataObject wkgDao = CommonUtil.getPersistenceLite().get("ELAWorkgroupConfiguration", cri);
		if(wkgDao.size("ELAWorkgroupConfiguration") > 0)
		{
			Row wkgRow = wkgDao.getFirstRow("ELAWorkgroupConfiguration");
			name = (String) wkgRow.get("WORKGROUP_NAME");
		}
		return name;
	}
	
	/**
	 * 
	 * @param deviceName
	 * @return JSONObject which maps each cID to the workgroup name and id
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject getCIdVsWkgDetailsJSON(String deviceName) throws DataAccessException, JSONException
	{
		JSONObject json = new JSONObject();
		
		// Looks the device up across every workgroup and CID, with no server-type check.
		Criteria cri = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), deviceName, QueryConstants.EQUAL, false);
		DataObject dao = CommonUtil.getPersistenceLite().get("ELAWorkgroupComputerDetails", cri);
		if(!dao.isEmpty())
		{
			for(Iterator<?> iter = dao.getRows("ELAWorkgroupComputerDetails"); iter.hasNext();)
			{
				Row row = (Row)iter.next();
				JSONObject details = new JSONObject();
				details.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
				details.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
				// Keys are the CID values as strings, so a device known in two collectors yields
				// two entries. If two rows share a CID, the later row replaces the earlier one,
				// and an unknown device gives an empty object.
				json.put(String.valueOf(row.get("CID")), details);
			}
		}
		return json;
	}
}
