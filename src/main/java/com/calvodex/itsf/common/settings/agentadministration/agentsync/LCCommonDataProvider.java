/*
 * Caches log-collector identities and agent settings in static fields so callers can read them
 * without going to the database each time. The static initializer loads collector type IDs, the
 * default collectors and configuration values once, at class load. If that step fails, the error
 * is logged and every field not yet assigned keeps its declared default. The type-ID,
 * default-collector and in-built-collector getters query the database again on every call and
 * overwrite the shared cache. When such a lookup throws, they return the last cached value.
 * isPrimaryCollector and isRemoteCollector build on these getters together with collector details
 * from ITSFLogCollectorUtil.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCAgentAccessLevel;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LCCommonDataProvider 
{
	private static final Logger LOGGER = Logger.getLogger(LCCommonDataProvider.class.getName());
	private static Long defaultnativeCollectorID = null;
	private static Long defaultjdkCollectorID = null;
	private static Long defaultremoteNativeCollectorID = null;
	private static Long nativeCollectorTypeID =null;
	private static Long jdkCollectortypeID = null;
	private static Long remoteNativeCollectorTypeID = null;
	private static Long inbuildNativeCollector = null;
	private static Long inbuildJDKCollector = null;
	/**
	 * Replaced by the configured access level during class initialization; it stays NORESTRICTION
	 * if initialization stops before that step.
	 */
	private static LCAgentAccessLevel accesslevel = LCAgentAccessLevel.NORESTRICTION;
	private static long defSyncInterval = 300;
	/**
	 * Returned by getDefSyncInterval(Long) only for the local native collector type; nothing in
	 * this class changes it.
	 */
	private static long defSysEvtColSyncInterval = 10;
	/**
	 * These five initializers run before the static block because Java runs static initializers in
	 * textual order. The static block later fetches the Windows and Linux versions a second time,
	 * while the base and minimum-supported versions are read only here.
	 */
	private static String winAgentVersion = ImplProvider.getAgentUtilImpl().getWinAgentVersion();
	private static String winAgentMinSupportedVersion = ImplProvider.getAgentUtilImpl().getWinAgentMinSupportedVersion();
	private static String linAgentVersion = ImplProvider.getAgentUtilImpl().getLinAgentVersion();
	private static String newWinAgentBaseVersion = ImplProvider.getAgentUtilImpl().getNewWinAgentBaseVersion();
	private static String newLinAgentBaseVersion = ImplProvider.getAgentUtilImpl().getNewLinAgentBaseVersion();
	/**
	 * Default kept until setAdsAgentId finds a matching ADSAgentConfiguration row.
	 */
	private static Long adsAgentId = 1L;
	private static final String AGENT_NAME = "eventloganalyzeragent";
	/**
	 * Replaced with MACHINE_IDENTITY of the default native collector when initialization finds
	 * one.
	 */
	private static Long localNativeCollectorNodeId = 1L;
	public static final String LOCALNATIVECOLLECTOR = "LOCALNATIVECOLLECTOR";
	public static final String LOCALJDKCOLLECTOR = "LOCALJDKCOLLECTOR";
	public static final String REMOTENATIVECOLLECTOR = "REMOTENATIVECOLLECTOR";
	public static final String IS_REALTIME_LC_ALLOWED = "IS_REALTIME_LC_ALLOWED";
	public static final String LOGCOLLECTIONMODE = "LOGCOLLECTIONMODE";
	public static final String IS_REALTIME_CONVERSION_ALLOWED = "IS_REALTIME_CONVERSION_ALLOWED";
	/**
	 * Public and mutable; overwritten from WINLOGSERVER_RTDEVICELIMIT when that setting is
	 * present.
	 */
	public static int rtDeviceLimitInaCollector = 25;
	private static int collectorTaskMaxWaitTime = 180;
	private static int remComTimeOut = 600000;
	private static boolean updateRemColCommStatus = true;
	
	/**
	 * WMI and API share the name Scheduled, so the name alone cannot tell them apart.
	 */
	public enum EventCollectionMode{	
										WMI(0,"Scheduled"),
										API(1,"Scheduled"),
										REALTIME(2, "Realtime");
		
		int value;
		String name;
		EventCollectionMode(int value,String name)
		{
			this.value=value;
			this.name=name;
		}
		public int getValue() {
			return value;
		}
		public String getName(){
			return name;
		}
		/**
		 * Linear search over the constants; any unmatched value falls back to WMI's name, so
		 * getName(5) returns Scheduled.
		 */
		public static String getName(int value) {
			for(EventCollectionMode s:EventCollectionMode.values()) {
				if(s.value == value)
						return s.name;
			}
			return WMI.name;
		}
		
		/**
		 * Same fallback as getName: an unknown value such as 7 yields WMI rather than null.
		 */
		public static EventCollectionMode getEventCollectionMode(int value) {
			for(EventCollectionMode s:EventCollectionMode.values()) {
				if(s.value == value)
						return s;
			}
			return WMI;
		}
	};
	
	static {
		// Catching here keeps a database or parsing error from failing class loading. Fields
		// assigned before the error keep their new values, and the rest keep their defaults.
		try {
			intializeCollectorConfig();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred at intializeCollectorConfig(): ", e);
		}
	}

	/**
	 * Reads the whole ELALogCollectorType table and picks the row whose CATEGORY_IDENTITY is
	 * LOCALNATIVECOLLECTOR. If that row is missing, the resulting exception is caught and the
	 * previously cached ID is returned.
	 */
	public static Long getNativeCollectorTypeID() 
	{
		try 
		{
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectorType", (Criteria) null);
			Row localNativeType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), LOCALNATIVECOLLECTOR, QueryConstants.EQUAL));
			nativeCollectorTypeID = (Long) localNativeType.get("TYPE_ID");
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getNativeCollectorTypeID(): ", e);
		}
		return nativeCollectorTypeID;
	}
	
	/**
	 * Same lookup as getNativeCollectorTypeID for the LOCALJDKCOLLECTOR category, refreshing the
	 * JDK type cache.
	 */
	public static Long getJdkCollectortypeID() 
	{
		try 
		{
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectorType", (Criteria) null);
			Row localNativeType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), LOCALJDKCOLLECTOR, QueryConstants.EQUAL));
			jdkCollectortypeID = (Long) localNativeType.get("TYPE_ID");
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getJdkCollectortypeID(): ", e);
		}
		return jdkCollectortypeID;
	}
	
	/**
	 * Same lookup for REMOTENATIVECOLLECTOR; isRemoteCollector calls this on each check, so every
	 * check costs one table read.
	 */
	public static Long getRemoteNativeCollectorTypeID() 
	{
		try 
		{
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectorType", (Criteria) null);
			Row remoteNativeType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), REMOTENATIVECOLLECTOR, QueryConstants.EQUAL));
			remoteNativeCollectorTypeID = (Long) remoteNativeType.get("TYPE_ID");
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getRemoteNativeCollectorTypeID(): ", e);
		}
		return remoteNativeCollectorTypeID;
	}
	
	/**
	 * Fetches every collector flagged ISDEFAULT, then filters that result in memory by the freshly
	 * read native type ID. When no row matches, the ID cached by an earlier call or by
	 * initialization is returned unchanged.
	 */
	public static Long getDefaultnativeCollectorID() 
	{
		try 
		{
			Criteria defaultFlag = new Criteria(Column.getColumn("ELALogCollectors", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			nativeCollectorTypeID = getNativeCollectorTypeID();
			Criteria nativetype = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), nativeCollectorTypeID, QueryConstants.EQUAL);
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectors", defaultFlag);
			Row defaultNativeCollector = dobj.getRow("ELALogCollectors", nativetype);
			if (defaultNativeCollector != null)
			{
				defaultnativeCollectorID = (Long) defaultNativeCollector.get("COLLECTOR_ID");
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getDefaultnativeCollectorID(): ", e);
		}
		return defaultnativeCollectorID;
	}
	
	/**
	 * Mirrors getDefaultnativeCollectorID for the JDK type.
	 */
	public static Long getDefaultJDKCollectorID() 
	{
		try 
		{
			Criteria defaultFlag = new Criteria(Column.getColumn("ELALogCollectors", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			jdkCollectortypeID = getJdkCollectortypeID();
			Criteria jdkType = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), jdkCollectortypeID, QueryConstants.EQUAL);
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectors", defaultFlag);
			Row defaultNativeCollector = dobj.getRow("ELALogCollectors", jdkType);
			if (defaultNativeCollector != null)
			{
				defaultjdkCollectorID = (Long) defaultNativeCollector.get("COLLECTOR_ID");
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return defaultjdkCollectorID;
	}
	
	/**
	 * Unlike the other getters this never queries; it returns the value found during class
	 * initialization, or null.
	 */
	public static Long getDefaultremoteNativeCollectorID() 
	{
		return defaultremoteNativeCollectorID;
	}
	
	public static InetAddress getInbuildNativeCollectorDevice()
	{
		return InetAddressHandler.getLocalHost(); 
	}
	
	/**
	 * Returns false only when an in-built native collector exists, its details are found, its ID
	 * differs from collectorID and it has a UUID; every other path returns true. For example, with
	 * in-built collector 1 holding a UUID, collectorID 1 gives true and 4 gives false.
	 */
	public static Boolean isPrimaryCollector(Long collectorID)
	{
		if(getInbuildNativeCollector() != null)
		{
			// The getInbuildNativeCollector call above has just refreshed the
			// inbuildNativeCollector field read here.
			LCDetails collectorDetails = ITSFLogCollectorUtil.getCollectorInfo(inbuildNativeCollector);
			if(collectorDetails != null)
			{
				if(collectorDetails.getCollector_id().compareTo(collectorID) == 0)
				{
					return true;
				}
				if(collectorDetails.getUuid() == null)
				{
					return true;
				}
				else
					return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Compares the collector's stored type with a freshly queried remote native type ID; a
	 * collector of any other type gives false.
	 */
	public static Boolean isRemoteCollector(Long collectorID){
		
		LCDetails collectorDetails = ITSFLogCollectorUtil.getCollectorInfo(collectorID);
		if(collectorDetails.getCollectorType().compareTo(getRemoteNativeCollectorTypeID()) == 0)
			return true;
		else
			return false;		
	}
	
	/**
	 * Refreshes the native type ID first so the in-built lookup filters on the current type. A
	 * thrown error leaves the previously cached collector ID in place.
	 */
	public static Long getInbuildNativeCollector()
	{
		try 
		{
			nativeCollectorTypeID = getNativeCollectorTypeID();
			Criteria inbuildNCollctr = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), nativeCollectorTypeID, QueryConstants.EQUAL);
			inbuildNativeCollector = getInbuildCollector(inbuildNCollctr); 
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getInbuildNativeCollector(): ", exp);
		}
		return inbuildNativeCollector;
	}
	
	/**
	 * Mirrors getInbuildNativeCollector for the JDK type.
	 */
	public static Long getInbuildJDKCollector()
	{
		try 
		{
			jdkCollectortypeID = getJdkCollectortypeID();
			Criteria inbuildNCollctr = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), jdkCollectortypeID, QueryConstants.EQUAL);
			inbuildJDKCollector = getInbuildCollector(inbuildNCollctr);
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred at getInbuildJDKCollector(): ", exp);
		}
		return inbuildJDKCollector;
	}
	
	/**
	 * Adds ISINBUILD = true to the caller's type filter and queries with the combined criteria.
	 * Returns the first matching COLLECTOR_ID, or null when nothing matches.
	 */
	private static Long getInbuildCollector(Criteria inbuildNCollctr) throws DataAccessException{
		inbuildNCollctr = inbuildNCollctr.and(new Criteria(Column.getColumn("ELALogCollectors", "ISINBUILD"), Boolean.TRUE, QueryConstants.EQUAL));
		DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectors", inbuildNCollctr);
        if(!dobj.isEmpty()) {
        	return  (Long) dobj.getFirstValue("ELALogCollectors", "COLLECTOR_ID");
        }
		return null;
	}
	
	/**
	 * Order matters: the type IDs must be resolved before the default-collector filters use them.
	 * Any exception ends the method, so every later setting keeps its default. A missing type row,
	 * or a null or non-numeric access-level or sync-interval value, stops it at that step.
	 */
	private static void intializeCollectorConfig() throws DataAccessException
	{
		DataObject dobj = PersistenceHandler.getPersistence().get("ELALogCollectorType", (Criteria) null);
		Row localNativeType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), LOCALNATIVECOLLECTOR, QueryConstants.EQUAL));
		Row localJDKType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), LOCALJDKCOLLECTOR, QueryConstants.EQUAL));
		Row remoteNativeType = dobj.getRow("ELALogCollectorType", new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), REMOTENATIVECOLLECTOR, QueryConstants.EQUAL));
		nativeCollectorTypeID = (Long) localNativeType.get("TYPE_ID");
		jdkCollectortypeID = (Long) localJDKType.get("TYPE_ID");
		remoteNativeCollectorTypeID = (Long) remoteNativeType.get("TYPE_ID");

		Criteria defaultFlag = new Criteria(Column.getColumn("ELALogCollectors", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		Criteria nativetype = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), nativeCollectorTypeID, QueryConstants.EQUAL);
		Criteria jdktype = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), jdkCollectortypeID, QueryConstants.EQUAL);
		Criteria remotenativeType = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), remoteNativeCollectorTypeID, QueryConstants.EQUAL);
		// One query of the ISDEFAULT collectors serves all three type lookups below.
		dobj = PersistenceHandler.getPersistence().get("ELALogCollectors", defaultFlag);
		Row defaultNativeCollector = dobj.getRow("ELALogCollectors", nativetype);
		Row defaultJDKCollector = dobj.getRow("ELALogCollectors", jdktype);
		Row remoteNativeCollector = dobj.getRow("ELALogCollectors", remotenativeType);
		
		// A null row leaves the matching default untouched; with no default remote native
		// collector, for example, its ID stays null.
		if (defaultNativeCollector != null)
		{
			defaultnativeCollectorID = (Long) defaultNativeCollector.get("COLLECTOR_ID");
			localNativeCollectorNodeId = (Long) defaultNativeCollector.get("MACHINE_IDENTITY");
		}
		if (defaultJDKCollector != null)
		{
			defaultjdkCollectorID= (Long) defaultJDKCollector.get("COLLECTOR_ID");
		}
		if (remoteNativeCollector != null)
		{
			defaultremoteNativeCollectorID = (Long) remoteNativeCollector.get("COLLECTOR_ID");
		}
			
		// These setters ignore a null setting and keep the declared defaults: 180, 600000, 25 and
		// true.
		setCollectorTaskMaxWaitTime(ITSFCommonUtil.getLogCollectorConfiguration("LCTASK_WAIT_TIME"));
		
		setRemComTimeOut(ITSFCommonUtil.getLogCollectorConfiguration("LCTASK_REM_COM_TIMEOUT"));
		
		// Unlike the settings above, these two values are parsed without a null check.
		accesslevel = LCAgentAccessLevel.getLCAgentAccessLevel(Integer.parseInt((String)ITSFCommonUtil.getLogCollectorConfiguration("LCSYNC_AGENT_ACCESSLEVEL")));
		setDefSyncInterval(Long.parseLong((String)ITSFCommonUtil.getLogCollectorConfiguration("LCSYNC_AGENT_SYNCINTERVAL")));
		setWinAgentVersion(ImplProvider.getAgentUtilImpl().getWinAgentVersion());
		setLinAgentVersion(ImplProvider.getAgentUtilImpl().getLinAgentVersion());
	    setRTDeviceLimitInCollector(ITSFCommonUtil.getLogCollectorConfiguration("WINLOGSERVER_RTDEVICELIMIT"));
	    // setAdsAgentId handles its own DataAccessException, so a failed lookup there does not
	    // stop the final step.
	    setAdsAgentId();
	    setRemColUpdateStatus(ITSFCommonUtil.getLogCollectorConfiguration("AGENTSERVER_UPDATE"));
	}

	public static LCAgentAccessLevel getAccesslevel() {
		return accesslevel;
	}

	public static void setAccesslevel(LCAgentAccessLevel accesslevel) {
		LCCommonDataProvider.accesslevel = accesslevel;
	}

	public static long getDefSyncInterval() {
		return defSyncInterval;
	}
	
	
	/**
	 * A null type falls back to the general interval. A type equal to the local native type ID
	 * gets 10, and any other type gets the general interval, which is 300 unless configured. With
	 * native type ID 2, passing 2 returns 10 and passing 3 returns 300. Each call queries the
	 * native type ID again.
	 */
	public static long getDefSyncInterval(Long collectorType) {
		nativeCollectorTypeID = getNativeCollectorTypeID();
		if(collectorType == null)
            return getDefSyncInterval();
		if(collectorType.equals(nativeCollectorTypeID))
			return defSysEvtColSyncInterval;
		else
			return defSyncInterval;
	}

	public static void setDefSyncInterval(long syncInt) {
		defSyncInterval = syncInt;
	}
	
	/**
	 * Any platform that LCPlatforms.getPlatform does not map to WINDOWS receives the Linux
	 * version.
	 */
	public static String getversion(String platform) {

		if(LCPlatforms.getPlatform(platform) == LCPlatforms.WINDOWS)
			return winAgentVersion;
		else
			return linAgentVersion;
	}

	public static void setWinAgentVersion(String version)
	{
		winAgentVersion = version;
	}

	public static void setLinAgentVersion(String version)
	{
		linAgentVersion = version;
	}
	public static String getWinAgentVersion() {
		return winAgentVersion;
	}

	
	public static String getWinAgentMinSupportedVersion() {
		return winAgentMinSupportedVersion;
	}
	
	public static String getLinAgentVersion() {
		return linAgentVersion;
	}

	/**
	 * A null value keeps the current wait time; a non-numeric value throws NumberFormatException
	 * back to the initializer.
	 */
	private static void setCollectorTaskMaxWaitTime(Object waitTime)
	{
		if(waitTime != null)
		{
			collectorTaskMaxWaitTime = Integer.parseInt(waitTime.toString());
		}
	}
	
	public static int getCollectorTaskMaxWaitTime()
	{
		return collectorTaskMaxWaitTime;
	}
	
	/**
	 * Same null and parse rules as setCollectorTaskMaxWaitTime.
	 */
	private static void setRemComTimeOut(Object timeOut)
	{
		if(timeOut != null)
		{
			remComTimeOut = Integer.parseInt(timeOut.toString());
		}
	}
	
	public static int getRemComTimeOut()
	{
		return remComTimeOut;
	}
	

	/**
	 * Looks up the agent named eventloganalyzeragent and takes the first row's AGENT_ID. With no
	 * such row, the previous ID, 1 by default, stays. It is public, so callers can run it again to
	 * refresh the cache.
	 */
	public static void setAdsAgentId(){
		try {
		   Criteria criteria = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), AGENT_NAME, QueryConstants.EQUAL);
		   DataObject dataObject = PersistenceHandler.getPersistence().get("ADSAgentConfiguration", criteria);
		   Row row = dataObject.getRow("ADSAgentConfiguration");
		   if(row != null)
		     adsAgentId = (Long) row.get("AGENT_ID");
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred at setAdsAgentId(): ", e);
		}
    }
	
	public static Long getAdsAgentId(){
		return adsAgentId;		
	}
	
	/**
	 * Same platform split as getversion, using the base versions read once when the class loads.
	 */
	public static String getNewAgentBaseVersion(String platformName){
		if(LCPlatforms.getPlatform(platformName) == LCPlatforms.WINDOWS)
			return newWinAgentBaseVersion;
		else
			return newLinAgentBaseVersion;		
	}

	public static Long getLocalNativeCollectorNodeId()
	{
		return localNativeCollectorNodeId;
	}
	
	/**
	 * Null keeps the default true. Boolean.parseBoolean maps any text except true, ignoring case,
	 * to false.
	 */
	private static void setRemColUpdateStatus(Object remColCommStatus)
	{
		if(remColCommStatus != null)
		{
			updateRemColCommStatus = Boolean.parseBoolean(remColCommStatus.toString());
		}
	}
	
	public static boolean canUpdateRemColCommStatus()
	{
		return updateRemColCommStatus;
	}
	
	/**
	 * Null keeps 25. Non-numeric text throws, and during initialization that skips the ADS agent
	 * and update-status steps that follow.
	 */
	private static void setRTDeviceLimitInCollector(Object limit)
	{
		if(limit != null)
		{
			rtDeviceLimitInaCollector = Integer.parseInt(limit.toString());
		}
	}
}
