package com.calvodex.rmp.db.dbmanager.dbchange;

import com.calvodex.ads.fw.util.CommonUtil;

public class ChangeDBServer {

    /**
     * The database in use: "postgres", "mssql" or "mysql".
     */
    public static String getActiveDB() {
        String name = CommonUtil.getDBServerName();
        return name == null ? "postgres" : name.toLowerCase();
    }
}
