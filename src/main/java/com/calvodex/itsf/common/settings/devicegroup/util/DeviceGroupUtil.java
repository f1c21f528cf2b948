/*
 * Looks up device groups (HostGroup rows) and their device mappings (HostGroupMapping rows)
 * through the persistence layer, and returns them as DataObjects, ID arrays or JSON. Several
 * overloads narrow their inputs to a Criteria and hand it to one query method, so single IDs,
 * arrays and JSON arrays all reach the same join. The IDs of the built-in groups are resolved by
 * name once and kept in a shared map stored in CacheHandler under "GRPIDCACHE". The permission
 * checks compare requested group IDs against those built-in IDs, so each check can trigger a cache
 * read or a name lookup.
 */
package com.calvodex.itsf.common.settings.devicegroup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the group ID fields below mirror the cached values and are rewritten from
 * the cache on every getter call, so the cache, not the field, holds the lasting value.
 */
public class DeviceGroupUtil {	
	public static final long MANAGEDSERVER_INITIAL_CRUNCHER = 1000000000L;
	
	private static long windowsGroupID;
	private static long defaultGroupID;
	private static long unixGroupID;
	private static long windowsWKSGroupID;
	private static long defaultCloudAccountGroupID;
	private static long cloudProtectionGroupID;
	private static long defaultATAGroupID;
	
	private static final Logger LOGGER = Logger.getLogger(DeviceGroupUtil.class.getName());
    /**
     * Counts the mapping rows for the group, which is the number of devices assigned to it.
     */
    public static Object getDeviceCount(Object groupID) {
		
		Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping","GROUPID"), groupID, QueryConstants.EQUAL);
		return ImplProvider.getDBUtilImpl().getCountLong("HostGroupMapping", criteria);
		
	}
	
	/**
	 * Returns the ID of the first HostGroup row whose NAME matches; if no row matches or the read
	 * fails, it falls back to 1 instead of returning null.
	 */
	public static Long getDeviceGroupId(String groupName){
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("HostGroup","NAME"), groupName, QueryConstants.EQUAL,false);
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("HostGroup", criteria);
			if(!dataObject.isEmpty()){
				return (Long)dataObject.getFirstRow("HostGroup").get("ID");
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
		
		return 1l;
	}
	
	public static DataObject getGroupDO(Long groupID) throws DataAccessException{
		
		// Reads the HostGroup row alone, without its mappings.
		Criteria criteria = new Criteria(Column.getColumn("HostGroup","ID"), groupID, QueryConstants.EQUAL);
		return PersistenceHandler.getPersistenceLite().get("HostGroup", criteria);
	}
	
	public static DataObject getGroupMappingDO(Long groupID) throws DataAccessException, JSONException{
		
		return getGroupMappingDO(new Long[]{groupID},null);
	}
	
	public static DataObject getGroupMappingDO(Long[] groupID) throws DataAccessException, JSONException{
		
		return getGroupMappingDO(groupID,null);
	}
	
	public static DataObject getGroupMappingDO(Long groupID,Long[] deviceIDs) throws DataAccessException, JSONException{
		
		return getGroupMappingDO(new Long[]{groupID},deviceIDs);
	}
	
	
	/**
	 * The two conditions are joined with OR, so the result holds the requested groups plus every
	 * group that maps any of the given devices; with null or empty deviceIDs only the group
	 * condition applies.
	 */
	public static DataObject getGroupMappingDO(Long[] groupIDs,Long[] deviceIDs) throws DataAccessException, JSONException{
		
		Criteria criteria = new Criteria(Column.getColumn("HostGroup","ID"), groupIDs, QueryConstants.IN);
		
		if(deviceIDs != null && deviceIDs.length > 0)
				criteria = criteria.or( new Criteria(Column.getColumn("HostGroupMapping","HOSTID"), deviceIDs, QueryConstants.IN));
		
		return getGroupDetailedDO(criteria);
	}
	

