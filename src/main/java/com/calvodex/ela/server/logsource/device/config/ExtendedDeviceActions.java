/*
 * Post-setup actions for devices: updating ping status, attaching default report profiles and
 * attaching default alerts. handlePostDeviceSetup reads system properties to decide whether to
 * call configureDeviceDefaultProfile and addDefaultAlert. configureDeviceDefaultProfile either
 * reuses the report named after the device with "_Profile" or builds report, host link, filter and
 * building-block group rows from the syslog-profiles.xml template. It saves them in one update and
 * then generates SQL for the report. checkAndCreateSummaryReport loads many devices in one joined
 * query and calls configureDeviceDefaultProfile for each device that has no profile report.
 */
package com.calvodex.ela.server.logsource.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.SQLGenerator;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtendedDeviceActions {
	
	private static final Logger LOGGER = Logger.getLogger(ExtendedDeviceActions.class.getName());
	 /**
     * Min acceptable Monitor interval
     */
    public static final long MIN_MONITORINTERVAL = 10;

   

    /**
     * A false status stores the original code of status 7945 and a true status stores the code of
     * status 0. In both cases log collection is set to ENABLED. The row must already be part of
     * dobj for updateRow to apply. The method returns false for a null row or for any exception
     * while saving.
     */
    public static boolean updatePingNowStatus(boolean status, Row deviceDetails, DataObject dobj) {
    	if (deviceDetails == null) {
    		return false;
    	}
        if(!status) {
        	deviceDetails.set("STATUS", BaseStatusCode.getBaseStatusCode(7945).getOrgStatusCode());
        } else{
        	deviceDetails.set("STATUS", BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode());
        }
        deviceDetails.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
        try{
            dobj.updateRow(deviceDetails);
            dobj = PersistenceDBUtil.getPersistenceLite().update(dobj);
            
        } catch(Exception exp){
            LOGGER.info("Exception in logcollection status update : "+exp);
            return false;
        }
        return true;
    }

    /**
     * The profile step runs unless the property SysLog.addProfile is "false", and the alert step
     * runs only when SysLog.addAlert is "true". An exception in either step is logged and printed
     * but not rethrown, so setup still completes. An exception in the profile step skips the alert
     * step.
     */
    public static void handlePostDeviceSetup(LogSourceInfo info) {
    	long time = System.currentTimeMillis();
    	
    	NetworkNodeInfo nodeInfo = info.getLogsourceIdentityInfo();
        // Add Default Profile and email notification
    	try {
    		UserAccessResource resource = info.getAccessResource();
    		if (Boolean.parseBoolean(System.getProperty("SysLog.addProfile", String.valueOf(true)))) {
    		    	configureDeviceDefaultProfile(info.getConfiguredDeviceID(), nodeInfo.getName(), info.getDeviceCategory());
    		}
    		if (Boolean.parseBoolean(System.getProperty("SysLog.addAlert", String.valueOf(false)))) {
    			addDefaultAlert(nodeInfo.getName(), info.getConfiguredDeviceID(), info.getDeviceCategory(), resource.getUserID());
    		}
	    } catch (Exception exp) {
	    	LOGGER.log(Level.FINER, "WARNING: Exception while adding default Profile for Host {0}", nodeInfo.getName());
	        exp.printStackTrace();	
	    }
    	LOGGER.info("Time taken for PostDeviceSetup : "+(System.currentTimeMillis()-time));
    	
    }
    
/**
 * Loads notification configurations joined to LACriteria, where NOTIFID equals CRIT_ID. Windows
 * devices match the "Audit logs cleared" and "Failed Logins" criteria, and every other category
 * matches only "Failed Logins".
 */
private static void addDefaultAlert(String deviceDns_name, Long deviceID, DeviceCategory deviceCategory, Long userID) throws Exception{
		
		Table table  = Table.getTable("NotfnConfiguration");
		SelectQueryImpl sql = new SelectQueryImpl(table);
		sql.addSelectColumn(Column.getColumn("NotfnConfiguration", "*"));
		sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
		Join join = new Join(table,Table.getTable("LACriteria"),new String[]{"NOTIFID"},new String[]{"CRIT_ID"},Join.INNER_JOIN);
		Criteria crt = null;
		if(DeviceCategory.WINDOWS.equals(deviceCategory)) {
			crt = new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"),"Audit logs cleared",QueryConstants.EQUAL);
			crt = crt.or(new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"),"Failed Logins",QueryConstants.EQUAL));
		}else{
			crt = new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"),"Failed Logins",QueryConstants.EQUAL);
		}
		sql.addJoin(join);
		sql.setCriteria(crt);
		LOGGER.log(Level.FINER," getAlert : SelectQuery is -----> "+ " {0}", sql);
		DataObject dataObject =   PersistenceDBUtil.getPersistence().get(sql);
		LOGGER.log(Level.FINER,"AddHost DEBUG: DataObject obtained is ------------> "+" {0}", dataObject);
		LOGGER.log(Level.FINER,"AddHost DEBUG: DataObject obtained is ------------> "+" " ); 
		
		String email = TechnicianUtil.getTechnicianEmail(userID);
		Iterator<?> itr = dataObject.getRows("NotfnConfiguration");
		while(itr.hasNext()){
			Row nc = (Row) itr.next();
			Row hNotif = new Row("HostNotification");
			hNotif.set("HOSTID", deviceID);
			hNotif.set("NOTIFID", nc.get("NOTIFID"));
			// This changes the existing NotfnConfiguration row itself, not a per-host copy, so the
			// stored mail ID is that of the technician who added the latest device.
			nc.set("MAILID", email);
			dataObject.updateRow(nc);
			dataObject.addRow(hNotif);
		}
		LOGGER.log(Level.FINER," AddHost in default alert conf : "+" {0} Saved DO : \n\n", dataObject); 
		// The changed configuration rows and the new HostNotification rows are all saved in this
		// one update.
		PersistenceDBUtil.getPersistence().update(dataObject);
		
	}  

	/**
	 * Looks up the default profile report of each device and creates it where it is missing.
	 * 
	 * @param allDeviceID
	 * @return map of device ID to report ID
	 * @throws DataAccessException 
	 */
	public static Map<Long,Long> checkAndCreateSummaryReport(List<Long> allDeviceID) throws DataAccessException {
		Map<Long,Long> reportHash = new HashMap<>();
		
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NAME"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","DISPLAYNAME"));

		query.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
		query.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID"));

		query.addSelectColumn(Column.getColumn("HostDetails","HOST_ID"));
		query.addSelectColumn(Column.getColumn("HostDetails","TYPE"));
		
		query.addSelectColumn(Column.getColumn("Hosts2ReportConfig","REPORTID"));
		query.addSelectColumn(Column.getColumn("ReportConfig","REPORTID"));
		query.addSelectColumn(Column.getColumn("ReportConfig","PROFILENAME"));
		
		// One query covers every requested device; the loop below then picks each device out of
		// the combined result.
		query.setCriteria(new Criteria(Column.getColumn("Hosts","HOST_ID"),allDeviceID.toArray(new Long[allDeviceID.size()]),QueryConstants.IN));

		// The join is kept in a variable because getRow in the loop needs it to apply a Hosts
		// criterion to ELANetworkNodeInfo rows.
		Join nodeInfoJoin = new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN);
		query.addJoin(nodeInfoJoin);
		query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));		
		// Left joins keep devices that have no linked report, so the loop can still find their
		// name and type and create the missing report.
		query.addJoin(new Join("HostDetails", "Hosts2ReportConfig", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Hosts2ReportConfig", "ReportConfig", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
		
		DataObject deviceDetails = PersistenceDBUtil.getPersistence().get(query);
		
		for (int index=0; index<allDeviceID.size(); index++) {
			Long key = allDeviceID.get(index);
			try {
				Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), key,  QueryConstants.EQUAL);
				Row nodeInfo = deviceDetails.getRow("ELANetworkNodeInfo", criteria, nodeInfoJoin);
				String device_Name = (String) nodeInfo.get("NAME");
				// A device named web01 is matched to the report named "web01_Profile". The search
				// runs over every ReportConfig row in the result, not only the rows linked to this
				// host.
				criteria = new Criteria(Column.getColumn("ReportConfig", "PROFILENAME"), device_Name + "_Profile",  QueryConstants.EQUAL);
				Row reportConfig = deviceDetails.getRow("ReportConfig", criteria);
				Long reportID = null;
				if (reportConfig != null) {
					reportID = (Long) reportConfig.get("REPORTID");
				}else{
					LOGGER.severe("Device Report ID missing for " + key+"  Creating new custom report");
					criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), key,  QueryConstants.EQUAL);
					// The category for the new report comes from the TYPE column of the device's
					// HostDetails row.
					reportID = configureDeviceDefaultProfile(key, device_Name, 
							DeviceCategory.getCategory( (String)deviceDetails.getRow("HostDetails", criteria).get("TYPE") ));
				}				
				reportHash.put(key, reportID);
				
			} catch (Exception exp) {
				// A failure for one device, such as a missing node row, leaves that device out of
				// the map while the others are still processed.
				exp.printStackTrace();
			}
		}
		return reportHash;
	}
	
	 /**
 	* Configure Default Profile for the newly added device
 	* @param deviceID
 	* @param rName
 	* @param logSourceCategory
 	* @throws Exception
 	*/
