/*
 * Computes one disk-space figure for a path, chosen by an attribute key, and runs as a Callable so
 * the figure can be produced on an executor thread. call delegates to calculateDiskSpace, which
 * reads the path and key from the static fields the constructor sets.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util;

import com.calvodex.ela.server.common.io.file.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

class ELADiskSpaceCalculator implements Callable<Long>{

    private static String location;
    private static String attributeName;

    public ELADiskSpaceCalculator(String location, String attrName) {
        this.location = location;
        this.attributeName = attrName;
    }

    @Override
    public Long call() throws Exception {
        return calculateDiskSpace();
    }

    public static Long calculateDiskSpace () {
        File file = new File(location);
        Long size;
        switch (attributeName){
            case "FREE_SPACE": size = file.getFreeSpace();  break;
            case "LOCATION_SPACE": size = FileUtils.sizeOfDirectory(file);  break;
            // Space used on the volume by everything outside this location: total 500, location
            // size 120 and free 300 give 80.
            case "OTHER_USED_SPACE": size = file.getTotalSpace() - (FileUtils.sizeOfDirectory(file) + file.getFreeSpace());  break;
            case "TOTAL_SPACE": size = file.getTotalSpace();  break;
            // An unrecognised key yields 0 rather than an error.
            default: size = 0L;
        }
        return size;
    }
}
