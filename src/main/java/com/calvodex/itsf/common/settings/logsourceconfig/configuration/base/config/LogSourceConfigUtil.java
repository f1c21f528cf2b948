/*
 * Helpers for the log-source configuration flow turn a JSON request into a NetworkNodeInfo and a
 * LogSourceInfo, look up and re-type an existing Hosts/HostDetails entry, build a fresh Hosts
 * DataObject, and answer yes/no questions by counting rows in the collector and configured-format
 * tables. The LogSourceInfo is the shared carrier: resolveCommonLogSourceInfo fills it from the
 * request, findConfiguredDeviceEntry and initializeParentConfigDO need its node identity already
 * set, and checkAndUpdateTypeForSyslogDevice edits the DataObject stored in it by
 * setLogsourceConfigDO. Failures in the builder methods become BaseStatusCode values, while the
 * check methods answer with booleans.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSourceConfigUtil
{	
	/**
	 * Used by the failure paths that are logged and swallowed rather than rethrown: JSON errors,
	 * credential updates and persistence errors in the type update.
	 */
	private static final Logger LOGGER = Logger.getLogger(LogSourceConfigUtil.class.getName());
	/**
	 * Fill the Basic Network Node Details.
	 * @param info
	 * @return the resolved network node info
	 * @throws BaseStatusCode
	 */
	public static NetworkNodeInfo resolveNodeInfo(JSONObject info) throws BaseStatusCode
	{
    	// A failure of any type from the cache lookup becomes status code 7427, so the caller
    	// never sees the original cause.
    	try{ return NodeCacheHandler.getNetworkNodeInfo(info);	}
    	catch(Exception exp){	throw BaseStatusCode.getBaseStatusCode(7427);	} 
	}
	
	/**
	 * Commit the Network Node.
	 * @param networkNodeinfo
	 * @return the committed network node info
	 * @throws BaseStatusCode
	 */
	public static NetworkNodeInfo CommitNodeInfo(NetworkNodeInfo networkNodeinfo) throws BaseStatusCode
	{
		try
		{
			// Devices that share the node's IP are updated only when the host DB implementation
			// asks for an IP refresh, and always before the cache lookup, so the lookup runs after
			// those updates.
			if(ImplProvider.getHostDBImpl().isIpRefreshNeeded())
			{
				DeviceUtil.updateDuplicateIpDevices(networkNodeinfo);
			}
			return NodeCacheHandler.findNetworkNodeInfo(networkNodeinfo);
		}
		catch(BaseStatusCode exp)
		{
			// A BaseStatusCode from DeviceUtil or the cache is rethrown unchanged; without this
			// earlier catch the generic handler below would replace its specific code with 7427.
			throw exp;
		}
    	catch(Exception exp)
    	{
    		throw BaseStatusCode.getBaseStatusCode(7427);
    	}    	
	}
	
	/**
	 * Get the default information from Log Source.
	 * @param info
	 * @param deviceCategory
	 * @param access
	 * @return the common log source info
	 * @throws BaseStatusCode
	 */
	public static LogSourceInfo resolveCommonLogSourceInfo(JSONObject info, DeviceCategory deviceCategory, UserAccessResource access) throws BaseStatusCode
	{		
		// Created outside the try so the filled object can be returned after it; any exception
		// while filling it, including a null access resource, becomes status code 7427.
		LogSourceInfo logsourceInfo = new LogSourceInfo();
		try
		{
			
				HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
				logsourceInfo.setAccessResource(access);
				// The custom credential is cast to HostCredential; a result of another type fails
				// the cast and ends in status code 7427.
				logsourceInfo.setCredential((HostCredential) hostCredentialHandler.getCustomCredential(info));		
				logsourceInfo.setDeviceCategory(deviceCategory);
				logsourceInfo.setRequestedInfo(info);
				
				// Group choice, for example with a category default of 9: full data access, or
				// allowed groups {5, 9}, gives 9; allowed groups {5} gives 5; with several allowed
				// groups but not 9, whichever the set's iterator yields first is used; an empty
				// set falls back to the global default group.
				Set<Long> allowedGroup = access.getAllAllowedGroups();
				if(access.checkItHasFullDataAccess() || allowedGroup.contains(deviceCategory.getDefaultGroupID()))
				{
					logsourceInfo.setLogsourceGroup(deviceCategory.getDefaultGroupID());
				}
				else if(allowedGroup.size() > 0)
				{
					logsourceInfo.setLogsourceGroup(allowedGroup.iterator().next());
				}
				else
				{
					logsourceInfo.setLogsourceGroup(DeviceGroupUtil.getDefaultGroupID());
				}
				
				// Key presence decides the branch, not the value, so a present LOG_FORMAT is
				// always passed to LogFormats.getFormat, even when it cannot be matched to a
				// format.
				if(info.has("LOG_FORMAT"))
				{
					logsourceInfo.setLogFormat(LogFormats.getFormat(info.optString("LOG_FORMAT", null)));
				}
				else
				{
					logsourceInfo.setLogFormat(deviceCategory.getDefaultLogFormat()); //Fall back to the category's default format.
				}
				
				if(info.has("SOURCE_PRODUCT"))
				{
					logsourceInfo.setSourceProduct(info.optString("SOURCE_PRODUCT", null));
				}
				else
				{
					// Without SOURCE_PRODUCT the current number from ProductUniqueSeqGenerator is
					// stored instead.
					logsourceInfo.setSourceProduct(ProductUniqueSeqGenerator.getCurrentSeqNumber());
				}
				// optBoolean yields false for a missing or non-boolean value, so both flags here
				// default to false.
				logsourceInfo.setSynceddevice(info.optBoolean("IS_SYNCEDDEVICE"));
				logsourceInfo.setAdsSyncFlag(usePersistenceLite(info));
				logsourceInfo.setPrednsVerification(info.optBoolean("PRE_DNS_VERIFICATION"));
				// A DEVICE_SOURCE_ID that is present but not numeric gives optInt's default of 0,
				// not the fallback of 100 used when the key is missing.
				if(info.has("DEVICE_SOURCE_ID"))
				{
					logsourceInfo.setInitiateSourceIdentity(info.optInt("DEVICE_SOURCE_ID"));						
				}
				else
				{
					logsourceInfo.setInitiateSourceIdentity(100); //Default - 100.
				}
				// The collector ID is left unset on the LogSourceInfo when the request does not
				// name one.
				if(info.has("COLLECTOR_ID"))
				{					
					logsourceInfo.setCollectorId(info.optLong("COLLECTOR_ID"));
				}
		}
		catch(Exception exp)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		
		return logsourceInfo;
	}
	
	/**
	 * Missing or non-boolean USE_PERSISTENCELITE reads as false.
	 */
	public static boolean usePersistenceLite(JSONObject info)
	{
		return info.optBoolean("USE_PERSISTENCELITE",false);
	}
	
	/**
	 * Counts HostDetails rows for DEVICE_ID whose SLID joins, as an inner join, to an
	 * ELALogCollectors row whose PLATFORM is the Linux platform name; any match means true.
	 */
	public static boolean isLinuxAgentConfigured(JSONObject requestInfo)
	{
		try
		{
			// A missing or non-numeric DEVICE_ID throws JSONException here, which the catch below
			// turns into false; only JSONException is caught, so other failures from the count
			// propagate.
			Long deviceID = requestInfo.getLong("DEVICE_ID");
			SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
			query.addSelectColumn(Column.getColumn("HostDetails", "*"));
			query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
			query.addJoin(new Join("HostDetails","ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, Join.INNER_JOIN));
			Criteria deviceCriteria = new Criteria(Column.getColumn("HostDetails","HOST_ID"), deviceID, QueryConstants.EQUAL);
			Criteria linuxCriteria = new Criteria(Column.getColumn("ELALogCollectors","PLATFORM"), LCPlatforms.LINUX.getPlatFormName(), QueryConstants.EQUAL);
			query.setCriteria(deviceCriteria.and(linuxCriteria));
			long count = ImplProvider.getDBUtilImpl().getTotalCount(query);
			if(count <= 0)
			{
				return false;
			}
			else
				return true;
		}
		catch(JSONException e)
		{
			LOGGER.log(Level.FINE, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Checks whether FIM is configured in corresponding collectorID
	 * @param collectorID
	 * @return boolean
	 */
	private static boolean isFIMConfigured(long collectorID)
	{
		// The default native collector short-circuits to false without running a query.
		if(collectorID == LCCommonDataProvider.getDefaultnativeCollectorID())
		{
			return false;
		}
		else
		{
			// Inner joins run collector to configured collection by COLLECTOR_ID, then to
			// configured formats by FORMAT_CONFIG_ID, then to format details by FORMAT_ID; the
			// count is taken over rows whose format ID is the FIM format.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
			query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
			query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
			query.addJoin(new Join("ELALogCollectors","ELAConfiguredLogCollection",new String[] {"COLLECTOR_ID"},new String[] {"COLLECTOR_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats",new String[] {"FORMAT_CONFIG_ID"},new String[] {"FORMAT_CONFIG_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails",new String[] {"FORMAT_ID"},new String[] {"FORMAT_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails","FORMAT_ID"),LogFormats.FIM.getFormatID(),QueryConstants.EQUAL);
			query.setCriteria(criteria);
			long count = ImplProvider.getDBUtilImpl().getTotalCount(query);
			if(count > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the Hosts and HostDetails rows for the node's serial ID, so
	 * info.getLogsourceIdentityInfo() must be set; it returns null when nothing is found and
	 * returns the DataObject untouched when no re-type case matches.
	 */
	public static DataObject findConfiguredDeviceEntry(LogSourceInfo info) throws BaseStatusCode
	{
		NetworkNodeInfo nodeInfo = info.getLogsourceIdentityInfo();
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"), nodeInfo.getSerialID(), QueryConstants.EQUAL);
		ArrayList<String> tableList = new ArrayList<>();
		tableList.add("Hosts");
		tableList.add("HostDetails");
		DataObject dobj = null;
		try
		{
			dobj = PersistenceHandler.getPersistence().get(tableList, criteria);
			if(dobj.isEmpty()){return null;}
			String type = (String) dobj.getFirstValue("HostDetails", "TYPE");
			Long collectorID = (Long) dobj.getFirstValue("HostDetails", "SLID");
			// Two cases re-type the entry: a WINDOWS request for a stored EXTENDED_APPL_WINDOWS
			// type, or a stored EXTENDED_APPL_SYSLOG type requested as a syslog category or
			// WINDOWS, provided isFIMConfigured is false for the stored SLID.
			if(	(info.getDeviceCategory().equals(DeviceCategory.WINDOWS) && type.equals(DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName()))
				|| 
				( type.equals(DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName()) && 
					( DeviceCategory.isSyslogDevice(info.getDeviceCategory()) || info.getDeviceCategory().equals(DeviceCategory.WINDOWS))
					&& !isFIMConfigured(collectorID)) )
			{
				boolean logSourceToBeConfigured = false;
				Row row = dobj.getFirstRow("HostDetails");
				// The stored TYPE is replaced by the requested category name in both cases.
				row.set("TYPE", info.getDeviceCategory().getCategoryName());
				// Only a stored extended syslog type requested as WINDOWS can be switched to a
				// Windows configuration, and only when SYSLOG_DEVICE is absent or false; a
				// non-boolean SYSLOG_DEVICE throws JSONException and ends in status code 7427.
				if(info.getDeviceCategory().equals(DeviceCategory.WINDOWS) && type.equals(DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName())){
					boolean syslogDevice = false;
					if(info.getRequestedInfo().has("SYSLOG_DEVICE"))
					{
						syslogDevice = info.getRequestedInfo().getBoolean("SYSLOG_DEVICE");
					}
					if(!syslogDevice)
					{
						// The DataObject is stored on the LogSourceInfo before the format row is
						// added, and since it is the same object the later additions are part of
						// it.
						info.setLogsourceConfigDO(dobj);
						row.set("MON_INTERVAL", 10);
						row.set("IMAGE", "images/logo_win.gif");
						row.set("SYSLOG_PORT",null);
						row.set("SYSLOG_PROTOCOL",null);
						// A new configured-format row links the Hosts HOST_ID to the requested log
						// format; it goes into the same DataObject written by the update call
						// below.
						Row formatRegistration = new Row("ELAConfiguredLogFormats");
						formatRegistration.set("DEVICE_ID", dobj.getFirstValue("Hosts", "HOST_ID"));
						formatRegistration.set("FORMAT_ID",info.getLogFormat().getFormatID());
						dobj.addRow(formatRegistration);
						logSourceToBeConfigured = true;
					}
				}
				HostCredential credential = (HostCredential) info.getCredential();
				// Credentials are handled only when a username is present: a row without
				// CREDENTIAL_ID gets a newly created entry and stores its ID, otherwise the
				// existing ID is reused for an update whose failure is only logged so the host
				// update continues.
				if(credential != null && credential.getUserName() != null)
				{
					Long credentialId = (Long) row.get(TableNameConstants.HostDetails.CREDENTIAL_ID);
					if( credentialId == null )
					{
						HostCredentialHandler.createNewCredentialEntry(credential);
						row.set(TableNameConstants.HostDetails.CREDENTIAL_ID, credential.getCredentialID());
					}
					else
					{
						credential.setCredentialID(credentialId);
						try
						{
							HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
							hostCredentialHandler.updateCredentialEntry(credential);
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE, e.getMessage(),e);
						}
					}
				}
				// The edited HostDetails row is marked updated before the whole DataObject is
				// persisted in one call.
				dobj.updateRow(row);
				PersistenceHandler.getPersistence().update(dobj);
				// The Windows group move is a separate UpdateQuery on HostGroupMapping, run after
				// the DataObject has been persisted.
				if( logSourceToBeConfigured ){	
						UpdateQuery uq = new UpdateQueryImpl("HostGroupMapping");
						uq.setCriteria(new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), dobj.getFirstValue("Hosts", "HOST_ID"), QueryConstants.EQUAL));
						uq.setUpdateColumn("GROUPID",DeviceGroupUtil.getWindowsGroupID());
						PersistenceHandler.getPersistence().update(uq);						
				}
				// The HOST_ID from the HostDetails row becomes the configured device ID, which the
				// host cache and the update notification for the device then use.
				info.setConfiguredDeviceID( (Long) row.get("HOST_ID"));
				ImplProvider.getHostDBImpl().addOrUpdateHostsCache(dobj);
				ImplProvider.getLCUpdateImpl().handleUpdateRequest(info.getConfiguredDeviceID(), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
				ImplProvider.getHostDBImpl().updateHostTypeInHostsCache(type, (Long) row.get("HOST_ID"));
				
				// The outcome is reported by throwing: 6657 when the entry was switched to a
				// Windows configuration, otherwise 0; this BaseStatusCode is not caught by the
				// handlers below, so the return is reached only when no re-type case matched.
				if(logSourceToBeConfigured){
					throw BaseStatusCode.getBaseStatusCode(6657);
				}
				else{
					throw BaseStatusCode.getBaseStatusCode(0);
				}
			}
		}
		catch(DataAccessException exp){	throw BaseStatusCode.getBaseStatusCode(7429);	}
		catch(JSONException je){ throw BaseStatusCode.getBaseStatusCode(7427); }
		return dobj;
	}
	
	/**
	 * ORs twenty syslog-family format IDs; WINDOWS and UNKNOWN are left out;
	 * isSyslogDeviceAlreadyConfigured and getConfiguredLogFormatDO combine this group with their
	 * own conditions.
	 */
	private static Criteria getConfiguredSyslogFormatsCriteria()
	{
		//Syslog-capable log formats; WINDOWS is not included.
		Criteria criteria=new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.SYSLOG.getFormatID(), QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.UNIX.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.CISCO.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.BARRACUDA.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.FORTINET.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.SONICWALL.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.NETSCREEN.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.CHECKPOINT.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.WATCHGUARD.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.MERAKI.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.HP.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.ARISTA.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.F5.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.HUAWEI.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.JUNIPER.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.PALOALTO.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.SOPHOS.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.H3C.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.PFSENSE.getFormatID(), QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.FIREPOWER.getFormatID(), QueryConstants.EQUAL));
		return criteria;
	}
	
	/**
	 * Return true if device have extended application syslog type configured
	 * @param deviceID
	 * @return boolean
	 * 
	 */
	public static boolean isExtendedApplicationSyslogConfigured(Long deviceID)
	{
		// Any exception, including a database failure, gives false, so a failure looks the same as
		// a device that is not an extended syslog application.
		try
		{
			SelectQuery query =  new SelectQueryImpl(Table.getTable("HostDetails"));		
			query.addSelectColumn(Column.getColumn("HostDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, QueryConstants.EQUAL);			
			Criteria typeCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), QueryConstants.EQUAL);
			query.setCriteria(criteria.and(typeCriteria));
			long count = ImplProvider.getDBUtilImpl().getTotalCount(query);
			if(count <= 0){
				return false;
			}else{
				return true;
			}		
		}
		catch(Exception e)
		{
			return false;
		}		
	}
	
	public static boolean isSyslogDeviceAlreadyConfigured(Long deviceID)
	{
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
		// The device criterion is ANDed with the whole OR group, so true needs a row for this
		// device with any one of the syslog formats.
		criteria = criteria.and(getConfiguredSyslogFormatsCriteria());
		return ImplProvider.getDBUtilImpl().getCountLong("ELAConfiguredLogFormats", criteria) > 0;
	}
	
	public static boolean isWindowsDeviceAlreadyConfigured(Long deviceID)
    {
    	Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
    	criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.WINDOWS.getFormatID(), QueryConstants.EQUAL));
    	// True only when this device has a configured row for the WINDOWS format.
    	return ImplProvider.getDBUtilImpl().getCountLong("ELAConfiguredLogFormats", criteria) > 0;
    }
	
	public static boolean isFormatAlreadyConfigured(Long deviceID,LogFormats format)
	{
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
		// UNKNOWN acts as a wildcard: for example, device 12 with only a WINDOWS row gives true
		// for UNKNOWN and for WINDOWS but false for SYSLOG.
		if(!format.equals(LogFormats.UNKNOWN))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),format.getFormatID(), QueryConstants.EQUAL));
		}
		return ImplProvider.getDBUtilImpl().getCountLong("ELAConfiguredLogFormats", criteria) > 0;
	}
	
	public static DataObject getConfiguredLogFormatDO(Long... deviceID) throws DataAccessException
	{
		// The varargs array feeds an IN criterion, so one call can cover several devices.
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.IN);
		Criteria formatCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.WINDOWS.getFormatID(), QueryConstants.EQUAL);
		formatCriteria = formatCriteria.or(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.UNKNOWN.getFormatID(), QueryConstants.EQUAL));
		// Rows count when the format is WINDOWS, UNKNOWN or any syslog format; Hosts rows are
		// fetched alongside them.
		formatCriteria = formatCriteria.or(getConfiguredSyslogFormatsCriteria());
		ArrayList<String> tables = new ArrayList<>(Arrays.asList(new String[]{"Hosts","ELAConfiguredLogFormats"}));
		DataObject obj = PersistenceHandler.getPersistence().get(tables, criteria.and(formatCriteria));
		// Null is returned when the result holds no Hosts table, so callers must check for null
		// rather than an empty DataObject.
		return (obj.containsTable("Hosts")) ? obj : null;
	}
	
	/**
	 * Builds a new DataObject in memory with a Hosts row taken from the node identity and, unless
	 * ignoreLogStoreConfig is true, a HostGroupMapping row; nothing is persisted here and any
	 * failure becomes status code 7429.
	 */
	public static DataObject initializeParentConfigDO(LogSourceInfo info) throws BaseStatusCode
	{
		DataObject dobj = null;
		try
		{
			NetworkNodeInfo nodeInfo = info.getLogsourceIdentityInfo();
			dobj = PersistenceHandler.getPersistence().constructDataObject();
			Row row = new Row("Hosts");
			row.set("NODE_INFO_ID", nodeInfo.getSerialID());
			row.set("DISPLAY_NAME", nodeInfo.getDisplayname());
			row.set("HOST_IPADDRESS", nodeInfo.getIpaddress());
			row.set("DNS_FULLNAME", nodeInfo.getFqdn());
			row.set("HOST_NAME", nodeInfo.getName());
			// HOST_NAME and DNS_NAME both take the node's name.
			row.set("DNS_NAME", nodeInfo.getName());
			dobj.addRow(row);
			
			if(!info.getRequestedInfo().optBoolean("ignoreLogStoreConfig"))
			{
				Row deviceGroupMapping = new Row("HostGroupMapping");
				// A null group on the LogSourceInfo falls back to the default device group.
				if(info.getLogsourceGroup() == null){
					deviceGroupMapping.set("GROUPID", DeviceGroupUtil.getDefaultGroupID());
				}
				else{
					deviceGroupMapping.set("GROUPID", info.getLogsourceGroup()); //Add to corresponding group.
				}
				// The mapping reads HOST_ID from the Hosts row built above, which ties the two
				// rows together inside this DataObject.
				deviceGroupMapping.set("HOSTID", row.get("HOST_ID"));
				dobj.addRow(deviceGroupMapping);
			}
			
		}
		catch(Exception exp)
		{
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		return dobj;
	}
	
	public static SelectQuery getCommonSelectQuery()
	{
		// The inner joins keep only hosts that have both a node-info row and a group mapping; no
		// criteria are set, so the query returns every such host until a caller adds one.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		query.addSelectColumn(Column.getColumn("Hosts", "*"));
		query.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
		//To get Devices by Group ID. 
		query.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"},new String[]{"HOSTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
		return query;
	}
	
		/**
		 * For each LOGSOURCE_INFO entry that has both DEVICE_CATEGORY and NAME, every HostDetails
		 * row in the stored config DataObject gets that category's TYPE and IMAGE and the object
		 * is persisted; with several qualifying entries the last one wins and the update runs once
		 * per entry.
		 */
		public static void checkAndUpdateTypeForSyslogDevice(LogSourceInfo info)
		{
			try
			{
				
				// A request without LOGSOURCE_INFO changes nothing.
				if(!(info.getRequestedInfo()).has("LOGSOURCE_INFO"))
				{
					return;
				}	
				JSONArray logSourceinfoArr = info.getRequestedInfo().getJSONArray("LOGSOURCE_INFO");
				for(int i=0; i<logSourceinfoArr.length(); i++)
				{
					JSONObject deviceInfo = logSourceinfoArr.getJSONObject(i);
					if(deviceInfo.has("DEVICE_CATEGORY") && deviceInfo.has("NAME"))
					{
						// getLogsourceConfigDO() must have been set before this method is called,
						// for example by findConfiguredDeviceEntry.
						DataObject dobj = info.getLogsourceConfigDO();
						Iterator<?> hostsDetailsIterator = null;
						hostsDetailsIterator = dobj.getRows("HostDetails");
						while(hostsDetailsIterator.hasNext())
						{
							Row hostDetailsRow = (Row) hostsDetailsIterator.next();
							DeviceCategory category = DeviceCategory.getCategory(deviceInfo.optString("DEVICE_CATEGORY", null));
							hostDetailsRow.set("TYPE", category.getCategoryName());
							hostDetailsRow.set("IMAGE", category.getImage());
							dobj.updateRow(hostDetailsRow);
						}
						PersistenceHandler.getPersistence().update(dobj);
					}
				}
			}
			catch (DataAccessException dae)
			{
				// Errors are logged and not rethrown, and updates already persisted for earlier
				// entries stay in place.
				LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
			}
			catch(JSONException e)
			{
				LOGGER.log(Level.FINE, e.getMessage(), e);
			}
			
		}
}
