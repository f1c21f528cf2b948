/*
 * Lists the kinds of scheduled sync, each tied to a schedule name that toString returns in place
 * of the constant's own name.
 */
package com.calvodex.ela.server.threat.constants.creator;

public enum CreatorSyncType {
    DEFAULT_THREAT("ThreatCreatorPollSchedule"),
    IP_GEO_INFO("GeoInfoUpdateSchedule"),
    LATEST_BUILD_UPDATER("LatestBuildUpdater"),
    PATCH_UPDATE_SCHEDULER("PatchUpdateSchedule");

    private final String value;
    CreatorSyncType(String value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
