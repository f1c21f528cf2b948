package com.calvodex.dsp.fileaudit.component.server.shares;

import java.util.HashMap;

/**
 * A Static class used for getting various properties of a shared object
 *
 */
public final class ShareProperties {

    /**
     * Files Natively available shared properties
     */
    public static final String[] NATIVE_SHARE_PROPS = {"Name", "Location", "Host Computer", "Local Path", "Current User Count", "Description", "Max User Count"};
    /**
     * DB Columns corresponding to NATIVE_SHARE_PROPS
     */
    public static final String[] SHARE_PROP_COLUMNS = {"SHARE_NAME", "LOCATION", "HOST_COMPUTER", "LOCAL_PATH", "CURRENT_USER_COUNT", "DESCRIPTION", "MAX_USER_COUNT"};
    /**
     * Datatype of corresponding NATIVE_SHARE_PROPS
     */
    public static final String[] SHARE_PROP_DATA_TYPE = {"String", "String", "String", "String", "Long", "String", "Long"};

    /**
     * Keys 0 to 3 and 999 map to message keys for the level labels; callers look up a level number
     * and get back the key, or null for any other number.
     */
    public static final HashMap<Integer, String> LEVELS = new HashMap<Integer, String>(5) {
        {
            this.put(999, "dsp.File_Audit.server_config.level.ALL");
            this.put(0, "dsp.File_Audit.server_config.level.None");
            this.put(1, "dsp.File_Audit.server_config.level.One");
            this.put(2, "dsp.File_Audit.server_config.level.Two");
            this.put(3, "dsp.File_Audit.server_config.level.Three");
        }
    };
}
