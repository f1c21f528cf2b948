/*
 * Gathers key names and numeric defaults for process hunting. They serve mostly as keys into the
 * log record map and into the criteria JSON that ProcessAnalysisDataHandler builds. Some names
 * share one value, so either name reads and writes the same key.
 */
package com.calvodex.itsf.common.incident.workbench.type.constants;

public class ProcessHuntingConstants {

    public static final String IS_INITIAL = "IS_INITIAL";
    public static final String PARENT_PROCESS_ID = "PARENTPROCESSID";
    public static final String PROCESS_ID = "PROCESSID";
    public static final  String COMMANDLINE = "COMMANDLINE";
    public static final String PROCESS_NAME = "PROCESSNAME";
    public static final String TIME = "TIME";
    public static final String CHILDREN = "CHILDREN";

    public static final String QUERY = "QUERY";
    public static final String DATE = "DATE";
    public static final String START_TIME = "START_TIME";
    public static final String END_TIME = "END_TIME";

    public static final String FROM = "FROM";
    public static final String LIMIT = "LIMIT";
    public static final String ID = "ID";
    public static final String FORMATTED_TIME = "FORMATTED_TIME";

    public static final String RAWLOG = "RAWLOG";
    public static final String MSGFIELD  = "MSGFIELD";
    public static final String EVENT_ID = "EVENTID";

    public static final String LOGTIME = "LOGTIME";
    public static final String BEFORETIME = "BEFORETIME";
    public static final String AFTERTIME = "AFTERTIME";

    public static final String HOSTNAME = "HOSTNAME";

    public static final  String PROCESSGUID = "PROCESSGUID";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String PARENT_PROCESS_GUID = "PARENTPROCESSGUID";

    public static final String DATA = "DATA";
    public static final String UUID_INDEX_SEPARATOR="###";
    public static final String HOSTID = "HOSTID";

    public static final String TIMELINE_LIMIT = "TIMELINE_LIMIT";
    /**
     * Key handed to ObjectFactory.getImpl to obtain the ProcessHuntingTreeAdapter used for log
     * lookups.
     */
    public static final String PROCESS_TREE_IMPL ="PROCESS_TREE_IMPL";

    /**
     * PROCESSID holds the same value as PROCESS_ID, and PARENTPROCESSGUID the same as
     * PARENT_PROCESS_GUID; each pair must change together to stay in step.
     */
    public static final String PROCESSID = "PROCESSID";
    public static final String PARENTPROCESSGUID ="PARENTPROCESSGUID";
    /**
     * Written under TIMELINE_LIMIT in every criteria object the process handler builds.
     */
    public static final int MINIMUM_TIMELINE_LIMIT= 100;

    /**
     * Same value as HOSTNAME.
     */
    public static final String HOST_NAME = "HOSTNAME";

    /**
     * Written under both BEFORETIME and AFTERTIME, so the two always carry the same value.
     */
    public static final  Long LOGTIMESPAN=28800000L;

    public static final String HOSTTYPE ="HOSTTYPE";

    public  static final String LOGTYPE="LOGTYPE";
    /**
     * Compared with a record's HOSTTYPE after lowercasing both, so WINDOWS or windows also
     * matches.
     */
    public static final String LOGTYPE_WINDOWS="Windows";
    /**
     * Written as LOGTYPE for Sysmon records that do not take the Windows path.
     */
    public static final String LOGTYPE_SYSMON="SYSMON";
    public static final String FORMAT_ID="FORMATID";
    public static final String FORMATNAME="FORMATNAME";
    public static final String  MESSAGE="MESSAGE";
    public static final String DOMAIN = "DOMAIN";
    public static final String MAXCHILDLIMIT = "MAXCHILDLIMIT";
    public static final int DEFAULT_LEVEL_CHILD= 50;
    public static final String CHILDREN_COUNT = "CHILDREN_COUNT";
    public static final String IS_EXPORT = "IS_EXPORT";

    public static final int DEFAULT_GRAPH_LEVEL_LIMIT=3;

    public static final String PARENT="PARENT";

    public static final String SELECTED_PROCESS_ID="SELECTED_PROCESS_ID";
    public static final String PARENT_END_REACHED="PARENT_END_REACHED";
    /**
     * Unlike the other keys, this value is camel case, so lookups must spell it hasNextLevel.
     */
    public static final String HAS_NEXT_LEVEL="hasNextLevel";

    public static final String PARENT_PROCESS_NAME="PARENTPROCESSNAME";

    public static final String PROCESS_DATA_AVAILABLE="PROCESS_DATA_AVAILABLE";

    public static final String PROCESS_STARTED_BEFORE_TIME="PROCESS_STARTED_BEFORE_TIME";
    public static final String PROCESS_ENDED_AFTER_TIME="PROCESS_ENDED_AFTER_TIME";


}
