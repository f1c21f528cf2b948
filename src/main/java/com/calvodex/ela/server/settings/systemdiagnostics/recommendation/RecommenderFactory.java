/*
 * Maps a resource kind to a new recommender built on the given parameter map.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import java.util.HashMap;

public class RecommenderFactory {

    public static BaseResourceRecommender getRecommender(ResourceAttributes type, HashMap<String, Long> values) {
        // A null type throws here; every current constant has a case, so the null default is
        // reached only by constants added later.
        switch (type) {
            case CPU_CORES:
                return new CPUCoreRecommender(values);
            case RAM:
                return new MemoryRecommender(values);
            case DISK_SPACE:
                return new DiskSpaceRecommender(values);
            case INDEX:
                return new IndexSpaceRecommender(values);
            default:
                return null;
        }
    }
}
