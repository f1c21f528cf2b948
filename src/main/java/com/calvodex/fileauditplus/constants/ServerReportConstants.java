package com.calvodex.fileauditplus.constants;

/**
 * This class contains the types of Parameters commonly used in Server Reports, which are used as keys of maps.
 *
 */
public final class ServerReportConstants {

    //Parameter Map Keys
    public static final String REPORT_CATEGORIES = "REPORT_CATEGORIES";
    /**
     * REPORT_CATEGORIES ("REPORT_CATEGORIES") and REPORTCATEGORIES ("reportCategories") are
     * distinct keys and do not match each other.
     */
    public static final String REPORT_INPUT_MAP = "REPORT_INPUT_MAP";

    /**
     * The value is "FILTER", not the constant's name.
     */
    public static final String REPORT_FILTER = "FILTER";

    public static final String REPORTCATEGORIES = "reportCategories";
    public static final String INPUTS = "inputs";
    public static final String DISK_USAGE = "DISK_USAGE";
    public static final String TREND = "TREND";

    public static final String REPORT_DATA = "REPORT_DATA";

    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String TABLE_LIST = "TABLE_LIST";
    public static final String COLUMN_RETURNTYPE_MAP = "columnReturnTypeMap";
    public static final String SORTCOLUMN = "sortColumn";
    public static final String SORTORDER = "sortOrder";
    public static final String PAGESIZE = "pageSize";
    public static final String ROWNUMBER = "rowNumber";

    public static final String CHECKBOX_ID = "CHECKBOX_ID";
    public static final String REPORTS = "REPORTS";
    public static final String DATA = "data";


    /*Report IDs*/
    public static final String FILE_COPY_REPORT_ID = "FILE_COPY_REPORT_ID";




    /**
     * The class only holds constants. Being final with a private constructor, it can be neither
     * instantiated nor subclassed.
     */
    private ServerReportConstants() {
         // to prevent instance creation
    }

}
