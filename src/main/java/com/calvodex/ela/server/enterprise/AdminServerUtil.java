/*
 * Keeps the admin server's registry of managed collectors: each one owns a block of one billion
 * IDs starting at its START_ID, and the class maps start IDs, CIDs, sequence IDs and cached
 * Collectors rows to one another. The singleton constructor reads the build number and the
 * persisted next-free start ID, then loads every mapped collector and, outside demo mode,
 * schedules syncing for it. enrollServerDetails either reuses a collector found by sequence ID, or
 * by host name for older servers, or hands out a fresh range, persists it and creates default
 * views. The lookup helpers then turn any device ID or user view back into its collector through
 * those maps.
 */
package com.calvodex.ela.server.enterprise;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.server.enterprise.dc.DCManager;
import com.calvodex.ela.server.enterprise.dc.DeleteCollectorDetails;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Singleton holding the in-memory collector maps; enrollServerDetails is synchronized, but the
 * other mutators and readers are not.
 */
public class AdminServerUtil {

	private static AdminServerUtil aUtil = null;
	/**
	 * Sequence ID to start ID, filled from the SEQUENCE_ID column and from enrollment; collectors
	 * without a sequence ID have no entry here.
	 */
	public Hashtable<String, Long> sequenceIDVsStartID = null;

	// Keeps track of the ranges assigned among the collectors
	private long startIDRange = 0;
	/**
	 * CID to the cached Collectors row; updateColumn and getIDRangeForCollector keep it in step
	 * with the database.
	 */
	private Hashtable idVsCollectorDetails = null;
	/**
	 * Start ID to CID, used by getCollectorID and to reject a requested start ID that another
	 * collector already owns.
	 */
	private Hashtable startIdVsCid = null;

	/**
	 * TABLE_NAME key of the CruncherState row whose CRUNCHER_POINTER stores startIDRange across
	 * restarts.
	 */
	private String dbKey = "Enterprise_StartID";
	/**
	 * Created only outside demo mode, so getFlowMap returns null in demo mode.
	 */
	private HashMap flowMap = null;
	private String adminBuild = null;
	private DCManager dataCollectionManager = null;
	/**
	 * False until setAdminProxyConfig is called, so the loadCollectors run inside the constructor
	 * never adds proxy exceptions; later reloads and new enrollments can.
	 */
	private boolean isAdminProxyConfig = false;
	/**
	 * Cached by getGuestID; static, so it is shared by every caller and survives reloadUserConfig,
	 * which only clears the attempt flag.
	 */
	private static Long guestUserID = null;
	private static boolean previouslyAttempted = false;

	private Long adminUserID = new Long(1); 
	private static boolean isDemo = false;

	/**
	 * Constructs a new AdminServerUtil object and initializes flowMap
	 * 
	 * @throws EnterpriseException
	 */
	private AdminServerUtil() throws EnterpriseException {
		// The maps must exist before loadCollectors fills them, even in demo mode.
		idVsCollectorDetails = new Hashtable();
		sequenceIDVsStartID = new Hashtable();
		startIdVsCid = new Hashtable();
		isDemo = Boolean.valueOf(System.getProperty("isDemo","false")).booleanValue();
		if(!isDemo){
			// DCManager is needed by loadCollectors and enrollment; demo mode leaves it null,
			// which is why every use of it is guarded by isDemo.
			dataCollectionManager = DCManager.getInstance();
			DeleteCollectorDetails.getInstance();
			HTTPUtil.getInstance();
			flowMap = new HashMap();
		}
		try {
			if(!isDemo){
				// findAdminBuild and initStartID run first, so adminBuild and startIDRange are
				// ready before any collector is loaded or enrolled.
				findAdminBuild();
				initStartID();
			}
			loadCollectors();
		} catch (EnterpriseException exp) {
			exp.printStackTrace();
			throw exp;
		}
	}

	/**
	 * Returns the only instance of this class
	 * 
	 * @return
	 * @throws EnterpriseException
	 */
	public synchronized static AdminServerUtil getInstance() throws EnterpriseException {
		// Lazy creation under the class lock; if the constructor throws, aUtil stays null and the
		// next call tries again.
		if (aUtil == null) {
			aUtil = new AdminServerUtil();
		}
		return aUtil;
	}

	public void shutDown() throws EnterpriseException {
		if(!isDemo)
			dataCollectionManager.shutdown();
	}