	/**
	 * Builds one EQUAL condition per array element, chained with OR; an empty array makes get(0)
	 * throw JSONException, and elements are passed to the query without conversion.
	 */
	public static Long[] collectDeviceIDList(JSONArray groupID) throws DataAccessException, JSONException {
		
		Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"),
				groupID.get(0), QueryConstants.EQUAL);
		for (int index = 1; index < groupID.length(); index++) {

			criteria = criteria.or(
					new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groupID.get(index), QueryConstants.EQUAL));
		}
		
		return collectDeviceIDList(criteria);
	}

	public static Long[] collectDeviceIDList(Long groupID) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"),
				groupID, QueryConstants.EQUAL);
		return collectDeviceIDList(criteria);
	}
	
	public static Long[] collectDeviceIDList(Criteria criteria) throws DataAccessException {
		
		// Mapping rows are read directly, so the result holds one HOSTID per mapping row that
		// matched.
		DataObject dobj = PersistenceHandler.getPersistence().get("HostGroupMapping",criteria);
		return collectDeviceIDList(dobj);
	}
	
	/**
	 * Copies the HOSTID of each HostGroupMapping row in iteration order into an array sized to the
	 * row count; with no mapping rows it returns an empty array, never null.
	 */
	public static Long[] collectDeviceIDList(DataObject dobj) throws DataAccessException{
		
		if(dobj.size("HostGroupMapping")<=0)
			return new Long[0];
			
		Long[] deviceID = new Long[dobj.size("HostGroupMapping")];
		Iterator<?> deviceIDs = dobj.getRows("HostGroupMapping");

		int index = 0;
		while (deviceIDs.hasNext()) {
			Row row = (Row) deviceIDs.next();
			deviceID[index] = (Long)row.get("HOSTID");
			index++;
		}

		return deviceID;
	}
	
	/**
	 * Same pattern as the device variant, reading the ID column of HostGroup rows; returns an
	 * empty array rather than null when there are none.
	 */
	public static Long[] collectGroupIDList(DataObject dobj) throws DataAccessException {

		Long[] groupID = null;

		if (dobj.size("HostGroup") > 0) {
			groupID = new Long[dobj.size("HostGroup")];
			Iterator<?> deviceIDs = dobj.getRows("HostGroup");

			int index = 0;
			while (deviceIDs.hasNext()) {
				Row row = (Row) deviceIDs.next();
				groupID[index] = (Long) row.get("ID");
				index++;
			}
		} else {
			groupID = new Long[0];
		}

		return groupID;
	}
	
	/****** Collect group details fetch from the DataObject given ******/
	
	public static JSONObject collectGroupDetails(long groupID){
		
		return collectGroupDetails(groupID,false);
	}
	
	/**
	 * With isClientData the result carries up to 20 device display names under DEVICE_NAMES;
	 * otherwise up to 10 names under SAMPLE_DEVICE_NAME plus every mapped device ID as a string
	 * under TOTAL_DEVICE_LIST.
	 */
	public static JSONObject collectGroupDetails(long groupID,boolean isClientData){
		
		JSONObject groupDetails = new JSONObject();
		
		try{
			
			// The left joins in this query keep the group row even when it has no devices, so a
			// group without members still yields NAME and DESCRIPTION.
			DataObject dataObject = getDeviceGroupDetailsDO(groupID);
			Row row= dataObject.getFirstRow("HostGroup");
			groupDetails.put("NAME", row.get("NAME"));
            groupDetails.put("DESCRIPTION", row.get("DESCRIPTION"));
			if(isClientData){
				groupDetails.put("DEVICE_NAMES",getDeviceNameList(dataObject,20));
			}else {
				groupDetails.put("SAMPLE_DEVICE_NAME", getDeviceNameList(dataObject,10));
				JSONArray array = new JSONArray();
				Object[] devices = collectDeviceIDList(dataObject);
				for(Object deviceID :devices){
					array.put(deviceID.toString());
				}
				groupDetails.put("TOTAL_DEVICE_LIST", array);
			}
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE,exp.getMessage(),exp);
		}
		return groupDetails;
	}
	
	public static DataObject getGroupDetailedDO() throws DataAccessException {
		// A null Criteria places no condition on the query, so every group is returned with its
		// mappings.
		return getGroupDetailedDO((Criteria) null);
	}
	
	public static DataObject getGroupDetailedDO(Long[] groupID) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("HostGroup", "ID"), groupID, QueryConstants.IN);
		
		return getGroupDetailedDO(criteria);
	}
	
	public static Set<Long> getAllGroupsIDs() throws DataAccessException {

		Set<Long> groupIds = new HashSet<Long>();
		// Null criteria reads every HostGroup row; a Set is used so the result holds each ID once.
		DataObject dobj = PersistenceHandler.getPersistence().get("HostGroup", (Criteria) null);
		Iterator<?> itr = dobj.getRows("HostGroup");

		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			groupIds.add((Long) row.get("ID"));
		}

		return groupIds;
	}
	
	public static DataObject getGroupsDO(Long[] groupID) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("HostGroup", "ID"), groupID, QueryConstants.IN);
		
		return PersistenceHandler.getPersistence().get("HostGroup", criteria);
	}
	
	/**
	 * Joins HostGroup to HostGroupMapping on ID = GROUPID and selects all columns of both tables,
	 * so the returned DataObject carries group rows and mapping rows together; the criteria may
	 * reference columns of either table.
	 */
	public static DataObject getGroupDetailedDO(Criteria criteria) throws DataAccessException {
		
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
		Join join = new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[] { "ID" },
				new String[] { "GROUPID" }, 1);

		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(join);
		query.setCriteria(criteria);

		return PersistenceHandler.getPersistence().get(query);

	}
		
	/**
	 * Every built-in group getter follows this pattern: read the cache, treat 0 as not yet cached,
	 * then resolve the name through getDeviceGroupId and store the result.
	 */
	public static long getWindowsGroupID() {
		windowsGroupID = getFromCache("WindowsGroup");
		if(windowsGroupID == 0l) {
			windowsGroupID = getDeviceGroupId("WindowsGroup");
			addToCache(windowsGroupID, "WindowsGroup");
		}
		return windowsGroupID;
	}
	public static long getDefaultGroupID() {
		defaultGroupID = getFromCache("DefaultGroup");
		if(defaultGroupID == 0l) {
			defaultGroupID = getDeviceGroupId("DefaultGroup");
			addToCache(defaultGroupID, "DefaultGroup");			
		}
		return defaultGroupID;
	}
	public static long getUnixGroupID() {
		unixGroupID = getFromCache("UnixGroup");
		if(unixGroupID == 0l) {
			unixGroupID = getDeviceGroupId("UnixGroup");
			addToCache(unixGroupID, "UnixGroup");
		}
		return unixGroupID;
	}
	public static long getWindowsWKSGroupID() {
		windowsWKSGroupID = getFromCache("Windows Workstation");
		if(windowsWKSGroupID == 0l) {
			windowsWKSGroupID = getDeviceGroupId("Windows Workstation");
			addToCache(windowsWKSGroupID, "Windows Workstation");
		}
		return windowsWKSGroupID;
	}
	
	public static long getDefaultCloudAccountGroupID() {
		defaultCloudAccountGroupID = getFromCache("Cloud Account Group");
		if(defaultCloudAccountGroupID == 0l) {
			defaultCloudAccountGroupID = getDeviceGroupId("Cloud Account Group");
			addToCache(defaultCloudAccountGroupID, "Cloud Account Group");
		}
		return defaultCloudAccountGroupID;
	}
	
	public static long getCloudProtectionGroupID() {
		cloudProtectionGroupID = getFromCache("Cloud Protection Servers");
		if(cloudProtectionGroupID == 0l) {
			cloudProtectionGroupID = getDeviceGroupId("Cloud Protection Servers");
			addToCache(cloudProtectionGroupID, "Cloud Protection Servers");
		}
		return cloudProtectionGroupID;
	}
	
	public static long getDefaultThreatGroupID() {
		defaultATAGroupID = getFromCache("Threat Group");
		if(defaultATAGroupID == 0l) {
			defaultATAGroupID = getDeviceGroupId("Threat Group");
			addToCache(defaultATAGroupID, "Threat Group");
		}
		return defaultATAGroupID;
	}
	/**
	 * Returns 0 when the name is null, the map has not been created yet or the name is not in it;
	 * the getters rely on 0 to mean a miss.
	 */
	private static long getFromCache(String grpName) {
		if(grpName != null) {
			HashMap<String, Long> grpIdMap = (HashMap<String, Long>) CacheHandler.get("GRPIDCACHE");
			if(grpIdMap != null) {
				Long grpId = grpIdMap.get(grpName);
				if(grpId != null) return grpId;
			}
		}
		return 0l;
	}	
	
	/**
	 * Reads the shared map, creates it on first use, adds the entry and writes the whole map back
	 * under the same key, so it persists even when the map was newly created.
	 */
	private static void addToCache(Long grpId, String grpName) {
		if((grpId != null) && (grpName != null)) {
		 HashMap<String, Long> grpIdMap = (HashMap<String, Long>) CacheHandler.get("GRPIDCACHE");
		 if(grpIdMap == null)
			 grpIdMap = new HashMap<String, Long>();		 
		 grpIdMap.put(grpName, grpId);
		 CacheHandler.put("GRPIDCACHE", grpIdMap);
		}
	}
	/**
	 * The check is case-insensitive because os is upper-cased first, e.g. "Windows wks 10" goes to
	 * the workstation group and "Windows Server" to the Windows group; os must not be null.
	 */
	public static void setDeviceGroup(LogSourceInfo info, String os) {
		if (os.toUpperCase().contains("WKS")) {
			info.setLogsourceGroup(getWindowsWKSGroupID());
		} else {
			info.setLogsourceGroup(getWindowsGroupID());
		}
	}
	
	/**
	 * Renaming is refused for the built-in groups; the check itself is shared with deletion.
	 */
	public static boolean checkIsAllowedNameChangeAction(Long... groupIDs) {
		
		return checkToVerifyDefaultGroups(groupIDs);
	}
	
	/**
	 * Only the default group is refused here; groupID is unboxed for the comparison, so a null
	 * argument throws NullPointerException.
	 */
	public static boolean checkIsAllowedUpdateAction(Long groupID) {
		
		//Default group cannot be edited
		if (groupID == getDefaultGroupID()) {
			return false;
		}
		
		return true;
	}
	
	public static boolean checkIsAllowedDeleteAction(UserAccessResource userResource, Long... groupIDs) {
		
		// Users with full data access are limited only by the built-in group rule.
		if (userResource.checkItHasFullDataAccess()) {
			return checkToVerifyDefaultGroups(groupIDs);
		}
		
		Set<Long> currentGroups = userResource.getAllAllowedGroups();
		
		// A restricted user must keep at least one allowed group: with 3 allowed groups, a request
		// for 3 or more is rejected. Only the counts are compared, not which groups are named.
		if (currentGroups.size() <= groupIDs.length) {
			LOGGER.info("Invalid group delete request");
			return false;
		}
		
		return checkToVerifyDefaultGroups(groupIDs);
	}
	
	/**
	 * Removes from the request every group belonging to a view list that the request would fully
	 * cover. Example: a view list [5, 7] and a request [5, 7, 9] give 2 hits, equal to the list
	 * size, so 5 and 7 are dropped and [9] is returned.
	 */
	public static Long[] checkOtherUsersAndgetValidgroups(Map<Long, Map<Long, List<Long>>> userVsGroupMap, Long... requestedGroupIDs)  {
		
		// Copied into a LinkedList because the fixed-size list from Arrays.asList cannot support
		// removeAll.
		List<Long> requestedList = new LinkedList<Long>(Arrays.asList(requestedGroupIDs)); 

		try {
			HashSet<Long> restricted = new HashSet<Long>();
			Iterator<Long> itr = userVsGroupMap.keySet().iterator();

			while (itr.hasNext()) {
				Long loginID = itr.next();
				Map<Long, List<Long>> viewDetails = userVsGroupMap.get(loginID);

				Iterator<Long> viewItr = viewDetails.keySet().iterator();
				while (viewItr.hasNext()) {
					Long key = viewItr.next();
					List<Long> groupID = viewDetails.get(key);
					int totalHitcount = 0;
					for (int index = 0; index < requestedList.size(); index++) {
						Long entryFromrquestedList = requestedList.get(index);
						if (groupID.contains(entryFromrquestedList)) {
							totalHitcount++;
						}
					}

					// An empty view list also matches here, with 0 hits against size 0, but adds
					// nothing to the restricted set.
					if (totalHitcount == groupID.size()) {
						restricted.addAll(groupID);
					}
				}
			}

			requestedList.removeAll(restricted);
		}catch (Exception exp){
			LOGGER.log(Level.SEVERE, exp.getMessage(),exp);

		}
		
		return requestedList.toArray(new Long[requestedList.size()]);
	}
	
	/**
	 * Returns false as soon as any ID equals one of the seven built-in groups, true otherwise, and
	 * true for an empty argument list.
	 */
	public static boolean checkToVerifyDefaultGroups(Long... groupIDs) {
		
		for (Long groupID : groupIDs) {
			
			// Each Long is unboxed against the long getters, so the comparison is by value; a null
			// element throws NullPointerException.
			if (groupID == getDefaultGroupID() ||
					groupID == getUnixGroupID() || 
					groupID == getWindowsGroupID()||
					groupID == getWindowsWKSGroupID()||
					groupID == getDefaultCloudAccountGroupID() ||
					groupID == getCloudProtectionGroupID() ||
					groupID == getDefaultThreatGroupID()) {
				return false;
			}
		}
		
		return true;
	}
	
	/*
	 * It is using for excluding the default groups from the given group list. This
	 * function takes array of groupids and returns the array excluding the
	 * default groups.
	 */
	public static Long[] getDeletableGroups(Long[] groupIDs){
		
		// Kept IDs are packed at the front of an array as long as the input, so when some are
		// excluded the tail holds nulls, e.g. [defaultID, 50, 60] gives [50, 60, null]; only when
		// none are kept is a zero-length array returned.
		Long[] deleteableGroup = new Long[groupIDs.length];
		int index = 0;
		for(Long groupID : groupIDs){
			if(checkToVerifyDefaultGroups(groupID)){
				deleteableGroup[index] = groupID;
				index++;
			}
		}
		
		if(index == 0){
			deleteableGroup = new Long[0];
		}
		
		return deleteableGroup;
	}
	
	
	/**
	 * It is responsible to fetch the group having the groupID specified and the corresponding devices
	 * @param groupID value
	 * @return "HostGroup","HostGroupMapping","Hosts"
	 * @throws DataAccessException
	 */
	private static DataObject getDeviceGroupDetailsDO(long groupID) throws DataAccessException{
		
			// Selects every column of the group and its mappings but only HOST_ID and DISPLAY_NAME
			// of the devices; the result has the three tables HostGroup, HostGroupMapping and
			// Hosts.
			Table mapping = Table.getTable("HostGroupMapping");
			Table device = Table.getTable("Hosts");
			Table deviceGroup = Table.getTable("HostGroup");
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
			
			query.addSelectColumn(Column.getColumn("HostGroup", "*"));
			query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
			query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
			query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), groupID, QueryConstants.EQUAL));
			
			query.addJoin(new Join(deviceGroup, mapping, new String[] {"ID"},new String[] {"GROUPID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(mapping, device, new String[] {"HOSTID"},new String[] {"HOST_ID"}, Join.LEFT_JOIN));
			
			return PersistenceHandler.getPersistence().get(query);
	}
	
	/**
	 * Takes at most max display names from the Hosts rows in iteration order; a max of 0 or less
	 * gives an empty array, and read errors are logged and yield the names gathered so far.
	 */
	private static Object getDeviceNameList(DataObject dobj,int max){
		
		JSONArray array = new JSONArray();
		
		try{
			Iterator<?> itr = dobj.getRows("Hosts");
			
			while(itr.hasNext() && max>0){
				Row row =  (Row)itr.next();
				array.put(row.get("DISPLAY_NAME"));
				max--;
			}
			
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		
		return array;
	}
	
	/**
	 * getLong throws JSONException for an element that is not a number; the query then keeps only
	 * IDs that exist as HostGroup rows.
	 */
	public static Long[] getValidatedGroupIDs(JSONArray jsonArray) throws JSONException {
		
		Long[] groupIDs = new Long[jsonArray.length()];
		Long[] validGroupIDs = null;
		
		for (int index = 0; index < jsonArray.length(); index++) {
			groupIDs[index] = jsonArray.getLong(index);
		}
		
		try{
			Criteria crt = new Criteria(Column.getColumn("HostGroup", "ID"), groupIDs, QueryConstants.IN);
			DataObject obj = PersistenceHandler.getPersistence().get("HostGroup", crt);
			
			validGroupIDs = collectGroupIDList(obj);
		}catch(Exception e){
			LOGGER.info("Exception while validating group ids");
			LOGGER.log(Level.SEVERE, e.getMessage(),e);
		}
		
		return validGroupIDs;
	}
	
	public static Long[] getGroupIDs(Long[] deviceIDs) throws DataAccessException {

		SelectQuery sq = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
		// The inner join limits the result to mappings whose group row exists, and selecting both
		// tables lets the HostGroup IDs be read from the same DataObject.
		sq.addJoin(new Join("HostGroupMapping", "HostGroup", new String[] { "GROUPID" }, new String[] { "ID" },
				Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
		sq.addSelectColumn(Column.getColumn("HostGroup", "*"));

		Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), deviceIDs, QueryConstants.IN);
		sq.setCriteria(criteria);

		DataObject dObj = PersistenceHandler.getPersistence().get(sq);

		return ITSFDBUtil.collectIDListfromDO(dObj, "HostGroup", "ID");
	}
	
	/**
	 * IDs with no HostGroup row are simply absent from the returned map.
	 */
	public static Map<Long, String> getGroupName(Long[] groupId) throws DataAccessException{
		
		Map<Long, String> groupIdVsGroupName = new HashMap<Long, String>();
		Criteria criteria = new Criteria(Column.getColumn("HostGroup", "ID"), groupId, QueryConstants.IN);
		
		DataObject dataObject = PersistenceHandler.getPersistenceLite().get("HostGroup", criteria);
		
			if (! dataObject.isEmpty()) {
				Iterator<?> rows = dataObject.getRows("HostGroup");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					groupIdVsGroupName.put((Long) row.get("ID"), (String) row.get("NAME"));
				}
				
			}
		
			return groupIdVsGroupName;
	}

	/**
	 * Lists groups as title/value pairs, leaving out the two cloud groups; on an exception the
	 * entries built so far are returned.
	 */
	public static JSONArray getAllDeviceGroups() {
		JSONArray groupLists = new JSONArray();
		try {
			DataObject doo = DeviceGroupUtil.getGroupDetailedDO();
			if (doo != null && !doo.isEmpty()) {
				Iterator<Row> rowIterator = doo.getRows("HostGroup");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Long hostGroupId = (Long) row.get("ID");
					// The Long is unboxed against the cached long IDs, so this compares values,
					// not references.
					if (hostGroupId != DeviceGroupUtil.getCloudProtectionGroupID()
							&& hostGroupId != DeviceGroupUtil.getDefaultCloudAccountGroupID()) {
						JSONObject json = new JSONObject();
						json.put("title", row.get("NAME"));
						json.put("value", hostGroupId);
						groupLists.put(json);
					}
				}
			}
			return groupLists;
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting device groups", e);
		}
		return groupLists;
	}

	/**
	 * Collects the category names of every DeviceCategory constant whose default group ID equals
	 * the given ID; an ID that no category uses gives an empty list.
	 */
	public static List<String> getHostTypes(long groupID) {
		List<String> hostTypes = new ArrayList<String>();
		for (DeviceCategory category : DeviceCategory.values()) {
			if (category.getDefaultGroupID() == groupID) {
				hostTypes.add(category.getCategoryName());
			}
		}
		return hostTypes;
	}

}
