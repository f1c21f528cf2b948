/*
 * Helpers for device groups kept in the HostGroup and HostGroupMapping tables. A static cache maps
 * each group ID to its host IDs. initGroupToHostMap rebuilds the cache under LOCK from all
 * HostGroupMapping rows, getHostIDsInAGroup rebuilds it on a miss, and handleGroupUpdate forces a
 * rebuild. getGroupList and getGroupsDO look up group names by ID. getDeviceGroupIDsFromNames
 * turns names into IDs; on the admin server it reads a "(managed server)" suffix from each name
 * and limits the name to that server's ID range.
 */
package com.calvodex.ela.server.logsource.device.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DeviceGroupUtil {

    /**
     * Group ID to host IDs, filled only inside initGroupToHostMap. The concurrent map lets
     * getGroupIdFromHostId read it without taking LOCK.
     */
    private static Map<Long, Set<Long>> groupIDToHostIDsMap = new ConcurrentHashMap<Long, Set<Long>>();

    /**
     * Serializes rebuilds with the check-then-rebuild in getHostIDsInAGroup, so a lookup never
     * rebuilds while another rebuild runs.
     */
    private static final Object LOCK = new Object();

    private static final Logger LOGGER = Logger.getLogger(DeviceGroupUtil.class.getName());

    /**
     * groupList must be non-null. At most ten IDs are queried; with twelve IDs, the first ten in
     * iteration order are used. Names come back in row order, and IDs with no HostGroup row add
     * nothing.
     */
    public static JSONArray getGroupList(Set<Long> groupList) throws DataAccessException {
        JSONArray groups = new JSONArray();
        Long[] selected =null;
        if(groupList.size() > 10){
            int index=0;
            selected = new Long[10];
            Iterator<Long> itr = groupList.iterator();
            while(itr.hasNext() && index < selected.length){
                selected[index++]=itr.next();
            }
        }
        else{
            selected = new Long[groupList.size()];
            groupList.toArray(selected);
        }
        DataObject dobj = DeviceGroupUtil.getGroupsDO(selected);
        Iterator<?> itr = dobj.getRows("HostGroup");
        while(itr.hasNext()){
            Row row = (Row)itr.next();
            groups.put(row.get("NAME"));
        }
        return groups;
    }

    public static DataObject getGroupsDO(Long[] groupID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("HostGroup", "ID"), groupID, 8);
        return PersistenceDBUtil.getPersistence().get("HostGroup", criteria);
    }

    public static void initGroupToHostMap() {
        synchronized (LOCK) {
            try {
                // Clearing first drops groups whose mappings are gone. If loading throws, the map
                // stays empty or partly filled and the failure is only logged.
                groupIDToHostIDsMap.clear();
                DataObject hostGroupMappingDO = ArchiveUtil.getDOForTable("HostGroupMapping");
                Iterator hostGroupMappingIterator = hostGroupMappingDO.getRows("HostGroupMapping");
                while (hostGroupMappingIterator.hasNext()) {
                    Row row = (Row) hostGroupMappingIterator.next();
                    Long groupID = (Long) row.get("GROUPID");
                    Long hostID = (Long) row.get("HOSTID");
                    // For example, the rows (g1,h5), (g1,h7) and (g2,h5) give {g1=[h5,h7],
                    // g2=[h5]}, so one host can sit in several groups.
                    if (groupIDToHostIDsMap.containsKey(groupID)) {
                        Set<Long> hostIDs = groupIDToHostIDsMap.get(groupID);
                        hostIDs.add(hostID);
                    } else {
                        Set<Long> hostIDs = new HashSet<Long>();
                        hostIDs.add(hostID);
                        groupIDToHostIDsMap.put(groupID, hostIDs);
                    }
                }
                LOGGER.log(Level.INFO, "groupIDToHostIDsMap is initialized: {0}", groupIDToHostIDsMap.toString());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while initGroupToHostMap : {0}",e.toString());
            }
        }

    }

    /**
     * A miss triggers a full reload. A group with no mapping rows therefore reloads the whole map
     * on every call and still returns null.
     */
    public static Set<Long> getHostIDsInAGroup(Long groupID) {
        synchronized (LOCK) {
            if (groupIDToHostIDsMap.get(groupID) == null)
                initGroupToHostMap();
            return groupIDToHostIDsMap.get(groupID);
        }
    }

    /**
     * Returns the first group found containing the host. The map's iteration order is undefined,
     * so a host in several groups may yield any of them. It returns 0L when no group matches and
     * never triggers a rebuild, so an empty cache also gives 0L.
     */
    public static Long getGroupIdFromHostId(Long hostId) {
        for (Map.Entry<Long, Set<Long>> entry : groupIDToHostIDsMap.entrySet()) {
            if (entry.getValue().contains(hostId))
                return entry.getKey();
        }
        return 0L;
    }
    /**
     * Always a full reload from the table, not an incremental change.
     */
    public static void handleGroupUpdate() {
            initGroupToHostMap();
    }

    
    /**
	 * The method checks whether the ServerDetailsBean is Admin Server, If Admin Server -> Creates new Criteria and build upon that criteria.
	 * Else uses the same criteria for fetching the DataObject.
	 * @param groupNames ,the group name will be fetched as an array. for admin server the name will be separated from the pattern "Group_Name(managed_server_name)". 
	 * @throws DataAccessException If fetching the groups fails.
	 * @throws com.calvodex.ela.server.distributed.DistributedSystemException.ManagedServerNotFoundException If there is any issues in locating the 
	 * 		  managed server.
	 */
	public static JSONArray getDeviceGroupIDsFromNames(String[] groupNames) throws DataAccessException,
			DistributedSystemException.ManagedServerNotFoundException
	{
		JSONArray groupIdArray = new JSONArray();
		String managedServerName = null;
		Criteria deviceGroupCriteria = null;
		// Outside the admin server, one criteria matches every name at once.
		if (!com.calvodex.ela.server.common.cache.ServerDetailsBean.getInstance().isAdminServer()) {
			deviceGroupCriteria = new Criteria(Column.getColumn("HostGroup", "NAME"), groupNames, 8);
		}
		else {
			deviceGroupCriteria = null;
			for (String groupName : groupNames) {
				// For example, "Servers(ms1)" gives the server "ms1" and the group "Servers". A
				// name without ")" makes substring throw StringIndexOutOfBoundsException.
				managedServerName = groupName.substring(groupName.lastIndexOf("(") + 1, groupName.lastIndexOf(")"));
				groupName = groupName.substring(0, groupName.lastIndexOf("("));
				Long managedServerID = DistributedSystemUtil.AdminServerUtil.getManagedServerIdFromName(managedServerName);
				Criteria criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), groupName, 0);
				// Each name is limited to its managed server's ID range, and names are joined with
				// OR. The same group name on two servers therefore resolves to each server's own
				// group.
				criteria = criteria.and(DistributedSystemUtil.AdminServerUtil.getRangeCriteria(managedServerID, "HostGroup", "ID"));
				if (deviceGroupCriteria == null) {
					deviceGroupCriteria = criteria;
				}
				else {
					deviceGroupCriteria = deviceGroupCriteria.or(criteria);
				}
			}
		}
		DataObject dataObject = CommonUtil.getPersistence().get("HostGroup", deviceGroupCriteria);
		Iterator iterator = dataObject.getRows("HostGroup");
		// IDs follow row order, not the order of groupNames, and names with no matching row are
		// simply absent.
		iterator.forEachRemaining(itr -> {
			Row row = (Row) itr;
			groupIdArray.put((Long) row.get("ID"));
		});
		return groupIdArray;
	}
    

}
