/*
 * Assigns Long codes 1 to 19 to technician actions. For READ to UPDATE (1 to 4) the failure code
 * is the action plus 4, for example CREATE 2 and CREATE_FAIL 6. For AGENT_INSTALL, RPC, HTTP and
 * AGENT_START_STOP it is the action plus 1, and EXPORT, MOVE and RESCAN have no failure codes.
 */
package com.calvodex.fileauditplus.constants;

public class TechnicianActionsConstants {

    //Read
    public static final Long READ = 1L;

    //Create
    public static final Long CREATE = 2L;

    //Delete
    public static final Long DELETE = 3L;

    //Update
    public static final Long UPDATE = 4L;

    //Read_Fail
    public static final Long READ_FAIL = 5L;

    //Create_Fail
    public static final Long CREATE_FAIL = 6L;

    //Delete_Fail
    public static final Long DELETE_FAIL = 7L;

    //Update_Fail
    public static final Long UPDATE_FAIL = 8L;

    //Agent Install
    public static final Long AGENT_INSTALL = 9L;

    //Agent Install_Fail
    public static final Long AGENT_INSTALL_FAIL = 10L;

    //RPC
    public static final Long RPC = 11L;

    //RPC_Fail
    public static final Long RPC_FAIL = 12L;

    //HTTP
    public static final Long HTTP = 13L;

    //HTTP_FAIL
    public static final Long HTTP_FAIL = 14L;

    //Agent Start_Stop
    public static final Long AGENT_START_STOP = 15L;

    //Agent Start_Stop_Fail
    public static final Long AGENT_START_STOP_FAIL = 16L;

    //Export
    public static final Long EXPORT = 17L;

    //Move
    public static final Long MOVE = 18L;

    //ReScan
    public static final Long RESCAN = 19L;

}
