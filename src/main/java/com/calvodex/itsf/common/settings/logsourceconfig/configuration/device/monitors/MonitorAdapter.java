/*
 * Declares the operations a device monitor implementation provides: adding a device by its ID at a
 * given queue priority, applying a modified device's IP address, and loading the device data
 * selected by a criteria for an IP update.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.monitors;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.executors.queue.priority.Priority;

public interface MonitorAdapter {
	public void add(Long deviceID, Priority priority) throws BaseStatusCode;

	public void updateIpAddress(DataObject modifiedDevice) throws DataAccessException;

	public DataObject getUpdateIpDeviceDo(Criteria criteria) throws DataAccessException;
}
