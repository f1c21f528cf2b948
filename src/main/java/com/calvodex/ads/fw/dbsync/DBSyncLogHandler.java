package com.calvodex.ads.fw.dbsync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log of published events. Each event is one JSON line in a file named
 * LOG_FILE_NAME + (index + 100) + ".dat" under LOG_FILE_PATH; a file that grows past
 * MAX_FILE_SIZE is closed and the next index begins. An event id is "sequence,index": the
 * sequence grows by one for every event across all files, and the index names the file holding
 * it, so "123,4" is the 123rd event, in ..._104.dat.
 */
public class DBSyncLogHandler {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");
	private static final String FILE_EXTENSION = ".dat";
	private static final int FILE_INDEX_OFFSET = 100;

	private static File logDirectory = null;
	private static String logFileName = null;
	private static long maxFileSize = 0L;
	private static long lastSequence = 0L;
	private static int currentIndex = 0;

	/**
	 * Reads the log location from the module container's configuration and picks up the last
	 * sequence and file index from the files already there.
	 */
	public static synchronized void initializeFilePath() {
		JSONObject configuration = DBSyncModulesContainer.getLogFileConfiguration();
		initializeFilePath(new File(configuration.getString("LOG_FILE_PATH")), configuration.getString("LOG_FILE_NAME"), configuration.getLong("MAX_FILE_SIZE"));
	}

	static synchronized void initializeFilePath(File directory, String fileName, long maxSize) {
		logDirectory = directory;
		logFileName = fileName;
		maxFileSize = maxSize;
		logDirectory.mkdirs();
		lastSequence = 0L;
		currentIndex = 0;
		TreeMap<Integer, File> files = getLogFiles();
		if (!files.isEmpty()) {
			currentIndex = files.lastKey();
			for (File file : files.values()) {
				for (JSONObject event : readFile(file)) {
					lastSequence = Math.max(lastSequence, sequenceOf(event.optString("EVENT_ID", "0")));
				}
			}
		}
	}

	private static void ensureInitialized() {
		if (logDirectory == null) {
			initializeFilePath();
		}
	}

	/**
	 * Stamps the event with the next EVENT_ID and appends it. A null or row-less event is
	 * ignored.
	 */
	public static synchronized void addEvent(JSONObject event) {
		if (event == null || event.optJSONArray("ROWS") == null || event.getJSONArray("ROWS").length() == 0) {
			return;
		}
		ensureInitialized();
		try {
			File file = getLogFile(currentIndex);
			if (file.exists() && file.length() >= maxFileSize) {
				currentIndex++;
				file = getLogFile(currentIndex);
			}
			lastSequence++;
			event.put("EVENT_ID", lastSequence + "," + currentIndex);
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
				writer.write(event.toString());
				writer.newLine();
			}
		} catch (IOException e) {
			OUT.log(Level.SEVERE, "Unable to log the DB sync event", e);
		}
	}

	/**
	 * Up to limit events published after lastEventId, oldest first. The file named by the id is
	 * read first; when it is gone, the log is read from its oldest file.
	 */
	public static synchronized JSONArray getEventsAfter(String lastEventId, int limit) {
		ensureInitialized();
		long lastRead = sequenceOf(lastEventId);
		int startIndex = indexOf(lastEventId);
		JSONArray events = new JSONArray();
		TreeMap<Integer, File> files = getLogFiles();
		if (!files.containsKey(startIndex)) {
			startIndex = files.isEmpty() ? 0 : files.firstKey();
		}
		for (File file : files.tailMap(startIndex).values()) {
			for (JSONObject event : readFile(file)) {
				if (sequenceOf(event.optString("EVENT_ID", "0")) > lastRead) {
					events.put(event);
					if (events.length() >= limit) {
						return events;
					}
				}
			}
		}
		return events;
	}

	/**
	 * Deletes every log file. The sequence goes on from where it was, so ids handed out before
	 * are never reused.
	 */
	public static synchronized void resetLog() {
		ensureInitialized();
		for (File file : getLogFiles().values()) {
			if (!file.delete()) {
				OUT.log(Level.INFO, "Unable to delete DB sync log {0}", file);
			}
		}
		currentIndex = 0;
	}

	/**
	 * Deletes the files before the given index; their events were read by every product.
	 */
	static synchronized int deleteFilesBefore(int index) {
		ensureInitialized();
		int deleted = 0;
		for (File file : getLogFiles().headMap(Math.min(index, currentIndex)).values()) {
			if (file.delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	/**
	 * "123,4" gives 123; null, "0" or text that is not an id gives 0.
	 */
	public static long sequenceOf(String eventId) {
		if (eventId == null) {
			return 0L;
		}
		try {
			return Long.parseLong(eventId.split(",")[0].trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * "123,4" gives 4; an id without an index gives 0.
	 */
	public static int indexOf(String eventId) {
		if (eventId == null || !eventId.contains(",")) {
			return 0;
		}
		try {
			return Integer.parseInt(eventId.split(",")[1].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static File getLogFile(int index) {
		return new File(logDirectory, logFileName + (index + FILE_INDEX_OFFSET) + FILE_EXTENSION);
	}

	private static TreeMap<Integer, File> getLogFiles() {
		TreeMap<Integer, File> files = new TreeMap<>();
		File[] candidates = logDirectory.listFiles();
		if (candidates == null) {
			return files;
		}
		for (File file : candidates) {
			String name = file.getName();
			if (file.isFile() && name.startsWith(logFileName) && name.endsWith(FILE_EXTENSION)) {
				try {
					int index = Integer.parseInt(name.substring(logFileName.length(), name.length() - FILE_EXTENSION.length())) - FILE_INDEX_OFFSET;
					files.put(index, file);
				} catch (NumberFormatException e) {
					OUT.log(Level.FINE, "Skipping {0}", name);
				}
			}
		}
		return files;
	}

	private static List<JSONObject> readFile(File file) {
		List<JSONObject> events = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					events.add(new JSONObject(line));
				}
			}
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Unable to read DB sync log " + file, e);
		}
		return events;
	}
}