	private void initStartID() throws EnterpriseException {
		try {
			// Reads the persisted next-free start ID; the CruncherState row for dbKey must exist,
			// otherwise getFirstValue yields no value and the unboxing fails.
			SelectQueryImpl s = new SelectQueryImpl(new Table("CruncherState"));
			s.addSelectColumn(new Column("CruncherState", "*"));
			s.setCriteria(new Criteria(new Column("CruncherState", "TABLE_NAME"), dbKey, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(s);
			Long id = (Long) dobj.getFirstValue("CruncherState", "CRUNCHER_POINTER");
			startIDRange = id.longValue();
		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
			throw new EnterpriseException(dExp);
		}
	}

	private void loadCollectors() throws EnterpriseException {
		try {
			// The same CID column links Collectors to both joined tables.
			String[] jCols = { "CID" };

			SelectQueryImpl select = new SelectQueryImpl(new Table("Collectors"));
			select.addSelectColumn(new Column("Collectors", "*"));

			select.addSelectColumn(new Column("DataCollectionStatus", "*"));
			// Left join, so a collector without a DataCollectionStatus row is still loaded and
			// gets status -1 below.
			select.addJoin(new Join("Collectors", "DataCollectionStatus", jCols, jCols, Join.LEFT_JOIN));
			
			select.addSelectColumn(new Column("CollectorToURVMapping", "*"));
			// Inner join, so a collector without a CollectorToURVMapping row is not loaded into
			// any map.
			Join j = new Join("Collectors", "CollectorToURVMapping", jCols, jCols, Join.INNER_JOIN);
			select.addJoin(j);

			DataObject dobj = DataAccess.get(select);
			Iterator itr = dobj.getRows("Collectors");

			// adding collectorIDs to admin Server and initializing data
			// collection for these collectors
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				Long cID = (Long) r.get("CID");
				Long startID = (Long) r.get("START_ID");
				String hostName = (String) r.get("HOSTNAME");
				String sequenceID = (String) r.get("SEQUENCE_ID");

				// endID is computed but not used by the code below.
				long endID = startID.longValue() + 999999999;

				idVsCollectorDetails.put(cID, r);
				startIdVsCid.put(startID, cID);
				
				// Rows without SEQUENCE_ID are still cached by CID and start ID, but they can only
				// be found again through the host-name path in getStartIDForBackwardCompatibility.
				if(!Objects.isNull(sequenceID)){
					sequenceIDVsStartID.put(sequenceID,startID);
				}

				// Schedule syncing only for collectors whose collection status is neither 2 nor 4
				Row collectionStatusRow = dobj.getRow("DataCollectionStatus", r);
				// A missing status row maps to -1, which passes the check below, so such
				// collectors are scheduled.
				int status = (collectionStatusRow != null) ? ((Integer) collectionStatusRow.get("COLLECTION_STATUS")).intValue() : -1;
				if (status != 2
						&& status != 4 
						&& !isDemo) {
					// Collectors reached without a proxy are excluded from the admin proxy, but
					// only when the admin itself uses one.
					if (isAdminProxyConfig && !((Boolean) r.get("ISPROXYCONFIGURED")).booleanValue()) {
						HTTPUtil.getInstance().setDontProxyFor(hostName);
					}
					dataCollectionManager.addScheduleForSyncing(r);
				}
			}

		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
			throw new EnterpriseException("Problem while intializing Collectors", dExp);
		}
	}
	
	/**
	 * Binds a sequence ID to an existing collector the first time one is seen; a different stored
	 * value throws, so one CID can never carry two sequence IDs.
	 */
	private void checkAndFillSequenceIDInCollectors(String sequenceID, long collectorID) throws DistributedSystemException.DistributedException, DataAccessException, MetaDataException{
		Criteria collectorIDCriteria = new Criteria(new Column("Collectors", "CID"), collectorID, QueryConstants.EQUAL);
		String sequenceIDFromDB = (String) DBUtil.getRowFromTable("Collectors", collectorIDCriteria).get("SEQUENCE_ID");
		if(Objects.isNull(sequenceIDFromDB)){
			DBUtil.updateColumn("Collectors", collectorIDCriteria, "SEQUENCE_ID", sequenceID);
		}else if (!sequenceIDFromDB.equals(sequenceID)){
			throw new DistributedSystemException.DistributedException("Mismatch in sequence number encountered. Kindly check if the MS build is tampered");
		}
	}
	
	private Long getCompatibleStartID(String host, String hostIP, String sequenceID, String requestedStartID) throws DistributedSystemException.DistributedException, DataAccessException, MetaDataException, DistributedSystemException.ManagedServerNotFoundException, EnterpriseException{
		Long startIDFromCache = null;
		// A managed server that has no sequence ID yet sends this fixed marker instead, and it is
		// then matched by host name or IP.
		if(!sequenceID.equalsIgnoreCase("ELA_SEQUENCE_ID_DOES_NOT_EXIST_YET")){
			if(!requestedStartID.equalsIgnoreCase("false")){
				// Covers a server that already owns a range but is now reporting a new sequence
				// ID: the requested start ID identifies its CID, the sequence ID is written to
				// that row, and the maps are rebuilt so the lookup below finds it.
				if(!sequenceIDVsStartID.containsKey(sequenceID) && startIdVsCid.get(Long.parseLong(requestedStartID)) != null){
					long cid = (Long) startIdVsCid.get(Long.parseLong(requestedStartID));
					checkAndFillSequenceIDInCollectors(sequenceID, cid);
					reloadCollectorCacheData(cid);
				}
			}
			// Null here means the sequence ID is unknown and enrollServerDetails treats the call
			// as a fresh registration.
			startIDFromCache = sequenceIDVsStartID.get(sequenceID);
		}else {
			startIDFromCache = Long.valueOf(getStartIDForBackwardCompatibility(host, hostIP));
		}
		return startIDFromCache;
	}

	/*
	 * Purpose: To enroll the MS in the Admin Server database
	 */
	public synchronized long enrollServerDetails(String host, String hostIP, String webServerPort, String distrBuildNumber,
			String proxyConfig, String useHttps, Boolean isConverted, String requestedStartID, String sequenceID) throws EnterpriseException, DataAccessException, DistributedSystemException.DistributedException, DistributedSystemException.ManagedServerNotFoundException, MetaDataException {

		// The admin build string may carry a suffix after "_"; for example "12_5" gives "12",
		// which is compared numerically with the managed server's build.
		int endIndex = adminBuild.indexOf("_");
		endIndex = (endIndex >= 0) ? endIndex : adminBuild.length();
		String adminBuildNumber = adminBuild.substring(0, endIndex);
		Long startIDFromCache = null;
		boolean buildMatch = Integer.parseInt(adminBuildNumber) == Integer.parseInt(distrBuildNumber);
		
		// A non-null start ID means this server is already registered.
		startIDFromCache = getCompatibleStartID(host, hostIP, sequenceID, requestedStartID);
		
		if (!Objects.isNull(startIDFromCache)) {
			// Returns the DataCollectionStatus row for the collector; when it is null, the cached
			// start ID is returned without any of the updates below.
			Row row = getDataCollectionRow(sequenceID, startIDFromCache);
			if (row != null) {
				Long collectorID = (Long) row.get("CID");
				if (buildMatch) {
					int status = ((Integer) row.get("COLLECTION_STATUS")).intValue();
					// A collector stopped for build mismatch is restarted once the builds agree
					// again.
					if (status == DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH) {
						dataCollectionManager.restartCollectorTask(collectorID, true);
					}
				}
				if(isConverted != null) {
					boolean isConvDSInRow = ((Boolean) ((Row)this.idVsCollectorDetails.get(collectorID)).get("Converted")).booleanValue();
					// XOR is true only when the stored and reported Converted flags differ, so the
					// column is written only on change.
					if(isConvDSInRow ^ isConverted) {
						updateColumn(collectorID,"Converted", isConverted);
					}
				}
				if (requestedStartID != null && !requestedStartID.equals("false")) {
					Long registerStartID = Long.parseLong(requestedStartID);
					// A registered server may request a different range; it is moved only if no
					// other collector owns the requested start, and both maps are re-keyed so the
					// old start ID no longer resolves to this CID.
					if (!startIDFromCache.equals(registerStartID)) {
						if (startIdVsCid.containsKey(registerStartID)) {
							throw new EnterpriseException("ID Range already exist for some other host");
						}
						updateColumn(collectorID, "START_ID", registerStartID);
						startIdVsCid.remove(startIDFromCache);
						startIDFromCache = registerStartID;
						sequenceIDVsStartID.put(sequenceID, startIDFromCache);
						startIdVsCid.put(startIDFromCache, collectorID);
					}
				}
			}
			return startIDFromCache.longValue();
		}

		// No existing collector details found. Record details as a fresh
		// registration and assign
		// a range.
		long assignedStartID = startIDRange;
		long endId = startIDRange + 999999999;
		// A requested start ID that is already owned, or that does not parse, marks the request as
		// failed with -1, and an exception is raised after the pointer update.
		if (!requestedStartID.equals("null") && !requestedStartID.equals("false")) {
			try {
				if (startIdVsCid.containsKey(Long.parseLong(requestedStartID))) {
					assignedStartID = -1;
				} else {
					assignedStartID = Long.parseLong(requestedStartID);
					endId = assignedStartID + 999999999;
				}
			} catch (Exception e) {
				assignedStartID = -1;
			}
		}

		// The pointer only moves forward. For example, with startIDRange 3000000000 and no
		// request, the range 3000000000 to 3999999999 is assigned and the pointer becomes
		// 4000000000; a requested 1000000000 below the pointer leaves it at 3000000000.
		if (startIDRange <= assignedStartID) {
			startIDRange = endId + 1;
		}
		// updating Cruncher pointer
		updateStartIDInCruncherState(new Long(startIDRange));

		// Entry to Collectors table
		if (assignedStartID != -1 && endId != -1) {
			try {
				long collectorID = addCollectorCredentials(host, assignedStartID, webServerPort, buildMatch, proxyConfig, useHttps, isConverted, sequenceID);
				// changing the status to stopped
				DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.STOPPED, "Collector.Setting.Collection.Scheduled");
				startIdVsCid.put(new Long(assignedStartID), new Long(collectorID));
				sequenceIDVsStartID.put(sequenceID, assignedStartID);
				// One default view for every administrator-role user, plus one for the guest user
				// when that account exists.
				addDefaultViewForCollector(host, collectorID, true);
				if (getGuestID() != null)
					addDefaultViewForCollector(host, collectorID, getGuestID(), false);
			} catch (EnterpriseException dExp) {
				dExp.printStackTrace();
				throw dExp;
			}
		} else {
			throw new EnterpriseException("Error while registering");
		}

		return assignedStartID;
	}

