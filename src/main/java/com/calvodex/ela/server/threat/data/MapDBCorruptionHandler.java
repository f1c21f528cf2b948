/*
 * Counts MapDB corruption reports and, past a configured threshold, hands off to MapDB to switch
 * to a new store file. The shared flag isCorruptionBeingHandled stops counting while init or
 * handleMapDBCorruption runs. init deletes all but the newest bundled "mapDb_" file and checks the
 * current store, marking the threat data for reload if the store is broken.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapDBCorruptionHandler {
    private static AtomicInteger corruptionCount = new AtomicInteger(0);
    private static final Logger LOGGER = Logger.getLogger(MapDBCorruptionHandler.class.getName());
    private static AtomicBoolean isCorruptionBeingHandled = new AtomicBoolean(false);

    /**
     * Ignored while a switch is running. With a threshold of 3, the first three calls raise the
     * count to 3 and the fourth triggers the switch without counting itself.
     */
    public static void incrementCorruptionCounter() {
        if (!isCorruptionBeingHandled.get()) {
            if (corruptionCount.get() >= ThreatConfigInfo.getMapDBMaxCorruptionThreshold()) {
                LOGGER.log(Level.WARNING, "MapDB corruption count exceeded threshold. Switching to new MapDB");
                MapDB.handleMapDBCorruption();
            } else
                corruptionCount.incrementAndGet();
        }
    }

    public static void init() {
        // isCorruptionBeingHandled is true till init is done, so corruptions are not counted meanwhile
        isCorruptionBeingHandled.set(true);
        Path mapDBFilesDir = Paths.get(ThreatConstants.PATH_FOR_BUNDLED_FILES);
        try {
            // Lists the bundled directory one level deep, sorts the names in descending order and
            // keeps the first. Names compare as strings, so "mapDb_9" sorts ahead of "mapDb_10".
            Files.walk(mapDBFilesDir, 1)
                    .filter(mapDBFilePath -> mapDBFilePath.getFileName().toString().startsWith("mapDb_") && Files.isRegularFile(mapDBFilePath))
                    .map(Path::toFile)
                    .sorted((mapDB1, mapDB2) -> {
                        return mapDB2.getName().compareTo(mapDB1.getName());
                    })
                    .skip(1)
                    .peek(corruptedMapDB -> LOGGER.log(Level.INFO, "Deleting corrupted MapDB file : {0} of size : {1}", new Object[]{corruptedMapDB.getName(), ThreatUtil.prettyPrintFileSize(corruptedMapDB.length())}))
                    .forEach(FileUtils::deleteFile);
            File latestMapDBFile = new File(ThreatConfigInfo.getThreatStorePath());
            LOGGER.log(Level.INFO, "Checking latest MapDB for corruption");
            if (!MapDBUtil.checkMapDBConsistency(latestMapDBFile)) {
                LOGGER.log(Level.INFO, "latest MapDB is also corrupted. Updating flag to reload threat data and switching to new MapDB file");
                // The return value is not used here. Only the call is needed before the reinit
                // flag is set.
                ThreatConfigInfo.getNewMapDBFileName();
                PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.reinitStore", "true");
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception when deleting corrupted MapDB File. Info : ", e);
        } finally {
            isCorruptionBeingHandled.set(false);
        }
    }

    public static int getCorruptionCount() {
        return corruptionCount.get();
    }

    public static void resetCorruptionCounter() {
        LOGGER.log(Level.INFO, "Resetting corruption counter.");
        corruptionCount.set(0);
    }

    /**
     * Catches Throwable so the flag is always cleared. The counter is reset only if the store
     * switch completes.
     */
    public static void handleMapDBCorruption() {
        isCorruptionBeingHandled.set(true);
        try {
            File dbSourceFile = new File(ThreatConfigInfo.getThreatStorePath());
            LOGGER.log(Level.INFO, "Corrupted MapDB file name: {0}, file size: {1}", new Object[]{dbSourceFile.getName(), ThreatUtil.prettyPrintFileSize(dbSourceFile.length())});
            ThreatConfigInfo.getNewMapDBFileName();
            StoreSwitchHandler storeSwitchHandler = new StoreSwitchHandler();
            storeSwitchHandler.reinitialiseStore();
            resetCorruptionCounter();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Something went wrong while handling corrupted MapDB Info : ", e);
        } finally {
            isCorruptionBeingHandled.set(false);
        }
    }

    public static boolean isCorruptionBeingHandled() {
        return isCorruptionBeingHandled.get();
    }
}
