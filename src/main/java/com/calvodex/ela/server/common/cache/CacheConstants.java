package com.calvodex.ela.server.common.cache;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Settings of the off-heap caches.
 */
public final class CacheConstants {

    /**
     * Directory of the cache stores; ends with a separator.
     */
    public static final String DEFAULT_OFF_HEAP_CACHE_DIRECTORY = System.getProperty("server.dir") + File.separator + "data" + File.separator + "cache" + File.separator;

    /**
     * Delay between two compactions of the stores, in milliseconds.
     */
    public static final long MAPDB_CACHE_COMPACTION_DELAY = TimeUnit.HOURS.toMillis(1);

    /**
     * A store file larger than this many bytes is compacted.
     */
    public static final long MAPDB_CACHE_COMPACTION_SIZE_LIMIT = 50L * 1024 * 1024;

    private CacheConstants() {
    }
}