	/**
	 * Both criteria compare HOSTNAME, once with the host name and once with the IP, and the first
	 * matching row wins; any failure is logged and null is returned.
	 */
	private String getStartIDForBackwardCompatibility(String host, String hostIP){
		String startID = null;
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
			selectQuery.addSelectColumn(Column.getColumn("Collectors", "START_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Collectors", "CID"));
			Criteria hostNameCriteria = new Criteria(new Column("Collectors", "HOSTNAME"), host, QueryConstants.EQUAL);
			Criteria hostIPCriteria = new Criteria(new Column("Collectors", "HOSTNAME"), hostIP, QueryConstants.EQUAL);
			selectQuery.setCriteria(hostNameCriteria.or(hostIPCriteria));
			DataObject collectorObject = DataAccess.get(selectQuery);
			startID = Long.toString(((Long)collectorObject.getFirstRow("Collectors").get("START_ID")).longValue());
		} catch (Exception e) {
			DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Exception while retrieving startID for backward compatibility " + e);
		}

		return startID;
	}

	/**
	 * This method is used to retrieve data collection row using sequenceID and startID.
	 * @param sequenceID of the collector.
	 * @param startID of the collector.
	 * @return DataCollectionStatus row containing collections status details.
	 */
	private Row getDataCollectionRow(String sequenceID, Long startID) {
		try {
			SelectQueryImpl select = new SelectQueryImpl(new Table("Collectors"));
			select.addSelectColumn(new Column("Collectors", "*"));
			select.addSelectColumn(new Column("DataCollectionStatus", "*"));
			select.addJoin(new Join("Collectors", "DataCollectionStatus", new String[] { "CID" }, new String[] { "CID" }, Join.LEFT_JOIN));
			Criteria crit1 = new Criteria(new Column("Collectors", "SEQUENCE_ID"), sequenceID, QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(new Column("Collectors", "START_ID"), startID, QueryConstants.EQUAL);
			Criteria crit = crit1.and(crit2);
			select.setCriteria(crit);
			DataObject dobj = DataAccess.get(select);
			// Returns the status row, which carries CID and COLLECTION_STATUS; it is null when the
			// collector has no status row or no collector matches both values.
			Row row = dobj.getRow("DataCollectionStatus");
			return row;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes startIDRange back under dbKey so that initStartID resumes from it after a restart.
	 */
	private void updateStartIDInCruncherState(Long id) throws EnterpriseException {
		try {
			UpdateQueryImpl u = new UpdateQueryImpl("CruncherState");
			u.setUpdateColumn("CRUNCHER_POINTER", id);
			u.setCriteria(new Criteria(new Column("CruncherState", "TABLE_NAME"), dbKey, QueryConstants.EQUAL));
			DataAccess.update(u);
		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
			throw new EnterpriseException("Problem while updating Enterprise StartID in DB", dExp);
		}
	}

	/**
	 * Persists a new Collectors row with fixed placeholder credentials and reads back the CID
	 * filled in by persistence; the parameter startIDRange shadows the field.
	 */
	private long addCollectorCredentials(String host, long startIDRange, String webServerPort, boolean buildMatch, String proxyConfig, String useHttps, Boolean isConverted, String sequenceID) throws EnterpriseException {
		try {
			Row r = new Row("Collectors");
			r.set("SEQUENCE_ID", sequenceID);
			r.set("HOSTNAME", host);
			r.set("DISPLAYNAME", host);
			r.set("START_ID", new Long(startIDRange));
			r.set("USERNAME", "admin");
			r.set("ACCESS_KEY", "admin");
			// webServerPort must be numeric; otherwise new Integer throws NumberFormatException,
			// which this catch does not handle.
			r.set("WEBSERVERPORT", new Integer(webServerPort));
			if (proxyConfig != null) {
				r.set("ISPROXYCONFIGURED", Boolean.valueOf(proxyConfig));
			}
			r.set("USEHTTPS", Boolean.valueOf(useHttps));
			if(isConverted != null) {
				r.set("Converted", isConverted);
			}
			DataObject dobj = DataAccess.constructDataObject();
			dobj.addRow(r);
			dobj = PersistenceDBUtil.getPersistence(new boolean[]{false}).add(dobj);
			Long collectorID = (Long) dobj.getFirstValue("Collectors", "CID");
			// The cached row is the unsaved instance built here, not the row returned by
			// persistence.
			idVsCollectorDetails.put(collectorID, r);
			// A matching build starts syncing right away; a mismatch is handed to DCManager
			// instead of being scheduled.
			if (buildMatch) {
				if (isAdminProxyConfig && !((Boolean) r.get("ISPROXYCONFIGURED")).booleanValue()) {
					HTTPUtil.getInstance().setDontProxyFor(host);
				}
				dataCollectionManager.addScheduleForSyncing(r);
			} else {
				dataCollectionManager.handleBuildMismatch(collectorID);
			}
			return collectorID.longValue();
		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
			throw new EnterpriseException("Problem while populating Collector details in DB", dExp);
		}
	}

	/**
	 * User ID 0 is the marker, checked by the overload, for "every administrator-role user".
	 */
	private void addDefaultViewForCollector(String host, long collectorID, boolean isAdmin) throws EnterpriseException {
		try {
			addDefaultViewForCollector(host, collectorID, new Long(0), isAdmin);
		} catch (EnterpriseException e) {
			e.printStackTrace();
			throw new EnterpriseException("Error: Unable to add default view ", e);
		}

	}

	private void addDefaultViewForCollector(String host, long collectorID, Long userID, boolean isAdmin) throws EnterpriseException {
		try {
			ArrayList userIDList = new ArrayList();
			// 0 expands to every USER_ID that holds the administrator role; any other value adds
			// only that user.
			if(userID.longValue()==0){
				DataObject dataObject=DataAccess.get("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), RoleInfoUtil.getAdministratorRoleId(), QueryConstants.EQUAL));
				Row row = null;
				Iterator it = dataObject.getRows("ADSTechnicianDelegatedRoles");
				while(it.hasNext()){
					row = (Row)it.next();
					userIDList.add(row.get("USER_ID"));
				}
			}else{
				userIDList.add(userID);
			}
			DataObject dataObject = new WritableDataObject();
			for(int i=0;i<userIDList.size();i++){
				Row userResourceView = new Row("UserResourceView");
				userResourceView.set("USER_ID", userIDList.get(i));
				userResourceView.set("VIEW_NAME", "All Devices");
				userResourceView.set("VIEW_RESOURCE", "1=1");
				// The new view's VIEW_ID is read back from the unsaved row and copied into
				// DEFAULT_VIEWID and the mapping row, so each user's view and its collector
				// mapping share one ID.
				userResourceView.set("DEFAULT_VIEWID", userResourceView.get("VIEW_ID"));
				Row collector2URV = new Row("CollectorToURVMapping");
				collector2URV.set("CID", new Long(collectorID));
				collector2URV.set("VIEW_ID", userResourceView.get("VIEW_ID"));
				collector2URV.set("DISPLAYNAME", host + "_DV");
				dataObject.addRow(userResourceView);
				dataObject.addRow(collector2URV);				
			}
			// All views and mappings are added in a single call.
			DataAccess.add(dataObject);
		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
			throw new EnterpriseException("Error: Unable to add default view ", dExp);
		}

	}

	public Long getCollectorID(Long id) {
		// Floors the ID to its billion-sized block; for example 2000000123 becomes 2000000000,
		// which is then looked up as a start ID. IDs inside a block whose start is not registered
		// give null.
		long rangeID = 1000000000;
		long startID = (id.longValue() / rangeID) * rangeID;
		if (startIdVsCid.containsKey(new Long(startID))) {
			return (Long) startIdVsCid.get(new Long(startID));
		}
		return null;
	}

	private boolean updateCredentials(long collectorId, String uName, String word) {
		if (uName == null || word == null)
			return false;

		// Only the word is written, to the ACCESSKEY column; uName is only checked for null.
		boolean toReturn = updateColumn(new Long(collectorId), "ACCESSKEY", word);

		return toReturn;
	}

	/**
	 * Updates the database first and then the cached row. A CID with no cached row makes row.set
	 * throw, which returns false after the database update has already run.
	 */
	private boolean updateColumn(Long collectorId, String columnName, Object columnValue) {
		boolean toReturn;
		try {
			UpdateQueryImpl updateSql = new UpdateQueryImpl("Collectors");
			Criteria crt = new Criteria(new Column("Collectors", "CID"), collectorId, QueryConstants.EQUAL);
			updateSql.setCriteria(crt);
			updateSql.setUpdateColumn(columnName, columnValue);
			DataAccess.update(updateSql);

			Row row = (Row) idVsCollectorDetails.get(collectorId);
			row.set(columnName, columnValue);
			idVsCollectorDetails.put(collectorId, row);

			toReturn = true;

		} catch (Exception exp) {
			toReturn = false;
			exp.printStackTrace();
		}
		return toReturn;
	}

	public Long[] getIDRangeForCollector(Long cid) {
		Long[] toReturn = null;
		try {
			// On a cache miss the row is read from the database and cached.
			Row collectorRow = (Row) idVsCollectorDetails.get(cid);
			if (collectorRow == null) {
				SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
				sql.addSelectColumn(new Column("Collectors", "*"));
				sql.setCriteria(new Criteria(new Column("Collectors", "CID"), cid, QueryConstants.EQUAL));
				DataObject dobj = DataAccess.get(sql);
				collectorRow = dobj.getFirstRow("Collectors");
				idVsCollectorDetails.put(cid, collectorRow);
			}
			toReturn = new Long[2];
			toReturn[0] = (Long) collectorRow.get("START_ID");
			// The range is inclusive; START_ID 3000000000 gives {3000000000, 3999999999}. If the
			// query fails, null is returned.
			toReturn[1] = (toReturn[0].longValue() + 999999999);

		} catch (DataAccessException exp) {
			exp.printStackTrace();
		}

		return (toReturn == null) ? null : toReturn;
	}

	public List<Long> getStarIDList() {
		// Returns a copy of the keys, so callers cannot change the map through it.
		return new ArrayList<Long>(startIdVsCid.keySet());
	}

	public DataObject getCollectorDO() {
		return getCollectorDO(null);
	}

	public DataObject getCollectorDO(String collectorSelected) {
		DataObject listOfCollectors = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			if (collectorSelected != null) {
				// collectorSelected must be a numeric CID; null selects every collector. The
				// result is sorted on CID and is null on a database error.
				Criteria crt = new Criteria(Column.getColumn("Collectors", "CID"), new Long(collectorSelected), QueryConstants.EQUAL);
				sql.setCriteria(crt);
			}
			sql.addSortColumn(new SortColumn("Collectors", "CID", true));
			listOfCollectors = DataAccess.get(sql);
		} catch (DataAccessException dExp) {
			dExp.printStackTrace();
		}
		return listOfCollectors;
	}

	public HashMap getFlowMap() {
		return flowMap;
	}

	private void findAdminBuild() {
		// The build number comes from troubleshooting/build.properties under the server.home
		// system property.
		String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try {
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
			// If the file cannot be read, adminBuild stays null, and the parsing in
			// enrollServerDetails then fails.
			adminBuild = (String) buildProp.get("buildnumber");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// fi is null when opening failed; the resulting exception is caught and printed.
				fi.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	public String getAdminBuildNumber() {
		return adminBuild;
	}

	public int getcollectorCountByStatus(boolean status) {
		int size = 0;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			sql.setCriteria(new Criteria(new Column("Collectors", "COLLECTOR_STATUS"), Boolean.valueOf(status),
					QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sql);
			// A negative size from DataObject is treated as zero, and any failure also yields 0.
			size = dobj.size("Collectors");
			if (size < 0) {
				size = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public boolean getCollectorStatus(Object cid) {
		boolean status = false;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(Column.getColumn("Collectors", "COLLECTOR_STATUS"));
			sql.addSelectColumn(Column.getColumn("Collectors", "CID"));
			sql.setCriteria(new Criteria(Column.getColumn("Collectors", "CID"), cid, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sql);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("Collectors");
				// COLLECTOR_STATUS is compared through its string form, so only a value reading
				// "true" in any case counts as true; an unknown CID gives false.
				status = row.get("COLLECTOR_STATUS").toString().equalsIgnoreCase("TRUE") ? true : false;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return status;
	}

	/**
	 * This is introduced for explicitly adding the website to proxy
	 * exceptionlist
	 * 
	 * @param config
	 *            whether the admin server is configured with a proxy
	 */
	public void setAdminProxyConfig(boolean config) {
		isAdminProxyConfig = config;
	}

	/**
	 * The CID must be cached, otherwise cRow is null and the next line throws. Removing from the
	 * values view drops the start-ID entry that points at this CID.
	 */
	public void clearCollectorCache(Long cid) {
		Row cRow = (Row) idVsCollectorDetails.get(cid);
		String sequenceID = (String)cRow.get("SEQUENCE_ID");
		// Check for startIDList
		startIdVsCid.values().remove(cid);
		idVsCollectorDetails.remove(cid);
		sequenceIDVsStartID.remove(sequenceID);
	}

	public boolean isCollectorAdded() {
		return idVsCollectorDetails.size() > 0;
	}
	
	@Deprecated
	public static Criteria getRangeCriteria(String strCID, String tableName, String columnName) {
		// An empty string becomes null, which makes the overload use the first collector returned
		// without any CID filter.
		Long cid = "".equals(strCID) ? null : new Long(strCID);
		return getRangeCriteria(cid, tableName, columnName);
	}

	@Deprecated
	public static Criteria getRangeCriteria(Long cid, String tableName, String columnName) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			if (cid != null) {
				sql.setCriteria(new Criteria(new Column("Collectors", "CID"), cid, QueryConstants.EQUAL));
			}
			DataObject dobj = DataAccess.get(sql);
			Row collectorRow = dobj.getFirstRow("Collectors");
			Long startId = (Long) collectorRow.get("START_ID");
			Long endId = new Long(startId.longValue() + 999999999);

			// The two criteria use operator codes 5 and 7 against the collector's start and end
			// IDs and are combined with AND; any failure returns null.
			Criteria startCrit = new Criteria(new Column(tableName, columnName), startId, 5);
			Criteria endCrit = new Criteria(new Column(tableName, columnName), endId, 7);
			return startCrit.and(endCrit);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Long getGuestID() {
		// The database is queried until one attempt succeeds; after that the cached value is
		// returned, and it stays null if there is no guest login.
		if (!previouslyAttempted) {
			try {
				SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
				sql.addSelectColumn(new Column("AaaLogin", "*"));
				sql.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), "guest", QueryConstants.EQUAL));
				DataObject dobj = DataAccess.get(sql);
				guestUserID = dobj.isEmpty() ? guestUserID : (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
				previouslyAttempted = true;
			} catch (DataAccessException dExp) {
				dExp.printStackTrace();
			}
		}
		return guestUserID;
	}

	public void reloadUserConfig() {
		// Forces the next getGuestID call to query again; the old guestUserID is kept if the query
		// finds no row.
		previouslyAttempted = false;
	}

	public Row getCollectorDetails(Long cid) {
		return (Row) idVsCollectorDetails.get(cid);
	}

	public int getCollectorCount() {
		return idVsCollectorDetails.size();
	}

	public String getSelectedViewDevice(String selectedViewDevice) {
		// Values are separated by "','" when that sequence occurs, otherwise by a plain comma, and
		// the same separator is used in the output.
		String delim = selectedViewDevice.indexOf("','") != -1 ? "','" : ",";
		String[] deviceArr = selectedViewDevice.split(delim);
		// The first device ID alone decides the collector; a device outside every registered range
		// gives null.
		Long deviceCID = this.getCollectorID(Long.parseLong(deviceArr[0]) );

		if(deviceCID == null) {
			return null;
		}
		Row cRow = (Row)this.idVsCollectorDetails.get(deviceCID);
		if(cRow == null){
			return selectedViewDevice;
		}
		// A cached row must carry a non-null Converted value, or the unboxing throws.
		boolean convCollector = ((Boolean)cRow.get("Converted")).booleanValue();
		// checks whether the given device in a DS which is already converted
		if (!convCollector) {
			return selectedViewDevice;
		}
		long startID = ((Long) cRow.get("START_ID")).longValue();
		StringBuffer finalViewDevices = new StringBuffer();
		for (int i = 0; i < deviceArr.length; i++) {
			long deviceVal = Long.parseLong(deviceArr[i]);
			String newVal = "";
			// Each ID is rebased against the collector's start. With START_ID 1000000000 the
			// cut-off is 1100000000: 1100000005 becomes "-5" and 1000000042 becomes "42".
			if (deviceVal > startID + (startID / 10)) {
				newVal = "-" + (deviceVal - (startID + (startID / 10)));
			} else {
				newVal = (deviceVal - startID) + "";
			}
			finalViewDevices.append(newVal);
			if (i < deviceArr.length - 1) {
				finalViewDevices.append(delim);
			}
		}
		return finalViewDevices.toString();
	}

	public String getCollectorTimeZone(Long collectorID) {
		try {
			// Returns the managed server's time zone in parentheses, or an empty string when no
			// properties exist for the CID.
			return ("(" + (ManagedServerProperties.getManagedServerProperties(collectorID)).getTimeZone() + ")");
		} catch (DistributedSystemException.ManagedServerNotFoundException e) {
			DistributedSystemProperties.LOGGER.log(Level.WARNING, "Exception while getting timezone from ManagedServerProperties : " + e.getMessage());
		}
		return "";
	}

	public Hashtable getCollectorRow() {
		// Returns the live cache, so changes made by callers change this class's state.
		return this.idVsCollectorDetails;
	}

	public String getCollectorName(Long userID) {
		String collector = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("UserResourceView"));
			sql.addSelectColumn(new Column("UserResourceView", "*"));
			sql.setCriteria(new Criteria(new Column("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sql);
			String resource = (String) dobj.getFirstValue("UserResourceView", "VIEW_RESOURCE");
			String[] res = ((resource == null) || "1=1".equals(resource) ? null : resource.split(","));
			// For a view with no resource or the "1=1" all-devices resource, unboxing the null
			// throws; the catch turns this into a null result.
			long rID = (res != null) ? Long.parseLong(res[0]) : (Long) null;

			// Only the first device of the view is used to find the collector.
			Long cId = this.getCollectorID(rID);
			Row row = this.getCollectorDetails(cId);
			collector = (String) row.get("DISPLAYNAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collector;
	}

	public String getUserSpecCollectorId(Long userID) {
		String collectorId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("UserResourceView"));
			sql.addSelectColumn(new Column("UserResourceView", "*"));
			sql.setCriteria(new Criteria(new Column("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sql);
			String resource = (String) dobj.getFirstValue("UserResourceView", "VIEW_RESOURCE");
			String[] res = ((resource == null) || "1=1".equals(resource) ? null : resource.split(","));
			Long rID = ((res != null) ? Long.valueOf(Long.parseLong(res[0])) : (Long)null );
			// Unlike getCollectorName, an all-devices or empty view returns null directly without
			// raising an exception.
			if (rID == null)
				return null;
			Long cId = this.getCollectorID(rID);
			Row row = this.getCollectorDetails(cId);
			// A device ID that maps to no cached collector makes row null; that exception is
			// caught and the result is null.
			collectorId = row.get("CID").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectorId;
	}

	public HashMap<Long, String> getCollectorIdToDisplayNameMap() {
		HashMap<Long, String> collectorToDisplayNameMap = new HashMap<Long, String>();
		// Builds a fresh map from CID to DISPLAYNAME using the cached rows at the time of the
		// call.
		Iterator<Map.Entry<Long, Row>> iterator = idVsCollectorDetails.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Row> cidToRowPair = iterator.next();
			collectorToDisplayNameMap.put(cidToRowPair.getKey(), (String)cidToRowPair.getValue().get("DISPLAYNAME"));
		}
		return collectorToDisplayNameMap;
	}
	
	public void reloadCollectorCacheData(long collectorID) throws EnterpriseException, DistributedSystemException.ManagedServerNotFoundException{
		// Re-reads every collector into the maps and schedules syncing again for the eligible
		// ones; existing entries are overwritten, not cleared.
		loadCollectors();
		// Reinitializes and then reads the managed server properties for this one collector; a CID
		// with no properties throws ManagedServerNotFoundException.
		ManagedServerProperties.reinitialize(Long.valueOf(collectorID));
		ManagedServerProperties.getManagedServerProperties(collectorID);
	}

}
