/*
 * Loads the host records that match a criteria in one persistence read across the Hosts,
 * HostDetails and ELANetworkNodeInfo tables. Each host row becomes a DeviceInfo, paired with its
 * node info row from the same fetched DataObject.
 */
package com.calvodex.ela.server.common.olddependentcode;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DeviceBasedCode {

	public static List<DeviceInfo> getDeviceInfo(Criteria criteria) throws DataAccessException {
		List<DeviceInfo> deviceInfo=new ArrayList<>();
		// The single fetch loads all three tables at once, so the per-host lookups below search
		// the in-memory DataObject rather than the database.
		DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{ "Hosts", "HostDetails", "ELANetworkNodeInfo"}), criteria);
		Iterator<?> it = dobj.getRows("Hosts");
		while (it.hasNext()) {
			Row hostsRow = (Row) it.next();
			// Match the node info row belonging to this host
			Criteria criteria1 = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), hostsRow.get("NODE_INFO_ID"),QueryConstants.EQUAL);
			Row nodeInfoRow= dobj.getRow("ELANetworkNodeInfo", criteria1);
			// Adds one entry per Hosts row, in the order the DataObject yields them, so an empty
			// fetch returns an empty list.
			deviceInfo.add(DeviceInfo.get(hostsRow,nodeInfoRow));
		}
		return deviceInfo;
	}
	
}
