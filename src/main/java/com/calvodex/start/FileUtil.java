package com.calvodex.start;

import java.io.File;

/**
 * File checks of the start-up code.
 */
public class FileUtil {

    /** True when the file exists, is a regular file and can be read and written. */
    public static boolean isEveryThingOk(File file) {
        return file != null && file.isFile() && file.canRead() && file.canWrite();
    }
}
