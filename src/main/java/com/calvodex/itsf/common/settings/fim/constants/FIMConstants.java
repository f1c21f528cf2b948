/*
 * Shared keys and flags for the FIM code. They cover database column names that FIMPlatforms and
 * FIMStatusManager read, request-parameter names such as IDS that FIMStatusManager takes from
 * incoming JSON, boolean status flags, and two enums of operations and statuses. Nothing here
 * holds state.
 */
package com.calvodex.itsf.common.settings.fim.constants;

public class FIMConstants {

    //-----------------------FIM TABLE COLUMNS----------------------------------------------
    
    public static final String COLUMN_ID_LOC = "LOC_ID";
    /**
     * FIMStatusManager.deleteFrom uses this to select rows of the agent-request and
     * template-mapping tables by collection config ID.
     */
    public static final String COLUMN_CONFIG_ID = "COLLECTION_CONFIG_ID";
    public static final String COLUMN_ID_TEMPLATE = "TEMPL_ID";
    public static final String COLUMN_TEMPLATE_NAME = "TEMPL_NAME";
    public static final String COLUMN_ID_FIM = "FIM_ID";
    public static final String COLUMN_ID_SLID = "SLID";
    public static final String COLUMN_INCLUDE = "INCL_LOC";
    public static final String COLUMN_EXCLUDE = "EXCL_LOC";
    /**
     * Several constants share one value: this, AGENTDETAILS_USERNAME and the upper-case parameter
     * keys DEVICENAME, SLID, PORT and ID repeat column values. Changing one of them leaves its
     * twin unchanged.
     */
    public static final String COLUMN_AUDITUSER = "USERNAME";
    public static final String COLUMN_FILETYPES = "FILETYPE";
    public static final String COLUMN_FILETYPEINCL = "ISINCLUDE";
    public static final String COLUMN_ISDEFAULT = "ISDEFAULT";
    public static final String COLUMN_CHECKSUM = "CHECKSUM";
    /**
     * ID and NAME are the two FIM_Platforms columns FIMPlatforms reads to translate a platform ID
     * to its name and back.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_PLATFORM_ID = "PLATFORM_ID";
    
    /**
     * FIMStatusManager.changeStatus takes these as its flag: true writes the ENABLED collection
     * status and false writes DISABLED.
     */
    public static final boolean ENABLE_FIM = true;
    public static final boolean DISABLE_FIM = false;

    //PARAMETER FOR GETTING AGENT DETAILS
    public static final String AGENTDETAILS_DEVICENAME = "DEVICENAME";
    public static final String AGENTDETAILS_USERNAME = "USERNAME";
    public static final String AGENTDETAILS_PASSWORD = "PASSWORD";
    public static final String AGENTDETAILS_SSH_PORT = "PORT";

    // PARAMETER NAMES
    public static final String LOCATIONS = "locations";
    public static final String TEMPLATE_LOCATIONS = "templatelocations";
    public static final String NAME = "name";
    public static final String ISDIR = "isdir";
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";
    public static final String USERNAME = "username";
    public static final String EXCLUDE_TYPE = "excludetypes";
    public static final String INCLUDE_TYPE = "includetypes";
    public static final String VALUE = "value";
    public static final String TITLE = "title";
    public static final String ID = "ID";
    /**
     * FIMStatusManager reads this key as a JSON array of device IDs in enable, disable and delete
     * requests.
     */
    public static final String IDS = "IDS";
    public static final String LOCATION_GROUPS = "LOCATION_GROUPS";
    public static final String SELECTED_TEMPLATE_IDS = "SELECTED_TEMPLATE_IDS";
    public static final String COLLECTOR_ID = "COLLECTOR_ID";
    public static final String DEVICENAME = "DEVICENAME";
    public static final String DEVICE_DETAILS = "DEVICE_DETAILS";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String WORKGROUP_ID = "WORKGROUP_ID";
    public static final String PLATFORM = "PLATFORM";
    public static final String PORT = "PORT";
    public static final String HOSTNAME = "HOSTNAME";
    public static final String SLID = "SLID";
    public static final String LOCATION = "LOCATION";
    public static final String LOGLEVEL = "LOGLEVEL";

    /**
     * Enum to define various operations
     */
    public enum Operation {
        ADD,
        MODIFY,
        DELETE
    }
    
    /**
     * Enum to define various status
     */
    public enum Status {
        ENABLE,
        DISABLE,
        UPDATE,
        DELETE,
        GETSTATUS
    }
    
    
}
