/*
 * Maps a location type to its storage config handler: REMOTE gives the shared-storage handler,
 * CLOUD gives the AWS one, and any other type gives null.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.ArchiveConstants;

public class ArchiveStorageConfigHandlerFactory {

    public static AbstractArchiveStorageConfigHandler getArchiveConfigurationObject(Long locationType){

        if(locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
            return new ArchiveSharedStorageConfigHandler();
        }else if(locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())){
            return new ArchiveAwsStorageConfigHandler();
        }
        return null;
    }

}
