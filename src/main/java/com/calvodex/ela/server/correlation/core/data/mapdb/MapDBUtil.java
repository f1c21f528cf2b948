/*
 * Gathers static helpers for MapDB file stores: creating and opening file databases, committing
 * with optional compaction, deleting, detecting and repairing a header checksum failure, and
 * building or matching container names. Container names follow the identity_PRE_field_PRE_value
 * pattern, which getFormattedContainerID builds and getMatchingMAPContainer parses back by prefix.
 * On machines that ServerDetailsBean reports as 64-bit, files are memory-mapped.
 */
package com.calvodex.ela.server.correlation.core.data.mapdb;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

public class MapDBUtil {

    private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());
    private static final String LIVE_FILENAME_FORMAT = "%d_%d_MDB.dmp";
    private static final String MAP_NAME_FORMAT = "%s_PRE_%s_PRE_%s";

    /**
     * Both branches commit and compact and leave the store closed. On 64-bit, the mapped store is
     * closed first and compaction runs on a second, non-mapped handle to the same file.
     */
    public static void commitAndCompactMapDBStore(DB store,String file) {
        DB currentDataStore = store;
        if(ServerDetailsBean.getInstance().is64BitMachine()){
            currentDataStore.commit();
            currentDataStore.close();
            DB temp_forCompact = DBMaker.fileDB(file)
                    .make();
            temp_forCompact.getStore().compact();
            temp_forCompact.close();
        }else{
            currentDataStore.commit();
            currentDataStore.getStore().compact();
            currentDataStore.close();
        }
    }

    public static void commitAndCloseMapDBStore(DB currentDataStore) {
        currentDataStore.commit();
        currentDataStore.close();
    }

    public static void deleteMapDBStore(DB dataStore, File file) {
        if (dataStore != null) {
            dataStore.close();
        }
        // A file that cannot be deleted now is logged and scheduled for deletion on JVM exit.
        if (!file.delete()) {
            LOGGER.log(Level.INFO, "Could not delete off-heap store {0}", file);
            file.deleteOnExit();
        }
    }

    /**
     * Returns null when the file already exists, so it only creates. openMapDBFile mirrors it,
     * returning null for a missing file.
     */
    public static DB createMapDB(File requestedFile) {
        if (requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

    public static DB openMapDBFile(File requestedFile){
        if(!requestedFile.exists()){
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

    public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {
        // Returns true when the file is consistent or was moved away. It returns false only when
        // an inconsistent file is still at its path, because the rename failed and deletion is
        // only scheduled for exit.
        if(!checkMapDBConsistency(currentFile)) {
            if (!FileHandler.renameFile(currentFile, crrpFIleBack)){
                LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[]{currentFile, crrpFIleBack});
                currentFile.deleteOnExit();
            }
            if(currentFile.exists()){
                return false;
            }
        }
        return true;
    }

    public static DB createOrOpenMapDBFile(File file){
        // The cleaner hack lets MapDB unmap memory-mapped buffers when the store closes.
        if (ServerDetailsBean.getInstance().is64BitMachine()) {
            return DBMaker.fileDB(file)
                    .fileMmapEnable()
                    .cleanerHackEnable()
                    .make();
        }

        return DBMaker.fileDB(file).make();
    }

    public static boolean checkMapDBConsistency(File store){

        try {
            // A trial open with file locking disabled, closed at once, detects a bad header
            // checksum without holding a lock on the file.
            DBMaker.fileDB(store)
                    .fileLockDisable()
                    .make().close();
            return true;

        } catch (DBException.DataCorruption  exception){

            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            // The recovery path reopens with the header checksum bypassed, then commits and
            // closes. Success counts as consistent, and any exception there counts as
            // inconsistent.
            return recoverFromCorruption(store);

        } catch (Exception exception) {
            // Any other opening failure is logged and reported as inconsistent.
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception.getMessage());
        }
        return false;
    }

    private static boolean recoverFromCorruption(File store){
        try {
            DB mapDB = DBMaker.fileDB(store)
                    .fileLockDisable()
                    .checksumHeaderBypass()
                    .make();

            mapDB.commit();
            mapDB.close();

            LOGGER.log(Level.INFO, "MapDB closed successfully.");
            return true;
        }catch (Exception exp){
            return false;
        }
    }

    /**
     * Matched names are removed from the caller's list as they are found, so this call changes the
     * list and a name goes to at most one field. For identity 7 and field user, the prefix is
     * 7_PRE_user_PRE_, and the name 7_PRE_user_PRE_alice maps alice to that name. Each field in
     * fieldSet gets a map, which is empty if nothing matches.
     */
    public static Map<String, Map<String, String>> getMatchingMAPContainer(List<String> availableMapFieldsInStore, Object identity, Set<String> fieldSet) {
        Map<String, Map<String, String>> temp_map = new HashMap<>();
        fieldSet.forEach(field -> {
            Map<String, String> fieldContainer = new HashMap<>();
            temp_map.put(field, fieldContainer);
            String compPrefix = String.format(MAP_NAME_FORMAT,String.valueOf(identity),field,"");
            Iterator<String> itr = availableMapFieldsInStore.iterator();
            while(itr.hasNext()){
                String mapIdentity = itr.next();
                if(mapIdentity.startsWith(compPrefix)){
                    // split treats the prefix as a regular expression; index 1 is the text after
                    // the prefix, up to any further occurrence of it.
                    String fieldValue = mapIdentity.split(compPrefix)[1];
                    fieldContainer.put(fieldValue,mapIdentity);
                    itr.remove();
                }
            }
        });
        return temp_map;
    }

    public static String getFormattedContainerID(String identity, String field, String fieldvalue){
        return String.format(MAP_NAME_FORMAT,identity,field,fieldvalue);
    }

    public static String getFormattedFileName(Long ruleID){
        // The name joins the rule ID and the current time in milliseconds, the middle part that
        // getValidFileFromList compares; for example, 42_1000_MDB.dmp.
        return String.format(LIVE_FILENAME_FORMAT, ruleID,System.currentTimeMillis());
    }
}
