package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.logging.Logger;

public enum LCPlatforms {

	WINDOWS("windows"),/**<It is indicates name of the windows platform*/
	LINUX("linux");/**<It is indicates name of the linux platform*/

	private String platFormName = null;
	private static final Logger LOGGER = Logger.getLogger(LCPlatforms.class.getName());


	LCPlatforms(String platformName) {
		platFormName = platformName;
	}
	/**
	 * \desc  Returns the defined enum platform name based on provided platform.
	 *
	 * <p> If provided platform name is <code>null</code> this method will return <code>null</code>
	 * <p> Unknown platform names default to Windows
	 *
	 * @param platformName  Name of platform
	 */
	public static LCPlatforms getPlatform(String platformName) {
		// Only null returns null. Every other unknown name maps to WINDOWS.
		if(platformName == null){
			return null;
		}
		// Matching ignores case. "Linux" and "LINUX" give LINUX, while "mac" or "" give WINDOWS.
		switch(platformName.toLowerCase()) {
			case "windows"  : 	return WINDOWS;
			case "linux"    : 	return LINUX;
			default		    : 	return WINDOWS;
		}
	}
	/**
	 * \desc Returns the defined enum platform name in grammatically correct format based on provided platform.
	 *
	 */
	public  String  getDefOS() {
		switch(this) {
			case WINDOWS 	:	return "Windows";
			case LINUX    	:	return "Linux";
			// Neither current constant reaches this branch. A new constant returns null here until
			// it is added.
			default			 :	return null;

		}
	}
	/**
	 * \desc Returns the defined enum platform name.
	 *
	 *
	 */
	public String getPlatFormName() {
		return platFormName;
	}
	/**
	 * \desc This method will get the criteria for device list based on number of platforms
	 * 
	 * <p> For platform name Windows we have to get all the devices which is type is windows
	 * 
	 * <p> For platform name Linux we have to get all the devices which is type is ExtendedSyslog or which match the syslog criteria
	 * 
	 */
	public static Criteria getDefaultDeviceCriteria(LCPlatforms platform) {
		Criteria criteria = null;
		// A null platform throws NullPointerException in this switch. Any constant other than
		// LINUX gets the Windows criteria.
		switch (platform) {
			// Linux devices are those whose HostDetails.TYPE equals the extended syslog category
			// name, or those that match DeviceUtil's syslog criteria.
			case LINUX: criteria = (new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), QueryConstants.EQUAL)).or(DeviceUtil.getSyslogCriteria());
				break;
			default: criteria = (new Criteria(Column.getColumn("HostDetails", "TYPE"), (DeviceCategory.WINDOWS.getCategoryName()), QueryConstants.EQUAL));
				break;
		}
		return criteria;
	}
	/**
	 * \desc  This method will return the Device category based on platform
	 * 
	 * <p> If platform is windows it will return windows device category
	 * 
	 * <p> Otherwise it will return unix device category
	 * 
	 */
	public DeviceCategory getDeviceCategory() {
		// Any constant other than WINDOWS maps to UNIX.
		return this == WINDOWS ? DeviceCategory.WINDOWS : DeviceCategory.UNIX;
	}
	/**
	 * \desc  This method will return the Log Collector platform based on Device Category
	 * 
	 * <p> If  Device Category is windows it will return windows platform
	 * 
	 * <p> Otherwise it will return Linux platform
	 * 
	 */
	public static LCPlatforms getLCPlatform(DeviceCategory category) {
		// A null category throws NullPointerException. Every category other than WINDOWS maps to
		// LINUX, so LINUX goes to UNIX and back to LINUX.
		return category.equals(DeviceCategory.WINDOWS) ? WINDOWS : LINUX;
	}
}
