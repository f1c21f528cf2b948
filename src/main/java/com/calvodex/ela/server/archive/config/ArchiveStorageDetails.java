/*
 * Base for archive storage details that carry an active flag. getInstance picks the subclass from
 * the location type (shared storage for REMOTE, AWS for CLOUD) and returns null for any other
 * type; ArchiveConfiguration.setLocationType stores that result as is.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.ArchiveConstants;

public abstract class ArchiveStorageDetails {

    public static ArchiveStorageDetails getInstance(Long locationtype) {
        if (locationtype.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
            return new ArchiveSharedStorageDetails();
        } else if (locationtype.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            return new ArchiveAwsStorageDetails();
        } else {
            return null;
        }
    }

    public abstract Boolean getActive();

    public abstract void setActive(Boolean active);

}
