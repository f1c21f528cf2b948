/*
 * Holds the shared settings for archive handling: the product home folder, relative folder paths
 * under it, the name and parsing patterns of the archive-location config file, key names for
 * result maps, and small nested groups of block types, actions and block states. productHome is
 * the only field that can change. The static block fills it once, when the class is first used,
 * from fallback system properties. The helpers then join it with the relative paths below.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others;

import java.io.File;

public final class ArchiveConstants {

    /**
     * Public and not final, so the static block can swap a null for a fallback value, and any
     * caller could also reassign it.
     */
    public static String productHome = System.getProperty("product.home");
    /**
     * Starts with the platform separator so it can be appended straight to productHome; on Unix,
     * productHome /opt/x gives /opt/x/apps/dataengine-xnode.
     */
    public static final String ARCHIVE_APPS_PATH = File.separator + "apps" + File.separator + "dataengine-xnode";
    public static final String ARCHIVE_CONF_PATH = ARCHIVE_APPS_PATH + File.separator + "conf" + File.separator + "datarepository";
    public static final String DEFAULT_ARCHIVE_PATH = ARCHIVE_APPS_PATH + File.separator + "data" + File.separator + "archive";

    public static final String ARCHIVE_LOC_CONF_FILE = "archive-locations.conf";
    public static final String ARCHIVE_LOC_STATE = "current";
    /**
     * Matches each "path =" followed by at least two more characters, up to a line break or the
     * end of the input. The match includes the trailing line break, which the helper later trims.
     */
    public static final String ARCHIVE_CONF_FILE_REGEX = "(path =.{2,}([\\n\\r]|$))";
    /**
     * Removed from each regex match to leave only the location value.
     */
    public static final String ARCHIVE_CONF_FILE_REPLACE = "path = ";

    public static final String ARCHIVE_PATH_LAST_WORD = "dataengine";
    public static final String ARCHIVE_FULL_PATH = File.separator + "frozen";
    /**
     * Matches from the first dot to the end, so replacing the match with nothing strips all
     * extensions: block.zip.gz becomes block.
     */
    public static final String SEARCH_FILE_REPLACE_REGEX = "[.](.*)$";
    public static final String DE_SERVICE = "CalvoDex DataSecurity Plus - DataEngine XNode";

    public static final String DOT_ZIP = ".zip";
    public static final String DOT_GZ = ".gz";

    public static final String ALL_COUNT = "allCount";
    public static final String LOADED_COUNT = "loadedCount";
    public static final String UNLOADED_COUNT = "unLoadedCount";
    public static final String PROCESSING_COUNT = "processingCount";
    public static final String TYPE = "TYPE";
    public static final String REPO_LIST = "REPO_LIST";
    public static final String TIME_MAP = "TIME_MAP";
    public static final String SEARCH_OBJ = "SEARCH_OBJ";
    public static final String TABLE_DATA = "tableData";
    public static final String TABLE_COUNT = "tableCount";
    public static final String LOADED_AT = "LOADED_AT";
    public static final String UNLOADING_AT = "UNLOADING_AT";

    public static final String ERROR = "ERROR";
    public static final String MESSAGE = "MESSAGE";

    public static final String IS_RUNNING = "isRunning";

    public static final String ARCHIVE_RUN_STATUS = "ARCHIVE_RUN_STATUS";
    public static final String STATUS = "STATUS";
    public static final String COUNT = "COUNT";

    public static final String REPO_NAME = "REPO_NAME";
    public static final String RETENTION_DAYS = "RETENTION_DAYS";
    public static final String DEFROST_DAYS = "DEFROST_DAYS";
    public static final String PURGE_DAYS = "PURGE_DAYS";
    /**
     * START_DATE and END_DATE together span every timestamp when counting or listing blocks.
     * END_DATE is also what getEpocTo returns when no cutoff applies.
     */
    public static final Long START_DATE = 0L;
    public static final Long END_DATE = Long.MAX_VALUE;

    // Fall back to server.home, then user.dir, when product.home is not set
    static {
        if (productHome == null) {
            productHome = System.getProperty("server.home");
            if (productHome == null) {
                productHome = System.getProperty("user.dir");
            }
        }
    }

    /**
     * Selects which blocks to count or list. getDEBlockMetaSearchText maps LOAD, UNLOAD and
     * PROCESS to a state filter, and ALL to no filter.
     */
    public static final class TYPES {

        public static final int ALL = 1;
        public static final int LOAD = 2;
        public static final int UNLOAD = 3;
        public static final int PROCESS = 4;

    }

    public static final class ACTIONS {

        public static final String RUN = "run";
        public static final String CHECK = "check";
        public static final String LOAD = "load";
        public static final String UNLOAD = "unload";

    }

    /**
     * State names matched in block metadata filters: LOAD selects DEFROST, UNLOAD selects FROZEN
     * and PROCESS selects FROZEN_TO_DEFROST.
     */
    public static final class DE_STATES {

        public static final String FROZEN = "FROZEN";
        public static final String DEFROST = "DEFROST";
        public static final String FROZEN_TO_DEFROST = "FROZEN__TO_DEFROST";

    }

}
