/*
 * Declares how an implementation lists a device's log types from a query and host id.
 */
package com.calvodex.itsf.common.device.adapter;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;

public interface DeviceSummaryAdapter {

	ArrayList<String> getAllLogTypesOfDevice(SelectQuery selectQuery, Long hostID) throws Exception;
}
