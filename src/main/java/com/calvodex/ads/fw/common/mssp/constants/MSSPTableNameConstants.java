/*
 * Table and column names for the MSSP persistence queries, grouped by table in nested classes, so
 * each column string is reached through its table's class.
 */
package com.calvodex.ads.fw.common.mssp.constants;

public class MSSPTableNameConstants {
    public static final class FWMSSPCLIENTS{
        public static final String TABLE="FwMSSPClients";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String NAME = "NAME";
        public static final String LOGO_NAME = "LOGO_NAME";
        public static final String LOGO_PATH = "LOGO_PATH";
        public static final String EMAIL = "EMAIL";
        public static final String STATUS_ID = "STATUS_ID";
    }

    public static final class FWMSSPCLIENTDETAILS{
        public static final String TABLE="FwMSSPClientDetails";
        public static final String UID = "UID";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
    }

    /**
     * MSSPClientStatus filters this table on STATUS or STATUS_CODE and reads STATUS_ID,
     * STATUS_CODE, STATUS and DISPLAY_NAME from it.
     */
    public static final class FWMSSPCLIENTSTATUS {
        public static final String TABLE="FwMSSPClientStatus";
        public static final String STATUS_ID = "STATUS_ID";
        public static final String STATUS_CODE = "STATUS_CODE";
        public static final String STATUS = "STATUS";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String SEVERITY        ="SEVERITY";

    }

    /**
     * MSSPTechnicianUtil writes and deletes rows of this table keyed by USER_ID and CLIENT_ID;
     * mapNewClients does not set MAP_ID.
     */
    public static final class FWMSSPCLIENTTECHNICIANMAPPING {
        public static final String TABLE="FwMSSPClientTechnicianMapping";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String MAP_ID="MAP_ID";
        public static final String USER_ID="USER_ID";
    }
}
