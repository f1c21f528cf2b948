/*
 * Runs the one-time startup of threat handling: it records the license ID, starts the action and
 * schedule executors, settles whether threat data lives in JVM memory or MapDB, logs the
 * feed-server status, and then initializes ThreatStore. init is synchronized and checks an
 * AtomicBoolean, so concurrent callers run the steps once. The flag is set only after every step
 * returns, so a failed run leaves it false and a later init() call repeats the whole sequence. The
 * license ID stays in static state, which getLicenseID reads and updateLicenseID replaces.
 */
package com.calvodex.ela.server.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.ThreatScheduleExecutorServiceAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatStoreStatus;
import com.calvodex.ela.server.threat.data.MapDBCorruptionHandler;
import com.calvodex.ela.server.threat.data.StoreSwitchHandler;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.database.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatInitUtil {
	private static final Logger LOGGER = Logger.getLogger(ThreatInitUtil.class.getName());
	/**
	 * Read by isInitialised() and set only at the end of a successful init().
	 */
	private static AtomicBoolean isInitialised = new AtomicBoolean(false);
	private static String licenseID;

	public static synchronized void init() {
		if (!isInitialised.get()) {
			// The license ID is captured before the try block, so it is set even if a later
			// startup step throws.
			licenseID = LicenseHandler.getInstance().getLicenseID();
			LOGGER.log(Level.INFO, "Initializing Threat");
			try {
				ThreatActionExecutorServiceAPI.init();
				ThreatScheduleExecutorServiceAPI.initStatic();

				/* Select MapDB as default storage if set by the user */
				if (ObjectFactory.getImplClass("THREAT_DATA_CLASS").equals("com.calvodex.ela.server.threat.data.OffHeapDataStore")) {
					LOGGER.log(Level.INFO, "Current Threat Store Used: MapDB");
					//Cleaning up the earlier corrupted mapDB files while starting server
					MapDBCorruptionHandler.init();
				} else {
					// The JVM store is configured here; it is kept only while the memory check
					// reports enough memory.
					LOGGER.log(Level.INFO, "Current Threat Store Used: JVM");
					/* Switch storage to MapDB if memory is insufficient */
					if (!ThreatUtil.getJVMMemoryInfo().getBoolean("IS_SUFFICIENT_MEMORY_AVAILABLE")) {
						MapDBCorruptionHandler.init();//clear corrupted mapdb files on server start
						LOGGER.log(Level.INFO, "Switching threat storage from JVM to MapDB due to insufficient memory");
						// After converting to the off-heap store, the DOWNGRADED_TO_MAPDB status
						// is saved so the automatic switch can be reported.
						new StoreSwitchHandler().convertTo("com.calvodex.ela.server.threat.data.OffHeapDataStore");
						ThreatManagementConfigHandler.setStoreSwitchNotifierStatus(ThreatStoreStatus.DOWNGRADED_TO_MAPDB);
					} else {
						//Removing MapDB files if threat store is set to JVM and if insufficient memory condition is not met.
						File mapDBDir = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES);
						File[] threatfeedsFolderContent = mapDBDir.listFiles();
						for(File file: threatfeedsFolderContent) {
							// Only entries whose names start with "mapDb_" are deleted; other
							// files in the bundled-files directory stay.
							if(file.getName().startsWith("mapDb_")) {
								FileUtils.deleteFile(file);
							}
						}
					}
				}
				// checkServersInfo only logs and catches its own exceptions, so it cannot stop
				// startup; ThreatStore.init runs after the storage choice is settled.
				checkServersInfo();
				ThreatStore.init();
				isInitialised.set(true);
				LOGGER.log(Level.INFO, "Initialized Threat successfully");

			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Failed to initialize Threat", e);
			}
		}
		else {
			LOGGER.log(Level.INFO, "Threat is already initialised");
		}
	}

	public static boolean isInitialised() {
		return isInitialised.get();
	}

	public static String getLicenseID() {
		return licenseID;
	}

	/**
	 * Replaces the cached ID without re-running init().
	 */
	public static void updateLicenseID(String newLicenseID) {
		licenseID = newLicenseID;
	}

	/**
	 * Reads every ThreatServers row, sorts display names into enabled and disabled lists by
	 * IS_ENABLED, and logs both lists.
	 */
	private static void checkServersInfo() {
		LOGGER.log(Level.INFO, "Advanced Threat Analytics: {0}", L3CThreatAnalyticsUtils.isServerEnabled());
		try {
			List<String> enabledServers = new ArrayList<>();
			List<String> disabledServers = new ArrayList<>();
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
			Persistence persistence = DBManager.getPersistence();

			DataObject dataObject = persistence.get(selectQuery);
			Iterator<?> serverRows = dataObject.getRows("ThreatServers");
			while (serverRows.hasNext()) {
				Row serverRow = (Row) serverRows.next();
				String serverName =  (String) serverRow.get("DISPLAY_NAME");
				if((Boolean) serverRow.get("IS_ENABLED")){	
					enabledServers.add(serverName);
				}
				else {
					disabledServers.add(serverName);
				}
			}
			LOGGER.log(Level.INFO, "Enabled STIX/TAXII Threat Feeds Servers: {0}", enabledServers);
			LOGGER.log(Level.INFO, "Disabled STIX/TAXII Threat Feeds Servers: {0}", disabledServers);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while checking servers info: ", exception);
		}
	}
}
