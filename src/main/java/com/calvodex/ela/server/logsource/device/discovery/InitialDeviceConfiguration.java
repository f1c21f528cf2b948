/*
 * Sets up devices on a Windows server's first start. Unless a configuration-table entry is already
 * present, it can register the local machine as a Windows device and then launches domain
 * discovery followed by workgroup discovery. Each stage catches its own exceptions, so a failure
 * in one does not stop the next. Both discovery starters build DiscoveryParameters with a new
 * DiscoverySequenceExecutor callback and a "windowsdiscoverytype" argument, 1 for domain and 2 for
 * workgroup. startConfiguration returns true only when it reaches the discovery stages.
 */
package com.calvodex.ela.server.logsource.device.discovery;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.discovery.DiscoverySequenceExecutor;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitialDeviceConfiguration {

	/**
	 * When true, startConfiguration registers this machine as a Windows device before discovery
	 * starts.
	 */
	private static boolean isLocalHostNeeded = true;

	private static final Logger LOGGER = Logger.getLogger(InitialDeviceConfiguration.class.getName());

	public static boolean startConfiguration() {
		// Any non-null value stored under this key, whatever its content, makes the method return
		// false without touching devices or discovery.
		if (ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STARTUP") != null) {
			LOGGER.fine("Domain discovery skiped, since alreay discovery completed");
			return false;
		}
		long time = System.currentTimeMillis();
		LOGGER.info("InitialDeviceConfiguration started At : " + time);
		// Non-Windows servers also return false before any registration or discovery.
		if (!ServerDetailsBean.getInstance().isWindows()) {
			LOGGER.info("Configuration implemented only for windows machines");
			return false;
		}
		if (isLocalHostNeeded) {
			try {
				InetAddress address = ELADeviceUtil.updateLocalHostDetails();
				// A null address skips registration without logging, and discovery still runs
				// afterwards.
				if (address != null) {
					JSONArray array = new JSONArray();
					// The single LOGSOURCE_INFO entry takes name, FQDN and IP from the same
					// InetAddress, and the OS from the server's reported system OS, formatted for
					// Windows.
					array.put(new JSONObject().put("NAME", address.getHostName())
											  .put("OS", DeviceUtil.getWindowsOSFormattedString(ServerDetailsBean.getInstance().getSystemOS()))
											  .put("FQDN", address.getCanonicalHostName())
											  .put("IPADDRESS", address.getHostAddress()));

					JSONObject deviceInfo = new JSONObject();
					deviceInfo.put("DEVICE_SOURCE_ID", 2);
					deviceInfo.put("LOGSOURCE_INFO", array);
					// The device is added on behalf of the default admin user.
					DeviceAPI.addNewDevice(deviceInfo, DeviceCategory.WINDOWS, Long.valueOf(TechnicianUtil.getDefaultAdminUserID()));
				}
			} catch (Exception e) {
				// A registration failure is only printed, so discovery below still starts.
				e.printStackTrace();
			}
		}
		try {
			// Failures from either discovery start are logged at INFO with only the exception
			// message.
			startDomainDiscoveryForInitialConfig(true);
		} catch (Exception exp) {
			LOGGER.info("Problem occurred in doamin discovery, details "+exp.getMessage());
		}
		try {
			startWorkGroupDiscoveryForInitialConfig(true);
		} catch (Exception exp) {
			LOGGER.info("Problem occurred in workgroup discovery, details "+exp.getMessage());
		}
		LOGGER.info("Time Taken for InitialDeviceConfiguration : " + (System.currentTimeMillis() - time));
		return true;
	}

	/**
	 * Hands the parameters to DiscoveryHandler with the caller's threading flag, and lets any
	 * exception reach the caller.
	 */
	public static void startDomainDiscoveryForInitialConfig(boolean isThreaded) throws Exception {
		DiscoveryParameters parameters = new DiscoveryParameters();
		CallBackArguments arguments = new CallBackArguments();
		arguments.put("windowsdiscoverytype", 1);
		parameters.setCallBackArgs(arguments);
		parameters.setCallBackInstance(new DiscoverySequenceExecutor());
		DiscoveryHandler.startDomainDiscovery(parameters, isThreaded);
	}

	/**
	 * Same as the domain starter except for type 2 and the workgroup entry point.
	 */
	public static void startWorkGroupDiscoveryForInitialConfig(boolean isThreaded) throws Exception {
		DiscoveryParameters parameters = new DiscoveryParameters();
		CallBackArguments arguments = new CallBackArguments();
		arguments.put("windowsdiscoverytype", 2);
		parameters.setCallBackArgs(arguments);
		parameters.setCallBackInstance(new DiscoverySequenceExecutor());
		DiscoveryHandler.startWorkGroupDiscovery(parameters, isThreaded);

	}

}
