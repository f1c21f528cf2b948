package com.calvodex.fileauditplus.modules.diskspace;

/**
 * The free and total space, in megabytes, of the drive the server is installed on, as of the last
 * calculateDiskSpace(); -1 when it could not be read, null before the first calculation.
 */
public final class DiskSpace {

    private static final DiskSpace INSTANCE = new DiskSpace();

    private volatile Long freeSpace;
    private volatile Long totalSpace;

    private DiskSpace() {
    }

    public static DiskSpace getInstance() {
        return INSTANCE;
    }

    public void calculateDiskSpace() {
        totalSpace = DiskSpaceUtil.getTotalDiskSpace();
        freeSpace = DiskSpaceUtil.getFreeDiskSpace();
    }

    /** The free space in megabytes. */
    public Long getDiskSpace() {
        return freeSpace;
    }

    /** The total space in megabytes. */
    public Long getTotalSpace() {
        return totalSpace;
    }
}
