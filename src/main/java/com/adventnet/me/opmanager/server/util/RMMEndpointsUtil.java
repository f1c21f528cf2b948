/*
 * Counts, lists and checks licenses for managed monitoring endpoints: devices, storage arrays with
 * their disks, wireless access points and IP SLA monitors. It builds SQL over ManagedObject and
 * related tables, and reports count changes to a remote product through a REST API. A lazily
 * created singleton loads three in-memory lookups when it is built: customer id to name, product
 * tag to product id, and MOIDs waiting in ManagedObjectStateSync. Most counts and listings leave
 * out those waiting MOIDs. Endpoint deletion hands the request to MSPRequestDispatcher once per
 * customer and then records the MOIDs, with marked state 2, in that table and in the map. License
 * checks ask the remote "DC" product first and fall back to the local count plus the last fetched
 * remote count.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMEndpointsUtil {
	
	/**
	 * Maps each endpoint type id to the label that getEndpointAsMap puts under "endpointType". It
	 * is static but only filled in init, so it stays empty until getInstance has run once.
	 */
	public static Map<Integer,String> endpointIdToType=new HashMap<>();
	
	/**
	 * The first four constants are endpoint type ids. MANAGE and UNMANAGE are managed-status
	 * values, and MANAGE shares the value 1 with DEVICE. updateManagedEndpointsCount compares
	 * managedStatus against the literal 1.
	 */
	public static final int	DEVICE = 1,	STORAGE = 2,WLC=3,IPSLA=4,UNMANAGE=0, MANAGE=1;
	
    private static RMMEndpointsUtil endpoint=null;
    
    private APIUtil util = null;
    private boolean isPgsql = false;
    /**
     * Filled from ADSProducts when the instance is built and looked up with the tag "DC". If no
     * row has that tag, a null product id is passed on to RestAPIUtil.
     */
    private Map<String, Long> productTagNameToId;
    /**
     * Holds the remote endpoint count from the last successful persistDCEndpointsCount call. It
     * stays 0 until then and is added to the local count in the fallback license checks.
     */
    private int dcEndpointsCount;
    /**
     * Scheduler period and first delay in milliseconds: 3,600,000 and 300,000.
     */
    private long oneHour = 60*60*1000;
    private long min_5 = 5*60*1000;
    private Timer dcLicenseInfoFetcher = new Timer("DC_LICENSE_INFO_FETCH_SCHEDULER");
	/**
	 * Maps CUSTOMERID, keyed as Long, to the customer name. It is loaded only in init, so an id
	 * added later resolves to a null customerName in the update payload.
	 */
	public Map customerIDvsName;
	/**
	 * Maps a MOID to its MARKED_STATE. markForDeletion adds entries with state 2, and
	 * updateManagedEndpointsCount removes one entry each time it skips a report.
	 */
	private Map moStateSync;
	/**
	 * Cache for getDCServerPort. It is assigned before the query runs, so after a failed first
	 * query an empty Properties is returned on every later call.
	 */
	private Properties dcServerProps = null;
	private String rmmBuildNumber=null;
	private String rmmProbeExeLink=null;
	
    private RMMEndpointsUtil() {
    	init();
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance. init runs inside the
     * lock, so its database loads hold up other callers until they finish.
     */
    public synchronized static RMMEndpointsUtil getInstance() {
    	if(endpoint==null) {
    		endpoint=new RMMEndpointsUtil();
    	}
    	return endpoint;
    }
    
    /**
     * Every step shares one try. An exception from APIUtil or the database type lookup skips the
     * later loaders, while each loader catches its own errors.
     */
    private void init() {
    	
    	try {
    		
			endpointIdToType.put(DEVICE, "Device");
			endpointIdToType.put(STORAGE, "Storage");
			endpointIdToType.put(WLC, "WLC");
			endpointIdToType.put(IPSLA, "IPSLA");
			util = APIUtil.getInstance();
			// Selects the SQL dialect used later: CONCAT and ilike when true, string '+' with cast
			// and like otherwise.
			isPgsql = OpmCommonUtil.getInstance().isPgsqlDB();
			initCustomerIDvsName();
			initProductTagNameToId();
			initMOStateSync();
			// The hourly remote-count fetch is scheduled only on a central install, so elsewhere
			// dcEndpointsCount stays 0 unless persistDCEndpointsCount is called directly.
			if (NmsUtil.isRMMCentral) {
				startDCLicenseInfoFetcher();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void initMOStateSync() {
    	moStateSync = new HashMap<>();
    	String query = "SELECT MOID, MARKED_STATE from ManagedObjectStateSync";
    	try {
    		try ( ResultSet rs=NmsUtil.relapi.query(query)) {
				while (rs.next()) {
					// Keys are boxed as Long so that moStateSync.containsKey(moid) in
					// updateManagedEndpointsCount matches a Long MOID.
					moStateSync.put(rs.getLong(1), rs.getInt(2));
				}
			} 
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void initProductTagNameToId() {
		productTagNameToId = new HashMap<>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ADSProducts"));
			sq.addSelectColumn(new Column("ADSProducts",
					"PRODUCT_ID"));
			sq.addSelectColumn(new Column("ADSProducts", "TAG_NAME"));
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject != null) {
				Iterator iterator = dataObject.getRows("ADSProducts");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// A null PRODUCT_ID or TAG_NAME throws here, which ends loading of the
					// remaining rows. If two rows share a tag, the later row wins.
					Long productId = Long.parseLong(row.get("PRODUCT_ID").toString());
					String productTagName = row.get("TAG_NAME").toString();
					productTagNameToId.put(productTagName, productId);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void initCustomerIDvsName() {
		customerIDvsName = new HashMap<>();
		String qry = "SELECT CUSTOMERID,CUSTOMERNAME from CustomerInfo;";
		try(ResultSet rs = NmsUtil.relapi.query(qry);) {
			while(rs.next()) {
				customerIDvsName.put(rs.getLong(1), rs.getString(2));
			}
			
			} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void startDCLicenseInfoFetcher() {
		// The first run comes after 5 minutes and then every hour. persistDCEndpointsCount catches
		// its own exceptions, so a failed fetch does not stop the timer.
		dcLicenseInfoFetcher.scheduleAtFixedRate(new java.util.TimerTask() {
			@Override
			public void run() {
				persistDCEndpointsCount();
			}
		}, min_5, oneHour);
	}
    
    /**
     * Adds devices, disks and IP SLA monitors, then subtracts the rows waiting in
     * ManagedObjectStateSync only when there are fewer of them than the total. For example, 40
     * devices, 10 disks and 5 monitors give 55, and 3 waiting rows give 52. With 55 or more
     * waiting rows, the result stays 55. Any failure returns whatever count was reached before it,
     * often 0.
     */
    public int getManagedEndpointsCount() {
    	int count = 0;
    	try {
    		int deviceCount=DeviceDetailsUtil.getDeviceCount();
    		int diskCount=getStorageDiskCount();
    		int ipslaCount=getIPSLAMonitorCount();
    		count=deviceCount+diskCount+ipslaCount;
    		int size = getMOStateUpdatePendingCount();
    		if(size < count) {
    			count = count - size;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return count;
    }
    
 	/**
 	 * Returns one map per customer that has at least one endpoint. Each map holds customerName and
 	 * the summed endpointsCount. Customers with no devices, disks or monitors are absent rather
 	 * than listed with 0.
 	 */
 	public List getManagedEndpointsCountPerCustomer() {
 		List toRet = new ArrayList<>();
 		StringBuilder sb = new StringBuilder();
 		sb.append("SELECT temp.CUSTOMERNAME, SUM(temp.rows) as sum from (");
 		sb.append("(SELECT ci.CUSTOMERNAME, count(mo.MOID) as rows from OpManagerObject oo");
 		// The LEFT JOIN to ApDetails, combined with "ap.NAME IS NULL", counts only devices without
 		// an ApDetails row.
 		sb.append(" INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) LEFT JOIN ApDetails ap on oo.NAME = ap.NAME inner join CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
 		sb.append(" WHERE ap.NAME IS NULL AND mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERNAME)");
 		// UNION ALL keeps identical rows, so the outer SUM adds every part. Customer A with 2
 		// devices and 2 disks gives rows (A,2) and (A,2), and the sum is 4. UNION would merge them
 		// and give 2.
 		sb.append(" UNION ALL ");
 		sb.append("(SELECT ci.CUSTOMERNAME, count(mo.NAME) as rows from  ManagedObject mo");
 		sb.append(" INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))");
 		sb.append(" WHERE mo.TYPE='DISK' AND mo.PARENTKEY not in (SELECT mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on mob.MOID = moss.MOID) GROUP BY ci.CUSTOMERNAME)");
 		sb.append(" UNION ALL ");

 		// IP SLA monitor objects are named 'IpSla_' followed by PROBE_ID, so PROBE_ID 17 matches
 		// the name 'IpSla_17'. The string concatenation is written per dialect.
 		String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";

 		sb.append("(SELECT ci.CUSTOMERNAME, count(PROBE_ID) as rows from ProbeGroup pb");
 		sb.append(" INNER JOIN Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID INNER JOIN ManagedObject mo on mo.NAME=").append(concat).append(" and mo.MANAGED='true' INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
 		sb.append(" WHERE mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERNAME)");
 		sb.append(") as temp GROUP BY temp.CUSTOMERNAME;");
 		String query = sb.toString();
     	try {
     		try ( ResultSet rs=NmsUtil.relapi.query(query)) {
				while (rs.next())
				{
					Map map = new HashMap<>();
					map.put("customerName", rs.getString(1));
					// Read with getInt because the outer SUM gives one numeric value per customer.
					map.put("endpointsCount", rs.getInt(2));
					toRet.add(map);
				}
     		} 
 		}
 		catch (Exception e) {
 			e.printStackTrace();
 		}
 		return toRet;
 	}
    
    /**
     * With no probe name, every waiting row in ManagedObjectStateSync is counted.
     */
    public int getMOStateUpdatePendingCount () {
    	return getMOStateUpdatePendingCount(null);
    }
    
    /**
     * With a probe name, waiting rows are counted only for objects whose name has a
     * RegionalServerInfo row with that name. The WHERE on rsi.NAME drops rows the LEFT JOIN left
     * unmatched. An empty string is not null, so it filters on rsi.NAME = ''. Single quotes are
     * doubled.
     */
    public int getMOStateUpdatePendingCount (String probeName) {
    	String query = "select count(moss.MOID) from ManagedObjectStateSync moss";
    	if(probeName != null) {
    		query += " INNER JOIN ManagedObject mo on mo.MOID = moss.MOID LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME";
    		query += " WHERE rsi.NAME = '" + probeName.replace("'", "''") + "';";
    	}
    	try {
    		try ( ResultSet rs=NmsUtil.relapi.query(query)) {
				// A COUNT query gives exactly one row, so the loop returns the first value. It
				// returns 0 only when the query fails.
				while (rs.next()) {
					return rs.getInt(1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    /**
     * Counts disks that are managed, or unmanaged with STATE 5, whose parent object is not waiting
     * in ManagedObjectStateSync.
     */
    private int getStorageDiskCount() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("select count(mo.name) as rows from ManagedObject mo")
    	.append(" WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))")
    	.append(" and mo.TYPE='DISK' and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)");
    	String qry = sb.toString();
    	try {
    		try(
			ResultSet rs = NmsUtil.relapi.query(qry);)
    		{
    			while(rs.next()) {
    				return rs.getInt(1);
    			}
    		}
    	}catch (Exception e) {
			e.printStackTrace();
			}
    	return 0;
    }
    
    /**
     * A null or empty probeName leaves out the probe filter, so the count covers all probes. temp
     * is always " AND " because the base query already has a WHERE.
     */
    public int getStorageDiskCountForProbe(String probeName) {
    	String qry = "select count(mo.name) as rows from ManagedObject mo LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.TYPE='DISK'";
    	String temp = " AND ";
    	if(probeName != null && !probeName.equals("")) {
    		qry += temp + " rsi.NAME = '" + probeName.replace("'", "''") + "'"; 
    	}
    	qry += temp +"mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
    	try 
    	{
    		try(
    				ResultSet rs= NmsUtil.relapi.query(qry);)
    		{
    			while(rs.next())
    				return rs.getInt(1);
    		}
    	}
    	catch (Exception e) 
    	{

    		e.printStackTrace();
    	}
    	return 0;

    }
    
    public int getStorageDiskCount(String[] deviceArr) {
    	return getStorageDiskCount(deviceArr, true);
    }
    
    /**
     * Builds a quoted IN list from the device names; for example {"sw1","o'x"} becomes
     * 'sw1','o''x' once the trailing comma is cut. With managed false, only MANAGED='false' disks
     * are counted, whatever their STATE. A null or empty array returns 0 without a query. A null
     * element throws from the loop, which runs outside the try.
     */
    public int getStorageDiskCount(String[] deviceArr, boolean managed){
    	if(deviceArr!=null && deviceArr.length>0) {
    		String deviceMOName = "";
    		for(String name : deviceArr) {
    			deviceMOName += "'"+name.replace("'", "''")+ "',";
    		}
    		deviceMOName = deviceMOName.substring(0,deviceMOName.length()-1);
    		
        	String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE " + (managed ? "(mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))" : "mo.MANAGED='false'") +" and mo.TYPE='DISK' and mo.PARENTKEY in ("+deviceMOName
        			+ ")";
        	qry += " and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
        	try {
        		try(
    			ResultSet rs = NmsUtil.relapi.query(qry);)
        		{
        			while(rs.next()) {
        				return rs.getInt(1);
        			}
        		}
        	}catch (Exception e) {
    			e.printStackTrace();
    			}
    	}
    	return 0;
    }
    
    /**
     * Counts collector rows whose probe has a managed 'IpSla_<PROBE_ID>' object. Unlike the other
     * counts, it does not leave out waiting MOIDs.
     */
    private int getIPSLAMonitorCount() {
    	String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
    	String qry = "select count(PROBE_ID) as count from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true'";
    	try {
    		try(
			ResultSet rs = NmsUtil.relapi.query(qry);)
    		{
    			while(rs.next())
    				return rs.getInt(1);
    		}
    	}catch (Exception e) {
			e.printStackTrace();
			}
    	return 0;
    }
    
    public List getManagedEndpoints() {
    	return getManagedEndpoints(null, null, null);
    }
    
    public List getManagedEndpoints(List endpointIds) {
    	return getManagedEndpoints(endpointIds, null, null);
    }
    
    public List getManagedEndpoints(String endpointDisplayName) {
    	return getManagedEndpoints(null, endpointDisplayName, null);
    }
    
    /**
     * endpointIds holds type ids as strings, such as "2" for storage; a null list selects all four
     * types. Because contains uses equals, a list holding Integer 2 selects nothing. Results come
     * in the order storage, IP SLA, WLC, devices. customerIds is a comma-separated string passed
     * to toSqlList. The display-name filter is a substring match.
     */
    public List getManagedEndpoints(List endpointIds, String endpointDisplayName, String customerIds) {
    	List toRet = new ArrayList<>();
    	if(endpointIds==null || endpointIds.contains(String.valueOf(STORAGE))) {
    		List<Map> storage=getStorageManagedDevice(endpointDisplayName, customerIds);
    		
        	if(storage!=null) {
        		for(Map<String, Object> map: storage) {
        			String name = (String) map.get("name");
        			String displayName = (String) map.get("displayName");
        			String customerName = (String) map.get("customerName");
        			Long cxId = (Long) map.get("customerId");
        			Integer diskCount = (Integer) map.get("diskCount");
        			Map metaData = new HashMap<>();
        			metaData.put("diskCount", diskCount);
	        		toRet.add(getEndpointAsMap(name, displayName, STORAGE, customerName, cxId, metaData));
        		}
        	}
        }
    	if(endpointIds==null || endpointIds.contains(String.valueOf(IPSLA))) {
        	List<Map> ipsla = getAllActiveMonitorNames(endpointDisplayName, customerIds);
        	
        	if(ipsla!=null) {
        		for(Map<String, Object> map: ipsla) {
        			String monitor = (String) map.get("monitorName");
        			String probeId = String.valueOf(map.get("probeId"));
        			Long cxId = (Long) map.get("customerId");
        			String customerName = (String) map.get("customerName");
	        		// For IP SLA monitors, the endpoint value is the probe id as text and the
	        		// collector name serves as the display name.
	        		toRet.add(getEndpointAsMap(probeId, monitor, IPSLA, customerName, cxId));
        		}
        	}
        }
    	if(endpointIds==null || endpointIds.contains(String.valueOf(WLC))) {
    		List<Map> wlc=getManagedAccessPoints(endpointDisplayName, customerIds);
    		
        	if(wlc!=null) {
        		for(Map<String, Object> map: wlc) {
        			String displayName = (String) map.get("displayName");
        			String name = (String) map.get("name");
        			Long cxId = (Long) map.get("customerId");
        			String customerName = (String) map.get("customerName");
	        		toRet.add(getEndpointAsMap(name, displayName, WLC, customerName, cxId));
        		}
        	}
        }
    	if(endpointIds==null || endpointIds.contains(String.valueOf(DEVICE))) {
        	List<Map> device=getManagedDevices(endpointDisplayName, customerIds);
        	
        	if(device!=null) {
        		for(Map<String, Object> map: device) {
        			String displayName = (String) map.get("displayName");
        			String name = (String) map.get("name");
        			Long cxId = (Long) map.get("customerId");
        			String customerName = (String) map.get("customerName");
	        		toRet.add(getEndpointAsMap(name, displayName, DEVICE, customerName, cxId));
        		}
        	}
        }
    	return toRet;
    }

	private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId) {
		// Passes an empty metaData map, so every endpoint map carries a non-null metaData entry.
		return getEndpointAsMap(endpointName, endpointDisplayName, endpointId, customerName, customerId, new HashMap());
	}
    
	private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId, Map metaData) {
		Map toRet=new HashMap();
		toRet.put("endpoint", endpointName);
		toRet.put("endpointDisplayName", endpointDisplayName);
		toRet.put("endpointType", endpointIdToType.get(endpointId));
		toRet.put("endpointTypeId", endpointId);
		toRet.put("customerName", customerName);
		toRet.put("customerId", customerId);
		toRet.put("metaData", metaData);
		return toRet;
	}
    
    /**
     * Devices are managed objects, or unmanaged with STATE 5, that are not waiting for sync and
     * have no APDetails row with ADVANCEMONITORING='true'. sep starts as a bare "AND". This still
     * forms valid SQL because each fragment it follows ends in a space or a closing parenthesis.
     * When a user name is present, the OpManagerDBUtil filter for that user limits the names
     * through a subquery.
     */
    public List getManagedDevices(String endpointDisplayName, String customerIds) {
    	String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
    	String sep="AND";
    	if(util.getUserName()!=null) {
    		criteria +=sep+" ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName())+") ";
    		sep=" AND ";
    	}
    	criteria +=sep+" ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)";
    	criteria +=sep+" OpManagerObject.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true')";
    	if(endpointDisplayName!=null && !endpointDisplayName.isEmpty()) {
    		// On PostgreSQL, ilike makes the match ignore case. A search for core becomes
    		// DISPLAYNAME ilike '%core%'.
    		String like = isPgsql ? "ilike" : "like";
    		criteria+=sep+" ManagedObject.DISPLAYNAME "+like+" '%"+endpointDisplayName.replace("'", "''")+"%'";
    	}
    	if(customerIds!=null && !customerIds.isEmpty()) {
    		criteria+=sep+" CustomerInfo.CUSTOMERID in ("+toSqlList(customerIds)+")";
    	}
    	return getDeviceList(criteria);
    }
    
    /**
     * Same criteria as getManagedDevices, except that only objects with an APDetails row marked
     * ADVANCEMONITORING='true' are kept.
     */
    public List getManagedAccessPoints(String endpointDisplayName, String customerIds) {
    	String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
    	String sep="AND";
    	if(util.getUserName()!=null) {
    		criteria +=sep+" ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName())+") ";
    		sep=" AND ";
    	}
    	criteria +=sep+" ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)";
    	criteria +=sep+" OpManagerObject.NAME in (select NAME from APDetails where ADVANCEMONITORING='true')";
    	if(endpointDisplayName!=null && !endpointDisplayName.isEmpty()) {
    		String like = isPgsql ? "ilike" : "like";
    		criteria+=sep+" ManagedObject.DISPLAYNAME "+like+" '%"+endpointDisplayName.replace("'", "''")+"%'";
    	}
    	if(customerIds!=null && !customerIds.isEmpty()) {
    		criteria+=sep+" CustomerInfo.CUSTOMERID in ("+toSqlList(customerIds)+")";
    	}
    	return getDeviceList(criteria);
    }

    /**
     * The inner joins to Node and CustomerInfo drop objects that lack a Node row or a matching
     * customer. The left join to VENDORDETAILS filters nothing. A null criteria gives an
     * unfiltered list. Rows are sorted by display name.
     */
    private List getDeviceList(String criteria) {
    	List<Map> toRet=new ArrayList<>();
    	StringBuffer sb=new StringBuffer("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,CustomerInfo.CUSTOMERNAME,CustomerInfo.CUSTOMERID from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME inner join CustomerInfo on ManagedObject.SITEID =CustomerInfo.CUSTOMERID");
    	if(criteria!=null) {
    		sb.append(" where ").append(criteria);
    	}
    	sb.append(" order by DISPLAYNAME");   
        try (ResultSet rs= NmsUtil.relapi.query(sb.toString())){  
        	while (rs.next()) {
        		Map map = new HashMap<>();
        		map.put("name", rs.getString(1));
        		map.put("displayName", rs.getString(2));
        		map.put("customerName", rs.getString(3));
        		map.put("customerId", rs.getLong(4));
        	    toRet.add(map);
        	}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return toRet;
    }

    /**
     * Storage arrays are OpManagerObject rows with category RAID or TapeLibrary. The customer is
     * found through CustomerToRegionalServerMap on the object's PROBEID, not on SITEID. The user
     * filter fragment sits between the joins and the WHERE.
     */
    private List getStorageManagedDevice(String endpointDisplayName, String customerIds){
    	List<Map> list = new ArrayList<>();
    	StringBuffer qry = new StringBuffer("select mo.name,mo.DISPLAYNAME,ci.customername,ci.CUSTOMERID from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID");
    	qry.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", APIUtil.getInstance().getUserName()));
    	qry.append(" where oo.CATEGORY in ('RAID','TapeLibrary') ");
    	if(endpointDisplayName!=null && !endpointDisplayName.isEmpty()) {
    		String like = isPgsql ? "ilike" : "like";
    		qry.append(" AND mo.DISPLAYNAME ").append(like).append(" '%").append(endpointDisplayName.replace("'", "''")).append("%'");
		}
    	if (customerIds != null && !customerIds.isEmpty()) {
    		qry.append(" AND ci.CUSTOMERID in (").append(toSqlList(customerIds)).append(")");
		}
    	qry.append(" AND mo.MOID not in (select MOID from ManagedObjectStateSync)");
    	try (ResultSet rs= NmsUtil.relapi.query(qry.toString())){
    		while(rs.next()) {
    			Map map = new HashMap<>();
    			String name = rs.getString(1);
    			map.put("name", name);
    			map.put("displayName", rs.getString(2));
    			map.put("customerName", rs.getString(3));
    			map.put("customerId", rs.getLong(4));
    			// Runs a separate getDiskCount query for each storage row.
    			map.put("diskCount", getDiskCount(name));
    			list.add(map);
    			
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return list;
    } 
    
    /**
     * Counts disks that are managed, or unmanaged with STATE 5, and have the given storage as
     * PARENTKEY. Returns 0 on a query failure.
     */
    private int getDiskCount(String storageName) {
    	String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.PARENTKEY='"+storageName.replace("'", "''")+"' and mo.TYPE='DISK'";
    	try (
    		ResultSet rs = NmsUtil.relapi.query(qry);
    		)
    	{
    		while(rs.next()) {
    			return rs.getInt(1);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return 0;
		}
    
    /**
     * term starts as " where " and becomes " AND " after the first filter, so the clauses join
     * correctly in any combination. With both filters the query ends in where COLLECTORNAME ilike
     * '%x%' AND ci.customerid in ('1') AND mo.MOID not in (...). With neither, it ends in where
     * mo.MOID not in (...).
     */
    public List getAllActiveMonitorNames(String endpointDisplayName, String customerIds) {
    	List list = new ArrayList<>();
    	String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
    	String qry = "select PROBE_ID, COLLECTORNAME, ci.customername, ci.customerid from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true' inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID ";
    	String term = " where ";
    	if(endpointDisplayName!=null && !endpointDisplayName.isEmpty()) {
    		String like = isPgsql ? "ilike" : "like";
    		qry += term + " COLLECTORNAME "+like+" '%"+endpointDisplayName.replace("'", "''")+"%'";
    		term = " AND ";
    	}
    	if (customerIds != null && !customerIds.isEmpty()) {
    		qry += term + " ci.customerid in ("+toSqlList(customerIds)+")";
    		term = " AND ";
		}
    	qry += term + " mo.MOID not in (select MOID from ManagedObjectStateSync)";
    	try (
    		ResultSet rs = NmsUtil.relapi.query(qry);
    		)
    	{
    		while(rs.next()) {
    			Map map = new HashMap<>();
    			map.put("probeId", rs.getLong(1));
    			map.put("monitorName",rs.getString(2));
    			map.put("customerName", rs.getString(3));
    			map.put("customerId", rs.getLong(4));
    			list.add(map);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return list;
    }
    
    /**
     * True only for MANAGED='true', unlike the counts, which also accept unmanaged objects with
     * STATE 5. A query failure yields false.
     */
    public boolean isDeviceManaged(String deviceName) {
    	boolean isManaged = false;
    	SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
    	sq.addSelectColumn(new Column("ManagedObject", "*"));
    	Criteria crit = new Criteria( new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL)
    			.and(new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL);
    	sq.setCriteria(crit);
    	try {
    		DataObject dataObject = DataAccess.get(sq);
    		if(dataObject.size("ManagedObject")>0) {
    			isManaged = true;
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return isManaged;
    }
    
    /**
     * If several rows match, the last one wins. A null SITEID turns into the text "null", whose
     * parse failure is caught, so siteID keeps its earlier value, which may be null.
     */
    public Long getSiteIdOfManagedDevice(String deviceName) {
    	Long siteID = null;
    	SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
    	sq.addSelectColumn(new Column("ManagedObject", "*"));
    	Criteria crit = new Criteria( new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL)
    			.and(new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL);
    	sq.setCriteria(crit);
    	try {
    		DataObject dataObject = DataAccess.get(sq);
    		Iterator itr = dataObject.getRows("ManagedObject");
    		while(itr.hasNext()) {
    			Row row = (Row)itr.next();
    			String val = String.valueOf(row.get("SITEID"));
    			if(val != null) {
    				siteID = Long.valueOf(val);
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return siteID;
    }
    
    /**
     * Asks the "DC" product's GET_USAGE_STATUS API. An empty or non-JSON response, or an empty
     * object, means false. A missing or non-boolean flag makes getBoolean throw. That exception,
     * like any REST failure, falls back to the local check.
     */
    public boolean isLicenseLimitReached() {
    	String productName = "DC";
    	try {
    		Long productId = productTagNameToId.get(productName);
    		RestAPI restAPI = new RestAPI();
    		Properties reqParams = new Properties();
    		
        	Long apiId = RestAPIUtil.getAPIId(productId, "GET_USAGE_STATUS");
        	Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

        	Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
        
        	if(responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
        		return false;
        	}
        	JSONObject jsonObject = (JSONObject) responseJSON;
        	if(jsonObject.length() == 0) {
        		return false;
        	}
        	Boolean limitReached = jsonObject.getBoolean("isOPMEndpointsLicenseLimitReached");
        	if(limitReached == null){
        		return false;
        	}
        	return limitReached;
    	}catch(Exception e) {
    		return checkLicenseLimitReached();
    	}
    }
    
    /**
     * Same flow as isLicenseLimitReached but reads isOPMEndpointLimitExceeded. On failure it falls
     * back to the strict greater-than check.
     */
    public boolean isLicenseLimitExceeded() {
    	String productName = "DC";
    	try {
    		Long productId = productTagNameToId.get(productName);
    		RestAPI restAPI = new RestAPI();
    		Properties reqParams = new Properties();
    		
        	Long apiId = RestAPIUtil.getAPIId(productId, "GET_USAGE_STATUS");
        	Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

        	Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
        
        	if(responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
        		return false;
        	}
        	JSONObject jsonObject = (JSONObject) responseJSON;
        	if(jsonObject.length() == 0) {
        		return false;
        	}
        	Boolean limitExceeded = jsonObject.getBoolean("isOPMEndpointLimitExceeded");
        	if(limitExceeded == null){
        		return false;
        	}
        	return limitExceeded;
    	}catch(Exception e) {
    		return checkLicenseLimitExceeded();
    	}
    }
    
    public void updateManagedEndpointsCount(int managedStatus, Long siteID) {
    	updateManagedEndpointsCount(managedStatus, siteID, null);
    }
    
    /**
     * Reports a single endpoint.
     */
    public void updateManagedEndpointsCount(int managedStatus, Long siteID, Long moid) {
    	updateManagedEndpointsCount(1, managedStatus, siteID, moid);
    }
    
    /**
     * If a MOID is given, managedStatus is not 1, and the MOID is in moStateSync, the entry is
     * removed and nothing is sent. Each waiting entry skips one report this way. Only the
     * in-memory entry is removed; the table row stays.
     */
    public void updateManagedEndpointsCount(int count, int managedStatus, Long siteID, Long moid) {
    	String productName = "DC";
    	try {
    		if(moid != null && managedStatus != 1 && moStateSync.containsKey(moid)) {
    			moStateSync.remove(moid);
    			return;
    		}
    		String customerName = (String) customerIDvsName.get(siteID);
    		Long productId = productTagNameToId.get(productName);
    		RestAPI restAPI = new RestAPI();
    		Properties reqParams = new Properties();
    		JSONArray countDetails = new JSONArray();
			JSONObject mJson = new JSONObject();
    		mJson.put("customerName", customerName);
    		mJson.put("endpointsCount", count);
			// countDetails holds the JSON object as a string, for example
			// ["{\"customerName\":\"SiteA\",\"endpointsCount\":3}"].
			countDetails.put(mJson.toString());

			reqParams.put("productTag", "OpManager");
			// Properties is a Hashtable of objects, so the Integer status and the JSONArray are
			// stored as they are, not as strings.
			reqParams.put("managedStatus", managedStatus);
			reqParams.put("countDetails", countDetails);
			Long apiId = RestAPIUtil.getAPIId(productId,"UPDATE_MANAGED_ENDPOINTS_COUNT");

			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

			restAPI.execute(productId, apiId, reqParams, headerProps, true, false);
    		}catch(Exception e) {
        		e.printStackTrace();
        	}
    }
    
    /**
     * Keeps the remote count only in the dcEndpointsCount field. An empty or non-JSON reply
     * returns early. A missing or non-integer key makes getInt throw, and the catch keeps the
     * previous value.
     */
    public void persistDCEndpointsCount() {
    	String productName = "DC";
		Long productId = productTagNameToId.get(productName);
		try {
			RestAPI restAPI = new RestAPI();
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_USAGE_STATUS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			if(responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
        		return;
        	}
			JSONObject jsonObject = (JSONObject) responseJSON;
        	if(jsonObject.length() == 0) {
        		return;
        	}
        	Integer count = jsonObject.getInt("managedDCEndpointsCount");
        	if(count != null) {
        		dcEndpointsCount = count;
        	}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
    
    /**
     * Reached means total at or above the licensed number. With 100 licensed, 70 local and 30
     * remote, 100 >= 100 is true, while checkLicenseLimitExceeded gives false. A missing setting
     * or "unlimited" in any case gives false. Any other non-numeric value makes parseInt throw to
     * the caller.
     */
    private boolean checkLicenseLimitReached() {
    	Integer opmEndpointsCount = getManagedEndpointsCount();
    	Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
    	Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
    	if(props != null) {
    		String numOfEndpoints = props.getProperty("NumberOfEndpoint");
    		if(numOfEndpoints != null && !numOfEndpoints.equalsIgnoreCase("unlimited")) {
    			Integer licensedCount = Integer.parseInt(numOfEndpoints);
    			if(totalEndpoints >= licensedCount) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public boolean checkLicenseLimitExceeded() {
    	Integer opmEndpointsCount = getManagedEndpointsCount();
    	Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
    	Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
    	if(props != null) {
    		String numOfEndpoints = props.getProperty("NumberOfEndpoint");
    		if(numOfEndpoints != null && !numOfEndpoints.equalsIgnoreCase("unlimited")) {
    			Integer licensedCount = Integer.parseInt(numOfEndpoints);
    			if(totalEndpoints > licensedCount) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Returns the MARKED_STATE of the first waiting row for the named object. It returns 0 when no
     * row exists, the value is null, or the query fails.
     */
    public int getDeviceMarkedState(String deviceName) {
    	Integer state = 0;
    	SelectQuery sq = new SelectQueryImpl(new Table("ManagedObjectStateSync"));
    	sq.addSelectColumn(new Column("ManagedObjectStateSync", "*"));
    	sq.addJoin(new Join("ManagedObjectStateSync", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
    	Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
    	sq.setCriteria(crit);
    	try {
    		DataObject dataObject = DataAccess.get(sq);
    		Iterator itr = dataObject.getRows("ManagedObjectStateSync");
    		if(itr.hasNext()) {
    			Row row = (Row) itr.next();
    			state = (Integer) row.get("MARKED_STATE");
    			if(state == null) {
    				return 0;
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return state;
    }
    
    /**
     * customerEndpoints maps a customer id to optional "device" and "ipsla" lists. For each
     * customer, the request's device and ipsla parameters are overwritten with that customer's own
     * lists, or with empty strings, before dispatch with that customer's probe name. A later
     * dispatch therefore never sees an earlier customer's values.
     */
    public void handleEndpointDeletion(Map<Long, HashMap> customerEndpoints, HttpServletRequest request, HttpServletResponse response) {
    	String devices = new String(), ipslas = new String();
    	// Reloads the customer-to-probe map first, so customers added since the last load resolve
    	// to their probe names.
    	MSPUtil.getInstance().loadCustomerVsProbeName();
    	for(Map.Entry<Long,HashMap> entry : customerEndpoints.entrySet()) {
    		Long id = entry.getKey();
    		String probeName = MSPUtil.getInstance().customerVsProbeMap.get(id);
    		HashMap<String, List> endpoints = entry.getValue();
    		String ipsla = new String(), device = new String();
    		if(endpoints.containsKey("ipsla")) {
        		List ipslaMonitors = endpoints.get("ipsla");
        		ipsla = listToCommaSepString(ipslaMonitors);
        	}
    		if(endpoints.containsKey("device")) {
        		List devicesList = endpoints.get("device");
        		device = listToCommaSepString(devicesList);
    		}
    		// Each part is added with a leading comma that is cut after the loop. Customer 1 with
    		// devices a and b, and customer 2 with monitor 7, give devices "a,b" and ipslas "7".
    		if(device.length() > 0) {
    			devices += ","+device;
    		}
    		if(ipsla.length() > 0) {
    			ipslas += ","+ipsla;
    		}
    		request.getParameterMap().put("device", new String[] {device});
    		request.getParameterMap().put("ipsla", new String[] {ipsla});
    		MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, false);
    	}
    	if(!devices.isEmpty()) {
    		devices = devices.substring(1);
    	}
    	if(!ipslas.isEmpty()) {
    		ipslas = ipslas.substring(1);
    	}
    	// Marking runs once, after the loop, for all customers together.
    	markForDeletion(devices,ipslas);
    }
    
    /**
     * Writes one row per MOID with MARKED_STATE 2 in a single DataAccess.add. Entries go into
     * moStateSync as each row is built, so a failed add leaves them in memory anyway.
     */
    private void markForDeletion(String device, String ipsla) {
    	List moids = getMOIDs(device,ipsla);
    	try {
    		DataObject dataObject = new WritableDataObject();
			for(int i=0; i<moids.size();i++) {
	    		Row row = new Row("ManagedObjectStateSync");
				row.set("MOID", moids.get(i));
				row.set("MARKED_STATE", 2);
				dataObject.addRow(row);
				moStateSync.put(moids.get(i), 2);
	    	}
			DataAccess.add(dataObject);
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Device names are matched directly. IP SLA values are PROBE_IDs, matched through their
     * 'IpSla_<id>' object, which must be managed. Both queries leave out MOIDs already marked 2,
     * so a repeated deletion adds no second row for the same MOID. An empty string skips its
     * query.
     */
    private List getMOIDs(String device, String ipsla) {
    	List moids = new ArrayList<>();
    	if(device.length() > 0) {
    		String qry = "SELECT mo.MOID from ManagedObject mo WHERE mo.NAME in ("+toSqlList(device)+") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
    		try {
    			try( ResultSet rs=NmsUtil.relapi.query(qry)) {
					while (rs.next())
					{
					   moids.add(rs.getLong(1));
					}
    			} 
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	if(ipsla.length() > 0) {
    		String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
    		String qry = "select mo.MOID from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true' WHERE pb.PROBE_ID in ("+toSqlList(ipsla)+") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
    		try {
    			try( ResultSet rs=NmsUtil.relapi.query(qry)) {
					while (rs.next())
					{
					   moids.add(rs.getLong(1));
					}
    			} 
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return moids;
    }
    
    /**
     * Joins elements with commas through their string form, so [a, b] gives "a,b" and an empty
     * list gives "". An element that itself holds a comma is later split into two names by
     * toSqlList.
     */
    private String listToCommaSepString (List mList) {
    	String str = new String();
    	int size = mList.size();
    	for(int i=0;i<size;i++) {
    		str += ","+mList.get(i);
    	}
    	if(str.length() > 0) {
    		str = str.substring(1);
    	}
    	return str;
    }
    
    /**
     * Splits on commas, quotes each part and doubles its single quotes. "1,2" becomes '1','2',
     * "o'x" becomes 'o''x', and "1, 2" keeps the space as '1',' 2'. An empty string gives one
     * empty literal, ''.
     */
    private static String toSqlList(String values) {
    	StringBuilder sb = new StringBuilder();
    	for(String value : values.split(",")) {
    		if(sb.length() > 0) {
    			sb.append(',');
    		}
    		sb.append('\'').append(value.replace("'", "''")).append('\'');
    	}
    	return sb.toString();
    }
    
    /**
     * searchKey and searchValue are parallel comma lists, so a key needs a value at the same
     * index. With no customerID the literal null goes into SITEID in (null), which matches no
     * rows. The type is taken from the first endpointType key, in lower case.
     */
    public List listElements(Properties filter) {
    	String searchKey = filter.getProperty("searchKey");
    	String searchValue = filter.getProperty("searchValue");
    	String customerIdValue = filter.getProperty("customerID");
    	String customerId = customerIdValue == null ? "null" : toSqlList(customerIdValue);
    	String type=null;
    	String[] keys=null;
    	String[] values=null;
    	
    	if(searchKey!=null) {
    		keys = searchKey.split(",");
    		values = searchValue.split(",");
    		
    		for(int i=0;i<keys.length;i++) {
    			if(keys[i].equals("endpointType")) {
    				type=values[i].toLowerCase();
    				break;
    			}
    		}
    	}
    	
    	String query=new String();
    	
    	// Parts are chosen by substring. "de" selects only devices, "s" selects disk, accesspoint
    	// and ipsla, "i" selects all four, and an empty value selects all. A value matching no
    	// label leaves the query empty, and an empty list is returned.
    	if(type==null || "disk".contains(type)) {
    		// The probe name comes from the Region object whose MOID equals the endpoint's
    		// PROBEID. These listings do not leave out waiting MOIDs.
    		query=query+"(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'Disk' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID and mo.TYPE='DISK' WHERE mo.SITEID in ("+customerId+") and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
    	}
    	if(type==null || "accesspoint".contains(type)) {
    		if(!query.isEmpty()) {
    			query=query+" UNION ALL ";
    		}
    		query=query+"(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'AccessPoint' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE mo.SITEID in ("+customerId+") and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
    	}
    	if(type==null || "device".contains(type)) {
    		if(!query.isEmpty()) {
    			query=query+" UNION ALL ";
    		}
    		query=query+"(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'Device' as endpointType, mo.PARENTKEY from  ManagedObject mo inner join (select moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE mo.SITEID in ("+customerId+") and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
    	}
    	if(type==null || "ipsla".contains(type)) {
    		if(!query.isEmpty()) {
    			query=query+" UNION ALL ";
    		}
    		String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
    		query=query+"(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, 'IPSLA' as endpointType, mo.PARENTKEY from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME="+ concat+ " inner join (select moid as probeMoid, name as ProbeName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID WHERE mo.SITEID in ("+customerId+") and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
    	}
    	return listElements(query, keys, values);
    }
       
    /**
     * Wraps the parts and adds the parent's display name through a correlated subquery. Each key
     * other than status and endpointType becomes a substring filter on a temp column. Keys with
     * characters outside \w are skipped, because the key goes into the SQL unquoted. An unknown
     * column makes the query fail, and the catch returns an empty list.
     */
    private List listElements(String query, String[] keys, String[] values) {
    	List toRet = new ArrayList<>();
    	if(!query.isEmpty()) {
    		String status=null;
    		query="SELECT temp.STATUS, temp.DISPLAYNAME, temp.ProbeName, temp.endpointType, (select mob.DISPLAYNAME from ManagedObject mob where mob.NAME=temp.PARENTKEY) as dispName from ("+query+") as temp";
    		
    		if(keys!=null) {
    			String condition = " WHERE ";
    			String like = isPgsql ? " ilike " : " like ";
    			String whereClause = new String();
    			for(int i=0;i<keys.length;i++) {
    				String key=keys[i];
    				String value = values[i];
    				switch(key) {
	        			// status falls through to the endpointType break. It is left out of the
	        			// SQL and applied in Java after the severity name is known.
	        			case "status":
	        				status=value.toLowerCase();
	    				case "endpointType":
	    					break;
	    				default:
	    					if(!key.matches("\\w+")) {
	    						break;
	    					}
	    					whereClause = whereClause+condition+"temp."+key+like+" '%"+value.replace("'", "''")+"%'";
	    					condition = " AND ";
    				}
    			}
    			query=query+whereClause;
    		}
    		
    		try (
             		ResultSet rs= NmsUtil.relapi.query(query);
             	) {
    			while (rs.next())
    			{
    				String severity = SeverityInfo.getInstance().getName(rs.getInt(1));
    				// The Unknown severity is shown as UnManaged. The status filter is a
    				// case-insensitive substring check on that final label, so "man" matches
    				// UnManaged.
    				if(severity.equals("Unknown")) {
    					severity="UnManaged";
    				}
    				if(status!=null && !severity.toLowerCase().contains(status)) {
    					continue;
    				}
    				HashMap map = new HashMap<>();
    				String endpointType=rs.getString(4);
    				String displayName=rs.getString(2);
    				// Column 5 is the parent's display name, so a disk named vol1 on parent srv
    				// shows as "vol1 (srv)". A missing parent gives "(null)".
    				if(endpointType.equals("Disk")) {
    					displayName = displayName + " ("+rs.getString(5)+")";
    				}
        			map.put("displayName",displayName);
        			map.put("probeName", rs.getString(3));
        			map.put("status", severity);
        			map.put("endpointType", endpointType);
        			toRet.add(map);
        		} 
             }catch(Exception e) {
     			e.printStackTrace();
         	}
    	}
    	return toRet;
    }
    
    /**
     * Reloads the customer-to-probe map on every call. True when the id has a non-null probe name.
     */
    public boolean isCustomerExists(Long id) {
    	MSPUtil.getInstance().loadCustomerVsProbeName();
    	if(MSPUtil.getInstance().customerVsProbeMap.get(id) != null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Counts disks under the named parent with the managed filter, whatever state is given, and
     * reports that count with the given state. A count of 0 sends nothing.
     */
    public void updateStorageCount(String moName, int state, Long siteID) {
    	int count = getStorageDiskCount(new String [] {moName});
    	if(count > 0) {
    		updateManagedEndpointsCount(count, state, siteID, null);
    	}
    }
    
    /**
     * Computed once. When more than one row matches, the last row's protocol and port are kept.
     */
    public Properties getDCServerPort() {
    	if(dcServerProps != null) {
    		return dcServerProps;
    	}
    	try {
    		dcServerProps = new Properties();
    		SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
    		sq.addSelectColumn(new Column("ADSProductDetails", "PRODUCT_ID"));
    		sq.addSelectColumn(new Column("ADSProductDetails", "PORT"));
    		sq.addSelectColumn(new Column("ADSProductDetails", "PROTOCOL"));
    		sq.addJoin(new Join("ADSProductDetails", "ADSProducts", new String[] {"PRODUCT_ID"},
    				new String[] {"PRODUCT_ID"}, Join.INNER_JOIN));
    		Criteria tagNameCriteria = new Criteria(new Column("ADSProducts", "TAG_NAME"), "DC", QueryConstants.EQUAL);
    		sq.setCriteria(tagNameCriteria);
    		DataObject dataObject = DataAccess.get(sq);
    		if (dataObject != null) {
				Iterator iterator = dataObject.getRows("ADSProductDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					dcServerProps.setProperty("protocol", row.get("PROTOCOL").toString());
					dcServerProps.setProperty("port", row.get("PORT").toString());
				}
			}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return dcServerProps;
    	
    }
    
    /**
     * Each call creates its own timer. It runs addOrUpdateRMMParams once after 5 minutes and then
     * cancels the timer, ending its thread.
     */
    public void syncDBIfRequired() {
        try {
			final Timer rmm_build_number_sync_scheduler = new Timer("RMM_DB_SYNC_SCHEDULER");
    		rmm_build_number_sync_scheduler.schedule(new TimerTask() {
				@Override
				public void run() {
					addOrUpdateRMMParams();
				    rmm_build_number_sync_scheduler.cancel();
				}
			}, 5*60*1000);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads the build number and probe download link from rmm-product.conf, then inserts or
     * updates the RmmParams row with that build number. It calls
     * DBSynchronizer.syncWithSubscribers after each write. An unchanged build number causes no
     * write and no sync. If the file cannot be read, nothing is stored or written.
     */
    public void addOrUpdateRMMParams() {
    		try {	
    			SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmParams"));
    			selectQuery.addSelectColumn(new Column("RmmParams","*"));
    			Criteria criteria = new Criteria(new Column("RmmParams","PARAM_NAME"), new String[]{"OpManager_RMM_FW_BUILDNUMBER"},8);
    			selectQuery.setCriteria(criteria);	
    			DataObject dObject = AdsCommonUtilExtn.getPersistence().get(selectQuery);
    			// CONF_ACTUALDIR is joined to "RMM" with no separator, so it must already end with
    			// one for this path to resolve.
    			String rmm_product = FileConstants.CONF_ACTUALDIR + "RMM" + File.separator + "rmm-product.conf";
        		Properties build_props = new Properties();
        		build_props.load(new FileReader(rmm_product));
        		String current_buildNumber = build_props.getProperty("rmm_fw_buildnumber");
        		rmmProbeExeLink = build_props.getProperty("probe_exe_download_link");
        		// Both fields are set from the file before the table is checked, so they change
        		// even if the later database write fails.
        		rmmBuildNumber = current_buildNumber;
    			if(dObject.isEmpty()) {
    				DataObject dataObject = AdsCommonUtilExtn.getPersistence().constructDataObject();
        			Row row = new Row("RmmParams");
        			long currentTime = System.currentTimeMillis();
        			row.set("PARAM_NAME", "OpManager_RMM_FW_BUILDNUMBER");
        			row.set("PARAM_VALUE", current_buildNumber);
        			row.set("MODIFIED_TIME", currentTime);
        			dataObject.addRow(row);
        			AdsCommonUtilExtn.getPersistence().add(dataObject);
        			DBSynchronizer.syncWithSubscribers();
    			}else {
    				Iterator itr = dObject.getRows("RmmParams");
    				while(itr.hasNext()) {
    					Row row = (Row)itr.next(); 
    					// String.valueOf makes a null PARAM_VALUE compare as the text "null"
    					// rather than throwing, so such a row is rewritten.
    					String buildNumber = String.valueOf(row.get("PARAM_VALUE"));
    					if(!buildNumber.equals(current_buildNumber)) {
    						long currentTime = System.currentTimeMillis();
    	    				row.set("PARAM_VALUE", current_buildNumber);
    	    				row.set("MODIFIED_TIME", currentTime);
    	    				dObject.updateRow(row);
    	    				// Writes the whole data object inside the loop, once for each row
    	    				// whose value differs.
    	    				AdsCommonUtilExtn.getPersistence().update(dObject);
    	    				DBSynchronizer.syncWithSubscribers();
    					}
    				}
    			}
    		}catch(Exception e) {
    			
    			e.printStackTrace();
    		}
    	
    }
    
	/**
	 * Null until addOrUpdateRMMParams has read the conf file, which happens at least 5 minutes
	 * after syncDBIfRequired is called.
	 */
	public String getRMMBuildNumber() {
		return rmmBuildNumber;
	}
	
	/**
	 * Null until addOrUpdateRMMParams has read the conf file. It is null too if the file has no
	 * probe_exe_download_link key.
	 */
	public String getRMMProbeExeLink() {
		return rmmProbeExeLink;
	}
}
