/*
 * Exposes the IP monitor through MonitorAdapter. add enqueues into the singleton monitor, and the
 * first call starts its worker threads. The other two methods run DeviceIPOperation directly on
 * the caller's thread.
 */
package com.calvodex.ela.server.logsource.device.monitors;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.monitors.MonitorAdapter;

public class OPMonitorImpl implements MonitorAdapter{

	@Override
	public void add(Long data,Priority priority){
		try {
			// Enqueue failures are printed and not rethrown, so callers never see them.
			DeviceIPMonitor.getInstance().add(data,priority);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateIpAddress(DataObject obj) throws DataAccessException
	{
		// Runs the whole update, including DNS lookups and pings, synchronously rather than
		// through the queue.
		DeviceIPOperation deviceIPOperation = new DeviceIPOperation();
		deviceIPOperation.updateDevicesIP(obj);
	}
	
	@Override
	public DataObject getUpdateIpDeviceDo(Criteria criteria) throws DataAccessException
	{		
		return DeviceIPOperation.getUpdateIpDeviceDO(criteria);
	}

}
