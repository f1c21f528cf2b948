/*
 * Decides, for each incoming log record, which forwarder profiles should receive it, then hands
 * one JSON copy of the record to LogForwarderAPI with those profile names. The host is taken from
 * the log itself or, failing that, looked up from its app id through apptohostmap. The populate
 * methods refill that map and the host-to-group map from DataObject rows. Profiles come from
 * ForwarderProfileHandler, which init sets up.
 */
package com.calvodex.ela.server.common.logforwarder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ela.server.common.logforwarder.core.ForwarderProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwarderFilter {

	/**
	 * Created lazily. getInstance is synchronized, so only one instance is made.
	 */
	private static LogForwarderFilter instance = null;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a row with a null id throws. The populate
	 * catch logs the error and stops the loop, leaving the map partly filled.
	 */
	private Map<Long, Long> hosttogroupmap = new ConcurrentHashMap<Long, Long>();
	private Map<Long, Long> apptohostmap = new ConcurrentHashMap<Long, Long>();

	private static final Logger LOGGER = Logger.getLogger(LogForwarderFilter.class.getName());

	public static synchronized LogForwarderFilter getInstance() {
		if (instance == null) {
			instance = new LogForwarderFilter();
		}
		return instance;
	}

	public void init() {
		//InitialiseForwarderProfiles
		ForwarderProfileHandler.init();
	}

	public void filterAndForward(Hashtable<?,?> log) throws IOException {

		Long hostID = null;
		// The argument must really be a Log, because this cast sits outside the try. A host id
		// here takes priority over the app id.
		Long strHostID = ((Log) log).getHostId();
		Object strAppID = log.get(LogForwarderConstants.LOGFIELD_APPID);

		if (strHostID != null) {
			hostID = Long.parseLong(strHostID.toString());
		} else if (strAppID != null) {
			// A value that does not parse throws NumberFormatException, which leaves the method
			// before any profile is checked.
			Long appID = Long.parseLong(strAppID.toString());
			hostID = apptohostmap.get(appID);
			// On a miss, the handler reloads the mapping and the map is read again. If it is still
			// missing, hostID stays null and nothing is forwarded.
			if (hostID == null) {
				// Unknown app, reload the app to host mapping
				ForwarderProfileHandler.updateApptoHostMapping();
			}
			hostID = apptohostmap.get(appID); // Maybe null or will get populated
		}
		if (hostID != null) {
			try {
				List<ForwarderProfile> forwarderProfiles =
					new ArrayList<>();

				forwarderProfiles.addAll(ForwarderProfileHandler.getInstance()
						.getForwarderProfileMap().values());
				List<String> forwarderProfilesToSend = new ArrayList<>();
				for (ForwarderProfile profile : forwarderProfiles) {
					if (profile.isEnabled() &&
							(profile.isGroupCritMatched(hostID) ||
							 profile.isDeviceCritMatched(hostID))) {
						if (profile.isCriteriaEnabled()) {
							try {
								// A failing criteria check is rethrown, and the outer catch then
								// logs it and drops the whole log. Profiles already collected get
								// nothing.
								if (profile.invokeCriteriaCheckMethod(log)) {
									forwarderProfilesToSend.add(profile.getProfileName());
								}
							}
							catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
						else {
							forwarderProfilesToSend.add(profile.getProfileName());
						}
					}
				}
				if (!forwarderProfilesToSend.isEmpty()) {
					JSONObject msg = LogForwarderUtils.convertHashtoJson(log);
					LogForwarderAPI.getInstance()
						.sendMessage(msg, forwarderProfilesToSend);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while processing filter :::::: ", e);
			}
		}
		// Runs whether or not a host was found and after any exception inside the try has been
		// logged.
		log.remove(LogForwarderConstants.LOGFIELD_RAWLOG);
	}

	private void clearHostToGroupMap() {
		if (!this.hosttogroupmap.isEmpty()) {
			this.hosttogroupmap.clear();
		}
	}

	private void clearAppToHostMap() {
		if (!this.apptohostmap.isEmpty()) {
			this.apptohostmap.clear();
		}
	}

	public Map<Long, Long> getHostToGroupMap() {
		return this.hosttogroupmap;
	}

	/**
	 * The map is cleared before it is refilled, so concurrent lookups can miss entries until the
	 * loop finishes.
	 */
	public void populateDeviceGroupMap(DataObject doo) {
		this.clearHostToGroupMap();
		try {
			if (!doo.isEmpty()) {
				Iterator allDevices = doo.getRows("HostGroupMapping");
				while (allDevices.hasNext()) {
					Row row = (Row) allDevices.next();
					Long hostID = (Long) (row.get(LogForwarderConstants.LOGFIELD_HOSTID));
					Long groupID = (Long) (row.get(LogForwarderConstants.COLUMN_HOSTGROUPMAPPING_GROUPID));
					this.hosttogroupmap.put(hostID, groupID);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "LogForwarderFilter.populateDeviceGroupMap",e);
		}
	}

	public void populateAppHostMap(DataObject doo) {
		this.clearAppToHostMap();
		try {
			if (!doo.isEmpty()) {
				Iterator allApps = doo.getRows("ELAConfiguredLogFormats");
				while (allApps.hasNext()) {
					Row row = (Row) allApps.next();
					Long hostID = (Long) (row.get("DEVICE_ID"));
					Long appID = (Long) (row.get("FORMAT_CONFIG_ID"));
					this.apptohostmap.put(appID, hostID);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "LogForwarderFilter.populateAppHostMap",e);
		}
	}
}
