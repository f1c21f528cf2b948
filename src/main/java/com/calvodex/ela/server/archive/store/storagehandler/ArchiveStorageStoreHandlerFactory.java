/*
 * Chooses the storage handler for an archive location type: local, remote shared path or cloud,
 * each created with the config id.
 */
package com.calvodex.ela.server.archive.store.storagehandler;

import com.calvodex.ela.server.archive.ArchiveConstants;

public class ArchiveStorageStoreHandlerFactory {


    /**
     * Returns null for any other type; a null locationType throws on equals.
     */
    public static AbstractArchiveStorageStoreHandler getArchiveLocationObject(Long locationType, Long configID) {

        if (locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
            return new ArchiveLocalStorage(configID);
        } else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
            return new ArchiveSharedStorage(configID);
        } else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            return new ArchiveAwsStorage(configID);
        }
        return null;
    }
}
