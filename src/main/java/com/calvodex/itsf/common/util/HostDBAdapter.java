package com.calvodex.itsf.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * HostDBAdapter
 * <p>
 *     An Adapter class to separate DB implementation.
 * </p>
 *
 */
public interface HostDBAdapter {
    
    /**
     * <p>
     *     method to populate host details into DB.
     * </p>
     *
     * @param dobj DataObject from which details needs to be fetched.
     *
     * @return Boolean - True, if populated well, else False.
     */
    public boolean addOrUpdateHostsCache(DataObject dobj);

    /**
     * Executes synchronize job manually.
     * 
     * @param hostName
     *            will be executed for this hostname. If null then all hostnames
     *            will be synchronized.
     */
    public void synchronizeNow(final String hostName);
    
    
    
    /**
     * removes hosts from its corresponding category and
     * adds into corresponding host category table.
     *
     *
     * @param querydo corresponding DataObject.
     * @param row corresponding row from HOSTS_CACHE table or Generic.
     * @param newType Updated host type that has to be updated for the hEvent.getValue()
     * @param isRealTime boolean.
     */
    public void updateHost(DataObject querydo, Row row, final Integer newType, boolean... isRealTime) throws Exception;

    /**
     * Function to fetch List of values (DataObject) from Hosts table for BulkEvent 
     * where change in HOSTTYPE between the hosts happen
     *
     * @param hostType used to control which table to select
     * @return DataObject
     * @throws Exception
     */
    public DataObject getDeleteDataObject(final String hostType, boolean... params) throws Exception;

    /**
     * Function to fetch List of values (DataObject) from Hosts table for 
     * A particular list of hosts
     *
     * @param hostIds list of host ids
     * @return DataObject
     * @throws Exception
     */
    public DataObject getDeleteDataObject(final Long[] hostIds, boolean... params) throws Exception;

    /**
     * This will reset the Host type in HOSTS_CACHE table based on the HostName
     * @param dataObject host
     * @param newType new host type
     */
	public boolean updateHostTypeInHostsCache(String dataObject, long newType) throws DataAccessException;
	/**
     * Returns {@link JSONArray} containing devices for user assigned (license specific) of a specified device-id .
     *
     * @param Id device id
     * @return JSONArray containing devices for the user.
     */	
	public JSONArray getFilterForDevice(Long Id) throws DataAccessException, JSONException;
	  
	/**
     * This will populate the Hosts_Cache with the Devices that are deleted or added manually
     */
	public void syncDeviceAllocation();
	
	 /**
     * For checking ManagedServer
     * @return true/false based on ManagedServer
     */
	public boolean isManagedServer();
	
	/**
     * For logging on Device server
     */	
	public void deviceLogger(final String functionName, final Level level, final String message, final String[] params);

	public void populateHostToGroupMap();

	public boolean isIpRefreshNeeded();

	/**
	 * This will update mapping row to correspond to sync status for decommission
	 * @param row
	 */
    public void updateMappingRowForDecommission(Row row, long now);
	
	public Criteria getDecommissionedCriteriaForMapTable();

}
