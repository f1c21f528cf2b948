/*
 * Resolves an IPv4 address string to a country code using a range map read from the shared
 * GeoInfoDataStore. init creates the data folder, opens the store and binds ipTree to it, then
 * checks the recorded update status, which may start a new download. It resets the database status
 * when the map is empty, and then merges the private ranges listed in the server's conf file.
 * transform reads ipTree on each call, and updateStore rebinds it whenever the store has been
 * reopened.
 */
package com.calvodex.ela.server.common.data.conversion.transformers;

import com.calvodex.ela.server.common.cache.OffHeapCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Logger;

public class GeoLocationTransformer {

	private static final Logger LOGGER = Logger.getLogger(GeoLocationTransformer.class.getName());

	/**
	 * Keyed by range start; the first key of each value is the range end, mapped to the country
	 * code string.
	 */
	private static NavigableMap<Long, TreeMap<Long, String>> ipTree;
	/**
	 * These are evaluated when the class loads, so the server.home property must already be set.
	 */
	private static String geoInfoFolder = GeoLocationTransformerUtil.getGeoInfoFileDirectory();
	private static String geoInfoFileName = GeoLocationTransformerUtil.getGeoIPFileName();
	private static String privateFileDirectory = GeoLocationTransformerUtil.getPrivateFilePath();
	
	public static void init() {
		try {
			File directory = new File(GeoLocationTransformer.geoInfoFolder);
			if(!directory.exists()){
				directory.mkdirs();
			}
			GeoInfoDataStore.makeStore(geoInfoFolder, geoInfoFileName, OffHeapCache.MapType.BTREE);
			updateStore();
			checkStatus();
			if(isTreeEmpty()) {
				GeoLocationTransformerUtil.resetStatusInDB();
			}
			try(BufferedReader bufferedReader = new BufferedReader(new FileReader(GeoLocationTransformer.privateFileDirectory))){
				GeoLocationTransformerUtil.addDataToMap(bufferedReader, ipTree);
			}
			LOGGER.info("Initialized GeoLocationTransformer. Entries: "+ipTree.size());
		} catch (Exception e) {
			LOGGER.info("Failed to load IP Geo Location into tree. " + e.toString());
		}
	}

	private static void checkStatus() {
		// Called first because it also loads LAST_CHECK_STATUS into the cached status that
		// getUpdateStatus returns below.
		String currentVersion = GeoLocationTransformerUtil.getCurrentVersion();
		long downloadStarted = 10;
		long downloadCompleted = 15;
		long backupStarted = 20;
		long noDownloadedData = -1;
		long lastStatus = GeoLocationTransformerUtil.getUpdateStatus();
		LOGGER.info("Current IP Geo Location data Version: " + (currentVersion != null ? currentVersion : "No version present"));
		// An interrupted download or backup, or no data at all, starts a new update.
		if (lastStatus == downloadStarted || lastStatus == downloadCompleted || lastStatus == backupStarted || lastStatus == noDownloadedData) {
			GeoLocationTransformerUtil.triggerNewUpdate();
		}
	}

	private static boolean isTreeEmpty() {
		return ipTree.size() == 0;
	}

	public static void updateStore() {
		ipTree = (NavigableMap) GeoInfoDataStore.getStore();
	}
	
	public Object transform(Object value, Map<String, Object> data, Map<Object, Object> additionalArgs) {
		try {
			long ipAsLong = GeoLocationTransformerUtil.convertIPToLong((String) value);
			// 0 means empty or non-numeric input, which is reported as "-".
			if (ipAsLong == 0) {
				return "-";
			}
			if (ipAsLong == -1 && ipTree == null) {
				return null;
			}
			Map.Entry<Long, TreeMap<Long, String>> map = ipTree.floorEntry(ipAsLong);
			if(map == null){
				return null;
			}
			Map.Entry<Long, String> pair = map.getValue().firstEntry();
			if (pair == null || pair.getKey() < ipAsLong) {
				return null;
			} 
			return pair.getValue();
		} catch (Throwable e) {
			LOGGER.fine("Failed to get country code. " + e.toString());
		}
		return null;
	}
}
