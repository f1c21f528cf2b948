/*
 * Builds comma-separated display text from host and group ids by querying the Hosts and HostGroup
 * tables. getDeviceText first resolves all device ids in one IN query to a host-id to display-name
 * map. It appends names in the order of the given list, then, when group ids are given, appends
 * group names in database row order. The public no-argument map method runs the same host query
 * with no criteria, so it maps every host.
 */
package com.calvodex.itsf.common.search.implementations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.search.DeviceTextAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

//-- Implementation for device text adapter to pick device names for the given device and group id
public class DeviceTextImpl implements DeviceTextAdapter {

    //-- Method for building the text from device and group ids
    public String getDeviceText(List<Long> device, List<Long> group) throws Exception
    {
        StringBuilder deviceText = new StringBuilder();
        // An id with no Hosts row gets null from the map, and StringBuilder appends it as the text
        // "null"; for ids [5, 7] named A and B plus one group G1, the result is "A,B,G1".
        HashMap<Long,String> deviceMap = getHostIdToDisplayNameMap(device.toArray());
        for(int i =0; i< device.size(); i++) {
            String deviceName = deviceMap.get(device.get(i));
            // Only the first item is written without a leading comma, so devices and groups share
            // one separator sequence.
            if (deviceText.length() == 0) {
                deviceText.append(deviceName);
            } else {
                deviceText.append("," + deviceName);
            }
        }
        // With no group ids the HostGroup query is skipped entirely.
        if (group.size() > 0) {
            JSONArray groupNameArray = getAllHostGroups(group.toArray());
            for(int i =0; i< groupNameArray.length(); i++) {
                if(deviceText.length() == 0) {
                    deviceText.append(groupNameArray.getString(i));
                } else {
                    deviceText.append("," + groupNameArray.getString(i));
                }
            }
        }
        return deviceText.toString();
    }

    //-- Method wrapper to pick device details for all IDs
    public HashMap<Long,String> getHostIdToDisplayNameMap() throws Exception
    {
        // Passing null leaves the query without criteria, so every host row is returned.
        return getHostIdToDisplayNameMap(null);
    }

    //--  Method to collect host ids
    private HashMap<Long,String> getHostIdToDisplayNameMap(Object[] deviceIds) throws Exception
    {
        HashMap<Long,String> map = new HashMap<Long,String>();
        SelectQuery sq=new SelectQueryImpl(Table.getTable("Hosts"));
        sq.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
        sq.addSelectColumn(Column.getColumn("Hosts","DISPLAY_NAME"));
        Criteria criteria = null;
        // A null id array means no filter; a non-null array limits rows with an IN condition on
        // HOST_ID.
        if(deviceIds != null) {
            criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIds, QueryConstants.IN);
        }
        sq.setCriteria(criteria);
        DataObject dobj=DBHandler.getPersistenceObject().get(sq);
        Iterator<?> rows = dobj.getRows("Hosts");
        while(rows.hasNext())
        {
            // The inner loop drains the iterator, so the outer loop body runs once.
            while(rows.hasNext())
            {
                Row r = (Row)rows.next();
                map.put((Long)r.get("HOST_ID"), (String)r.get("DISPLAY_NAME"));
            }
        }
        return map;
    }

    //-- Utility to pick group details from DB
	private static JSONArray getAllHostGroups(Object[] groupIds) throws Exception
	{
		JSONArray hostGroupArray = new JSONArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HostGroup"));
		// All columns are selected, but only NAME is read below.
		sql.addSelectColumn(Column.getColumn("HostGroup", "*"));
		Criteria criteria = null;
        if(groupIds != null) {
            criteria = new Criteria(Column.getColumn("HostGroup", "ID"), groupIds, QueryConstants.IN);
        }
		sql.setCriteria(criteria);
		DataObject dobj = DBHandler.getPersistenceObject().get(sql);
		// An empty result yields an empty array, which adds nothing to the device text.
		if (dobj.isEmpty() == false)
		{
			Iterator<?> rows = dobj.getRows("HostGroup");
			while (rows.hasNext())
			{
				Row r = (Row) rows.next(); 
				hostGroupArray.put(r.get("NAME").toString());
			}
		}
		return hostGroupArray;
	}

}
