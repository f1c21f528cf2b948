package com.calvodex.ela.server.common.constants;

public class ECConstants {
    
    //Number of rows in Top N reports
    public static final String ROWS_IN_TOP_N_REPORTS = "10";
    /**
     * This is held as a String, like ROWS_IN_TOP_N_REPORTS, so any numeric use has to parse it
     * first.
     */
    public static final String VIEWS_PER_PAGE = "10";
    
    public static final String PATCH_UPDATER = "PATCH_UPDATER";
}