private static synchronized Long configureDeviceDefaultProfile(Long deviceID, String rName, DeviceCategory logSourceCategory) throws Exception {
	// An existing "<name>_Profile" report is returned as it is. Any exception during this lookup
	// is ignored, and a new report is built instead.
	try {
		
		DataObject obj = PersistenceDBUtil.getPersistence().get("ReportConfig", 
				new Criteria(Column.getColumn("ReportConfig", "PROFILENAME"), rName + "_Profile", QueryConstants.EQUAL));
		
		if(!obj.isEmpty()) {
			return (Long) obj.getFirstValue("ReportConfig", "REPORTID");
		}	
	} catch (Exception e) {
	}
	
	File file = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"EventLogAnalyzer"+ File.separator+"syslog-profiles.xml");
	
	URL url = file.toURI().toURL();
	// Each run loads a fresh copy of the template rows, so each device gets its own report rows.
	DataObject object = Xml2DoConverter.transform(url, false);
	Iterator<?> itr=object.getRows("ReportConfig");
	
	while(itr.hasNext()) {
		Row rc =(Row)itr.next();
		String profileName = (String)rc.get("PROFILENAME");
		// Each template profile name gets the device name as a prefix. For example, a template
		// name of "_Profile" on device web01 becomes "web01_Profile", the name the lookup above
		// searches for.
		rc.set("PROFILENAME",rName+ profileName);
		rc.set("CREATED_ON", getTime());
		
		object.updateRow(rc);
		
		// Links the report to the device so that the host join in checkAndCreateSummaryReport
		// finds it.
		Row rpt2Hosts = new Row("Hosts2ReportConfig");
		rpt2Hosts.set("HOST_ID",deviceID);
		rpt2Hosts.set("REPORTID", rc.get("REPORTID"));
		rpt2Hosts.set("TYPE","Host");
		object.addRow(rpt2Hosts);

		Row  fRow = new Row("Filters");
		Row rfRow = new Row("ReportConfigToFilters");
		
		rfRow.set("TYPE", "Include");
		rfRow.set("REPORTID", rc.get("REPORTID"));

		String rbbgList = null;
		// Windows reports get an "_EvtTime" include filter and the "Windows Custom Reports" group.
		// Every other category gets "_SysTime" and "Unix Reports".
		if(logSourceCategory.equals(DeviceCategory.WINDOWS)) {
			fRow.set("FILTERNAME",rName+profileName+"_EvtTime");
			rfRow.set("FILTERNAME",rName+profileName + "_EvtTime");
			rbbgList = "Windows Custom Reports";
		}else {
			fRow.set("FILTERNAME",rName+profileName + "_SysTime");
			rfRow.set("FILTERNAME",rName+profileName + "_SysTime");
			rbbgList = "Unix Reports";
		}
		object.addRow(fRow);
		object.addRow(rfRow);
		
		// Mapping rows are added to the same DataObject, so the single update below saves them
		// with the report.
		addRBBGIDMapping(rc.get("REPORTID"), object, rbbgList);
	}	  

	DataObject saved = PersistenceDBUtil.getPersistence().update(object);
	// When the template holds several reports, only the ID of the first saved ReportConfig row is
	// returned and used to generate SQL.
	Long reportID = (Long) saved.getFirstValue("ReportConfig", "REPORTID");
	
	LOGGER.log(Level.FINER," Report ID : "+"{0}"+" Saved DO : \n\n"+"{1}", new Object[] { reportID, saved });	
	
	HashMap map = new HashMap();
	// SQL generation runs only after the save, with the saved report ID and an empty map.
	SQLGenerator sqlGen = new SQLGenerator(reportID, map);
	sqlGen.generate();
	return reportID;
}

