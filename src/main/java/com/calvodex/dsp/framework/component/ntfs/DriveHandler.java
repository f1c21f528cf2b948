package com.calvodex.dsp.framework.component.ntfs;

import com.calvodex.fap.common.server.ADHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drives of a file server, listed by the native library with the credentials of the server's
 * domain or workgroup. Each drive is a map: OBJECT_ID (1, 2, ...), OBJECT_NAME (the drive, e.g.
 * "C:"), Size and FreeSpace.
 */
public final class DriveHandler {

    private static final double BYTES_PER_GB = 1073741824d;

    private DriveHandler() {
    }

    /** The drives with their sizes in bytes, as the library gives them. */
    public static List<Object> getDrives(Long domainId, String serverName) throws Exception {
        return getDrives(domainId, serverName, false);
    }

    /**
     * The drives; with inGB, Size is rounded up and FreeSpace down to whole gigabytes, as the disk
     * usage report gives them.
     */
    public static List<Object> getDrives(Long domainId, String serverName, boolean inGB) throws Exception {
        List<Object> drives = new ArrayList<Object>();
        ArrayList nativeDrives = ADHandler.getserverDrives(domainId, serverName);
        if (nativeDrives == null) {
            return drives;
        }
        int count = 1;
        for (Object object : nativeDrives) {
            Map nativeDrive = (Map) object;
            HashMap<Object, Object> drive = new HashMap<Object, Object>(nativeDrive);
            String name = String.valueOf(nativeDrive.containsKey("Name") ? nativeDrive.get("Name") : nativeDrive.get("OBJECT_NAME"));
            if (name.endsWith("\\")) {
                name = name.substring(0, name.length() - 1);
            }
            drive.put("OBJECT_ID", count++);
            drive.put("OBJECT_NAME", name);
            if (inGB) {
                if (nativeDrive.get("Size") != null) {
                    drive.put("Size", (int) Math.ceil(Double.parseDouble(nativeDrive.get("Size").toString()) / BYTES_PER_GB));
                }
                if (nativeDrive.get("FreeSpace") != null) {
                    drive.put("FreeSpace", (int) Math.floor(Double.parseDouble(nativeDrive.get("FreeSpace").toString()) / BYTES_PER_GB));
                }
            }
            drives.add(drive);
        }
        return drives;
    }
}
