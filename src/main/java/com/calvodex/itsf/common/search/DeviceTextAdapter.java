/*
 * Declares lookups that turn device and group ids into display text and map host ids to display
 * names.
 */
package com.calvodex.itsf.common.search;

import java.util.HashMap;
import java.util.List;

public interface DeviceTextAdapter {

	
	public String getDeviceText(List<Long> device, List<Long> group) throws Exception;
	HashMap<Long, String> getHostIdToDisplayNameMap() throws Exception;
	
}
