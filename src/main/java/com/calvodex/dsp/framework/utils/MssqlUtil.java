/*
 * Builds Windows command lines that run the SQL Server bcp tool to load a file into a table or
 * export a table to a file. The constructor, reached through getInstance, fills the shared static
 * connection fields from ChangeDBServer and sets the bcp folder. Every query builder then only
 * concatenates those fields, so one of those must run first; until then the strings contain the
 * word null. The builders differ only in direction (in or queryout) and in the field and row
 * terminators they pass to bcp.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.fap.common.server.tools.ChangeDBServer;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public class MssqlUtil {

    /**
     * Shared connection details read by every query builder. They are overwritten each time the
     * constructor runs.
     */
    public static String dbServer=null;
    public static  String dbPort=null;
    public static  String dbUser=null;
    public static  String dbPass=null;
    public static  String dbName=null;
    public static  String instanceName=null;
    public static  String bcpDir=null;
    public static  Boolean isWinAuth= false;

    private static MssqlUtil mssqlUtil = null;

    /**
     * A failure part way through leaves later fields as they were, because each field is assigned
     * in turn.
     */
    public MssqlUtil(){
        try{
            setBCPDir();
            isWinAuth = ChangeDBServer.isWinAuthType();
            HashMap dbparams=ChangeDBServer.getDBDetails("mssql");
            dbServer = (String) dbparams.get("HOST");
            dbName = (String) dbparams.get("DATABASE");
            dbUser = (String) dbparams.get("USERNAME");
            dbPass = (String) dbparams.get("PASSWORD");
            instanceName= (String) dbparams.get("INSTANCENAME");
            dbPort = (String) dbparams.get("PORT");
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Builds the instance on the first call and returns the same one after that.
     */
    public static MssqlUtil getInstance() {
        if (mssqlUtil == null) {
            synchronized (MssqlUtil.class) {
                mssqlUtil = new MssqlUtil();
            }
        }
        return mssqlUtil;
    }

    /**
     * Returns null when server.home is unset or the parameters file cannot be read.
     */
    public static Properties getDBProps(){
        Properties dbprop=null;
        try{
            String dbFilePath=System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf";
            dbprop=PersistenceInitializer.getDBProps(dbFilePath);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dbprop;

    }


    /**
     * Builds a bcp import of csvName into dbName.dbo.lookupTableName. The file is expected to use
     * "|**|" between fields and "|**|**|" plus a newline at the end of each row.
     */
    public static String getLoadQuery(String lookupTableName, String csvName) {

        String loadDataQuery = null;

        try {
            loadDataQuery ="cmd /c \"\""+bcpDir+"\\bcp.exe\"  "+dbName+".dbo."+lookupTableName+" in \""+csvName+"\" -S "+dbServer;
            // A named instance is joined to the host with a backslash, otherwise a port with a
            // comma. For example, host db01 with instance SQLEXPRESS gives -S db01\SQLEXPRESS, and
            // with only port 1433 it gives -S db01,1433. When both are set, the port is ignored.
            if(instanceName!=null && !instanceName.equals("")){
                loadDataQuery=loadDataQuery+"\\"+instanceName;
            }else if(dbPort!=null && !dbPort.equals("")){
                loadDataQuery=loadDataQuery+","+dbPort;
            }
            // -T uses a Windows trusted connection, so no user or password is placed on the
            // command line.
            if(isWinAuth){
                loadDataQuery=loadDataQuery+" -T ";
            }else{
                loadDataQuery=loadDataQuery+" -U "+dbUser+" -P \""+dbPass+"\"";
            }
            // -e sends rejected rows to ..\logs\datainerr.txt, -c uses character mode, -E keeps
            // identity values from the file, and -q sets quoted identifiers. The final quote
            // closes the one opened after cmd /c.
            loadDataQuery=loadDataQuery+" -t \"|**|\" -r \"|**|**|\\n\" -e ..\\logs\\datainerr.txt -c -E -q\"";

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loadDataQuery;
    }

    /**
     * Exports every row of the table with a SELECT through queryout, using the same terminators
     * the load query reads back.
     */
    public static String getBackupQuery(String tableName, String fileName) {

        String backupQuery = null;

        try {
            // bcpDir already ends in doubled backslashes, and this builder adds two more before
            // bcp.exe, where the other builders add one.
            backupQuery ="cmd /c \"\""+bcpDir+"\\\\bcp.exe\"  \"SELECT * FROM "+dbName+".dbo."+tableName+"\" queryout \""+fileName+"\" -S "+dbServer;
            if(instanceName!=null && !instanceName.equals("")){
                backupQuery=backupQuery+"\\"+instanceName;
            }else if(dbPort!=null && !dbPort.equals("")){
                backupQuery=backupQuery+","+dbPort;
            }
            if(isWinAuth){
                backupQuery=backupQuery+" -T ";
            }else{
                backupQuery=backupQuery+" -U "+dbUser+" -P \""+dbPass+"\"";
            }
            backupQuery=backupQuery+" -t \"|**|\" -r \"|**|**|\\n\" -e ..\\logs\\datainerr.txt -c -E -q\"";

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return backupQuery;
    }

    /**
     * Unlike the load builder, it uses a caret as the only field terminator and sets no row
     * terminator, so bcp's default newline ends each row. It also leaves out -E, so identity
     * values are generated by the server.
     */
    public synchronized static String getInsertQuery(String tableName, String filePath) {

        String insertQuery = null;

        try {
            insertQuery ="cmd /c \"\""+bcpDir+"\\bcp.exe\"  "+dbName+".dbo."+tableName+" in \""+filePath+"\" -S "+dbServer;
            if(instanceName!=null && !instanceName.equals("")){
                insertQuery=insertQuery+"\\"+instanceName;
            }else if(dbPort!=null && !dbPort.equals("")){
                insertQuery=insertQuery+","+dbPort;
            }
            if(isWinAuth){
                insertQuery=insertQuery+" -T ";
            }else{
                insertQuery=insertQuery+" -U "+dbUser+" -P \""+dbPass+"\"";
            }
            insertQuery=insertQuery+" -t \"^\" -q -e ..\\logs\\datainerr.txt -c \"";

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return insertQuery;
    }

     /**
      * Same import as getLoadQuery, except that each row ends with a single "|**|" and a newline.
      */
     public synchronized static String getRecordWriterQuery(String tableName, String filePath) {

        String recordWriterQuery = null;

        try {
            recordWriterQuery ="cmd /c \"\""+bcpDir+"\\bcp.exe\"  "+dbName+".dbo."+tableName+" in \""+filePath+"\" -S "+dbServer;
            if(instanceName!=null && !instanceName.equals("")){
                recordWriterQuery=recordWriterQuery+"\\"+instanceName;
            }else if(dbPort!=null && !dbPort.equals("")){
                recordWriterQuery=recordWriterQuery+","+dbPort;
            }
            if(isWinAuth){
                recordWriterQuery=recordWriterQuery+" -T ";
            }else{
                recordWriterQuery=recordWriterQuery+" -U "+dbUser+" -P \""+dbPass+"\"";
            }
            recordWriterQuery=recordWriterQuery+" -t \"|**|\" -r \"|**|\\n\" -e ..\\logs\\datainerr.txt -c -E -q\"";

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return recordWriterQuery;
    }

    /**
     * Backslashes in server.dir are doubled before bin is added, so C:\srv becomes C:\\srv\\bin.
     * If server.dir is unset, the exception is printed and bcpDir keeps its earlier value.
     */
    public static void setBCPDir(){

        try{
            bcpDir=System.getProperty("server.dir").replace("\\", "\\\\")+"\\\\bin";
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
