/*
 * Resolves the product's installation root once, from JVM system properties, when the class is
 * first loaded, and derives from it a set of fixed directory, file and executable paths as public
 * constants. The constants are computed in static initialization order, so each one can only use
 * constants declared above it. A build property decides which webapp folder and which archive
 * location are used.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;

public final class RmpPaths {

    // Root directory: server.dir, else server.home, else product.home
    static {
        // The static block runs before the field initializers below it, which is what lets
        // RMP_ROOT_DIR copy an rmpRootDir that is already set; moving the block below the
        // RMP_ROOT_DIR declaration, or giving rmpRootDir an initializer, would leave RMP_ROOT_DIR
        // null.
        try {
            if (System.getProperty("server.dir") != null) {
                RmpPaths.rmpRootDir = System.getProperty("server.dir");
            } else if (System.getProperty("server.home") != null) {
                RmpPaths.rmpRootDir = System.getProperty("server.home");
            } else {
                RmpPaths.rmpRootDir = System.getProperty("product.home");
            }

        } catch (Exception e) {
            // If reading the properties throws, the stack trace is logged and server.dir is read
            // once more as a last attempt.
            LogWriter.general.severe(LogWriter.getStackTrace(e));
            RmpPaths.rmpRootDir = System.getProperty("server.dir");
        }
    }

    /**
     * Holds the resolved root during class initialization; it has no initializer, so the value set
     * in the static block is kept.
     */
    private static String rmpRootDir;
    /**
     * When none of the three properties is set this is null, and every path built from it by
     * concatenation then starts with the text null.
     */
    public static final String RMP_ROOT_DIR = rmpRootDir;
    /**
     * BIN_DIR, RMP_BIN_DIR and DATA_DIR are joined with a literal backslash rather than
     * File.separator, so their text is the same on every platform.
     */
    public static final String BIN_DIR = RmpPaths.RMP_ROOT_DIR + "\\Bin";
    public static final String RMP_BIN_DIR = RmpPaths.BIN_DIR + "\\RMP";
    public static final String DATA_DIR = RmpPaths.RMP_ROOT_DIR + "\\Data";

    public static final String REM_CMD_EXEC = "RemCmdExe.vbs";
    public static final String PS_EXEC_PATH = RMP_BIN_DIR + File.separator + "RemoteExec.exe";
    public static final String ES_PATH = RMP_ROOT_DIR + File.separator + "ES";
    public static final String ES_EXCLUDE_PATH = ES_PATH + File.separator + "Exclude.txt";
    public static final String ES_CONF_PATH = ES_PATH + File.separator + "config";
    public static final String ES_HEAP_DUMP = ES_PATH + File.separator + "heapdump";
    public static final String ES_DATA_PATH = RMP_ROOT_DIR + File.separator + "esdata";
    public static final String ES_DATA_PATH_FOR_OMP = RMP_ROOT_DIR + File.separator + "elasticsearch" + File.separator + "data";
    /**
     * The two relative data paths, like the non-ADMP archive path, resolve against the process
     * working directory, not against RMP_ROOT_DIR.
     */
    public static final String ES_DATA_RELATIVE_PATH = "." + File.separator + ".." + File.separator + "esdata";
    public static final String ES_DATA_RELATIVE_PATH_FOR_OMP = "." + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "data";
    public static final String EXCHANGE_DATA_FOLDER = "exchangedata";
    public static final String ES_LOGS_PATH = RMP_ROOT_DIR + File.separator + "logs" + File.separator + "eslogs";
    public static final String ES_BIN = ES_PATH + File.separator + "bin";
    public static final String ES_EXEC = "elasticsearch.bat";
    public static final String ES_SERVER_PATH = "https://downloads.vendor.example/packages/ES.zip";
    public static final String SP_DATA_FOLDER = "spdata";
    public static final String STORAGE_CONFIG_PATH = RMP_ROOT_DIR + File.separator + "conf" + File.separator + "BackupStorage";
    public static final String STORAGE_CONFIG_XML = STORAGE_CONFIG_PATH + File.separator + "StorageConfig.xml";
    public static final String GSUITE_DATA_FOLDER = "gsuite";
    public static final String GSUITE = RmpPaths.RMP_ROOT_DIR + File.separator + GSUITE_DATA_FOLDER;
    public static final String FORM_FILE_TEMP = RMP_ROOT_DIR + File.separator + "formfiles";
    /**
     * Compared case-insensitively with the build's product.name; it has to be declared before the
     * two constants that read it, since a forward reference by simple name in an initializer does
     * not compile.
     */
    public static final boolean ISADMP = GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus");
    /**
     * True selects the adsm webapp folder, false selects admp_rmp.
     */
    public static final String GSUITE_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "webapps" + File.separator + (ISADMP ? "adsm" : "admp_rmp") + File.separator + "gsuite" + File.separator + "tempAttachments";
    /**
     * When ISADMP is true the archive lives under ES_PATH; otherwise it is the relative path
     * ./../es_backup_archive.
     */
    public static final String ES_ARCHIVE_DIR = ISADMP ? ES_PATH + File.separator + "es_backup_archive" : "./../es_backup_archive";
}
