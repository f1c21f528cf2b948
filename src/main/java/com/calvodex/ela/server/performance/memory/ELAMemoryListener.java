package com.calvodex.ela.server.performance.memory;

/**
 * Package-private, so only classes in this package can implement it.
 */
interface ELAMemoryListener {
    /**
     * Called when the used memory has exceeded threshold
     *
     * @param usedMemory the used memory in bytes
     * @param maxMemory the maximum memory in bytes
     */
    public void memoryUsageLow(long usedMemory, long maxMemory);
}
