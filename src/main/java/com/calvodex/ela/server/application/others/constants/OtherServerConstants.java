/*
 * Shared string and int constants that the server-application code uses as map keys, table column
 * names, application-type labels and log-format names, so that callers compare and look up values
 * with the same spellings. The entries fall loosely into source types (Oracle, printer, MSSQL,
 * terminal and three short product codes), column keys such as HOSTID and FORMATID, response keys
 * and messages, and two numeric application kinds.
 */
package com.calvodex.ela.server.application.others.constants;

public class OtherServerConstants {

    public static final String HOSTS = "HOSTS";
    public static final String APPTYPE = "APPTYPE";
    public static final String ORACLE = "Oracle";
    public static final String ORACLELOGS = "oracleLogs";

    public static final String PRINTER = "printer";
    public static final String PRINTERLOGS = "printerLogs";
    public static final String PRINTSERVER = "PrintServer";

    public static final String MSSQL_AUDIT_LOGS = "mssqlauditLogs";
    public static final String MSSQL = "MSSQL";

    public static final String TERMINALLOGS = "TerminalLogs";
    public static final String TERMINAL = "Terminal";

    public static final String PASSWORD_MANAGER_PRO = "PMP";
    public static final String OP_MANAGER = "OPM";
    public static final String AD_MANAGER_PLUS = "ADAP";


    public static final String HOSTID="HOSTID";
    public static final String FORMATID="FORMATID";

    public static final String FGROUP="FGROUP";
    public static final String TYPE="TYPE";
    public static final String APPLICATION="APPLICATION";
    public static final String SLID="SLID";
    public static final String SERVICETYPE="SERVICETYPE";
    public static final String SERVICEID="SERVICEID";
    public static final String STATUS_CODE="STATUS_CODE";
    public static final String RESPONSE ="RESPONSE" ;
    public static final String SUCCESS = "Success";
    public static final String UNABLE_TO_ADD = "Unable to add servers";
    public static final String STATUS="STATUS";
    /**
     * HOST_ID and HOSTID are distinct keys that differ only by the underscore, so using the wrong
     * one silently misses the value.
     */
    public static final String HOST_ID="HOST_ID";
    public static final String PORTS="PORTS";
    public static final String FORMATNAME="FORMATNAME";
    /**
     * This differs from PRINTERLOGS only in the case of its first letter, and string comparison is
     * case-sensitive, so the two never match each other.
     */
    public static final String PRINTERLOGS_CAPS="PrinterLogs";

    public static final String NAME="NAME";
    public static final String VALUE="VALUE";


    public static final String APPID="APPID";
    public static final String REPORTID="REPORTID";
    public static final String FILTERNAME="FILTERNAME";
    public static final String EXP_ID="EXP_ID";
    public static final String COLUMN_NAME="COLUMN_NAME";


    /**
     * The value is "OS", not the constant's name.
     */
    public static final String CATEGORY="OS";


    public static final int INTERNAL_APPLICATION = 1;
    public static final int EXTERNAL_APPLICATION = 2;

}