/**
 * Splits the comma-separated group names and joins them with OR; "A,B" becomes RBBGNAME = A OR
 * RBBGNAME = B. Each matching group adds a ReportConfigToRBBGMapping row to dobj. Nothing is saved
 * here; the caller's update does that.
 */
private static void addRBBGIDMapping(Object  reportId,DataObject dobj, String rbbgList)throws Exception {
	StringTokenizer st = new StringTokenizer(rbbgList,",");
	Criteria base = null;
	while(st.hasMoreTokens()){
		String rbbgname = st.nextToken();
		Criteria crt = new Criteria(Column.getColumn("ReportBuildingBlockGroup", "RBBGNAME"),rbbgname,QueryConstants.EQUAL);
		if(base == null){
			base = crt;
		}else{
			base = base.or(crt);
		}
	}
	DataObject doo = PersistenceDBUtil.getPersistence().get("ReportBuildingBlockGroup", base);
	Iterator<?> it =doo.getRows("ReportBuildingBlockGroup");
	while(it.hasNext()){
		Long rbbgid = (Long)((Row)it.next()).get("RBBGID");
		Row r = new Row("ReportConfigToRBBGMapping");
		r.set("REPORTID", reportId);
		r.set("RBBGID", rbbgid);
		dobj.addRow(r);
	}
}

/**
 * Formats the current time in the default time zone. A new formatter is made on each call because
 * SimpleDateFormat is not thread-safe.
 */
private static String getTime(){
	String pattern ="MM/dd/yyyy- HH:mm:ss";
	SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	return sdf.format(new Date());	
}

}
